/*
 * Describes a located compilation problem: APEXLangAlert carries the position, message, offending
 * text and optional suggestions, and this subclass adds an ErrorType that classifies the problem.
 * The constructors and the two buildError factories differ in where the position comes from:
 * explicit values, a component's range, a raw parameter, or no location at all.
 */
package oracle.apexlang.core;

import java.util.List;

/**
 * An comprehensive information about an APEXLang parsing error.
 */
public class APEXLangSyntaxError extends APEXLangAlert {

    /**
     * The suggestion provider treats INVALID_PROPERTY and MISSING_PROPERTY_VALUE specially and
     * matches them even when the cursor is up to two characters past their end.
     */
    public enum ErrorType {
        SYNTAX,
        INVALID_PROPERTY,
        PLUGIN_NOT_FOUND,
        LOV_NOT_FOUND,
        INVALID_LOV,
        MISSING_REQUIRED_PROPERTY,
        REFERENCE_NOT_FOUND,
        PLSQL_ERROR,
        VALUE_NOT_UPPERCASE,
        VALUE_NOT_LOWERCASE,
        DEPLOYMENT_OVERRIDE_ERROR,
        ADDING_DEFAULTS_ERROR,
        DEPRECATED_PROPERTY_ERROR,
        MINIMUM_COMPONENTS_ERROR,
        MAXIMUM_COMPONENTS_ERROR,
        DUPLICATED_COMPONENT,
        MISSING_PROPERTY_VALUE,
        NO_APEXLANG_FILES,
        COMPONENT_NOT_FOUND,
        INVALID_EXTERNAL_IDENTIFIER,
        INVALID_VERSION
    }

    private ErrorType errorType;

    public APEXLangSyntaxError(int line, int column, String msg, int startCharIndex, String offendingSymbol,
                    int start, int end, String filename, ErrorType errorType,
                     List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, suggestions);
        this.errorType = errorType;
    }

    /**
     * Takes the line, column, file and range from the component; the offending symbol is empty and
     * no suggestions are attached.
     */
    public APEXLangSyntaxError(Component component, String msg, ErrorType errorType) {
        this(component.getLine(), component.getColumn(), msg, component.getRange().getStart(), "", component.getRange().getStart(), component.getRange().getEnd(), component.getFilename(), errorType, null);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Wraps the message as Invalid property (message): key, with the parameter's key as the
     * offending symbol and its start and end as the range.
     */
    public static APEXLangSyntaxError buildError(
        String message, ErrorType errorType, RawParameter rawParameter, String filename, List<APEXLangSuggestion> suggestions) {
        return new APEXLangSyntaxError(
            rawParameter.getLine(),
            rawParameter.getColumn(),
            "Invalid property (" + message + "): " + rawParameter.getKey(),
            rawParameter.getStart(),
            rawParameter.getKey(),
            rawParameter.getStart(),
            rawParameter.getEnd(),
            filename,
            errorType,
            suggestions);
    }

    /**
     * For errors with no source location: every position is zero, the filename is empty, and
     * suggestions is an empty list rather than null.
     */
    public static APEXLangSyntaxError buildError(
        String message, ErrorType errorType) {
        return new APEXLangSyntaxError(
            0,
            0,
            message,
            0,
            "",
            0,
            0,
            "",
            errorType,
            List.of());
    }
}
