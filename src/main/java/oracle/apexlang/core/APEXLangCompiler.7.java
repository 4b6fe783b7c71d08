package oracle.apexlang.core;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

  private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

  // Component types whose unknown children are only logged as soft errors instead of becoming syntax errors.
  public static final Set<String> componentTypesIgnoreErrors = Set.of();

  private Metametadata metametadata;
  private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
  /**
   * Keyed by component type id and handed to each related component when it is built.
   */
  private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
  private Map<String, List<ComponentType>> componentTypeGeneaolgy;

  /**
   * This returns only components converted in this call. Components whose type is not yet known go
   * into the pending set, and unknown names are reported or logged.
   */
  private List<Component> convertRawComponentsToComponents(Collection<RawComponent> rawComponents, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, APEXLangCompilerContext compilerContext, Component parentFromDifferenteSourceFile, boolean gettingContext, Set<RawComponent> pendingRawComponent, List<Component> parsedComponents) {

    List<Component> parsedComponentsInternal = new ArrayList<Component>();
    Map<RawComponent, Component> componentLookUpMap = new HashMap<>();
    Component parsedComponent;

    for (RawComponent rawComponent : rawComponents) {
      RawComponent rawParent = rawComponent.getParent();
      Component parentComponent = parentFromDifferenteSourceFile;

      if (rawParent != null) {
        // Parents are found only through components converted earlier in this loop, so a parent
        // must come before its children in the collection. If the raw parent was skipped as not
        // found or pending, this yields null and the child is resolved with no parent, not with
        // the parent from the other source file.
        parentComponent = componentLookUpMap.get(rawParent);
      }

      ComponentFoundResult componentFound = findComponentForName(rawComponent, parentComponent);

      // A name with no candidate becomes a syntax error, unless the parent's type is in the ignore
      // set. In that case it is only logged and the component is dropped.
      if (componentFound.getNumberOfCandidates() == 0) {
        if ((parentComponent != null) && (componentTypesIgnoreErrors.contains(parentComponent.getTypeId()))) {
          LOGGER.warning("Error on: " + filename + " for component " + rawComponent.getComponentTypeName() + " (soft error): Not found children for " + parentComponent.getName() + " L" + rawComponent.getLine());
          continue;
        }

        // When there is no identifier range, the whole component span is used so the error still
        // points at source text.
        Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
        if (externalIdentifierRange == null) {
          externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
        }

        String message = "Component: " + rawComponent.getComponentTypeName() + " " + rawComponent.getExternalIdentifierValue() + " not found";
        APEXLangSyntaxError.ErrorType errorType = APEXLangSyntaxError.ErrorType.COMPONENT_NOT_FOUND;
        errors.add(new APEXLangSyntaxError(rawComponent.getLine(), rawComponent.getColumn(), message, externalIdentifierRange.getStart(), rawComponent.getExternalIdentifierValue(), externalIdentifierRange.getStart(), externalIdentifierRange.getEnd(), filename, errorType, null));
        continue;
      }

      // Components whose type cannot be resolved yet are kept pending for a later pass.
      if (componentFound.componentTypeId == null) {
        pendingRawComponent.add(rawComponent);
        continue;
      }

      final Boolean ignoreErrors = componentTypesIgnoreErrors.contains(componentFound.getComponentTypeId());

      ComponentType compType = metametadata.getComponentTypes().get(componentFound.getComponentTypeId());

      parsedComponent = createComponentFromRawComponent(rawComponent, componentFound.getComponentTypeId(), compType, parentComponent, compilerContext, ignoreErrors, warnings, errors, gettingContext, parsedComponents);
      // The parent chosen by the name lookup is used here, not the component mapped from the raw
      // parent.
      parsedComponent.setParent(componentFound.getParent());
      if (componentFound.getParent() != null) {
        componentFound.getParent().addChildren(parsedComponent);
      }

      // If the component type's plugin belongs to another component type,
      // look for that type among the ancestors and reuse its plugin.
      if (compType.getPlugin() != null && compType.getPlugin().getComponentTypeId() != null) {
        String requiredTypeId = compType.getPlugin().getComponentTypeId();
        Component ancestor = componentFound.getParent();
        // This stops at the nearest ancestor of the required type. If none exists, the component
        // gets no plugin from this block.
        while (ancestor != null) {
          if (!requiredTypeId.equals(ancestor.getTypeId())) ancestor = ancestor.getParent();
          else break;
        }
        if (ancestor != null) {
          ComponentPlugin componentPlugin = ancestor.getComponentPlugin();
          if (componentPlugin != null) {
            // A plugin already stored in the context for this name and plugin definition is
            // reused. Only on a miss is a new one built from the ancestor's plugin and persisted,
            // so later lookups get the same instance.
            ComponentPlugin newComponentPlugin = compilerContext.loadComponentPlugin(componentPlugin.getApexlangName(), compType.getPlugin());
            if (newComponentPlugin == null) {
              newComponentPlugin = new ComponentPlugin(componentPlugin.getPlugin(), compType.getPlugin(), componentPlugin.getPluginType(), metametadata, componentPlugin.isNativePlugin(), componentPlugin.isCentral(), componentPlugin.getApexlangName());
              compilerContext.persistComponentPlugin(newComponentPlugin, compType.getPlugin());
            }

            parsedComponent.setComponentPlugin(newComponentPlugin);
          }
        }
      }

      parsedComponentsInternal.add(parsedComponent);
      // The lookup entry is added only after a successful conversion, so children of skipped
      // components never find a parent here.
      componentLookUpMap.put(rawComponent, parsedComponent);

      addDefaltToCurrentComponent(parsedComponent, compilerContext);

      addComponentParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, parsedComponentsInternal, compilerContext, true, gettingContext);
    }

    return parsedComponentsInternal;
  }

  private void addDefaultValuesForPlugin(Component parsedComponent, APEXLangCompilerContext compilerContext) {
    ComponentPlugin plugin = parsedComponent.getComponentPlugin();
    if (plugin != null) {
      for (ComponentPlugin.CustomAttribute customAttribute : plugin.getCustomAttributes(parsedComponent)) {
        String propertyId = customAttribute.getStaticId();
        ComponentParameter parameterCustomAttribute = parsedComponent.getParameters().get(propertyId);
        boolean isRequired = parsedComponent.isPropertyRequired(propertyId, true, metametadata);
        // A default is added only for a required attribute that has no parameter yet and has a
        // non-null default value.
        if (parameterCustomAttribute == null && isRequired && customAttribute.getComponentProperty().getDefaultValue() != null) {
          // Only the attribute named by the first depends-on condition gets its default filled in
          // first. Other conditions are left as they are.
          if ((customAttribute.getComponentProperty().getDependingOn() != null) && (customAttribute.getComponentProperty().getDependingOn().getConditions() != null) && (customAttribute.getComponentProperty().getDependingOn().getConditions().length > 0)) {
            String customAttributePropertyId = customAttribute.getComponentProperty().getDependingOn().getConditions()[0].getPluginAttributeStaticId();
            addDefaultValueRecursiveForDependsOn(parsedComponent, customAttributePropertyId, true, parsedComponent.getTypeId(), compilerContext);
          }
          // The default is skipped while this attribute or any parameter it depends on is still
          // pending from the source. A later pass adds it once the explicit values are known.
          if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata) &&
              !APEXLangCompilerUtils.pendingRawParameter(parsedComponent, parsedComponent.getTypeId(), null, propertyId, metametadata, plugin.getName()) &&
              !APEXLangCompilerUtils.hasPendingRawParameters(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)) {
            ComponentType.ComponentProperty componentProperty = customAttribute.getComponentProperty();
            ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
            String dataType = apiParameter == null ? null : apiParameter.getDataType();
            String value = componentProperty.getDefaultValue();
            String yesValue = customAttribute.getProperty().getYesValue();
            String noValue = customAttribute.getProperty().getNoValue();
            PropertyType propertyType = metametadata.getPropertyTypes().get(customAttribute.getProperty().getType());
            PropertyType.APEXPropertyDataType propertyDataType = PropertyType.APEXPropertyDataType.STRING;
            if (propertyType != null) {
              propertyDataType = propertyType.getDataType();
            }
            List<String> lovPlsqlValueList = new ArrayList<String>();
            String multivalueDelimiter = customAttribute.getProperty().getMultiValueDelimiter();

            if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(propertyDataType)) {
              // Any default other than the yes value, including the no value, becomes "false".
              // Example: with yes value "Y", a default of "Y" gives "true".
              value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
            } else if (customAttribute.getProperty().getLov() != null && LOV.LOVType.STATIC.equals(customAttribute.getProperty().getLov().getType())) {
              String[] splittedValues = {value};
              if (multivalueDelimiter != null) {
                // String.split treats the delimiter as a regular expression.
                splittedValues = value.split(multivalueDelimiter);
              }
              for (String val : splittedValues) {
                for (LOVValue lovValue : customAttribute.getProperty().getLov().getValues()) {
                  // Each stored return value is swapped for its LOV entry name, and values that
                  // match no entry are dropped. Example: with delimiter ":", a default of "A:B"
                  // and entries A->X and B->Y gives "X\nY".
                  if ((val != null) && (val.equals(lovValue.getR()))) {
                    lovPlsqlValueList.add(lovValue.getName());
                    break;
                  }
                }
              }
              value = String.join("\n", lovPlsqlValueList);
            } else if (multivalueDelimiter != null) {
              // Multiple values end up separated by newlines. Example: "a,b" with delimiter ","
              // gives "a\nb".
              value = String.join("\n", value.split(multivalueDelimiter));
            }

            Integer maxDataLength = customAttribute.getProperty() == null ? null : customAttribute.getProperty().getMaxLen();
            APEXLangDataType data = APEXLangDataTypeFactory.createDataType(value, propertyDataType, yesValue, noValue, dataType, multivalueDelimiter != null, false, multivalueDelimiter, componentProperty.getApiExpression(), 0, metametadata, maxDataLength);
            if (customAttribute.getProperty().getLov() != null && LOV.LOVType.STATIC.equals(customAttribute.getProperty().getLov().getType())) {
              APEXLangLovResolver.resolveNestedLov(customAttribute.getProperty(), data, metametadata, compilerContext != null ? compilerContext.getPluginSet() : null, pluginsLoader != null ? pluginsLoader.getNativePlugins() : null, compilerContext != null ? compilerContext.isInternalWorkspace() : false);
            }
            // A default has no source text, so the parameter takes the whole component's range and
            // position.
            parsedComponent.addParameter(propertyId, new ComponentParameter(parsedComponent, data, parsedComponent.getRange().getStart(), parsedComponent.getRange().getEnd(), parsedComponent.getRange().getStart(), parsedComponent.getRange().getEnd(), parsedComponent.getLine(), parsedComponent.getColumn(), false, true, customAttribute.getProperty(), true, false, componentProperty));
          }
        }
      }
    }
  }

  /**
   * Exposes {@code addExternalIdentifier} for API docs generation.
   *
   * @param compiler          apex lang compiler to use
   * @param parsedComponent   component whose identifier is computed
   * @param rawComponent      raw component from which the identifier is computed
   * @param context           compiler context
   */
  static void addExternalIdentifierForApiDocs(APEXLangCompiler compiler, Component parsedComponent, RawComponent rawComponent, APEXLangCompilerContext context) throws APEXLangValidationException {
    compiler.addExternalIdentifier(parsedComponent, rawComponent, context);
  }

  /**
   * Nothing is added unless the raw component has an identifier range and its type defines an
   * identifier property.
   */
  private void addExternalIdentifier(Component parsedComponent, RawComponent rawComponent, APEXLangCompilerContext context) throws APEXLangValidationException {
    if (rawComponent.getExternalIdentifierRange() != null) {
      String identifierPropertyId = parsedComponent.getComponentType().getIdentifierPropertyId();
      if (identifierPropertyId != null) {
        Property property = metametadata.getProperties().get(identifierPropertyId);
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        ComponentType.ComponentProperty componentProperty = parsedComponent.getComponentType().getProperties().get(identifierPropertyId);
        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
        String dataType = apiParameter == null ? null : apiParameter.getDataType();

        // Default to string when no API data type is given
        if (dataType == null) {
          dataType = "string";
        }
        String externalIdentifier = rawComponent.getExternalIdentifierValue();
        Range externalIdentifierValueRange = rawComponent.getExternalIdentifierValueRange();
        // A value shorter than its source span means enclosing characters were stripped. Example:
        // a source span of 5 for the value abc (length 3) counts as enquoted.
        boolean isEnquoted = externalIdentifier != null && externalIdentifierValueRange != null && externalIdentifier.length() < (externalIdentifierValueRange.getEnd() - externalIdentifierValueRange.getStart());
        externalIdentifier = APEXLangDataTypeFactory.normalizeSourceValue(externalIdentifier, propertyType, isEnquoted);
        Integer maxDataLength = property == null ? null : property.getMaxLen();
        APEXLangDataType data = APEXLangDataTypeFactory.createDataType(externalIdentifier, propertyType.getDataType(), "", "", dataType, false, false, "", componentProperty.getApiExpression(), 0, metametadata, maxDataLength);
        ComponentParameter externalIdentifierParameter = new ComponentParameter(parsedComponent, data, rawComponent.getExternalIdentifierKeyRange().getStart(), rawComponent.getExternalIdentifierKeyRange().getEnd(), rawComponent.getExternalIdentifierValueRange().getStart(), rawComponent.getExternalIdentifierValueRange().getEnd(), rawComponent.getLine(), rawComponent.getColumn(), true, false, property, false, true, componentProperty);
        // This writes straight into the map and replaces any parameter already stored under the
        // identifier property.
        parsedComponent.getParameters().put(parsedComponent.getComponentType().getIdentifierPropertyId(), externalIdentifierParameter);
        // Validation runs after the parameter is stored, so the parameter stays on the component
        // even when validation throws.
        data.validate(property, propertyType, context, metametadata);
      }
    }
  }

  /**
   * This links a component to its parent through a reference to the parent's external identifier.
   * It does nothing if either component is null.
   */
  private void addParentProperty(Component parsedComponent, Component parentComponent, String parentPropertyId) {
    if ((parsedComponent != null) && (parentComponent != null)) {
      Property property = metametadata.getProperties().get(parentPropertyId);
      ComponentType.ComponentProperty componentProperty = parsedComponent.getComponentType().getProperties().get(parentPropertyId);
      APEXLangDataType data = new APEXLangReferenceDataType(parentComponent.getExternalIdentifier(), parentComponent, "", "string", null, false, false, componentProperty.getApiExpression());

      // The parameter is not written in the source, so its ranges are all zero.
      ComponentParameter parentPropertyParameter = new ComponentParameter(parsedComponent, data, 0, 0, 0, 0, parsedComponent.getLine(), parsedComponent.getColumn(), false, false, property, false, false, componentProperty);
      parsedComponent.addParameter(parentPropertyId, parentPropertyParameter);
    }
  }

  /**
   * Exposes {@code addRelatedComponents} for API docs generation.
   */
  static void addRelatedComponentsForApiDocs(APEXLangCompiler compiler, Component parsedComponent, APEXLangCompilerContext compilerContext) {
    compiler.addRelatedComponents(parsedComponent, compilerContext);
  }

  /**
   * This creates the one-to-one related components of a component whose depends-on rules currently
   * hold, and applies their defaults and plugin.
   */
  private void addRelatedComponents(Component parsedComponent, APEXLangCompilerContext compilerContext) {
    if (parsedComponent.getPossibleComponentRelations() != null && parsedComponent.getPossibleComponentRelations().size() > 0) {
      for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : parsedComponent.getPossibleComponentRelations().entrySet()) {

        String componentOneToOneId = componentOneToOneEntry.getKey();

        // Relations already created are skipped, so repeated calls never make a second related
        // component of the same type.
        if (parsedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
          continue;
        }

        ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();

        // Check the dependsOn conditions before creating the related components;
        // if the conditions are not met just do not generate the related component.
        boolean match = true;
        // A relation without depends-on conditions is always created.
        if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
          match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parsedComponent, componentOneToOne.getDependingOn(), metametadata);
        }

        if (match) {
          ComponentType componentType = componentOneToOne.getComponentType();
          Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), parsedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGeneaolgy.get(componentOneToOneId));
          component.setParent(parsedComponent);

          if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
            ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
            ComponentPlugin newComponentPlugin = compilerContext.loadComponentPlugin(parentPlugin.getApexlangName(), componentType.getPlugin());
            if (newComponentPlugin == null) {
              newComponentPlugin = new ComponentPlugin(parentPlugin.getPlugin(), componentType.getPlugin(), parentPlugin.getPluginType(), metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral(), parentPlugin.getApexlangName());
              compilerContext.persistComponentPlugin(newComponentPlugin, componentType.getPlugin());
            }

            component.setComponentPlugin(newComponentPlugin);

          }

          addDefaltToCurrentComponent(component, compilerContext);
          parsedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
        }
      }
    }
  }

  /**
   * Exposes {@code addParametersFromRawComponent} for API docs generation.
   */
  static Collection<RawParameter> addParametersFromRawComponentForApiDocs(APEXLangCompiler compiler, Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, boolean finalPass, APEXLangCompilerContext compilerContext, boolean gettingContext, List<Component> parsedComponents) {
    return compiler.addParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, finalPass, compilerContext, gettingContext, parsedComponents);
  }

  /**
   * This returns what is still pending after this pass. A parameter whose add call returns false
   * stays pending for a later pass.
   */
  private Collection<RawParameter> addParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, boolean finalPass, APEXLangCompilerContext compilerContext, boolean gettingContext, List<Component> parsedComponents) {
    for (RawParameter rawParameter : rawComponent.getPendingRawParameters()) {
      if (addParameterIntoComponent(parsedComponent, rawParameter, warnings, errors, rawComponent.getFilename(), finalPass, ignoreErrors, compilerContext, gettingContext, parsedComponents)) {
        rawComponent.rawParameterCompiled(rawParameter);
      }
    }
    return rawComponent.getPendingRawParameters();
  }

  private Collection<RawParameter> addAndExhaustParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext, boolean gettingContext, List<Component> parsedComponents) {
    List<RawParameter> pendingRawParameters = rawComponent.getPendingRawParameters();
    // With nothing pending, this returns before any defaults are applied.
    if (pendingRawParameters.isEmpty()) {
      return pendingRawParameters;
    }
    Collection<RawParameter> rawParametersForNextPass = new ArrayList<>();
    // Starting at -1 guarantees at least one pass, because the empty starting list has size 0.
    int previousRawParametersSize = -1;

    // Defaults are applied before the first pass so that depends-on checks on the raw parameters
    // can already see defaulted values.
    addDefaltToCurrentComponent(parsedComponent, compilerContext);
    addDefaultValuesForPlugin(parsedComponent, compilerContext);

    // Repeat until a pass no longer changes the number of pending parameters
    while (rawParametersForNextPass.size() != previousRawParametersSize) {
      previousRawParametersSize = rawParametersForNextPass.size();
      rawParametersForNextPass = addParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, false, compilerContext, gettingContext, parsedComponents);
      // Defaults are applied again after every pass, because newly compiled parameters can make
      // more defaults visible under their depends-on rules. Those defaults can in turn unblock
      // pending parameters in the next pass.
      addDefaltToCurrentComponent(parsedComponent, compilerContext);
      addDefaultValuesForPlugin(parsedComponent, compilerContext);
    }

    return rawParametersForNextPass;
  }

  /**
   * This fills defaults into related components and their own related components, two levels deep
   * only, before the parameters of the main component are exhausted.
   */
  private Collection<RawParameter> addAndExhaustParametersFromRawComponentAndAddDefaults(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext, boolean gettingContext, List<Component> parsedComponents) {

    addDefaltToCurrentComponent(parsedComponent, compilerContext);

    for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
      ComponentType oneToComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
      Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
      addDefaultValuesForPlugin(oneToOneComponent, compilerContext);
      for (String componentPropertyId : componentPropertyIds) {
        addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId(), compilerContext);
      }
    }

    for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
      for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
        ComponentType oneToOneToOneComponentType = metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
        Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
        addDefaultValuesForPlugin(oneToOneToOneComponent, compilerContext);
        for (String componentPropertyId : componentPropertyIds) {
          addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId(), compilerContext);
        }
      }
    }

    return addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, compilerContext, gettingContext, parsedComponents);
  }

  /**
   * Exposes {@code addRelatedToRelatedComponents} for API docs generation.
   */
  static void addRelatedToRelatedComponentsForApiDocs(APEXLangCompiler compiler, Component parsedComponent, APEXLangCompilerContext compilerContext) {
    compiler.addRelatedToRelatedComponents(parsedComponent, compilerContext);
  }
}
