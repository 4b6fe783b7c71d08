/*
 * Checks that a local date-time value fits the to_date mask and writes it into a PL/SQL template
 * as a to_date call. The raw text is inserted unchanged, so whatever validateImpl accepts is
 * exactly what the to_date call will be asked to read.
 */
package oracle.apexlang.core;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangLocalDateTimeDataType extends APEXLangDataType {

    /** What the to_date mask of toPlSql reads: date, "T", hours and minutes, optional seconds. */
    static final DateTimeFormatter TO_DATE_MASK_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
        .append(DateTimeFormatter.ISO_LOCAL_DATE).appendPattern("'T'HH:mm[:ss]").toFormatter()
        .withResolverStyle(ResolverStyle.STRICT);

    private String outputType;

    APEXLangLocalDateTimeDataType(String data, String outputType, String template) {
        super(data, template);
        this.outputType = outputType;
    }

    @Override
    String toPlSql() {
        String bindVariable = ":value";
        // E.g. "2011-12-03T10:15:30" yields to_date('2011-12-03T10:15:30',
        // 'YYYY-MM-DD"T"HH24:MI:SS'), which then replaces :value in the template.
        String sql = "to_date(':dateValue', 'YYYY-MM-DD\"T\"HH24:MI:SS')";
        String bindvalueVariable = ":dateValue";
        sql = Transpiler.replaceAllSafely(sql, bindvalueVariable, rawValue);

        return Transpiler.replaceAllSafely(template, bindVariable, sql);
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext, Metametadata metametadata) throws APEXLangValidationException {
        // Strict resolving in TO_DATE_MASK_FORMAT also rejects impossible dates such as
        // 2011-02-30, and parseCaseInsensitive lets a lower-case "t" through.
        try {
            // Seconds are optional, e.g. "2011-12-03T10:15" passes; a fraction is rejected because
            // the to_date mask cannot read it.
            LocalDateTime.parse(rawValue, TO_DATE_MASK_FORMAT);
        } catch (DateTimeParseException e) {
            throw new APEXLangValidationException("Invalid date: " + rawValue + " Example of valid format is 2011-12-03T10:15:30");
        }
    }

    @Override
    public String toString() {
        return rawValue;
    }

}
