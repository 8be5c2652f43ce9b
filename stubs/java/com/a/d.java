/*
 * Stand-in for the country picker library's listener under its obfuscated name (com.a.d):
 * a(name, code) is onCountryPicked.
 */
package com.a;

public interface d {

    /** onCountryPicked. */
    void a(String name, String code);
}
