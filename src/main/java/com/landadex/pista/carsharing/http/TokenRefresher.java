/*
 * Refreshes an authentication token: it POSTs a form-encoded refresh_token grant, built from the
 * current token's refresh token, to the request's URL with its parameters.
 */
package com.landadex.pista.carsharing.http;

import com.landadex.pista.carsharing.AuthToken;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class TokenRefresher extends BaseRequest {

    @Override
    public JSONObject send(HttpClient client, RequestParams params, AuthToken token) throws Exception {
        String body = "refresh_token=" + token.getRefreshToken() + "&grant_type=refresh_token";
        return doPostWithFlags(client, params.url, body, params.params, token, true, false);
    }
}
