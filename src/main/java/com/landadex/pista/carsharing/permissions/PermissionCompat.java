package com.landadex.pista.carsharing.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Static helpers use the runtime permission flow on M and later, and build an immediate result
 * from the install-time state on older versions.
 */
public abstract class PermissionCompat extends ContextCompat {

    /**
     * Funzione di compatibilita' con android M che chiede all'utente l'approvazione per l'accesso a certe risorse.
     * <p/>
     * Questa funzione puo' essere usata sia da versioni inferiori a M sia nelle piu' recenti. Chiama il metodo attualmente definito ma ne
     * dispicca l'evento (se previsto) a livello di attivita'.
     *
     * @param activity     L'attivita' che richiede i permessi. Nelle versioni inferiori a M l'attivita' dovrebbe implementare
     *                     {@link PermissionCompat.PermissionResultListener#onPermissionsResult(int, String[], int[])} (interfaccia)
     * @param permissions  Lista array di tutti i permessi richiesti per l'attivita'
     * @param requestCode  Codice di risposta assegnato al richiedente per la risposta
     */
    public static void requestPermissionsCompat(final Activity activity, final String[] permissions, final int requestCode) {
        // On M and later the result comes through the platform permission callback, never through
        // PermissionResultListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestPermissions(activity, permissions, requestCode);
        } else {
            /* mostra i risultati nel prossimo giro del thread UI */
            if (activity instanceof PermissionResultListener) {
                // Posting to the main looper defers the callback, so the listener never runs
                // inside the caller's own requestPermissionsCompat call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // One result per requested permission at the same index; an empty
                        // permissions array yields an empty result array.
                        final int[] grantResults = new int[permissions.length];

                        final PackageManager packageManager = activity.getPackageManager();
                        final String packageName = activity.getPackageName();

                        final int permissionCount = permissions.length;
                        for (int i = 0; i < permissionCount; i++) {
                            // Below M permissions are fixed at install, so checkPermission reports
                            // the current state as PERMISSION_GRANTED or PERMISSION_DENIED.
                            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                        }

                        ((PermissionResultListener) activity).onPermissionsResult(requestCode, permissions, grantResults);
                    }
                });
            }
        }
    }

    /**
     * Controlla se e' richiesta un'informativa prima dell'approvazione all'accesso ad un permesso
     *
     * @param activity       Attivita' richiedente
     * @param permission     Permesso da verificare
     * @return <b>true</b> se e' necessario mostrare un'informativa prima di chiedere il permesso.
     * @see PermissionUtils#shouldShowRationale(android.app.Activity, String)
     */
    public static boolean shouldShowRationaleCompat(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionUtils.shouldShowRationale(activity, permission);
        } else {
            // Before M there is no rationale to show, so the answer is always false.
            return false;
        }
    }

    /**
     * Interfaccia implementa da una attivita' per richiedere i permessi in versioni inferiori rispetto a Android M
     */
    public static interface PermissionResultListener {
        /**
         *
         * @param requestCode   Codice di risposta riconosciuto dall'applicazione
         * @param permissions   Array dei permessi richiesti
         * @param grantResults  Risultato per il permesso ritornato
         */
        public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
