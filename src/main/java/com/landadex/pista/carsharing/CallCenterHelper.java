/*
 * Places a phone call to the call-center number after the user confirms, or asks for the call
 * permission when it is missing. dialCallCenter checks CALL_PHONE; when granted it shows a confirm
 * dialog whose positive button starts the call. Otherwise it hands over to ensureCallPermission,
 * which only requests the permission and does not dial, so the user has to start the call again
 * after granting.
 */
package com.landadex.pista.carsharing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.permissions.PermissionChecker;
import com.landadex.pista.carsharing.permissions.PermissionCompat;

import java.util.ArrayList;
import java.util.List;

public class CallCenterHelper {
    /**
     * Effettua una chiamata al call center che viene preso dal contextApplication
     * nel caso in cui l'applicazione non abbia il permesso ad effettuare chiamate
     * viene richiesto
     *
     * @param context Contesto
     * @param activity activity
     */
    public static void dialCallCenter(final Context context, Activity activity) {
        int hasCallPhonePermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (hasCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
            DialogFactory.createCallAssistanceConfirmDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The number is read when the button is tapped, not when the dialog is built.
                    String callCenterNumber = AppStateManager.getInstance(context).loadContextApp().getCallCenterNumber();
                    Logger.error(callCenterNumber, callCenterNumber);
                    // ACTION_CALL with a tel: URI dials directly instead of opening the dialer,
                    // which is why CALL_PHONE is needed.
                    callIntent.setData(Uri.parse("tel:" + callCenterNumber));
                    context.startActivity(callIntent);
                }
            }).show();
        } else {
            ensureCallPermission(context, activity);
        }
    }

    /**
     * Returns true when no request was needed: always below API 23, and on 23 or higher only when
     * CALL_PHONE is already granted.
     */
    public static boolean ensureCallPermission(final Context context, Activity activity) {
        String permission = Manifest.permission.CALL_PHONE;
        int permissionCall = PermissionChecker.checkSelfPermission(context, permission);
        // On M+ request CALL_PHONE if it has not been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missingPermissions = new ArrayList<>();
            if (permissionCall != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.CALL_PHONE);
            }
            if (!missingPermissions.isEmpty()) {
                // Request code 20 is what the activity's permission result callback receives for
                // this request; false tells the caller the permission is still pending.
                PermissionCompat.requestPermissionsCompat(activity, missingPermissions.toArray(new String[missingPermissions.size()]), 20);
                return false;
            }
        }
        return true;
    }
}
