package com.landadex.pista.carsharing.http;

import java.util.Map;

/**
 * Where a BaseRequest goes: the absolute URL and the query parameters appended to it (may be
 * null).
 */
class RequestParams {

    String url;
    Map<String, String> params;

    RequestParams(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }
}
