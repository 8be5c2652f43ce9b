/*
 * Represents one charging station built from a JSON search result. The constructor reads the
 * distance and the station's "poi" object, and throws JSONException or NullPointerException when
 * required parts are missing. Identity is the case-insensitive id, while ordering uses distance
 * alone, so sorted lists put the nearest station first.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Colonnina implements Serializable,Comparable<Colonnina>{

    private String gestore;
    private String id;
    private double lat;
    private double lon;
    private String address;
    private String preseLibere;
    private String preseTotali;
    private float distance;

    public Colonnina(JSONObject colonninaJSONObject) throws JSONException {
        // optLong drops any fraction before the value widens to float, so 1234.7 becomes 1234.0,
        // and an absent distance becomes 0.
        setDistance(colonninaJSONObject.optLong("distance"));
        // A missing "poi", "geometry", "location" or "additional_information" object gives null
        // and then a NullPointerException on the next call.
        JSONObject poi = colonninaJSONObject.optJSONObject("poi");
        setId(poi.optString("id"));
        JSONObject latLon = poi.optJSONObject("geometry").optJSONObject("location");
        setLat(latLon.getDouble("lat"));
        setLon(latLon.getDouble("lon"));
        setAddress(poi.getString("formatted_address"));
        JSONObject addInfoObj = poi.optJSONObject("additional_information");
        setPreseLibere(addInfoObj.getString("preselibere"));
        setPreseTotali(addInfoObj.getString("presetotali"));
        // gestore is the only optional field; without it the field stays null.
        if (addInfoObj.has("gestore")){
            setGestore(addInfoObj.getString("gestore") );
        }

    }

    @Override
    public String toString() {


        // Divides by 1000 and shows two decimals in the default locale, so 1234 gives "[ 1.23 ]".
        return "[ " + String.format("%.2f", (distance  / 1000)) + " ]";

    }

    @Override
    public boolean equals(Object o) {
        // A null id on either side throws NullPointerException.
        return o instanceof Colonnina
                ? ((Colonnina) o).getId().equalsIgnoreCase(this.getId()) : false;
    }

    @Override
    public int hashCode() {
        // Case-folded as equals compares the ids.
        return getId().toLowerCase(Locale.ROOT).hashCode();
    }


    @Override
    public int compareTo(Colonnina another) {
            // Compares by distance only, so stations with equal distance but different ids return
            // 0 even though equals is false.
            if (getDistance() > another.getDistance() ) {
                return 1;
            } else if (  getDistance() < another.getDistance() ){
            return -1;
        } else {
                return 0;
            }
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPreseLibere() {
        return preseLibere;
    }

    public void setPreseLibere(String preseLibere) {
        this.preseLibere = preseLibere;
    }

    public String getPreseTotali() {
        return preseTotali;
    }

    public void setPreseTotali(String preseTotali) {
        this.preseTotali = preseTotali;
    }

    public String getGestore() {
        return gestore;
    }

    public void setGestore(String gestore) {
        this.gestore = gestore;
    }
}
