package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

    private Metametadata metametadata;
    private Map<String, APEXLangCompilerContext> centralThemes;
    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;

    private void checkThemeLovs(
            List<Component> parsedComponents,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            APEXLangCompilerContext compilerContext) {

        // Without a workspace theme app or a central theme id there is nothing to validate
        // against, so no slot or template-option warnings are produced at all.
        if (!hasThemeLovValidationContext(compilerContext)) {
            return;
        }

        // Slot target parameters are computed once per page for all components. The cache below
        // lets parameters that resolve in the same context share one LOV lookup.
        Map<Component, Map<String, ComponentParameter>> slotTargetParametersByPage = buildSlotTargetTypeParametersByPage(parsedComponents);
        Map<SlotLovCacheKey, LinkedHashMap<String, List<LOVValue>>> slotLovCache = new HashMap<>();

        for (Component component : parsedComponents) {
            for (Map.Entry<String, ComponentParameter> componentParameterEntry : component.getParameters().entrySet()) {
                ComponentParameter componentParameter = componentParameterEntry.getValue();
                Property property = componentParameter.getProperty();
                if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.SLOTS) {
                    // Without slot mapping the check is skipped for this parameter. The continue
                    // also skips the template-option block, which needs a different LOV type
                    // anyway.
                    if (getMetametadata() == null
                            || getMetametadata().getMapping() == null
                            || getMetametadata().getMapping().getTheme() == null
                            || getMetametadata().getMapping().getTheme().getSlots() == null) {
                        continue;
                    }

                    String currentSlotValue = componentParameter.getData() != null ? componentParameter.getData().toString() : componentParameter.getValue();
                    // Filled while slots are resolved and by the static fallback. It holds both
                    // the value and the apexlang name of each deprecated static slot, so either
                    // spelling triggers the warning.
                    final Set<String> deprecatedStaticValues = new HashSet<>();
                    LinkedHashMap<String, java.util.List<LOVValue>> slotLovsByType = resolveThemeSlotLovs(component,
                            componentParameter,
                            compilerContext,
                            deprecatedStaticValues,
                            parsedComponents,
                            slotTargetParametersByPage,
                            slotLovCache);
                    java.util.List<LOVValue> lovsList = getSlotLovValuesForComponent(slotLovsByType, component);
                    // Static slots are added except for scoped slots and for plugin slot values
                    // under a parent region.
                    if (shouldAppendStaticSlotFallback(component, componentParameter)) {
                        lovsList = appendStaticSlotFallback(componentParameter, lovsList, deprecatedStaticValues);
                    }
                    List<APEXLangSuggestion> suggestions = APEXLangCompilerUtils.buildVisibleLovSuggestions(lovsList);
                    List<LOVValue> visibleLovsList = lovsList.stream()
                            .filter(lovValue -> !lovValue.isDeprecated() && !lovValue.isInternal())
                            .collect(Collectors.toList());

                    compilerContext.registerSuggestions(componentParameter, suggestions);

                    List<String> possibles = visibleLovsList.stream().map(visibleLov -> visibleLov.getName()).toList();

                    // Matching runs against the full list, so deprecated and internal values still
                    // validate. They only drop out of the "valid values" text.
                    LOVValue matchedSlotValue = lovsList.stream()
                            .filter(lovValue -> slotValueMatches(currentSlotValue, lovValue))
                            .findFirst()
                            .orElse(null);
                    boolean lovFound = matchedSlotValue != null;
                    // Falls back to a match in any target type only to normalize the stored value.
                    // The invalid-slot warning below still fires, because lovFound stays false.
                    LOVValue normalizedSlotValue = lovFound ? matchedSlotValue : findMatchingSlotValueInAnyType(currentSlotValue, slotLovsByType);
                    // Only string data is rewritten to the matched value's R. Other data types
                    // keep the text the user wrote.
                    if (normalizedSlotValue != null
                            && normalizedSlotValue.getR() != null
                            && componentParameter.getData() instanceof APEXLangStringDataType stringData) {
                        stringData.setValue(normalizedSlotValue.getR());
                    }
                    // The deprecation warning needs a match in this component's own list. A
                    // deprecated value found only through the any-type fallback gets the
                    // invalid-slot warning instead.
                    if (lovFound && currentSlotValue != null && deprecatedStaticValues.contains(currentSlotValue)) {
                        warnings.add(createSlotDeprecationWarning(componentParameter, currentSlotValue));
                    }

                    if (!lovFound) {
                        PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());

                        Group group = getMetametadata().getGroups().get(property.getGroupId());
                        String groupName = group != null ? group.getName() : property.getGroupName();

                        // The dash goes only between items. For example, ["A", "B"] gives "A\n-B",
                        // so the first line has no dash.
                        String validLovs = possibles.stream().collect(Collectors.joining("\n-"));
                        // Tells "the slot exists but not for this target" apart from "no such
                        // slot", so the message names the unsupported target instead of listing
                        // values.
                        String warningMessage = slotValueExistsInOtherTypes(currentSlotValue, slotLovsByType, component)
                                ? "Invalid Slot (Slot " + currentSlotValue + " does not support " + getUnsupportedSlotTargetName(component) + "): "
                                + groupName + " - " + property.getName()
                                : "Invalid Slot value: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ") : "
                                + currentSlotValue + "\n"
                            + "Valid values are : \n"
                                + validLovs;
                        warnings.add(new APEXLangWarning(componentParameter.getLine(),
                            componentParameter.getColumn(),
                                warningMessage,
                            componentParameter.getColumn(),
                            currentSlotValue,
                            componentParameter.getRange().getStart(),
                            componentParameter.getRange().getEnd(),
                            componentParameter.getComponent().getFilename(),
                            APEXLangWarning.WarningType.INVALID_LOV,
                            suggestions));
                    }
                }

                if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.TEMPLATE_OPTIONS) {
                    Map<String, Mapping.TemplateOptionProperty> templateOptionMappings = getMetametadata() != null
                            && getMetametadata().getMapping() != null
                            && getMetametadata().getMapping().getTheme() != null
                            ? getMetametadata().getMapping().getTheme().getTemplateOptions()
                            : null;
                    if (templateOptionMappings == null) {
                        continue;
                    }
                    List<LOVValue> lovsList = new ArrayList<>();
                    Map<String, Map<String, String>> gto = getGlobalTemplateOptions(compilerContext, parsedComponents);
                    Map<String, String> optionGroupsByValue = new LinkedHashMap<>();
                    Mapping.TemplateOptionProperty templateMapping = null;
                    Component referencedTemplateComponent = null;

                    String scopeComponentTypeId = componentParameter.getComponentProperty() != null
                            && componentParameter.getComponentProperty().getLov() != null
                            ? componentParameter.getComponentProperty().getLov().getScopeComponentTypeId()
                            : null;
                    // A component of the scope type is itself the template. Otherwise the template
                    // is the component referenced by the first visible parent parameter.
                    if (scopeComponentTypeId != null && scopeComponentTypeId.equals(component.getTypeId())) {
                        templateMapping = templateOptionMappings.get(scopeComponentTypeId);
                        referencedTemplateComponent = component;
                    } else {
                        ComponentParameter templateNameParameter = APEXLangCompilerUtils.getFirstVisibleParentParameter(
                                componentParameter.getComponent(),
                                componentParameter.getComponentProperty().getLov().getParents(),
                                metametadata);
                        if (templateNameParameter != null
                                && templateNameParameter.getProperty() != null
                                && templateNameParameter.getProperty().getLov() != null) {
                            String templateTypeComponentId = templateNameParameter.getProperty().getLov().getComponentTypeId();
                            templateMapping = templateOptionMappings.get(templateTypeComponentId);
                            referencedTemplateComponent = APEXLangCompilerUtils.getReferencedComponent(templateNameParameter);
                        }
                    }

                    if (referencedTemplateComponent != null && templateMapping != null) {
                        Collection<Component> templateOptionChildren = APEXLangCompilerUtils.getChildComponents(
                                referencedTemplateComponent,
                                templateMapping.getComponentTypeId(),
                                compilerContext,
                                centralThemes);
                        lovsList.addAll(getLovValuesFromChildren(component,
                                componentParameter,
                                templateOptionChildren,
                                templateMapping.getComponentTypeId(),
                                templateMapping.getValuePropertyId(),
                                templateMapping.getValuePropertyId(),
                                "",
                                ""));

                        // Records each option's group for the one-per-group check below. Blank
                        // values are skipped, and a later child with the same value overwrites the
                        // group.
                        for (Component childComponent : templateOptionChildren) {
                            if (templateMapping.getComponentTypeId().equals(childComponent.getTypeId())
                                    && matchesLovFilter(component, componentParameter, childComponent)) {
                                String optionValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent,
                                        templateMapping.getValuePropertyId());
                                if (optionValue != null && !optionValue.isBlank()) {
                                    optionGroupsByValue.put(optionValue,
                                            APEXLangCompilerUtils.getComponentParameterValue(childComponent,
                                                    templateMapping.getGroupPropertyId()));
                                }
                            }
                        }

                        Map<String, String> gtoForComponentType = gto.get(templateMapping.getType());
                        if (gtoForComponentType != null) {
                            for (Map.Entry<String, String> globalTemplateOption : gtoForComponentType.entrySet()) {
                                APEXLangCompilerUtils.addLovValue(lovsList,
                                        globalTemplateOption.getKey(),
                                        globalTemplateOption.getKey(),
                                        false);
                                // putIfAbsent keeps a template's own group over the global one for
                                // the same option value.
                                optionGroupsByValue.putIfAbsent(globalTemplateOption.getKey(), globalTemplateOption.getValue());
                            }
                        }
                    }

                    // "#DEFAULT#" is always accepted, even when no template or mapping was found
                    // and the list is otherwise empty.
                    APEXLangCompilerUtils.addLovValue(lovsList, "#DEFAULT#", "#DEFAULT#", false);

                    List<LOVValue> visibleLovsList = lovsList.stream()
                            .filter(lovValue -> !lovValue.isDeprecated() && !lovValue.isInternal())
                            .collect(Collectors.toList());
                    List<APEXLangSuggestion> suggestions = APEXLangCompilerUtils.buildVisibleLovSuggestions(visibleLovsList);
                    // Suggestions are sorted by value, unlike the slot suggestions, which keep LOV
                    // order.
                    suggestions.sort((s1, s2) -> s1.getValue().compareTo(s2.getValue()));
                    compilerContext.registerSuggestions(componentParameter, suggestions);

                    // Names listed in warnings exclude deprecated and internal values, but
                    // matching below uses the full list.
                    List<String> possibles = visibleLovsList.stream().map(s -> s.getName()).collect(Collectors.toList());

                    PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());

                    Group group = getMetametadata().getGroups().get(property.getGroupId());
                    String groupName = group != null ? group.getName() : property.getGroupName();
                    String validLovs = possibles.stream().collect(Collectors.joining("\n-"));

                    if (componentParameter.getData() instanceof APEXLangArrayDataType) {
                        APEXLangArrayDataType dataArray = (APEXLangArrayDataType) componentParameter.getData();
                        // Each array entry is checked on its own, so every unknown entry gets its
                        // own warning.
                        for (APEXLangDataType data : dataArray.getData()) {
                            String entry = data.getValue();
                            boolean lovFound = false;
                            for (LOVValue value : lovsList) {
                                if (value.getName().equals(entry)) {
                                    lovFound = true;
                                    break;
                                }
                            }
                            if (!lovFound) {
                                warnings.add(new APEXLangWarning(
                                        componentParameter.getLine(),
                                        componentParameter.getColumn(),
                                        "Invalid template option value : " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ") : " + entry + "\n"
                                                + "Valid values are : \n"
                                                + validLovs,
                                        componentParameter.getColumn(),
                                        entry,
                                        componentParameter.getRange().getStart(),
                                        componentParameter.getRange().getEnd(),
                                        componentParameter.getComponent().getFilename(),
                                        APEXLangWarning.WarningType.INVALID_LOV,
                                        suggestions));
                            }
                        }

                        // The first value of a group is allowed and each further one raises an
                        // error. For example, three options from group G produce two errors.
                        ArrayList<String> groupsUsed = new ArrayList<String>();
                        for (APEXLangDataType entry : dataArray.getData()) {
                            String templateGroupName = optionGroupsByValue.get(entry.getValue());
                            if (templateGroupName != null) {
                                if (!groupsUsed.contains(templateGroupName)) {
                                    groupsUsed.add(templateGroupName);
                                } else {
                                    // validLovs is overwritten only after all invalid-value
                                    // warnings are built, so those keep the full list. From here
                                    // on it lists just this group's options.
                                    validLovs = optionGroupsByValue.entrySet().stream()
                                            .filter(option -> templateGroupName.equals(option.getValue()))
                                            .map(Map.Entry::getKey)
                                            .collect(Collectors.joining("\n-"));
                                    errors.add(new APEXLangSyntaxError(
                                            componentParameter.getLine(),
                                            componentParameter.getColumn(),
                                            "Multiple values in the same group : " + groupName + " - "
                                                    + property.getName()
                                                    + " ("
                                                    + propertyType.getDataType()
                                                    + ") : "
                                                    + entry
                                                    + "\nFor the template option group : " + templateGroupName
                                                    + "\nChoose only one value from : \n"
                                                    + validLovs,
                                            componentParameter.getColumn(),
                                            entry.getValue(),
                                            componentParameter.getRange().getStart(),
                                            componentParameter.getRange().getEnd(),
                                            componentParameter.getComponent().getFilename(),
                                            APEXLangSyntaxError.ErrorType.MAXIMUM_COMPONENTS_ERROR,
                                            suggestions));
                                }
                            }
                        }
                    } else {
                        boolean lovFound = false;
                        for (LOVValue value : lovsList) {
                            // A scalar value is compared by the data's string form against LOV
                            // names.
                            if (value.getName().equals(componentParameter.getData().toString())) {
                                lovFound = true;
                                break;
                            }
                        }
                        if (!lovFound) {
                            warnings.add(new APEXLangWarning(
                                    componentParameter.getLine(),
                                    componentParameter.getColumn(),
                                    "Invalid template option value : " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ") : " + componentParameter.getValue() + "\n"
                                            + "Valid values are : \n"
                                            + validLovs,
                                    componentParameter.getColumn(),
                                    componentParameter.getValue(),
                                    componentParameter.getRange().getStart(),
                                    componentParameter.getRange().getEnd(),
                                    componentParameter.getComponent().getFilename(),
                                    APEXLangWarning.WarningType.INVALID_LOV,
                                    suggestions));
                        }
                    }
                }
            }
        }
    }

    private boolean hasThemeLovValidationContext(APEXLangCompilerContext compilerContext) {
        if (compilerContext == null) {
            return false;
        }

        // Any component found in the workspace lookup under id "1000" is enough context. Otherwise
        // only a non-blank central theme app id counts.
        Map<String, Component> workspaceApps = compilerContext.getComponentsFromWorkspace("1000");
        if (workspaceApps != null && !workspaceApps.isEmpty()) {
            return true;
        }

        return compilerContext.getCentralThemeAppId() != null && !compilerContext.getCentralThemeAppId().isBlank();
    }

    /**
     * Resolves without the per-page parameter map or the cache.
     */
    private LinkedHashMap<String, java.util.List<LOVValue>> resolveThemeSlotLovs(Component component,
            ComponentParameter componentParameter,
            APEXLangCompilerContext compilerContext,
            Set<String> deprecatedStaticValues,
            List<Component> parsedComponents) {
        return resolveThemeSlotLovs(component,
                componentParameter,
                compilerContext,
                deprecatedStaticValues,
                parsedComponents,
                null,
                null);
    }

    private LinkedHashMap<String, java.util.List<LOVValue>> resolveThemeSlotLovs(Component component,
            ComponentParameter componentParameter,
            APEXLangCompilerContext compilerContext,
            Set<String> deprecatedStaticValues,
            List<Component> parsedComponents,
            Map<Component, Map<String, ComponentParameter>> slotTargetParametersByPage,
            Map<SlotLovCacheKey, LinkedHashMap<String, java.util.List<LOVValue>>> slotLovCache) {
        ComponentType.Parents[] slotParents = componentParameter.getComponentProperty().getLov().getParents();
        ComponentParameter parentRegionParameter = APEXLangCompilerUtils.getFirstVisibleParentParameter(component, slotParents, metametadata);
        String currentSlotValue = componentParameter.getData() != null ? componentParameter.getData().toString() : componentParameter.getValue();
        // A plugin lookup needs both a parent region and a value that isPluginSlotValue accepts.
        boolean pluginLookup = parentRegionParameter != null && isPluginSlotValue(currentSlotValue);
        String slotComponentTypeId = componentParameter.getProperty().getLov() != null
                ? componentParameter.getProperty().getLov().getComponentTypeId()
                : null;
        String slotScopeComponentTypeId = componentParameter.getComponentProperty().getLov().getScopeComponentTypeId();
        Map<String, ComponentParameter> slotTargetParametersByType = getSlotTargetTypeParameters(component,
                componentParameter,
                parsedComponents,
                slotTargetParametersByPage);
        Component pageComponent = component != null
                ? APEXLangCompilerUtils.findAncestorComponent(component, getMetametadata().getMapping().getPage().getComponentTypeId())
                : null;
        // A key is built only when a cache map is passed in; the five-argument overload passes
        // null and resolves every time. The key carries every input that picks the resolution
        // branch below, so a hit returns what a fresh resolution would.
        SlotLovCacheKey cacheKey = slotLovCache != null
                ? SlotLovCacheKey.create(component,
                componentParameter,
                parentRegionParameter,
                pluginLookup,
                slotScopeComponentTypeId,
                pageComponent,
                slotTargetParametersByType)
                : null;
        // The cached map is handed out as the same instance on every hit, so it must be treated as
        // read-only. The slot check only reads it, and getSlotLovValuesForComponent and
        // appendStaticSlotFallback build new lists from it.
        if (cacheKey != null) {
            LinkedHashMap<String, java.util.List<LOVValue>> cachedSlotLovs = slotLovCache.get(cacheKey);
            if (cachedSlotLovs != null) {
                return cachedSlotLovs;
            }
        }

        LinkedHashMap<String, java.util.List<LOVValue>> resolvedSlotLovs;
        // Precedence is scoped slots first, then the first visible parent region, then the page
        // template. A component whose own type is the scope type never looks at its region.
        if (slotScopeComponentTypeId != null && slotScopeComponentTypeId.equals(component.getTypeId())) {
            resolvedSlotLovs = getScopedSlots(component, componentParameter, slotComponentTypeId, slotTargetParametersByType);
        } else if (parentRegionParameter != null) {
            resolvedSlotLovs = getRegionSlots(component,
                    componentParameter,
                    parentRegionParameter,
                    compilerContext,
                    pluginLookup,
                    parsedComponents,
                    slotTargetParametersByType);
        } else {
            resolvedSlotLovs = getPageTemplateSlots(component, componentParameter, compilerContext, slotTargetParametersByType);
        }

        if (cacheKey != null) {
            slotLovCache.put(cacheKey, resolvedSlotLovs);
        }
        return resolvedSlotLovs;
    }

    /**
     * Key and value offsets come from KEY_VALUE_REGEX groups 1 and 2. If the token text does not
     * match, both fall back to the parameter start.
     */
    private ComponentParameter createSourceComponentParameter(Component component,
            RawParameter rawParameter,
            APEXLangDataType data,
            boolean implicitGroup,
            Property property,
            Boolean pluginParameter,
            ComponentType.ComponentProperty componentProperty,
            boolean isMultilineFile) {
        String tokenString = rawParameter.getToken().getText();
        Matcher matcher = KEY_VALUE_REGEX.matcher(tokenString);
        int keyEndOffset = 0;
        int valueStartOffset = 0;
        if (matcher.matches()) {
            keyEndOffset = matcher.end(1);
            valueStartOffset = matcher.start(2);
        }

        return new ComponentParameter(component,
                data,
                rawParameter.getStart(),
                rawParameter.getStart() + keyEndOffset,
                rawParameter.getStart() + valueStartOffset,
                rawParameter.getEnd() + 1,
                rawParameter.getLine(),
                rawParameter.getColumn(),
                true,
                implicitGroup,
                property,
                pluginParameter.booleanValue(),
                false,
                componentProperty,
                isMultilineFile);
    }

    private List<LOVValue> appendStaticSlotFallback(ComponentParameter slotParameter,
                                                    List<LOVValue> slotValues,
                                                    Set<String> deprecatedStaticValues) {
        // Copy, so the list passed in, which may be cached, is left unchanged.
        List<LOVValue> combinedValues = new ArrayList<>(slotValues);

        Mapping.StaticSlot[] staticSlots = getMetametadata().getMapping().getTheme().getSlots().getStaticSlots();
        if (staticSlots != null) {
            for (Mapping.StaticSlot staticSlot : staticSlots) {
                if (matchesStaticSlotFilter(slotParameter, staticSlot)) {
                    boolean inserted = APEXLangCompilerUtils.addLovValue(combinedValues,
                            staticSlot.getApexlangName(),
                            staticSlot.getValue(),
                            staticSlot.isDeprecated());
                    // A deprecated static slot is recorded only when addLovValue actually inserted
                    // it. An entry already present from the theme is not marked deprecated because
                    // of a static duplicate.
                    if (inserted) {
                        if (staticSlot.isDeprecated()) {
                            if (staticSlot.getValue() != null) {
                                deprecatedStaticValues.add(staticSlot.getValue());
                            }
                            if (staticSlot.getApexlangName() != null) {
                                deprecatedStaticValues.add(staticSlot.getApexlangName());
                            }
                        }
                    }
                }
            }
        }

        return combinedValues;
    }

    /**
     * Flattens the per-type map into one list for the component, keeping first-seen order.
     */
    private List<LOVValue> getSlotLovValuesForComponent(Map<String, List<LOVValue>> slotLovsByType, Component component) {
        LinkedHashMap<String, LOVValue> lovValues = new LinkedHashMap<>();
        for (Map.Entry<String, List<LOVValue>> slotLovEntry : slotLovsByType.entrySet()) {
            // Only slot types this component can target contribute values. Values of other types
            // are reachable only through findMatchingSlotValueInAnyType.
            if (!matchesComponentSlotType(component, slotLovEntry.getKey())) {
                continue;
            }
            for (LOVValue lovValue : slotLovEntry.getValue()) {
                // Deduplicates on name plus R with the first occurrence kept, in the type map's
                // order. The same name with two different R values stays twice.
                lovValues.putIfAbsent(lovValue.getName() + "\n" + lovValue.getR(), lovValue);
            }
        }
        return new ArrayList<>(lovValues.values());
    }

    /**
     * Returns the first match in map iteration order, or null for a null value or map.
     */
    private LOVValue findMatchingSlotValueInAnyType(String slotValue, Map<String, List<LOVValue>> slotLovsByType) {
        if (slotValue == null || slotLovsByType == null) {
            return null;
        }
        for (List<LOVValue> slotLovs : slotLovsByType.values()) {
            for (LOVValue lovValue : slotLovs) {
                if (slotValueMatches(slotValue, lovValue)) {
                    return lovValue;
                }
            }
        }
        return null;
    }

    private boolean shouldAppendStaticSlotFallback(Component component, ComponentParameter slotParameter) {
        // Missing inputs default to adding the static slots.
        if (component == null
                || slotParameter == null
                || slotParameter.getComponentProperty() == null
                || slotParameter.getComponentProperty().getLov() == null) {
            return true;
        }

        String slotScopeComponentTypeId = slotParameter.getComponentProperty().getLov().getScopeComponentTypeId();
        if (slotScopeComponentTypeId != null && slotScopeComponentTypeId.equals(component.getTypeId())) {
            return false;
        }

        ComponentType.Parents[] slotParents = slotParameter.getComponentProperty().getLov().getParents();
        ComponentParameter parentRegionParameter = APEXLangCompilerUtils.getFirstVisibleParentParameter(component, slotParents, metametadata);
        String currentSlotValue = slotParameter.getData() != null ? slotParameter.getData().toString() : slotParameter.getValue();
        boolean pluginLookup = parentRegionParameter != null && isPluginSlotValue(currentSlotValue);
        // Returns true when there is no parent region, or when there is one but the value is not a
        // plugin slot value.
        return parentRegionParameter == null || !pluginLookup;
    }

    /**
     * Returns an empty set for a null component or parameter map. Otherwise names come back in
     * parameter order, without duplicates.
     */
    private Set<String> getExplicitSlotTargetTypes(Component slotChildComponent) {
        LinkedHashSet<String> slotTargetTypes = new LinkedHashSet<>();
        if (slotChildComponent == null || slotChildComponent.getParameters() == null) {
            return slotTargetTypes;
        }

        for (Map.Entry<String, ComponentParameter> parameterEntry : slotChildComponent.getParameters().entrySet()) {
            ComponentParameter parameter = parameterEntry.getValue();
            // Falls back to looking up the property by parameter key when the parameter has none
            // attached.
            Property property = parameter.getProperty() != null
                    ? parameter.getProperty()
                    : metametadata.getProperties().get(parameterEntry.getKey());
            ComponentType.ComponentProperty componentProperty = parameter.getComponentProperty() != null
                    ? parameter.getComponentProperty()
                    : slotChildComponent.getComponentType() != null
                            ? slotChildComponent.getComponentType().getProperties().get(parameterEntry.getKey())
                            : null;
            // Prefers parsed data over the raw value. A parameter with neither is skipped below.
            String parameterValue = parameter.getData() != null ? parameter.getData().getValue() : parameter.getValue();
            String propertyName = property != null && property.getName() != null
                    ? property.getName()
                    : componentProperty != null ? componentProperty.getPropertyName() : null;
            String groupName = property != null && property.getGroupName() != null
                    ? property.getGroupName()
                    : componentProperty != null ? componentProperty.getGroupName() : null;
            if (propertyName == null || groupName == null || parameterValue == null) {
                continue;
            }
            // Boolean properties in the "supports" group name the slot target types a child accepts
            if (Boolean.parseBoolean(parameterValue) && "supports".equalsIgnoreCase(groupName)) {
                slotTargetTypes.add(propertyName);
            }
        }

        return slotTargetTypes;
    }

}
