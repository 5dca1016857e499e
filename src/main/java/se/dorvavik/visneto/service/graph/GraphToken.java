/*
 * Holds an access and refresh token pair, filled by Gson from a token response, and judges it by
 * decoding the expiry of the access token.
 */
package se.dorvavik.visneto.service.graph;

import com.auth0.android.jwt.JWT;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.DateTime;

public class GraphToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public GraphToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Treats the token as expired 300 seconds before the JWT's exp: with exp 12:00:00 it counts as
     * expired from just after 11:55:00. An access token that cannot be decoded, including an empty
     * one, also counts as expired.
     */
    public boolean isExpired() {
        try {
            JWT jwt = new JWT(accessToken);
            Date expiresAt = jwt.getExpiresAt();
            DateTime now = DateTime.now();
            return now.isAfter(new DateTime(expiresAt).minusSeconds(300));
        } catch (Exception e) {
            return true;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Looks only at the refresh token; the access token may be expired or empty.
     */
    public boolean isValid() {
        return refreshToken != null && !refreshToken.isEmpty();
    }
}
