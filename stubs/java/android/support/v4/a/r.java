/*
 * Stand-in alias for the support library's FragmentPagerAdapter under its obfuscated name
 * (android.support.v4.a.r): a(int) is getItem, b() getCount and c(int) getPageTitle.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class r extends FragmentPagerAdapter {

    public r(n fm) {
        super(fm.unwrap());
    }

    /** getItem. */
    public abstract i a(int position);

    /** getCount. */
    public abstract int b();

    /** getPageTitle. */
    public CharSequence c(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public final Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public final int getCount() {
        return b();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return c(position);
    }
}
