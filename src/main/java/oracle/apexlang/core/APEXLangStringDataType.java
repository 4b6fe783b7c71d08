package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * String implementation of Datatype. If the
 * string has more complex syntax -- a component name
 * or bind variables, for instance, they can expect
 * those to be decoded during toPlSql. Similarly if it's
 * a Varchar2 table index.
 */
class APEXLangStringDataType extends APEXLangDataType {
    protected String outputType;
    protected String centralThemeAppId;
    protected boolean supportsNotFlag;
    protected Map<String, String> pluginExternalIdentifier;
    private String pluginFilename;
    private boolean valueIsMLT;
    /**
     * Null means the value is not held in a varchar2 table.
     */
    private Integer vc2TableIndex;
    private String internalValue;

    /**
     * Column of the opening backticks, used when normalizing fenced multiline text.
     */
    private int backTickColumn;
    
    /**
     * Only affects the empty-array check: a quoted "[]" is an ordinary value.
     */
    private final boolean isEnquoted;

    private static final String UPPER_TEXT_CASE_RULE = "UPPER";
    private static final String LOWER_TEXT_CASE_RULE = "LOWER";
    /**
     * matches() is applied, so the whole value must be brackets with optional whitespace, e.g.
     * "[]" or "[  ]".
     */
    private static final String EMPTY_ARRAY_STR = "\\[\\s*\\]";
    private static final Pattern EMPTY_ARRAY_PATTERN = Pattern.compile(EMPTY_ARRAY_STR);

    /**
     * Keyed by a property's restricted-chars name. A name with no entry skips the check. A single
     * find of any listed character rejects the value.
     */
    private static final Map<String, Pattern> restrictedChars = new HashMap<>();
    static {
        restrictedChars.put("US_ONLY",           Pattern.compile("[^a-zA-Z0-9 ]"));
        restrictedChars.put("US_ONLY_NO_SPACE",  Pattern.compile("[^a-zA-Z0-9]"));
        restrictedChars.put("US_ONLY_UNDERSCORE_NO_SPACE",  Pattern.compile("[^a-zA-Z0-9_]"));
        restrictedChars.put("WEB_SAFE",          Pattern.compile("[<>\"]"));
        restrictedChars.put("SAFE_COMPONENT_NAME", Pattern.compile("[\\t :&,.+?^'\"\n\r]", Pattern.MULTILINE));
        // Also rejects a whole value that is a plain number such as "0", "-12" or "3.5", but not
        // "007" or "+1".
        restrictedChars.put("SAFE_COMPONENT_NAME_NO_NUMBER", Pattern.compile("[\\t :&,.+?^'\"\n\r]|(^0$|^-?[1-9]\\d*(\\.\\d+)?$)", Pattern.MULTILINE));
    }

    APEXLangStringDataType(String data, String outputType, String template,
            int backTickColumn) {
        this(data, outputType, template, backTickColumn, false);
    }
    
    APEXLangStringDataType(String data, String outputType, String template,
            int backTickColumn, boolean isEnquoted) {
        super(data, template);
        setValue(data); // may include other stuff
        this.outputType = outputType;
        // Always false here; subclasses that support the not flag set it after calling this
        // constructor.
        this.supportsNotFlag = false;
        this.backTickColumn = backTickColumn;
        this.isEnquoted = isEnquoted;
    }
    
    /**
     * Constructor for string datatype. If data is a component
     * name or a varchar2 table index you can try to decode
     * it from the string during toPlSql.
     * 
     * @param data The string data itself, in APEX-Lang format
     * @param outputType The APEX-Lang datatype to which this corresponds
     * @param template The PL/SQL template for this datatype
     */
    APEXLangStringDataType(String data, String outputType, String template) {
        this(data, outputType, template, 0);
    }

    /**
     * Return the literal string value
     *
     * @return string value of the data type
     */
    @Override
    String getValue() {
        return internalValue;
    }

    /**
     * Renders the data as the appropriate pl/sql type.
     * 
     * @return A pl/sql interpretation of the string, including
     *         resolved varchar2 table indexes and component names.
     */
    @Override
    public String toPlSql() {
        return toPlSql(null);
    }

