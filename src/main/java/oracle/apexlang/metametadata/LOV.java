package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LOV {
    private LOVType type;

    @JsonProperty(required = false)
    private String componentTypeId;

    /**
     * Bound as a mutable list; callers add to it.
     */
    @JsonProperty(required = false)
    private List<LOVValue> values;

    @JsonProperty(required = false)
    private boolean isNotSupported;

    public enum LOVType {
        STATIC,
        COMPONENT,
        EVENTS,
        PLUGINS,
        PLUGIN_ACTION_TEMPLATES,
        PLUGIN_ACTION_POSITIONS,
        SLOTS,
        TEMPLATE_OPTIONS;

        /**
         * The constant name, which is also the JSON spelling.
         */
        public String getValue() {
            return name();
        }
    }
}
