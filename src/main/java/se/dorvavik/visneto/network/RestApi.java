/*
 * Runs HTTP GET, POST, PUT and DELETE calls with OkHttp on a background thread and hands each
 * outcome to a listener on the Android main thread. Each async method queues a task on a
 * single-thread executor, so one RestApi instance sends its requests one at a time, in the order
 * they were submitted. The task calls the matching sync method, which builds a Request with a
 * create helper, builds a fresh client and executes the call. The sync method wraps the status and
 * body, or any exception, in a RestApiResult. handlerPost then posts that result to the main
 * looper.
 */
package se.dorvavik.visneto.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import se.dorvavik.visneto.common.UnifiedTrustManager;
import se.dorvavik.visneto.common.Util;

public class RestApi {

    /**
     * With a single worker, a slow or hanging request delays every later request on this instance.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread called
     * the async method.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Delivery is deferred to a later main-loop turn; a null resultListener only fails there,
     * inside the posted runnable.
     */
    private void handlerPost(final RestApiResult apiResult, final RestApiResultListener resultListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                resultListener.resultReceived(apiResult);
            }
        });
    }

    public void putAsync(final Context context, final RestApiUrl url, final RestApiHeader headers, final RestApiBody body, final RestApiResultListener resultListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // putSync catches every Exception itself, so the task always reaches handlerPost
                // with some result.
                RestApiResult apiResult = putSync(context, url, headers, body);
                handlerPost(apiResult, resultListener);
            }
        });
    }

    private RestApiResult putSync(final Context context, final RestApiUrl url, final RestApiHeader headers, final RestApiBody body) {
        try {
            // An unparseable URL returns 400 with body "{}" before any network work, so the
            // listener's error callback fires.
            if (!url.isValid()) {
                return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, "{}");
            }
            // try-with-resources closes the Response and frees its connection, so the body must be
            // read inside this block.
            try (Response response = getOkHttpClient(context, url).newCall(createPutRequest(url, headers, body)).execute()) {
                if (response.isSuccessful()) {
                    return new RestApiResult(response.code(), response.body().string() );
                }
                // For a non-2xx status the real code is kept, but the status line and body text go
                // into an Exception. The result then has an empty JSON object and a null raw body.
                return new RestApiResult(response.code(), new Exception(response + ": " + (response.body() == null ? "body null" : response.body().string())));
            }
        }
        catch (Exception e) {
            // Any thrown exception is reported as code 400 with the exception attached. This
            // covers DNS, connect, TLS and body-reading failures, and a null body passed to the
            // request builder.
            return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
    }

    public void deleteAsync(final Context context, final RestApiUrl url, RestApiHeader headers, final RestApiResultListener resultListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RestApiResult apiResult = deleteSync(context, url, headers);
                handlerPost(apiResult, resultListener);
            }
        });
    }

    /**
     * Same flow as putSync, but the request carries no body.
     */
    private RestApiResult deleteSync(final Context context, final RestApiUrl url, final RestApiHeader headers) {
        try {
            if (!url.isValid()) {
                return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, "{}");
            }
            try (Response response = getOkHttpClient(context, url).newCall(createDeleteRequest(url, headers)).execute()) {
                if (response.isSuccessful()) {
                    return new RestApiResult(response.code(), response.body().string() );
                }
                return new RestApiResult(response.code(), new Exception(response + ": " + (response.body() == null ? "body null" : response.body().string())));
            }
        }
        catch (Exception e) {
            return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
    }

    public void getAsync(final Context context, final RestApiUrl url, final RestApiHeader headers, final RestApiResultListener resultListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RestApiResult apiResult = getSync(context, url,headers);
                handlerPost(apiResult, resultListener);
            }
        });
    }

    public void postAsync(final Context context, final RestApiUrl url, RestApiHeader headers, RestApiBody body, final RestApiResultListener resultListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RestApiResult apiResult = postSync(context, url, headers, body);
                handlerPost(apiResult, resultListener);
            }
        });
    }

    /**
     * Same flow as putSync, with a POST request.
     */
    private RestApiResult postSync(final Context context, final RestApiUrl apiUrl, final RestApiHeader headers, final RestApiBody body) {
        try {
            if (!apiUrl.isValid())
                return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, "{}");
            try (
            Response response = getOkHttpClient(context, apiUrl).newCall(createPostRequest(apiUrl, headers, body)).execute()) {
                if (response.isSuccessful()) {
                    return new RestApiResult(response.code(), response.body().string() );
                }
                return new RestApiResult(response.code(), new Exception(response + ": " + (response.body() == null ? "body null" : response.body().string())));
            }
        }
        catch (Exception e) {
            return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
    }

    /**
     * Headers are copied with addHeader, which appends rather than replaces. body must be
     * non-null; an empty body is sent as "{}".
     */
    private Request createPostRequest(RestApiUrl apiUrl, RestApiHeader headers, RestApiBody body) {
        Request.Builder builder = new Request.Builder();
        if(headers != null)
            for(String key : headers.keys()) {
                builder.addHeader(key, headers.get(key));
            }
        // The request body is the JSON text, sent with Content-Type application/json.
        builder.method("POST", RequestBody.create(MediaType.get("application/json"), body.getBytes()));
        builder.url(apiUrl.toString());
        return builder.build();
    }

    private Request createPutRequest(RestApiUrl apiUrl, RestApiHeader headers, RestApiBody body) {
        Request.Builder builder = new Request.Builder();
        if(headers != null)
            for(String key : headers.keys()) {
                builder.addHeader(key, headers.get(key));
            }
        builder.method("PUT", RequestBody.create(MediaType.get("application/json"), body.getBytes()));
        builder.url(apiUrl.toString());
        return builder.build();
    }

    private Request createDeleteRequest(RestApiUrl apiUrl, RestApiHeader headers) {
        Request.Builder builder = new Request.Builder();
        if(headers != null)
            for(String key : headers.keys()) {
                builder.addHeader(key, headers.get(key));
            }
        // DELETE is built with no request body and therefore no Content-Type.
        builder.method("DELETE", null);
        builder.url(apiUrl.toString());
        return builder.build();
    }

    private RestApiResult getSync(final Context context, final RestApiUrl apiUrl, final RestApiHeader headers) {
        try {
            if (!apiUrl.isValid())
                return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, "{}");
            try (
            Response response = getOkHttpClient(context, apiUrl).newCall(createGetRequest(apiUrl, headers)).execute()) {
                if (response.isSuccessful()) {
                    return new RestApiResult(response.code(), response.body().string() );
                }
                return new RestApiResult(response.code(), new Exception(response + ": " + (response.body() == null ? "body null" : response.body().string())));
            }
        }
        catch (Exception e) {
            return new RestApiResult(HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
    }

    /**
     * No method is set, so Request.Builder keeps its default of GET.
     */
    private Request createGetRequest(RestApiUrl apiUrl, RestApiHeader headers) {

        Request.Builder builder = new Request.Builder();
        if(headers != null)
            for(String key : headers.keys()) {
                builder.addHeader(key, headers.get(key));
            }
        builder.url(apiUrl.toString());
        return builder.build();
    }

    /**
     * A new OkHttpClient, with its own connection pool, is built for every request. Its trust
     * managers come from Util.createTrustManagers, and TlsSocketFactoryCompat adjusts the TLS
     * protocols on each socket.
     */
    private OkHttpClient getOkHttpClient(Context context, RestApiUrl apiUrl) {
        OkHttpClient client;
        try {
            UnifiedTrustManager unifiedTrustManager = Util.createTrustManagers(context);
            TlsSocketFactoryCompat sslSocketFactory = new TlsSocketFactoryCompat(unifiedTrustManager.toArray());
            client = new OkHttpClient.Builder().hostnameVerifier(getHostnameVerifier(apiUrl)).sslSocketFactory(sslSocketFactory, unifiedTrustManager).build();
        }
        catch (Exception e) {
            // fall back to a default client without the custom trust managers
            client = new OkHttpClient.Builder().build();
        }
        return client;
    }

    /**
     * A certificate passes only when the hostname equals this RestApiUrl's host, ignoring case,
     * and the platform default verifier also accepts it. An HTTPS redirect to another host
     * therefore fails verification.
     */
    private HostnameVerifier getHostnameVerifier(RestApiUrl apiUrl) {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return apiUrl.matches(hostname) && defaultVerifier.verify(hostname, sslSession);
            }
        };
    }
}
