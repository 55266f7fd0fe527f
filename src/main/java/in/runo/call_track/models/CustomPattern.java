/*
 * Pairs a compiled regular expression with a date-time format string; both are fixed at
 * construction and only read back.
 */
package in.runo.call_track.models;

import java.util.regex.Pattern;

public class CustomPattern {
    private final Pattern pattern;
    private final String dateTimeFormat;

    public CustomPattern(Pattern pattern, String dateTimeFormat) {
        this.pattern = pattern;
        this.dateTimeFormat = dateTimeFormat;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
}
