/*
 * Decides from the app's recharge thresholds whether a vehicle's fuel level earns a bonus, and
 * shows the bonus dialog when it does.
 */
package com.landadex.pista.carsharing;

import android.content.Context;
import android.content.DialogInterface;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.model.Soglie;
import com.landadex.pista.carsharing.model.SoglieRicarica;

public class ChargeBonusChecker {

    public static boolean showBonusIfEligible(Context context, long vehicleModelId, long vehicleFuelPercentage, DialogInterface.OnClickListener listener) {
        boolean shouldShowDialog = false;
        SoglieRicarica[] ranges = AppStateManager.getInstance(context).loadContextApp().getSoglieRicarica();
        try {
            for (SoglieRicarica r : ranges) {
                // Only the first threshold of type ALIMENTAZIONE_ABBUONO (in any case) under a
                // matching model decides: with value 20, fuel 15 shows the dialog and returns
                // true, fuel 25 returns false, and no later entry is read.
                if (r.getIdModelloVeicolo() == vehicleModelId) {
                    for (Soglie s : r.getSoglie()) {
                        if (s.getTipo().equalsIgnoreCase("ALIMENTAZIONE_ABBUONO")) {
                            if (vehicleFuelPercentage <= s.getValore()) {
                                DialogFactory.createResourceListenerDialog(context, R.string.pop_up_bonus_title, R.string.pop_up_bonus_text, listener).show();
                                shouldShowDialog = true;
                            }
                            return shouldShowDialog;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return shouldShowDialog;
    }

}
