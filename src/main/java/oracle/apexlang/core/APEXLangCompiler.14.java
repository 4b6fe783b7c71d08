package oracle.apexlang.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

  private Metametadata metametadata;
  private Map<Property, String> inversePropertyIdMap;

  /**
   * Group 1 is the page number and group 2 is an optional suffix that starts with neither a digit
   * nor a dot. For example "p10-home.apx" gives "10" and "-home", and "P5.apx" gives "5" with no
   * group 2. Names without the ".apx" extension, or with a second dot, do not match.
   */
  public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([\\d]+)([^\\d.][^.]*)?\\.apx$");

  // compiler messages (Warning/Info)
  public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
  public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

  private void validateFiles(Map<String, APEXAppFile> fileMap, List<Component> parsedComponents, List<APEXLangSyntaxError> errors,
          List<APEXLangWarning> warnings) {
    String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
    for (Map.Entry<String, APEXAppFile> entry : fileMap.entrySet()) {
      String filepath = entry.getKey();
      // The pattern splits on '/' only.
      String[] chunks = filepath.split("[\\/]");
      // Only files whose parent directory is exactly "pages" are checked. The length guard keeps
      // the index in range for a bare filename.
      if (chunks.length > 1 && ("pages").equals(chunks[chunks.length - 2])) {
        String filename = chunks[chunks.length - 1];
        Matcher matcher = PAGE_FILENAME_PATTERN.matcher(filename);
        if (matcher.matches()) {
          Component pageComp = parsedComponents.stream()
                  .filter(c -> c.getFilename() != null && c.getFilename().equals(filepath) && pageCompTypeId.equals(c.getTypeId()))
                  .findFirst()
                  .orElse(null);
          if (pageComp != null) {
            String pageId = pageComp.getExternalIdentifier();
            
            if (pageId != null) {
              // check the page number in filename and external identifier
              try {
                // A non-numeric or out-of-range value throws and skips only the number check; the
                // alias check below still runs. Values are compared numerically, so "010" and "10"
                // count as equal.
                Integer pageInSource = Integer.parseInt(pageId);
                Integer pageNumberInFileName = Integer.parseInt(matcher.group(1));
                if (!pageInSource.equals(pageNumberInFileName)) {
                  ComponentParameter cp = pageComp.getParameters().get(pageComp.getIdentifierPropertyId());
                  warnings.add(
                          new APEXLangWarning(cp.getLine(), cp.getColumn(), PAGE_NUMBER_DOES_NOT_MATCH, cp.getColumn(), cp.getProperty().getName(),
                                  cp.getRange().getStart(), cp.getRange().getEnd(), filepath, APEXLangWarning.WarningType.FILENAME_MISMATCH, null));
                }
              }
              catch (NumberFormatException e) {
                // non-numeric page numbers are not compared
              }

              // check the page alias in filename and related page component property (alias)
              String pageAliasInFileName = matcher.group(2);
              // Only one leading separator is removed. "p10-home" and "p10home" both give "home",
              // while "p10--x" gives "-x".
              if (pageAliasInFileName != null && (pageAliasInFileName.startsWith("-") || pageAliasInFileName.startsWith("_"))) {
                pageAliasInFileName = pageAliasInFileName.substring(1);
              }
              // A suffix made only of a separator, as in "p10-.apx", becomes empty and skips the
              // alias check.
              if (pageAliasInFileName != null && !pageAliasInFileName.isEmpty()) {
                for (Map.Entry<String, ComponentType.ComponentProperty> e : pageComp.getComponentType().getProperties().entrySet()) {
                  if ("alias".equals(e.getValue().getPropertyName())) {
                    ComponentParameter cp = pageComp.getParameters().get(e.getKey());
                    // The warning is raised only when the alias is set on the page, and the
                    // comparison ignores case.
                    if (cp != null && !pageAliasInFileName.equalsIgnoreCase(cp.getValue())) {
                      warnings.add(
                              new APEXLangWarning(cp.getLine(), cp.getColumn(), PAGE_ALIAS_DOES_NOT_MATCH, cp.getColumn(), cp.getProperty().getName(),
                                      cp.getRange().getStart(), cp.getRange().getEnd(), filepath,
                                      APEXLangWarning.WarningType.FILENAME_MISMATCH, null));
                    }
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
   * The value is stored as a STRING with all source positions zero, and it replaces any parameter
   * already under propertyId. propertyId must be a property of the component's type, since its API
   * parameter is read without a null check.
   */
  private void addParameterIntoComponent(Component component, String propertyId, String value, List<APEXLangSyntaxError> errors) {
    Map<String, ComponentParameter> componentParameters = component.getParameters();
    ComponentType.ComponentProperty fileContentComponentProperty = component.getComponentType().getProperties().get(propertyId);
    ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
    String outputDataType = (apiParameter == null ? null : apiParameter.getDataType());
    ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
    componentProperty.setApiParameter(apiParameter);
    componentParameters.put(propertyId,
            new ComponentParameter(component, APEXLangDataTypeFactory.createDataType(value, PropertyType.APEXPropertyDataType.STRING, outputDataType, componentProperty.getApiExpression(), 0), 0, 0, 0, 0, 0, 0, false,
                    false, metametadata.getProperties().get(propertyId), false, false, componentProperty));
  }

  private List<String> getGeneratedSQLArtifacts(Map<String, APEXAppFile> fileMap) {
    List<String> generatedSQLArtifiacts = new ArrayList<>();
    if (getMetametadata().getGeneratedArtifactsPath() != null) {
      Map<String, String> sqlReportsMap = fileMap.entrySet().stream()
              .filter(entry -> entry.getKey().startsWith(getMetametadata().getGeneratedArtifactsPath()) && entry.getKey().endsWith(".sql"))
              .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));

      // Files are read in path order, so the chunk list is the same for the same file map whatever
      // its iteration order.
      for (String file : sqlReportsMap.keySet().stream().sorted().toList()) {
        // Trimming and then appending one newline lets a final "/" with no trailing newline still
        // count as a delimiter.
        String content = sqlReportsMap.get(file).trim() + "\n";
        int start = 0;
        // Each chunk ends at a line holding only "/". Text after the last such line is dropped.
        // For "a\n/\nb\n/" the trimmed content plus "\n" yields "a" and "b"; for "a\n/\nb" only
        // "a" is kept.
        for (int end = content.indexOf("\n/\n", start); end > 0; end = content.indexOf("\n/\n", start)) {
          generatedSQLArtifiacts.add(content.substring(start, end));
          start = end + "\n/\n".length();
        }
      }
    }
    return generatedSQLArtifiacts;
  }

  @Deprecated
  public List<String> getAvailableReferences(Property property, Component component, APEXLangCompilerContext compilerContext) {
    // The Property is mapped back to its id through the inverse map. Types lacking that id give an
    // empty list.
    String propertyId = inversePropertyIdMap.get(property);
    ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);

    if (componentProperty == null) {
      return List.of();
    }

    Map<String, Location> refLocations = getReferenceAvailabilityLocations(property, componentProperty, component, compilerContext);
    List<String> ret = new ArrayList<>(refLocations.keySet());
    ret.sort(Comparator.naturalOrder());
    return ret;
  }

  /**
   * This will allow to obtain reference element's alias location that component property in processing refers.
   */
  public Location getReferenceLocation(String propertyId, Component component, APEXLangCompilerContext compilerContext, String reference) {
    Property property = getMetametadata().getProperties().get(propertyId);
    // The component's type id must be present in the metametadata. Otherwise null is returned when
    // the property is unknown to either map or the reference is not available.
    ComponentType.ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);

    if (property != null && componentProperty != null) {
      Map<String, Location> refLocations = getReferenceAvailabilityLocations(property, componentProperty, component, compilerContext);
      return refLocations.get(reference);
    }
    return null;

  }

  /**
   * Similar to above method. But this returns only available reference aliases for given property and component.
   */
  public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext compilerContext) {
    // Names come back sorted in natural order. An empty list is returned when the property is
    // unknown to either map.
    Property property = getMetametadata().getProperties().get(propertyId);
    ComponentType.ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);

    if (property != null && componentProperty != null) {
      Map<String, Location> refLocations = getReferenceAvailabilityLocations(property, componentProperty, component, compilerContext);
      List<String> ret = new ArrayList<>(refLocations.keySet());
      ret.sort(Comparator.naturalOrder());
      return ret;
    }
    return List.of();

  }

  /**
   * This is deprecated method. There is a corresponding above method that should be used.
   * This will return reference's alias location for given property and component.
   */
  @Deprecated
  public Location getReferenceLocation(Property property, Component component, APEXLangCompilerContext compilerContext, String reference) {
    String propertyId = inversePropertyIdMap.get(property);
    ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);

    if (componentProperty == null) {
      return null;
    }

    Map<String, Location> refLocations = getReferenceAvailabilityLocations(property, componentProperty, component, compilerContext);
    return refLocations.get(reference);
  }

  /**
   * This derives all information from compilerContext.
   */
  public List<APEXLangSuggestion> getSuggestions(APEXLangCompilerContext compilerContext, String fileName, int offset) {
    // Returns null rather than an empty list when the file is not in the context.
    if (compilerContext.getFileMap().containsKey(fileName)) {
      APEXLangSuggestionProvider suggestionProvider = new APEXLangSuggestionProvider(this, compilerContext, fileName, offset, (component, componentType) -> {
        // Only child types that have a parent and pass isValidParent for this component are
        // offered.
        return componentType.getParent() != null && isValidParent(component, componentType);
      });
      return suggestionProvider.getSuggestions();
    }
    return null;
  }

  /**
   * This method is deprecated, use getSuggestions with APEXLangCompilerContext argument instead.
   */
  @Deprecated
  public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, String fileName, int offset) {
    // The fileMap argument is ignored; the context's own file map is used.
    return getSuggestions(compilerContext, fileName, offset);
  }

  public String getSupportingObjectInstallApiExpression() {
    Mapping.SupportingObjects supportingObjects = metametadata.getMapping().getSupportingObjects();
    if (supportingObjects != null) {
      return supportingObjects.getInstallApiExpression();
    }

    return null;
  }

  /**
   * False when components is null or no supporting-objects mapping exists. True if any component's
   * type id is listed in the mapping.
   */
  private boolean hasSupportingObjects(Collection<Component> components) {
    Mapping.SupportingObjects supportingObjects = metametadata.getMapping().getSupportingObjects();
    if (components != null && supportingObjects != null) {
      Set<String> componentTypeIds = new HashSet<>();
      Arrays.stream(supportingObjects.getComponentTypeIds()).forEach(id -> componentTypeIds.add(id));

      return components.stream().anyMatch(c -> componentTypeIds.contains(c.getTypeId()));
    }
    else {
      return false;
    }
  }

  /**
   * Result is keyed by parent type id, and each value maps child type id to that child's Parent
   * descriptor. A type appears as a key only if some type names it as parent.
   */
  private static Map<String, Map<String, ComponentType.Parent>> buildChildComponentParents(Metametadata metametadata) {
    Map<String, Map<String, ComponentType.Parent>> parents = new HashMap<>();

    for (Map.Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
      String childComponentTypeId = entry.getKey();
      ComponentType.Parent parent = entry.getValue().getParent();
      if (parent != null) {
        String parentComponentTypeId = parent.getComponentTypeId();
        if (!parents.containsKey(parentComponentTypeId)) {
          parents.put(parentComponentTypeId, new HashMap<>());
        }
        Map<String, ComponentType.Parent> c = parents.get(parentComponentTypeId);
        c.put(childComponentTypeId, parent);
      }
    }

    return parents;
  }

  /**
   * Maps each component type id to its ancestors, nearest parent first, not including the type
   * itself. Root types get an empty list. The walk assumes parent links form no cycle and stops at
   * the first type without a parent.
   */
  private static Map<String, List<ComponentType>> buildComponentTypeGenealogyMap(Metametadata metametadata) {
    Map<String, List<ComponentType>> genealogyMap = new HashMap<>();

    // Need to walk backwards up the parentage to add all parents
    for (Map.Entry<String, ComponentType> entryComponentType : metametadata.getComponentTypes().entrySet()) {
      List<ComponentType> genealogyList = new ArrayList<>();
      genealogyMap.put(entryComponentType.getKey(), genealogyList);
      ComponentType currCompType = metametadata.getComponentTypes().get(entryComponentType.getKey());

      do {
        if (currCompType.getParent() != null) {
          currCompType = metametadata.getComponentTypes().get(currCompType.getParent().getComponentTypeId());
          genealogyList.add(currCompType);

        }
        else {
          currCompType = null;
        }
      }
      while (currCompType != null);

    }

    return genealogyMap;
  }

  /**
   * Immutable; all fields are set once in the private constructor.
   */
  static final class ComponentPropertyCandidateDefinition {

    private final Property property;
    private final String propertyId;
    private final ComponentType.ComponentProperty componentProperty;
    private final boolean multilineFile;

    private ComponentPropertyCandidateDefinition(Property property, String propertyId, ComponentType.ComponentProperty componentProperty, boolean multilineFile) {
      this.property = property;
      this.propertyId = propertyId;
      this.componentProperty = componentProperty;
      this.multilineFile = multilineFile;
    }

    Property getProperty() {
      return property;
    }

    String getPropertyId() {
      return propertyId;
    }

    ComponentType.ComponentProperty getComponentProperty() {
      return componentProperty;
    }

    boolean isMultilineFile() {
      return multilineFile;
    }

  }

  /**
   * Inner class, so each instance is tied to a compiler. isMultilineFile stays false unless the
   * six-argument constructor is used, and pluginProperty is null if passed null.
   */
  private class PropertyCandidate {

    private Property property;
    private String propertyKey;
    private ComponentType.ComponentProperty componentProperty;
    private Boolean pluginProperty;
    private Component componentToAssignProperty;
    private boolean isMultilineFile;

    public PropertyCandidate(Property property, String propertyKey, ComponentType.ComponentProperty componentProperty, Boolean pluginProperty,
            Component componentToAssignProperty) {
      this.property = property;
      this.propertyKey = propertyKey;
      this.componentProperty = componentProperty;
      this.pluginProperty = pluginProperty;
      this.componentToAssignProperty = componentToAssignProperty;
    }

    public PropertyCandidate(Property property, String propertyKey, ComponentType.ComponentProperty componentProperty, Boolean pluginProperty,
            Component componentToAssignProperty, boolean isMultilineFile) {
      this(property, propertyKey, componentProperty, pluginProperty, componentToAssignProperty);
      this.isMultilineFile = isMultilineFile;
    }

    public String getPropertyKey() {
      return propertyKey;
    }

    public Component getComponentToAssignProperty() {
      return componentToAssignProperty;
    }

    public Boolean isPluginProperty() {
      return pluginProperty;
    }

    public Property getProperty() {
      return property;
    }

    public ComponentType.ComponentProperty getComponentProperty() {
      return componentProperty;
    }

    public boolean isMultilineFile() {
      return isMultilineFile;
    }
  }

}
