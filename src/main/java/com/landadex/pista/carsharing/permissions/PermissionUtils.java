package com.landadex.pista.carsharing.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

/**
 * Callers must check SDK_INT is at least M first, because both Activity methods used here exist
 * only from API 23; PermissionCompat does this check.
 */
@TargetApi(Build.VERSION_CODES.M)
class PermissionUtils {

    /**
     * Funzione di utility per richiedere i permessi se si utilizzano le Android 6.0 APIs <p/> L'attivit richiedente puo' implementare la
     * classe {@link PermissionRequestListener} per ricevere l'evento prima che il permesso venga richiesto
     *
     * @param activity
     *            attivit richiedente i permessi
     * @param permissions
     *            permessi da richiedere
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The listener is notified before the system request starts, so it can prepare for the
        // permission dialog covering the activity.
        if (activity instanceof PermissionRequestListener) {
            final PermissionRequestListener permissionListener = (PermissionRequestListener) activity;
            permissionListener.onPermissionRequested(requestCode);
        }
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Utility per verificare se mostrare la giustificazione per un permesso
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // Passes straight through to the platform and carries the same API 23 precondition as
        // requestPermissions.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Listener per l'attivit richiedente. Dovrebbe ignorare il cambio di stato dell'attivita' quando un permesso viene richiesto
     * (utilizzando {@link PermissionUtils#requestPermissions(android.app.Activity, String[], int)} )
     */
    public static interface PermissionRequestListener {
        /**
         * Richiamato solo per gli attivit che richiedono permessi. Dovrebbe essere ri-gestito se temporaneamente blocca l'attivita'
         * richiedente quando si mostra un dialog fornendo i permessi
         *
         * @see PermissionUtils#requestPermissions(android.app.Activity, String[], int)
         */
        public void onPermissionRequested(int requestCode);
    }
}
