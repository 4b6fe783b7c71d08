/*
 * Resolves property values against lists of values (LOVs). applyStaticValues matches data by LOV
 * name, rewrites string and array data to the return values of the matching entries, and reports
 * whether a match was found, along with sorted suggestions. resolveNestedLov picks the LOV source
 * for a property and then delegates to applyStaticValues. That source is either the property's
 * static values or an event list that getEventLovValues builds from metametadata events plus
 * entries that getPluginEventsLovs synthesizes from plugin components. Matching takes the first
 * entry whose name equals the data's text, so the order in which lists are assembled decides ties.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

final class APEXLangLovResolver {

    /**
     * Prepended to the return value of plugin event entries; the custom prefix also adds "plugin-"
     * to the entry's display name.
     */
    private static final String LOV_CUSTOM_PLUGIN_PREFIX = "PLUGIN_";
    private static final String LOV_NATIVE_PLUGIN_PREFIX = "NATIVE_";

    private APEXLangLovResolver() {
    }

    /**
     * Outcome of a lookup: matched tells whether the data fit the LOV, and suggestions carries the
     * selectable entries whether or not the data matched.
     */
    record LovResolution(boolean matched, List<APEXLangSuggestion> suggestions) {
    }

    /**
     * Suggestions are built before the data is inspected, so null data yields matched true with
     * the full suggestion list; a null LOV list is treated as empty, which leaves non-array data
     * unmatched.
     */
    static LovResolution applyStaticValues(APEXLangDataType data, List<LOVValue> lovValues, boolean allowInternalLOVValues) {
        List<LOVValue> resolvedLovValues = lovValues == null ? List.of() : lovValues;
        List<APEXLangSuggestion> suggestions = buildSuggestions(resolvedLovValues);
        if (data == null) {
            return new LovResolution(true, suggestions);
        }

        boolean matched = true;
        // Every array entry must match by name; if any entry fails, the array is left unchanged,
        // so it is never partially rewritten. Example: entries "A","B" with LOV names A→1 and B→2
        // become "1","2"; with only A listed, nothing changes and matched is false.
        if (data instanceof APEXLangArrayDataType dataArray) {
            List<String> mappedValues = new ArrayList<>(dataArray.getData().length);
            for (APEXLangDataType entry : dataArray.getData()) {
                LOVValue matchingLov = findMatchingLov(entry, resolvedLovValues);
                if (matchingLov == null) {
                    matched = false;
                } else {
                    mappedValues.add(matchingLov.getR());
                }
            }

            if (matched) {
                dataArray.setValue(mappedValues.toArray(String[]::new));
            }
        } else if (data instanceof APEXLangStringDataType stringData) {
            LOVValue matchingLov = findMatchingLov(data, resolvedLovValues);
            if (matchingLov == null) {
                matched = false;
            } else if (!allowInternalLOVValues && matchingLov.isInternal()) {
                matched = false;
            } else {
                // Replaces the written name with the LOV return value, e.g. "Yes" becomes "Y" for
                // an entry named Yes whose return value is Y.
                stringData.setValue(matchingLov.getR());
            }
        } else {
            // Other data types are only checked for a name match and are not rewritten.
            matched = findMatchingLov(data, resolvedLovValues) != null;
        }

        return new LovResolution(matched, suggestions);
    }

    /**
     * Deprecated and internal entries are left out of suggestions, though deprecated ones can
     * still match in applyStaticValues.
     */
    private static List<APEXLangSuggestion> buildSuggestions(List<LOVValue> lovValues) {
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        lovValues.stream()
            .filter(lovValue -> !lovValue.isDeprecated() && !lovValue.isInternal())
            .forEach(lovValue -> suggestions.add(new APEXLangSuggestion(
                APEXLangSuggestion.SuggestionType.VALUE,
                lovValue.getName(),
                lovValue.getD(),
                lovValue.getHelpText(),
                null)));
        suggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
        return suggestions;
    }

    /**
     * Compares each LOV name with the data's toString text exactly and case-sensitively, and
     * returns the first hit or null.
     */
    private static LOVValue findMatchingLov(APEXLangDataType data, List<LOVValue> lovValues) {
        for (LOVValue lovValue : lovValues) {
            if (lovValue.getName().equals(data.toString())) {
                return lovValue;
            }
        }
        return null;
    }

    /**
     * Synthesizes one LOV entry for each event child of each plugin component. Example with the
     * custom prefix: a plugin type value REGION whose type LOV name is region, plugin name chart,
     * internal name X, event name click and event value c give the name region/plugin-chart/click
     * and the return value PLUGIN_X|REGION|c.
     */
    static List<LOVValue> getPluginEventsLovs(Set<Component> pluginComponents, String pluginPrefix, Metametadata metametadata) {
        List<LOVValue> lovValues = new ArrayList<>();
        // Returns an empty list when there are no components or the metametadata defines no plugin
        // events.
        if (pluginComponents == null || metametadata.getPlugins() == null || metametadata.getPlugins().getEvents() == null) {
            return lovValues;
        }

        String pluginTypePropertyId = metametadata.getPlugins().getTypePropertyId();
        // Without a type property or its LOV, plugin types are shown by their raw value.
        Property pluginTypeProperty = pluginTypePropertyId == null ? null : metametadata.getProperties().get(pluginTypePropertyId);
        List<LOVValue> pluginTypeLovValues = pluginTypeProperty == null || pluginTypeProperty.getLov() == null
            ? List.of()
            : pluginTypeProperty.getLov().getValues();

        String eventComponentTypeId = metametadata.getPlugins().getEvents().getComponentTypeId();
        String eventNamePropertyId = metametadata.getPlugins().getEvents().getApexLangNamePropertyId();
        String eventValuePropertyId = metametadata.getPlugins().getEvents().getValuePropertyId();
        String pluginInternalNamePropertyId = metametadata.getPlugins().getInternalNamePropertyId();
        String pluginApexLangNamePropertyId = metametadata.getPlugins().getApexLangNamePropertyId();

        for (Component pluginComponent : pluginComponents) {
            if (pluginComponent == null) {
                continue;
            }

            ComponentParameter pluginStaticIdParameter = pluginComponent.getParameters().get(pluginInternalNamePropertyId);
            ComponentParameter pluginNameParameter = pluginComponent.getParameters().get(pluginApexLangNamePropertyId);
            ComponentParameter pluginTypeParameter = pluginComponent.getParameters().get(pluginTypePropertyId);
            // Plugins missing an internal name, a display name or a type cannot form a complete
            // entry and are skipped.
            if (pluginStaticIdParameter == null || pluginNameParameter == null || pluginTypeParameter == null) {
                continue;
            }

            String pluginType = pluginTypeParameter.getValue();
            // Maps the stored type value to its LOV display name, and falls back to the raw value
            // when no entry returns it.
            String pluginTypeName = pluginTypeLovValues.stream()
                .filter(pluginTypeLov -> Objects.equals(pluginTypeLov.getR(), pluginType))
                .map(LOVValue::getName)
                .findFirst()
                .orElse(pluginType);

            for (Component eventComponent : pluginComponent.getChildrenList()) {
                // Only direct children of the event component type count as events; other children
                // are ignored.
                if (eventComponent == null || !eventComponentTypeId.equals(eventComponent.getTypeId())) {
                    continue;
                }

                ComponentParameter eventNameParameter = eventComponent.getParameters().get(eventNamePropertyId);
                ComponentParameter eventValueParameter = eventComponent.getParameters().get(eventValuePropertyId);
                if (eventNameParameter == null || eventValueParameter == null) {
                    continue;
                }

                LOVValue lovValue = new LOVValue();
                lovValue.setName(pluginTypeName + "/"
                    + (LOV_CUSTOM_PLUGIN_PREFIX.equals(pluginPrefix) ? "plugin-" : "")
                    + pluginNameParameter.getValue() + "/"
                    + eventNameParameter.getValue());
                lovValue.setR(pluginPrefix + pluginStaticIdParameter.getValue() + "|" + pluginType + "|" + eventValueParameter.getValue());
                lovValues.add(lovValue);
            }
        }
        return lovValues;
    }

    /**
     * Returns null rather than an unmatched resolution when the property has no LOV, when the LOV
     * type is not handled here, or when a component LOV cannot be resolved statically; callers
     * must tell this apart from matched false.
     */
    static LovResolution resolveNestedLov(
        Property nestedProperty,
        APEXLangDataType nestedData,
        Metametadata metametadata,
        Set<Component> customPluginComponents,
        Set<Component> nativePluginComponents,
        boolean allowInternalLOVValues
    ) {
        if (nestedProperty == null || nestedProperty.getLov() == null) {
            return null;
        }

        List<LOVValue> lovValues;
        switch (nestedProperty.getLov().getType()) {
            case STATIC:
                lovValues = nestedProperty.getLov().getValues();
                break;
            case EVENTS:
                lovValues = getEventLovValues(metametadata, customPluginComponents, nativePluginComponents);
                break;
            case COMPONENT:
                // Component LOVs are checked against their static values only when some exist and
                // no value is written as an @ reference.
                if (!hasResolvableStaticComponentLov(nestedProperty, nestedData)) {
                    return null;
                }
                lovValues = nestedProperty.getLov().getValues();
                break;
            default:
                return null;
        }

        return applyStaticValues(nestedData, lovValues, allowInternalLOVValues);
    }

    private static boolean hasResolvableStaticComponentLov(Property nestedProperty, APEXLangDataType nestedData) {
        return nestedProperty.getLov().getValues() != null
            && !nestedProperty.getLov().getValues().isEmpty()
            && !containsReferenceSyntax(nestedData);
    }

    /**
     * Recurses into arrays, so a single @-prefixed entry anywhere marks the whole value as a
     * reference; null data counts as no reference.
     */
    private static boolean containsReferenceSyntax(APEXLangDataType nestedData) {
        if (nestedData instanceof APEXLangArrayDataType arrayData) {
            for (APEXLangDataType entry : arrayData.getData()) {
                if (containsReferenceSyntax(entry)) {
                    return true;
                }
            }
            return false;
        }
        return nestedData != null && nestedData.toString() != null && nestedData.toString().startsWith("@");
    }

    private static List<LOVValue> getEventLovValues(
        Metametadata metametadata,
        Set<Component> customPluginComponents,
        Set<Component> nativePluginComponents
    ) {
        // Global events come first, then custom and then native plugin events, so on a name clash
        // findMatchingLov picks the global one.
        List<LOVValue> lovValues = new ArrayList<>();
        if (metametadata == null) {
            return lovValues;
        }
        if (metametadata.getEvents() != null) {
            lovValues.addAll(metametadata.getEvents());
        }
        lovValues.addAll(getPluginEventsLovs(customPluginComponents, LOV_CUSTOM_PLUGIN_PREFIX, metametadata));
        lovValues.addAll(getPluginEventsLovs(nativePluginComponents, LOV_NATIVE_PLUGIN_PREFIX, metametadata));
        return lovValues;
    }
}
