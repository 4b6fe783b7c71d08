/*
 * Binds the definition of one component type from metametadata JSON through Jackson, with Lombok
 * supplying accessors: its names, parent link, plugin data, properties keyed by id, uniqueness
 * checks and many optional settings, unknown keys being ignored. The nested static classes mirror
 * nested JSON objects, while IsRequiredDeserializer and the delegating IsDefinedOnTop accept
 * values whose JSON shape varies. The one piece of logic, buildStringReference, walks from this
 * type up the parent chain, looking each parent type up in the given Metametadata and normalising
 * the case of the reference segments that belong to it according to that type's
 * reference-constraint uniqueness check.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.ParsingUtil;

/**
 * Lombok generates a getter and setter for each field, and ignoreUnknown lets JSON with extra keys
 * bind instead of failing.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentType {
    private Name name;

    /**
     * When null, buildStringReference stops its upward walk at this type.
     */
    @JsonProperty(required = false)
    private Parent parent;

    @JsonProperty(required = false)
    private Plugin plugin;

    /**
     * Keyed by property id. Empty, not null, when the key is absent, because callers read it
     * without a check.
     */
    private Map<String, ComponentProperty> properties = new LinkedHashMap<>();

    @JsonProperty(required = false)
    private String defaultGroupId;

    @JsonProperty(required = false)
    private ExternalFile externalFile;

    @JsonProperty(required = false)
    private String externalIdComponentTypeIdScope;

    @JsonProperty(required = false)
    private UniquenessScope externalIdScope;

    @JsonProperty(required = false)
    private Feature[] features;

    @JsonProperty(required = false)
    private String filePath;

    @JsonProperty(required = false)
    private String identifierPropertyId;

    @JsonProperty(required = false)
    private Boolean includeIfReferenced;

    @JsonProperty(required = false)
    private Integer insertOrder;

    @JsonProperty(required = false)
    private BindVariable[] bindVariables;

    @JsonProperty(required = false)
    private CheckUniqueness[] checkUniqueness;

    @JsonProperty(required = false)
    private Api api;

    /**
     * Turns a reference as written in source into the key under which the referenced component
     * is stored (see Component.getExternalIdentifier). The segments are matched from the end:
     * the last ones belong to this type's reference-constraint properties, the ones before to
     * its parent type's, and so on. A segment whose property is not case-sensitive is
     * upper-cased. Quotes are removed and the segments joined with "/". For example, with a
     * case-insensitive parent name and a case-sensitive child name, "Home/Main" gives
     * "HOME/Main". Segments without a matching property are kept as written.
     */
    public String buildStringReference(String reference, Metametadata metametadata) throws APEXLangException {
        // The segments are changed in place below and joined at the end, so their count and order
        // pass straight into the result.
        List<String> segments = ParsingUtil.parseReference(reference);
        // Exclusive end of the segments not yet paired with a type; it moves left each time the
        // walk goes up one level.
        int segmentEnd = segments.size();
        ComponentType componentType = this;
        // Ends at the top of the parent chain or once every segment is used; the break below also
        // ends it at a type with no reference-constraint properties, leaving the earlier segments
        // untouched.
        while (componentType != null && segmentEnd > 0) {
            PropertyUniqueness[] properties = componentType.getReferenceConstraintProperties();
            if (properties.length == 0) {
                break;
            }
            // With fewer segments than properties left, they pair with the first properties.
            int segmentStart = Math.max(segmentEnd - properties.length, 0);
            // Example: three segments and two properties give segmentStart 1, so segments 1 and 2
            // pair with properties 0 and 1, and segment 0 is left for the parent type.
            for (int i = segmentStart; i < segmentEnd; i++) {
                // Only an explicit false upper-cases, so a null caseSensitive keeps the segment as
                // written; Locale.ROOT keeps the result independent of the default locale.
                if (Boolean.FALSE.equals(properties[i - segmentStart].getCaseSensitive())) {
                    segments.set(i, segments.get(i).toUpperCase(Locale.ROOT));
                }
            }
            // The parent type receives only the segments before those just handled.
            segmentEnd = segmentStart;
            Parent parentType = componentType.getParent();
            // Each null check guards a link that may be missing; any gap yields null and ends the
            // walk instead of throwing.
            componentType = parentType != null && parentType.getComponentTypeId() != null
                    && metametadata != null && metametadata.getComponentTypes() != null
                    ? metametadata.getComponentTypes().get(parentType.getComponentTypeId()) : null;
        }
        // The join happens even when no segment changed, so the result is always in the joined
        // segment form.
        return String.join("/", segments);
    }

    /**
     * The properties of the first uniqueness check marked as reference constraint, the same one
     * Component.getExternalIdentifier uses; empty when there is none.
     */
    private PropertyUniqueness[] getReferenceConstraintProperties() {
        // A null array, like an array with no reference-constraint check, gives an empty result.
        if (checkUniqueness != null) {
            for (CheckUniqueness check : checkUniqueness) {
                // Boolean.TRUE.equals treats a null referenceConstraint as false; the first match
                // wins, and any later reference-constraint check is ignored here.
                if (Boolean.TRUE.equals(check.getReferenceConstraint())) {
                    // A matching check with null properties gives an empty array, which makes
                    // buildStringReference stop at this type.
                    return check.getProperties() != null ? check.getProperties() : new PropertyUniqueness[0];
                }
            }
        }
        return new PropertyUniqueness[0];
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Name {
        private String singular;
        private String plural;
    }

    /**
     * Links this type to its parent by componentTypeId, the key buildStringReference uses to find
     * the next type up.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Parent {
        private String componentTypeId;

        @JsonProperty(required = false)
        private String propertyId;

        @JsonProperty(required = false)
        private DependingOn dependingOn;

        @JsonProperty(required = false)
        private Integer minComponents;

        @JsonProperty(required = false)
        private Integer maxComponents;

        /**
         * A primitive, so an absent key leaves it false.
         */
        @JsonProperty(required = false)
        private boolean isOneToOneRelation;
    }

    /**
     * Plugin data of a type; its api wraps an APIExpression, a different shape from the type-level
     * Api class.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Plugin {
        @JsonProperty(required = false)
        private String componentTypeId;

        @JsonProperty(required = false)
        private String componentTypeName;

        @JsonProperty(required = false)
        private String propertyId;

        @JsonProperty(required = false)
        private String[] types;

        @JsonProperty(required = false)
        private String[] supportedTemplateComponents;

        /**
         * Each entry's value is a full DependingOn rule tree.
         */
        @JsonProperty(required = false)
        private Map<String, DependingOn> attributeScopes;

        @JsonProperty(required = false)
        private API api;

        @Getter
        @Setter
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class API {
            private APIExpression expression;
        }

        @Getter
        @Setter
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class APIExpression {
            @JsonProperty(required = false)
            private String pre;

            @JsonProperty(required = false)
            private String post;

            /**
             * Template for one custom attribute, with placeholders such as
             * :plugin_attribute_no and :plugin_attribute_static_id.
             */
            @JsonProperty(required = false)
            private String property;
        }
    }

    /**
     * How one property is used on this component type: its API parameter, required rule, default,
     * dependency rule, group, help text and list of values.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComponentProperty {

        /**
         * Read through getApiExpression, which tolerates its absence.
         */
        @JsonProperty(required = false)
        private ApiParameter apiParameter;

        /**
         * A Boolean, a DependingOn rule (required when it holds) or a String (the name of a
         * standard plugin attribute or feature).
         */
        @JsonProperty(required = false)
        @JsonDeserialize(using = ComponentType.IsRequiredDeserializer.class)
        private Object isRequired;

        @JsonProperty(required = false)
        private String defaultValue;

        @JsonProperty(required = false)
        private DependingOn dependingOn;

        @JsonProperty(required = false)
        private DeploymentFile deploymentFile;

        /**
         * Boxed, so an absent key leaves null rather than zero.
         */
        private Integer displayOrder;

        @JsonProperty(required = false)
        private String externalFilePath;

        @JsonProperty(required = false)
        private String groupId;

        @JsonProperty(required = false)
        private String groupName;

        @JsonProperty(required = false)
        private Map<String, String> helpText;

        @JsonProperty(required = false)
        private LOVComponentProperty lov;

        @JsonProperty(required = false)
        private String propertyName;

        /**
         * A set apiParameter with no expression still yields null, so only a missing apiParameter
         * maps to the empty string.
         */
        public String getApiExpression() {
            // Returns an empty string instead of null when no apiParameter is set.
            return apiParameter != null ? apiParameter.getExpression() : "";
        }
    }

    /**
     * isRequired here is a plain Boolean, unlike ComponentProperty.isRequired, which may also hold
     * a rule or a string.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiParameter {
        @JsonProperty(required = false)
        private String expression;

        @JsonProperty(required = false)
        private String dataType;

        @JsonProperty(required = false)
        private Boolean isRequired;
    }

    /**
     * A node with an operator groups its conditions; any other node is a single rule.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DependingOn {
        @JsonProperty(required = false)
        private String operator;

        /**
         * Child rules of a group node, each itself a DependingOn that may group further.
         */
        @JsonProperty(required = false)
        private DependingOn[] conditions;

        @JsonProperty(required = false)
        private DependingOn condition;

        @JsonProperty(required = false)
        private ConditionType type;

        @JsonProperty(required = false)
        private String componentTypeId;

        @JsonProperty(required = false)
        private String propertyId;

        @JsonProperty(required = false)
        private String pluginName;

        @JsonProperty(required = false)
        private String pluginAttributeStaticId;

        @JsonProperty(required = false)
        private String value;

        @JsonProperty(required = false)
        private String[] values;

        @JsonProperty(required = false)
        private ValueProperty valueProperty;

        /**
         * Null counts as true.
         */
        @JsonProperty(required = false)
        private Boolean filteredComponent;

        /**
         * A primitive, so an absent key leaves it false, unlike the boxed filteredComponent whose
         * null counts as true.
         */
        @JsonProperty(required = false)
        private boolean hasToExist;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValueProperty {
        private String componentTypeId;
        private String propertyId;
        private String pluginName;
        private String pluginAttributeStaticId;
    }

    /**
     * List-of-values settings of a property: the scope searched, parent links, a filter rule,
     * per-key rules and the cyclic check kind.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LOVComponentProperty {
        @JsonProperty(required = false)
        private LOVScope scope;

        @JsonProperty(required = false)
        private String scopeComponentTypeId;

        @JsonProperty(required = false)
        private Parents[] parents;

        @JsonProperty(required = false)
        private DependingOn filter;

        @JsonProperty(required = false)
        private Map<String, DependingOn> valuesDependingOn;

        @JsonProperty(required = false)
        private String[] hierarchyComponentTypeIds;

        @JsonProperty(required = false)
        private CyclicCheckType cyclicCheckType;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Parents {
        private String componentTypeId;
        private String propertyId;
        private String pluginName;
        private String pluginAttributeStaticId;
    }

    /**
     * The first check in array order whose referenceConstraint is true is the one
     * getReferenceConstraintProperties picks; its property order is then the segment order of a
     * reference.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CheckUniqueness {
        private PropertyUniqueness[] properties;

        @JsonProperty(required = false)
        private Boolean referenceConstraint;

        @JsonProperty(required = false)
        private UniquenessScope scope;

        @JsonProperty(required = false)
        private String scopeComponentTypeId;

        @JsonProperty(required = false)
        private Float warningBeforeCompatibilityMode;
    }

    /**
     * One property of a uniqueness check; buildStringReference reads only its caseSensitive flag.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PropertyUniqueness {
        private String propertyId;

        /**
         * Null counts as true.
         */
        @JsonProperty(required = false)
        private Boolean caseSensitive;

        @JsonProperty(required = false)
        private Boolean ignoreNull;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BindVariable {
        private String name;
        private String propertyId;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Feature {
        private String name;

        @JsonProperty(required = false)
        private DependingOn condition;
    }

    /**
     * Type-level API expressions, distinct from Plugin.API, which wraps pre, post and
     * per-attribute templates.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Api {
        @JsonProperty(required = false)
        private String expression;

        @JsonProperty(required = false)
        private String loadComponentExpression;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeploymentFile {
        /**
         * Boxed, but unboxed by callers, so the data must carry it.
         */
        private Boolean isChangable;

        @JsonProperty(required = false)
        private String compilerParameter;

        @JsonProperty(required = false)
        private String plsqlGetterApi;
    }

    /**
     * Where a component's file is stored and which properties hold its name, content, character
     * set and MIME type.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExternalFile {
        private String path;

        @JsonProperty(required = false)
        private String fileNamePropertyId;

        @JsonProperty(required = false)
        private String fileContentPropertyId;

        @JsonProperty(required = false)
        private String fileCharacterSetPropertyId;

        @JsonProperty(required = false)
        private String mimeTypePropertyId;
    }

    /**
     * Reads isRequired: true/false gives a Boolean, an object a DependingOn rule, a string the
     * String itself.
     */
    public static class IsRequiredDeserializer extends JsonDeserializer<Object> {
        @Override
        public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // currentToken is the token the parser already sits on, the start of the isRequired
            // value; a JSON null does not reach this method, since Jackson sets the field to null
            // itself.
            switch (parser.currentToken()) {
                case VALUE_TRUE:
                case VALUE_FALSE:
                    return parser.getBooleanValue();
                case VALUE_STRING:
                    return parser.getText();
                case START_OBJECT:
                    // Reading through the context reuses the mapper's configuration, so
                    // DependingOn's own annotations apply to the nested object.
                    return context.readValue(parser, DependingOn.class);
                default:
                    // Any other token, such as a number or an array, goes to
                    // handleUnexpectedToken, which by default throws a mismatched-input exception.
                    return context.handleUnexpectedToken(Object.class, parser);
            }
        }
    }

    /**
     * Binds from any JSON value (boolean, string or object) and keeps it as read.
     */
    @Getter
    public static class IsDefinedOnTop {
        /**
         * Kept as Object, so callers must test its runtime type before use.
         */
        private final Object value;

        /**
         * DELEGATING mode hands the whole JSON value to the constructor as one argument, so true,
         * a string and an object all bind; an object arrives as a Map.
         */
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public IsDefinedOnTop(Object value) {
            this.value = value;
        }
    }

    /**
     * Tests a DependingOn rule can apply; most come as a test and its NOT_ counterpart.
     */
    public enum ConditionType {
        EQUALS,
        NOT_EQUALS,
        IN_LIST,
        NOT_IN_LIST,
        NULL,
        NOT_NULL,
        STARTS_WITH,
        NOT_STARTS_WITH,
        STARTS_WITH_ANY,
        NOT_STARTS_WITH_ANY,
        CONTAINS,
        NOT_CONTAINS,
        CONTAINS_ANY,
        NOT_CONTAINS_ANY,
        REGEXP,
        NOT_REGEXP,
        FEATURES,
        NOT_FEATURES,
        FEATURE_IS_REQUIRED,
        EXISTS,
        NOT_EXISTS;

        /**
         * The constant name, which is also the JSON spelling.
         */
        public String getValue() {
            return name();
        }
    }

    /**
     * Used both by CheckUniqueness.scope and by the type's externalIdScope.
     */
    public enum UniquenessScope {
        WORKSPACE,
        INSTANCE,
        PLUGIN_ATTRIBUTE,
        ITEM_NAME,
        WORKFLOW_VARIABLE_NAME
    }

    /**
     * Used by LOVComponentProperty.scope and, wrapped in a TemplateValue, by plugin custom
     * attribute templates.
     */
    public enum LOVScope {
        WORKSPACE,
        PAGE,
        PAGE_AND_GLOBAL,
        THEME,
        SUBSCRIBED_THEME,
        PARENT_PROPERTY
    }
}
