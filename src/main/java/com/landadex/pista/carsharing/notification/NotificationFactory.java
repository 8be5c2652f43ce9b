/*
 * Maps a push code to its BaseNotification subclass by exact, case-sensitive string match, passing
 * context and rentalId through. Six codes are known; any other returns null, which
 * GcmIntentService treats as a discarded push.
 */
package com.landadex.pista.carsharing.notification;

import android.content.Context;

public class NotificationFactory {
	public static BaseNotification create(String code, Long rentalId, Context context) {
	    BaseNotification notification = null;
	    
	    // The code is dereferenced here, so a null code throws NullPointerException instead of
	    // returning null.
	    if (code.equals("PRE_PICKUP_EXPIRED")) {
	        notification = new PrePickupExpiredNotification(context, rentalId);
	    }
	    else if (code.equals("PRE_PICKUP_WARNING")) {
	        notification = new PrePickupWarningNotification(context, rentalId);
	    }
	    else if (code.equals("PAST_DUE_BILL")) {
	        notification = new PastDueBillNotification(context, rentalId);
	    }
	    else if (code.equals("INSOLVENT")) {
	        notification = new InsolventNotification(context, rentalId);
	    }
	    else if (code.equals("ANOMALIA_AUTONOMIA_INSUFFICIENTE_WARNING")) {
	        notification = new AutonomyWarningNotification(context, rentalId);
	    }
	    else if (code.equals("ANOMALIA_AUTONOMIA_INSUFFICIENTE_ERROR")) {
	    	notification = new AutonomyErrorNotification(context, rentalId);
	    }
	    
	    return notification;
    }
}
