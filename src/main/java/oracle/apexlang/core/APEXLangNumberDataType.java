/*
 * Numeric literal that keeps its raw text and a BigDecimal parsed from it during construction.
 * Validation rejects text that does not parse, then checks the property's minimum, maximum and
 * digit length, and toPlSql writes the number into the template's :value bind.
 */
package oracle.apexlang.core;

import java.math.BigDecimal;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangNumberDataType extends APEXLangDataType implements APEXLangNumericDataType {

    private BigDecimal number;
    private String outputType;

    APEXLangNumberDataType(String data, String outputType, String template) {
        super(data, template);

        // Unparsable text leaves number null here; validateImpl reports the error.
        try {
            number = new BigDecimal(data);
        }
        catch (NumberFormatException e) {
            // do nothing
        }

        this.outputType = outputType;
    }

    @Override
    String toPlSql() {
        final String bindVariable = ":value";
        if (template == null) return "";
        String val = "" + number;
        // The number is inserted bare when outputType is set to anything other than "string", and
        // quoted otherwise: for number 5 and template "x := :value", outputType "number" gives x
        // := 5, while null gives x := '5'.
        if (outputType != null && !outputType.equals("string"))
            return Transpiler.replaceAllSafely(template, bindVariable, val);
        else
            return Transpiler.replaceAllSafely(template, ":value", "'" + val + "'");
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext, Metametadata metametadata) throws APEXLangValidationException {
        // Validate data type
        try {
            // The format check parses the raw text as a BigDecimal, the form the bounds and
            // toPlSql use.
            new BigDecimal(rawValue);
        }
        catch (NumberFormatException nfe) {
            throw new APEXLangValidationException("Invalid number: " + rawValue);
        }

        // Validate min and max values
        if (property.getMinValue() != null) {
            // Bounds are compared using intValue() of the configured minimum and maximum, and both
            // checks use the same range message.
            if (BigDecimal.valueOf(property.getMinValue().intValue()).compareTo(number) > 0) {
                throw new APEXLangValidationException("Number out of range: " + number + ". Valid number between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
            }
        }
        if (property.getMaxValue() != null) {
            if (BigDecimal.valueOf(property.getMaxValue().intValue()).compareTo(number) < 0) {
                throw new APEXLangValidationException("Number out of range: " + number + ". Valid number between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
            }
        }

        // Validate length
        if (property.getMaxLen() != null) {
            // The sign and the decimal point do not count as digits: with max length 3, "-12.5"
            // allows 5 characters and passes, while "123.4" allows 4 and fails.
            int maxlen = property.getMaxLen();
            if (rawValue.startsWith("-")) maxlen++;
            if (rawValue.contains(".")) maxlen++;
            if (rawValue.length() > maxlen) {
                throw new APEXLangValidationException("Number max digit length exceeded. Max digit length is " + property.getMaxLen());
            }
        }
    }

    @Override
    public String toString() {
        // Returns the text as written, so name matching against LOV entries in APEXLangLovResolver
        // compares the original spelling.
        return this.rawValue;
    }

    @Override
    public Number getNumber() {
        return number;
    }

}
