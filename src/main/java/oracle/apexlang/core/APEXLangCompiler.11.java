package oracle.apexlang.core;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

    private Metametadata metametadata;
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;

    public record ReferenceAvailability(
            Map<String, Location> references,
            Set<String> filteredReferences
    ) {
        /**
         * Null collections become empty ones; the others are wrapped as unmodifiable views, not
         * copied, so later changes to the passed collections would still show through.
         */
        public ReferenceAvailability {
            references = references == null ? Collections.emptyMap() : Collections.unmodifiableMap(references);
            filteredReferences = filteredReferences == null ? Collections.emptySet() : Collections.unmodifiableSet(filteredReferences);
        }

        private static ReferenceAvailability of(Map<String, Location> reference, Set<String> filteredReferences) {
            return new ReferenceAvailability(reference, filteredReferences);
        }

        private static ReferenceAvailability empty() {
            return new ReferenceAvailability(Collections.emptyMap(), Collections.emptySet());
        }
    }

    /**
     * Scopes are searched in a fixed order and all results accumulate in one map and one
     * filtered-out set. Local scopes use the "@" prefix, central theme workspace scope "@/" +
     * appId + "/", and global page and central theme component scopes "@/".
     */
    ReferenceAvailability getAvailableReference(Component component, APEXLangCompilerContext compilerContext, ComponentType.LOVScope lovScope, String lovScopeComponentTypeId, String componentTypeId, ComponentType.DependingOn filter, ComponentType.Parents[] parents) {
        Map<String, Location> references = new HashMap<>();
        Set<String> filteredOut = new HashSet<>();

        // Get the current Application.
        Map<String, Component> referenceAppFromWorkspace = compilerContext.getComponentsFromWorkspace("1000");
        // Takes the first entry only; app is null when the map is empty, and the app-dependent
        // lookups below are skipped then.
        Component app = referenceAppFromWorkspace.size() > 0 ? referenceAppFromWorkspace.values().iterator().next() : null;

        if (lovScopeComponentTypeId != null) {
            List<Component> ancestorChain = APEXLangCompilerUtils.findAncestorChain(component, lovScopeComponentTypeId);

            for (Component ancestor : ancestorChain) {
                Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(ancestor, componentTypeId);

                addComponentToAvailableReference(referenceFromScope, "@", component, filter, null, references, filteredOut);
            }

            // Also check the component scope of the closest matching ancestor.
            Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, lovScopeComponentTypeId);
            if (ancestor != null) {
                Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(ancestor, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, null, references, filteredOut);
            }
        }

        if (ComponentType.LOVScope.WORKSPACE.equals(lovScope)) {
            // Check central themes workspace scope components:
            for (Map.Entry<String, Map<String, Map<String, Component>>> centralThemeComponentEntry : getPluginsLoader().getCentralThemesWorkspaceScopeMap().entrySet()) {
                String appId = centralThemeComponentEntry.getKey();
                if (centralThemeComponentEntry.getValue().get(componentTypeId) != null) {
                    Map<String, Component> referenceFromScope = centralThemeComponentEntry.getValue().get(componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@/" + appId + "/", component, filter, null, references, filteredOut);
                }
            }

            // add elements from workspace scope
            addComponentToAvailableReference(compilerContext.getComponentsFromWorkspace(componentTypeId), "@", component, filter, null, references, filteredOut);

            // Add elements from app scope
            if (app != null) {
                Map<String, Component> referenceFromApp = compilerContext.getComponentsFromComponentScope(app, componentTypeId);
                addComponentToAvailableReference(referenceFromApp, "@", component, filter, null, references, filteredOut);
            }
        }

        if (ComponentType.LOVScope.PAGE.equals(lovScope) || ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
            // Check page scope components from current page
            Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, metametadata.getMapping().getPage().getPageId().getComponentTypeId());
            // Only proceeds when the found ancestor is really of the page type.
            if (ancestor != null && ancestor.getTypeId().equals(metametadata.getMapping().getPage().getPageId().getComponentTypeId())) {
                Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(ancestor, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, null, references, filteredOut);
            }
        }

        if (ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
            // Check page scope components from global page
            Map<String, Component> pagesMap = compilerContext.getComponentsFromComponentScope(app, metametadata.getMapping().getPage().getPageId().getComponentTypeId());
            // The global page is looked up by its value converted to a string key, e.g. 0 becomes
            // "0".
            Component globalPageComponent = pagesMap.get("" + compilerContext.getGlobalPage());
            if (globalPageComponent != null) {
                Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(globalPageComponent, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, null, references, filteredOut);
            }
        }

        String themeComponentTypeId = metametadata.getMapping().getTheme().getCentral().getComponentTypeId();
        if (ComponentType.LOVScope.THEME.equals(lovScope) && app != null) {
            // Check component scope components within current theme
            Map<String, Component> referenceFromWorkspace = compilerContext.getComponentsFromComponentScope(app, themeComponentTypeId);
            Component currentTheme = referenceFromWorkspace.get(compilerContext.getCurrentTheme());
            if (currentTheme != null) {
                // The central theme id is read from the theme's central-theme parameter; it is
                // null when that parameter is absent, and the central lookup then finds nothing.
                String centralThemeId = currentTheme.getParameters().get(metametadata.getMapping().getTheme().getCentral().getPropertyId()) != null ?
                        currentTheme.getParameters().get(metametadata.getMapping().getTheme().getCentral().getPropertyId()).getValue() : null;
                Map<String, Map<String, Component>> centralThemeComponentMap = getPluginsLoader().getCentralThemesWorkspaceScopeMap().get(centralThemeId);
                if (centralThemeComponentMap != null) {
                    Map<String, Component> externalIdComponentMap = centralThemeComponentMap.get(themeComponentTypeId);
                    if (externalIdComponentMap != null && externalIdComponentMap.size() > 0) {
                        // Only the first theme component registered for the central theme is used
                        // to reach its component scope.
                        Component themeComponent = externalIdComponentMap.values().iterator().next();
                        Map<String, Map<String, Component>> compTypeExternalIdComponentMap = getPluginsLoader().getCentralThemesComponentScopeMap().get(centralThemeId).get(themeComponent);
                        if (compTypeExternalIdComponentMap != null) {
                            if (compTypeExternalIdComponentMap.get(componentTypeId) != null) {
                                Map<String, Component> referenceFromScope = compTypeExternalIdComponentMap.get(componentTypeId);
                                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, centralThemeId, references, filteredOut);
                            }
                        }
                    }
                }
            }
            // The current theme's own component scope is searched in addition to its central
            // theme.
            if (referenceFromWorkspace.get(compilerContext.getCurrentTheme()) != null) {
                Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(currentTheme, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, null, references, filteredOut);
            }
        }

        if (ComponentType.LOVScope.PARENT_PROPERTY.equals(lovScope) && parents != null) {
            for (ComponentType.Parents par : parents) {
                Component parent = null;
                // A Parents entry without a type id refers to the component itself; otherwise only
                // the direct parent is used, and only when its type matches.
                if (par.getComponentTypeId() == null) {
                    parent = component;
                } else if (component.getParent() != null && par.getComponentTypeId().equals(component.getParent().getTypeId())) {
                    parent = component.getParent();
                }

                if (parent != null) {
                    ComponentParameter parentProperty = null;
                    // The property id takes precedence; the plugin attribute static id is used
                    // only when the parent's plugin name matches.
                    if (par.getPropertyId() != null) {
                        parentProperty = (ComponentParameter)parent.getParameters().get(par.getPropertyId());
                    } else if (par.getPluginName() != null && par.getPluginAttributeStaticId() != null && par.getPluginName().equals(parent.getPluginName())) {
                        parentProperty = (ComponentParameter)parent.getParameters().get(par.getPluginAttributeStaticId());
                    }

                    // Only a property holding a resolved reference contributes; the referenced
                    // component's scope is then searched.
                    if (parentProperty != null && (parentProperty.getData() instanceof APEXLangReferenceDataType)) {
                        Component parentPropertyReference = ((APEXLangReferenceDataType)parentProperty.getData()).getReferencedComponent();
                        if (parentPropertyReference != null) {
                            Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(parentPropertyReference, componentTypeId);
                            addComponentToAvailableReference(referenceFromScope, "@", component, filter, null, references, filteredOut);
                        }
                    }
                }
            }
        }

        // This runs for every LOV scope whenever the component sits inside a theme, adding the
        // base theme's scope and the theme's own scope.
        Component currentTheme = APEXLangCompilerUtils.findAncestorComponent(component, themeComponentTypeId);
        if (currentTheme != null && currentTheme.getTypeId().equals(themeComponentTypeId)) {
            // Always check in the base theme for more theme-scope components
            String baseThemeAppId = null;
            baseThemeAppId = currentTheme.getParameters().get(metametadata.getMapping().getTheme().getCentral().getPropertyId()) != null ?
                    currentTheme.getParameters().get(metametadata.getMapping().getTheme().getCentral().getPropertyId()).getValue() : null;
            // Without a central-theme id, only the theme's own scope below is searched.
            if (baseThemeAppId != null) {
                Map<String, Map<String, Component>> externalIdComponentMap = getPluginsLoader().getCentralThemesWorkspaceScopeMap().get(baseThemeAppId);
                if (externalIdComponentMap != null && externalIdComponentMap.get(themeComponentTypeId) != null) {
                    if (getPluginsLoader().getCentralThemesComponentScopeMap().get(baseThemeAppId) != null) {
                        Component themeComponent = externalIdComponentMap.get(themeComponentTypeId).values().iterator().next();
                        Map<String, Map<String, Component>> compTypeExternalIdComponentMap = getPluginsLoader().getCentralThemesComponentScopeMap().get(baseThemeAppId).get(themeComponent);
                        if (compTypeExternalIdComponentMap != null) {
                            if (compTypeExternalIdComponentMap.get(componentTypeId) != null) {
                                Map<String, Component> referenceFromScope = compTypeExternalIdComponentMap.get(componentTypeId);
                                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, baseThemeAppId, references, filteredOut);
                            }
                        }
                    }
                }
            }

            Map<String, Component> referenceFromScope = compilerContext.getComponentsFromComponentScope(currentTheme, componentTypeId);
            addComponentToAvailableReference(referenceFromScope, "@", component, filter, null, references, filteredOut);
        }

        return ReferenceAvailability.of(references, filteredOut);
    }

    /**
     * This method removes parameters from a component if they are not visible anymore according to
     * the "dependingOn" rule.
     * @param componentsParameters The list of components to be processed
     */
    void checkPropertyVisibleComponentParameters(List<Component> componentsParameters) {
        for (Component currentComponent : componentsParameters) {
            // Keys are collected first and removed afterwards so the parameter map is not modified
            // while its entry set is being iterated.
            Set<String> componentPropertyToBeDeleted = new HashSet<>();
            for(Map.Entry<String, ComponentParameter> currentParameter : currentComponent.getParameters().entrySet()) {
                ComponentType.ComponentProperty componentProperty = metametadata.getComponentTypes().get(currentComponent.getTypeId()).getProperties().get(currentParameter.getKey());
                boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currentComponent, componentProperty.getDependingOn(), metametadata);
                if (!propertyVisible) {
                    componentPropertyToBeDeleted.add(currentParameter.getKey());
                }
            }

            // Delete parameter if not visible anymore
            for(String deletedPropertyKey : componentPropertyToBeDeleted) {
                currentComponent.getParameters().remove(deletedPropertyKey);
            }
        }
    }

    /**
     * Add default values for required parameters recursively
     * @param componentParameters The parsed components to be processed
     * @param errors A list of errors that will be filled if not able to add defaults correctly
     * @param compilerContext The compiler context to be able to add suggestions
     */
    void addDefaultValues(List<Component> componentParameters, List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext) {
        // Any APEXLangException stops the remaining components and is reported as one error with
        // zeroed position fields.
        try {
            for(Component currentComponent : componentParameters) {
                // For the top-level component, plugin defaults are applied inside the property
                // loop; the flag below guarantees they run once even when the type has no
                // defaultable properties.
                Set<String> componentPropertyIds = getDefaultablePropertyIds(currentComponent.getTypeId());
                boolean pluginDefaultsApplied = false;
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueForRequiredApiParameter(currentComponent, componentPropertyId);
                    addDefaultValueRecursiveForDependsOn(currentComponent, componentPropertyId, false, currentComponent.getTypeId(), compilerContext);
                    addDefaultValuesForPlugin(currentComponent, compilerContext);
                    pluginDefaultsApplied = true;
                }
                // Ensure plugin defaults are applied even if there is no defaultable property
                if (!pluginDefaultsApplied) {
                    addDefaultValuesForPlugin(currentComponent, compilerContext);
                }

                // Related components are handled only two levels deep, and only through the
                // dependingOn path; the required-API-parameter default is not applied to them, and
                // their plugin defaults are added before their property defaults.
                for (Component oneToOneComponent : currentComponent.getRelatedComponentsFound()) {
                    addDefaultValuesForPlugin(oneToOneComponent, compilerContext);
                    componentPropertyIds = getDefaultablePropertyIds(oneToOneComponent.getTypeId());
                    for (String componentPropertyId : componentPropertyIds) {
                        addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId(), compilerContext);
                    }

                    for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                        addDefaultValuesForPlugin(oneToOneToOneComponent, compilerContext);
                        componentPropertyIds = getDefaultablePropertyIds(oneToOneToOneComponent.getTypeId());
                        for (String componentPropertyId : componentPropertyIds) {
                            addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId(), compilerContext);
                        }
                    }
                }
            }
        } catch (APEXLangException e) {
            errors.add(new APEXLangSyntaxError(0, 0, "Failed to add default values: " + e.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.ADDING_DEFAULTS_ERROR, null));
        }
    }

    /**
     * Walks a nested condition tree; only leaf conditions (those without sub-conditions) lead to a
     * default, always as a non-custom attribute. A null rule does nothing.
     */
    void addDefaultValueRecursiveDependingOnConditions(Component component, ComponentType.DependingOn dependingOn, APEXLangCompilerContext compilerContext) {
        if (dependingOn == null) {
            return;
        }
        if (dependingOn.getConditions() != null) {
            for (ComponentType.DependingOn dependingOnConditions : dependingOn.getConditions()) {
                addDefaultValueRecursiveDependingOnConditions(component, dependingOnConditions, compilerContext);
            }
        } else {
            addDefaultValueRecursiveForDependsOn(component, dependingOn.getPropertyId(), false, dependingOn.getComponentTypeId(), compilerContext);
        }
    }

    void addDefaultValueRecursiveForDependsOn(Component component, String parameterId, boolean customAttribute, String componentTypeId, APEXLangCompilerContext compilerContext) {
        ComponentType componentType = null;
        ComponentParameter parameter;
        Component currComponent = component;
        // An existing value always wins; defaults are only added for missing parameters.
        parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) {
            // Parameter already present, abort search.
            return;
        }

        Component componentCursor;
        componentCursor = APEXLangCompilerUtils.findAncestorComponent(component, componentTypeId); // Raw component of interest
        // Climbs from the ancestor of the requested type to the nearest component that still has a
        // raw component; the cursor is null when no such component exists, and the raw-parameter
        // checks below are then skipped.
        while (componentCursor != null && componentCursor.getRawComponent() == null) {
            componentCursor = componentCursor.getParent();
        }

        /**
         * Find ComponentProperty declaration to determine group, property name and dependingOn, which could be maybe in a plugin.
         */
        ComponentType.ComponentProperty componentProperty = null;
        Property property = null;
        // For a custom attribute the declaration comes from the plugin's custom attributes matched
        // by static id; with no match, both stay null and the method returns before adding
        // anything.
        if (customAttribute) {
            for (ComponentPlugin.CustomAttribute customAttributeLocal : currComponent.getComponentPlugin().getCustomAttributes(currComponent)) {
                if (customAttributeLocal.getStaticId().equals(parameterId)) {
                    componentProperty = customAttributeLocal.getComponentProperty();
                    property = customAttributeLocal.getProperty();
                    break;
                }
            }
        } else {
            componentProperty = component.getComponentType().getProperties().get(parameterId);
            property = metametadata.getProperties().get(parameterId);
        }

        /**
         * If there's a corresponding "RawParameter", skip the default value.
         */
        if (componentProperty != null && componentCursor != null && componentCursor.getRawComponent() != null) {
            // If the group (if any) this parameter becomes part of exposes a custom parametrisation for this parameter, abort.
            if (componentCursor.getRawComponent().findPendingParameter(componentProperty.getGroupName(), componentProperty.getPropertyName()) != null) {
                return;
            }
            // If the core group is involved (ComponentType default group), abort if a core group parametrisation is found.
            if (componentProperty.getGroupId() != null && componentProperty.getGroupId().equals(componentCursor.getComponentType().getDefaultGroupId())) {
                if (componentCursor.getRawComponent().findPendingParameter(null, componentProperty.getPropertyName()) != null) {
                    return;
                }
            }
        }

        String currentComponentTypeId = componentType == null ? currComponent.getTypeId() : componentTypeId;
        // When the requested type differs from the component's own type, the parent chain is
        // walked to the first ancestor of that type, and the default is written there instead; if
        // none is found, componentType stays null and the method returns below.
        if (!currComponent.getTypeId().equals(currentComponentTypeId)) {
            Component componentCursorInternal = currComponent;
            while (componentCursorInternal.getParent() != null) {
                componentCursorInternal = componentCursorInternal.getParent();
                if (componentCursorInternal.getTypeId().equals(currentComponentTypeId)) {
                    componentType = metametadata.getComponentTypes().get(componentCursorInternal.getTypeId());
                    currComponent = componentCursorInternal;
                    break;
                }
            }
        } else {
            // Retrieve component type properties
            componentType = metametadata.getComponentTypes().get(currentComponentTypeId);
        }
        // Checked again because currComponent may now be an ancestor rather than the original
        // component, and that ancestor may already hold the parameter.
        parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) {
            // Parameter already present, abort search.
            return;
        }

        if (componentType == null) {
            return;
        }
        if (property == null) {
            return;
        }
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());


        if (componentProperty == null) return;

        // If *any* of the values is deprecated, the property is no longer required:
        if ((property.getDeprecatedValues() != null) && (property.getDeprecatedValues().length > 0)) {
            componentProperty.setIsRequired(false);
        }

        boolean propertyIsRequired = component.isPropertyRequired(parameterId, customAttribute, metametadata);
        if (propertyIsRequired && componentProperty.getDefaultValue() != null) {
            // No default is added while raw parameters tied to the dependingOn rule are still
            // pending, so source-given values are not pre-empted.
            if (!APEXLangCompilerUtils.hasPendingRawParameters(componentCursor, componentProperty.getDependingOn(), metametadata)) {
                if (componentProperty.getDependingOn() != null) {
                    // Defaults are first added for every property this one depends on, so that the
                    // visibility check below sees those values; without this a hidden default
                    // could keep this property invisible and leave it unset.
                    for (ComponentType.DependingOn dependingOn : componentProperty.getDependingOn().getConditions()) {
                        if (dependingOn.getPropertyId() != null) {
                            addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPropertyId(), customAttribute, dependingOn.getComponentTypeId(), compilerContext);
                        } else if (dependingOn.getPluginAttributeStaticId() != null) {
                            addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPluginAttributeStaticId(), customAttribute, dependingOn.getComponentTypeId(), compilerContext);
                        } else {
                            addDefaultValueRecursiveDependingOnConditions(currComponent, dependingOn, compilerContext);
                        }
                    }
                }

                boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currComponent, componentProperty.getDependingOn(), metametadata);

                if (propertyVisible) {
                    String yesValue = property.getYesValue();
                    // An empty or missing yes/no value on the property falls back to the property
                    // type's default.
                    if (yesValue == null || yesValue.equals("")) {
                        yesValue = propertyType.getDefaultYesValue();
                    }
                    String noValue = property.getNoValue();
                    if (noValue == null || noValue.equals("")) {
                        noValue = propertyType.getDefaultNoValue();
                    }

                    List<APEXLangSuggestion> suggestions = null;
                    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                    String dataType = apiParameter == null ? null : apiParameter.getDataType();
                    String value = componentProperty.getDefaultValue();
                    List<String> lovPlsqlValueList = new ArrayList<>();
                    String multivalueDelimiter = property.getMultiValueDelimiter();
                    if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(propertyType.getDataType())) {
                        // The stored default is compared with the yes value: with yes value "Y", a
                        // default of "Y" becomes "true" and any other default becomes "false".
                        value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
                        suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
                    } else if ((property.getLov() != null) && (LOV.LOVType.STATIC.equals(property.getLov().getType()))) {
                        String[] splittedValues = {value};
                        if (multivalueDelimiter != null) {
                            // String.split treats the delimiter as a regular expression. With
                            // delimiter ":" and default "A:B", each part is matched against the
                            // LOV return values; e.g. matches named "First" and "Second" give
                            // "First\nSecond". Parts with no matching LOV entry are dropped.
                            splittedValues = value.split(multivalueDelimiter);
                        }
                        for (String val : splittedValues) {
                            for (LOVValue lovValue : property.getLov().getValues()) {
                                if ((val != null) && (val.equals(lovValue.getR()))) {
                                    lovPlsqlValueList.add(lovValue.getName());
                                    break;
                                }
                            }
                        }
                        value = String.join("\n", lovPlsqlValueList);
                    } else {
                        if (multivalueDelimiter != null) {
                            // Without a static LOV, multiple values are only re-joined with
                            // newlines, e.g. "a:b" with delimiter ":" becomes "a\nb".
                            value = String.join("\n", value.split(multivalueDelimiter));
                        }
                    }

                    Integer maxDataLength = property == null ? null : property.getMaxLen();
                    APEXLangDataType data = APEXLangDataTypeFactory.createDataType(
                            value, propertyType.getDataType(), yesValue, noValue, dataType, multivalueDelimiter != null, false, multivalueDelimiter,
                            componentProperty.getApiExpression(), 0, metametadata, maxDataLength);
                    // A null compiler context or plugins loader passes null plugin data and a
                    // non-internal workspace to the resolver.
                    if ((property.getLov() != null) && (LOV.LOVType.STATIC.equals(property.getLov().getType()))) {
                        // Resolve nested values of static LOVs explicitly.
                        APEXLangLovResolver.resolveNestedLov(property, data, metametadata, compilerContext != null ? compilerContext.getPluginSet() : null, pluginsLoader != null ? pluginsLoader.getNativePlugins() : null, compilerContext != null ? compilerContext.isInternalWorkspace() : false);
                    }
                    // The generated parameter has no source text of its own, so it takes the
                    // owning component's range, line and column.
                    ComponentParameter componentParameter = new ComponentParameter(currComponent, data,
                            currComponent.getRange().getStart(),
                            currComponent.getRange().getEnd(),
                            currComponent.getRange().getStart(),
                            currComponent.getRange().getEnd(),
                            currComponent.getLine(),
                            currComponent.getColumn(),
                            false, true,
                            property, customAttribute, false, componentProperty);
                    currComponent.addParameter(parameterId, componentParameter);
                    // Suggestions are only set for boolean properties ("true" and "false"); for
                    // all other types null is registered.
                    compilerContext.registerSuggestions(componentParameter, suggestions);
                }
            }
        }
    }

}
