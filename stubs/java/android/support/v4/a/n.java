/*
 * Stand-in alias for the support library's FragmentManager under its obfuscated name
 * (android.support.v4.a.n). The managers come from the library, so this wraps one and forwards
 * the calls the code makes.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class n {

    private final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }

    /** The wrapped manager, for stand-ins that hand it to the library. */
    public FragmentManager unwrap() {
        return manager;
    }

    /** beginTransaction. */
    public u a() {
        return new u(manager.beginTransaction());
    }

    /** findFragmentById. */
    public Fragment a(int id) {
        return manager.findFragmentById(id);
    }
}
