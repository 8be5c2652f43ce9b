/*
 * Notification for the PRE_PICKUP_EXPIRED code: title and text come from string resources, the
 * rental id is kept, tapping opens the app, and performAction does nothing.
 */
package com.landadex.pista.carsharing.notification;

import android.content.Context;

import com.targatelematics.whitelabel.carsharing.R;

public class PrePickupExpiredNotification extends BaseNotification {

	PrePickupExpiredNotification(Context context, Long rentalId) {
		this.context = context;
        this.code = "PRE_PICKUP_EXPIRED";
        this.text = context.getString(R.string.notification_prepickup_expired_text);
        
        this.title = context.getString(R.string.notification_prepickup_expired_title);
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
