/*
 * Binds one entry of a list of values from metametadata JSON: the name written in source, its
 * return value, per-language display and help text, and two flags, with unknown keys ignored.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LOVValue {
    /**
     * The value as written in source.
     */
    private String name;

    /**
     * The return (internal) value.
     */
    @JsonProperty(required = false)
    private String r;

    /**
     * Display text per language.
     */
    @JsonProperty(required = false)
    private Map<String, String> d;

    @JsonProperty(required = false)
    private Map<String, String> helpText;

    /**
     * Both flags are primitives, so an absent key reads as false.
     */
    @JsonProperty(required = false)
    private boolean isDeprecated;

    @JsonProperty(required = false)
    private boolean isInternal;
}