    @Override
    String toPlSql(Set<String> importFileSet) {
        String bindVariable = ":value";

        String result = internalValue;

        // Numeric and blob values are inserted unquoted. A boolean is true only for exactly "Y";
        // anything else renders false.
        if (outputType != null && 
            (outputType.equals("integer") || outputType.equals("number") || outputType.equals("blob"))) {
            return Transpiler.replaceAllSafely(template, bindVariable, result);
        } else if ("boolean".equals(outputType)) {
            result = internalValue.equals("Y") ? "true" : "false";
            return Transpiler.replaceAllSafely(template, bindVariable, result);
        } else if (vc2TableIndex != null) {    // varchar2 table index
            return Transpiler.replaceAllSafely(template, bindVariable,
                    "wwv_flow_imp.varchar2_to_clob(wwv_flow_imp.g_vc2_tables(" + vc2TableIndex + "))");
        } else if (valueIsMLT) {
            // first 'x' makes sure a terminal newline is respected
            String[] lines = (internalValue + "x").split("\n");
            // String.split drops trailing empty strings. "a\nb\n" + "x" splits to [a, b, x], and
            // trimming the x keeps the final empty line [a, b, ""].
            String lastLine = lines[lines.length - 1];
            lines[lines.length - 1] = lastLine.substring(0, lastLine.length() - 1);

            // Each line becomes its own literal, joined back in PL/SQL; clob output uses
            // join_clob.
            String join = Arrays.stream(lines)
                                .map(l -> l.replaceAll("\\\\```", "```")) // account for escaped fences
                                .map(APEXLangCompilerUtils::toPlSqlStringLiteral)
                                .collect(Collectors.joining(",\n"));
            return Transpiler.replaceAllSafely(
                template, 
                bindVariable,
                outputType != null && outputType.equals("clob") ?
                    "wwv_flow_string.join_clob(wwv_flow_t_varchar2(\n" + join + "))" :
                    "wwv_flow_string.join(wwv_flow_t_varchar2(\n" + join + "))");
        }
        
        // need to escape the value to make a valid PL/SQL string literal    
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(bindVariable, APEXLangCompilerUtils.toPlSqlStringLiteral(result));
        // A missing theme app id is emitted as an unquoted SQL null.
        replacements.put(":central_theme_app_id", centralThemeAppId != null ? centralThemeAppId : "null");
        replacements.put(":ref_has_to_exist", "false");

        if (supportsNotFlag) {
            // A plain string never carries the not flag, so the placeholder is always false.
            replacements.put(":is_not", "false");
        }

        if (pluginExternalIdentifier != null) {
            // Uses rawValue, the text as given, not the possibly normalized internalValue.
            replacements.put(":ref_identifier1", APEXLangCompilerUtils.toPlSqlStringLiteral(rawValue));
            for (Map.Entry<String, String> bindVariableEntry : pluginExternalIdentifier.entrySet()) {
                replacements.put(":plugin_" + bindVariableEntry.getKey(), bindVariableEntry.getValue());
            }
        }

        // Set true only when an import set is given, the plugin file is known and that file is not
        // in the set.
        if (importFileSet != null && pluginFilename != null && !importFileSet.contains(pluginFilename)) {
            replacements.put(":ref_has_to_exist", "true");
        }

        return Transpiler.replaceExactTokensOutsideLiterals(template, replacements);
    }

    /**
     * Get the output type
     *
     * @return outputType the APEX-Lang type to which this data element corresponds
     */
    String getOutputType() {
        return outputType;
    }

