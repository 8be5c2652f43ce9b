/*
 * Holds one rental's start and end dates, distance travelled and start deposit, filled from a JSON
 * object.
 */
package com.landadex.pista.carsharing;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Depositi;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalRecord implements Serializable {

    //region Membri

    //Dati Booking
    private String endDate;  //data fine noleggio
    private String startDate; //data inizio noleggio
    private long distanceTraveled;    //distanza effettiva percorsa
    private Depositi startDeposit;  //Deposito di inizio
    //endregion

    public RentalRecord() {

    }

    public RentalRecord(JSONObject obj, String traceId) {
        try {
            Gson gson = new Gson();
            // Keys are read in this order and the first missing or mistyped key stops the rest, so
            // a failure here leaves all four fields at their defaults, while a failure on the end
            // date keeps the three read before it.
            startDeposit = gson.fromJson(obj.getJSONObject("depositoInizioNoleggio").toString(), Depositi.class);
            distanceTraveled = obj.getLong("distanzaPercorsa");
            startDate = obj.getString("dataInizioNoleggio");
            endDate = obj.getString("dataFineNoleggio");
        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }

    }

}
