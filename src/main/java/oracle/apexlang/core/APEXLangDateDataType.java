package oracle.apexlang.core;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangDateDataType extends APEXLangDataType {
    private String outputType;

    APEXLangDateDataType(String data, String outputType, String template) {
        super(data, template);
        this.outputType = outputType;
    }

    @Override
    String toPlSql() {
        String bindVariable = ":value";
        // The raw text is quoted into a to_date mask matching the ISO form, with T as a literal,
        // and that expression replaces :value in the template.
        return Transpiler.replaceAllSafely(template, bindVariable, 
            Transpiler.replaceAllSafely("to_date(':dateValue', 'YYYY-MM-DD\"T\"HH24:MI:SS')", ":dateValue", rawValue));
    }

    @Override
    protected void validateImpl(Property property, 
                                PropertyType propertyType, 
                                APEXLangCompilerContext compilerContext,
                                Metametadata metametadata) throws APEXLangValidationException {
        try {
            // Only checks the format; the parsed value is discarded. A time part is required, so a
            // bare 2011-12-03 is rejected; seconds are optional, and a fraction or zone is rejected
            // because the to_date mask cannot read it.
            LocalDate.parse(rawValue, APEXLangLocalDateTimeDataType.TO_DATE_MASK_FORMAT);
        } catch (DateTimeParseException e) {
            throw new APEXLangValidationException("Invalid date: " + rawValue + " Example of valid format is 2011-12-03T10:15:30");
        }
    }

    @Override
    public String toString() {
        // Returns the raw ISO text, not the to_date expression.
        return rawValue;
    }

}
