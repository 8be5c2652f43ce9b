package com.landadex.pista.carsharing.http;

/**
 * HTTP verbs a task can send through ApiClient.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
