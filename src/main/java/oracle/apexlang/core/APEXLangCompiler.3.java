package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Resolves the slot values offered to slot properties from page templates, region templates,
 * plugins and scoped components.
 */
public class APEXLangCompiler {

    private Metametadata metametadata;

    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;

    private Map<String, APEXLangCompilerContext> centralThemes;

    /**
     * Without a precomputed page map, this always falls back to scanning parsedComponents.
     */
    private Map<String, ComponentParameter> getSlotTargetTypeParameters(Component component, ComponentParameter currentSlotParameter,
                                                                      List<Component> parsedComponents) {
        return getSlotTargetTypeParameters(component, currentSlotParameter, parsedComponents, null);
    }

    /**
     * Maps component type id to the slot parameter of that type on the same page. The component's
     * own slot parameter comes first. Other types come from the precomputed page map when one is
     * given, otherwise from a scan of parsedComponents.
     */
    private Map<String, ComponentParameter> getSlotTargetTypeParameters(Component component, ComponentParameter currentSlotParameter,
                                                                      List<Component> parsedComponents,
                                                                      Map<Component, Map<String, ComponentParameter>> slotTargetParametersByPage) {
        LinkedHashMap<String, ComponentParameter> slotTargetParameters = new LinkedHashMap<>();
        if (component != null && currentSlotParameter != null) {
            slotTargetParameters.put(component.getTypeId(), currentSlotParameter);
        }
        Component pageComponent = component != null ? APEXLangCompilerUtils.findAncestorComponent(component,
                this.getMetametadata().getMapping().getPage().getComponentTypeId()) : null;
        if (pageComponent != null && slotTargetParametersByPage != null) {
            Map<String, ComponentParameter> pageTargets = slotTargetParametersByPage.get(pageComponent);
            if (pageTargets != null) {
                for (Map.Entry<String, ComponentParameter> target : pageTargets.entrySet()) {
                    // putIfAbsent keeps the current component's own slot parameter ahead of the
                    // page-wide one for the same type.
                    slotTargetParameters.putIfAbsent(target.getKey(), target.getValue());
                }
                // A precomputed entry replaces the scan entirely. Entries are only created when a
                // slot parameter was found, so a hit is never empty.
                return slotTargetParameters;
            }
        }
        if (parsedComponents != null && pageComponent != null) {
            for (Component parsedComponent : parsedComponents) {
                Component parsedPageComponent = APEXLangCompilerUtils.findAncestorComponent(parsedComponent,
                        this.getMetametadata().getMapping().getPage().getComponentTypeId());
                if (parsedPageComponent != null &&
                        APEXLangCompilerUtils.isSameLogicalComponent(pageComponent, parsedPageComponent) &&
                        !slotTargetParameters.containsKey(parsedComponent.getTypeId()) &&
                        parsedComponent.getParameters() != null) {
                    // The first parameter whose LOV is of type SLOTS is taken; further slot
                    // parameters on the same component are ignored.
                    ComponentParameter slotParameter = parsedComponent.getParameters().values().stream()
                            .filter(parameter -> parameter.getProperty() != null &&
                                    parameter.getProperty().getLov() != null &&
                                    parameter.getProperty().getLov().getType() == LOV.LOVType.SLOTS)
                            .findFirst()
                            .orElse(null);
                    if (slotParameter != null) {
                        slotTargetParameters.put(parsedComponent.getTypeId(), slotParameter);
                    }
                }
            }
        }
        return slotTargetParameters;
    }

