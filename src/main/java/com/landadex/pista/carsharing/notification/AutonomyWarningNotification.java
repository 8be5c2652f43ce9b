/*
 * Notification for the ANOMALIA_AUTONOMIA_INSUFFICIENTE_WARNING code: title and text come from
 * string resources, the rental id is kept, tapping opens the app, and performAction does nothing.
 */
package com.landadex.pista.carsharing.notification;

import android.content.Context;

import com.targatelematics.whitelabel.carsharing.R;

public class AutonomyWarningNotification extends BaseNotification {
	
	AutonomyWarningNotification(Context context, Long rentalId) {
		this.context = context;
        this.code = "ANOMALIA_AUTONOMIA_INSUFFICIENTE_WARNING";
        this.text = context.getString(R.string.notification_autonomia_warning);
        
        this.title = context.getString(R.string.notification_fuori_area_warning_title);
        this.rentalId = rentalId;
	}

	@Override
	public boolean hasContentIntent() {
		return true;
	}

	@Override
	public void performAction() {
		
	}
}
