/*
 * Stand-in alias for the support library's FragmentTransaction under its obfuscated name
 * (android.support.v4.a.u). The transactions come from the library, so this wraps one and
 * forwards the calls the code makes.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class u {

    private final FragmentTransaction transaction;

    public u(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add. */
    public u a(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** replace. */
    public u b(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** replace with a tag. */
    public u b(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** commit. */
    public int c() {
        return transaction.commit();
    }
}
