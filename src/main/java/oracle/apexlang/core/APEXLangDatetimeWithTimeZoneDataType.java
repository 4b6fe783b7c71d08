/*
 * Checks a datetime with an offset or region zone and turns it into a PL/SQL to_timestamp_tz call.
 * getZonedDateTime is the parser that both paths share. It tries three formatters, and if all of
 * them fail it uses dateTimePattern to rebuild the text in a canonical form for one more try or to
 * build a suggestion base. validateImpl turns a parse failure into a validation error with
 * completion suggestions built from that base, while toPlSql turns it into an
 * IllegalStateException.
 */
package oracle.apexlang.core;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangDatetimeWithTimeZoneDataType extends APEXLangDataType {

    /**
     * Groups: 1-3 date, 4 hour (one or two digits), 5 minutes, 6 seconds including their colon, 7
     * numeric offset, 8 optional zone name with optional brackets. For example "2011-12-03T9:15
     * europe/london" matches with no seconds or offset.
     */
    private static final Pattern dateTimePattern = Pattern.compile("([0-9]{4})-([0-1][0-9])-([0-3][0-9])T([0-2]?[0-9]):([0-5][0-9])(:[0-5][0-9])? *([+-][0-2][0-9]:[0-5][0-9])? *(?:\\[?([^ \\]]+)\\]?)?");
    /**
     * Single-letter fields take one or more digits, so "2011-12-3T9:5:7 Europe/London" parses, and
     * VV reads either a region id or an offset id.
     */
    private static final DateTimeFormatter CUSTOM_DATETIME_ZONE_FORMAT = DateTimeFormatter.ofPattern("y-M-d'T'H:m:s VV");
    /**
     * Fixed-width fields match the YYYY-MM-DD"T"HH24:MI:SS TZR mask used in toPlSql.
     */
    private static final DateTimeFormatter SERIALIZE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss VV");

    static final String ERROR_MESSAGE = "Invalid datetime-tz: %s. Examples of supported formats are "
            + "2011-12-03T10:15:30:00+01:00 or 2011-12-03T10:15:30:00 Europe/London";

    private String outputType;
    
    /**
     * Keyed by upper-cased zone id, so a name written in any case maps back to the id Java
     * accepts, e.g. "EUROPE/LONDON" to "Europe/London"; an unknown name gives null.
     */
    private static Map<String, String> zoneLookup = ZoneId.getAvailableZoneIds().stream().collect(
        Collectors.toMap(
            String::toUpperCase, 
            Function.identity()));

    APEXLangDatetimeWithTimeZoneDataType(String data, String outputType, String template) {
        super(data, template);
        this.outputType = outputType;
    }
    
    @Override
    String toPlSql() {
        ZonedDateTime zd;
        try {
            zd = getZonedDateTime(rawValue, true);
        } catch (DatetimeWithTimeZoneParseException e) {
            // Same message that validateImpl reports, but thrown unchecked.
            throw new IllegalStateException(String.format(ERROR_MESSAGE, rawValue));
        }
        String bindVariable = ":value";
        String sql = "to_timestamp_tz(':dateValue', 'YYYY-MM-DD\"T\"HH24:MI:SS TZR')";
        String bindvalueVariable = ":dateValue";
        // E.g. "2011-12-03T9:15 europe/london" is written as "2011-12-03T09:15:00 Europe/London"
        // inside the to_timestamp_tz call.
        String datetime = zd.format(SERIALIZE_FORMAT);
        sql = Transpiler.replaceAllSafely(sql, bindvalueVariable, datetime);
        
        return Transpiler.replaceAllSafely(template, bindVariable, sql);
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext, Metametadata metametadata) throws APEXLangValidationException {
        try {
            // With retries allowed, every exception caught here carries a non-null suggestion
            // base, because the null-base exception from the retry-free path is caught inside
            // getZonedDateTime.
            getZonedDateTime(rawValue, true);
        } catch (DatetimeWithTimeZoneParseException e) {
            List<String> timezones = new ArrayList<>();
            timezones.add("+01:00");
            timezones.add("-01:00");
            // Each suggestion is the base plus either one of two sample offsets or a space and a
            // zone name, with zones in sorted order.
            zoneLookup.values().stream().sorted().forEach((o) -> {
                timezones.add(" " + o);
            });
            List<APEXLangSuggestion> suggestions = timezones.stream().map(
                    v -> new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, e.suggestionBase + v)).toList();
            
            throw new APEXLangValidationException(
                String.format(ERROR_MESSAGE, rawValue), null, null, suggestions);
        }
    }

    @Override
    public String toString() {
        return rawValue;
    }
    
    /**
     * Tries the custom formatter, ISO_OFFSET_DATE_TIME and ISO_ZONED_DATE_TIME in turn. With
     * allowRetry false it gives up there unless the ISO zoned parse worked. Otherwise it rebuilds
     * the text from the regex groups and parses that once with retries off, so recursion is one
     * level deep.
     */
    private ZonedDateTime getZonedDateTime(String value, boolean allowRetry) throws DatetimeWithTimeZoneParseException {
        ZonedDateTime zonedDateTime = null;
        try {
            //a valid format uses the format in the CUSTOM_DATETIME_ZONE_FORMAT:  'y-M-d'T'H:m:s VV'
            return ZonedDateTime.parse(value, CUSTOM_DATETIME_ZONE_FORMAT);
        } catch (DateTimeParseException e1) {
            try {
                return ZonedDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } catch (DateTimeParseException e2) {
                try {
                    zonedDateTime = ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME);
                } catch (DateTimeParseException e3) {}
                
                //if allow retry is false and zonedDateTime is still null then give up without a suggestion
                if (!allowRetry && zonedDateTime==null) {
                    throw new DatetimeWithTimeZoneParseException(null);
                }
                
                //let's try and parse the incoming value
                //if the parse fails then throw an exception with the suggested ZonedDateTime value
                String suggestionBase;
                Matcher m = dateTimePattern.matcher(value);
                if (m.matches()) {
                    String year = m.group(1);
                    String month = m.group(2);
                    String day = m.group(3);
                    String hour = m.group(4);
                    String min = m.group(5);
                    String seconds = m.group(6);
                    String offset = m.group(7);
                    String zone = m.group(8);
                    // E.g. "2011-12-03T9:15" becomes "2011-12-03T09:15:00", because a one-digit
                    // hour is padded and missing seconds become ":00".
                    StringBuilder sb = new StringBuilder();
                    sb.append(year).append("-").append(month).append("-").append(day).append("T");
                    if (hour.length()==1) {
                        sb.append("0");
                    }
                    sb.append(hour).append(":").append(min);
                    if (isDefined(seconds)) {
                        sb.append(seconds);
                    } else {
                        sb.append(":00");
                    }
                    suggestionBase = sb.toString();
                    if (zonedDateTime!=null) {
                        // Reached only for text that ISO_ZONED_DATE_TIME accepted, such as
                        // "2011-12-03T10:15:30+01:00[Europe/Paris]"; the result is kept only if
                        // its offset string equals the offset written in the text.
                        if (!zonedDateTime.getOffset().toString().equals(offset)) {
                            throw new DatetimeWithTimeZoneParseException(suggestionBase);
                        } else {
                            return zonedDateTime;
                        }
                    } else {
                        // Offset and zone together are rebuilt in ISO zoned form, an offset alone
                        // in ISO offset form, and a zone alone after a space for the custom
                        // formatter.
                        if (isDefined(offset) && isDefined(zone)) {
                            sb.append(offset).append("[").append(zoneLookup.get(zone.toUpperCase())).append("]");
                        } else if (isDefined(offset)) {
                            sb.append(offset);
                        } else if (isDefined(zone)) {
                            sb.append(" ").append(zoneLookup.get(zone.toUpperCase()));
                        } 
                        try {
                            // A failed retry is dropped, so the exception thrown below carries
                            // this call's suggestion base.
                            return getZonedDateTime(sb.toString(), false);
                        } catch (DatetimeWithTimeZoneParseException dte) {}
                    }
                } else {
                    // With no usable date parts, suggestions start from the current local
                    // date-time, without a fraction of a second, which no format here reads.
                    suggestionBase = ZonedDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                }
                throw new DatetimeWithTimeZoneParseException(suggestionBase);
            }
        }
    }
    
    private boolean isDefined(String value) {
        return value!=null && !value.isEmpty();
    }
    
    /**
     * Carries the canonical date-time prefix used for suggestions; it is null when none was
     * formed.
     */
    private class DatetimeWithTimeZoneParseException extends Exception {
        
        String suggestionBase;
        
        private DatetimeWithTimeZoneParseException(String suggestionBase) {
            this.suggestionBase = suggestionBase;
        }
        
    }

}
