/*
 * Holds the client's community and portal URLs and the charging-station domain. It has no
 * SerializedName annotations, so any Gson mapping uses the field names as keys.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;

public class ClientInformation implements Serializable {
    private String communityUrl;
    private String portalUrl;
    private String chargingStationsDomain;

    public String getCommunityUrl() {
        return communityUrl;
    }

    public void setCommunityUrl(String communityUrl) {
        this.communityUrl = communityUrl;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public void setPortalUrl(String portalUrl) {
        this.portalUrl = portalUrl;
    }

    public String getChargingStationsDomain() {
        return chargingStationsDomain;
    }

    public void setChargingStationsDomain(String chargingStationsDomain) {
        this.chargingStationsDomain = chargingStationsDomain;
    }
}