    /**
     * Precomputes, per page, the first slot parameter of each component type, so repeated lookups
     * avoid rescanning all parsed components. Null components, components without parameters and
     * components without a page ancestor are skipped.
     */
    private Map<Component, Map<String, ComponentParameter>> buildSlotTargetTypeParametersByPage(List<Component> parsedComponents) {
        // Keyed by object identity, so a lookup only hits for the very page instance that
        // findAncestorComponent returns. A logically equal but distinct page object misses, and
        // the caller falls back to the linear scan.
        Map<Component, Map<String, ComponentParameter>> targetsByPage = new IdentityHashMap<>();
        if (parsedComponents == null) {
            return targetsByPage;
        }
        String pageComponentTypeId = this.getMetametadata().getMapping().getPage().getComponentTypeId();
        for (Component parsedComponent : parsedComponents) {
            if (parsedComponent == null || parsedComponent.getParameters() == null) {
                continue;
            }
            Component pageComponent = APEXLangCompilerUtils.findAncestorComponent(parsedComponent, pageComponentTypeId);
            if (pageComponent == null) {
                continue;
            }
            ComponentParameter slotParameter = parsedComponent.getParameters().values().stream()
                    .filter(parameter -> parameter.getProperty() != null &&
                            parameter.getProperty().getLov() != null &&
                            parameter.getProperty().getLov().getType() == LOV.LOVType.SLOTS)
                    .findFirst()
                    .orElse(null);
            if (slotParameter != null) {
                // Only the first parsed component of each type on a page is kept, in list order.
                // This matches the scan in getSlotTargetTypeParameters, which also skips types
                // already present.
                targetsByPage.computeIfAbsent(pageComponent, key -> new LinkedHashMap<>())
                        .putIfAbsent(parsedComponent.getTypeId(), slotParameter);
            }
        }
        return targetsByPage;
    }

    /**
     * Cache key for a slot LOV. It records where the slots were looked up, which property asked
     * for them, and the current values of the inputs the target filters depend on. A change in
     * those inputs yields a different key.
     */
    private static final class SlotLovCacheKey {
        private final String lookupSource;
        private final String property;
        private final String targetSignature;

        private SlotLovCacheKey(String lookupSource, String property, String targetSignature) {
            this.lookupSource = lookupSource;
            this.property = property;
            this.targetSignature = targetSignature;
        }

        private static SlotLovCacheKey create(Component component, ComponentParameter slotParameter,
                                                       ComponentParameter parentRegionParameter, boolean pluginLookup,
                                                       String scopeComponentTypeId, Component pageComponent,
                                                       Map<String, ComponentParameter> slotTargets) {
            String lookupSource;
            // Branch order matters. A scope match wins over a region reference, and a page key is
            // used only when neither applies.
            if (scopeComponentTypeId != null && component != null && scopeComponentTypeId.equals(component.getTypeId())) {
                lookupSource = "scoped:" + componentIdentity(component);
            } else if (parentRegionParameter != null) {
                // pluginLookup is part of the key because the same region yields plugin slots or
                // template slots depending on it.
                lookupSource = "region:" + componentIdentity(pageComponent) + ":" + parentRegionParameter.getValue() + ":" + pluginLookup;
            } else {
                lookupSource = "page:" + componentIdentity(pageComponent);
            }
            String property = (component != null ? component.getTypeId() : "") + ":" +
                    (slotParameter.getProperty() != null ? slotParameter.getProperty().getName() : "");
            return new SlotLovCacheKey(lookupSource, property, buildTargetSignature(slotTargets));
        }

        private static String componentIdentity(Component component) {
            if (component == null) {
                return "";
            }
            // Example: type "T", file "f", line 3 and external id "e" give "T|f|3|e". A null
            // component gives "", so all keys built without a page component share that part.
            return component.getTypeId() + "|" + component.getFilename() + "|" + component.getLine() + "|" + component.getExternalIdentifier();
        }

