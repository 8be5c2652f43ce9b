/*
 * Notification for the INSOLVENT code, titled from a string resource, with text and rental id left
 * unset. performAction broadcasts an intent whose action and code extra are both INSOLVENT, then
 * sets the app state to show help and hide the tour. Any Exception or Error there is only logged.
 */
package com.landadex.pista.carsharing.notification;

import android.content.Context;
import android.content.Intent;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.logging.Logger;

public class InsolventNotification extends BaseNotification {

    InsolventNotification(Context context, Long rentalId) {
        this.context = context;
        this.title = context.getString(R.string.alert_insolvent_title_notification);
        this.code = "INSOLVENT";
        
    }

    @Override
    public boolean hasContentIntent() {
        return true;
    }

    @Override
    public void performAction() {
        try {
            // The code doubles as the broadcast action, so listeners match on INSOLVENT.
            Intent intent = new Intent(this.code);
            intent.putExtra("code", this.code);
            this.context.sendBroadcast(intent);
            AppStateManager state = AppStateManager.getInstance(this.context);
            state.setShowHelp(true);
            state.setShowTour(false);
        } catch(Exception e) { Logger.debug("CarSharing", "Eccezione"); }
        catch(Error e) {
            Logger.debug("CarSharing", "Eccezione");
        }
    }
}
