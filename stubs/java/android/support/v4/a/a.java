/*
 * Stand-in alias for the support library's (v4) ActionBarDrawerToggle under its obfuscated name
 * (android.support.v4.a.a): a(View)/b(View) are the drawer opened/closed hooks, a() syncState,
 * a(Configuration) onConfigurationChanged and a(MenuItem) onOptionsItemSelected.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

@SuppressWarnings("deprecation")
public class a extends ActionBarDrawerToggle {

    public a(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
                closeDrawerContentDescRes);
    }

    /** onDrawerOpened. */
    public void a(View drawerView) {
        super.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a(drawerView);
    }

    /** onDrawerClosed. */
    public void b(View drawerView) {
        super.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        b(drawerView);
    }

    /** syncState. */
    public void a() {
        syncState();
    }

    /** onConfigurationChanged. */
    public void a(Configuration newConfig) {
        onConfigurationChanged(newConfig);
    }

    /** onOptionsItemSelected. */
    public boolean a(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
