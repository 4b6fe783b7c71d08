package oracle.apexlang.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import lombok.Getter;
import oracle.apexlang.metametadata.Property;

/**
 * A completion proposal: a value of a given type, with optional translated label and help text
 * (language to text) and the property it belongs to. Children hold nested proposals, such as the
 * values of a suggested property, and can be added to after creation.
 */
@Getter
public class APEXLangSuggestion {

    public enum SuggestionType {
        VALUE,
        COMPONENT,
        GROUP,
        PROPERTY_IN_CURRENT_GROUP,
        PROPERTY_IN_NEW_GROUP,
        PROPERTY_IN_EXISTING_GROUP
    }

    private final SuggestionType type;
    private final String value;
    private final Map<String, String> label;
    private final Map<String, String> helpText;
    private final Property property;
    private final List<APEXLangSuggestion> children = new ArrayList<>();

    public APEXLangSuggestion(SuggestionType type, String value) {
        this(type, value, null, null, null);
    }

    public APEXLangSuggestion(SuggestionType type, String value, Map<String, String> label,
                              Map<String, String> helpText, Property property) {
        this.type = type;
        this.value = value;
        this.label = label;
        this.helpText = helpText;
        this.property = property;
    }

    /**
     * Not serialised, so a whole metametadata property stays out of JSON output.
     */
    @JsonIgnore
    public Property getProperty() {
        return property;
    }

    /**
     * One suggestion of the given type per string, in iteration order, in a new mutable list.
     */
    public static List<APEXLangSuggestion> fromStrings(Collection<String> values, SuggestionType type) {
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        for (String value : values) {
            suggestions.add(new APEXLangSuggestion(type, value));
        }
        return suggestions;
    }
}
