/*
 * Notification for the PAST_DUE_BILL code, titled from a string resource, with text and rental id
 * left unset. performAction broadcasts an intent with PAST_DUE_BILL as both action and code extra.
 * It then sets the app state to show the tour and hide help, the reverse of InsolventNotification.
 * Any Exception or Error there is only logged.
 */
package com.landadex.pista.carsharing.notification;

import android.content.Context;
import android.content.Intent;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.NotificationService;

public class PastDueBillNotification extends BaseNotification {

	private NotificationService notificationService;
	
	PastDueBillNotification(Context context, Long rentalId) {
		this.context = context;
        this.title = context.getString(R.string.alert_past_due_title_notification);
		this.code = "PAST_DUE_BILL";
		this.notificationService = new NotificationService(this.context);
	}
	
    @Override
    public boolean hasContentIntent() {
        return true;
    }

	@Override
	public void performAction() {
		try {
			Intent intent = new Intent(this.code);
            intent.putExtra("code", code);
            
            this.context.sendBroadcast(intent);
            AppStateManager state = AppStateManager.getInstance(this.context);
            state.setShowTour(true);
            state.setShowHelp(false);
		} catch(Exception e) { Logger.debug("CarSharing", "Eccezione"); }
        catch(Error e) {
        	Logger.debug("CarSharing", "Error");
        }
	}
}
