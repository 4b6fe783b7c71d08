/*
 * Syntax error raised for a required property that is absent, carrying the property's metadata and
 * its id alongside the usual position, message and suggestion details.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.Property;

class APEXLangMissingRequiredPropertyError extends APEXLangSyntaxError {

    private Property missingProperty;

    private String missingPropertyId;

    /**
     * The last two arguments are stored without checks; all the other arguments are passed
     * unchanged to the base syntax error.
     */
    APEXLangMissingRequiredPropertyError(
        int line, int column,
        String msg,
        int startCharIndex,
        String offendingSymbol,
        int start,
        int end,
        String filename,
        ErrorType errorType,
        List<APEXLangSuggestion> suggestions,
        Property property,
        String propertyId) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, errorType, suggestions);
        missingProperty = property;
        missingPropertyId = propertyId;
    }

    Property getMissingProperty(){
        return missingProperty;
    }

    String getMissingPropertyId(){
        return missingPropertyId;
    }
}
