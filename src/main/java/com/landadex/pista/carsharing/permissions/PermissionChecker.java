package com.landadex.pista.carsharing.permissions;

import android.content.Context;
import android.os.Process;

/**
 * Checks whether this process holds a permission. Results are PackageManager.PERMISSION_GRANTED
 * or PackageManager.PERMISSION_DENIED, on every API level.
 */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    /**
     * Returns PERMISSION_GRANTED when this process holds the permission, PERMISSION_DENIED
     * otherwise.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Same as {@link #checkPermission(Context, String)}.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return checkPermission(context, permission);
    }
}
