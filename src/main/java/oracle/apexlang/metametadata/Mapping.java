/*
 * Holds a tree of plain data holders, one per mapping section, whose getters and setters Lombok
 * generates and whose fields Jackson can bind by name. Most nested classes pair a component type
 * id with one or more property ids, and ComponentTypePropertyId is shared by the theme and page
 * sections. Only CheckUniquenessScopes adds logic, a null-safe getter.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Mapping {
    private ThemeMapping theme;
    private PageMapping page;
    /**
     * Keyed by the UniquenessScope enum nested in ComponentType, so each map key is read as one of
     * its constants.
     */
    private Map<ComponentType.UniquenessScope, CheckUniquenessScopes> checkUniquenessScopes;
    /**
     * Declared optional for Jackson; when the input omits it, the field keeps its default of null.
     */
    @JsonProperty(required = false)
    private CompatibilityMode compatibilityModePropertyId;
    private SupportingObjects supportingObjects;

    @Getter
    @Setter
    public static class PageMapping {
        private String componentTypeId;
        private ComponentTypePropertyId globalPageId;
        private ComponentTypePropertyId pageId;
        /**
         * Holds several property ids, unlike the single-id fields above it.
         */
        private String[] pageTemplatePropertyIds;
    }

    @Getter
    @Setter
    public static class CompatibilityMode {
        private String componentTypeId;
        private String propertyId;
    }

    @Getter
    @Setter
    public static class SupportingObjects {
        private String installApiExpression;
        private String[] componentTypeIds;
    }

    @Getter
    @Setter
    public static class ThemeMapping {
        private String componentTypeId;
        private ComponentTypePropertyId current;
        private ComponentTypePropertyId subscribedFrom;
        private ComponentTypePropertyId defaultPageTemplate;
        /**
         * Carries type, value and group property ids on one component type, more than
         * ComponentTypePropertyId holds.
         */
        private MappingComponentProperty globalTemplateOption;
        private TemplateOptionGroupProperty templateOptionGroup;
        /**
         * Keyed by string; each entry names its own component type, a type string and its value
         * and group property ids.
         */
        private Map<String, TemplateOptionProperty> templateOptions;
        private Slot slots;
        private CentralTheme central;
    }

    @Getter
    @Setter
    public static class ComponentTypePropertyId {
        private String componentTypeId;
        private String propertyId;
    }

    @Getter
    @Setter
    public static class MappingComponentProperty {
        private String componentTypeId;
        private String typePropertyId;
        private String valuePropertyId;
        private String groupPropertyId;
    }

    @Getter
    @Setter
    public static class TemplateOptionGroupProperty {
        private String componentTypeId;
        private String typePropertyId;
    }

    @Getter
    @Setter
    public static class TemplateOptionProperty {
        private String componentTypeId;
        private String type;
        private String valuePropertyId;
        private String groupPropertyId;
    }

    @Getter
    @Setter
    public static class CentralTheme {
        private String componentTypeId;
        private String propertyId;
    }

    @Getter
    @Setter
    public static class Slot {
        private String pageTemplateSlotComponentTypeId;
        private String regionTemplateSlotComponentTypeId;
        private String regionTemplatePropertyId;
        private String apexLangNamePropertyId;
        private String valuePropertyId;
        /**
         * The regular slots come as an array, while noTemplateSlot is held apart in the same
         * StaticSlot shape.
         */
        private StaticSlot[] staticSlots;
        private StaticSlot noTemplateSlot;
    }

    @Getter
    @Setter
    public static class StaticSlot {
        /**
         * Optional, so a missing value stays null.
         */
        @JsonProperty(required = false)
        private String value;
        private String apexlangName;
        /**
         * These optional flags stay false when the input omits them.
         */
        @JsonProperty(required = false)
        private boolean isDeprecated;
        @JsonProperty(required = false)
        private boolean isLegacy;
        private String[] features;
    }

    @Getter
    @Setter
    public static class CheckUniquenessScopes {
        private String scopeComponentTypeId;
        private String[] otherComponentTypeIds;
        @JsonProperty(required = false)
        private String[] pluginAttributeScopes;

        /**
         * Replaces the Lombok getter so callers get an empty array instead of null, and a loop
         * over the result makes zero passes when no scopes were given; a non-null field is
         * returned as is.
         */
        public String[] getPluginAttributeScopes() {
            if (pluginAttributeScopes == null) {
                return new String[0];
            }
            return pluginAttributeScopes;
        }
    }
}
