/*
 * Jackson-bound model of how a property's value is typed and entered: a data type read from its
 * string form, text-editing options, yes/no defaults, and either a map of named sub-properties for
 * complex values or a key and value descriptor for key-value pairs. Lombok generates getters and
 * setters for every class. The enum resolves incoming strings through a lookup table built once
 * when the class loads, and writes back its value string on serialization.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PropertyType {

    /**
     * Deserialized through APEXPropertyDataType.fromValue, so the JSON may hold either the value
     * string or the constant name, and any other string fails the whole read.
     */
    private APEXPropertyDataType dataType;

    @JsonProperty(required = false)
    private boolean isMultiLine;

    @JsonProperty(required = false)
    private String language;

    @JsonProperty(required = false)
    private String defaultYesValue;

    @JsonProperty(required = false)
    private String defaultNoValue;

    @JsonProperty(required = false)
    private String defaultMultiValueDelimiter;

    @JsonProperty(required = false)
    private Boolean trimValue;

    @JsonProperty(required = false)
    private Boolean uppercaseWithoutQuotes;

    //complex properties
    @JsonProperty(required = false)
    private Map<String, ComplexProperty> properties;

    //KeyValue properties
    @JsonProperty(required = false)
    private KeyProperty keyProperty;

    @JsonProperty(required = false)
    private ValueProperty valueProperty;

    @Getter
    @Setter
    public static class ComplexProperty {

        @JsonProperty(required = false)
        private ComponentType.ApiParameter apiParameter;

        @JsonProperty(required = false)
        @JsonDeserialize(using = ComponentType.IsRequiredDeserializer.class)
        private Object isRequired;

        private String defaultValue;

        private ComponentType.IsDefinedOnTop isDefinedOnTop;

        @JsonProperty(required = false)
        private ComponentType.DependingOn dependingOn;

        @JsonProperty(required = false)
        private ComponentType.LOVComponentProperty lov;

        @JsonProperty(required = false)
        private String nullText;

        @JsonProperty(required = false)
        private String propertyName;

        @JsonProperty(required = false)
        private String groupId;

        @JsonProperty(required = false)
        private String groupName;

        private Integer displayOrder;

        @JsonProperty(required = false)
        private ComponentType.DeploymentFile deploymentFile;

        @JsonProperty(required = false)
        private Map<String, String> helpText;

        private Expression expression;

        /**
         * Returns an empty string rather than null when no apiParameter was read, so callers can
         * use the result without a null check.
         */
        public String getApiExpression() {
            return apiParameter != null ? apiParameter.getExpression() : "";
        }
    }

    /**
     * Unlike ComplexProperty, displayOrder is a String here and isRequired is a plain Boolean read
     * without the custom deserializer.
     */
    @Getter
    @Setter
    public static class KeyProperty {
        private String propertyId;
        private String propertyName;
        private String groupId;
        private String groupName;
        private String displayOrder;
        private Expression expression;
        private Boolean isRequired;
    }

    @Getter
    @Setter
    public static class ValueProperty {
        private String propertyId;
        private String propertyName;
        private String groupId;
        private String groupName;
        private String displayOrder;
        private Expression expression;
        private Boolean isRequired;
    }

    public enum APEXPropertyDataType {

        BOOLEAN("boolean"),
        STRING("string"),
        BLOB("blob"),
        NUMBER("number"),
        INTEGER("integer"),
        DATE_TIME("datetime"),
        DATE_TIME_TZ("datetime-tz"),
        COMPLEX("complex"),
        KEY_VALUES("key-values"),
        EMPTY("");

        private final String value;
        /**
         * Enum constants are constructed before static fields in textual order, so values() is
         * already filled when createLookupByValue runs.
         */
        private final static Map<String, APEXPropertyDataType> LOOKUP_BY_VALUE = createLookupByValue();

        APEXPropertyDataType(String value) {
            this.value = value;
        }

        private static Map<String, APEXPropertyDataType> createLookupByValue() {
            Map<String, APEXPropertyDataType> lookupByValue =
                new HashMap<String, APEXPropertyDataType>(values().length * 2);
            for (APEXPropertyDataType value : values()) {
                // Both spellings resolve to the same constant, for example "datetime-tz" and
                // "DATE_TIME_TZ" both give DATE_TIME_TZ, and EMPTY is found by "" or "EMPTY";
                // matching is case-sensitive, so "Boolean" is rejected.
                lookupByValue.put(value.value, value);
                lookupByValue.put(value.name(), value);
            }
            return lookupByValue;
        }

        @JsonCreator
        public static APEXPropertyDataType fromValue(String value) {
            // A JSON null gives a null dataType instead of an error.
            if (value == null) {
                return null;
            }
            APEXPropertyDataType result = LOOKUP_BY_VALUE.get(value);
            if (result == null) {
                throw new IllegalArgumentException("Unknown APEXPropertyDataType: " + value);
            }
            return result;
        }

        /**
         * Serializing writes the value string, not the constant name, so EMPTY is written as ""
         * and reads back through the same lookup.
         */
        @JsonValue
        public String getValue() {
            return value;
        }
    }

    @Getter
    @Setter
    public static class Expression {
        private String jsonPath;
        private String dataType;
    }
}
