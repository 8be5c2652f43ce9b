/*
 * Stand-in for Joda-Time's ISODateTimeFormat under its obfuscated name (org.a.a.e.j): c() is the
 * ISO parser (a date, optionally with a time and offset), whose b(String) parses into the
 * DateTime alias.
 */
package org.a.a.e;

import org.a.a.b_2;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class j {

    /** dateTimeParser. */
    public static Parser c() {
        return new Parser(ISODateTimeFormat.dateTimeParser());
    }

    /** DateTimeFormatter (its obfuscated name does not appear in the code). */
    public static class Parser {

        private final DateTimeFormatter formatter;

        Parser(DateTimeFormatter formatter) {
            this.formatter = formatter;
        }

        /** parseDateTime. */
        public b_2 b(String text) {
            return new b_2(formatter.parseDateTime(text));
        }
    }
}
