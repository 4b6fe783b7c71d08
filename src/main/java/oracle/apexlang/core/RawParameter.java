/*
 * Holds one key/value entry read from source, with its token and position, and turns it into an
 * APEXLang data type using property metadata. createDataType takes one of three paths: an array or
 * delimited value becomes per-entry types, a complex value is parsed into nested RawParameter
 * entries that each go through createDataType again, and anything else becomes one source data
 * type. Positions start as the token's own; withSourceLocation copies the entry with other
 * coordinates, and parseComplexType maps offsets in the token text back to source lines and
 * columns.
 */
package oracle.apexlang.core;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import oracle.apexlang.parsing.APEXLangComplexTypeParsing;

import org.antlr.v4.runtime.Token;

/**
 * A raw property value from source.  So a parameter has at least a key
 * and value, but can be member of an array.  Empty string values coming from
 * the parser may be null, so handle as needed.
 * Also carries group name and token metadata.
 */
public class RawParameter {
    private final String key;
    private final String value;
    private final int line;
    private final int column;
    private final int start;
    private final int end;
    private final boolean isArray;
    private final boolean isComplexType;
    private final String groupName;
    private final Token token;

    /**
     * Line, column and start/stop indexes come from the token, so the token must not be null.
     */
    public RawParameter(String key, String value, String groupName, Token token, boolean isArray, boolean isComplexType) {
       this(key, value, groupName, token, isArray, isComplexType, token.getLine(), token.getCharPositionInLine(), token.getStartIndex(), token.getStopIndex());
    }

    /**
     * The only constructor that takes coordinates directly; the token is kept unchanged, so
     * token-text parsing still reads the original token after a location override.
     */
    private RawParameter(
        String key, String value, String groupName, Token token,
        boolean isArray, boolean isComplexType, int line, int column, int start, int end
    ) {
        this.key = key;
        this.value = value;
        this.groupName = groupName;
        this.line = line;
        this.column = column;
        this.start = start;
        this.end = end;
        this.isArray = isArray;
        this.token = token;
        this.isComplexType = isComplexType;
    }

    // Simpler constructor
    public RawParameter(String key, String value, String groupName,  Token token, boolean isArray) {
       this(key, value, groupName,token, isArray, false);
    }

    public boolean isComplexType() {
        return this.isComplexType;
    }

