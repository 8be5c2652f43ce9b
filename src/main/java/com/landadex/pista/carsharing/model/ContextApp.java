/*
 * Holds the app configuration that Gson fills: display flags, call-center number, privacy document
 * path, analytics id, app name, a fallback message, client links, a pre-pickup duration and
 * charging thresholds. Annotated fields map the named JSON keys, and the rest use their field
 * names.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContextApp implements Serializable {

    /**
     * The JSON key is singular while the field is plural.
     */
    @SerializedName("displaySetting")
    private DisplayFlags displaySettings;
    @SerializedName("callCenterNumber")
    private String callCenterNumber;
    @SerializedName("privacyDocumentPath")
    private String privacyDocumentPath;

    private String analyticsTrackingId;

    private String appName;

    private String solutionNotFoundMessage;

    private ClientInformation clientInformation;

    /**
     * A primitive, so it stays 0 when the key is absent.
     */
    private long prePickupDuration;

    /**
     * Null rather than empty when the key is absent.
     */
    private SoglieRicarica[] soglieRicarica;

    public DisplayFlags getDisplaySettings() {
        return displaySettings;
    }

    public void setDisplaySettings(DisplayFlags displaySettings) {
        this.displaySettings = displaySettings;
    }

    public String getPrivacyDocumentPath() {
        return privacyDocumentPath;
    }

    public void setPrivacyDocumentPath(String privacyDocumentPath) {
        this.privacyDocumentPath = privacyDocumentPath;
    }

    public String getAnalyticsTrackingId() {
        return analyticsTrackingId;
    }

    public void setAnalyticsTrackingId(String analyticsTrackingId) {
        this.analyticsTrackingId = analyticsTrackingId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSolutionNotFoundMessage() {
        return solutionNotFoundMessage;
    }

    public void setSolutionNotFoundMessage(String solutionNotFoundMessage) {
        this.solutionNotFoundMessage = solutionNotFoundMessage;
    }

    public long getPrePickupDuration() {
        return prePickupDuration;
    }

    public void setPrePickupDuration(long prePickupDuration) {
        this.prePickupDuration = prePickupDuration;
    }


    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    public void setCallCenterNumber(String callCenterNumber) {
        this.callCenterNumber = callCenterNumber;
    }

    public ClientInformation getClientInformation() {
        return clientInformation;
    }

    public void setClientInformation(ClientInformation clientInformation) {
        this.clientInformation = clientInformation;
    }

    public SoglieRicarica[] getSoglieRicarica() {
        return soglieRicarica;
    }

    public void setSoglieRicarica(SoglieRicarica[] soglieRicarica) {
        this.soglieRicarica = soglieRicarica;
    }
}
