package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

    private Metametadata metametadata;
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;

    /**
     * Adds a default parameter only when the component has none under this id and the API
     * parameter is marked required. The default comes from the component property's default value
     * and API expression.
     */
    void addDefaultValueForRequiredApiParameter(Component component, String componentPropertyId) throws APEXLangException {
        if (!component.getParameters().containsKey(componentPropertyId)) {
            ComponentType.ComponentProperty mmdComponentProp = metametadata.getComponentTypes().get(component.getTypeId())
                    .getProperties().get(componentPropertyId);
            ComponentType.ApiParameter mmdApiParameter = mmdComponentProp.getApiParameter();
            if (mmdApiParameter != null) {
                Boolean isApiParameterRequired = mmdApiParameter.getIsRequired();
                if (isApiParameterRequired != null && isApiParameterRequired &&
                        component.getParameters().get(componentPropertyId) == null) {
                    Property mmdProperty = (Property) this.metametadata.getProperties().get(componentPropertyId);
                    PropertyType mmdPropertyType = (PropertyType) this.metametadata.getPropertyTypes().get(mmdProperty.getType());
                    // A missing API data type is treated as "string".
                    String outputType = mmdApiParameter.getDataType() == null ? "string" : mmdApiParameter.getDataType();
                    Integer maxDataLength = mmdProperty == null ? null : mmdProperty.getMaxLen();
                    APEXLangDataType data = APEXLangDataTypeFactory.createDataType(mmdComponentProp.getDefaultValue(), mmdPropertyType.getDataType(),
                                    mmdProperty.getYesValue(), mmdProperty.getNoValue(), outputType, false, false,
                                    mmdProperty.getMultiValueDelimiter(), mmdComponentProp.getApiExpression(), 0, this.metametadata, maxDataLength);
                    // All positions are 0 because this parameter is generated, not parsed.
                    ComponentParameter newParam = new ComponentParameter(
                            component, data, 0, 0, 0, 0, 0, 0, false, false, mmdProperty, false, false, mmdComponentProp);
                    component.addParameter(componentPropertyId, newParam);
                }
            }
        }
    }

    private boolean isPropertySupportedInWorkspace(Property property, Component component, boolean pluginParameter,
                                                   APEXLangCompilerContext compilerContext) {
        // A null property counts as supported. Because of this, the validation below never calls
        // getName on a null property.
        return property == null ||
                !property.isInternal() || // Standard property
                pluginParameter || // Plugin property
                isPluginMetadataComponent(component) || // Plugin metadata component
                (compilerContext != null && compilerContext.isInternalWorkspace()); // Internal workspace

    }

    /**
     * Returns false for a null component or when the metadata has no plugins section.
     */
    private boolean isPluginMetadataComponent(Component component) {
        if(component != null && this.metametadata.getPlugins() != null) {
            Set<String> pluginComponentTypeIds = new HashSet<>();
            // The plugin type itself is always included. Each optional plugin sub-section adds its
            // type id only when present.
            pluginComponentTypeIds.add(this.metametadata.getPlugins().getComponentTypeId());
            if (this.metametadata.getPlugins().getStdAttributes() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getStdAttributes().getComponentTypeId());
            }
            if (this.metametadata.getPlugins().getCustomAttributeGroups() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getCustomAttributeGroups().getComponentTypeId());
            }
            if (this.metametadata.getPlugins().getCustomAttributes() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getCustomAttributes().getComponentTypeId());
            }
            if (this.metametadata.getPlugins().getSlots() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getSlots().getComponentTypeId());
            }
            if (this.metametadata.getPlugins().getActionTemplates() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getActionTemplates().getComponentTypeId());
            }
            if (this.metametadata.getPlugins().getActionPositions() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getActionPositions().getComponentTypeId());
            }
            if (this.metametadata.getPlugins().getEvents() != null) {
                pluginComponentTypeIds.add(this.metametadata.getPlugins().getEvents().getComponentTypeId());
            }
            return pluginComponentTypeIds.contains(component.getTypeId());
        }
        return false;
    }

    private void validatePropertySupportedInWorkspace(Property property, Component component, boolean pluginParameter,
                                                      APEXLangCompilerContext compilerContext) throws APEXLangValidationException {
        if(!isPropertySupportedInWorkspace(property, component, pluginParameter, compilerContext)) {
            throw new APEXLangValidationException("Property " + property.getName() + " is only supported for internal workspaces.");
        }
    }

    /**
     * childComponentParents is keyed by the parent's type id. Each inner map goes from a child
     * type id to the rule limiting how many such children it may have.
     */
    void checkChildComponents(List<Component> componentParameters, List<APEXLangSyntaxError> errors) {
        if (this.childComponentParents != null) {
            for (Component component : componentParameters) {
                for (Component relatedComponent : component.getAllRelatedComponents()) {
                    Map<String, ComponentType.Parent> possibleChildComponentTypeParents = this.childComponentParents.get(relatedComponent.getTypeId());
                    if (possibleChildComponentTypeParents != null) {
                        for (Map.Entry<String, ComponentType.Parent> entry : possibleChildComponentTypeParents.entrySet()) {
                            String childComponentType = entry.getKey();
                            ComponentType.Parent parent = entry.getValue();
                            Integer min = parent.getMinComponents();
                            Integer max = parent.getMaxComponents();
                            // Rules with neither a minimum nor a maximum are skipped, as are rules
                            // hidden by their depending-on condition.
                            if (min != null || max != null) {
                                boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(relatedComponent, parent.getDependingOn(), this.metametadata);
                                if (isVisible) {
                                    boolean isOneToOne = parent.isOneToOneRelation();
                                    String childComponentTypeName = this.getMetametadata().getComponentTypes().get(childComponentType).getName().getSingular();
                                    long count = 0;
                                    // One-to-one relations count related components found, not
                                    // entries in the children list.
                                    if (isOneToOne) {
                                        count = relatedComponent.getRelatedComponentsFound().stream().filter(c -> c.getTypeId().equals(childComponentType)).count();
                                    } else {
                                        count = relatedComponent.getChildrenList().stream().filter(c -> c.getTypeId().equals(childComponentType)).count();
                                    }
                                    // Both limits are inclusive. For example, min 1 with 0 found
                                    // is an error, while max 2 with 2 found is not.
                                    if (min != null && min > count) {
                                        errors.add(new APEXLangSyntaxError(relatedComponent,
                                                "Minimum number of children of type \"" + childComponentTypeName + "\" not reached.  Minimum " + min + ", found " + count + ".",
                                                APEXLangSyntaxError.ErrorType.MINIMUM_COMPONENTS_ERROR));
                                    }
                                    if (max != null && max < count) {
                                        errors.add(new APEXLangSyntaxError(relatedComponent,
                                                "Maximum number of children of type \"" + childComponentTypeName + "\" exceeded.  Maximum " + max + ", found " + count + ".",
                                                APEXLangSyntaxError.ErrorType.MAXIMUM_COMPONENTS_ERROR));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Presence is checked only by key. A parameter that exists passes whatever its value.
     */
    void checkRequiredAttributes(List<Component> componentParameters, List<APEXLangSyntaxError> errors) {
        for (Component component : componentParameters) {
            ComponentType componentType = getMetametadata().getComponentTypes().get(component.getTypeId());
            for(Map.Entry<String, ComponentType.ComponentProperty> entryProperty : componentType.getProperties().entrySet()) {
                String propertyId = entryProperty.getKey();
                ComponentType.ComponentProperty componentProperty = entryProperty.getValue();
                Property property = (Property) getMetametadata().getProperties().get(propertyId);
                PropertyType propertyType = (PropertyType) this.getMetametadata().getPropertyTypes().get(property.getType());
                Group group = getMetametadata().getGroups().get(property.getGroupId());
                // false marks a standard type property here. Plugin custom attributes below pass
                // true.
                boolean isRequired = component.isPropertyRequired(propertyId, false, this.metametadata);
                if(componentProperty != null && isRequired) {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, componentProperty.getDependingOn(), this.metametadata);
                    if (isVisible) {
                        ComponentParameter componentParameter = (ComponentParameter) component.getParameters().get(entryProperty.getKey());
                        if (componentParameter == null) {
                            // Gives a message such as "Missing required parameter (id): Group -
                            // Name (type)", placed at the component's range.
                            APEXLangMissingRequiredPropertyError error = new APEXLangMissingRequiredPropertyError(component.getLine(),
                                    component.getColumn(), "Missing required parameter (" + (String)entryProperty.getKey() + "): "
                                    + group.getName() + " - " + property.getName() + " (" + propertyType.getDataType().getValue() + ")",
                                    component.getRange().getStart(), "", component.getRange().getStart(), component.getRange().getEnd(),
                                    component.getFilename(), APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, null, property, propertyId);
                            errors.add(error);
                        }
                    }
                }
            }
            // Plugin custom attributes are checked on their own, keyed by static id, since they
            // are not among the type's properties.
            if (component.getComponentPlugin() != null && component.getComponentPlugin().getCustomAttributes(component) != null) {
                for (ComponentPlugin.CustomAttribute customAttribute : component.getComponentPlugin().getCustomAttributes(component)) {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            component, customAttribute.getComponentProperty().getDependingOn(), this.metametadata);
                    boolean isRequired = component.isPropertyRequired(customAttribute.getStaticId(), true, this.metametadata);
                    if (isVisible && isRequired) {
                        ComponentParameter componentParameter = (ComponentParameter) component.getParameters().get(customAttribute.getStaticId());
                        if (componentParameter == null) {
                            errors.add(new APEXLangSyntaxError(component.getLine(),
                                    component.getColumn(), "Missing required parameter: " + customAttribute.getGroupName() + " - " +
                                    customAttribute.getPropertyName(), component.getRange().getStart(), "",
                                    component.getRange().getStart(), component.getRange().getEnd(),
                                    component.getFilename(), APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only with non-empty deployment info. Bad keys and unknown properties give warnings,
     * while value or validation failures give errors.
     */
    private void injectDeploymentInfoOverrides(List<Component> parsedComponents, Map<String, DeploymentValue> deploymentInfo, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext) {
        if (deploymentInfo != null && !deploymentInfo.isEmpty()) {
            for (Map.Entry<String, DeploymentValue> entry : deploymentInfo.entrySet()) {
                // Keys must look like "componentTypeId:propertyId". Any other number of parts is
                // reported as a warning and skipped. Because split drops trailing empty strings,
                // "region:" counts as one part.
                String[] val = entry.getKey().split(":");
                if (val.length == 2) {
                    String componentTypeId = val[0];
                    String propertyId = val[1];

                    DeploymentValue deploymentValue = entry.getValue();

                    // The property must exist globally before any component is considered.
                    if (metametadata.getProperties().containsKey(propertyId)) {
                        Property property = metametadata.getProperties().get(propertyId);

                        for(Component component : parsedComponents) {
                            // A null result means this component's type does not declare the
                            // property at all, whatever the type id in the key.
                            ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
                            if(component.getTypeId().equals(componentTypeId) && componentProperty != null) {
                                if(componentProperty.getDeploymentFile() != null && componentProperty.getDeploymentFile().getIsChangable()) {
                                    ComponentParameter existingParam = (ComponentParameter)component.getParameters().get(propertyId);
                                    PropertyType propertyType = (PropertyType) getMetametadata().getPropertyTypes().get(property.getType());

                                    // An existing parameter keeps its source position and only has
                                    // its data replaced. A missing one is created with all
                                    // positions 0, since it does not come from a source file.
                                    if(existingParam != null) {
                                        try {
                                            APEXLangDataType overrideData = deploymentValue.getValue(property, propertyType, componentProperty);
                                            // The value is validated before it is stored, so a
                                            // failing override leaves any existing value as it
                                            // was.
                                            overrideData.validate(property, propertyType, compilerContext, metametadata);
                                            existingParam.setData(overrideData);
                                        } catch (APEXLangValidationException validationException) {
                                            // Override errors carry zero positions and an empty
                                            // file name because the value comes from deployment
                                            // info, not from a parsed file.
                                            errors.add(new APEXLangSyntaxError(0, 0, "Failed to validate deployment override update for property " + property.getName() + ": " + validationException.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        } catch (APEXLangException e) {
                                            errors.add(new APEXLangSyntaxError(0, 0, "Failed to create data type for deployment override update for property " + property.getName() + ": " + e.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        }
                                    } else {
                                        try {
                                            APEXLangDataType data = deploymentValue.getValue(property, propertyType, componentProperty);
                                            data.validate(property, propertyType, compilerContext, metametadata);
                                            ComponentParameter newParam = new ComponentParameter(
                                                    component, data, 0, 0, 0, 0, 0, 0, false, false, property, false, false, componentProperty);
                                            component.addParameter(propertyId, newParam);
                                        } catch(APEXLangValidationException validationException) {
                                            errors.add(new APEXLangSyntaxError(0, 0, "Failed to validate deployment override for property " + property.getName() + ": " + validationException.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        } catch(APEXLangException e) {
                                            errors.add(new APEXLangSyntaxError(0, 0, "Failed to create data type for deployment override for property " + property.getName() + ": " + e.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        }
                                    }
                                    // Only the first component of the named type whose property
                                    // allows deployment changes gets the override, because the
                                    // loop stops here. Later components of the same type keep
                                    // their values. The not-allowed branch below does not stop the
                                    // loop, so each blocked match adds its own warning.
                                    break;
                                } else {
                                    // This is reported for every matching component whose property
                                    // has no deployment file entry or is not marked changeable.
                                    warnings.add(new APEXLangWarning(0, 0, "Deployment override for property " + property.getName() + " for component " + component.getName() + " is not allowed.", 0, "", 0, 0, "", APEXLangWarning.WarningType.DEPLOYMENT_OVERRIDE_WARNING, null));
                                }
                            }
                        }

                    } else {
                        warnings.add(new APEXLangWarning(0, 0, "Property does not exist with ID " + propertyId, 0, "", 0, 0, "", APEXLangWarning.WarningType.DEPLOYMENT_OVERRIDE_WARNING, null));
                    }
                } else {
                    warnings.add(new APEXLangWarning(0, 0, "Deployment info key in unexpected format: " + entry.getKey(), 0, "", 0, 0, "", APEXLangWarning.WarningType.DEPLOYMENT_OVERRIDE_WARNING, null));
                }
            }

        }
    }

    /**
     * Keeps root-level components and every component of the plugin type, whatever its depth.
     */
    private Set<Component> buildPluginContextComponents(Collection<Component> parsedComponents) {
        String pluginComponentTypeId = this.metametadata.getPlugins().getComponentTypeId();

        Set<Component> pluginChildrenMap = new HashSet<>();
        //Keep root-level components and components of the plugin component type
        for (Component currComponent : parsedComponents) {
            if (currComponent.getParent() == null || pluginComponentTypeId.equals(currComponent.getTypeId())) {
                pluginChildrenMap.add(currComponent);
            }
        }
        return pluginChildrenMap;
    }

    /**
     * Public default: builds the reference map for a non-internal workspace.
     */
    public APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap) {
        return getCompilerContext(fileMap, true, false);
    }

    private APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap, boolean buildReferenceMap) {
        return getCompilerContext(fileMap, buildReferenceMap, false);
    }

    private APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap, boolean buildReferenceMap, boolean isInternal) {
        APEXLangCompilerContext compilerContext = new APEXLangCompilerContext();
        List<Component> parsedComponents = new ArrayList<>();
        List<APEXLangSyntaxError> errors = new ArrayList<>();

        String pluginComponentTypeId = this.metametadata.getPlugins().getComponentTypeId();
        String pluginComponentTypeFilePath = metametadata.getComponentTypes().get(pluginComponentTypeId).getFilePath();
        int indexPluginTypeExternalId = pluginComponentTypeFilePath.indexOf("#plugin_type#/#identifier2#");
        // This is the file path prefix before the plugin placeholders. If the placeholder is
        // missing or sits at index 0, the prefix is "", and startsWith("") is true for every file
        // name.
        String pluginsFile = indexPluginTypeExternalId > 0 ? pluginComponentTypeFilePath.substring(0, indexPluginTypeExternalId) : "";

        if(buildReferenceMap) {
            compilerContext.getFileMap().putAll(fileMap);
            // The flag passed here is always false, because this branch runs only when
            // buildReferenceMap is true.
            readFileMap(fileMap, compilerContext, "", errors, parsedComponents, new ArrayList<>(), !buildReferenceMap, new HashSet<>());
            addComponentsToReferencablesContext(parsedComponents, compilerContext);

            // A second, full compile of the whole file map runs here, only when at least one
            // plugin file is present. It produces the plugin components for the context, separate
            // from the plain read above.
            if(fileMap.keySet().stream().anyMatch(filename -> filename.startsWith(pluginsFile))) {
                APEXLangCompilationResult pluginAwareCompilationResult = this.compile(fileMap);
                compilerContext.setPluginsSet(buildPluginContextComponents(pluginAwareCompilationResult.getComponentsParameters()));
            }
            compilerContext.setInternalWorkspace(isInternal);
            return compilerContext;

        } else {
            //theme files start with the part of the theme file path before its identifier
            String themeComponentTypeFilePath = this.metametadata.getComponentTypes().get(this.metametadata.getMapping().getTheme().getComponentTypeId()).getFilePath();
            // Theme files share the part of the theme path before its first identifier
            // placeholder. As with plugins, a missing or leading placeholder gives "".
            int indexThemeTypeExternalId = themeComponentTypeFilePath.indexOf("#identifier1#");
            String themeFile = indexThemeTypeExternalId > 0 ? themeComponentTypeFilePath.substring(0, indexThemeTypeExternalId) : "";
            String applicationFile = "application" + APEXLangCompilerUtils.getFileNameExtension(this.metametadata);

            //Keep only plugin and theme files
            Map<String, APEXAppFile> pluginsOrThemeFileMap = fileMap.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(pluginsFile) || entry.getKey().startsWith(themeFile))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            //Include the application file when present
            if(fileMap.get(applicationFile) != null) {
                // The application file is added even though it matches neither prefix.
                pluginsOrThemeFileMap.put(applicationFile, fileMap.get(applicationFile));
            }

            // The internal flag is set before compiling so that this compile already sees it. In
            // the reference-map branch it is set only after the compiles.
            compilerContext.setInternalWorkspace(isInternal);
            APEXLangCompilationResult plugins = compile(pluginsOrThemeFileMap, compilerContext);
            compilerContext.setPluginsSet(buildPluginContextComponents(plugins.getComponentsParameters()));
            compilerContext.setCompilationResult(plugins);
        }
        return compilerContext;
    }

    //Holds application-level context data
    private static class AppCtxData {

        private String centralThemeAppId;
        private String currentThemeId;
        private String centralThemeThemeId;
        private Integer globalPage;
        private Float compatibilityMode;

        /**
         * Argument order differs from field order: the central theme theme id comes before the
         * current theme id. Callers must keep this order.
         */
        public AppCtxData(String centralThemeAppId, String centralThemeThemeId, String currentThemeId, Integer globalPage, Float compabilityMode) {
            this.centralThemeAppId = centralThemeAppId;
            this.centralThemeThemeId = centralThemeThemeId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
            this.compatibilityMode = compabilityMode;
        }

        public String getCentralThemeThemeId() {
            return centralThemeThemeId;
        }

        public String getCentralThemeAppId() {
            return centralThemeAppId;
        }

        public String getCurrentThemeId() {
            return currentThemeId;
        }

        public Integer getGlobalPage() {
            return globalPage;
        }

        public Float getCompatibilityMode() {
            return compatibilityMode;
        }
    }

    //Reads a property value from the component's pending raw parameters; returns an empty string if not found
    private String readPropertyFromRawComponent(String propertyId, Component component) {
        RawComponent rawComponent = component.getRawComponent();
        String valueToBeFound = null;
        if (rawComponent != null) {
            ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
            Property property = this.metametadata.getProperties().get(propertyId);
            // A component-level property name takes precedence over the common property name. With
            // neither, nothing is looked up and "" is returned.
            String propertyName = componentProperty != null && componentProperty.getPropertyName() != null ? componentProperty.getPropertyName() : property != null ? property.getName() : null;
            if (propertyName != null) {
                String componentGroupName = componentProperty != null ? componentProperty.getGroupName() : null; // get property group (static ID)
                // Lookup order: the component-specific group, then no group (only when the
                // property belongs to the type's default group), then the common property group,
                // and finally no group at all. The first hit wins.
                RawParameter rawParameter = rawComponent.findPendingParameter(componentGroupName, propertyName);

                // check type property in the default group (no group)
                if(rawParameter == null) {
                    if(componentProperty != null && componentProperty.getGroupId() != null && componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId())) {
                        rawParameter = rawComponent.findPendingParameter(null, propertyName);
                    }
                }

                // check common property group
                if(rawParameter == null) {
                    if (property != null && property.getGroupName() != null) {
                        rawParameter = rawComponent.findPendingParameter(property.getGroupName(), propertyName);
                    }
                }

                // fall back to the property name without a group
                if (rawParameter == null) {
                    rawParameter = rawComponent.findPendingParameter(null, propertyName);
                }
                if (rawParameter != null) {
                    valueToBeFound = rawParameter.getValue();
                }
            }
        }
        // Only one leading "@" is removed, so "@@x" becomes "@x".
        if (valueToBeFound != null && valueToBeFound.startsWith("@")) {
            valueToBeFound = valueToBeFound.substring(1);
        }
        // A missing parameter and an empty value both come back as "", so callers cannot tell them
        // apart.
        return (valueToBeFound == null) ? "" : valueToBeFound;
    }
}
