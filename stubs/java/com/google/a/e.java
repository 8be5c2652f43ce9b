/*
 * Stand-in for Gson under its obfuscated name (com.google.a.e). Gson is final, so this wraps
 * one: a(Object) is toJson and a(String,Class) fromJson. Fields carrying the obfuscated
 * SerializedName (com.google.a.a.c) are named after it.
 */
package com.google.a;

import com.google.a.a.c;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

public class e {

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            c name = f.getAnnotation(c.class);
            return name != null ? name.a() : FieldNamingPolicy.IDENTITY.translateName(f);
        }
    }).create();

    /** toJson. */
    public String a(Object src) {
        return gson.toJson(src);
    }

    /** fromJson. */
    public <T> T a(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