        private static String buildTargetSignature(Map<String, ComponentParameter> slotTargets) {
            StringBuilder signature = new StringBuilder();
            // Targets are written in the map's iteration order, so the same targets inserted in
            // another order give a different key. Example: target "T" whose filter reads P2 and
            // P1, with P1 = "a" and P2 unset, yields "T=P1:a,P2:,;".
            for (Map.Entry<String, ComponentParameter> target : slotTargets.entrySet()) {
                signature.append(target.getKey()).append('=');
                ComponentParameter targetParameter = target.getValue();
                Set<String> filterInputIds = new LinkedHashSet<>();
                if (targetParameter.getComponentProperty() != null && targetParameter.getComponentProperty().getLov() != null) {
                    collectFilterInputIds(targetParameter.getComponentProperty().getLov().getFilter(), filterInputIds);
                }
                Component targetComponent = targetParameter.getComponent();
                if (targetComponent != null && targetComponent.getParameters() != null) {
                    // Ids are sorted so the walk order of the filter tree does not change the key.
                    // A missing input contributes an empty value rather than being dropped.
                    filterInputIds.stream().sorted().forEach(propertyId -> {
                        ComponentParameter input = targetComponent.getParameters().get(propertyId);
                        signature.append(propertyId).append(':').append(input != null ? input.getValue() : "").append(',');
                    });
                }
                signature.append(';');
            }
            return signature.toString();
        }

