package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Where plugins and their custom attributes live in the component types, and the templates from
 * which the property of a custom attribute is built.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plugins {
    private String componentTypeId;

    @JsonProperty(required = false)
    private String apexLangNamePropertyId;

    private String internalNamePropertyId;

    @JsonProperty(required = false)
    private String typePropertyId;

    @JsonProperty(required = false)
    private String themePropertyId;

    @JsonProperty(required = false)
    private String templateComponentTypePropertyId;

    @JsonProperty(required = false)
    private String labelPropertyId;

    @JsonProperty(required = false)
    private String helpTextPropertyId;

    @JsonProperty(required = false)
    private String[] componentTypePropertyIds;

    /**
     * Empty, not null, when the key is absent, because callers iterate it without a check.
     */
    private String[] stdAttributesPropertyIds = new String[0];

    @JsonProperty(required = false)
    private StdAttributes stdAttributes;

    private CustomAttributes customAttributes;

    @JsonProperty(required = false)
    private ChildComponentType customAttributeGroups;

    private ChildComponentType actionTemplates;

    private ChildComponentType actionPositions;

    @JsonProperty(required = false)
    private ChildComponentType events;

    @JsonProperty(required = false)
    private ChildComponentType slots;

    /**
     * A component type below the plugin and the property holding its name in source.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChildComponentType {
        private String componentTypeId;

        @JsonProperty(required = false)
        private String apexLangNamePropertyId;

        @JsonProperty(required = false)
        private String valuePropertyId;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StdAttributes {
        private String componentTypeId;

        /**
         * The id of the property holding the flag, not a flag.
         */
        @JsonProperty(required = false)
        private String isRequiredPropertyId;

        @JsonProperty(required = false)
        private String[] namePropertyIds;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomAttributes {
        private String componentTypeId;

        @JsonProperty(required = false)
        private String[] componentTypePropertyIds;

        private String typePropertyId;

        @JsonProperty(required = false)
        private String scopePropertyId;

        private String attributeNoPropertyId;

        private String attributeStaticIdPropertyId;

        private String apexLangNamePropertyId;

        /**
         * Keyed by the value of the type property, e.g. "TEXT". Empty, not null, when the key is
         * absent.
         */
        private Map<String, Template> templates = new LinkedHashMap<>();
    }

    /**
     * One setting of a template: either a fixed value or the id of the custom attribute property
     * to read it from, with a default for when that property is absent.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TemplateValue<T> {
        @JsonProperty(required = false)
        private String propertyId;

        @JsonProperty(required = false)
        private T value;

        @JsonProperty(required = false)
        private String defaultValue;

        @JsonProperty(required = false)
        private String componentTypeId;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Template {
        private Property property;
        private ComponentProperty componentProperty;

        @Getter
        @Setter
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Property {
            private TemplateValue<String> name;

            private TemplateValue<String> type;

            private TemplateValue<String> groupId;

            @JsonProperty(required = false)
            private TemplateValue<String> maxLen;

            @JsonProperty(required = false)
            private TemplateValue<String> textCase;

            @JsonProperty(required = false)
            private TemplateValue<String> multiValueDelimiter;

            /**
             * Empty, not null, when the key is absent.
             */
            private DeprecatedValue deprecatedValues = new DeprecatedValue();

            @JsonProperty(required = false)
            private LOV lov;

            @Getter
            @Setter
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class DeprecatedValue {
                private String propertyId;
            }

            @Getter
            @Setter
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class LOV {
                private TemplateValue<oracle.apexlang.metametadata.LOV.LOVType> type;

                @JsonProperty(required = false)
                private TemplateValue<String> componentTypeId;

                /**
                 * Entries read from child components of the custom attribute.
                 */
                @JsonProperty(required = false)
                private LOVValue[] values;

                @JsonProperty(required = false)
                private oracle.apexlang.metametadata.LOVValue[] staticValues;

                @Getter
                @Setter
                @JsonIgnoreProperties(ignoreUnknown = true)
                public static class LOVValue {
                    /**
                     * Also names the child component type (componentTypeId).
                     */
                    private TemplateValue<String> name;

                    private TemplateValue<String> r;

                    /**
                     * Empty, not null, when the key is absent.
                     */
                    private TemplateValue<String> isDeprecated = new TemplateValue<>();

                    /**
                     * Display text per language. Empty, not null, when the key is absent.
                     */
                    private Map<String, TemplateValue<String>> d = new LinkedHashMap<>();
                }
            }
        }

        @Getter
        @Setter
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class ComponentProperty {
            /**
             * Empty, not null, when the key is absent.
             */
            private ComponentPropertyDependingOn[] dependingOn = new ComponentPropertyDependingOn[0];

            /**
             * Empty, not null, when the key is absent.
             */
            private ComponentPropertyDefaultValue defaultValue = new ComponentPropertyDefaultValue();

            private TemplateValue<Boolean> isRequired;

            private ComponentPropertyApiParameter apiParameter;

            @JsonProperty(required = false)
            private ComponentPropertyLOV lov;

            /**
             * Each member names the custom attribute property holding that part of the condition.
             */
            @Getter
            @Setter
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ComponentPropertyDependingOn {
                private TemplateValue<String> id;
                private TemplateValue<String> type;
                private TemplateValue<String> value;
                private TemplateValue<String> values;
                private TemplateValue<String> hasToExist;
            }

            @Getter
            @Setter
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ComponentPropertyDefaultValue {
                /**
                 * Tried in order; the first present one wins. Empty, not null, when absent.
                 */
                private String[] propertyIds = new String[0];

                @JsonProperty(required = false)
                private String defaultValue;
            }

            @Getter
            @Setter
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ComponentPropertyApiParameter {
                /**
                 * Replaces :plugin_attribute_expression in the plugin's API expression.
                 */
                private String pluginExpression;

                private String dataType;
            }

            @Getter
            @Setter
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ComponentPropertyLOV {
                @JsonProperty(required = false)
                private TemplateValue<ComponentType.LOVScope> scope;

                @JsonProperty(required = false)
                private TemplateValue<CyclicCheckType> cyclicCheckType;

                @JsonProperty(required = false)
                private TemplateValue<String> scopeComponentTypeId;

                @JsonProperty(required = false)
                private TemplateValue<String> parentAttribute;
            }
        }
    }
}