    /**
     * Validate the string data type and attributes
     * @param property the property this data type is for
     * @param propertyType the type of the property
     * @param compilerContext compiler context object to provide context-specific information to validation code
     * @throws APEXLangValidationException if the property isn't valid
     */
    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext, Metametadata metametadata) throws APEXLangValidationException {
        // Fenced text is normalized here and internalValue is replaced. All later checks and
        // toPlSql then see the normalized text.
        if (propertyType.isMultiLine() && internalValue.startsWith("```")) {
            String errMsg = null;
            
            if (APEXLangCompilerUtils.isFencedMultiLineText(internalValue)) {
                String annotation = APEXLangCompilerUtils.getMultiLineTextAnnotation(internalValue);
                String lang = propertyType.getLanguage();
                List<String> supportedLangTags = new ArrayList<>();
                
                if (lang != null) {
                    supportedLangTags.add(lang);
                    // A dashed tag also accepts its prefix: "xx-yy" allows "xx" or "xx-yy". A
                    // leading dash (position 0) adds nothing.
                    int dashPos = lang.indexOf("-");
                    if (dashPos > 0)
                        supportedLangTags.add(lang.substring(0,dashPos));
                }
                
                // An annotation is allowed only when the property declares a language; a missing
                // annotation is always accepted.
                if (supportedLangTags.isEmpty() && annotation != null) {
                    errMsg = "Language annotation should not be set for this property";
                } else if (!supportedLangTags.isEmpty() && annotation != null && !supportedLangTags.contains(annotation)) {
                    if (supportedLangTags.size() == 1)
                        errMsg = "Language annotation should be \"" + lang + "\" for this property";
                    else {
                        String langs = supportedLangTags.stream().map(t -> "\"" + t + "\"").collect(Collectors.joining(","));
                        errMsg = "Language annotation should be one of " + langs + " for this property";
                    }
                } else {
                    internalValue = APEXLangCompilerUtils.getNormalizedText(internalValue, backTickColumn);
                    // Recomputed because normalization can change whether the text spans lines.
                    valueIsMLT = internalValue.indexOf("\n") >= 0;
                }
            } else {
                errMsg = "Badly formatted multiline text block";
            }
            
            if (errMsg != null)
                throw new APEXLangValidationException(errMsg, APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
        }
        
        // a value is required; an unquoted empty array counts as no value
        if (!(internalValue != null && !internalValue.isEmpty())) {
            throw new APEXLangValidationException("specified property has to have a value", 
                                                  APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
        }
        boolean isEmptyArray = !isEnquoted && EMPTY_ARRAY_PATTERN.matcher(internalValue).matches();
        if (isEmptyArray) {
            throw new APEXLangValidationException("specified property has to have a value", 
                    APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
        }

        if (property.getMaxLen() != null) {
            // Counts bytes in the platform default charset, so a multibyte character uses more
            // than one unit of maxLen.
            if (internalValue.getBytes().length > property.getMaxLen()) {
                throw new APEXLangValidationException("String value too large, maximum " + property.getMaxLen() + " bytes");
            }
        }

        if (!propertyType.isMultiLine() && (internalValue.contains("\n") || internalValue.contains("\r"))) {
            throw new APEXLangValidationException("Multiline text not allowed");
        }

        // Values without letters pass either case rule.
        if (UPPER_TEXT_CASE_RULE.equals(property.getTextCase()) && !internalValue.equals(internalValue.toUpperCase())) {
            throw new APEXLangValidationException("String value must be upper case", APEXLangSyntaxError.ErrorType.VALUE_NOT_UPPERCASE);
        }

        if (LOWER_TEXT_CASE_RULE.equals(property.getTextCase()) && !internalValue.equals(internalValue.toLowerCase())) {
            throw new APEXLangValidationException("String value must be lower case", APEXLangSyntaxError.ErrorType.VALUE_NOT_LOWERCASE);
        }

        if (property.getValidation() != null) {
            Property.Validation validation = property.getValidation();
            String regex = validation.getRegExp();
            boolean match = true;
            // matches() must cover the whole value. An invalid expression in the metadata is
            // treated as a match, so it never rejects a value.
            try {
                match = internalValue.matches(regex);
            } catch (PatternSyntaxException pse) {
                match = true;
            }
            if (!match) {
                Map<String, String> errorMap = validation.getError();
                // Only the "en" message is used; otherwise the expression itself is reported.
                String error = errorMap == null ? null : errorMap.get("en");
                String message;
                if (error == null) {
                    message = "Property does not match regular expression: " + regex;
                }
                else {
                    message = error;
                }
                throw new APEXLangValidationException(message);
            }
        }

        if (property.getRestrictedChars() != null) {
            Pattern pattern = restrictedChars.get(property.getRestrictedChars());
            if (pattern != null) {
                Matcher matcher = pattern.matcher(internalValue);
                if (matcher.find()) {
                    throw new APEXLangValidationException("String contains one or more restricted characters: " + pattern.pattern());
                }
            }
        }

        // Integer accepts "+5" or "-0" but not "1.0". Number has no exponent and rejects ".5". Raw
        // accepts any count of hex digits, odd lengths included.
        if ((outputType != null) && (internalValue != null)) {
            if (outputType.equals("integer")) {
                if (!internalValue.matches("[+-]?\\d+")) {
                    throw new APEXLangValidationException("Invalid integer value: " + internalValue);
                }
            } else if (outputType.equals("number")) {
                if (!internalValue.matches("[+-]?\\d+(\\.\\d+)?")) {
                    throw new APEXLangValidationException("Invalid numeric value: " + internalValue);
                }
            } else if (outputType.equals("raw")) {
                if (!internalValue.matches("[0-9A-Fa-f]+")) {
                    throw new APEXLangValidationException("Invalid hexadecimal value: " + internalValue);
                }
            }
        }
    }

    /**
     * Set the string value of this data type
     *
     * @param text the new string value
     */
    void setValue(String text) {
        internalValue = text;
        // Only "\n" marks multiline text; a lone "\r" does not.
        valueIsMLT = (text != null && text.indexOf("\n") >= 0);
    }

    /**
     * Used to set the deteremined central theme app id
     *
     * @param centralThemeAppId a resolved central theme app id
     */
    void setCentralThemeAppId(String centralThemeAppId) {
        this.centralThemeAppId = centralThemeAppId;
    }

    /**
     * Once set, the index cannot be cleared through this class.
     */
    void setVarchar2TableIndex(int vc2TableIndex) {
        this.vc2TableIndex = vc2TableIndex;
    }

    Integer getVarchar2TableIndex() {
        return vc2TableIndex;
    }

    String getData() {
        return rawValue;
    }

    /**
     * Used to set external identifier values for a plugin type
     *
     * @param pluginExternalIdentifier Plugin external identifier values
     */
    void setPluginExternalIdentifier(Map<String, String> pluginExternalIdentifier) {
        this.pluginExternalIdentifier = pluginExternalIdentifier;
    }

    void setPluginFilename(String pluginFilename) {
        this.pluginFilename = pluginFilename;
    }

    void setSupportsNotFlag(boolean supportsNotFlag) {
        this.supportsNotFlag = supportsNotFlag;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
