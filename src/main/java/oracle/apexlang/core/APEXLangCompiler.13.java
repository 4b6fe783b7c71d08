package oracle.apexlang.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {
  private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
  /**
   * Set.of() gives an immutable empty set, so ignoreErrors is false for every component type as
   * long as this stays empty.
   */
  public static final Set<String> componentTypesIgnoreErrors = Set.of();
  private Metametadata metametadata;
  private Map<String, FilePathComponentType> filenameComponentTypeMap;
  private Map<String, List<ComponentType>> componentTypeGeneaolgy;

  /**
   * Parses every APEXlang file in fileMap in sorted order and appends the results to
   * parsedComponents. APEXlang files that the sort does not identify get a FILE_IGNORED warning;
   * they are not parsed and raise no error.
   */
  private void readFileMap(
    Map<String, APEXAppFile> fileMap,
    APEXLangCompilerContext compilerContext,
    String projectRootDirectory,
    List<APEXLangSyntaxError> errors,
    List<Component> parsedComponents,
    List<APEXLangWarning> warnings,
    boolean gettingContext,
    Set<RawComponent> pendingRawComponentParent) {
    List<String> filenames = new ArrayList<String>();
    for (String filename : fileMap.keySet()) {
      if (isAPEXLangFile(filename)) {
        filenames.add(filename);
      }
    }

    SortedFilePaths.SortedFilePathsResult sortedFilePathsResult = SortedFilePaths.createSortedFilePathsFromList(filenames, metametadata, filenameComponentTypeMap, projectRootDirectory, null);

    // With exactly one APEXlang file and none identified, that file is parsed anyway with an empty
    // path and no component type. This lets a lone file be compiled outside the expected folder
    // layout.
    if (sortedFilePathsResult.getFilesIdentified().size() == 0 && filenames.size() == 1) {
      SortedFilePaths newSortedFilePaths = new SortedFilePaths(filenames.get(0), null, "", Map.of());
      sortedFilePathsResult = new SortedFilePaths.SortedFilePathsResult(List.of(newSortedFilePaths), filenames);
    }

    // parsedComponents grows after each file, so each readParameters call gets the components of
    // every file sorted before it.
    for (SortedFilePaths sortedFilePaths : sortedFilePathsResult.getSortedFilePaths()) {
      String filename = sortedFilePaths.getFilePath();
      List<Component> originalParsedComponents = readParameters(
        fileMap.get(filename).getContentString(),
        filename,
        warnings,
        errors,
        compilerContext,
        fileMap,
        null,
        sortedFilePaths,
        gettingContext,
        pendingRawComponentParent, parsedComponents);

      for (Component component : originalParsedComponents) {
        parsedComponents.add(component);
      }
    }
    Set<String> allFiles = fileMap.keySet();
    Set<String> remainingFiles = new HashSet<String>();
    for (String filename : allFiles) {
      if (isAPEXLangFile(filename)) {
        remainingFiles.add(filename);
      }
    }

    for (String identifiedFiles : sortedFilePathsResult.getFilesIdentified()) {
      remainingFiles.remove(identifiedFiles);
    }

    for (String unidentifiedAPEXLangFile : remainingFiles) {
      warnings.add(new APEXLangWarning(
        0, 0, "APEXlang source file ignored.",
        0, "", 0, 0,
        unidentifiedAPEXLangFile,
        APEXLangWarning.WarningType.FILE_IGNORED,
        List.of()));
    }
  }

  /**
   * Repeats resolution passes until a pass resolves neither a pending raw component nor a pending
   * raw parameter. Only then does it turn leftover raw parameters into INVALID_PROPERTY errors.
   */
  private void resolvePendingProperties(
    List<Component> parsedComponents,
    List<APEXLangWarning> warnings,
    List<APEXLangSyntaxError> errors,
    APEXLangCompilerContext compilerContext,
    boolean gettingContext,
    Set<RawComponent> pendingRawComponent,
    Map<RawComponent, Component> rawComponentComponent
  ) {
    // Count of raw parameters still unresolved after the first pass. Each later pass compares its
    // own count with this one to detect progress.
    int countPendingRawParametersToReviewBenchmark = 0;
    for (Component parsedComponent : parsedComponents) {
      RawComponent rawComponent = parsedComponent.getRawComponent();
      if (rawComponent == null) {
        continue;
      }
      Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, compilerContext, gettingContext, parsedComponents);
      countPendingRawParametersToReviewBenchmark += rawParametersToReview.size();
    }
    boolean resolvedPendingRawComponentsOverall = false;
    while (countPendingRawParametersToReviewBenchmark > 0 || pendingRawComponent.size() > 0) {
      //keep going while we find resolvable raw parameters/components
      int pendingRawComponentCount = pendingRawComponent.size();
      if (!pendingRawComponent.isEmpty()) {
        Iterator<RawComponent> iterator = pendingRawComponent.iterator();
        while (iterator.hasNext()) {
          RawComponent rawComponent = iterator.next();
          RawComponent parentRawComponent = rawComponent.getParent();
          // The parent's component comes from rawComponentComponent. If the parent has no entry
          // yet, null is passed, and an unresolved result keeps this raw component pending for the
          // next pass.
          ComponentFoundResult componentFound = findComponentForName(rawComponent, rawComponentComponent.get(parentRawComponent));

          if (componentFound != null && !componentFound.isInvalidParent() && componentFound.getComponentTypeId() != null) {
            String componentTypeId = componentFound.getComponentTypeId();
            boolean ignoreErrors = componentTypesIgnoreErrors.contains(componentTypeId);
            ComponentType compType = metametadata.getComponentTypes().get(componentTypeId);
            Component parentComponent = componentFound.getParent();

            Component parsedComponent = createComponentFromRawComponent(rawComponent, componentTypeId, compType, parentComponent, compilerContext, ignoreErrors, warnings, errors, gettingContext, parsedComponents);
            parsedComponent.setParent(parentComponent);
            if (parentComponent != null) {
              parentComponent.addChildren(parsedComponent);
            }
            // A plugin component type takes the plugin of its nearest ancestor of the required
            // type. If there is no such ancestor, or that ancestor has no plugin, it keeps none.
            if (compType.getPlugin() != null && compType.getPlugin().getComponentTypeId() != null) {
              String requiredTypeId = compType.getPlugin().getComponentTypeId();
              Component ancestor = parentComponent;
              while (ancestor != null && !requiredTypeId.equals(ancestor.getTypeId())) {
                ancestor = ancestor.getParent();
              }
              if (ancestor != null) {
                ComponentPlugin componentPlugin = ancestor.getComponentPlugin();
                if (componentPlugin != null) {
                  parsedComponent.setComponentPlugin(ancestor.getComponentPlugin());
                }
              }
            }

            // Components created while adding parameters are appended after the new component, so
            // it precedes them in parsedComponents.
            List<Component> parsedComponentsToAdd = new ArrayList<>();
            parsedComponentsToAdd.add(parsedComponent);
            addDefaltToCurrentComponent(parsedComponent, compilerContext);
            addComponentParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, parsedComponentsToAdd, compilerContext, true, gettingContext);

            parsedComponents.addAll(parsedComponentsToAdd);
            iterator.remove();  //remove from pendingRawComponents regardless of error, should not try to resolve again
            resolvedPendingRawComponentsOverall = true;

          }
        }
      }

      //after resolving Raw Components, go through pending parameters again
      int currentCount = 0;
      for (Component parsedComponent : parsedComponents) {
        RawComponent rawComponent = parsedComponent.getRawComponent();
        if (rawComponent == null) {
          continue;
        }
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, compilerContext, gettingContext, parsedComponents);
        currentCount += rawParametersToReview.size();
      }

      if (countPendingRawParametersToReviewBenchmark == currentCount && pendingRawComponentCount == pendingRawComponent.size()) {
        //we didn't resolve any raw parameter or raw component this time around
        //there're no valid properties to parse at this point
        break;
      }
      countPendingRawParametersToReviewBenchmark = currentCount;
    }
    // Components resolved in later passes were appended at the tail. List.sort is stable and
    // restores insert order, which later steps rely on when walking parsedComponents.
    if (resolvedPendingRawComponentsOverall) {
      parsedComponents.sort(Comparator.comparing(Component::getInsertOrder));
    }

    //at this point we have done our best to parse as many properties as possible
    //and now we want to check for errors
    if (countPendingRawParametersToReviewBenchmark > 0) {
      // Final pass with reporting enabled. Any raw parameter that still cannot be added yields an
      // error named after the component's external identifier. When that identifier has no range,
      // the whole component range is used.
      for (Component parsedComponent : parsedComponents) {
        RawComponent rawComponent = parsedComponent.getRawComponent();
        if (rawComponent == null) {
          continue;
        }
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, compilerContext, gettingContext, parsedComponents);
        if (rawParametersToReview.size() > 0) {
          for (RawParameter rawParameter : rawParametersToReview) {
            if (!addParameterIntoComponent(parsedComponent, rawParameter, warnings, errors, rawComponent.getFilename(), true, false, compilerContext, gettingContext, parsedComponents)) {
              Range errorRange = rawComponent.getExternalIdentifierRange();
              if (errorRange == null) {
                errorRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
              }
              errors.add(new APEXLangSyntaxError(
                  rawComponent.getLine(), rawComponent.getColumn(),
                  "Invalid property: " + rawComponent.getExternalIdentifierValue(),
                  errorRange.getStart(), rawComponent.getExternalIdentifierValue(), errorRange.getStart(), errorRange.getEnd(),
                  rawComponent.getFilename(),
                  APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null
                )
              );
            }
          }
        }
      }
    }
  }

  /**
   * Binds file contents in three ways. Components whose type declares an external file get that
   * file. Multiline-file parameters get their file's text. Files under known folders with no
   * declaring component become new components.
   */
  private void resolveExternalFiles(
    List<Component> parsedComponents,
    List<APEXLangSyntaxError> errors,
    Map<String, APEXAppFile> fileMap,
    APEXLangCompilerContext compilerContext
  ) {
    List<Component> existingExternalFileComponents = new ArrayList<>();
    for (Component currentComponent : parsedComponents) {
      Map<String, ComponentParameter> componentParameters = currentComponent.getParameters();
      if (currentComponent.getComponentType().getExternalFile() != null) {
        ComponentParameter fileNameParameter = componentParameters.get(currentComponent.getComponentType().getExternalFile().getFileNamePropertyId());
        // Example: component file "app/pages/p1.apx" with type path "files/" gives root
        // "app/pages/files/". A filename with no slash gives "/files/".
        int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
        String relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
        String componentFilesRootDirectory = relativeDirectory + "/" + currentComponent.getComponentType().getExternalFile().getPath();

        // Every fileMap key under the root becomes a suggestion, with the root prefix stripped.
        // Both errors below carry this list.
        List<APEXLangSuggestion> suggestions = fileMap.keySet().stream()
          .filter(path -> path.startsWith(componentFilesRootDirectory))
          .map(path -> new APEXLangSuggestion(
            APEXLangSuggestion.SuggestionType.VALUE,
            path.substring(componentFilesRootDirectory.length())
          ))
          .collect(Collectors.toUnmodifiableList());

        if (fileNameParameter == null || fileNameParameter.getValue() == null) {
          errors.add(new APEXLangSyntaxError(
            currentComponent.getLine(), currentComponent.getColumn(),
            "fileName property not found",
            currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
            currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, suggestions
          ));
          continue;
        }
        String fileName = fileNameParameter.getValue();
        // No separator is inserted, so fileName is appended directly to the root. Example:
        // "app/pages/files/" + "logo.png".
        String externalFileName = componentFilesRootDirectory + fileName;

        compilerContext.registerSuggestions(componentParameters.get(currentComponent.getExternalIdentifierPropertyId()), suggestions);
        APEXAppFile externalFile = fileMap.get(externalFileName);

        if (externalFile == null) {
          errors.add(new APEXLangSyntaxError(
            currentComponent.getLine(), currentComponent.getColumn(),
            "referenced file " + externalFileName + " in the fileName property is not found",
            currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
            currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
          ));
          continue;
        }

        currentComponent.setExternalFilePath(externalFileName);
        currentComponent.setExternalFileHexContent(externalFile);

        ComponentType.ComponentProperty fileContentComponentProperty = currentComponent.getComponentType().getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId());
        ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
        String outputDataType = apiParameter == null ? null : apiParameter.getDataType();

        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        componentProperty.setApiParameter(apiParameter);
        // The content parameter is replaced by the blob expression literal. The actual bytes
        // travel separately through setExternalFileHexContent.
        componentParameters.put(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId(),
          new ComponentParameter(currentComponent,
            APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))",
              PropertyType.APEXPropertyDataType.STRING, outputDataType, componentProperty.getApiExpression(), 0),
            currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
            currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false, (Property) metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()), false, false, componentProperty)
        );

        //signal that this component refers to an external file
        existingExternalFileComponents.add(currentComponent);
        if (fileNameParameter == null || fileNameParameter.getValue() == null) {
          errors.add(new APEXLangSyntaxError(
            currentComponent.getLine(), currentComponent.getColumn(),
            "fileName property not found",
            currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
            currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, suggestions
          ));
          continue;
        }
        currentComponent.setExternalFilePath(externalFileName);
        currentComponent.setExternalFileHexContent(externalFile);
      }

      // This runs for every component, not only external-file types. The loop only replaces values
      // of existing keys, so iterating keySet while calling put does not alter the map's
      // structure.
      for (String currentParameterKey : componentParameters.keySet()) {
        ComponentParameter currentParameter = componentParameters.get(currentParameterKey);
        if (currentParameter.isMultilineFile()) {
          String fileName = currentParameter.getValue();
          ComponentType currentComponentType = currentComponent.getComponentType();
          ComponentType.ComponentProperty componentProperty = currentComponentType.getProperties().get(currentParameterKey);

          String externalFilePath = componentProperty.getExternalFilePath();
          int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
          String relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);

          // Example: component file "app/p1.apx" with property path "css/" gives "app/css/". A
          // null or empty path gives "app/".
          String sourceFilePath = externalFilePath != null && !externalFilePath.equals("") ?
            relativeDirectory + "/" + externalFilePath :
            relativeDirectory + "/";

          String externalFileName = sourceFilePath + fileName;
          APEXAppFile externalFile = fileMap.get(externalFileName);

          List<String> suggestedFiles = fileMap.keySet().stream()
            .filter(file -> file.startsWith(sourceFilePath) && !isAPEXLangFile(file))
            .map(file -> file.replace(sourceFilePath, ""))
            .collect(Collectors.toList());
          List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(suggestedFiles, APEXLangSuggestion.SuggestionType.VALUE);
          compilerContext.registerSuggestions(currentParameter, suggestions);

          if (externalFile == null) {
            errors.add(new APEXLangSyntaxError(
              currentComponent.getLine(), currentComponent.getColumn(),
              "referenced file " + externalFileName + " in the " + currentParameter.getProperty().getName() + "File property is not found",
              currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
              currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
            ));
            // Only this parameter is skipped; the remaining parameters of the component are still
            // processed.
            continue;
          }
          ComponentType.ApiParameter apiParameter = currentParameter.getComponentProperty().getApiParameter();
          String outputDataType = apiParameter == null ? null : apiParameter.getDataType();

          // For blob output, the map entry becomes the blob expression parameter. currentParameter
          // still refers to the earlier object, and the text below is written into that object.
          if (outputDataType != null && outputDataType.equals("blob")) {
            currentComponent.setExternalFilePath(externalFileName);
            currentComponent.setExternalFileHexContent(externalFile);
            componentParameters.put(currentParameterKey,
              new ComponentParameter(currentComponent,
                APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))",
                  PropertyType.APEXPropertyDataType.STRING, outputDataType, componentProperty.getApiExpression(), 0),
                currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
                currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false, currentParameter.getProperty(), false, false, componentProperty));
          }
          APEXLangDataType parameterData = currentParameter.getData();
          if (parameterData instanceof APEXLangStringDataType) {
            ((APEXLangStringDataType) parameterData).setValue(externalFile.getContentString());
          } else {
            // Non-string data for a multiline-file property is only logged; the parameter keeps
            // its value.
            LOGGER.warning("Something is wrong with metametadata!");
          }

        }
      }
    }

    // Only component types that declare an external file can own implicit files.
    Map<String, ComponentType> externalFileComponentTypesMap = metametadata.getComponentTypes().entrySet().stream()
      .filter(entry -> entry.getValue().getExternalFile() != null)
      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    for (String fileComponentTypeId : externalFileComponentTypesMap.keySet()) {
      ComponentType fileComponentType = externalFileComponentTypesMap.get(fileComponentTypeId);
      // Component types with no parent, or with parent id "1000", are scanned once. The prefix is
      // their full path with every "application" removed.
      if (fileComponentType.getParent() == null
        || fileComponentType.getParent().getComponentTypeId() == null
        || fileComponentType.getParent().getComponentTypeId().equals("1000")) {
        // root folder
        String staticFilePath = APEXLangCompilerUtils.getFullFilePath(fileComponentType, metametadata)
          .replace("application", "");

        // Keys come from a map, so toMap cannot meet a duplicate key.
        Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream()
          .filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath))
          .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));

        processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, null);
      } else {
        // Other types are scanned once per parsed component of the parent type. Example:
        // "app/pages/p1.apx" with file path "files/#ext#" gives prefix "app/pages/files/".
        List<Component> validComponents = parsedComponents.stream()
          .filter(entry -> entry.getTypeId().equals(fileComponentType.getParent().getComponentTypeId()))
          .collect(Collectors.toList());

        for (Component component : validComponents) {
          String staticFilePath = component.getFilename().substring(0, component.getFilename().lastIndexOf("/") + 1) + (fileComponentType.getFilePath().replace("#ext#", ""));
          Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream()
            .filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath))
            .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));

          processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, component);
        }
      }
    }
  }


  /**
   * Creates one component for each file under the folder that no explicit external-file component
   * already claims. A claim is an exact match on the external file path. parent is null for
   * root-level types.
   */
  private void processImplicitExternalFiles(
    List<Component> parsedComponents,
    List<APEXLangSyntaxError> errors,
    Map<String, APEXAppFile> externalFilesMap,
    List<Component> existingExternalFileComponents,
    String fileComponentTypeId,
    ComponentType fileComponentType,
    String staticFilesPath,
    Component parent) {

    for (String fullFileName : externalFilesMap.keySet()) {
      boolean fileImported = false;
      for (Component existingComponent : existingExternalFileComponents) {
        if (fullFileName.equals(existingComponent.getExternalFilePath())) {
          fileImported = true;
          break;
        }
      }
      if (!fileImported) {
        // The empty raw component gives the new component no source position.
        Component newComponent = new Component(
          fileComponentTypeId,
          fileComponentType,
          fileComponentType.getParent().getComponentTypeId(),
          new RawComponent(null, null, 0, 0, 0, 0, null, "", null, null, null),
          parent,
          null,
          componentTypeGeneaolgy.get(fileComponentTypeId));
        // signal that this component comes from an external file
        newComponent.setExternalFilePath(fullFileName);
        newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName));
        // Same blob expression as for explicit components; the bytes come from the hex content set
        // above.
        addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileContentPropertyId(), "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))", errors);
        // Example: prefix "app/files" and file "app/files/img/a.png" give "img/a.png". Every
        // occurrence of the prefix plus "/" is removed, not only the leading one.
        String fileNamePropertyValue = fullFileName.replace(staticFilesPath + "/", "");
        addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileNamePropertyId(), fileNamePropertyValue, errors);
        Path path = new File(fullFileName).toPath();
        String mimeTypePropertyValue = "application/octet-stream";
        // probeContentType may return null when the type cannot be determined. Both null and
        // IOException end in application/octet-stream.
        try {
          mimeTypePropertyValue = Files.probeContentType(path);
        } catch (IOException e) {
          LOGGER.warning("Could not determine mime type for file " + fullFileName + "\ndefaulting to application/octet-stream");
        }
        addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getMimeTypePropertyId(), mimeTypePropertyValue == null ? "application/octet-stream" : mimeTypePropertyValue, errors);
        // Character set is always "utf-8", whatever the file holds.
        addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileCharacterSetPropertyId(), "utf-8", errors);
        // Implicit components are appended after every parsed component and are not added to
        // existingExternalFileComponents.
        parsedComponents.add(newComponent);
      }
    }
  }
}
