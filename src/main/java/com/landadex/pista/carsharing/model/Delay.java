/*
 * Describes a reported delay: the minutes, a reason code and a free-text comment, mapped by Gson
 * from Italian JSON keys.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Delay implements Serializable {


    @SerializedName("minuti")
    private Long minutes;
    /**
     * The reason arrives as a numeric code, not as text.
     */
    @SerializedName("motivazione")
    private Long reason;
    @SerializedName("commento")
    private String comment;

    public Delay() {
    }

    public Long getMinutes() {
        return minutes;
    }

    public void setMinutes(Long minutes) {
        this.minutes = minutes;
    }

    public Long getReason() {
        return reason;
    }

    public void setReason(Long reason) {
        this.reason = reason;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
