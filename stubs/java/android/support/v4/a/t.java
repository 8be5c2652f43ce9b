/*
 * Stand-in alias for the support library's FragmentStatePagerAdapter under its obfuscated name
 * (android.support.v4.a.t). Subclasses override the real getItem and getCount.
 */
package android.support.v4.a;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class t extends FragmentStatePagerAdapter {

    public t(FragmentManager fm) {
        super(fm);
    }
}
