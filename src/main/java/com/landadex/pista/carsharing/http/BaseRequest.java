package com.landadex.pista.carsharing.http;

import com.landadex.pista.carsharing.AuthToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single request sent with the shared HttpClient, plus the URL and response handling that
 * ApiClient uses too. Every response body is returned as JSON whatever its status, so the
 * server's "error_description" reaches the receivers.
 */
abstract class BaseRequest {

    public abstract JSONObject send(HttpClient client, RequestParams params, AuthToken token) throws Exception;

    /**
     * POSTs body to url with params appended. With form the body is sent as
     * application/x-www-form-urlencoded, otherwise as application/json; with bearer the token's
     * access token goes in the Authorization header.
     */
    protected JSONObject doPostWithFlags(HttpClient client, String url, String body, Map<String, String> params,
                                         AuthToken token, boolean form, boolean bearer) throws Exception {
        HttpPost post = new HttpPost(appendParams(url, params));
        post.setEntity(new StringEntity(body, form ? ContentType.APPLICATION_FORM_URLENCODED : ContentType.APPLICATION_JSON));
        if (bearer && token != null) {
            post.setHeader("Authorization", "Bearer " + token.getToken());
        }
        return readJson(client.execute(post));
    }

    /**
     * Appends the URL-encoded params with '?', or with '&' when url already holds a query.
     * Null or empty params leave url as it is.
     */
    static String appendParams(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(separator)
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "");
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Reads the whole body, which releases the connection, and parses it. An empty body gives an
     * empty object.
     */
    static JSONObject readJson(HttpResponse response) throws IOException, JSONException {
        HttpEntity entity = response.getEntity();
        String text = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
        return text.trim().length() > 0 ? new JSONObject(text) : new JSONObject();
    }
}
