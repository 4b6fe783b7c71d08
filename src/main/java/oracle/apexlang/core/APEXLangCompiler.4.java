package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;

public class APEXLangCompiler {
    private Metametadata metametadata;
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
    /**
     * Compiler contexts of loaded central themes, keyed by central theme app id.
     */
    private Map<String, APEXLangCompilerContext> centralThemes;

    /**
     * Builds the LOV values of the given slot children, grouped by the singular name of the slot target type.
     */
    private LinkedHashMap<String, List<LOVValue>> getGroupedLovValuesFromChildren(Component component,
                                                                                   Map<String, ComponentParameter> slotTargetParametersByType,
                                                                                   ComponentParameter slotParameter,
                                                                                   Collection<Component> slotChildComponents,
                                                                                   String slotsComponentTypeId,
                                                                                   String apexLangPropertyId,
                                                                                   String internalValuePropertyId,
                                                                                   String namePrefix,
                                                                                   String valuePrefix
    ) {
        // Insertion order keeps the groups in the order their first child was seen.
        LinkedHashMap<String, List<LOVValue>> lovsList = new LinkedHashMap<>();
        // Missing children or a missing slot type id yields an empty map.
        if (slotChildComponents == null || slotsComponentTypeId == null) {
            return lovsList;
        }

        for (Component childComponent : slotChildComponents) {
            if (!slotsComponentTypeId.equals(childComponent.getTypeId())) {
                // Skip slots of another type if the passed type id doesn't match
                continue;
            }

            String apexLangValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent, apexLangPropertyId);
            String internalValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent, internalValuePropertyId);

            // Explicit target types take precedence. When present, the child is added once per
            // listed type, and the filter-based matching below is skipped for it.
            Set<String> explicitSlotTargetTypes = getExplicitSlotTargetTypes(childComponent);
            if (!explicitSlotTargetTypes.isEmpty()) {
                for (String slotTargetType : explicitSlotTargetTypes) {
                    APEXLangCompilerUtils.addLovValue(
                            lovsList.computeIfAbsent(slotTargetType, key -> new ArrayList<>()),
                            apexLangValue != null ? namePrefix + apexLangValue : null,
                            internalValue != null ? valuePrefix + internalValue : null,
                            false);
                }
                continue;
            }

            boolean slotTargetFound = false;
            // A child can match several slot target parameters and is then added to each of their
            // groups. Entries that are null or lack a singular type name are ignored instead of
            // failing.
            for (ComponentParameter slotTargetParameter : slotTargetParametersByType.values()) {
                if (slotTargetParameter != null
                        && slotTargetParameter.getComponent() != null
                        && slotTargetParameter.getComponent().getComponentType() != null
                        && slotTargetParameter.getComponent().getComponentType().getName() != null
                        && slotTargetParameter.getComponent().getComponentType().getName().getSingular() != null
                        && matchesLovFilter(slotTargetParameter.getComponent(), slotTargetParameter, childComponent)
                ) {
                    slotTargetFound = true;
                    String slotTargetType = slotTargetParameter.getComponent().getComponentType().getName().getSingular();
                    APEXLangCompilerUtils.addLovValue(
                            lovsList.computeIfAbsent(slotTargetType, key -> new ArrayList<>()),
                            apexLangValue != null ? namePrefix + apexLangValue : null,
                            internalValue != null ? valuePrefix + internalValue : null,
                            false);
                }
            }

