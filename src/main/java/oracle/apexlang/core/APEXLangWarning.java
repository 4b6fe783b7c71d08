/*
 * Represents a warning that adds a WarningType category to the position, message and suggestion
 * data held by APEXLangAlert. Two static factories derive those positions from a
 * ComponentParameter or a Component, so callers need not assemble the many constructor arguments.
 */
package oracle.apexlang.core;

import java.util.List;

public class APEXLangWarning extends APEXLangAlert {
    private WarningType warningType;

    public enum WarningType {
        FILE_IGNORED,
        FILENAME_MISMATCH,
        PROPERTY_DEPRECATED,
        DEPLOYMENT_OVERRIDE_WARNING,
        DUPLICATED_COMPONENT,
        PROPERTY_IGNORED,
        INVALID_LOV,
    }

    public APEXLangWarning(int line, int column, String msg, int charPositionInLine, String offendingSymbol,
                           int startCharIndex, int endCharIndex, String filename, WarningType warningType,
                           List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, charPositionInLine, offendingSymbol, startCharIndex, endCharIndex, filename, suggestions);
        this.warningType = warningType;
    }

    public WarningType getWarningType() {
        return warningType;
    }

    /**
     * Uses the parameter's column both as column and as charPositionInLine, and its range start
     * and end as the character indexes. The property text becomes the offending symbol, the file
     * name comes from the owning component, and no suggestions are attached.
     */
    public static APEXLangWarning createPropertyDeprecationWarning(ComponentParameter componentParameter, String propString) {
        String warningMsg = "Property " + propString + " is deprecated.";
        return new APEXLangWarning(
            componentParameter.getLine(),
            componentParameter.getColumn(),
            warningMsg,
            componentParameter.getColumn(),
            propString,
            componentParameter.getRange().getStart(),
            componentParameter.getRange().getEnd(),
            componentParameter.getComponent().getFilename(),
            WarningType.PROPERTY_DEPRECATED,
            null
        );
    }

    /**
     * Builds a DUPLICATED_COMPONENT warning whose text is the component type's singular name, then
     * message, then the newline-separated property list. message also becomes the offending
     * symbol.
     */
    public static APEXLangWarning createPropertyCompabilityWarning(
        Component component, String message, String propertyList) {
        return new APEXLangWarning(
                component.getLine(),
                component.getColumn(),
                component.getComponentType().getName().getSingular() + " " + message + " is duplicated " +
                        "For properties: \n" + propertyList,
                component.getColumn(),
                message,
                component.getRange().getStart(),
                component.getRange().getEnd(),
                component.getFilename(),
                WarningType.DUPLICATED_COMPONENT,
                null
        );
    }

}
