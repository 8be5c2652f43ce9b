/*
 * Collects cleaning flags, car body issues, notes and a rental action, and turns them into a JSON
 * object or string.
 */
package com.landadex.pista.carsharing;

import com.google.gson.annotations.SerializedName;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ProblemiCarrozzeria;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Segnalazione implements Serializable {

    //region Membri

    private boolean internallyCleaned;
    private boolean externallyCleaned;

    /**
     * Gson maps this field under the same name; it starts as a new instance, so the getter returns
     * non-null unless deserialization replaces it.
     */
    @SerializedName("carBodyIssues")
    private ProblemiCarrozzeria carBodyIssues = new ProblemiCarrozzeria();
    private boolean tiresState;
    private String notes;   //Note segnalazione

    private String rentalAction;    //Azione sul noleggio

    //endregion

    public boolean getInternallyCleaned() {
        return internallyCleaned;
    }

    public void setInternallyCleaned(boolean internallyCleaned) {
        this.internallyCleaned = internallyCleaned;
    }

    public boolean getExternallyCleaned() {
        return externallyCleaned;
    }

    public void setExternallyCleaned(boolean externallyCleaned) {
        this.externallyCleaned = externallyCleaned;
    }

    public ProblemiCarrozzeria getCarBodyIssues() {
        return carBodyIssues;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // A null notes or rentalAction leaves that key out, since JSONObject.put removes the
            // mapping for a null value.
            obj.put("notes", this.getNotes());
            // Flags are written as the strings "true" or "false", not as JSON booleans.
            obj.put("internallyCleaned", Boolean.toString(this.getInternallyCleaned()));
            obj.put("externallyCleaned", Boolean.toString(this.getExternallyCleaned()));
            obj.put("tiresState", Boolean.toString(true));
            obj.put("carBodyIssues", carBodyIssues.toJSONArray());
            obj.put("rentalAction", rentalAction);
        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }

        return obj;
    }

    public String toJsonString() {
        // Builds a new JSONObject on each call, so the string always reflects the current field
        // values.
        return this.toJSONObject().toString();
    }

    public void setRentalAction(String rentalAction) {
        this.rentalAction = rentalAction;
    }


    @Override
    public String toString() {
        return "Segnalazione [internallyCleaned=" + internallyCleaned + ", externallyCleaned=" + externallyCleaned
                + ", carBodyIssues=" + carBodyIssues + ", tiresState=" + tiresState + ", notes=" + notes + ", rentalAction=" + rentalAction + "]";
    }

}