            // Fallback only when no slot target parameter accepted the child. The value is then
            // grouped under the singular name of the component itself, provided its own slot
            // filter accepts the child.
            if (!slotTargetFound
                    && component != null
                    && matchesLovFilter(component, slotParameter, childComponent)
                    && component.getComponentType() != null
                    && component.getComponentType().getName() != null
                    && component.getComponentType().getName().getSingular() != null
            ) {
                String slotTargetType = component.getComponentType().getName().getSingular();
                APEXLangCompilerUtils.addLovValue(
                        lovsList.computeIfAbsent(slotTargetType, key -> new ArrayList<>()),
                        apexLangValue != null ? namePrefix + apexLangValue : null,
                        internalValue != null ? valuePrefix + internalValue : null,
                        false);
            }
        }
        return lovsList;
    }

    /**
     * Decides whether a slot candidate passes the LOV filter of the slot property, evaluated as a
     * depends-on rule against the given component.
     */
    private boolean matchesLovFilter(Component component, ComponentParameter slotParameter, Component slotCandidate) {
        if (slotParameter == null
                || slotParameter.getComponentProperty() == null
                || slotParameter.getComponentProperty().getLov() == null
                || slotParameter.getComponentProperty().getLov().getFilter() == null) {
            // Without a filter on the slot property's LOV, every candidate matches.
            return true;
        }
        return APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                component,
                slotParameter.getComponentProperty().getLov().getFilter(),
                metametadata,
                slotCandidate);
    }

    private String getUnsupportedSlotTargetName(Component component) {
        if (component != null
                && component.getComponentType() != null
                && component.getComponentType().getName() != null
                && component.getComponentType().getName().getPlural() != null) {
            // Splits camel case at each lower-to-upper boundary and lower-cases the result, so
            // "PageItems" becomes "page items". Consecutive capitals stay together, so "LOVs"
            // becomes "lovs".
            return component.getComponentType().getName().getPlural()
                    .replaceAll("([a-z])([A-Z])", "$1 $2")
                    .toLowerCase(Locale.ROOT);
        }
        // Used when the component has no known plural name.
        return "components";
    }

    private APEXLangWarning createSlotDeprecationWarning(ComponentParameter componentParameter, String slotValue) {
        // Expects the parameter to have a range and an owning component.
        return new APEXLangWarning(
                componentParameter.getLine(),
                componentParameter.getColumn(),
                "Slot " + slotValue + " is deprecated.",
                componentParameter.getColumn(),
                slotValue,
                componentParameter.getRange().getStart(),
                componentParameter.getRange().getEnd(),
                componentParameter.getComponent().getFilename(),
                APEXLangWarning.WarningType.PROPERTY_DEPRECATED,
                null);
    }

    private boolean slotValueMatches(String currentSlotValue, LOVValue lovValue) {
        // Matches either the LOV display name or its return value. A null slot value never
        // matches.
        return currentSlotValue != null && (currentSlotValue.equals(lovValue.getName()) || currentSlotValue.equals(lovValue.getR()));
    }

    private boolean isPluginSlotValue(String slotValue) {
        // The prefix test is case-sensitive and accepts either of the two spellings.
        return slotValue != null && (slotValue.startsWith("plugin-") || slotValue.startsWith("PLUGIN_"));
    }

    /**
     * Gets the global template options of the current theme, of the passed components and,
     * if configured, of the referenced central theme.
     *
     * @param compilerContext  compiler context, possibly referencing a central theme
     * @param parsedComponents parsed components that may contain global template options
     * @return a map from template option type to a map of option value and optional group
     */
    private Map<String, Map<String, String>> getGlobalTemplateOptions(APEXLangCompilerContext compilerContext, List<Component> parsedComponents) {
        Map<String, Map<String, String>> templateOptions = new HashMap<>();
        Mapping.ThemeMapping themeMapping = getMetametadata().getMapping().getTheme();
        String globalTemplateOptionComponentTypeId = themeMapping.getGlobalTemplateOption().getComponentTypeId();

        // Add pre-defined global template options (optional)
        Component currentThemeComponent = getCurrentThemeComponent(compilerContext, themeMapping);
        // Insertion-ordered set, so a component reached through more than one source is processed
        // once. Sources are read in this order: current theme, passed components, central theme,
        // then central theme workspace scope.
        Collection<Component> globalTemplateOptions = new LinkedHashSet<Component>();

        if (currentThemeComponent != null) {
            globalTemplateOptions.addAll(APEXLangCompilerUtils.getChildComponents(
                    currentThemeComponent,
                    globalTemplateOptionComponentTypeId,
                    compilerContext,
                    centralThemes));
        }

        // Add components passed in
        if (parsedComponents != null) {
            globalTemplateOptions.addAll(parsedComponents.stream()
                    .filter(component -> globalTemplateOptionComponentTypeId.equals(component.getTypeId()))
                    .toList());
        }

        // Central theme sources are consulted only when the context references a central theme app
        // id.
        if (compilerContext.getCentralThemeAppId() != null) {
            APEXLangCompilerContext centralThemeContext = centralThemes.get(compilerContext.getCentralThemeAppId());
            // Without a loaded context for the central theme, its child options are skipped, but
            // the workspace scope options of that theme are still added below.
            if (centralThemeContext != null) {
                Component centralThemeComponent = getReferencedCentralThemeComponent(compilerContext, themeMapping);
                if (centralThemeComponent != null) {
                    globalTemplateOptions.addAll(APEXLangCompilerUtils.getChildComponents(
                            centralThemeComponent,
                            globalTemplateOptionComponentTypeId,
                            centralThemeContext,
                            centralThemes));
                }
            }

            Map<String, Map<String, Component>> centralThemeWorkspaceScopeMap = pluginsLoader.getCentralThemesWorkspaceScopeMap()
                    .get(compilerContext.getCentralThemeAppId());
            if (centralThemeWorkspaceScopeMap != null && centralThemeWorkspaceScopeMap.get(globalTemplateOptionComponentTypeId) != null) {
                // Only the component values are used; the inner keys play no part.
                globalTemplateOptions.addAll(centralThemeWorkspaceScopeMap.get(globalTemplateOptionComponentTypeId).values());
            }
        }

        // Construct the map to hold the value, type and optional groups for each template

        for (Component applicableType : globalTemplateOptions) {
            ComponentParameter templateTypeParameter = applicableType.getParameters().get(themeMapping.getGlobalTemplateOption().getTypePropertyId());
            ComponentParameter templateValueParameter = applicableType.getParameters().get(themeMapping.getGlobalTemplateOption().getValuePropertyId());
            ComponentParameter templateGroupParameter = applicableType.getParameters().get(themeMapping.getGlobalTemplateOption().getGroupPropertyId());

            // Options are grouped by their type value; the inner map maps each option value to its
            // group.
            Map<String, String> innerMap = templateOptions.computeIfAbsent(templateTypeParameter.getValue(),
                    templateType -> new HashMap<>());

            // A value already present is overwritten, so for a repeated value the group from the
            // source read last wins. The group is null when the option has no group parameter,
            // while the type and value parameters are expected to exist.
            innerMap.put(templateValueParameter.getValue(), templateGroupParameter != null ? templateGroupParameter.getValue() : null);
        }

        return templateOptions;
    }

    /**
     * Checks uniqueness of components within their scopes, based on their properties.
     *
     * @param parsedComponents  Parsed components
     * @param errors            List to contain errors identified
     * @param warnings          List to contain warnings identified
     * @param compatibilityMode Compatibility mode below which some duplicates are reported as warnings
     */
    private void checkUniqueness(List<Component> parsedComponents, List<APEXLangSyntaxError> errors, List<APEXLangWarning> warnings, Float compatibilityMode) {

        // Map to contain all the components with the parent and their property values (unique filter)
        Map<Component, Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>>> uniquenessParentScopeMap = new HashMap<>();

        // Map to contain all the components at workspace level and their property values (unique filter)
        Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessWorkspaceMap = new HashMap<>();

        Map<Component, Map<ComponentType.UniquenessScope, Map<List<String>, List<Component>>>> uniquenessCheckScope = new HashMap<>();

        Map<Component, Map<String, Map<List<String>, List<Component>>>> uniquenessPluginScope = new HashMap<>();

        // Every parsed component is expected to have a component type.
        for (Component component : parsedComponents) {
            if (component.getComponentType().getCheckUniqueness() == null || component.getComponentType().getCheckUniqueness().length == 0) {
                // The component has no uniqueness
                continue;
            }
            // For each check of uniqueness the component has
            for (ComponentType.CheckUniqueness checkUniqueness : component.getComponentType().getCheckUniqueness()) {
                // Workspace and instance checks are both grouped per component type across all
                // parsed components, without a parent, so the two scopes are treated alike here.
                if (checkUniqueness.getScope() != null && (ComponentType.UniquenessScope.WORKSPACE.equals(checkUniqueness.getScope()) ||
                        ComponentType.UniquenessScope.INSTANCE.equals(checkUniqueness.getScope()))) {
                    // Component must be unique within workspace // Component must be unique within component instance

                    if (uniquenessWorkspaceMap.get(component.getTypeId()) == null) {
                        uniquenessWorkspaceMap.put(component.getTypeId(), new HashMap<>());
                    }

                    Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap =
                            uniquenessWorkspaceMap.get(component.getTypeId());

                    if (uniquenessCheckUniquenessMap.get(checkUniqueness) == null) {
                        uniquenessCheckUniquenessMap.put(checkUniqueness, new HashMap<>());
                    }

                    Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessCheckUniquenessMap.get(checkUniqueness);

                    // Get the list of values for the CheckUniqueness
                    List<String> unmodifiablePropertyValueList = component.createUniqueKey(checkUniqueness, metametadata);
                    // A null key means the component takes no part in this check.
                    if (unmodifiablePropertyValueList != null) {
                        if (uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList) == null) {
                            uniquenessPropertyValuesMap.put(unmodifiablePropertyValueList, new ArrayList<>());
                        }
                        uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList).add(component);
                    }
                } else if (checkUniqueness.getScopeComponentTypeId() != null) {
                    // Component must be unique within the component type id specified
                    Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, checkUniqueness.getScopeComponentTypeId());
                    // Grouped only when an ancestor of the requested type was found. A component
                    // outside any such ancestor is not checked for this rule.
                    if (ancestor.getTypeId().equals(checkUniqueness.getScopeComponentTypeId())) {
                        if (uniquenessParentScopeMap.get(ancestor) == null) {
                            uniquenessParentScopeMap.put(ancestor, new HashMap<>());
                        }

                        Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessComponentTypeMap =
                                uniquenessParentScopeMap.get(ancestor);

                        if (uniquenessComponentTypeMap.get(component.getTypeId()) == null) {
                            uniquenessComponentTypeMap.put(component.getTypeId(), new HashMap<>());
                        }

                        Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap =
                                uniquenessComponentTypeMap.get(component.getTypeId());

                        if (uniquenessCheckUniquenessMap.get(checkUniqueness) == null) {
                            uniquenessCheckUniquenessMap.put(checkUniqueness, new HashMap<>());
                        }

                        Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessCheckUniquenessMap.get(checkUniqueness);

                        // Get the list of values for the CheckUniqueness
                        List<String> unmodifiablePropertyValueList = component.createUniqueKey(checkUniqueness, metametadata);
                        if (unmodifiablePropertyValueList != null) {
                            if (uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList) == null) {
                                uniquenessPropertyValuesMap.put(unmodifiablePropertyValueList, new ArrayList<>());
                            }
                            uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList).add(component);
                        }
                    }
                } else if (ComponentType.UniquenessScope.PLUGIN_ATTRIBUTE.equals(checkUniqueness.getScope())) {
                    // Component must be unique within the plugin attribute scope
                    Mapping.CheckUniquenessScopes pluginAttributeUniquenessScopes = metametadata.getMapping().getCheckUniquenessScopes()
                            .get(checkUniqueness.getScope());

                    if (pluginAttributeUniquenessScopes != null) {
                        Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, pluginAttributeUniquenessScopes.getScopeComponentTypeId());
                        if (ancestor.getTypeId().equals(pluginAttributeUniquenessScopes.getScopeComponentTypeId())) {

                            Map<String, Map<List<String>, List<Component>>> innerMap = uniquenessPluginScope.computeIfAbsent(
                                    ancestor,
                                    ancestorComp -> new HashMap<>());

                            String pluginScopePropertyId = metametadata.getPlugins().getCustomAttributes().getScopePropertyId();
                            ComponentParameter scopeCP = component.getParameters().get(pluginScopePropertyId);
                            // Components without the plugin scope parameter are not checked in
                            // plugin scope.
                            if (scopeCP != null) {

                                String scope = scopeCP.getValue();
                                ComponentType.CheckUniqueness pluginCheckUniqueness = checkUniqueness;
                                Set<String> pluginAttributeScopes = Set.of(pluginAttributeUniquenessScopes.getPluginAttributeScopes());
                                // Plugin attribute scopes listed in the mapping are all filed
                                // under the single key "COMPONENT", and the scope property is
                                // dropped from the unique key. Two attributes that differ only in
                                // such a mapped scope therefore still collide. Any other scope
                                // value keeps its own bucket and the full key.
                                if (pluginAttributeScopes.contains(scope)) {
                                    scope = "COMPONENT";
                                    // For the mapped plugin attribute scopes use COMPONENT as scope and remove the scope property from the check uniqueness properties
                                    pluginCheckUniqueness = new ComponentType.CheckUniqueness();
                                    List<ComponentType.PropertyUniqueness> scopePropertyUniquenessList = new ArrayList<>();
                                    for (ComponentType.PropertyUniqueness propertyUniqueness: checkUniqueness.getProperties()) {
                                        if (!pluginScopePropertyId.equals(propertyUniqueness.getPropertyId())) {
                                            scopePropertyUniquenessList.add(propertyUniqueness);
                                        }
                                    }
                                    // The reduced check carries only the properties; it is used
                                    // solely to build the key.
                                    pluginCheckUniqueness.setProperties(scopePropertyUniquenessList.toArray(new ComponentType.PropertyUniqueness[0]));
                                }

                                List<String> uniqueKey = component.createUniqueKey(pluginCheckUniqueness, metametadata);
                                Map<List<String>, List<Component>> innerMap2 = innerMap.computeIfAbsent(scope, key -> new HashMap<>());
                                List<Component> listComponent = innerMap2.computeIfAbsent(uniqueKey, key -> new ArrayList<>());
                                listComponent.add(component);
                            }
                        }
                    }
                } else if (ComponentType.UniquenessScope.ITEM_NAME.equals(checkUniqueness.getScope()) ||
                        ComponentType.UniquenessScope.WORKFLOW_VARIABLE_NAME.equals(checkUniqueness.getScope())) {
                    // Validate that item names or workflow variable names are unique within their scope

                    Mapping.CheckUniquenessScopes itemNameUniquenessScopes = metametadata.getMapping().getCheckUniquenessScopes()
                            .get(checkUniqueness.getScope());

                    if (itemNameUniquenessScopes != null) {
                        Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, itemNameUniquenessScopes.getScopeComponentTypeId());
                        if (ancestor.getTypeId().equals(itemNameUniquenessScopes.getScopeComponentTypeId())) {
                            Map<ComponentType.UniquenessScope, Map<List<String>, List<Component>>> innerMap = uniquenessCheckScope.computeIfAbsent(
                                    ancestor,
                                    ancestorComp -> new HashMap<>());
                            List<String> uniqueKey = component.createUniqueKey(checkUniqueness, metametadata);
                            // Keyed by the uniqueness scope, so item names and workflow variable
                            // names under the same ancestor are checked separately.
                            Map<List<String>, List<Component>> innerMap2 = innerMap.computeIfAbsent(checkUniqueness.getScope(), key -> new HashMap<>());
                            List<Component> listComponent = innerMap2.computeIfAbsent(uniqueKey, key -> new ArrayList<>());
                            listComponent.add(component);
                        }
                    }
                }
            }
        }

        // Shared by all four reporting passes, so a component that breaks several checks is
        // reported only once. The pass that reaches it first decides whether it gets a warning or
        // an error and which message it carries.
        Set<Component> duplicatedFound = new HashSet<>();

        for (Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessComponentTypeMap : uniquenessParentScopeMap.values()) {
            // For each map with component types
            for (Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessPropertyCountMap : uniquenessComponentTypeMap.values()) {
                // For each map with checkUniqueness
                for (Map.Entry<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessPropertyValuesEntry : uniquenessPropertyCountMap.entrySet()) {
                    // Gets a map of components with same property values
                    Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessPropertyValuesEntry.getValue();
                    // For each list of components with same property values
                    for (Map.Entry<List<String>, List<Component>> componentListForUniquenessCheckEntry : uniquenessPropertyValuesMap.entrySet()) {
                        List<Component> componentListForUniquenessCheck = componentListForUniquenessCheckEntry.getValue();
                        Float checkCompatibilityMode = uniquenessPropertyValuesEntry.getKey().getWarningBeforeCompatibilityMode();
                        if (componentListForUniquenessCheck.size() > 1) {
                            // For each component with same property values - these components are duplicated
                            for (Component duplicatedComponent : componentListForUniquenessCheck) {
                                if (!duplicatedFound.contains(duplicatedComponent)) {
                                    // The unique key values, one per line, form the property list
                                    // of the message.
                                    String propertyList = String.join("\n", componentListForUniquenessCheckEntry.getKey());
                                    // Duplicates become warnings only when both modes are known
                                    // and the requested mode is strictly below the check's
                                    // threshold. For example, a threshold of 2.0 with mode 1.5
                                    // warns, while mode 2.0 errors. A null on either side always
                                    // errors.
                                    if (checkCompatibilityMode != null
                                            && compatibilityMode != null
                                            && compatibilityMode < checkCompatibilityMode) {
                                        warnings.add(APEXLangWarning.createPropertyCompabilityWarning(duplicatedComponent, duplicatedComponent.getExternalIdentifier(), propertyList));
                                    } else {
                                        errors.add(new APEXLangSyntaxError(duplicatedComponent,
                                                "Duplicated component within parent scope. For properties: \n" + propertyList, APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                    }
                                    duplicatedFound.add(duplicatedComponent);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap : uniquenessWorkspaceMap.values()) {
            // For each map with checkUniqueness
            for (Map.Entry<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessPropertyValuesEntry : uniquenessCheckUniquenessMap.entrySet()) {
                Float checkCompatibilityMode = uniquenessPropertyValuesEntry.getKey().getWarningBeforeCompatibilityMode();
                // Gets a map of components with same property values
                Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessPropertyValuesEntry.getValue();
                // For each list of components with same property values
                for (Map.Entry<List<String>, List<Component>> componentListForUniquenessCheckEntry : uniquenessPropertyValuesMap.entrySet()) {
                    List<Component> componentListForUniquenessCheck = componentListForUniquenessCheckEntry.getValue();
                    if (componentListForUniquenessCheck.size() > 1) {
                        // For each component with same property values - these components are duplicated
                        for (Component duplicatedComponent : componentListForUniquenessCheck) {
                            if (!duplicatedFound.contains(duplicatedComponent)) {
                                String propertyList = String.join("\n", componentListForUniquenessCheckEntry.getKey());
                                if (checkCompatibilityMode != null
                                        && compatibilityMode != null
                                        && compatibilityMode < checkCompatibilityMode) {
                                    warnings.add(APEXLangWarning.createPropertyCompabilityWarning(duplicatedComponent, duplicatedComponent.getExternalIdentifier(), propertyList));
                                } else {
                                    errors.add(new APEXLangSyntaxError(duplicatedComponent,
                                            "Duplicated component within parent scope. For properties: \n" + propertyList, APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                }
                                duplicatedFound.add(duplicatedComponent);
                            }
                        }
                    }
                }
            }
        }
        // Item name, workflow variable name and plugin attribute duplicates are always errors; the
        // compatibility mode is not consulted for them.
        for (Map<ComponentType.UniquenessScope, Map<List<String>, List<Component>>> uniquenessScopeByType : uniquenessCheckScope.values()) {
            for (Map<List<String>, List<Component>> uniquenessScope : uniquenessScopeByType.values()) {
                for (Map.Entry<List<String>, List<Component>> entry : uniquenessScope.entrySet()) {
                    if (entry.getValue().size() > 1) {
                        for (Component duplicatedComponent : entry.getValue()) {
                            if (!duplicatedFound.contains(duplicatedComponent)) {
                                String propertyList = String.join("\n", entry.getKey());
                                errors.add(new APEXLangSyntaxError(duplicatedComponent,
                                        "Duplicated component within scope. For properties: \n" + propertyList, APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                duplicatedFound.add(duplicatedComponent);
                            }
                        }
                    }
                }
            }
        }
        for (Map<String, Map<List<String>, List<Component>>> uniquenessScopeByType : uniquenessPluginScope.values()) {
            for (Map<List<String>, List<Component>> uniquenessScope : uniquenessScopeByType.values()) {
                for (Map.Entry<List<String>, List<Component>> entry : uniquenessScope.entrySet()) {
                    if (entry.getValue().size() > 1) {
                        for (Component duplicatedComponent : entry.getValue()) {
                            if (!duplicatedFound.contains(duplicatedComponent)) {
                                String propertyList = String.join("\n", entry.getKey());
                                errors.add(new APEXLangSyntaxError(duplicatedComponent,
                                        "Duplicated component within plugin. For properties: \n" + propertyList, APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                duplicatedFound.add(duplicatedComponent);
                            }
                        }
                    }
                }
            }
        }

    }
}
