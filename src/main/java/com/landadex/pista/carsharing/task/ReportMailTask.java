/*
 * Requests the mail report for the user's rental history with an authenticated GET to
 * storicoNoleggi/reportMail, with no query and no body. The reply is discarded, and the result is
 * null.
 */
package com.landadex.pista.carsharing.task;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * ReportMailTask
 *
 *  GET /storicoNoleggi/reportMail
 *  BODY
 *  nulla
 *
 */
public class ReportMailTask extends AuthenticatedRequestTask {

    /**
     * Hands a null pending intent and a null context to the base class.
     */
    protected ReportMailTask() {
        super(null, null);
    }

    @Override
    protected boolean hasToManageStato() {
        return true;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getRequestPath() {
        return "storicoNoleggi/reportMail";
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {

        return null;

    }
}
