/*
 * Holds an integer literal as a BigInteger and checks it against a property's bounds and digit
 * length. It writes the number into a PL/SQL template, quoted or bare depending on the output
 * type.
 */
package oracle.apexlang.core;

import java.math.BigInteger;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangIntegerDataType extends APEXLangDataType implements APEXLangNumericDataType {

    private BigInteger number;
    private String outputType;

    APEXLangIntegerDataType(String data, String outputType, String template) {

        super(data, template);

        this.outputType = outputType;
        try {
            // An unparsable value leaves number null. validateImpl reports it, and string
            // concatenation elsewhere would render it as "null".
            this.number = new BigInteger(data);
        } catch (NumberFormatException e) {
            // ignore at this stage
        }
    }

    @Override
    String getValue() {
        return "" + number;
    }

    @Override
    String toPlSql() {
        String bindVariable = ":value";

        // cases of explicit conversion
        if (outputType == null || outputType.equals("string")) {
            // A null or "string" output type quotes the number, so 42 becomes '42' in place of
            // :value; any other type inserts 42 as it is.
            return Transpiler.replaceAllSafely(template, bindVariable, "'" + number + "'");
        }

        // implicit conversion for all numeric types
        return Transpiler.replaceAllSafely(template, bindVariable, "" + number);
    }

    @Override
    public String toString() {
        return "" + number;
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext, Metametadata metametadata) throws APEXLangValidationException {
        try {
            new BigInteger(rawValue);
        } catch (NumberFormatException e) {
            throw new APEXLangValidationException("Invalid integer: " + rawValue);
        }

        if (property.getMinValue() != null) {
            // Bounds come from intValue, so they are compared as int values, while the message
            // still shows the property's own min and max.
            BigInteger minNum = BigInteger.valueOf(property.getMinValue().intValue());
            int minCompare = minNum.compareTo(number);
            if (minCompare > 0) {
                throw new APEXLangValidationException("Integer out of range: " + number + ". Valid integer between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
            }
        }
        if (property.getMaxValue() != null) {
            BigInteger maxNum = BigInteger.valueOf(property.getMaxValue().intValue());
            int maxCompare = maxNum.compareTo(number);
            if (maxCompare < 0) {
                throw new APEXLangValidationException("Integer out of range: " + number + ". Valid integer between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
            }
        }
        if (property.getMaxLen() != null) {
            int maxlen = property.getMaxLen();
            // A leading minus sign is not counted: with a max length of 3, both "123" and "-123"
            // pass but "1234" fails.
            if (rawValue.startsWith("-")) {
                maxlen++;
            }
            if (rawValue.length() > maxlen) {
                throw new APEXLangValidationException("Integer max digit length exceeded : " + rawValue.length() + ". Max digit length is " + (property.getMaxLen()));
            }
        }
    }

    @Override
    public Number getNumber() {
        return this.number;
    }
}
