package se.dorvavik.visneto.service.google;

import org.json.JSONObject;

/**
 * The device code that the token poll uses, and the URL and user code that the user enters to
 * allow the calendar access.
 */
public class GoogleVerificationDetails
{
  private final String deviceCode;
  private final String userCode;
  private final String verificationUrl;

  private GoogleVerificationDetails(String deviceCode, String userCode, String verificationUrl)
  {
    this.deviceCode = deviceCode;
    this.userCode = userCode;
    this.verificationUrl = verificationUrl;
  }

  public static GoogleVerificationDetails fromJson(JSONObject json)
  {
    return new GoogleVerificationDetails(json.optString("device_code"), json.optString("user_code"),
        json.optString("verification_url"));
  }

  public boolean isValid()
  {
    return !deviceCode.isEmpty() && !userCode.isEmpty() && !verificationUrl.isEmpty();
  }

  public String getDeviceCode()
  {
    return deviceCode;
  }

  public String getUserCode()
  {
    return userCode;
  }

  public String getVerificationUrl()
  {
    return verificationUrl;
  }
}
