/*
 * Stand-in for Gson's SerializedName annotation under its obfuscated name (com.google.a.a.c):
 * a() is the JSON name of the field. The com.google.a.e wrapper honours it.
 */
package com.google.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface c {

    /** The JSON name of the field. */
    String a();
}
