/*
 * Stand-in alias for the support library's ContextCompat under its obfuscated name
 * (android.support.v4.b.a, given the "_2" suffix by the decompiler). The code only extends it.
 */
package android.support.v4.b;

import android.support.v4.content.ContextCompat;

public class a_2 extends ContextCompat {

    protected a_2() {
    }
}
