/*
 * Notification for the PRE_PICKUP_WARNING code: title and text come from string resources, the
 * rental id is kept, tapping opens the app, and performAction does nothing.
 */
package com.landadex.pista.carsharing.notification;

import android.content.Context;

import com.targatelematics.whitelabel.carsharing.R;

public class PrePickupWarningNotification extends BaseNotification {
    
	PrePickupWarningNotification(Context context, Long rentalId) {
		this.context = context;
        this.code = "PRE_PICKUP_WARNING";
        this.text = context.getString(R.string.notification_prepickup_warning_text);
        
        this.title = context.getString(R.string.notification_prepickup_warning_title);
        this.rentalId = rentalId;
    }

	@Override
	public void performAction() {
	}

    @Override
    public boolean hasContentIntent() {
        return true;
    }
}
