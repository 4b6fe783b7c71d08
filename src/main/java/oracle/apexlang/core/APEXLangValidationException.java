/*
 * Checked exception thrown during validation that carries what is needed to report an
 * APEXLangSyntaxError: an error type, optionally the raw parameter at fault and its suggestions,
 * and a list of nested validation failures. Only the four-argument constructor with a RawParameter
 * sets a parameter and suggestions; the others leave both null.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;

class APEXLangValidationException extends Exception {

    private final APEXLangSyntaxError.ErrorType errorType;
    private final List<APEXLangValidationException> nestedValidationErrors;
    private final RawParameter rawParameter;
    private final List<APEXLangSuggestion> suggestions;

    /**
     * The type defaults to INVALID_PROPERTY.
     */
    APEXLangValidationException(String message) {
        this(message, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY);
    }

    APEXLangValidationException(String message, APEXLangSyntaxError.ErrorType errorType) {
        super(message);
        this.errorType = errorType;
        // Starts with its own empty mutable list, unlike the nested-errors constructor, which
        // keeps the caller's list as given.
        this.nestedValidationErrors = new ArrayList<>();
        this.rawParameter = null;
        this.suggestions = null;
    }

    APEXLangValidationException(String message, APEXLangSyntaxError.ErrorType errorType, RawParameter rawParameter, List<APEXLangSuggestion> suggestions) {
        super(message);
        this.errorType = errorType;
        this.nestedValidationErrors = new ArrayList<>();
        this.rawParameter = rawParameter;
        this.suggestions = suggestions;
    }

    APEXLangValidationException(String message, APEXLangSyntaxError.ErrorType errorType, List<APEXLangValidationException> nestedValidationErrors) {
        super(message);
        this.errorType = errorType;
        this.nestedValidationErrors = nestedValidationErrors;
        this.rawParameter = null;
        this.suggestions = null;
    }

    RawParameter getRawParameter() {
        return rawParameter;
    }

    APEXLangSyntaxError.ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Not null for the first three constructors; the nested-errors constructor returns whatever
     * list it was given.
     */
    List<APEXLangValidationException> getNestedValidationExceptions() {
        return nestedValidationErrors;
    }

    List<APEXLangSuggestion> getSuggestions() {
        return this.suggestions;
    }
}
