/*
 * Describes one property of the metametadata model as Jackson reads it. Unknown JSON fields are
 * skipped, and every field except name and type is marked optional. The limits and text rules stay
 * null when absent, and the optional nested Validation pairs a regular expression with error
 * messages per language. Lombok supplies the getters and setters for the outer and nested types.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Compared by identity (used as a map key), so no equals or hashCode.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Property {
    private String name;

    /**
     * Label per language.
     */
    @JsonProperty(required = false)
    private Map<String, String> label;

    /**
     * Key into Metametadata.propertyTypes.
     */
    private String type;

    @JsonProperty(required = false)
    private String groupId;

    @JsonProperty(required = false)
    private String groupName;

    @JsonProperty(required = false)
    private LOV lov;

    /**
     * Boxed, like minValue and maxValue, so a limit the JSON leaves out reads as null rather than
     * as zero.
     */
    @JsonProperty(required = false)
    private Integer maxLen;

    @JsonProperty(required = false)
    private Integer minValue;

    @JsonProperty(required = false)
    private Integer maxValue;

    /**
     * "UPPER" or "LOWER".
     */
    @JsonProperty(required = false)
    private String textCase;

    @JsonProperty(required = false)
    private String restrictedChars;

    @JsonProperty(required = false)
    private Validation validation;

    @JsonProperty(required = false)
    private String multiValueDelimiter;

    @JsonProperty(required = false)
    private String yesValue;

    @JsonProperty(required = false)
    private String noValue;

    @JsonProperty(required = false)
    private String[] deprecatedValues;

    /**
     * Primitive, so an absent field reads as false.
     */
    @JsonProperty(required = false)
    private boolean isInternal;

    /**
     * Bound from a nested JSON object, and fields it does not declare are dropped, as in the outer
     * type.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Validation {
        private String regExp;

        /**
         * Error message per language.
         */
        private Map<String, String> error;
    }
}
