/*
 * Holds a multi-valued property as an array of element data types joined by a delimiter. The
 * static builder splits newline-separated text into trimmed elements and can stop at a byte cap,
 * recording a message that validation later raises. getValue and toString join the elements, and
 * toPlSql puts the result in place of :value in the template.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangArrayDataType extends APEXLangDataType {

    private APEXLangDataType[] arrayData;
    private String multivalueDelimiter;
    private final String validationMessage;

    /**
     * Returns null for null input. The do-while runs at least once, so an empty string yields one
     * empty element, while a trailing newline adds no empty last element because the loop stops
     * once start reaches the length.
     */
    static APEXLangArrayDataType buildArrayDataTypeFromMultilineString(String values, String multivalueDelimiter, String template, Integer maxDataLength, Function<String, APEXLangDataType> supplier) {
        List<APEXLangDataType> list = new ArrayList<>();
        String validationMessage = null;
        if (values != null) {
            int stringLength = values.length();
            int start = 0;
            int end = values.indexOf("\n");
            if (end == -1) {
                end = stringLength;
            }
            int delimiterLength = multivalueDelimiter == null ? 0 : multivalueDelimiter.getBytes().length;
            int dataLength = 0;
            do {
                final String value = values.substring(start, end);
                String trimmedValue = value.trim();
                if (maxDataLength != null) {
                    // Byte lengths use the platform default charset, and the delimiter counts only
                    // between elements. With delimiter "," and a cap of 4, lines "ab" and "cd"
                    // give 2 and then 2+1+2=5 > 4, so only "ab" is kept and the message is
                    // recorded.
                    int nextDataLength = dataLength + (list.isEmpty() ? 0 : delimiterLength) + trimmedValue.getBytes().length;
                    if (nextDataLength > maxDataLength) {
                        validationMessage = "Array value too large, maximum " + maxDataLength + " bytes";
                        break;
                    }
                    dataLength = nextDataLength;
                }
                APEXLangDataType dt = supplier.apply(trimmedValue);
                list.add(dt);
                start = end + 1;
                end = values.indexOf("\n", start);
                if (end == -1) {
                    end = stringLength;
                }
            } while (start < stringLength);
            // Elements collected before the cap was hit are still returned; the stored message
            // makes validateImpl fail.
            return new APEXLangArrayDataType(list.toArray(new APEXLangDataType[list.size()]), multivalueDelimiter, template, validationMessage);
        }
        return null;
    }

    /* TODO consider adding type information eg. to handle escaping before adding to array */
    APEXLangArrayDataType(APEXLangDataType[] data, String multivalueDelimiter, String template) {
        this(data, multivalueDelimiter, template, null);
    }

    private APEXLangArrayDataType(APEXLangDataType[] data, String multivalueDelimiter, String template, String validationMessage) {
        // The array itself has an empty raw value; the elements' raw values are checked in
        // validateImpl.
        super("", template);
        this.arrayData = data;
        this.multivalueDelimiter = multivalueDelimiter;
        this.validationMessage = validationMessage;
    }

    /**
     * Does nothing unless both arrays are non-empty and equal in length. Only string elements take
     * a value, and the index advances only on those, so the inputs go in order to the string
     * elements.
     */
    void setValue(String[] arrayData) {
        if (this.arrayData.length > 0 && this.arrayData.length == arrayData.length) {
            int i = 0;
            for (APEXLangDataType data : this.arrayData) {
                if (data instanceof APEXLangStringDataType) {
                    ((APEXLangStringDataType)data).setValue(arrayData[i++]);
                }
            }
        }
    }

    @Override
    String getValue() {
        String arrayValues[] = new String[this.arrayData.length];
        for (int i = 0; i < this.arrayData.length; i++) {
            arrayValues[i] = this.arrayData[i].getValue();
        }

        return String.join(this.multivalueDelimiter, arrayValues);
    }

    @Override
    String toPlSql() {
        String bindVariable = ":value";
        List<String> preparedData = Arrays.stream(arrayData).
                map(element -> element.getValue()).collect(Collectors.toList());

        // With a newline delimiter each value becomes its own string literal inside
        // wwv_flow_string.join(wwv_flow_t_varchar2(...)), separated by a comma and a newline; any
        // other delimiter joins the values first into a single literal.
        if ("\n".equals(multivalueDelimiter)) {
            String arrayLiteral = preparedData.stream().
                    map(APEXLangCompilerUtils::toPlSqlStringLiteral).collect(Collectors.joining(",\n"));
            return Transpiler.replaceAllSafely(template, bindVariable, "wwv_flow_string.join(wwv_flow_t_varchar2(" + arrayLiteral + "))");
        } else {
            return Transpiler.replaceAllSafely(template, bindVariable,
                    APEXLangCompilerUtils.toPlSqlStringLiteral(String.join(multivalueDelimiter, preparedData)));
        }
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext,
                                       Metametadata metametadata) throws APEXLangValidationException {
        // Checks run in order: the size message from the builder, a null array, any element with
        // an empty raw value, the byte length of the joined element strings against the property
        // maximum, and then each element's own validation.
        if (validationMessage != null) {
            throw new APEXLangValidationException(validationMessage);
        }
        if (this.arrayData == null) {
            throw new APEXLangValidationException("specified property has to have a value");
        }

        for (int i = 0; i < this.arrayData.length; i++) {
            APEXLangDataType currArrayDataElem = this.arrayData[i];
            if (currArrayDataElem.rawValue == null || currArrayDataElem.rawValue.isEmpty()) {
                throw new APEXLangValidationException("specified property has to have a value", APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
            }
        }
        if (property.getMaxLen() != null) {
            String val = this.toString();
            if (val.getBytes().length > property.getMaxLen()) {
                throw new APEXLangValidationException("Array value too large, maximum " + property.getMaxLen() + " bytes");
            }
        }
        for (APEXLangDataType dt: this.arrayData) {
            dt.validate(property, propertyType, compilerContext, metametadata);
        }
    }

    APEXLangDataType[] getData() {
        return arrayData;
    }

    @Override
    public String toString() {
        // Unlike getValue, joins each element's toString, which is what the byte-length check in
        // validateImpl measures.
        String arrayValues[] = new String[this.arrayData.length];
        for (int i = 0; i < this.arrayData.length; i++) {
            arrayValues[i] = this.arrayData[i].toString();
        }

        return String.join(this.multivalueDelimiter, arrayValues);
    }
}
