package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {
  private static final Logger LOGGER = 
    Logger.getLogger(APEXLangCompiler.class.getName());
  private Metametadata metametadata;
  private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
  
  public record ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {
    public ReferenceAvailability {
      // Null inputs become empty collections. Non-null ones are wrapped as read-only views, so
      // callers cannot change the record through its accessors.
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

  
  private boolean isStructuralParentProperty(Component component, String propertyId) {
    return component != null
        && component.getComponentType() != null
        && component.getComponentType().getParent() != null
        && propertyId.equals(component.getComponentType().getParent().getPropertyId());
  }

  private String resolvePlSQLValue(String refValue, ComponentType refCompType,
      String[] hierarchyComponentTypeIds) throws APEXLangException {
    if (refValue == null || refValue.isEmpty() || refCompType == null) {
      return refValue;
    }
    List<List<String>> propertyIdGroups = resolveReferencePropertyIdGroups(refCompType,
        hierarchyComponentTypeIds);
    if (propertyIdGroups.isEmpty()) {
      return refValue;
    }
    List<String> segments = ParsingUtil.parseReference(refValue);
    if (segments.isEmpty()) {
      return refValue;
    }
    boolean changed = false;
    int segmentEnd = segments.size();
    // Groups are matched from the last one backwards, each taking segments from the end of the
    // reference. For example, groups [[a], [b, c]] and "X/Y/Z" pair Y with b, Z with c, then X
    // with a. The loop stops once every segment is used, so earlier groups can be left unmatched.
    for (int groupIndex = propertyIdGroups.size() - 1; groupIndex >= 0 && segmentEnd > 0; groupIndex--) {
      List<String> propertyIds = propertyIdGroups.get(groupIndex);
      if (propertyIds.isEmpty()) {
        continue;
      }
      // If a group has more property ids than segments remain, the start is clamped to 0, so the
      // remaining segments pair with the group's first ids. For example, 2 segments and ids [p, q,
      // r] give p and q.
      int segmentStart = Math.max(segmentEnd - propertyIds.size(), 0);
      int propertyIndex = 0;
      for (int segmentIndex = segmentStart; segmentIndex < segmentEnd && propertyIndex < propertyIds.size(); segmentIndex++, propertyIndex++) {
        String resolvedValue = resolvePlSQLValueSegment(segments.get(segmentIndex), propertyIds.get(propertyIndex));
        if (!Objects.equals(resolvedValue, segments.get(segmentIndex))) {
          segments.set(segmentIndex, resolvedValue);
          changed = true;
        }
      }
      segmentEnd = segmentStart;
    }
    // When no segment maps to a different value, the input string is returned as written rather
    // than re-joined from the parsed segments.
    return changed ? String.join("/", segments) : refValue;
  }

  private List<List<String>> resolveReferencePropertyIdGroups(ComponentType refCompType,
      String[] hierarchyComponentTypeIds) {
    if (hierarchyComponentTypeIds == null || hierarchyComponentTypeIds.length == 0
        || metametadata == null || metametadata.getComponentTypes() == null) {
      // Without a hierarchy or component type metadata, the bind variables of the referenced type
      // form the only group. A type without bind variables yields no groups, and the caller then
      // returns the value unchanged.
      List<String> propertyIds = bindVariablesToPropertyIds(refCompType.getBindVariables());
      return propertyIds.isEmpty() ? List.of() : List.of(propertyIds);
    }
    List<List<String>> propertyIdGroups = new ArrayList<>();
    for (String componentTypeId : hierarchyComponentTypeIds) {
      // Component type "1000" never contributes a group.
      if ("1000".equals(componentTypeId)) {
        continue;
      }
      ComponentType componentType = metametadata.getComponentTypes().get(componentTypeId);
      if (componentType == null) {
        continue;
      }
      ComponentType.BindVariable[] bindVariables = componentType.getBindVariables();
      int groupSize = bindVariables != null ? bindVariables.length : 0;
      // Unknown types and types without bind variables are skipped. Group order follows the
      // hierarchy array minus the skipped entries, which is the order resolvePlSQLValue relies on.
      if (groupSize == 0) {
        continue;
      }
      propertyIdGroups.add(bindVariablesToPropertyIds(bindVariables));
    }
    return propertyIdGroups;
  }

  private List<String> bindVariablesToPropertyIds(ComponentType.BindVariable[] bindVariables) {
    if (bindVariables == null || bindVariables.length == 0) {
      return List.of();
    }
    List<String> propertyIds = new ArrayList<>(bindVariables.length);
    for (ComponentType.BindVariable bindVariable : bindVariables) {
      propertyIds.add(bindVariable.getPropertyId());
    }
    return propertyIds;
  }

  private String resolvePlSQLValueSegment(String segment, String propertyId) {
    if (propertyId == null || metametadata == null || metametadata.getProperties() == null) {
      return segment;
    }
    Property property = metametadata.getProperties().get(propertyId);
    if (property == null || property.getLov() == null) {
      return segment;
    }
    // For PLUGINS LOVs, a name without the "PLUGIN_" prefix is matched under the "NATIVE_" prefix.
    if (LOV.LOVType.PLUGINS.equals(property.getLov().getType()) && !segment.startsWith("PLUGIN_")) {
      segment = "NATIVE_" + segment;
    }
    // The first LOV value whose name equals the segment wins, and its return value replaces the
    // segment.
    for (LOVValue lovValue : property.getLov().getValues()) {
      if (segment.equals(lovValue.getName())) {
        return lovValue.getR();
      }
    }
    return segment;
  }
  
  private boolean isValidTemplatePlugin(Set<String> supportedTemplateComponents,
      ComponentParameter themeTemplateComponentTypeParameter) {
    // A null set means no template components are supported, so nothing is valid.
    if (supportedTemplateComponents == null) {
      return false;
    }
    boolean typeFound = false;
    // For array data, one supported element is enough. Otherwise the single value is checked.
    if (themeTemplateComponentTypeParameter
        .getData() instanceof APEXLangArrayDataType) {
      APEXLangDataType[] dataTypes =
          ((APEXLangArrayDataType)themeTemplateComponentTypeParameter.getData()).getData();
      for (APEXLangDataType dt : dataTypes) {
        if (supportedTemplateComponents.contains(dt.getValue())) {
          typeFound = true;
          break;
        }
      }
    } else {
      if (supportedTemplateComponents.contains(themeTemplateComponentTypeParameter.getData().getValue())) {
        typeFound = true;
      }
    }
    return typeFound;
  }

  
  /**
   * Resolve syntax errors and LOV values present inside the parsed file values
   *
   * @param property
   * @param rawParameter
   * @param data - can be null if not valid
   * @param filename
   * @param errors
   * @param ignoreErrors
   * @param suggestions
   * @return LOV Name or Null if LOV is not static
   */
  public String resolveStaticLovs(Property property, RawParameter rawParameter, APEXLangDataType data,
      String filename, List<APEXLangSyntaxError> errors, Boolean ignoreErrors,
      List<APEXLangSuggestion> suggestions, APEXLangCompilerContext compilerContext) {
    // Only STATIC and EVENTS LOVs are resolved here. Every other LOV type returns null without
    // touching errors or suggestions.
    if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC
        || property.getLov().getType() == LOV.LOVType.EVENTS)) {

      APEXLangLovResolver.LovResolution lovResolution =
          APEXLangLovResolver.resolveNestedLov(property, data, metametadata,
              compilerContext != null ? compilerContext.getPluginSet() : null,
              pluginsLoader != null ? pluginsLoader.getNativePlugins() : null,
              compilerContext != null ? compilerContext.isInternalWorkspace() : false);
      // Suggestions are collected even when rawParameter is null, so completion still works for
      // values that have no source position.
      if (lovResolution != null) {
        suggestions.addAll(lovResolution.suggestions());
      }
      /*
       * Skip if rawParam is null otherwise it would crash
       */
      if (rawParameter == null) {
        return null;
      }
      // A null resolution is not treated as a mismatch, so no error is added for it.
      if (lovResolution != null && !lovResolution.matched()) {
        addLovNotFoundError(property, rawParameter, filename, errors, ignoreErrors, suggestions);
      }
      // The parsed value is preferred. The raw text is used when data could not be parsed.
      return data == null ? rawParameter.getValue() : data.getValue();
    }
    return null;
  }

  private void addLovNotFoundError(Property property, RawParameter rawParameter, String filename,
      List<APEXLangSyntaxError> errors, Boolean ignoreErrors,
      List<APEXLangSuggestion> suggestions) {
    PropertyType propertyType =
        getMetametadata().getPropertyTypes().get(property.getType());
    Group group = getMetametadata().getGroups().get(property.getGroupId());
    // The group name from the metadata groups takes precedence over the name stored on the
    // property.
    String groupName = group != null ? group.getName() : property.getGroupName();
    // The suggestions are joined so that each one after the first starts on a new line with "-".
    String validLovs = suggestions == null ? "" : suggestions.stream()
          .map(APEXLangSuggestion::getValue).collect(Collectors.joining("\n-"));
    // ignoreErrors is a Boolean, so unboxing a null value throws a NullPointerException. When it
    // is true, the problem is only logged and errors stays unchanged.
    if (ignoreErrors) {
      LOGGER.warning("Error on: " + filename +
        " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() +
        " Line: " + rawParameter.getLine());
    } else {
      errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(),
        "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" +
          propertyType.getDataType().getValue() + ")\nValid parameters are: " + validLovs,
        rawParameter.getStart(), rawParameter.getValue(), rawParameter.getStart(),
        rawParameter.getEnd(), filename,
        APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, suggestions));
    }
  }

  /*
     @return List of plugin events plus the plugins events that corresponds to plugins defined in
     the pluginSet
   */
  List<LOVValue> getPluginEventsLovs(Set<Component> pluginsSet, String pluginPrefix) {
    return APEXLangLovResolver.getPluginEventsLovs(pluginsSet, pluginPrefix, getMetametadata());
  }
  
  private boolean isReferenceAvailableInRootComponentTree(Component component, String componentTypeId,
      String canonicalReference) {
    if (component == null || componentTypeId == null || canonicalReference == null
        || canonicalReference.isBlank()) {
      return false;
    }
    // The search always starts from the top of the tree, so a reference is found wherever it sits
    // relative to the component.
    Component root = component;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    Set<Component> visited = new HashSet<>();
    List<Component> toVisit = new ArrayList<>();
    toVisit.add(root);
    // Depth-first search uses the list as a stack. Only components returned by
    // getAllRelatedComponents are tested, and the visited set stops related links from looping
    // forever.
    while (!toVisit.isEmpty()) {
      Component current = toVisit.remove(toVisit.size() - 1);
      for (Component related : current.getAllRelatedComponents()) {
        if (!visited.add(related)) {
          continue;
        }
        // The canonical form of a reference is "@" followed by the external identifier. The
        // component type must also match.
        if (componentTypeId.equals(related.getTypeId())
            && canonicalReference.equals("@" + related.getExternalIdentifier())) {
          return true;
        }
        // Only the children of a newly visited related component are queued for the search.
        toVisit.addAll(related.getChildrenList());
      }
    }
    return false;
  }

  
  private ReferenceAvailability getReferenceAvailability(Property property,
      ComponentType.ComponentProperty componentProperty, Component component,
      APEXLangCompilerContext compilerContext) {
    // Only COMPONENT LOVs yield references. Other properties get an empty availability.
    if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
      String componentTypeId = property.getLov().getComponentTypeId();
      // When the component property has no LOV settings, scope, scope type and filter are null and
      // parents is empty.
      ComponentType.LOVScope lovScope =
          componentProperty.getLov() != null ? componentProperty.getLov().getScope() : null;
      String lovScopeComponentTypeId = componentProperty.getLov() != null ?
          componentProperty.getLov().getScopeComponentTypeId() : null;
      ComponentType.DependingOn filter =
          componentProperty.getLov() != null ? componentProperty.getLov().getFilter() : null;
      ComponentType.Parents[] parents = componentProperty.getLov() != null ?
          componentProperty.getLov().getParents() : new ComponentType.Parents[0];
      return getAvailableReference(component, compilerContext, lovScope,
          lovScopeComponentTypeId, componentTypeId, filter, parents);
    }
    return ReferenceAvailability.empty();
  }

  private Map<String, Location> getReferenceAvailabilityLocations(Property property,
      ComponentType.ComponentProperty componentProperty, Component component,
      APEXLangCompilerContext compilerContext) {
    return getReferenceAvailability(property, componentProperty, component, compilerContext).references();
  }

  private void addComponentToAvailableReference(Map<String, Component> referenceFromScope, 
      String prefix, Component component, ComponentType.DependingOn filter, String centralThemeAppId,
      Map<String, Location> references, Set<String> filteredOut) {
    for (Map.Entry<String, Component> referenceEntry : referenceFromScope.entrySet()) {
      Component referencedComponent = referenceEntry.getValue();
      String referenceKey = referenceEntry.getKey();
      // A component rejected by the depend-on filter is recorded under its prefixed key in
      // filteredOut instead of references, so callers can tell filtered references from missing
      // ones.
      if (filter != null && !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, filter,
          metametadata, referencedComponent)) {
        filteredOut.add(prefix + referenceKey);
        continue;
      }
      Position pos = new Position(referencedComponent.getLine(), referencedComponent.getColumn());
      // A later entry with the same prefixed key replaces an earlier one.
      references.put(prefix + referenceKey, new Location(referencedComponent.getFilename(),
          pos, referencedComponent, centralThemeAppId));
    }
  }

  @Deprecated
  Map<String, Location> getAvailableReferenceLocations(Component component,
      APEXLangCompilerContext compilerContext, ComponentType.LOVScope lovScope,
      String componentTypeId, ComponentType.DependingOn filter) {
    // Calls the general lookup with no scope component type and no parents.
    return getAvailableReference(component, compilerContext, lovScope, null, componentTypeId,
        filter, new ComponentType.Parents[0]).references();
  }
  
  private List<APEXLangSubscriptionReferenceDataType.ReferenceBindVariable> createReferenceBindVariables(ComponentType componentType) {
    if (componentType == null || componentType.getBindVariables() == null) {
      return List.of();
    }
    List<APEXLangSubscriptionReferenceDataType.ReferenceBindVariable> bindVariables = new ArrayList<>();
    for (ComponentType.BindVariable bindVariable : componentType.getBindVariables()) {
      // A LinkedHashMap keeps the LOV order for the return values.
      Map<String, String> returnValues = new LinkedHashMap<>();
      Property property = metametadata.getProperties().get(bindVariable.getPropertyId());
      if (property != null && property.getLov() != null
          && property.getLov().getType() == LOV.LOVType.STATIC) {
        for (LOVValue lovValue : property.getLov().getValues()) {
          if (lovValue.getName() != null && lovValue.getR() != null) {
            // Both the display name and the return value map to the return value, so a reference
            // may use either form.
            returnValues.put(lovValue.getName(), lovValue.getR());
          }
          if (lovValue.getR() != null) {
            returnValues.put(lovValue.getR(), lovValue.getR());
          }
        }
      }
      bindVariables.add(new APEXLangSubscriptionReferenceDataType.ReferenceBindVariable(bindVariable.getName(), returnValues));
    }
    return bindVariables;
  }
  
  private List<List<APEXLangSubscriptionReferenceDataType.ReferenceBindVariable>> createReferenceBindVariableHierarchy(List<ComponentType> componentTypeHierarchy) {
    // A null hierarchy gives an empty list. Otherwise there is one bind variable list per type, in
    // hierarchy order.
    if (componentTypeHierarchy == null) {
      return List.of();
    }
    return componentTypeHierarchy.stream().map(this::createReferenceBindVariables).collect(Collectors.toList());
  }

  private void resolveReferences(List<Component> componentsParameters, 
      List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext) {
    /*
      Resolve references
     */
    for (Component currentComponent : componentsParameters) {
      for (Map.Entry<String, ComponentParameter> componentParameterEntry : currentComponent
          .getParameters().entrySet()) {
        ComponentParameter componentParameter = componentParameterEntry.getValue();
        Property property = componentParameter.getProperty();
        if (property.getLov() != null) {
          if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_TEMPLATES) {
            /*
              Resolve the plugin for the current component or up to his parents parents
             */
            Component pointerComponent = currentComponent;
            // The nearest component, starting with itself, that has a plugin supplies the action
            // templates.
            while (pointerComponent != null) {
              if (pointerComponent.getComponentPlugin() != null) {
                break;
              } else {
                pointerComponent = pointerComponent.getParent();
              }
            }
            if (pointerComponent == null) {
              // Errors are reported at the component's position, and continue skips only this
              // parameter.
              errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                  currentComponent.getColumn(), "Component plugin not found",
                  currentComponent.getRange().getStart(), "",
                  currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                  currentComponent.getFilename(),
                  APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()));
              continue;
            }
            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin()
                    .getActionTemplates(), APEXLangSuggestion.SuggestionType.VALUE);
            // The class is compared exactly, so subclasses of the string data type are rejected as
            // well.
            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
              errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                  currentComponent.getColumn(),
                  "Component plugin doesnt contain actionTemplate: " +
                    componentParameter.getData().toString(),
                  currentComponent.getRange().getStart(), "",
                  currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                  currentComponent.getFilename(),
                  APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                  suggestions));
              continue;
            }

            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
            String ref = data.getData();

            if (!pointerComponent.getComponentPlugin().getActionTemplates().contains(ref)) {
              errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                  currentComponent.getColumn(), "Component plugin doesnt contain actionTemplate: " + ref,
                  currentComponent.getRange().getStart(), "",
                  currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                  currentComponent.getFilename(),
                  APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                  suggestions));
              continue;
            }
            // read externalIdentifier
            Map<String, String> externalIdentifierBindVariables =
                pointerComponent.getComponentPlugin().getPlugin().readBindVariables();
            // A plugin that yields no bind variables cannot identify itself, so the reference is
            // reported as invalid.
            if (externalIdentifierBindVariables == null || externalIdentifierBindVariables.isEmpty()) {
              errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                  currentComponent.getColumn(),
                  "Invalid externalIdentifier: " + componentParameter.getData().toString(),
                  currentComponent.getRange().getStart(), "",
                  currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                  currentComponent.getFilename(),
                  APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                  suggestions));
              continue;
            }
            data.setPluginExternalIdentifier(externalIdentifierBindVariables);
            // The central theme app id is set only for central plugins and cleared otherwise.
            data.setCentralThemeAppId(pointerComponent.getComponentPlugin().isCentral() ?
                compilerContext.getCentralThemeAppId() : null);
            data.setPluginFilename(pointerComponent.getComponentPlugin().getPlugin().getFilename());
          } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_POSITIONS) {
            // In this branch a missing plugin or a missing external identifier is thrown and
            // turned into a "LovType error" with no suggestions. The other checks add their errors
            // directly.
            try {
              /*
                Resolve the plugin for the current component or up to his parents parents
               */
              Component pointerComponent = currentComponent;
              while (pointerComponent != null) {
                if (pointerComponent.getComponentPlugin() != null) {
                  break;
                } else {
                  pointerComponent = pointerComponent.getParent();
                }
              }
              if (pointerComponent == null) {
                throw new APEXLangException("Component plugin not found");
              }

              List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin()
                      .getActionTemplates(),
                  APEXLangSuggestion.SuggestionType.VALUE);
              if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                    currentComponent.getColumn(),
                    "Component plugin doesnt contain actionPosition for: " +
                      componentParameter.getData().toString(),
                    currentComponent.getRange().getStart(), "",
                    currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                    currentComponent.getFilename(),
                    APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                    suggestions));
                continue;
              }

              APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
              String ref = data.getData();

              if (!pointerComponent.getComponentPlugin().getActionPositions().contains(ref)) {
                errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                    currentComponent.getColumn(),
                    "Component plugin doesnt contain actionPosition: " + ref,
                    currentComponent.getRange().getStart(), "",
                    currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                    currentComponent.getFilename(),
                    APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                    suggestions));
                continue;
              }
              // read externalIdentifier
              Map<String, String> externalIdentifierBindVariables =
                  pointerComponent.getComponentPlugin().getPlugin().readBindVariables();
              if (externalIdentifierBindVariables == null || externalIdentifierBindVariables.isEmpty()) {
                throw new APEXLangException("Invalid externalIdentifier");
              }
              data.setPluginExternalIdentifier(externalIdentifierBindVariables);
              data.setCentralThemeAppId(pointerComponent.getComponentPlugin().isCentral() ?
                  compilerContext.getCentralThemeAppId() : null);
              data.setPluginFilename(pointerComponent.getComponentPlugin().getPlugin().getFilename());
            } catch (APEXLangException e) {
              errors.add(new APEXLangSyntaxError(currentComponent.getLine(),
                  currentComponent.getColumn(),
                  "LovType error: "+e.getMessage(),
                  currentComponent.getRange().getStart(), "",
                  currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                  currentComponent.getFilename(),
                  APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                  List.of()));
            }
          }
        }
      }
    }
  }
}
