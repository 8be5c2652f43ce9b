package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Cancels a failed pickup, identifying the car by its typed plate: the request of
 * AnnullaPickupQrCodeTask with {"qrCode":null,"plate":plate}.
 */
public class AnnullaPickupTargaTask extends AnnullaPickupQrCodeTask {

    public AnnullaPickupTargaTask(String plate, Long rentalId, PendingIntent pIntent, Context context) {
        super(null, rentalId, pIntent, context);
        this.plate = plate;
    }
}
