package com.landadex.pista.carsharing.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AuthToken;
import com.landadex.pista.carsharing.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The app's single HTTP client and the holder of the OAuth session. Relative paths are appended
 * to the api_base_url setting; absolute URLs are used as they are. Error responses are returned
 * as their JSON body, not thrown, so "error_description" reaches the receivers.
 * <p>
 * Tokens are written to preferences when received; SplashActivity forgets them through clearSession()
 * when the user did not save credentials, so they outlive a restart only for that user.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    private static final String TOKEN_PATH = "oauth/token";
    private static final String GOOGLE_MAPS_HOST = "https://maps.googleapis.com/";
    private static final String SESSION_FILE = "carsharing_session";

    private static ApiClient instance;

    private final Context context;
    private final String baseUrl;
    private final HttpClient client;
    private final SharedPreferences sessionStore;
    private AuthToken token;

    private ApiClient(Context context) {
        this.context = context;
        this.baseUrl = context.getString(R.string.api_base_url);
        this.sessionStore = context.getSharedPreferences(SESSION_FILE, Context.MODE_PRIVATE);
        // Plain HTTP only: the default client's TLS set-up needs org.apache.http.conn.ssl classes
        // that the Android runtime ships in an older, incompatible version.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        this.client = HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry))
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build())
                .build();
        String access = sessionStore.getString("access_token", null);
        if (access != null) {
            token = new AuthToken(access, sessionStore.getString("refresh_token", null), sessionStore.getLong("expires", 0L));
        }
    }

    /**
     * One shared instance, built on the application context of the first caller.
     */
    public static synchronized ApiClient getInstance(Context ctx) {
        if (instance == null) {
            instance = new ApiClient(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sends the request with the bearer token. A 401 renews the session once through the refresh
     * token and repeats the request once; when the session cannot be renewed, or the repeat gets
     * 401 again, AuthenticationException is thrown.
     */
    public JSONObject sendAuthorizedRequest(HttpMethod method, String path, String body, Map<String, String> params) throws Exception {
        HttpResponse response = client.execute(buildRequest(method, path, body, params, true));
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            EntityUtils.consume(response.getEntity());
            renewSession();
            response = client.execute(buildRequest(method, path, body, params, true));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                EntityUtils.consume(response.getEntity());
                throw new AuthenticationException("Session refused after renewal");
            }
        }
        return BaseRequest.readJson(response);
    }

    /**
     * Sends the request without any token (registration, password reset and other calls made
     * before login).
     */
    public JSONObject sendRequest(HttpMethod method, String path, String body, Map<String, String> params) throws Exception {
        return BaseRequest.readJson(client.execute(buildRequest(method, path, body, params, false)));
    }

    /**
     * GETs an absolute Google URL with the maps_api_key setting added as "key". When the
     * directions_base_url setting is not empty it replaces the Google host. body is not sent.
     */
    public JSONObject getWithKey(String url, String body, Map<String, String> params) throws Exception {
        String directionsBase = context.getString(R.string.directions_base_url);
        String target = url;
        if (directionsBase.length() > 0 && url.startsWith(GOOGLE_MAPS_HOST)) {
            target = directionsBase + url.substring(GOOGLE_MAPS_HOST.length());
        }
        Map<String, String> keyed = params != null ? new HashMap<String, String>(params) : new HashMap<String, String>();
        keyed.put("key", context.getString(R.string.maps_api_key));
        return BaseRequest.readJson(client.execute(new HttpGet(BaseRequest.appendParams(target, keyed))));
    }

    /**
     * Password grant: POSTs the form to oauth/token. A response with an access token becomes the
     * session; any other response is returned as it is.
     */
    public JSONObject login(Map<String, String> form) throws Exception {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            fields.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        HttpPost post = new HttpPost(baseUrl + TOKEN_PATH);
        post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        JSONObject response = BaseRequest.readJson(client.execute(post));
        if (response.optString("access_token").length() > 0) {
            storeSession(response);
        }
        return response;
    }

    /**
     * Forgets the session, in memory and in preferences (after a logout, or at start-up when the
     * user did not save credentials).
     */
    public synchronized void clearSession() {
        token = null;
        sessionStore.edit().clear().commit();
    }

    public boolean isAuthenticated() {
        return token != null && token.getToken() != null && token.getToken().length() > 0;
    }

    public String getAccessToken() {
        return token != null ? token.getToken() : null;
    }

    public String getRefreshToken() {
        return token != null ? token.getRefreshToken() : null;
    }

    public AuthToken getSession() {
        return token;
    }

    private HttpRequestBase buildRequest(HttpMethod method, String path, String body, Map<String, String> params,
                                         boolean authorized) throws Exception {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl + path;
        url = BaseRequest.appendParams(url, params);
        HttpRequestBase request;
        switch (method) {
            case POST:
                request = new HttpPost(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            default:
                request = new HttpGet(url);
                break;
        }
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        request.setHeader("Accept", "application/json");
        AuthToken current = token;
        if (authorized && current != null) {
            request.setHeader("Authorization", "Bearer " + current.getToken());
        }
        return request;
    }

    /**
     * Refresh grant through TokenRefresher. A refused renewal forgets the session, so the next
     * authenticated task asks for a new login instead of failing again.
     */
    private synchronized void renewSession() throws Exception {
        if (token == null || token.getRefreshToken() == null) {
            throw new AuthenticationException("No session to renew");
        }
        JSONObject response = new TokenRefresher().send(client, new RequestParams(baseUrl + TOKEN_PATH, null), token);
        if (response.optString("access_token").length() == 0) {
            Logger.debug(TAG, "Session renewal refused: " + response.optString("error_description"));
            clearSession();
            throw new AuthenticationException("Session renewal refused");
        }
        storeSession(response);
    }

    /**
     * expires_in (seconds) becomes an absolute expiry time.
     */
    private synchronized void storeSession(JSONObject response) {
        long expires = System.currentTimeMillis() + response.optLong("expires_in") * 1000L;
        token = new AuthToken(response.optString("access_token"), response.optString("refresh_token", null), expires);
        sessionStore.edit()
                .putString("access_token", token.getToken())
                .putString("refresh_token", token.getRefreshToken())
                .putLong("expires", expires)
                .commit();
    }
}
