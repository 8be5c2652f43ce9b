/*
 * Stand-in alias for the support library's FragmentActivity under its obfuscated name
 * (android.support.v4.a.j): f() is getSupportFragmentManager, wrapped in the n alias.
 */
package android.support.v4.a;

import android.support.v4.app.FragmentActivity;

public class j extends FragmentActivity {

    /** getSupportFragmentManager. */
    public n f() {
        return new n(getSupportFragmentManager());
    }
}
