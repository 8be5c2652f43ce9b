/*
 * Requests the penalty mail report for one rental with an authenticated GET to
 * storicoNoleggi/{id}/reportMail, with no query and no body. The reply is discarded, and the
 * result is null.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**  ReportMailPenaleTask
 *  per avere le penali di un noleggio
 *
 *   GET /storicoNoleggi/{idNoleggio}/reportMail
 *
 *   BODY
 *   nulla
 */
public class ReportMailPenaleTask extends AuthenticatedRequestTask {

    Long idNoleggio;

    public ReportMailPenaleTask(Long idNoleggio, PendingIntent pIntent, Context context){
        super(pIntent, context);
        this.idNoleggio = idNoleggio;
    }


    /**
     * Unlike most of the read-only tasks here, this one returns true for hasToManageStato.
     */
    @Override
    protected boolean hasToManageStato() {
        return true;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    /**
     * Example: idNoleggio 15 gives storicoNoleggi/15/reportMail, and a null id is concatenated as
     * the text null.
     */
    @Override
    public String getRequestPath() {

       return "storicoNoleggi/" + idNoleggio + "/reportMail";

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