    public boolean isArray() {
        return this.isArray;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public int getColumn() {
        return column;
    }

    public int getEnd() {
        return end;
    }

    public int getLine() {
        return line;
    }

    public int getStart() {
        return start;
    }

    public Token getToken() {
        return token;
    }

    /**
     * Returns a new instance, since every field is final; key, value, token and flags are shared
     * with this one.
     */
    public RawParameter withSourceLocation(int line, int column, int start, int end) {
        return new RawParameter(
            key, value, groupName, token, isArray, isComplexType, line, column, start, end
        );
    }

    /**
     * Yes/no values fall back to the property type's defaults when null or empty. The delimiter
     * falls back only when null, so an empty delimiter set on the property is kept. The result is
     * null when key/value metadata cannot be resolved.
     */
    public APEXLangDataType createDataType(Property property, ComponentType.ComponentProperty componentProperty, Metametadata metametadata) {
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        String yesValue = property.getYesValue();

        if (yesValue == null || yesValue.equals("")) {
            yesValue = propertyType.getDefaultYesValue();
        }

        String noValue = property.getNoValue();
        if (noValue == null || noValue.equals("")) {
            noValue = propertyType.getDefaultNoValue();
        }


        String multivalueDelimiter = property.getMultiValueDelimiter();
        if (multivalueDelimiter == null) {
            multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
        }

        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
        String outputType = apiParameter == null ? null : apiParameter.getDataType();
        if (outputType == null) {
            outputType = "string";
        }
        Integer maxDataLength =  property == null ? null :property.getMaxLen();
        // The delimiter is tested after fallback, so a property type with a default delimiter
        // sends non-array values down this path too.
        if (this.isArray || multivalueDelimiter != null) {
            // Arrays reparse the token so each entry keeps its own text and quoting; delimited
            // values only need the quoting of the whole source.
            List<ParsingUtil.ParseResult> arrayEntries = this.isArray ? ParsingUtil.parseArrayProperty(this.token) : null;
            boolean sourceIsEnquoted = !this.isArray && ParsingUtil.parseProperty(this.token).isEnquoted();
            String template = componentProperty.getApiExpression();
            String finalYesValue = yesValue;
            String finalNoValue = noValue;
            String finalOutputType = outputType;
            // A lambda can only capture effectively final locals, so the running entry index lives
            // in a mutable holder, and yes/no/output type are copied into final locals above.
            AtomicReference<Integer> count = new AtomicReference<>(0);
            // Only a single-line value keeps the source quoting for its entry
            boolean singleEntry = this.value == null || !this.value.contains("\n");
            return APEXLangArrayDataType.buildArrayDataTypeFromMultilineString(this.value, multivalueDelimiter, template, maxDataLength,
                (value) -> {
                    int index = count.get();
                    String entryValue = value;
                    boolean entryEnquoted = false;
                    // An entry parsed from the token is used when one exists at this index, with a
                    // null value turned into an empty string; any extra entries from the builder
                    // use its own trimmed text instead.
                    if (arrayEntries != null && arrayEntries.size() > count.get()) {
                        entryValue = arrayEntries.get(index).getValue();
                        if (entryValue == null) {
                            entryValue = "";
                        }
                        entryEnquoted = arrayEntries.get(index).isEnquoted();
                    } else {
                        entryValue = entryValue.trim();
                        // A quoted single-line source marks every entry built here as quoted; a
                        // value containing a newline never does.
                        entryEnquoted = sourceIsEnquoted && singleEntry;
                    }
                    count.set(index + 1);
                    return APEXLangDataTypeFactory.createSourceDataType(entryValue, propertyType, maxDataLength,
                        finalYesValue, finalNoValue, finalOutputType, false, false, "", template, 0, metametadata, entryEnquoted);
                });
        } else {
            // With named sub-properties the parsed entries are wrapped in a complex type; with a
            // key and a value property they become key/value pairs; otherwise the value falls
            // through to the single-value path below.
            Map<String, PropertyType.ComplexProperty> complexProperties = propertyType.getProperties();
            if (this.isComplexType) {
                Set<RawParameter> values = parseComplexType(this.value);
                PropertyType.KeyProperty keyProperty = propertyType.getKeyProperty();
                PropertyType.ValueProperty valueProperty = propertyType.getValueProperty();
                if (complexProperties != null) {
                    return new APEXLangComplexDataType(this.value, componentProperty.getApiExpression(), values);
                } else if (keyProperty != null && valueProperty != null) {
                    // Each lookup below returns null as soon as the key or value property, or its
                    // type, is missing from the metadata.
                    Property keyPropertyProperty = metametadata.getProperties().get(keyProperty.getPropertyId());
                    if (keyPropertyProperty == null) {
                        return null;
                    }

                    PropertyType keyPropertyPropertyType = metametadata.getPropertyTypes().get(keyPropertyProperty.getType());
                    if (keyPropertyPropertyType == null) {
                        return null;
                    }

                    Property valuePropertyProperty = metametadata.getProperties().get(valueProperty.getPropertyId());
                    if (valuePropertyProperty == null) {
                        return null;
                    }

                    PropertyType valuePropertyPropertyType = metametadata.getPropertyTypes().get(valuePropertyProperty.getType());
                    if (valuePropertyPropertyType == null) {
                        return null;
                    }

                    APEXLangDataType[] data = new APEXLangDataType[values.size()];
                    int dataIndex = 0;

                    for(RawParameter value : values) {

                        // Resolved like the outer yes/no values, but from the key property and its
                        // type; the result does not depend on the entry.
                        String yesValueKeyProperty = keyPropertyProperty.getYesValue();
                        if (yesValueKeyProperty == null || yesValueKeyProperty.equals("")) {
                            yesValueKeyProperty = keyPropertyPropertyType.getDefaultYesValue();
                        }

                        String noValueKeyProperty = keyPropertyProperty.getNoValue();
                        if (noValueKeyProperty == null || noValueKeyProperty.equals("")) {
                            noValueKeyProperty = keyPropertyPropertyType.getDefaultNoValue();
                        }

                        String outputTypeKeyProperty = keyProperty.getExpression().getDataType();
                        if (outputTypeKeyProperty == null) {
                            outputTypeKeyProperty = "string";
                        }

                        APEXLangDataType keyData = APEXLangDataTypeFactory.createDataType(value.getKey(), keyPropertyPropertyType.getDataType(), yesValueKeyProperty, noValueKeyProperty,keyProperty.getExpression().getDataType(), false, false, "", keyProperty.getExpression().getJsonPath(), value.getColumn(), metametadata, maxDataLength);
                        // A throwaway component property carries the value property's data type
                        // and JSON path, so the recursive call reads them through the same
                        // API-parameter lookup as a top-level property.
                        ComponentType.ComponentProperty valueDataComponentProperty = new ComponentType.ComponentProperty();
                        ComponentType.ApiParameter valueDataApiParameter = new ComponentType.ApiParameter();
                        valueDataApiParameter.setDataType(valueProperty.getExpression().getDataType());
                        valueDataApiParameter.setExpression(valueProperty.getExpression().getJsonPath());
                        valueDataComponentProperty.setApiParameter(valueDataApiParameter);
                        APEXLangDataType valueData = value.createDataType(valuePropertyProperty, valueDataComponentProperty, metametadata);
                        // Key and value are joined with a colon, a null value written as empty:
                        // key "a" with no value gives "a:".
                        APEXLangKeyValueDataType keyValueData = new APEXLangKeyValueDataType(value.getKey() + ":" + (value.getValue() == null ? "" : value.getValue()), keyData, keyProperty.getExpression().getJsonPath(), valueData, valueProperty.getExpression().getJsonPath(), outputTypeKeyProperty);

                        data[dataIndex++] = keyValueData;
                    }

                    return new APEXLangArrayDataType(data, ",", "[ :value ]");
                }
            }

            // Single-value path: the raw value goes to the factory with the token's quoting and
            // backtick column.
            int backTickColumn = APEXLangCompilerUtils.getBackTickColumn(this);
            boolean isEnquoted = ParsingUtil.parseProperty(this.token).isEnquoted();

            return APEXLangDataTypeFactory.createSourceDataType(this.value, propertyType, maxDataLength,
                yesValue, noValue, outputType,false, false,"",componentProperty.getApiExpression(),backTickColumn, metametadata, isEnquoted);
        }
    }

    /**
     * When the token parse yields a value range, entries get positions starting one character past
     * the range start; without a range the text is parsed with no position data.
     */
    private Set<RawParameter> parseComplexType(String value) {
        ParsingUtil.ParseResult propertyResult = ParsingUtil.parseProperty(this.token);
        Range valueRange = propertyResult.getValueRange();
        if (valueRange == null) {
            return APEXLangComplexTypeParsing.readComplexType(value);
        }

        // Example: token at index 100, value range at 104 gives local start 4 and inner start 5,
        // so entries begin at offset this.start + 5.
        int localValueStart = valueRange.getStart() - this.token.getStartIndex();
        int innerValueLocalStart = localValueStart + 1;
        SourceLocation innerSourceLocation = getSourceLocationAt(innerValueLocalStart);
        return APEXLangComplexTypeParsing.readComplexType(
            value,
            this.start + innerValueLocalStart,
            innerSourceLocation.line(),
            innerSourceLocation.column()
        );
    }

    private SourceLocation getSourceLocationAt(int localOffset) {
        String tokenText = this.token.getText();
        int boundedOffset = Math.max(0, Math.min(localOffset, tokenText.length()));
        int lineOffset = 0;
        int column = this.column;
        int lastLineStart = 0;

        for (int index = 0; index < boundedOffset; index++) {
            if (tokenText.charAt(index) == '\n') {
                lineOffset++;
                lastLineStart = index + 1;
            }
        }

        if (lineOffset == 0) {
            column += boundedOffset;
        } else {
            column = boundedOffset - lastLineStart;
        }

        return new SourceLocation(this.line + lineOffset, column);
    }

    private record SourceLocation(int line, int column) {}
}
