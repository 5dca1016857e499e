package se.dorvavik.visneto.service.google;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth token for the Calendar API. It counts as expired 300 seconds before the time the
 * server gave, and as valid while it has an access token, a token type and a refresh token.
 */
public class GoogleToken
{
  private final String accessToken;
  private final String tokenType;
  private final String refreshToken;
  private final DateTime expiresAt;

  public GoogleToken(String accessToken, String tokenType, String refreshToken, DateTime expiresAt)
  {
    this.accessToken = accessToken;
    this.tokenType = tokenType;
    this.refreshToken = refreshToken;
    this.expiresAt = expiresAt;
  }

  /**
   * A null JSON, as a failed poll gives, makes an invalid token.
   */
  public static GoogleToken fromJsonOnCreate(JSONObject json)
  {
    return fromJsonOnRefresh(json, json == null ? "" : json.optString("refresh_token"));
  }

  /**
   * A refresh answer carries no refresh token, so the one that was used is kept.
   */
  public static GoogleToken fromJsonOnRefresh(JSONObject json, String refreshToken)
  {
    if (json == null)
    {
      return new GoogleToken("", "", "", DateTime.now());
    }
    return new GoogleToken(json.optString("access_token"), json.optString("token_type"), refreshToken,
        DateTime.now().plusSeconds(json.optInt("expires_in")));
  }

  /**
   * The stored form that GoogleStore keeps: access token, type and expiry time.
   */
  public static GoogleToken fromStore(String stored, String refreshToken)
  {
    try
    {
      JSONObject json = new JSONObject(stored);
      return new GoogleToken(json.getString("access_token"), json.getString("token_type"), refreshToken,
          new DateTime(json.getLong("expires_at")));
    }
    catch (JSONException e)
    {
      // Without a stored access token the refresh token gets a new one
      return new GoogleToken("", "Bearer", refreshToken, DateTime.now());
    }
  }

  public String toStore()
  {
    try
    {
      return new JSONObject().put("access_token", accessToken).put("token_type", tokenType)
          .put("expires_at", expiresAt.getMillis()).toString();
    }
    catch (JSONException e)
    {
      return "";
    }
  }

  public boolean isValid()
  {
    return !accessToken.isEmpty() && !tokenType.isEmpty() && refreshToken != null && !refreshToken.isEmpty();
  }

  public boolean isExpired()
  {
    return DateTime.now().isAfter(expiresAt.minusSeconds(300));
  }

  public String getAccessToken()
  {
    return accessToken;
  }

  public String getTokenType()
  {
    return tokenType;
  }

  public String getRefreshToken()
  {
    return refreshToken;
  }
}
