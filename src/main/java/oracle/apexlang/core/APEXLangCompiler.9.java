package oracle.apexlang.core;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
    private Metametadata metametadata;
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
    private Map<String, List<ComponentType>> componentTypeGeneaolgy;

    /**
     * Resolves one parsed parameter to a property of this component, of a related component found
     * one or two levels away, or of a plugin custom attribute, then validates it and stores it on
     * the component that owns it. Returning true means the parameter is consumed: either stored or
     * reported into errors, or only logged when ignoreErrors is set. Returning false leaves it
     * unresolved with no error, so it can be retried once more of the file has been parsed.
     */
    private boolean addParameterIntoComponent(Component component, RawParameter rawParameter, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, boolean finalPass, boolean ignoreErrors, APEXLangCompilerContext compilerContext, boolean gettingContext, List<Component> parsedComponents) {
        List<PropertyCandidate> candidates = new ArrayList<>();
        String componentTypeId = component.getTypeId();
        ComponentType componentType = metametadata.getComponentTypes().get(componentTypeId);
        if (componentType == null) {
            LOGGER.warning("Something is wrong with metametadata!");
            return false;
        }
        // implicitGroup is true only when no group was written and the component type's default
        // group exists. Without a default group, groupName becomes "", so only attributes with
        // that same group name can match.
        boolean implicitGroup = false;
        String groupName = rawParameter.getGroupName();
        if (groupName == null) {
            Group defaultGroup = metametadata.getGroups().get(componentType.getDefaultGroupId());
            groupName = defaultGroup != null ? defaultGroup.getName() : "";
            implicitGroup = defaultGroup != null;
        }
        addStaticPropertyCandidates(candidates, component, rawParameter.getKey(), groupName, true);
        // Add all custom attributes at the specific level this property was found on
        ComponentPlugin componentPlugin = component.getComponentPlugin();
        if (componentPlugin != null) {
            for (ComponentPlugin.CustomAttribute customAttribute : componentPlugin.getCustomAttributes(component)) {
                if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                    ComponentType.ComponentProperty customProperty = componentPlugin.getComponentPropertyFromCustomAttribute(customAttribute);
                    candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(), customProperty, true, component));
                }
            }
        }
        // Related components are searched only when nothing matched on the component itself, so a
        // property on the component always shadows a related one with the same key and group.
        if (candidates.size() == 0) {
            // Check L1
            for (Component currComponent : component.getRelatedComponentsFound()) {
                addStaticPropertyCandidates(candidates, currComponent, rawParameter.getKey(), groupName, false);
                // Add all custom attributes at the specific level this property was found on
                ComponentPlugin oneToOneComponentPlugin = currComponent.getComponentPlugin();
                if (oneToOneComponentPlugin != null) {
                    for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(currComponent)) {
                        if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                            ComponentType.ComponentProperty customProperty = oneToOneComponentPlugin.getComponentPropertyFromCustomAttribute(customAttribute);
                            candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(), customProperty, true, currComponent));
                        }
                    }
                }
                // Check L2
                for (Component oneToOneComponent : currComponent.getRelatedComponentsFound()) {
                    addStaticPropertyCandidates(candidates, oneToOneComponent, rawParameter.getKey(), groupName, false);
                    // Add all custom attributes at the specific level this property was found on
                    if (oneToOneComponentPlugin != null) {
                        for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(oneToOneComponent)) {
                            if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                                ComponentType.ComponentProperty customProperty = oneToOneComponentPlugin.getComponentPropertyFromCustomAttribute(customAttribute);
                                candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(), customProperty, true, oneToOneComponent));
                            }
                        }
                    }
                }
            }
        }
        if (candidates.size() == 0) {
            // If the file is not done parsing, then most likely the offending property exists at a deeper level and is not yet available
            // so we have to delay reporting the error to avoid a false negative
            if (finalPass) {
                if (ignoreErrors) {
                    LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular() + " it has an invalid property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                    return true;
                } else {
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                    return true;
                }
            } else {
                return false;
            }
        }
        Property property = null;
        String propertyId = "";
        ComponentType.ComponentProperty componentProperty = null;
        Boolean pluginParameter = false;
        Component currComponent = null;
        boolean isMultilineFile = false;
        List<PropertyCandidate> candidatesVisible = new ArrayList<>();
        // A candidate counts only if its dependency rule holds on the component it would be
        // assigned to. Exactly one visible candidate is accepted. With none or several, the
        // parameter is deferred before the final pass and reported as invalid on the final pass.
        if (candidates.size() > 0) {
            for (PropertyCandidate candidateProperty : candidates) {
                if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(candidateProperty.getComponentToAssignProperty(), candidateProperty.getComponentProperty().getDependingOn(), metametadata)) {
                    candidatesVisible.add(candidateProperty);
                }
            }
        }
        if (candidatesVisible.size() == 1) { // In scenarios where more than 1 candidate could be found but the other options are invisible, this block will take the visible one
            propertyId = candidatesVisible.get(0).getPropertyKey();
            property = candidatesVisible.get(0).getProperty();
            componentProperty = candidatesVisible.get(0).getComponentProperty();
            pluginParameter = candidatesVisible.get(0).isPluginProperty();
            currComponent = candidatesVisible.get(0).getComponentToAssignProperty();
            isMultilineFile = candidatesVisible.get(0).isMultilineFile();
        } else if (candidates.size() > 0 && !finalPass) { // If the file is not done parsing, then most likely the offending property exists at a deeper level and is not yet available
            // so we have to delay reporting the error to avoid a false negative
            return false;
        }
        if (property == null) {
            if (ignoreErrors) {
                LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular() + " it has an invalid property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                return true;
            } else {
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                return true;
            }
        }
        // Look for duplicated external identifiers
        if (propertyId.equals(componentType.getIdentifierPropertyId()) && currComponent != null) {
            ComponentParameter existingIdentifierParameter = currComponent.getParameters().get(propertyId);
            if (existingIdentifierParameter != null && Boolean.TRUE.equals(existingIdentifierParameter.isExternalIdentifier())) {
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                return true;
            }
        }
        if (isStructuralParentProperty(currComponent, propertyId)) {
            errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
            return true;
        }
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        List<APEXLangSuggestion> suggestions = null;
        // Boolean properties always offer true/false. The LOV branches below replace these
        // suggestions.
        if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(propertyType.getDataType())) {
            suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
        }
        APEXLangDataType data = null;
        try {
            validatePropertySupportedInWorkspace(property, currComponent, pluginParameter, compilerContext);
            String multivalueDelimiter = property.getMultiValueDelimiter();
            if (multivalueDelimiter == null) {
                multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
            }
            String value = rawParameter.getValue();
            data = rawParameter.createDataType(property, componentProperty, metametadata);
            String plsqlData = null;
            // Arrays need a delimiter, taken from the property or else from its property type's
            // default. For example, [a, b] on a property with neither is an error.
            if (rawParameter.isArray() && multivalueDelimiter == null) {
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Property: " + rawParameter.getKey() + ", does not support Arrays", rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                return true;
            }
            // An unmatched static or events LOV value adds an error, but processing continues and
            // the parameter is still stored.
            if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {

                APEXLangLovResolver.LovResolution lovResolution = APEXLangLovResolver.resolveNestedLov(property, data, metametadata,
                        compilerContext != null ? compilerContext.getPluginSet() : null,
                        pluginsLoader != null ? pluginsLoader.getNativePlugins() : null,
                        compilerContext != null ? compilerContext.isInternalWorkspace() : false);
                suggestions = lovResolution == null ? new ArrayList<>() : new ArrayList<>(lovResolution.suggestions());
                if (lovResolution != null && !lovResolution.matched()) {
                    addLovNotFoundError(property, rawParameter, filename, errors, ignoreErrors, suggestions);
                }
            }
            // PLUGINS LOV handling is skipped while only gathering context. The first LOV parent
            // names a property on an ancestor whose value narrows the plugin types to look up.
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.PLUGINS && !gettingContext) {
                String parentPropertyId = (componentProperty != null && componentProperty.getLov() != null && componentProperty.getLov().getParents() != null) ? componentProperty.getLov().getParents()[0].getPropertyId() : null;
                String parentComponentTypeId = parentPropertyId != null ? componentProperty.getLov().getParents()[0].getComponentTypeId() : null;
                Component cursor = component;
                while (parentComponentTypeId != null && cursor != null && cursor.getTypeId() != parentComponentTypeId) {
                    cursor = cursor.getParent();
                }
                // No ancestor of the parent's component type exists yet, so resolution is
                // deferred.
                if (cursor == null) {
                    return false;
                }
                String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
                Set<String> supportedTemplateComponents = Set.of(component.getComponentType().getPlugin().getSupportedTemplateComponents() != null? component.getComponentType().getPlugin().getSupportedTemplateComponents() : new String[]{});
                String pluginTypePropertyValue = null;
                if (parentPropertyId != null && cursor.getParameters().get(parentPropertyId) != null) {
                    pluginTypePropertyValue = cursor.getParameters().get(parentPropertyId).getValue();
                }
                if (pluginTypePropertyValue != null) {
                    pluginTypes = new String[]{pluginTypePropertyValue};
                }
                // The parent property is configured but not set yet, so the plugin cannot be
                // chosen. The parameter is deferred.
                if (parentPropertyId != null && pluginTypePropertyValue == null) {
                    return false;
                }
                String pluginName = data instanceof APEXLangStringDataType ? ((APEXLangStringDataType) data).getValue() : value;
                String labelPropertyId = metametadata.getPlugins().getLabelPropertyId();
                String helpTextPropertyId = metametadata.getPlugins().getHelpTextPropertyId();
                suggestions = new ArrayList<>();
                Map<String, Component> pluginsFound = new HashMap<>();
                Map<String, Boolean> nativePluginMap = new HashMap<>();
                Map<String, Boolean> centralThemeMap = new HashMap<>();
                Map<String, String> pluginTypeMap = new HashMap<>();
                // Each plugin type collects candidates from three sources in this order: central
                // theme plugins, the plugin set, then native plugins. All four maps share one key.
                // A later source overwrites an earlier entry with the same key, and for a key
                // found under several types the last type wins in pluginTypeMap.
                if (pluginTypes != null) {
                    for (String pt : pluginTypes) {
                        // compilerContext is dereferenced without a check here, so this branch
                        // requires a non-null context.
                        String appId = compilerContext.getCentralThemeAppId();
                        if (appId != null && pluginsLoader != null && pluginsLoader.getCentralThemePluginTypesMapPerAppId() != null && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId) != null) {
                            String themeId = "";
                            // Only the first theme key returned by the map's iterator is used for
                            // the central theme app.
                            if (pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).keySet().size() > 0) {
                                themeId = pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).keySet().iterator().next();
                            }
                            Map<String, Component> centralThemePlugins = pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId).get(pt);
                            if (centralThemePlugins != null) {
                                for (String centralTheme : centralThemePlugins.keySet()) {
                                    String key = "themeTemplateComponent/" + centralTheme;
                                    ComponentParameter themeTemplateComponentTypeParameter = centralThemePlugins.get(centralTheme).getParameters().get(metametadata.getPlugins().getTemplateComponentTypePropertyId());
                                    if (themeTemplateComponentTypeParameter != null) {
                                        boolean typeFound = isValidTemplatePlugin(supportedTemplateComponents, themeTemplateComponentTypeParameter);
                                        if (!typeFound) {
                                            continue;
                                        }
                                    }
                                    pluginsFound.put(key, centralThemePlugins.get(centralTheme));
                                    centralThemeMap.put(key, true);
                                    nativePluginMap.put(key, false);
                                    pluginTypeMap.put(key, pt);
                                }
                            }
                        }
                        // When the build ID starts with this prefix, plugin-set and native plugins
                        // must also support this component type.
                        boolean twentySixTwoHack = metametadata.getBuildID().startsWith("26.2.0");
                        for (Component currComponentPluginChildren : compilerContext.getPluginSet()) {
                            if (currComponentPluginChildren.getTypeId().equals(metametadata.getPlugins().getComponentTypeId())) {
                                ComponentParameter typePropertyId = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId());
                                if (typePropertyId == null) {
                                    continue;
                                }
                                String pluginTypeFound = typePropertyId.getValue();
                                if (pt.equals(pluginTypeFound) && (!twentySixTwoHack || ComponentPlugin.supportsComponentType(currComponentPluginChildren, component.getComponentType(), metametadata.getPlugins().getComponentTypePropertyIds()))) {
                                    boolean isTemplateComponent = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()) != null && "TEMPLATE COMPONENT".equals(currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()).getValue());
                                    ComponentParameter themePropertyParameter = (ComponentParameter) currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getThemePropertyId());
                                    boolean themeTemplate = themePropertyParameter != null;
                                    if (themeTemplate) {
                                        String themePropertyValue = themePropertyParameter.getValue();
                                        // A leading "@" on the theme value is dropped before
                                        // comparing it to the current theme. Theme-bound plugins
                                        // are skipped when there is no current theme or it
                                        // differs.
                                        if (themePropertyValue.indexOf("@") == 0) {
                                            themePropertyValue = themePropertyValue.substring(1);
                                        }
                                        if (compilerContext.getCurrentTheme() == null || !(compilerContext.getCurrentTheme().equals(themePropertyValue))) {
                                            continue;
                                        }
                                    }
                                    // Template plugins that declare a template component type must
                                    // be in this component's supported list. Those that declare
                                    // none are kept.
                                    if (themeTemplate || isTemplateComponent) {
                                        ComponentParameter themeTemplateComponentTypeParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTemplateComponentTypePropertyId());
                                        if (themeTemplateComponentTypeParameter != null) {
                                            boolean typeFound = isValidTemplatePlugin(supportedTemplateComponents, themeTemplateComponentTypeParameter);
                                            if (!typeFound) {
                                                continue;
                                            }
                                        }
                                    }
                                    String prefix = themeTemplate ? "themeTemplateComponent/" : (isTemplateComponent ? "appTemplateComponent/" : "plugin/");
                                    ComponentParameter externalIdComponentParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getApexLangNamePropertyId());
                                    String externalIdentifier = externalIdComponentParameter != null ? externalIdComponentParameter.getValue() : null;
                                    // Without an APEXlang name no key can be built, so the plugin
                                    // cannot be offered or matched.
                                    if (externalIdentifier == null) {
                                        continue;
                                    }
                                    String key = prefix + externalIdentifier;
                                    pluginsFound.put(key, currComponentPluginChildren);
                                    nativePluginMap.put(key, false);
                                    centralThemeMap.put(key, false);
                                    pluginTypeMap.put(key, pt);
                                }
                            }
                        }
                        if (pluginsLoader != null && pluginsLoader.getPluginTypesMap().get(pt) != null) {
                            for (String key : pluginsLoader.getPluginTypesMap().get(pt).keySet()) {
                                Component nativePlugin = pluginsLoader.getPluginTypesMap().get(pt).get(key);
                                if (twentySixTwoHack && !ComponentPlugin.supportsComponentType(nativePlugin, component.getComponentType(), metametadata.getPlugins().getComponentTypePropertyIds())) {
                                    continue;
                                }
                                pluginsFound.put(key, nativePlugin);
                                centralThemeMap.put(key, false);
                                nativePluginMap.put(key, true);
                                pluginTypeMap.put(key, pt);
                            }
                        }
                    }
                }
                Map<String, String> pluginNameMap = null;
                Map<String, String> pluginHelpTextMap = null;
                // Labels and help text are stored under "en". The maps are rebuilt per entry.
                for (Map.Entry<String, Component> entry : pluginsFound.entrySet()) {
                    // each suggestion only carries its own plugin's label and help text
                    pluginNameMap = null;
                    pluginHelpTextMap = null;
                    ComponentParameter labelPropertyParam = entry.getValue().getParameters().get(labelPropertyId);
                    ComponentParameter helpTextPropertyParam = entry.getValue().getParameters().get(helpTextPropertyId);
                    if (labelPropertyParam != null && labelPropertyParam.getValue() != null) {
                        pluginNameMap = new HashMap<>();
                        pluginNameMap.put("en", labelPropertyParam.getValue());
                    }
                    if (helpTextPropertyParam != null && helpTextPropertyParam.getValue() != null) {
                        pluginHelpTextMap = new HashMap<>();
                        pluginHelpTextMap.put("en", helpTextPropertyParam.getValue());
                    }
                    suggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, entry.getKey(), pluginNameMap, pluginHelpTextMap, null));
                }
                // Sorting gives a fixed suggestion order, since HashMap iteration order is
                // unspecified.
                suggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
                // The written name must equal a full key, including its prefix, such as "plugin/"
                // plus the plugin's APEXlang name.
                Component componentFound = pluginsFound.get(pluginName);
                if (componentFound != null) {
                    // A plugin already loaded in the context is reused. Otherwise a new one is
                    // created and persisted so later parameters share it. Defaults are applied
                    // only after the plugin is attached.
                    ComponentPlugin newComponentPlugin = compilerContext.loadComponentPlugin(pluginName, component.getComponentType().getPlugin());
                    if (newComponentPlugin == null) {
                        newComponentPlugin = new ComponentPlugin(componentFound, component.getComponentType().getPlugin(), pluginTypeMap.get(pluginName), metametadata, nativePluginMap.get(pluginName), centralThemeMap.get(pluginName), pluginName);
                        compilerContext.persistComponentPlugin(newComponentPlugin, component.getComponentType().getPlugin());
                    }
                    component.setComponentPlugin(newComponentPlugin);
                    addDefaltToCurrentComponent(component, compilerContext);
                    addDefaultValuesForPlugin(component, compilerContext);
                }
                if (component.getComponentType().getPlugin() == null || component.getComponentType().getPlugin().getPropertyId() == propertyId) {
                    throw new APEXLangException("invalid plugin type");
                }
                // If no plugin was attached, the error lists every valid key and carries the
                // sorted suggestions.
                ComponentPlugin pluginFound = component.getComponentPlugin();
                if (pluginFound == null) {
                    String validPlugins = "Valid plugins are: \n";
                    if (pluginsFound != null) {
                        for (String validPluginName : pluginsFound.keySet()) {
                            validPlugins = validPlugins + validPluginName + "\n";
                        }
                    }
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Plugin not found for " + componentType.getName().getSingular() + " component: " + value + "\n" + validPlugins, rawParameter.getStart(), "", rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND, suggestions));
                } else {
                    // The stored value becomes the plugin's name rather than the written key.
                    // Array data gets the name split on newlines.
                    plsqlData = pluginFound.getName();
                }
            }
            if (plsqlData != null) {
                if (data instanceof APEXLangStringDataType) {
                    ((APEXLangStringDataType) data).setValue(plsqlData);
                } else if (data instanceof APEXLangArrayDataType) {
                    ((APEXLangArrayDataType) data).setValue(plsqlData.split("\n"));
                }
            }
            // The parameter is created before slot and reference handling because those steps
            // replace its data.
            ComponentParameter componentParameter = createSourceComponentParameter(currComponent, rawParameter, data, implicitGroup, property, pluginParameter, componentProperty, isMultilineFile);
            // Slot values are checked against the theme's slot LOVs, plus a static fallback when
            // required. No error is raised here when nothing matches.
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.SLOTS && getMetametadata() != null && getMetametadata().getMapping() != null && getMetametadata().getMapping().getTheme() != null && getMetametadata().getMapping().getTheme().getSlots() != null) {
                String currentSlotValue = componentParameter.getData() != null ? componentParameter.getData().toString() : componentParameter.getValue();
                Set<String> deprecatedStaticValues = new HashSet<>();
                LinkedHashMap<String, List<LOVValue>> slotLovsByType = resolveThemeSlotLovs(component, componentParameter, compilerContext, deprecatedStaticValues, parsedComponents);
                List<LOVValue> lovsList = getSlotLovValuesForComponent(slotLovsByType, component);
                if (shouldAppendStaticSlotFallback(component, componentParameter)) {
                    lovsList = appendStaticSlotFallback(componentParameter, lovsList, deprecatedStaticValues);
                }
                suggestions = APEXLangCompilerUtils.buildVisibleLovSuggestions(lovsList);
                LOVValue matchedSlotValue = lovsList.stream().filter(localValue -> slotValueMatches(currentSlotValue, localValue)).findFirst().orElse(null);
                boolean lovFound = matchedSlotValue != null;
                // If the value is not in this component's list, a match in any slot type is still
                // used, so the stored value is always that LOV entry's R value when one exists.
                LOVValue normalizedSlotValue = lovFound ? matchedSlotValue : findMatchingSlotValueInAnyType(currentSlotValue, slotLovsByType);
                if (normalizedSlotValue != null && normalizedSlotValue.getR() != null && componentParameter.getData() instanceof APEXLangStringDataType stringData) {
                    stringData.setValue(normalizedSlotValue.getR());
                }
            }
            // COMPONENT LOV values are references. "!" negates only when the LOV supports it. A
            // value without "@" must match the LOV's static values, "@/" starts an absolute
            // reference that may name an app, and "@" starts a scoped reference.
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT && !gettingContext) {
                try {
                    if (data instanceof APEXLangStringDataType) {
                        suggestions = new ArrayList<>();
                        APEXLangStringDataType stringData = (APEXLangStringDataType) data;
                        String ref = stringData.getValue();
                        boolean notFlag = false;
                        boolean supportsNotFlag = false;
                        if (property.getLov().isNotSupported()) {
                            supportsNotFlag = true;
                            if (ref.startsWith("!")) {
                                notFlag = true;
                                ref = ref.substring(1);
                            }
                        }
                        ReferenceAvailability referenceAvailability = getReferenceAvailability(property, componentProperty, component, compilerContext);
                        APEXLangStringDataType staticComponentLovData = null;
                        APEXLangLovResolver.LovResolution staticComponentLovResolution = null;
                        // Resolving against static values may normalise spacing and case in
                        // staticComponentLovData, and that normalised value is the one stored
                        // below.
                        if (property.getLov().getValues() != null) {
                            // for static values LOV we have to make some adjustments to the
                            // data value to homogenize it with the static LOV values
                            // cleaning/spaces/case etc
                            if (!ref.startsWith("@")) {
                                staticComponentLovData = new APEXLangStringDataType(ref, stringData.getOutputType(), componentProperty.getApiExpression());
                            }
                            staticComponentLovResolution = APEXLangLovResolver.resolveNestedLov(property, staticComponentLovData, metametadata,
                                    compilerContext != null ? compilerContext.getPluginSet() : null,
                                    pluginsLoader != null ? pluginsLoader.getNativePlugins() : null,
                                    compilerContext != null ? compilerContext.isInternalWorkspace() : false);
                            if (staticComponentLovResolution != null) {
                                suggestions.addAll(staticComponentLovResolution.suggestions());
                            }
                        }
                        if (referenceAvailability != null) {
                            suggestions.addAll(APEXLangSuggestion.fromStrings(referenceAvailability.references().keySet(), APEXLangSuggestion.SuggestionType.VALUE));
                        }
                        // Suggestions are registered before resolving so they remain available
                        // when resolution throws.
                        if (suggestions.size() > 0) {
                            compilerContext.registerSuggestions(componentParameter, suggestions);
                        }
                        // If the LOV type allows for static values, then try to use it before checking for a reference
                        ComponentType refCompType = metametadata.getComponentTypes().get(property.getLov().getComponentTypeId());
                        if (!ref.startsWith("@") && property.getLov().getValues() != null) {
                            // Before the final pass an unmatched static value is deferred. On the
                            // final pass it becomes an error.
                            if (staticComponentLovResolution == null || !staticComponentLovResolution.matched() || staticComponentLovData == null) {
                                if (finalPass) {
                                    throw new APEXLangException("Value not found: " + ref);
                                }
                                return false;
                            }
                            stringData.setValue(staticComponentLovData.getValue());
                            stringData.setSupportsNotFlag(supportsNotFlag);
                            componentParameter.setData(new APEXLangReferenceDataType(stringData.getValue(), null, "", stringData, null, supportsNotFlag, notFlag, componentProperty.getApiExpression(), false));
                            // If it doesnt then validate the reference
                        } else if (ref.startsWith("@/")) {
                            // refAppId uses the string "null", not Java null, to mean no app is
                            // named, so every test below compares against that string.
                            String refAppId = "null";
                            String refValue = ref.substring(2);
                            if (componentProperty.getLov() != null && componentProperty.getLov().getHierarchyComponentTypeIds() != null) {
                                List<String> refParts = ParsingUtil.parseReference(refValue);
                                String[] hierarchyIdentifiers = refParts.toArray(new String[refParts.size()]);
                                // When the first hierarchy type is "1000", the first segment is
                                // the app id. For example, "123/a/b" gives refAppId "123" and
                                // refValue "a/b".
                                if (componentProperty.getLov().getHierarchyComponentTypeIds().length > 0 && "1000".equals(componentProperty.getLov().getHierarchyComponentTypeIds()[0])) {
                                    refAppId = hierarchyIdentifiers[0];
                                    refValue = String.join("/", Arrays.copyOfRange(hierarchyIdentifiers, 1, hierarchyIdentifiers.length));
                                }
                            } else {
                                if (LOV.LOVType.COMPONENT.equals(property.getLov().getType()) && "1000".equals(property.getLov().getComponentTypeId())) {
                                    refAppId = refValue;
                                }
                            }
                            if (!"null".equals(refAppId)) {
                                if (refAppId.isEmpty()) {
                                    throw new APEXLangException("Reference not found: " + ref + " invalid identifier");
                                }
                                // The app id must parse as a number. For example, "12x" and "" are
                                // both rejected.
                                try {
                                    // only checks that the identifier is numeric
                                    new BigDecimal(refAppId);
                                } catch (NumberFormatException nfe) {
                                    throw new APEXLangException("Reference not found: " + ref + " invalid identifier");
                                }
                            }
                            boolean subscribedCentralTheme = false;
                            // pluginsLoader is dereferenced without a check whenever an app id is
                            // present.
                            if (!"null".equals(refAppId) && pluginsLoader.hasCentralTheme(refAppId)) {
                                subscribedCentralTheme = true;
                            }
                            // For component we verify that it exists and get the unique reference to bind later on
                            if (!"null".equals(refAppId) && !subscribedCentralTheme) {
                                if (LOV.LOVType.COMPONENT.equals(property.getLov().getType()) && "1000".equals(property.getLov().getComponentTypeId())) {
                                    componentParameter.setData(new APEXLangSubscriptionReferenceDataType(refValue, refAppId, component, createReferenceBindVariables(refCompType), createReferenceBindVariableHierarchy(componentTypeGeneaolgy.get(property.getLov().getComponentTypeId())), componentProperty.getApiExpression(), stringData, supportsNotFlag, notFlag));
                                } else {
                                    String plsqlValue = resolvePlSQLValue(refValue, refCompType, componentProperty.getLov() != null ? componentProperty.getLov().getHierarchyComponentTypeIds() : null);
                                    componentParameter.setData(new APEXLangSubscriptionReferenceDataType(plsqlValue, refAppId, null, createReferenceBindVariables(refCompType), createReferenceBindVariableHierarchy(componentTypeGeneaolgy.get(property.getLov().getComponentTypeId())), componentProperty.getApiExpression(), stringData, supportsNotFlag, notFlag));
                                }
                            } else {
                                if (refCompType == null) {
                                    throw new APEXLangException("Reference not found: " + ref + " invalid ComponentType");
                                }
                                // Without an app the short reference is expanded to its unique
                                // form. With a central theme app the key is "@/" plus the app id,
                                // "/" and the value as written.
                                String uniqueReference = "@/" + refCompType.buildStringReference(refValue, metametadata);
                                if (!refAppId.equals("null")) {
                                    uniqueReference = "@/" + refAppId + "/" + refValue;
                                }
                                Location referencedLocation = referenceAvailability.references().get(uniqueReference);
                                if (referencedLocation == null) {
                                    // On the final pass, a reference filtered out by conditions
                                    // gets a different message from one that does not exist.
                                    // Before the final pass it is deferred.
                                    if (finalPass) {
                                        if (referenceAvailability.filteredReferences().contains(uniqueReference)) {
                                            throw new APEXLangException("Conditions not met for reference: " + ref);
                                        }
                                        throw new APEXLangException("Reference not found: " + ref);
                                    }
                                    return false;
                                }
                                String centralThemeId = referencedLocation.getCentralThemeAppId();
                                boolean isGlobalPage = APEXLangCompilerUtils.onGlobalPage(compilerContext, referencedLocation.getComponent(), metametadata);
                                componentParameter.setData(new APEXLangReferenceDataType(refValue, referencedLocation.getComponent(), refAppId, stringData, centralThemeId, supportsNotFlag, notFlag, componentProperty.getApiExpression(), isGlobalPage));
                            }
                        } else {
                            if (refCompType == null) {
                                throw new APEXLangException("Reference not found: " + ref + " invalid ComponentType");
                            }
                            // for scoped ref we can have short or long references, transform shortref to long and keep long refs untouched
                            String refValue = ref.substring(1);
                            String uniqueReference = "@" + refCompType.buildStringReference(refValue, metametadata);
                            // In subscribed-theme scope no local lookup is made. The subscription
                            // reference carries the "null" app marker.
                            if (componentProperty.getLov() != null && ComponentType.LOVScope.SUBSCRIBED_THEME.equals(componentProperty.getLov().getScope())) {
                                componentParameter.setData(new APEXLangSubscriptionReferenceDataType(refValue, "null", null, createReferenceBindVariables(refCompType), createReferenceBindVariableHierarchy(componentTypeGeneaolgy.get(property.getLov().getComponentTypeId())), componentProperty.getApiExpression(), stringData, supportsNotFlag, notFlag));
                            } else {
                                Location referencedLocation = referenceAvailability.references().get(uniqueReference);
                                if (referencedLocation == null) {
                                    if (finalPass) {
                                        if (referenceAvailability.filteredReferences().contains(uniqueReference)) {
                                            throw new APEXLangException("Conditions not met for reference: " + ref);
                                        }
                                        // A reference that exists in the root component's tree but
                                        // is not reachable from here is reported as unmet
                                        // conditions, not as missing.
                                        if (isReferenceAvailableInRootComponentTree(component, property.getLov().getComponentTypeId(), uniqueReference)) {
                                            throw new APEXLangException("Conditions not met for reference: " + ref);
                                        }
                                        throw new APEXLangException("Reference not found: " + ref);
                                    }
                                    return false;
                                }
                                // Referenced components of types flagged includeIfReferenced are
                                // recorded in the context.
                                if (Boolean.TRUE.equals(referencedLocation.getComponent().getComponentType().getIncludeIfReferenced())) {
                                    compilerContext.addReferencedComponent(referencedLocation.getComponent());
                                }
                                componentParameter.setData(new APEXLangReferenceDataType(refValue, referencedLocation.getComponent(), "", stringData, null, supportsNotFlag, notFlag, componentProperty.getApiExpression(), false));
                            }
                        }
                    } else {
                        throw new APEXLangException("Invalid reference: " + value);
                    }
                } catch (APEXLangException e) {
                    errors.add(new APEXLangSyntaxError(componentParameter.getLine(), componentParameter.getColumn(), e.getMessage(), componentParameter.getRange().getStart(), "", componentParameter.getRange().getStart(), componentParameter.getRange().getEnd(), component.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                }
            }
            // When the property lists deprecated values, the parameter is stored only if its
            // value, or any element of an array, passes shouldShowValue. It is then stored with a
            // deprecation warning. Otherwise it is rejected and not stored.
            String[] showForValuesList = property.getDeprecatedValues();
            if (showForValuesList == null || showForValuesList.length == 0) {
                currComponent.addParameter(propertyId, componentParameter);
            } else {
                boolean isVisible = false;
                Set<String> showForValuesSet = new HashSet<>(Arrays.asList(showForValuesList));
                if (data instanceof APEXLangArrayDataType) {
                    for (APEXLangDataType currData : ((APEXLangArrayDataType) data).getData()) {
                        if (APEXLangCompilerUtils.shouldShowValue(showForValuesSet, currData.getValue())) {
                            isVisible = true;
                            break;
                        }
                    }
                } else {
                    isVisible = APEXLangCompilerUtils.shouldShowValue(showForValuesSet, data.getValue());
                }
                if (isVisible) {
                    warnings.add(APEXLangWarning.createPropertyDeprecationWarning(componentParameter, property.getName()));
                    currComponent.addParameter(propertyId, componentParameter);
                } else {
                    errors.add(new APEXLangSyntaxError(componentParameter.getLine(), componentParameter.getColumn(), "Property " + property.getName() + " is deprecated with a not allowed value.", componentParameter.getColumn(), property.getName(), componentParameter.getRange().getStart(), componentParameter.getRange().getEnd(), componentParameter.getComponent().getFilename(), APEXLangSyntaxError.ErrorType.DEPRECATED_PROPERTY_ERROR, null));
                }
            }
            compilerContext.registerSuggestions(componentParameter, suggestions);
            // Reference properties return here, so data.validate never runs for them.
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
                return true;
            } else {
                data.validate(property, propertyType, compilerContext, metametadata);
            }
        } catch (APEXLangValidationException e) {
            // The parameter stored above is removed so that an invalid value does not remain on
            // the component.
            ComponentParameter cp = currComponent.getParameters().remove(propertyId);
            // For a missing value, the suggestions cached at the parameter's start position
            // replace the local ones.
            if (cp != null && e.getErrorType() == APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE) {
                List<APEXLangSuggestion> cachedSuggestions = compilerContext.getSuggestions(filename, cp.getRange().getStart());
                if (cachedSuggestions != null) {
                    suggestions = cachedSuggestions;
                }
            }
            // Nested failures are each reported, using their own raw parameter when set. The outer
            // message is then not reported.
            if (e.getNestedValidationExceptions().size() > 0) {
                for (APEXLangValidationException error : e.getNestedValidationExceptions()) {
                    errors.add(APEXLangSyntaxError.buildError(error.getMessage(), error.getErrorType(), error.getRawParameter() != null ? error.getRawParameter() : rawParameter, filename, error.getSuggestions()));
                }
                return true;
            }
            errors.add(APEXLangSyntaxError.buildError(e.getMessage(), e.getErrorType(), rawParameter, filename, suggestions));
            return true;
        } catch (APEXLangException x) {
            // Any other compiler exception is reported as an invalid property on the raw
            // parameter.
            errors.add(APEXLangSyntaxError.buildError(x.getMessage(), APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, rawParameter, filename, suggestions));
            return true;
        }
        return true;
    }

    /**
     * Names that references can resolve to, mapped to their locations, plus names that exist but
     * were filtered out by conditions.
     */
    public record ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {
        public ReferenceAvailability {
            // Null inputs become empty collections, and non-null ones are wrapped read-only, so
            // callers can look up and test membership without null checks.
            references = references == null ? Collections.emptyMap() : Collections.unmodifiableMap(references);
            filteredReferences = filteredReferences == null ? Collections.emptySet() : Collections.unmodifiableSet(filteredReferences);
        }

        private static ReferenceAvailability of(Map<String, Location> references, Set<String> filteredReferences) {
            return new ReferenceAvailability(references, filteredReferences);
        }

        private static ReferenceAvailability empty() {
            return new ReferenceAvailability(Collections.emptyMap(), Collections.emptySet());
        }
    }
}
