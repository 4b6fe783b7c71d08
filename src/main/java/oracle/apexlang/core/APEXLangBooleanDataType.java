/*
 * Wraps a boolean property whose raw text maps to configurable yes and no values, which getValue
 * and toString return and toPlSql places into the template at :value.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangBooleanDataType extends APEXLangDataType {

    private boolean internalBoolean;
    private String yesValue;
    private String noValue;
    private String outputType;

    APEXLangBooleanDataType(String data, String yesValue, String noValue, String outputType, String template) {
        super(data, template);
        // Only the exact text "true" sets the flag; any other text reads as false until
        // validateImpl rejects anything but "true" or "false".
        this.internalBoolean = "true".equals(data);
        this.yesValue = yesValue;
        this.noValue = noValue;
        this.outputType = outputType;
    }

    @Override
    String getValue() {
        return internalBoolean ? this.yesValue : this.noValue;
    }

    @Override
    String toPlSql() {
        String bindVariable = ":value";
        String result = internalBoolean ? "true" : "false";

        // A null or "string" output type quotes the yes or no value, "number" inserts it bare, and
        // any other type keeps true or false; for example yes "Y", no "N", data "true" and no type
        // give 'Y'.
        if (outputType == null || outputType.equals("string"))
        {
            result = this.internalBoolean ? "'" + this.yesValue + "'" : "'" + this.noValue + "'";
        }

        if (outputType != null && outputType.equals("number"))
        {
            result = this.internalBoolean ? this.yesValue : this.noValue;
        }

        return Transpiler.replaceAllSafely(template, bindVariable, result);
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext,
                                       Metametadata metametadata) throws APEXLangValidationException {
        if (!"true".equals(rawValue) && !"false".equals(rawValue)) {
            throw new APEXLangValidationException("Invalid boolean type: " + this.rawValue);
        }
    }

    @Override
    public String toString() {
        return this.internalBoolean ? this.yesValue : this.noValue;
    }

    boolean booleanValue() {
        return this.internalBoolean;
    }
}