        /**
         * Walks nested conditions and the single condition recursively. Property ids and plugin
         * attribute static ids go into one set.
         */
        private static void collectFilterInputIds(ComponentType.DependingOn filter, Set<String> inputIds) {
            if (filter == null) {
                return;
            }
            if (filter.getPropertyId() != null) {
                inputIds.add(filter.getPropertyId());
            }
            if (filter.getPluginAttributeStaticId() != null) {
                inputIds.add(filter.getPluginAttributeStaticId());
            }
            if (filter.getConditions() != null) {
                for (ComponentType.DependingOn condition : filter.getConditions()) {
                    collectFilterInputIds(condition, inputIds);
                }
            }
            collectFilterInputIds(filter.getCondition(), inputIds);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SlotLovCacheKey that)) {
                return false;
            }
            return Objects.equals(this.lookupSource, that.lookupSource) &&
                    Objects.equals(this.property, that.property) &&
                    Objects.equals(this.targetSignature, that.targetSignature);
        }

        @Override
        public int hashCode() {
            return Objects.hash(lookupSource, property, targetSignature);
        }
    }

    private boolean slotValueExistsInOtherTypes(String slotValue, Map<String, List<LOVValue>> slotLovsByType, Component component) {
        // A null or blank slot value never collides.
        if (slotValue == null || slotValue.isBlank()) {
            return false;
        }
        for (Map.Entry<String, List<LOVValue>> slotLovEntry : slotLovsByType.entrySet()) {
            // Entries whose key names the component's own type are skipped, so only a collision
            // with another type's slots counts.
            if (matchesComponentSlotType(component, slotLovEntry.getKey())) {
                continue;
            }
            for (LOVValue lovValue : slotLovEntry.getValue()) {
                if (slotValueMatches(slotValue, lovValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesComponentSlotType(Component component, String slotTargetType) {
        if (component == null || component.getComponentType() == null || component.getComponentType().getName() == null ||
                slotTargetType == null || slotTargetType.isBlank()) {
            return false;
        }
        String componentSingular = normalizeSlotTargetType(component.getComponentType().getName().getSingular());
        String componentPlural = normalizeSlotTargetType(component.getComponentType().getName().getPlural());
        // Only one trailing lowercase "s" is stripped to form the singular. Both forms are
        // compared exactly and as suffixes, so "Regions" matches a component named "Sub Region"
        // because "subregion" ends with "region".
        String slotTargetSingular = normalizeSlotTargetType(slotTargetType.endsWith("s") ? slotTargetType.substring(0, slotTargetType.length() - 1) : slotTargetType);
        String slotTargetPlural = normalizeSlotTargetType(slotTargetType);
        return componentSingular.equals(slotTargetSingular) ||
                componentSingular.equals(slotTargetPlural) ||
                componentPlural.equals(slotTargetSingular) ||
                componentPlural.equals(slotTargetPlural) ||
                componentSingular.endsWith(slotTargetSingular) ||
                componentSingular.endsWith(slotTargetPlural) ||
                componentPlural.endsWith(slotTargetSingular) ||
                componentPlural.endsWith(slotTargetPlural);
    }

    private String normalizeSlotTargetType(String slotTargetType) {
        // Drops everything but ASCII letters and digits and lowercases with Locale.ROOT, so
        // "Sub-Region" becomes "subregion" whatever the default locale.
        return slotTargetType == null ? "" : slotTargetType.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    private boolean matchesStaticSlotFilter(ComponentParameter slotParameter, Mapping.StaticSlot staticSlot) {
        // Without an LOV there is no filter, so every static slot passes.
        if (slotParameter.getComponentProperty() != null && slotParameter.getComponentProperty().getLov() != null) {
            return matchesStaticSlotFilter(slotParameter.getComponentProperty().getLov().getFilter(), staticSlot);
        }
        return true;
    }

    private boolean matchesStaticSlotFilter(ComponentType.DependingOn filter, Mapping.StaticSlot staticSlot) {
        // A filter with no operator or no conditions places no restriction.
        if (filter == null || filter.getOperator() == null || filter.getConditions() == null) {
            return true;
        }
        // Only the exact operator "OR" selects OR; any other operator value is treated as AND.
        // With an empty conditions list, AND yields true and OR yields false.
        boolean isAndOperation = !"OR".equals(filter.getOperator());
        boolean result = isAndOperation;
        // Every condition is evaluated; there is no short-circuit once the result is settled.
        for (ComponentType.DependingOn condition : filter.getConditions()) {
            boolean localOperation = condition.getOperator() != null ? matchesStaticSlotFilter(condition, staticSlot)
                    : matchesStaticSlotCondition(condition, staticSlot);
            if (isAndOperation) {
                result &= localOperation;
            } else {
                result |= localOperation;
            }
        }
        return result;
    }

    private boolean matchesStaticSlotCondition(ComponentType.DependingOn condition, Mapping.StaticSlot staticSlot) {
        // Set.of throws on duplicate or null elements, so the features array must hold distinct
        // non-null entries.
        Set<String> features = staticSlot.getFeatures() == null ? Set.of() : Set.of(staticSlot.getFeatures());
        switch (condition.getType()) {
            case FEATURES -> {
                if (condition.getValues() != null && condition.getValues().length > 0) {
                    return features.containsAll(Arrays.asList(condition.getValues()));
                }
                // With no values array a single value is required, and a null value never matches.
                return condition.getValue() != null && features.contains(condition.getValue());
            }
            case NOT_FEATURES -> {
                if (condition.getValues() != null && condition.getValues().length > 0) {
                    return Arrays.stream(condition.getValues()).noneMatch(features::contains);
                }
                // A null single value excludes nothing, so the condition passes.
                return condition.getValue() == null || !features.contains(condition.getValue());
            }
            // Any other condition type never matches. Under AND it rejects the slot, and under OR
            // it adds nothing.
            default -> {
                return false;
            }
        }
    }

    private LinkedHashMap<String, List<LOVValue>> getPageTemplateSlots(Component component, ComponentParameter slotParameter,
                                                                      APEXLangCompilerContext compilerContext,
                                                                      Map<String, ComponentParameter> slotTargetParametersByType) {
        Component pageComponent = APEXLangCompilerUtils.findAncestorComponent(component,
                this.getMetametadata().getMapping().getPage().getComponentTypeId());

        // A page template set on the page wins. The theme default is used only when none is set,
        // and with neither there are no page template slots.
        ComponentParameter pageTemplateParameter = getFirstVisiblePageTemplateParameter(pageComponent);
        if (pageTemplateParameter == null) {
            pageTemplateParameter = getThemeDefaultPageTemplate(component, compilerContext);
        }
        if (pageTemplateParameter == null) {
            return new LinkedHashMap<>();
        }
        return getSlots(component, slotParameter, pageTemplateParameter,
                this.getMetametadata().getMapping().getTheme().getSlots().getPageTemplateSlotComponentTypeId(), compilerContext, slotTargetParametersByType);
    }

    private ComponentParameter getFirstVisiblePageTemplateParameter(Component pageComponent) {
        if (pageComponent == null) {
            return null;
        }
        // Several properties may hold a page template reference.
        // Return the first visible one that has a value.
        for (String propertyId : this.getMetametadata().getMapping().getPage().getPageTemplatePropertyIds()) {
            if (APEXLangCompilerUtils.isComponentPropertyVisible(pageComponent, propertyId, this.metametadata)) {
                ComponentParameter templateParameter = pageComponent.getParameters().get(propertyId);
                // A present but blank template value counts as unset, so the next property id is
                // tried.
                if (templateParameter != null && templateParameter.getData() != null && !templateParameter.getData().toString().isBlank()) {
                    return templateParameter;
                }
            }
        }
        return null;
    }

    private ComponentParameter getThemeDefaultPageTemplate(Component component, APEXLangCompilerContext compilerContext) {
        Mapping.ThemeMapping themeMapping = this.getMetametadata().getMapping().getTheme();
        Component themeComponent = getCurrentThemeComponent(compilerContext, themeMapping);
        ComponentParameter defaultPageTemplateParameter = themeComponent != null && themeComponent.getParameters() != null ?
                themeComponent.getParameters().get(themeMapping.getDefaultPageTemplate().getPropertyId()) : null;
        // The central theme is consulted only when the current theme has no default page template
        // parameter. getCurrentThemeComponent may already have returned the central theme itself.
        if (defaultPageTemplateParameter == null && compilerContext.getCentralThemeAppId() != null) {
            Component centralThemeComponent = getReferencedCentralThemeComponent(compilerContext, themeMapping);
            defaultPageTemplateParameter = centralThemeComponent != null && centralThemeComponent.getParameters() != null ?
                    centralThemeComponent.getParameters().get(themeMapping.getDefaultPageTemplate().getPropertyId()) : null;
        }
        return defaultPageTemplateParameter;
    }

    private Component getCurrentThemeComponent(APEXLangCompilerContext compilerContext, Mapping.ThemeMapping themeMapping) {
        Map<String, Component> workspaceApps = compilerContext.getComponentsFromWorkspace("1000");
        // The first application component the map yields is used. An empty map means the workspace
        // supplies no current theme.
        Component appComponent = workspaceApps.isEmpty() ? null : workspaceApps.values().iterator().next();
        if (appComponent != null) {
            ComponentParameter currentThemeParameter = appComponent.getParameters().get(themeMapping.getCurrent().getPropertyId());
            Component themeComponent = APEXLangCompilerUtils.getReferencedComponent(currentThemeParameter);
            if (themeComponent != null) {
                return themeComponent;
            }
        }
        if (compilerContext.getCentralThemeAppId() != null) {
            return getReferencedCentralThemeComponent(compilerContext, themeMapping);
        }
        return null;
    }

    private Component getReferencedCentralThemeComponent(APEXLangCompilerContext compilerContext, Mapping.ThemeMapping themeMapping) {
        if (compilerContext.getCentralThemeAppId() == null) {
            return null;
        }
        Map<String, Map<String, Component>> centralThemeWorkspaceScopeMap =
                this.pluginsLoader.getCentralThemesWorkspaceScopeMap().get(compilerContext.getCentralThemeAppId());
        if (centralThemeWorkspaceScopeMap == null) {
            return null;
        }
        Map<String, Component> themesByExternalId = centralThemeWorkspaceScopeMap.get(themeMapping.getComponentTypeId());
        if (themesByExternalId == null) {
            return null;
        }
        // Takes whichever theme the map yields first. An empty map here throws
        // NoSuchElementException.
        return themesByExternalId.values().iterator().next();
    }

    private LinkedHashMap<String, List<LOVValue>> getScopedSlots(Component component, ComponentParameter slotParameter,
                                                                   String slotsComponentTypeId, Map<String, ComponentParameter> slotTargetParametersByType) {
        // Plugin components read slots straight from their own children. Any other component is
        // treated as the slot parent itself, without a compiler context.
        if (component != null && this.getMetametadata().getPlugins().getComponentTypeId().equals(component.getTypeId())) {
            List<Component> childrenComponents = component.getChildrenList();
            return getGroupedLovValuesFromChildren(component, slotTargetParametersByType, slotParameter, childrenComponents, slotsComponentTypeId,
                    this.getMetametadata().getMapping().getTheme().getSlots().getApexLangNamePropertyId(),
                    this.getMetametadata().getMapping().getTheme().getSlots().getValuePropertyId(), "", "");
        }
        return getSlots(component, slotParameter, component, slotsComponentTypeId, null, slotTargetParametersByType);
    }

    private LinkedHashMap<String, List<LOVValue>> getRegionSlots(Component component, ComponentParameter slotParameter,
                                                                   ComponentParameter refRegionParameter,
                                                                   APEXLangCompilerContext compilerContext, boolean pluginLookup,
                                                                   List<Component> parsedComponents,
                                                                   Map<String, ComponentParameter> slotTargetParametersByType) {
        Component referencedRegionComponent = APEXLangCompilerUtils.getReferencedComponent(refRegionParameter);
        if (referencedRegionComponent == null) {
            return new LinkedHashMap<>();
        }
        // Order matters. The parsed copy is resolved first, and the logical scope lookup then
        // starts from that result.
        referencedRegionComponent = resolveLogicalParsedComponent(referencedRegionComponent, parsedComponents);
        referencedRegionComponent = resolveLogicalScopedComponent(referencedRegionComponent, compilerContext);
        // Plugin lookup reads slots from the region's plugin definition and ignores the region
        // template.
        if (pluginLookup) {
            return getPluginSlots(component, slotParameter, referencedRegionComponent, slotTargetParametersByType);
        }

        ComponentParameter regionTemplateParameter = referencedRegionComponent.getParameters().get(
                this.getMetametadata().getMapping().getTheme().getSlots().getRegionTemplatePropertyId());
        // A region without a non-blank template value offers no slots.
        if (regionTemplateParameter != null && regionTemplateParameter.getData() != null && !regionTemplateParameter.getData().toString().isBlank()) {
            return getSlots(component, slotParameter, regionTemplateParameter,
                    this.getMetametadata().getMapping().getTheme().getSlots().getRegionTemplateSlotComponentTypeId(), compilerContext, slotTargetParametersByType);
        }
        return new LinkedHashMap<>();
    }

    private Component resolveLogicalScopedComponent(Component component, APEXLangCompilerContext compilerContext) {
        if (component == null || component.getParent() == null || compilerContext == null) {
            return component;
        }
        // Among copies of the same logical component, the one with the most parameters wins.
        // Stream.max keeps the earliest on a tie, and with no match the input is returned
        // unchanged.
        return compilerContext.getComponentsFromLogicalComponentScope(component.getParent(), component.getTypeId()).stream()
                .filter(candidate -> APEXLangCompilerUtils.isSameLogicalComponent(component, candidate))
                .max(Comparator.comparingInt(candidate -> candidate.getParameters() != null ? candidate.getParameters().size() : 0))
                .orElse(component);
    }

    private Component resolveLogicalParsedComponent(Component component, List<Component> parsedComponents) {
        if (component == null || parsedComponents == null || parsedComponents.isEmpty()) {
            return component;
        }
        return parsedComponents.stream()
                .filter(candidate -> APEXLangCompilerUtils.isSameLogicalComponent(component, candidate))
                .max(Comparator.comparingInt(candidate -> candidate.getParameters() != null ? candidate.getParameters().size() : 0))
                .orElse(component);
    }

    private LinkedHashMap<String, List<LOVValue>> getSlots(Component component, ComponentParameter slotParameter,
                                                             ComponentParameter refComponentParameter, String slotsComponentTypeId,
                                                             APEXLangCompilerContext compilerContext, Map<String, ComponentParameter> slotTargetParametersByType) {
        return getSlots(component, slotParameter, APEXLangCompilerUtils.getReferencedComponent(refComponentParameter),
                slotsComponentTypeId, compilerContext, slotTargetParametersByType);
    }

    private LinkedHashMap<String, List<LOVValue>> getSlots(Component component, ComponentParameter slotParameter,
                                                             Component slotParentComponent, String slotsComponentTypeId,
                                                             APEXLangCompilerContext compilerContext, Map<String, ComponentParameter> slotTargetParametersByType) {
        if (slotParentComponent == null) {
            return new LinkedHashMap<>();
        }
        return getGroupedLovValuesFromChildren(component, slotTargetParametersByType, slotParameter, APEXLangCompilerUtils.getChildComponents(
                slotParentComponent, slotsComponentTypeId, compilerContext, this.centralThemes), slotsComponentTypeId,
                this.getMetametadata().getMapping().getTheme().getSlots().getApexLangNamePropertyId(),
                this.getMetametadata().getMapping().getTheme().getSlots().getValuePropertyId(), "", "");
    }

    private LinkedHashMap<String, List<LOVValue>> getPluginSlots(Component component, ComponentParameter slotParameter,
                                                                  Component regionComponent,
                                                                  Map<String, ComponentParameter> slotTargetParametersByType) {
        if (regionComponent != null && regionComponent.getComponentPlugin() != null) {
            ComponentPlugin regionPlugin = regionComponent.getComponentPlugin();
            Component pluginDefinition = regionPlugin.getPlugin();
            List<Component> pluginChildren = pluginDefinition.getChildrenList();
            if (pluginChildren == null) {
                return new LinkedHashMap<>();
            }
            // The "plugin-" name prefix and "PLUGIN_" value prefix keep plugin slot entries apart
            // from template slots with the same names.
            return getGroupedLovValuesFromChildren(component, slotTargetParametersByType, slotParameter, pluginChildren, this.getMetametadata().getPlugins().getSlots().getComponentTypeId(),
                    this.getMetametadata().getPlugins().getSlots().getApexLangNamePropertyId(),
                    this.getMetametadata().getPlugins().getSlots().getValuePropertyId(), "plugin-", "PLUGIN_");
        }
        return new LinkedHashMap<>();
    }

    private List<LOVValue> getLovValuesFromChildren(Component component, ComponentParameter slotParameter, Collection<Component> slotChildComponents,
                                                    String slotsComponentTypeId, String apexLangPropertyId,
                                                    String internalValuePropertyId, String namePrefix, String valuePrefix)
    {
        List<LOVValue> lovsList = new ArrayList<>();
        if (slotChildComponents == null || slotsComponentTypeId == null) {
            return lovsList;
        }

        for (Component childComponent : slotChildComponents)
        {
            // check if childComponent type is correct
            if (slotsComponentTypeId.equals(childComponent.getTypeId()) && matchesLovFilter(component, slotParameter, childComponent))
            {
                String apexLangValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent, apexLangPropertyId);
                String internalValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent, internalValuePropertyId);
                // Prefixes are applied only to non-null values; a null name or value is passed
                // through as null.
                APEXLangCompilerUtils.addLovValue(lovsList, apexLangValue != null ? namePrefix + apexLangValue : null,
                        internalValue != null ? valuePrefix + internalValue : null, false);
            }
        }
        return lovsList;
    }

}
