package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {
    /**
     * This holds one candidate mapping of a property id to its property and component property.
     * Its fields are final and set only by the private constructor.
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

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    static final int MAX_COMPONENT_NESTING_DEPTH = 100;
    static final int MAX_COMPLEX_PROPERTY_NESTING_DEPTH = 100;

    public static final Set<String> componentTypesIgnoreErrors = Set.of();

    /**
     * Component types whose components are left out of the compiled result
     */
    public static final Set<String> componentTypesPLSQLWrong = Set.of();

    private Metametadata metametadata;

    private Map<Property, String> inversePropertyIdMap;
    private Map<String, Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>>> propertyCandidatesByType;
    private Map<String, Set<String>> defaultablePropertyIdsByType;
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
    private Map<String, APEXLangCompilerContext> centralThemes;
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    private Map<String, FilePathComponentType> filenameComponentTypeMap;
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;
    private Map<String, List<ComponentType>> componentTypeGeneaolgy;
    private ComponentTypeFileBoundaryIndex componentTypeFileBoundaryIndex;
    private boolean invalidVersionFlag;

    public static final String LOV_CUSTOM_PLUGIN_PREFIX = "PLUGIN_";
    public static final String SLOT_CUSTOM_PLUGIN_SOURCE_PREFIX = "plugin-";
    public static final String LOV_NATIVE_PLUGIN_PREFIX = "NATIVE_";

    private static final String THEME_TEMPLATE_COMPONENT = "themeTemplateComponent/";
    private static final String CUSTOM_PLUGIN_PREFIX = "plugin/";
    private static final String APP_TEMPLATE_COMPONENT = "appTemplateComponent/";

    /**
     * The text block's value is "\n/\n": a slash alone on its own line, preceded by a line break.
     */
    private static final String SLASH_LINE = """
            
            /
            """;

    public static final String APEX_VERSION = "apex_version";
    public static final String API_VERSION = "api_version";

    public static final String APP_ID = "app_id";
    public static final String DEFAULT_ID_OFFSET = "default_id_offset";
    public static final String DEFAULT_OWNER = "default_owner";
    public static final String WORKSPACE_ID = "workspace_id";

    public static final String MANIFEST_FILENAME = "config.json";
    public static final String DEFAULT_DEPLOYMENT_DIRECTORY_NAME = "deployments";
    public static final String DEFAULT_DEPLOYMENT_FILENAME = "default.json";
    public static final String DEFAULT_APEX_INFO_DIRECTORY_NAME = ".apex";
    public static final String DEFAULT_APEX_INFO_FILENAME = "apexlang.json";
    public static final String APEX_EXTENSION = ".apx";
    public static final String DEFAULT_EXT_FILE_MIME_TYPE = "application/octet-stream";
    public static final String DEFAULT_EXT_FILE_CHARSET = "utf-8";
    public static final String DEFAULT_TEMPLATE_OPTION = "#DEFAULT#";
    public static final String APP_ROOT_COMPONENT_TYPE_ID = "1000";
    public static final String APP_ROOT_COMPONENT_PATH = "application";
    public static final String APP_COMPONENT_NAME = "application";

    public static final String metaMetaDataFilePath = "apexlangmeta/apexlang_meta_data.json";
    private static final String starterAppPathPrefix = "apexlangmeta/starter-app";
    private static final String starterAppPath = "^apexlangmeta/starter-app/.*$";
    /**
     * This requires at least one directory below native-plugins, and the extension may be ".apx"
     * or ".apex".
     */
    public static final String pluginsPath = "^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$";
    /**
     * This matches only files directly inside native-plugins, with the same two extensions.
     */
    public static final String pluginsAppPath = "^apexlangmeta/native-plugins/[^/.]*[.]ape?x$";
    public static final String centralThemesPath = "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$";

    /**
     * Group 1 is the page number and group 2 is an optional suffix that starts with neither a
     * digit nor a dot. For example, "P10-home.apx" gives "10" and "-home", while "p10.home.apx"
     * does not match.
     */
    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([\\d]+)([^\\d.][^.]*)?\\.apx$");
    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;

    /**
     * The constructor is private, so instances are created only inside this class.
     */
    private APEXLangCompiler() {
        centralThemes = new HashMap<>();
    }

    private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();

    private static final Map<String, String> supportedVersions = SupportedVersionManifest.getSupportedVersions();

    private static final String LATEST_COMPILER_VERSION = SupportedVersionManifest.getLatestVersionKey();

    private String version;

    /**
     * Compiles a collection of APEX source files, with strict validation
     *
     * @param fileMap           A collection of APEXAppFile objects e.g. *.apx files
     * @param compilerContext   A compiler context to use in this compilation
     * @param skipTranspile     Ignored.
     * @return APEXLangCompilationResult object
     */
    @Deprecated
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap,  APEXLangCompilerContext compilerContext, Map<String, DeploymentValue> deploymentInfo, String preImportSql, String postImportSql, boolean skipTranspile) {
        // skipTranspile is dropped, and all other arguments pass through unchanged.
        return compile(fileMap, compilerContext, deploymentInfo,preImportSql,postImportSql);
    }

    /**
     * Compiles a collection of APEX source files, with strict validation
     *
     * @param fileMap           A collection of APEXAppFile objects e.g. *.apx files
     * @param compilerContext   A compiler context to use in this compilation
     * @return APEXLangCompilationResult object
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, Map<String, DeploymentValue> deploymentInfo, String preImportSql, String postImportSql) {

        // Return when compiler instance has invalid APEX version
        if (invalidVersionFlag) {
            return new APEXLangCompilationResult(
                    APEXLangSyntaxError.buildError("This APEXlang export was created with an APEX version which isn't supported by your current version. Please use a newer version of this tool and then try importing the App again.",
                            APEXLangSyntaxError.ErrorType.INVALID_VERSION));
        }

        preImportSql = modifyPreImportSql(preImportSql, deploymentInfo);

        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<APEXLangWarning> warnings = new ArrayList<>();

        // A null context is replaced by a fresh one. Page mapping, exception handler and boundary
        // index are set on every call and overwrite any values already in a supplied context.
        APEXLangCompilerContext compContext = compilerContext == null ? new APEXLangCompilerContext() : compilerContext;
        compContext.setPageComponentTypeId(metametadata.getMapping().getPage().getPageId().getComponentTypeId());
        compContext.setPageIdentifierPropertyId(metametadata.getMapping().getPage().getPageId().getPropertyId());
        compContext.setExceptionHandler(metametadata.getExceptionHandler());
        compContext.setComponentTypeFileBoundaryIndex(componentTypeFileBoundaryIndex);
        List<Component> parsedComponents = new ArrayList<>();

        // This is the context's own map, not a copy. Files from this call are merged into files
        // from earlier calls on the same context, and a repeated filename replaces the older
        // entry.
        final Map<String, APEXAppFile> compositeFileMap = compContext.getFileMap();
        if (fileMap != null) {
            compositeFileMap.putAll(fileMap);
        }

        // Check for APEXlang files
        if (!ensureContainsApexLangFile(compositeFileMap, errors)) {
            // The result has no SQL reports and no pre- or post-import SQL, but it is still stored
            // on the context.
            APEXLangCompilationResult result = new APEXLangCompilationResult(
                    errors.toArray(new APEXLangSyntaxError[errors.size()]),
                    warnings.toArray(new APEXLangWarning[warnings.size()]),
                    parsedComponents, null, null, null, compContext);
            compContext.setCompilationResult(result);
            return result;
        }

        final boolean deep = false;

        // Drop cached raw components of the files that are compiled again
        if (fileMap != null) {
            // Only files passed in this call lose their cached raw components. Files kept in the
            // context from earlier calls keep theirs, so they are not parsed again. This must run
            // before readFileMap, or a changed file would keep its stale cache.
            for (String filename : fileMap.keySet()) {
                compContext.getRawComponents().remove(filename);
            }
        }

        // Insertion order is kept, so the not-found errors raised for leftover entries come out in
        // the order they were queued, with no duplicates.
        final Set<RawComponent> pendingRawComponent = new LinkedHashSet<>();
        readFileMap(compositeFileMap, compContext, APEXLangCompilerUtils.determineProjectRoot(compositeFileMap, metametadata), errors, parsedComponents, warnings, deep, pendingRawComponent);

        // Components are registered as referencable before the componentTypesPLSQLWrong filter
        // runs, so a filtered-out component can still be the target of a reference even though it
        // is missing from the result.
        addComponentsToReferencablesContext(parsedComponents, compContext);

        parsedComponents = parsedComponents.stream().filter(
                        component -> !APEXLangCompiler.componentTypesPLSQLWrong.contains(component.getTypeId()))
                .collect(Collectors.toList());

        resolveReferences(parsedComponents, errors, compContext);

        // Populate rawContent property values that start with # pointing to external file references
        resolveExternalFiles(parsedComponents, errors, compositeFileMap, compContext);

        addDefaultValues(parsedComponents, errors, compContext);

        // Components without a raw component are left out of this lookup, so they cannot be
        // matched to pending raw components.
        Map<RawComponent, Component> rawComponentComponent = new HashMap<>();

        for (Component parsedComponent : parsedComponents) {
            RawComponent rawComponent = parsedComponent.getRawComponent();
            if (rawComponent != null) {
                rawComponentComponent.put(rawComponent, parsedComponent);
            }
        }

        resolvePendingProperties(parsedComponents, warnings, errors, compContext, deep, pendingRawComponent, rawComponentComponent);

        // Add any defaults again after resolving pending properties, since those components referenced should have received defaults too.
        addDefaultValues(parsedComponents, errors, compContext);

        // Overrides are applied after both default passes. The cycle and validity checks that
        // follow therefore see the overridden values.
        injectDeploymentInfoOverrides(parsedComponents, deploymentInfo, warnings, errors, compContext);
        ComponentReferenceCycleDetector.detect(parsedComponents, errors);
        checkChildComponents(parsedComponents, errors);
        checkRequiredAttributes(parsedComponents, errors);
        checkValidStaticLov(parsedComponents, errors);
        validateFiles(compositeFileMap, parsedComponents, errors, warnings);
        checkUniqueness(parsedComponents, errors, warnings, compContext.getCompatibilityMode());
        checkThemeLovs(parsedComponents, warnings, errors, compContext);

        // Raw components still pending at this point were never found
        if (pendingRawComponent.size() > 0) {
            for (RawComponent rawComponent : pendingRawComponent) {
                Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
                // With no identifier range, the error covers the whole component's range.
                if (externalIdentifierRange == null) {
                    externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
                }
                String message = "Component: " + rawComponent.getComponentTypeName() + " " + rawComponent.getExternalIdentifierValue() + " not found";
                APEXLangSyntaxError.ErrorType errorType = APEXLangSyntaxError.ErrorType.COMPONENT_NOT_FOUND;
                APEXLangSyntaxError syntaxError =
                        new APEXLangSyntaxError(rawComponent.getLine(), rawComponent.getColumn(), message,
                                externalIdentifierRange.getStart(), rawComponent.getExternalIdentifierValue(),
                                externalIdentifierRange.getStart(), externalIdentifierRange.getEnd(),
                                rawComponent.getFilename(), errorType, null);
                errors.add(syntaxError);
            }
        }

        List<String> savedSQLReports = getGeneratedSQLArtifacts(compositeFileMap);

        boolean hasSupportingObjects = hasSupportingObjects(parsedComponents);
        APEXLangCompilationResult result =
                new APEXLangCompilationResult(
                        errors.toArray(new APEXLangSyntaxError[errors.size()]),
                        warnings.toArray(new APEXLangWarning[warnings.size()]), parsedComponents,
                        savedSQLReports, preImportSql, postImportSql, compContext, hasSupportingObjects);

        compContext.setCompilationResult(result);
        return result;
    }

    /**
     * Check if the data of the component references exists (if it is a static LOV)
     *
     * @param parsedComponents component list to check
     * @param errors           error list
     */
    private void checkValidStaticLov(List<Component> parsedComponents, List<APEXLangSyntaxError> errors) {
        for (Component component : parsedComponents) {
            if (component == null || component.getParameters() == null) {
                continue;
            }
            for (ComponentParameter componentParameter : component.getParameters().values()) {
                if (componentParameter == null || componentParameter.getData() == null) {
                    continue;
                }
                ComponentType.ComponentProperty componentProperty = componentParameter.getComponentProperty();
                // Only properties whose LOV has values-depending-on rules are checked. Any other
                // parameter is skipped.
                if (componentProperty == null || componentProperty.getLov() == null || componentProperty.getLov().getValuesDependingOn() == null || componentProperty.getLov().getValuesDependingOn().isEmpty()) {
                    continue;
                }

                // Each array element is checked on its own, so one bad entry is reported without
                // hiding the others.
                if (componentParameter.getData() instanceof APEXLangArrayDataType dataArray) {
                    for (APEXLangDataType dataEntry : dataArray.getData()) {
                        validateValuesDependingOn(component, componentParameter, componentProperty, dataEntry, errors);
                    }
                    continue;
                }

                validateValuesDependingOn(component, componentParameter, componentProperty, componentParameter.getData(), errors);
            }
        }
    }

    private void validateValuesDependingOn(Component component, ComponentParameter componentParameter, ComponentType.ComponentProperty componentProperty, APEXLangDataType data, List<APEXLangSyntaxError> errors) {
        if (data == null) {
            return;
        }

        Map<String, ComponentType.DependingOn> valuesDependingOn = componentProperty.getLov().getValuesDependingOn();
        String processedValue = data.getValue();
        String rawValue = data.toString();

        // The processed value is looked up first. The raw text is tried only when it differs, so a
        // rule keyed by either form is found.
        ComponentType.DependingOn dependingOn = valuesDependingOn.get(processedValue);

        if (dependingOn == null && !Objects.equals(processedValue, rawValue)) {
            dependingOn = valuesDependingOn.get(rawValue);
        }

        // An error is raised only when the value has a rule and the component does not satisfy it.
        // Values with no rule are always accepted here.
        if (dependingOn != null && !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, dependingOn, metametadata)) {
            Property property = componentParameter.getProperty();
            PropertyType propertyType = property == null ? null : getMetametadata().getPropertyTypes().get(property.getType());

            Group group =  property == null ? null : getMetametadata().getGroups().get(property.getGroupId());
            // The group name comes from the metametadata group, then the property, then the
            // component property.
            String groupName =  group != null ? group.getName() : property != null ? property.getGroupName() : componentProperty.getGroupName();
            String propertyName = property != null ? property.getName() : componentProperty.getPropertyName();
            // An empty string is used when the data type is unknown, so the message still reads
            // "()".
            String propertyDataType = propertyType != null && propertyType.getDataType() != null ? propertyType.getDataType().getValue() : "";


            List<String> validLovValues = new ArrayList<>();

            if (property != null && property.getLov() != null && property.getLov().getValues() != null) {
                for (LOVValue lovValue : property.getLov().getValues()) {
                    // The LOV return value is tried before the display name. A value with no rule
                    // at all always counts as valid.
                    ComponentType.DependingOn valueDependingOn = valuesDependingOn.get(lovValue.getR());
                    if (valueDependingOn == null) {
                        valueDependingOn = valuesDependingOn.get(lovValue.getName());
                    }
                    if (valueDependingOn != null && !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, valueDependingOn, metametadata)) {
                        continue;
                    }
                    validLovValues.add(lovValue.getName());
                }
            } else {
                for (Map.Entry<String, ComponentType.DependingOn> entry : valuesDependingOn.entrySet()) {
                    if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, entry.getValue(), metametadata)) {
                        validLovValues.add(entry.getKey());
                    }
                }
            }
            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(validLovValues, APEXLangSuggestion.SuggestionType.VALUE);

            // The first value gets no dash, e.g. ["A", "B"] gives "A\n-B", which follows "Valid
            // values are : \n".
            String validLovs = validLovValues.stream().collect(Collectors.joining("\n-"));
            // The raw text is preferred for the message, so the user sees the value as written.
            String offendingValue = rawValue != null ? rawValue : processedValue;
            errors.add(new APEXLangSyntaxError(componentParameter.getLine(), componentParameter.getColumn(), "Invalid LOV value : " + groupName + " - " + propertyName + " (" + propertyDataType + ") : " + offendingValue + "\nValid values are : \n" + validLovs, componentParameter.getColumn(), offendingValue, componentParameter.getRange().getStart(), componentParameter.getRange().getEnd(), componentParameter.getComponent().getFilename(), APEXLangSyntaxError.ErrorType.INVALID_LOV, suggestions));

        }
    }

    /**
     * Ensures that the file map has at least one APEX file in it. Components must come from APEX files. If not, then an
     * error is added to the error list
     *
     * @param fileMap collection of files
     * @param errors  error list the missing-file error is added to
     * @return a boolean value, indicating whether there are (True) or are not APEX files present (False)
     */
    private boolean ensureContainsApexLangFile(Map<String, APEXAppFile> fileMap, List<APEXLangSyntaxError> errors) {
        // Null filenames are ignored. A map holding only null keys or non-APEXlang files fails the
        // check.
        boolean hasApexLangFile = fileMap.keySet().stream().filter(Objects::nonNull).anyMatch(this::isAPEXLangFile);
        if (!hasApexLangFile) {
            // The error has no position or filename because it concerns the whole input.
            errors.add(new APEXLangSyntaxError(0, 0, "Source input contains no APEXlang files.", 0,
                    "", 0, 0, "",
                    APEXLangSyntaxError.ErrorType.NO_APEXLANG_FILES, null));
            return false;
        }
        return true;
    }

}
