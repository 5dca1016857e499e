/*
 * Declares the token endpoint requests as form-encoded Retrofit POSTs against the login base URL,
 * with each annotated field sent as one form parameter. The code exchange and the refresh go to
 * the common tenant path and send the same redirect URI that GraphApi holds, while the
 * client-credentials request targets a specific tenant.
 */
package se.dorvavik.visneto.service.graph;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GraphAuthClient {
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("common/oauth2/v2.0/token")
    Call<GraphToken> getGraphToken(@Field("grant_type") String grantType,
                                @Field("client_id") String clientId,
                                @Field("client_secret") String clientSecret,
                                @Field("scope") String scope,
                                @Field("code") String code,
                                @Field("redirect_uri") String redirectUri);

    /**
     * Here the tenant is a path segment, so the request goes to that tenant's token endpoint, and
     * no code, refresh token or redirect URI is sent.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("{tenant}/oauth2/v2.0/token")
    Call<GraphToken> getGraphTokenByAppId(@Field("grant_type") String grantType,
                                @Field("client_id") String clientId,
                                @Field("client_secret") String clientSecret,
                                @Path("tenant") String tenant,
                                @Field("scope") String scope);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("common/oauth2/v2.0/token")
    Call<GraphToken> refreshGraphToken(@Field("grant_type") String grantType,
                                       @Field("client_id") String clientId,
                                       @Field("client_secret") String clientSecret,
                                       @Field("scope") String scope,
                                       @Field("refresh_token") String refreshToken,
                                       @Field("redirect_uri") String redirectUri);

}
