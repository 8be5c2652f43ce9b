/*
 * Stand-in for Joda-Time's DateTime under its obfuscated name (org.a.a.b, given the "_2" suffix by
 * the decompiler). DateTime is final, so this wraps one and maps the members the code calls.
 */
package org.a.a;

import org.joda.time.DateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class b_2 {

    private final DateTime dateTime;

    /** The current time. */
    public b_2() {
        this.dateTime = new DateTime();
    }

    /** An instant as DateTime(Object) takes it: a Date, a Long, a Joda instant or an ISO string. */
    public b_2(Object instant) {
        this.dateTime = new DateTime(instant);
    }

    /** now. */
    public static b_2 a() {
        return new b_2();
    }

    /** toString(pattern). */
    public String a(String pattern) {
        return dateTime.toString(pattern);
    }

    /** plus(milliseconds). */
    public b_2 b(long duration) {
        return new b_2(dateTime.plus(duration));
    }

    /** withMillisOfDay. */
    public b_2 b(int millis) {
        return new b_2(dateTime.withMillisOfDay(millis));
    }

    /** isBefore. */
    public boolean a(b_2 other) {
        return dateTime.isBefore(other.dateTime);
    }

    /** compareTo. */
    public int b(b_2 other) {
        return dateTime.compareTo(other.dateTime);
    }

    /** getYear. */
    public int f() {
        return dateTime.getYear();
    }

    /** getMonthOfYear. */
    public int h() {
        return dateTime.getMonthOfYear();
    }

    /** getDayOfMonth. */
    public int i() {
        return dateTime.getDayOfMonth();
    }

    /** getHourOfDay. */
    public int j() {
        return dateTime.getHourOfDay();
    }

    /** getMinuteOfHour. */
    public int k() {
        return dateTime.getMinuteOfHour();
    }

    /** toDate. */
    public Date m() {
        return dateTime.toDate();
    }

    /** toCalendar. */
    public Calendar a(Locale locale) {
        return dateTime.toCalendar(locale);
    }

    @Override
    public String toString() {
        return dateTime.toString();
    }
}
