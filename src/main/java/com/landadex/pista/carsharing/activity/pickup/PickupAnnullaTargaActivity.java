/*
 * Ends a pickup from a typed plate number instead of a scanned code. When InputTargaActivity
 * reports a confirmed plate, abortPickup sends plateNumber and the stored rental id through
 * AnnullaPickupTargaTask. The result comes back through a PendingIntent built by the base class's
 * buildPendingIntent. A handled result clears AppStateManager and restarts DrawerActivity in a new
 * task.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.InputTargaActivity;
import com.landadex.pista.carsharing.task.AnnullaPickupTargaTask;

import java.util.HashMap;
import java.util.Map;

public class PickupAnnullaTargaActivity extends InputTargaActivity {

    private AppStateManager stateManager;

    @Override
    public void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        stateManager = AppStateManager.getInstance(this);
        stateManager.requestErrorCodes();
    }

    @Override
    public void onPlateConfirmed() {
        abortPickup();
    }

    @Override
    protected String getScreenName() {
        return "pickupKoPlate";
    }

    /**
     * Each call builds a new PendingIntent. The OK button of the error dialog does nothing, and
     * the cancel button calls this method again with the same plateNumber.
     */
    private void abortPickup() {
        // Create the dialog listeners this screen needs
        final DialogInterface.OnClickListener onCancelClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry the request
                abortPickup();
            }
        };

        final DialogInterface.OnClickListener onOkClicked = DialogFactory.createNoOpClickListener();

        // These server keys get their own strings; the wrong-vehicle key reuses the text of the
        // scan screen.
        Map<String, Integer> errorValues = new HashMap<>();
        errorValues.put("TARGA_ERRATA", R.string.plate_check_again);
        errorValues.put("VEICOLO_NON_CORRISPONDENTE", R.string.pickup_annulla_wrong_vehicle);

        // The base class receives the "PICKUP_ABORTED" key, the alert layout and texts, the error
        // map, a null argument and both listeners, in that order.
        final PendingIntent pendingIntent = buildPendingIntent("PICKUP_ABORTED",
                R.layout.alert_call_assistance,
                R.string.alert_error_title, R.string.alert_error_text,
                errorValues, null, onOkClicked, onCancelClicked);

        // Get the rental Id
        final Long rentalId = stateManager.getRentalId();

        // Create the Task
        final AnnullaPickupTargaTask task = new AnnullaPickupTargaTask(plateNumber, rentalId, pendingIntent, this);

        // Execute the task
        task.doExecute();
    }

    /**
     * This ends the flow the same way as the scan screen: the state is reset before DrawerActivity
     * starts, and the flags clear the whole task so back cannot reach the cancel screens.
     */
    @Override
    protected void handleResult(Intent result) {
        // Navigate to the drawer

        Intent drawerIntent = new Intent(PickupAnnullaTargaActivity.this, DrawerActivity.class);
        drawerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stateManager.reset();
        startActivity(drawerIntent);
    }
}
