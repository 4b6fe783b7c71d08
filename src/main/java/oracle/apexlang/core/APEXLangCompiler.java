package oracle.apexlang.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.internal.AnchoredResourceLoader;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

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
    private Map<String, List<ComponentType>> componentTypeGenealogy;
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
        Map<String, Component> workspaceApps = compilerContext.getComponentsFromWorkspace(APP_ROOT_COMPONENT_TYPE_ID);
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

    /**
     * Without a precomputed page map, this always falls back to scanning parsedComponents.
     */
    private Map<String, ComponentParameter> getSlotTargetTypeParameters(Component component, ComponentParameter currentSlotParameter,
                                                                      List<Component> parsedComponents) {
        return getSlotTargetTypeParameters(component, currentSlotParameter, parsedComponents, null);
    }

    /**
     * Maps component type id to the slot parameter of that type on the same page. The component's
     * own slot parameter comes first. Other types come from the precomputed page map when one is
     * given, otherwise from a scan of parsedComponents.
     */
    private Map<String, ComponentParameter> getSlotTargetTypeParameters(Component component, ComponentParameter currentSlotParameter,
                                                                      List<Component> parsedComponents,
                                                                      Map<Component, Map<String, ComponentParameter>> slotTargetParametersByPage) {
        LinkedHashMap<String, ComponentParameter> slotTargetParameters = new LinkedHashMap<>();
        if (component != null && currentSlotParameter != null) {
            slotTargetParameters.put(component.getTypeId(), currentSlotParameter);
        }
        Component pageComponent = component != null ? APEXLangCompilerUtils.findAncestorComponent(component,
                this.getMetametadata().getMapping().getPage().getComponentTypeId()) : null;
        if (pageComponent != null && slotTargetParametersByPage != null) {
            Map<String, ComponentParameter> pageTargets = slotTargetParametersByPage.get(pageComponent);
            if (pageTargets != null) {
                for (Map.Entry<String, ComponentParameter> target : pageTargets.entrySet()) {
                    // putIfAbsent keeps the current component's own slot parameter ahead of the
                    // page-wide one for the same type.
                    slotTargetParameters.putIfAbsent(target.getKey(), target.getValue());
                }
                // A precomputed entry replaces the scan entirely. Entries are only created when a
                // slot parameter was found, so a hit is never empty.
                return slotTargetParameters;
            }
        }
        if (parsedComponents != null && pageComponent != null) {
            for (Component parsedComponent : parsedComponents) {
                Component parsedPageComponent = APEXLangCompilerUtils.findAncestorComponent(parsedComponent,
                        this.getMetametadata().getMapping().getPage().getComponentTypeId());
                if (parsedPageComponent != null &&
                        APEXLangCompilerUtils.isSameLogicalComponent(pageComponent, parsedPageComponent) &&
                        !slotTargetParameters.containsKey(parsedComponent.getTypeId()) &&
                        parsedComponent.getParameters() != null) {
                    // The first parameter whose LOV is of type SLOTS is taken; further slot
                    // parameters on the same component are ignored.
                    ComponentParameter slotParameter = parsedComponent.getParameters().values().stream()
                            .filter(parameter -> parameter.getProperty() != null &&
                                    parameter.getProperty().getLov() != null &&
                                    parameter.getProperty().getLov().getType() == LOV.LOVType.SLOTS)
                            .findFirst()
                            .orElse(null);
                    if (slotParameter != null) {
                        slotTargetParameters.put(parsedComponent.getTypeId(), slotParameter);
                    }
                }
            }
        }
        return slotTargetParameters;
    }

    /**
     * Precomputes, per page, the first slot parameter of each component type, so repeated lookups
     * avoid rescanning all parsed components. Null components, components without parameters and
     * components without a page ancestor are skipped.
     */
    private Map<Component, Map<String, ComponentParameter>> buildSlotTargetTypeParametersByPage(List<Component> parsedComponents) {
        // Keyed by object identity, so a lookup only hits for the very page instance that
        // findAncestorComponent returns. A logically equal but distinct page object misses, and
        // the caller falls back to the linear scan.
        Map<Component, Map<String, ComponentParameter>> targetsByPage = new IdentityHashMap<>();
        if (parsedComponents == null) {
            return targetsByPage;
        }
        String pageComponentTypeId = this.getMetametadata().getMapping().getPage().getComponentTypeId();
        for (Component parsedComponent : parsedComponents) {
            if (parsedComponent == null || parsedComponent.getParameters() == null) {
                continue;
            }
            Component pageComponent = APEXLangCompilerUtils.findAncestorComponent(parsedComponent, pageComponentTypeId);
            if (pageComponent == null) {
                continue;
            }
            ComponentParameter slotParameter = parsedComponent.getParameters().values().stream()
                    .filter(parameter -> parameter.getProperty() != null &&
                            parameter.getProperty().getLov() != null &&
                            parameter.getProperty().getLov().getType() == LOV.LOVType.SLOTS)
                    .findFirst()
                    .orElse(null);
            if (slotParameter != null) {
                // Only the first parsed component of each type on a page is kept, in list order.
                // This matches the scan in getSlotTargetTypeParameters, which also skips types
                // already present.
                targetsByPage.computeIfAbsent(pageComponent, key -> new LinkedHashMap<>())
                        .putIfAbsent(parsedComponent.getTypeId(), slotParameter);
            }
        }
        return targetsByPage;
    }

    /**
     * Cache key for a slot LOV. It records where the slots were looked up, which property asked
     * for them, and the current values of the inputs the target filters depend on. A change in
     * those inputs yields a different key.
     */
    private static final class SlotLovCacheKey {
        private final String lookupSource;
        private final String property;
        private final String targetSignature;

        private SlotLovCacheKey(String lookupSource, String property, String targetSignature) {
            this.lookupSource = lookupSource;
            this.property = property;
            this.targetSignature = targetSignature;
        }

        private static SlotLovCacheKey create(Component component, ComponentParameter slotParameter,
                                                       ComponentParameter parentRegionParameter, boolean pluginLookup,
                                                       String scopeComponentTypeId, Component pageComponent,
                                                       Map<String, ComponentParameter> slotTargets) {
            String lookupSource;
            // Branch order matters. A scope match wins over a region reference, and a page key is
            // used only when neither applies.
            if (scopeComponentTypeId != null && component != null && scopeComponentTypeId.equals(component.getTypeId())) {
                lookupSource = "scoped:" + componentIdentity(component);
            } else if (parentRegionParameter != null) {
                // pluginLookup is part of the key because the same region yields plugin slots or
                // template slots depending on it.
                lookupSource = "region:" + componentIdentity(pageComponent) + ":" + parentRegionParameter.getValue() + ":" + pluginLookup;
            } else {
                lookupSource = "page:" + componentIdentity(pageComponent);
            }
            String property = (component != null ? component.getTypeId() : "") + ":" +
                    (slotParameter.getProperty() != null ? slotParameter.getProperty().getName() : "");
            return new SlotLovCacheKey(lookupSource, property, buildTargetSignature(slotTargets));
        }

        private static String componentIdentity(Component component) {
            if (component == null) {
                return "";
            }
            // Example: type "T", file "f", line 3 and external id "e" give "T|f|3|e". A null
            // component gives "", so all keys built without a page component share that part.
            return component.getTypeId() + "|" + component.getFilename() + "|" + component.getLine() + "|" + component.getExternalIdentifier();
        }

        private static String buildTargetSignature(Map<String, ComponentParameter> slotTargets) {
            StringBuilder signature = new StringBuilder();
            // Targets are written in the map's iteration order, so the same targets inserted in
            // another order give a different key. Example: target "T" whose filter reads P2 and
            // P1, with P1 = "a" and P2 unset, yields "T=P1:a,P2:,;".
            for (Map.Entry<String, ComponentParameter> target : slotTargets.entrySet()) {
                signature.append(target.getKey()).append('=');
                ComponentParameter targetParameter = target.getValue();
                Set<String> filterInputIds = new LinkedHashSet<>();
                if (targetParameter.getComponentProperty() != null && targetParameter.getComponentProperty().getLov() != null) {
                    collectFilterInputIds(targetParameter.getComponentProperty().getLov().getFilter(), filterInputIds);
                }
                Component targetComponent = targetParameter.getComponent();
                if (targetComponent != null && targetComponent.getParameters() != null) {
                    // Ids are sorted so the walk order of the filter tree does not change the key.
                    // A missing input contributes an empty value rather than being dropped.
                    filterInputIds.stream().sorted().forEach(propertyId -> {
                        ComponentParameter input = targetComponent.getParameters().get(propertyId);
                        signature.append(propertyId).append(':').append(input != null ? input.getValue() : "").append(',');
                    });
                }
                signature.append(';');
            }
            return signature.toString();
        }

        /**
         * Walks nested conditions and the single condition recursively. Property ids and plugin
         * attribute static ids go into one set.
         */
        private static void collectFilterInputIds(ComponentType.DependingOn filter, Set<String> inputIds) {
            if (filter == null) {
                return;
            }
            if (filter.getPropertyId() != null) {
                inputIds.add(filter.getPropertyId());
            }
            if (filter.getPluginAttributeStaticId() != null) {
                inputIds.add(filter.getPluginAttributeStaticId());
            }
            if (filter.getConditions() != null) {
                for (ComponentType.DependingOn condition : filter.getConditions()) {
                    collectFilterInputIds(condition, inputIds);
                }
            }
            collectFilterInputIds(filter.getCondition(), inputIds);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SlotLovCacheKey that)) {
                return false;
            }
            return Objects.equals(this.lookupSource, that.lookupSource) &&
                    Objects.equals(this.property, that.property) &&
                    Objects.equals(this.targetSignature, that.targetSignature);
        }

        @Override
        public int hashCode() {
            return Objects.hash(lookupSource, property, targetSignature);
        }
    }

    private boolean slotValueExistsInOtherTypes(String slotValue, Map<String, List<LOVValue>> slotLovsByType, Component component) {
        // A null or blank slot value never collides.
        if (slotValue == null || slotValue.isBlank()) {
            return false;
        }
        for (Map.Entry<String, List<LOVValue>> slotLovEntry : slotLovsByType.entrySet()) {
            // Entries whose key names the component's own type are skipped, so only a collision
            // with another type's slots counts.
            if (matchesComponentSlotType(component, slotLovEntry.getKey())) {
                continue;
            }
            for (LOVValue lovValue : slotLovEntry.getValue()) {
                if (slotValueMatches(slotValue, lovValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesComponentSlotType(Component component, String slotTargetType) {
        if (component == null || component.getComponentType() == null || component.getComponentType().getName() == null ||
                slotTargetType == null || slotTargetType.isBlank()) {
            return false;
        }
        String componentSingular = normalizeSlotTargetType(component.getComponentType().getName().getSingular());
        String componentPlural = normalizeSlotTargetType(component.getComponentType().getName().getPlural());
        // Only one trailing lowercase "s" is stripped to form the singular. Both forms are
        // compared exactly and as suffixes, so "Regions" matches a component named "Sub Region"
        // because "subregion" ends with "region".
        String slotTargetSingular = normalizeSlotTargetType(slotTargetType.endsWith("s") ? slotTargetType.substring(0, slotTargetType.length() - 1) : slotTargetType);
        String slotTargetPlural = normalizeSlotTargetType(slotTargetType);
        return componentSingular.equals(slotTargetSingular) ||
                componentSingular.equals(slotTargetPlural) ||
                componentPlural.equals(slotTargetSingular) ||
                componentPlural.equals(slotTargetPlural) ||
                componentSingular.endsWith(slotTargetSingular) ||
                componentSingular.endsWith(slotTargetPlural) ||
                componentPlural.endsWith(slotTargetSingular) ||
                componentPlural.endsWith(slotTargetPlural);
    }

    private String normalizeSlotTargetType(String slotTargetType) {
        // Drops everything but ASCII letters and digits and lowercases with Locale.ROOT, so
        // "Sub-Region" becomes "subregion" whatever the default locale.
        return slotTargetType == null ? "" : slotTargetType.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    private boolean matchesStaticSlotFilter(ComponentParameter slotParameter, Mapping.StaticSlot staticSlot) {
        // Without an LOV there is no filter, so every static slot passes.
        if (slotParameter.getComponentProperty() != null && slotParameter.getComponentProperty().getLov() != null) {
            return matchesStaticSlotFilter(slotParameter.getComponentProperty().getLov().getFilter(), staticSlot);
        }
        return true;
    }

    private boolean matchesStaticSlotFilter(ComponentType.DependingOn filter, Mapping.StaticSlot staticSlot) {
        // A filter with no operator or no conditions places no restriction.
        if (filter == null || filter.getOperator() == null || filter.getConditions() == null) {
            return true;
        }
        // Only the exact operator "OR" selects OR; any other operator value is treated as AND.
        // With an empty conditions list, AND yields true and OR yields false.
        boolean isAndOperation = !"OR".equals(filter.getOperator());
        boolean result = isAndOperation;
        // Every condition is evaluated; there is no short-circuit once the result is settled.
        for (ComponentType.DependingOn condition : filter.getConditions()) {
            boolean conditionMatches = condition.getOperator() != null ? matchesStaticSlotFilter(condition, staticSlot)
                    : matchesStaticSlotCondition(condition, staticSlot);
            if (isAndOperation) {
                result &= conditionMatches;
            } else {
                result |= conditionMatches;
            }
        }
        return result;
    }

    private boolean matchesStaticSlotCondition(ComponentType.DependingOn condition, Mapping.StaticSlot staticSlot) {
        // Set.of throws on duplicate or null elements, so the features array must hold distinct
        // non-null entries.
        Set<String> features = staticSlot.getFeatures() == null ? Set.of() : Set.of(staticSlot.getFeatures());
        switch (condition.getType()) {
            case FEATURES -> {
                if (condition.getValues() != null && condition.getValues().length > 0) {
                    return features.containsAll(Arrays.asList(condition.getValues()));
                }
                // With no values array a single value is required, and a null value never matches.
                return condition.getValue() != null && features.contains(condition.getValue());
            }
            case NOT_FEATURES -> {
                if (condition.getValues() != null && condition.getValues().length > 0) {
                    return Arrays.stream(condition.getValues()).noneMatch(features::contains);
                }
                // A null single value excludes nothing, so the condition passes.
                return condition.getValue() == null || !features.contains(condition.getValue());
            }
            // Any other condition type never matches. Under AND it rejects the slot, and under OR
            // it adds nothing.
            default -> {
                return false;
            }
        }
    }

    private LinkedHashMap<String, List<LOVValue>> getPageTemplateSlots(Component component, ComponentParameter slotParameter,
                                                                      APEXLangCompilerContext compilerContext,
                                                                      Map<String, ComponentParameter> slotTargetParametersByType) {
        Component pageComponent = APEXLangCompilerUtils.findAncestorComponent(component,
                this.getMetametadata().getMapping().getPage().getComponentTypeId());

        // A page template set on the page wins. The theme default is used only when none is set,
        // and with neither there are no page template slots.
        ComponentParameter pageTemplateParameter = getFirstVisiblePageTemplateParameter(pageComponent);
        if (pageTemplateParameter == null) {
            pageTemplateParameter = getThemeDefaultPageTemplate(component, compilerContext);
        }
        if (pageTemplateParameter == null) {
            return new LinkedHashMap<>();
        }
        return getSlots(component, slotParameter, pageTemplateParameter,
                this.getMetametadata().getMapping().getTheme().getSlots().getPageTemplateSlotComponentTypeId(), compilerContext, slotTargetParametersByType);
    }

    private ComponentParameter getFirstVisiblePageTemplateParameter(Component pageComponent) {
        if (pageComponent == null) {
            return null;
        }
        // Several properties may hold a page template reference.
        // Return the first visible one that has a value.
        for (String propertyId : this.getMetametadata().getMapping().getPage().getPageTemplatePropertyIds()) {
            if (APEXLangCompilerUtils.isComponentPropertyVisible(pageComponent, propertyId, this.metametadata)) {
                ComponentParameter templateParameter = pageComponent.getParameters().get(propertyId);
                // A present but blank template value counts as unset, so the next property id is
                // tried.
                if (templateParameter != null && templateParameter.getData() != null && !templateParameter.getData().toString().isBlank()) {
                    return templateParameter;
                }
            }
        }
        return null;
    }

    private ComponentParameter getThemeDefaultPageTemplate(Component component, APEXLangCompilerContext compilerContext) {
        Mapping.ThemeMapping themeMapping = this.getMetametadata().getMapping().getTheme();
        Component themeComponent = getCurrentThemeComponent(compilerContext, themeMapping);
        ComponentParameter defaultPageTemplateParameter = themeComponent != null && themeComponent.getParameters() != null ?
                themeComponent.getParameters().get(themeMapping.getDefaultPageTemplate().getPropertyId()) : null;
        // The central theme is consulted only when the current theme has no default page template
        // parameter. getCurrentThemeComponent may already have returned the central theme itself.
        if (defaultPageTemplateParameter == null && compilerContext.getCentralThemeAppId() != null) {
            Component centralThemeComponent = getReferencedCentralThemeComponent(compilerContext, themeMapping);
            defaultPageTemplateParameter = centralThemeComponent != null && centralThemeComponent.getParameters() != null ?
                    centralThemeComponent.getParameters().get(themeMapping.getDefaultPageTemplate().getPropertyId()) : null;
        }
        return defaultPageTemplateParameter;
    }

    private Component getCurrentThemeComponent(APEXLangCompilerContext compilerContext, Mapping.ThemeMapping themeMapping) {
        Map<String, Component> workspaceApps = compilerContext.getComponentsFromWorkspace(APP_ROOT_COMPONENT_TYPE_ID);
        // The first application component the map yields is used. An empty map means the workspace
        // supplies no current theme.
        Component appComponent = workspaceApps.isEmpty() ? null : workspaceApps.values().iterator().next();
        if (appComponent != null) {
            ComponentParameter currentThemeParameter = appComponent.getParameters().get(themeMapping.getCurrent().getPropertyId());
            Component themeComponent = APEXLangCompilerUtils.getReferencedComponent(currentThemeParameter);
            if (themeComponent != null) {
                return themeComponent;
            }
        }
        if (compilerContext.getCentralThemeAppId() != null) {
            return getReferencedCentralThemeComponent(compilerContext, themeMapping);
        }
        return null;
    }

    private Component getReferencedCentralThemeComponent(APEXLangCompilerContext compilerContext, Mapping.ThemeMapping themeMapping) {
        if (compilerContext.getCentralThemeAppId() == null) {
            return null;
        }
        Map<String, Map<String, Component>> centralThemeWorkspaceScopeMap =
                this.pluginsLoader.getCentralThemesWorkspaceScopeMap().get(compilerContext.getCentralThemeAppId());
        if (centralThemeWorkspaceScopeMap == null) {
            return null;
        }
        Map<String, Component> themesByExternalId = centralThemeWorkspaceScopeMap.get(themeMapping.getComponentTypeId());
        if (themesByExternalId == null) {
            return null;
        }
        // Takes whichever theme the map yields first. An empty map here throws
        // NoSuchElementException.
        return themesByExternalId.values().iterator().next();
    }

    private LinkedHashMap<String, List<LOVValue>> getScopedSlots(Component component, ComponentParameter slotParameter,
                                                                   String slotsComponentTypeId, Map<String, ComponentParameter> slotTargetParametersByType) {
        // Plugin components read slots straight from their own children. Any other component is
        // treated as the slot parent itself, without a compiler context.
        if (component != null && this.getMetametadata().getPlugins().getComponentTypeId().equals(component.getTypeId())) {
            List<Component> childrenComponents = component.getChildrenList();
            return getGroupedLovValuesFromChildren(component, slotTargetParametersByType, slotParameter, childrenComponents, slotsComponentTypeId,
                    this.getMetametadata().getMapping().getTheme().getSlots().getApexLangNamePropertyId(),
                    this.getMetametadata().getMapping().getTheme().getSlots().getValuePropertyId(), "", "");
        }
        return getSlots(component, slotParameter, component, slotsComponentTypeId, null, slotTargetParametersByType);
    }

    private LinkedHashMap<String, List<LOVValue>> getRegionSlots(Component component, ComponentParameter slotParameter,
                                                                   ComponentParameter refRegionParameter,
                                                                   APEXLangCompilerContext compilerContext, boolean pluginLookup,
                                                                   List<Component> parsedComponents,
                                                                   Map<String, ComponentParameter> slotTargetParametersByType) {
        Component referencedRegionComponent = APEXLangCompilerUtils.getReferencedComponent(refRegionParameter);
        if (referencedRegionComponent == null) {
            return new LinkedHashMap<>();
        }
        // Order matters. The parsed copy is resolved first, and the logical scope lookup then
        // starts from that result.
        referencedRegionComponent = resolveLogicalParsedComponent(referencedRegionComponent, parsedComponents);
        referencedRegionComponent = resolveLogicalScopedComponent(referencedRegionComponent, compilerContext);
        // Plugin lookup reads slots from the region's plugin definition and ignores the region
        // template.
        if (pluginLookup) {
            return getPluginSlots(component, slotParameter, referencedRegionComponent, slotTargetParametersByType);
        }

        ComponentParameter regionTemplateParameter = referencedRegionComponent.getParameters().get(
                this.getMetametadata().getMapping().getTheme().getSlots().getRegionTemplatePropertyId());
        // A region without a non-blank template value offers no slots.
        if (regionTemplateParameter != null && regionTemplateParameter.getData() != null && !regionTemplateParameter.getData().toString().isBlank()) {
            return getSlots(component, slotParameter, regionTemplateParameter,
                    this.getMetametadata().getMapping().getTheme().getSlots().getRegionTemplateSlotComponentTypeId(), compilerContext, slotTargetParametersByType);
        }
        return new LinkedHashMap<>();
    }

    private Component resolveLogicalScopedComponent(Component component, APEXLangCompilerContext compilerContext) {
        if (component == null || component.getParent() == null || compilerContext == null) {
            return component;
        }
        // Among copies of the same logical component, the one with the most parameters wins.
        // Stream.max keeps the earliest on a tie, and with no match the input is returned
        // unchanged.
        return compilerContext.getComponentsFromLogicalComponentScope(component.getParent(), component.getTypeId()).stream()
                .filter(candidate -> APEXLangCompilerUtils.isSameLogicalComponent(component, candidate))
                .max(Comparator.comparingInt(candidate -> candidate.getParameters() != null ? candidate.getParameters().size() : 0))
                .orElse(component);
    }

    private Component resolveLogicalParsedComponent(Component component, List<Component> parsedComponents) {
        if (component == null || parsedComponents == null || parsedComponents.isEmpty()) {
            return component;
        }
        return parsedComponents.stream()
                .filter(candidate -> APEXLangCompilerUtils.isSameLogicalComponent(component, candidate))
                .max(Comparator.comparingInt(candidate -> candidate.getParameters() != null ? candidate.getParameters().size() : 0))
                .orElse(component);
    }

    private LinkedHashMap<String, List<LOVValue>> getSlots(Component component, ComponentParameter slotParameter,
                                                             ComponentParameter refComponentParameter, String slotsComponentTypeId,
                                                             APEXLangCompilerContext compilerContext, Map<String, ComponentParameter> slotTargetParametersByType) {
        return getSlots(component, slotParameter, APEXLangCompilerUtils.getReferencedComponent(refComponentParameter),
                slotsComponentTypeId, compilerContext, slotTargetParametersByType);
    }

    private LinkedHashMap<String, List<LOVValue>> getSlots(Component component, ComponentParameter slotParameter,
                                                             Component slotParentComponent, String slotsComponentTypeId,
                                                             APEXLangCompilerContext compilerContext, Map<String, ComponentParameter> slotTargetParametersByType) {
        if (slotParentComponent == null) {
            return new LinkedHashMap<>();
        }
        return getGroupedLovValuesFromChildren(component, slotTargetParametersByType, slotParameter, APEXLangCompilerUtils.getChildComponents(
                slotParentComponent, slotsComponentTypeId, compilerContext, this.centralThemes), slotsComponentTypeId,
                this.getMetametadata().getMapping().getTheme().getSlots().getApexLangNamePropertyId(),
                this.getMetametadata().getMapping().getTheme().getSlots().getValuePropertyId(), "", "");
    }

    private LinkedHashMap<String, List<LOVValue>> getPluginSlots(Component component, ComponentParameter slotParameter,
                                                                  Component regionComponent,
                                                                  Map<String, ComponentParameter> slotTargetParametersByType) {
        if (regionComponent != null && regionComponent.getComponentPlugin() != null) {
            ComponentPlugin regionPlugin = regionComponent.getComponentPlugin();
            Component pluginDefinition = regionPlugin.getPlugin();
            List<Component> pluginChildren = pluginDefinition.getChildrenList();
            if (pluginChildren == null) {
                return new LinkedHashMap<>();
            }
            // The "plugin-" name prefix and "PLUGIN_" value prefix keep plugin slot entries apart
            // from template slots with the same names.
            return getGroupedLovValuesFromChildren(component, slotTargetParametersByType, slotParameter, pluginChildren, this.getMetametadata().getPlugins().getSlots().getComponentTypeId(),
                    this.getMetametadata().getPlugins().getSlots().getApexLangNamePropertyId(),
                    this.getMetametadata().getPlugins().getSlots().getValuePropertyId(), "plugin-", "PLUGIN_");
        }
        return new LinkedHashMap<>();
    }

    private List<LOVValue> getLovValuesFromChildren(Component component, ComponentParameter slotParameter, Collection<Component> slotChildComponents,
                                                    String slotsComponentTypeId, String apexLangPropertyId,
                                                    String internalValuePropertyId, String namePrefix, String valuePrefix)
    {
        List<LOVValue> lovsList = new ArrayList<>();
        if (slotChildComponents == null || slotsComponentTypeId == null) {
            return lovsList;
        }

        for (Component childComponent : slotChildComponents)
        {
            // check if childComponent type is correct
            if (slotsComponentTypeId.equals(childComponent.getTypeId()) && matchesLovFilter(component, slotParameter, childComponent))
            {
                String apexLangValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent, apexLangPropertyId);
                String internalValue = APEXLangCompilerUtils.getComponentParameterValue(childComponent, internalValuePropertyId);
                // Prefixes are applied only to non-null values; a null name or value is passed
                // through as null.
                APEXLangCompilerUtils.addLovValue(lovsList, apexLangValue != null ? namePrefix + apexLangValue : null,
                        internalValue != null ? valuePrefix + internalValue : null, false);
            }
        }
        return lovsList;
    }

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

        for (Component globalTemplateOption : globalTemplateOptions) {
            ComponentParameter templateTypeParameter = globalTemplateOption.getParameters().get(themeMapping.getGlobalTemplateOption().getTypePropertyId());
            ComponentParameter templateValueParameter = globalTemplateOption.getParameters().get(themeMapping.getGlobalTemplateOption().getValuePropertyId());
            ComponentParameter templateGroupParameter = globalTemplateOption.getParameters().get(themeMapping.getGlobalTemplateOption().getGroupPropertyId());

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
                                if (uniqueKey != null) {
                                    Map<List<String>, List<Component>> componentsByUniqueKey = innerMap.computeIfAbsent(scope, key -> new HashMap<>());
                                    List<Component> listComponent = componentsByUniqueKey.computeIfAbsent(uniqueKey, key -> new ArrayList<>());
                                    listComponent.add(component);
                                }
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
                            if (uniqueKey != null) {
                                Map<List<String>, List<Component>> componentsByUniqueKey = innerMap.computeIfAbsent(checkUniqueness.getScope(), key -> new HashMap<>());
                                List<Component> listComponent = componentsByUniqueKey.computeIfAbsent(uniqueKey, key -> new ArrayList<>());
                                listComponent.add(component);
                            }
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

  private static String toPreImportStringLiteral(DeploymentValue deploymentValue) {
    if (deploymentValue == null || deploymentValue.getRawValue() == null) {
      // This is the unquoted word null, so a missing value becomes SQL NULL rather than the string
      // 'null'.
      return "null";
    }
    return APEXLangCompilerUtils.toPlSqlStringLiteral(deploymentValue.getRawValue().toString());
  }

  private static String toPreImportIntegerLiteral(DeploymentValue deploymentValue) {
    if (deploymentValue == null || deploymentValue.getRawValue() == null) {
      return "null";
    }
    String candidate = deploymentValue.getRawValue().toString().trim();
    // Only plain ASCII digits pass, because the value is spliced unquoted into the SQL. " 42 "
    // gives "42", while "-1", "1.5" or "" give the literal null.
    if (candidate.isEmpty() || !candidate.chars().allMatch(ch -> ch >= '0' && ch <= '9')) {
      return "null";
    }
    return candidate;
  }

  /**
   * Fills the two subscription placeholders in the pre-import SQL. Each key that is read is
   * removed from deploymentInfo, so the caller's map is changed and must be modifiable. A
   * placeholder whose key is absent becomes null. A null script returns null and leaves the map
   * untouched.
   */
  private String modifyPreImportSql(String preImportSql, Map<String, DeploymentValue> deploymentInfo) {
    String updatedPreImportSql = preImportSql;
    if (updatedPreImportSql != null) {
      String subscriptionMasterAppIds = "null";
      String subscriptionMode = "null";

      if (deploymentInfo != null) {
        DeploymentValue masterAppsValue = deploymentInfo.get("subscription.masterApps");
        if (masterAppsValue != null) {
          subscriptionMasterAppIds = toPreImportStringLiteral(masterAppsValue);
          deploymentInfo.remove("subscription.masterApps");
        }
        DeploymentValue modeValue = deploymentInfo.get("subscription.mode");
        if (modeValue != null) {
          subscriptionMode = toPreImportIntegerLiteral(modeValue);
          deploymentInfo.remove("subscription.mode");
        }
      }
      // The mode is replaced first because its value is only digits or null. The app-id literal
      // comes from input and could contain placeholder text, which a later replace would then
      // rewrite.
      updatedPreImportSql = updatedPreImportSql.replace(":subscription_installation_mode", subscriptionMode);
      updatedPreImportSql = updatedPreImportSql.replace(":subscription_master_app_ids", subscriptionMasterAppIds);
    }

    return updatedPreImportSql;
  }

  /**
   * Compile source using the metametadata's pre- and post-import PL/SQL.
   *
   * @param fileMap         Map of files for full app, high-level file objects
   * @param deploymentInfo  Deployment variables, aside from substitution
   * @param compilerContext The compiler context
   * @return Object containing plsql and errors.
   */
  public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap,
      Map<String, DeploymentValue> deploymentInfo, APEXLangCompilerContext compilerContext) {
    // Uses the metametadata's own pre- and post-import PL/SQL. The deprecated overload below
    // routes them through a manifest read from config.json.
    return compile(fileMap, compilerContext, deploymentInfo, getMetametadata().getPreImport(),
        getMetametadata().getPostImport());
  }

  /**
   * Compile source, reading the manifest from a config.json file in the file map.
   *
   * @param fileMap         Map of files for full app, high-level file objects
   * @param compilerContext The compiler context
   * @return Object containing plsql and errors.
   */
  @Deprecated
  public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext) {
    APEXLangManifest manifest = new APEXLangManifest();

    for (String filename : fileMap.keySet()) {
      // Any name ending in config.json matches, including nested paths and names like
      // "myconfig.json". If several match, the one iterated last wins. With no match, an empty
      // manifest is used.
      if (filename.endsWith("config.json")) {
        try {
          String manifestFile = fileMap.get(filename).getContentString();
          ObjectMapper mapper = new ObjectMapper();
          APEXLangManifestObject manifestObject = mapper.readValue(manifestFile, APEXLangManifestObject.class);
          String importStatement = metametadata.getPreImport();
          String endStatement = getMetametadata().getPostImport();
          manifest = new APEXLangManifest(manifestObject.getApex_version(), manifestObject.getApi_version(),
              manifestObject.getApp_id(), manifestObject.getDefault_id_offset(),
              manifestObject.getDefault_owner(), manifestObject.getWorkspace_id(), importStatement,
              endStatement, filename);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }

    return compile(fileMap, compilerContext, null,
        manifest.getImportPlSQL(Transpiler.getCentralThemeAppIds(compilerContext)), manifest.getEndPlSQL());
  }

  /* Compile from a zip file */
  public APEXLangCompilationResult compile(InputStream zip) throws Exception {
    // Default zip safety limits apply here.
    Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip, null,
        new ZipSafetyLimits());

    return compile(fileMap);
  }

  public APEXLangCompilationResult compile(InputStream zip, ZipSafetyLimits limits) throws Exception {
    Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip, null, limits);

    return compile(fileMap);
  }

  public APEXLangCompilationResult compile(InputStream zip, Map<String, DeploymentValue> deploymentInfo)
      throws Exception {
    Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip, null,
        new ZipSafetyLimits());

    return compile(fileMap, deploymentInfo);
  }

  public APEXLangCompilationResult compile(InputStream zip, Map<String, DeploymentValue> deploymentInfo,
      ZipSafetyLimits limits)
      throws Exception {
    Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip, null, limits);

    return compile(fileMap, deploymentInfo);
  }

  /**
   * Compile source
   *
   * @param file A file expected to have the metametadata's file name extension.
   * @return Object containing plsql and errors.
   */
  public APEXLangCompilationResult compile(String file) {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    // The name is "file" plus the metametadata's extension, so it passes the isAPEXLangFile
    // extension check. The text is encoded as UTF-8, the charset the compiler reads files in.
    fileMap.put("file" + getFileNameExtension(this.getMetametadata()), new APEXAppFile(file.getBytes(StandardCharsets.UTF_8)));

    return compile(fileMap);
  }

  /**
   * Compile source
   *
   * @param file            A file expected to have the metametadata's file name extension.
   * @param deploymentInfo  Deployment variables, aside from substitution
   * @return Object containing PL/SQL and errors.
   */
  public APEXLangCompilationResult compile(String file, Map<String, DeploymentValue> deploymentInfo) {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    fileMap.put("file" + getFileNameExtension(this.getMetametadata()), new APEXAppFile(file.getBytes(StandardCharsets.UTF_8)));

    return compile(fileMap, deploymentInfo);
  }

  /**
   * Compile source, utilizing byte array in an APX file.
   *
   * @param file A file expected to have the metametadata's file name extension.
   * @return Object containing PL/SQL and errors.
   */
  public APEXLangCompilationResult compile (APEXAppFile file) {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    fileMap.put("file" + getFileNameExtension(this.getMetametadata()), file);

    return compile(fileMap);
  }

  /**
   * Compile source, utilizing byte array in an APX file.
   *
   * @param file            A file expected to have the metametadata's file name extension.
   * @param deploymentInfo  Deployment variables, aside from substitution
   * @return Object containing PL/SQL and errors.
   */
  public APEXLangCompilationResult compile (APEXAppFile file, Map<String, DeploymentValue> deploymentInfo) {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    fileMap.put("file" + getFileNameExtension(this.getMetametadata()), file);

    return compile(fileMap, deploymentInfo);
  }  

  /**
   * Compile source
   *
   * @param fileMap Map files to be compiled.
   * @return Object containing PL/SQL and errors.
   */
  public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap) {
    // Compiles with no deployment values, as a non-internal compile.
    return compile(fileMap, null, false);
  }

  /** 
   * Get Compilation Result. 
   * @param fileMap  Map of files to be compiled
   * @param deploymentInfo deployment information
   * @return APEXLANG Compilation Result
   */
  public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, Map<String, DeploymentValue> deploymentInfo) {
    return compile(fileMap, deploymentInfo, false);
  }

  public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, Map<String, DeploymentValue> deploymentInfo, boolean isInternal) {
    APEXLangCompilerContext compilerContext = getCompilerContext(fileMap, false, isInternal);
    return compile(fileMap, deploymentInfo, compilerContext);
  }

  /** 
   * Get an instance of the compiler with a given metametadata instead of a version.
   * 
   * @param metametadata Metametadata of the compiler
   * @param centralThemes Central Themes of the compiler
   * @param nativePlugins Native plugins of the compiler
   *
   * @return The custom instance of the compiler with given metametadata
   */
  public static APEXLangCompiler getCustomInstance(
    Metametadata metametadata,
    Map<String, APEXLangCompilerContext> centralThemes,
    APEXLangNativePluginsCentralThemesLoader nativePlugins) {

    // Returns a fresh instance on every call; unlike getInstance, it is never stored in the
    // instance cache.
    APEXLangCompiler newInstance = new APEXLangCompiler();
    newInstance.setVersion("test-instance");
    // Must run first, because the calls below read getMetametadata.
    newInstance.setMetametadata(metametadata);
    newInstance.componentTypeGenealogy = buildComponentTypeGenealogyMap(metametadata);
    newInstance.setFilenameComponentTypeMap(FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata())); 
    newInstance.setComponentTypeOneToOneRelationship(
        APEXLangCompilerUtils.getRelationComponents(newInstance.getMetametadata()));
    newInstance.setCentralThemes(centralThemes);
    newInstance.setPluginsLoader(nativePlugins);

    return newInstance;
  }


  /**
   * Returns the latest instance of the APEXLang Compiler using the version specified in supported versions.
   *
   * @return The latest instance of the APEXLang Compiler.
   */
  public static APEXLangCompiler getInstance () {
    return getInstance(LATEST_COMPILER_VERSION);
  }

  /**
   * Returns an instance of the APEXLang compiler, falling back to the latest version
   * when the given version is null or unsupported.
   *
   * @param version A supported compiler version
   */
  public static APEXLangCompiler getInstance (String version) {

    String targetVersion = version;
    // A null version means the latest one.
    if ( targetVersion == null ) {
      targetVersion = LATEST_COMPILER_VERSION;
    }

    APEXLangCompiler instance;
    boolean invalidVersion = false;

    // An unknown version does not fail. It logs a warning, uses the latest version, and the
    // returned instance is flagged.
    if (!supportedVersions.containsKey(targetVersion)) {

      LOGGER.log(Level.WARNING, "Unsupported APEXlang Compiler Version " + targetVersion + ", falling back to latest");

      targetVersion = LATEST_COMPILER_VERSION;
      invalidVersion = true;
    }

    instance = instanceMap.get(supportedVersions.get(targetVersion));

    if (instance == null) {
      synchronized (APEXLangCompiler.class) {
        // Copy of targetVersion for the lambda below. targetVersion is reassigned above, so it is
        // not effectively final and cannot be captured directly.
        String computedVersion = targetVersion;
        String resourceFileName = supportedVersions.get(computedVersion);
        // The cache entry is stored under the resource file name, so versions mapped to the same
        // resource share one compiler. With the class lock and computeIfAbsent, the metametadata
        // and the zip contents are parsed once per resource.
        instance = instanceMap.computeIfAbsent(resourceFileName, k -> {
          Metametadata metametadata = new MetametadataParser(resourceFileName).getMetametadata();
          // Central themes and native plugins are read from the same resource zip as the
          // metametadata.
          Map<String, Map<String, APEXAppFile>> centralThemesApxFiles = APEXLangCompiler.getCentralThemeApps(resourceFileName);  
          Map<String, APEXAppFile> nativePluginsApxFiles = APEXLangCompiler.getNativePluginsSourceCode(resourceFileName);

          return APEXLangCompiler.getInstance(metametadata, centralThemesApxFiles, nativePluginsApxFiles, computedVersion);
        });
      }
    }

    instance.setInvalidVersionFlag(invalidVersion);

    return instance;
  }

  // Setter for validity of compiler version
  private void setInvalidVersionFlag (boolean invalidVersion) {
    this.invalidVersionFlag = invalidVersion;
  }

  protected static APEXLangCompiler getInstance (Metametadata metametadata, Map<String, Map<String, APEXAppFile>> centralThemesApxFiles, Map<String, APEXAppFile> nativePluginsApxFiles, String version) {
    APEXLangCompiler newInstance = new APEXLangCompiler();
    newInstance.setVersion(version);
    // Must run before the steps below. They read the metametadata and hand this partly built
    // instance to the plugin and theme loaders.
    newInstance.setMetametadata(metametadata);
    newInstance.childComponentParents = buildChildComponentParents(metametadata);
    newInstance.componentTypeGenealogy = buildComponentTypeGenealogyMap(metametadata);
    newInstance.setFilenameComponentTypeMap(FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata()));
    newInstance.setComponentTypeOneToOneRelationship(
        APEXLangCompilerUtils.getRelationComponents(newInstance.getMetametadata()));
    newInstance.setPluginsLoader(new APEXLangNativePluginsCentralThemesLoader(newInstance, nativePluginsApxFiles, centralThemesApxFiles));
    newInstance.setCentralThemes((new APEXLangCentralThemeLoader(newInstance, centralThemesApxFiles)).getCentralThemes());
    newInstance.componentTypeFileBoundaryIndex = new ComponentTypeFileBoundaryIndex(metametadata);

    return newInstance;
  }

  /**
   * Whether path is an APEXlang file with the compiler's metametadata's defined extension.
   *
   * @param path File path
   * @return true if is an apex file.
   */
  public boolean isAPEXLangFile(String path) {
    return APEXLangCompilerUtils.isAPEXLangFile(path, metametadata);
  }

  /**
   * Whether the component type can be safely imported as a standalone file.
   *
   * @param componentTypeId Component type ID
   * @return true when the component type is standalone import safe
   */
  public boolean isComponentTypeStandaloneImportSafe(String componentTypeId) {
    return componentTypeFileBoundaryIndex.isStandaloneImportSafe(componentTypeId);
  }

  @Deprecated
  public boolean isComponentTypeSingleFileSafe(String componentTypeId) {
    return isComponentTypeStandaloneImportSafe(componentTypeId);
  }

  public boolean isSingleFileImportSupported() {
    return componentTypeFileBoundaryIndex.isSingleFileImportSupported();
  }

  /**
   * Whether path is an APEXlang file with the metametadata's defined extension.
   *
   * @param path File path
   * @param metametadata Enriched metametadata for compiler
   * @return true if path ends with the metametadata's file name extension
   *
   * @see APEXLangCompilerUtils 
   */
  @Deprecated
  public static boolean isAPEXLangFile(String path, Metametadata metametadata) {
    // A null path is never an APEXlang file.
    return path != null && path.endsWith(getFileNameExtension(metametadata));
  }

  /**
   * Get compiler's filename extension defined in the metametadata.
   *
   * @param metametadata Enriched metametadata for compiler
   * @return File extension defined in the metametadata.
   *
   * @see APEXLangCompilerUtils 
   */
  @Deprecated
  public static String getFileNameExtension(Metametadata metametadata) {
    return APEXLangCompilerUtils.getFileNameExtension(metametadata);
  }

  public void setFilenameComponentTypeMap(Map<String, FilePathComponentType> filenameComponentTypeMap) {
    this.filenameComponentTypeMap = filenameComponentTypeMap;
  }

  /**
   * Process import error from plsql syntax error.
   *
   * @param output The error output from plsql
   * @return The parsed syntax error from the compiler
   *
   * @see Transpiler 
   *
   * @deprecated use {@link #processImportError(Exception, String)} with an explicit PL/SQL source
   */
  @Deprecated
  public static APEXLangSyntaxError parsePLSQLError (String output) {
    // The cast picks the String overload of processImportError. A bare null would match both it
    // and the APEXLangCompilationResult overload, and the call would not compile.
    return Transpiler.processImportError(new APEXLangException(output), (String) null);
  }

  /**
   * Process import error from plsql syntax error.
   *
   * @param exception The exception from plsql
   * @param result Result from compilation
   * @return The parsed syntax error from the compiler
   *
   * @see Transpiler 
   */
  @Deprecated 
  public static APEXLangSyntaxError processImportError (Exception exception, APEXLangCompilationResult result) {
    return Transpiler.processImportError(exception, result);
  }

  /**
   * Process import error from plsql syntax error.
   *
   * @param exception The exception from plsql
   * @param plsql The PL/SQL source that caused the exception
   * @return The parsed syntax error from the compiler
   */
  public static APEXLangSyntaxError processImportError (Exception exception, String plsql) {
    return Transpiler.processImportError(exception, plsql);
  }

  private static Map<String, APEXAppFile> getNativePluginsSourceCode (String resourceFileName) {

    Map<String, APEXAppFile> pluginsInZip = Map.of();

    try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resourceFileName)) {
      // path filters for the native plugin files in the zip
      List<String> filters = List.of(
        "^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$",
        "^apexlangmeta/native-plugins/[^/.]*[.]ape?x$");

        // The filters keep .apx or .apex files whose base name has no dot, either directly under
        // native-plugins or in any subfolder.
        pluginsInZip = (new FileLoader()).getFilesFromZipInputStream(input, filters);

    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    return APEXLangCompiler.getNativePluginsSourceCode(pluginsInZip);

  }

  protected static Map<String, APEXAppFile> getNativePluginsSourceCode (Map<String, APEXAppFile> pluginsInZip) {

    Map<String, APEXAppFile> source = new HashMap<>();

    // A null map gives an empty result.
    if (pluginsInZip != null) {

      Set<String> paths = new HashSet<>(pluginsInZip.keySet());

      // to normalize the path names to files
      for (String path: paths) {

        // Drops the first two segments, so "apexlangmeta/native-plugins/foo/bar.apx" becomes
        // "foo/bar.apx". If two paths reduce to the same name, the later one overwrites the
        // earlier.
        String[] chunks = path.split("/");
        String[] subChunks = Arrays.copyOfRange(chunks, 2, chunks.length);
        String filename = String.join("/", subChunks);

        APEXAppFile content = pluginsInZip.get(path);
        source.put(filename, content);

      }

    }

    return source;

  }

  private static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(String resourceFileName) {
    
    Map<String, APEXAppFile> allApxFilesInZip = Map.of();
    
    try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resourceFileName)) {
      // path filter for the central theme files in the zip
      List<String> filters = Collections.singletonList(
        "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$"
      );

      // Only .apx or .apex files with a dot-free base name, at least one folder below
      // central-themes, are loaded.
      allApxFilesInZip = (new FileLoader()).getFilesFromZipInputStream(input, filters);

    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }    
        
    return getCentralThemeApps(allApxFilesInZip);

  }

  protected static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(Map<String, APEXAppFile> fileMap) {
    
    Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();

    Set<String> paths = new HashSet<>(fileMap.keySet());

    for (String path: paths) {

      // For "apexlangmeta/central-themes/theme-a/pages/p1.apx", the app key is "theme-a" and the
      // file name is "pages/p1.apx". A path with fewer than three segments would throw here. Paths
      // admitted by the loading filter always have at least four.
      String[] chunks = path.split("/");
      Map<String, APEXAppFile> appMap = deliveredApps.get(chunks[2]);
      if ( appMap == null ) {
        appMap = new HashMap<>();
        deliveredApps.put(chunks[2],appMap);
      }
      String filename = String.join("/",
        java.util.Arrays.copyOfRange(chunks, 3, chunks.length));
      // Entries are removed from fileMap inside the loop, which is why the keys were first copied
      // into a new set. Iterating the live key set while removing would throw
      // ConcurrentModificationException. The caller's map ends up empty, so it must be modifiable.
      appMap.put(filename, fileMap.remove(path));
    }

    return deliveredApps;
  
  }

  /**
   * Write the version-specific starter app files to the supplied path.
   *
   * @param version The compiler version, or null for the latest supported version
   * @param outputPath The export path selected for the starter app
   */
  public static void writeStarterAppFiles(String version, String outputPath, String appNameOverride, String appAliasOverride, String parsingSchemaOverride) throws IOException {
    // Unlike getInstance, an unsupported version here fails with an IOException instead of falling
    // back.
    String targetVersion = version == null ? LATEST_COMPILER_VERSION : version;
    String resource = supportedVersions.get(targetVersion);

    if ( resource == null ) {
      throw new IOException("Unsupported APEXlang Compiler Version " + targetVersion);
    }

    try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resource)) {
      List<String> filters = Collections.singletonList(
        "^apexlangmeta/starter-app/.*$"
      );

      APEXLangFileWriter.writeStarterAppFilesFromZipInputStream(
          input, filters, "apexlangmeta/starter-app", outputPath,
          appNameOverride, appAliasOverride, parsingSchemaOverride);
    } catch (IOException e) {
      throw new IOException("Unable to write starter app files: " + e.getMessage());
    }
  }

  /**
   * Get the compiler version
   *
   * @return The version
   */
  public String getVersion() {
    return this.version;
  }

  /**
   * Set the version of the compiler
   */
  private void setVersion (String version) {
    this.version = version;
  }

  /* Setter and Getter for meta metadata */
  private void setMetametadata(Metametadata metametadata) {
    // Every derived index is rebuilt from the new metametadata. The field must be assigned first
    // because the build methods read it.
    this.metametadata = metametadata;
    this.componentTypeFileBoundaryIndex = new ComponentTypeFileBoundaryIndex(metametadata);
    this.inversePropertyIdMap = new HashMap<>();

    for (Map.Entry<String, Property> propertyEntry : this.metametadata.getProperties().entrySet()) {
      // If two ids map to equal Property objects, the id seen last wins.
      this.inversePropertyIdMap.put(propertyEntry.getValue(), propertyEntry.getKey());
    }

    this.propertyCandidatesByType = buildPropertyCandidatesByType();
    this.defaultablePropertyIdsByType = buildDefaultablePropertyIdsByType();
  }

  /**
   * Builds an index of type id to group name to property name to candidates. Properties whose id,
   * group or property type is missing from the metametadata are left out. A type with a null
   * property map gets no entry; a type whose properties are all dropped gets an empty map.
   */
  private Map<String, Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>>> buildPropertyCandidatesByType() {
    Map<String, Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>>> candidatesByType =
        new HashMap<>();

    for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet()) {
      if (componentTypeEntry.getValue().getProperties() == null) {
        continue;
      }

      Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>> candidatesByGroup =
          candidatesByType.computeIfAbsent(componentTypeEntry.getKey(), key -> new HashMap<>());

      for (Map.Entry<String, ComponentType.ComponentProperty> componentPropertyEntry : componentTypeEntry.getValue()
          .getProperties().entrySet()) {
        String propertyId = componentPropertyEntry.getKey();
        Property property = metametadata.getProperties().get(propertyId);
        if (property == null) {
          continue;
        }

        Group group = metametadata.getGroups().get(property.getGroupId());
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        if (group == null || propertyType == null) {
          continue;
        }

        ComponentPropertyCandidateDefinition candidate = new ComponentPropertyCandidateDefinition(
            property,
            propertyId,
            componentPropertyEntry.getValue(),
            false);
        // Lists are used because two property ids of one type can share a group name and a
        // property name.
        candidatesByGroup
            .computeIfAbsent(group.getName(), key -> new HashMap<>())
            .computeIfAbsent(property.getName(), key -> new ArrayList<>())
            .add(candidate);

        if (propertyType.isMultiLine() || PropertyType.APEXPropertyDataType.BLOB.equals(propertyType.getDataType())) {
          ComponentPropertyCandidateDefinition fileCandidate = new ComponentPropertyCandidateDefinition(
              property,
              propertyId,
              componentPropertyEntry.getValue(),
              true);
          // The group map was just created by the computeIfAbsent above, so get never returns null
          // here. Multi-line and BLOB properties also get a second entry under the name plus
          // "File", e.g. "source" and "sourceFile", marked as a file candidate.
          candidatesByGroup
              .get(group.getName())
              .computeIfAbsent(property.getName() + "File", key -> new ArrayList<>())
              .add(fileCandidate);
        }
      }
    }

    return candidatesByType;
  }

  private Map<String, Set<String>> buildDefaultablePropertyIdsByType() {
    Map<String, Set<String>> propertyIdsByType = new HashMap<>();

    for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet()) {
      Map<String, ComponentType.ComponentProperty> componentProperties = componentTypeEntry.getValue().getProperties();
      if (componentProperties == null) {
        continue;
      }

      // Insertion-ordered, so the set follows the order of the type's property map.
      Set<String> defaultablePropertyIds = new LinkedHashSet<>();
      for (Map.Entry<String, ComponentType.ComponentProperty> componentPropertyEntry : componentProperties.entrySet()) {
        ComponentType.ComponentProperty componentProperty = componentPropertyEntry.getValue();
        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
        // A property is defaultable when it has a default value or its API parameter is marked
        // required. A null isRequired counts as not required.
        if (componentProperty.getDefaultValue() != null
            || (apiParameter != null && Boolean.TRUE.equals(apiParameter.getIsRequired()))) {
          defaultablePropertyIds.add(componentPropertyEntry.getKey());
        }
      }

      propertyIdsByType.put(
          componentTypeEntry.getKey(),
          Collections.unmodifiableSet(defaultablePropertyIds));
    }

    return Collections.unmodifiableMap(propertyIdsByType);
  }

  /**
   * Types without a property map, and any call made before metametadata is set, give an empty set.
   */
  Set<String> getDefaultablePropertyIds(String componentTypeId) {
    return defaultablePropertyIdsByType != null
        ? defaultablePropertyIdsByType.getOrDefault(componentTypeId, Set.of())
        : Set.of();
  }

  public Metametadata getMetametadata() {
    return metametadata;
  }

    public java.util.List<DeploymentFileProperty> getDeploymentFileProperties() {
        Metametadata metadata = getMetametadata();
        // Returns an immutable empty list when no metadata or component types are loaded.
        if (metadata == null) {
            return java.util.List.of();
        }

        java.util.Map<String, ComponentType> componentTypes = metadata.getComponentTypes();
        if (componentTypes == null || componentTypes.isEmpty()) {
            return java.util.List.of();
        }

        java.util.Map<String, Property> properties = metadata.getProperties();
        java.util.Map<String, Group> groups = metadata.getGroups();
        java.util.List<DeploymentFileProperty> deploymentProperties = new java.util.ArrayList<>();

        for (java.util.Map.Entry<String, ComponentType> componentEntry : componentTypes.entrySet()) {
            String componentTypeId = componentEntry.getKey();
            ComponentType componentType = componentEntry.getValue();
            if (componentType == null) {
                continue;
            }

            java.util.Map<String, ComponentType.ComponentProperty> componentProperties = componentType.getProperties();
            if (componentProperties == null || componentProperties.isEmpty()) {
                continue;
            }

            String componentTypeName = null;
            if (componentType.getName() != null) {
                componentTypeName = componentType.getName().getSingular();
            }

            Group defaultGroup = (groups != null && componentType.getDefaultGroupId() != null)
                    ? groups.get(componentType.getDefaultGroupId())
                    : null;
            String defaultGroupName = (defaultGroup != null) ? defaultGroup.getName() : null;

            for (java.util.Map.Entry<String, ComponentType.ComponentProperty> propertyEntry : componentProperties.entrySet()) {
                String propertyId = propertyEntry.getKey();
                ComponentType.ComponentProperty componentProperty = propertyEntry.getValue();
                if (componentProperty == null) {
                    continue;
                }

                ComponentType.DeploymentFile deploymentFile = componentProperty.getDeploymentFile();
                // Only an explicit TRUE counts as changeable. A null flag excludes the property.
                if (deploymentFile == null || !Boolean.TRUE.equals(deploymentFile.getIsChangable())) {
                    continue;
                }

                Property property = (properties != null) ? properties.get(propertyId) : null;
                String propertyName = null;
                if (property != null) {
                    propertyName = property.getName();
                }
                // The catalog name is preferred; an empty one falls back to the component
                // property's own name, which may also be null.
                if (propertyName == null || propertyName.isEmpty()) {
                    if (componentProperty.getPropertyName() != null) {
                        propertyName = componentProperty.getPropertyName();
                    }
                }

                PropertyType propertyType = property != null
                        ? metametadata.getPropertyTypes().get(property.getType())
                        : null;
                // Properties with no catalog entry or an unknown type are reported as STRING.
                PropertyType.APEXPropertyDataType propertyDataType = PropertyType.APEXPropertyDataType.STRING;
                if (propertyType != null) {
                    propertyDataType = propertyType.getDataType();
                }

                // The component property's own groupId wins, falling back to
                // the catalog property's groupId.
                String groupId = componentProperty.getGroupId();
                if (groupId == null && property != null) {
                    groupId = property.getGroupId();
                }

                String propertyGroupName = null;
                Group group = (groups != null && groupId != null) ? groups.get(groupId) : null;
                if (group != null) {
                    propertyGroupName = group.getName();
                }
                // Falls back to the component property's stored group name when the group id
                // resolves to nothing.
                if (propertyGroupName == null) {
                    propertyGroupName = componentProperty.getGroupName();
                }
                // The group is optional when it matches the component type's default group.
                ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                String apiParameterDataType = (apiParameter == null) ? null : apiParameter.getDataType();

                // Groups are compared by name, not id. With no default group the flag is always
                // false.
                boolean propertyGroupNameOptional = (defaultGroupName != null)
                        && defaultGroupName.equals(propertyGroupName);
                deploymentProperties.add(new DeploymentFileProperty(
                        componentTypeId,
                        componentTypeName,
                        propertyId,
                        propertyName,
                        propertyGroupName,
                        deploymentFile.getCompilerParameter(),
                        deploymentFile.getPlsqlGetterApi(),
                        propertyDataType,
                        apiParameterDataType,
                        propertyGroupNameOptional
                ));
            }
        }

        return deploymentProperties;
    }

    public String getBuildID() {
        return metametadata.getBuildID();
    }

    private void setPluginsLoader(APEXLangNativePluginsCentralThemesLoader pluginsLoader) {
        this.pluginsLoader = pluginsLoader;
    }

    public APEXLangNativePluginsCentralThemesLoader getPluginsLoader() {
        return pluginsLoader;
    }

    public Map<String, Map<String, ComponentRelation>> getComponentTypeOneToOneRelationship() {
        return this.componentTypeOneToOneRelationship;
    }
    public void setComponentTypeOneToOneRelationship( Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship) {
        this.componentTypeOneToOneRelationship = componentTypeOneToOneRelationship;
    }

    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return centralThemes;
    }

    public void setCentralThemes(Map<String, APEXLangCompilerContext> centralThemes) {
        this.centralThemes = centralThemes;
    }

    List<Component> readParameters(String source, String filename) {
        // Uses a fresh context, no file map, no parent and empty SortedFilePaths, so no child
        // files are read. Warnings and errors are discarded.
        return readParameters(
          source,
          filename,
          new ArrayList<APEXLangWarning>(), 
          new ArrayList<APEXLangSyntaxError>(),
          new APEXLangCompilerContext(),
          Map.of(),
          null,
          new SortedFilePaths(),
                false,
                new LinkedHashSet<RawComponent>(),
                new ArrayList<Component>());
    }

    List<Component> readParameters(String source, String filename, List<APEXLangWarning> warnings,
                                   List<APEXLangSyntaxError> errors, boolean gettingContext) {
        // Same as above but reports into the caller's lists and passes gettingContext through.
        return readParameters(
                source,
                filename,
                warnings,
                errors,
                new APEXLangCompilerContext(),
                Map.of(),
                null,
                new SortedFilePaths(),
                gettingContext,
                new LinkedHashSet<RawComponent>(),
                new ArrayList<Component>());
    }

    List<Component> readParameters(String source, String filename, List<APEXLangWarning> warnings,
                                   List<APEXLangSyntaxError> errors) {
        return readParameters(
          source,
          filename,
          warnings,
          errors,
          new APEXLangCompilerContext(),
          Map.of(),
          null,
          new SortedFilePaths(),
                false,
                new LinkedHashSet<RawComponent>(),
                new ArrayList<Component>());
    }

    private boolean hasExcessiveComponentNesting(List<Token> tokens,
            String filename, List<APEXLangSyntaxError> errors) {
        final int maximumDepth = MAX_COMPONENT_NESTING_DEPTH;
        int depth = 0;
        // A COMPONENT_DECLARATION token opens a nesting level, a CLOSE_COMPONENT token closes one.
        for (Token token : tokens) {
            if (token.getType() == APEXLangLexer.COMPONENT_DECLARATION) {
                // The error is raised on the first opening token past the limit, that is the 101st
                // open level.
                depth++;
                if (depth > maximumDepth) {
                    errors.add(new APEXLangSyntaxError(token.getLine(),
                            token.getCharPositionInLine(),
                            "Component nesting depth exceeds the maximum of " + maximumDepth + ".",
                            token.getStartIndex(),
                            token.getText(),
                            token.getStartIndex(),
                            token.getStopIndex(),
                            filename,
                            APEXLangSyntaxError.ErrorType.SYNTAX,
                            null));
                    return true;
                }
            } else if (token.getType() == APEXLangLexer.CLOSE_COMPONENT && depth > 0) {
                depth--;
            }
        }
        return false;
    }

    /**
     * A brace counts as opening a complex property only when the rest of its line, trimmed, ends
     * in a colon. For example "  attrs: {" gives prefix "attrs:", with nothing after the colon, so
     * it is true. "a: b {" leaves " b" after the colon, so it is false. At index 0, lastIndexOf
     * returns -1, which gives lineStart 0.
     */
    private boolean isComplexPropertyOpening(String source, int braceIndex) {
        int lineStart = source.lastIndexOf('\n', braceIndex - 1) + 1;
        String prefix = source.substring(lineStart, braceIndex).trim();
        int colon = prefix.lastIndexOf(':');
        return colon >= 0 && prefix.substring(colon + 1).isBlank();
    }

    /**
     * A brace closes a complex property only when it stands alone on its line, apart from
     * whitespace. The last line may have no newline, so the search runs to the end of the source.
     */
    private boolean isComplexPropertyClosing(String source, int braceIndex) {
        int lineStart = source.lastIndexOf('\n', braceIndex - 1) + 1;
        int lineEnd = source.indexOf('\n', braceIndex);
        if (lineEnd < 0) {
            lineEnd = source.length();
        }

        return source.substring(lineStart, braceIndex).isBlank()
                && source.substring(braceIndex + 1, lineEnd).isBlank();
    }

    private boolean hasExcessiveComplexPropertyNesting(String source, String filename,
                                                       List<APEXLangSyntaxError> errors) {
        final int maximumDepth = MAX_COMPLEX_PROPERTY_NESTING_DEPTH;
        int depth = 0;
        int line = 1;
        boolean quoted = false;
        boolean escaped = false;
        boolean lineComment = false;
        boolean blockComment = false;
        boolean markdownString = false;

        for (int i = 0; i < source.length(); i++) {
            char current = source.charAt(i);
            char next = i + 1 < source.length() ? source.charAt(i + 1) : '\0';
            // Lines are counted before the comment and string states are checked, so the reported
            // line stays correct after multi-line comments and strings.
            if (current == '\n') {
                line++;
            }

            if (lineComment) {
                if (current == '\n') {
                    lineComment = false;
                }
                continue;
            }
            if (blockComment) {
                if (current == '*' && next == '/') {
                    blockComment = false;
                    i++;
                }
                continue;
            }
            if (markdownString) {
                // The bound check lets a closing fence end exactly at the end of the source.
                // Adding 2 here plus the loop's own increment steps past all three backticks.
                if (current == '`' && i + 2 < source.length() && source.startsWith("```", i)) {
                    markdownString = false;
                    i += 2;
                }
                continue;
            }
            if (quoted) {
                // A backslash escapes the next character, so \" does not end the string and \\"
                // does.
                if (escaped) {
                    escaped = false;
                } else if (current == '\\') {
                    escaped = true;
                } else if (current == '"') {
                    quoted = false;
                }
                continue;
            }

            // Braces inside comments, quoted strings and fenced strings never change the depth.
            if (current == '/' && next == '/') {
                lineComment = true;
                i++;
            } else if (current == '/' && next == '*') {
                blockComment = true;
                i++;
            } else if (current == '"') {
                quoted = true;
            } else if (current == '`' && i + 2 < source.length() && source.startsWith("```", i)) {
                markdownString = true;
                i += 2;
            } else if (current == '{' && isComplexPropertyOpening(source, i)) {
                depth++;
                if (depth > maximumDepth) {
                    int lineStart = source.lastIndexOf('\n', i - 1) + 1;
                    // The column is a zero-based offset from the line start, and the line is
                    // 1-based. Start and stop are both i because the token is the single "{".
                    errors.add(new APEXLangSyntaxError(line, i - lineStart,
                            "Complex property nesting depth exceeds the maximum of " + maximumDepth + ".",
                            i, "{", i, i, filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
                    return true;
                }
            } else if (current == '}' && depth > 0 && isComplexPropertyClosing(source, i)) {
                depth--;
            }
        }
        return false;
    }

    List<Component> readParameters(String source, String filename, List<APEXLangWarning> warnings,
                                   List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext,
                                   Map<String, APEXAppFile> fileMap,
                                   Component parentComponent, SortedFilePaths sortedFilePaths, boolean gettingContext,
                                   Set<RawComponent> pendingRawComponent, List<Component> parsedComponents) {

        // Stale referencables for this file are dropped before it is read again;
        // addComponentsToReferencablesContext later puts back a fresh map for each file that has
        // identified components.
        compilerContext.getReferencablesMap().remove(filename);
        Collection<RawComponent> rawComponents;
        // A cached file skips both nesting checks and the parse, so this call adds no syntax
        // errors for it. Only files that passed both depth checks are ever cached.
        if (compilerContext.getRawComponents().containsKey(filename)) {
            rawComponents = compilerContext.getRawComponents().get(filename);
        } else if (hasExcessiveComplexPropertyNesting(source, filename, errors)) {
            rawComponents = java.util.List.of();
        } else {
            APEXLangErrorListener errorListener = new APEXLangErrorListener(filename);
            CharStream input = CharStreams.fromString(source);
        
            // Create a lexer that feeds off of input CharStream
            APEXLangLexer lexer = new APEXLangLexer(input);
            lexer.removeErrorListeners();
            lexer.addErrorListener(errorListener);
            // Create a buffer of tokens pulled from the lexer
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            // All tokens are buffered up front so the component depth check can see the whole
            // stream. The parser then reads from the same buffer without lexing again.
            tokens.fill();

            if (hasExcessiveComponentNesting(tokens.getTokens(), filename, errors)) {
                // Lexer errors raised while filling the buffer are still reported alongside the
                // depth error.
                errors.addAll(errorListener.getErrors());
                rawComponents = java.util.List.of();
            } else {
                // Create a parser that feeds off the tokens buffer
                APEXLangParser parser = new APEXLangParser(tokens);
                parser.removeErrorListeners();
                parser.addErrorListener(errorListener);
                APEXLangParser.ProgramContext tree = parser.program();
                // Parser errors are added before the listener's own errors, so syntax errors come
                // first in the list.
                errors.addAll(errorListener.getErrors());
        
                // Do parsing
                APEXLangListener listener = new APEXLangListener(filename);
                ParseTreeWalker walker = new ParseTreeWalker();
                walker.walk(listener, tree);

                if (listener.getErrors().size() > 0) {
                    errors.addAll(listener.getErrors());
                }

                rawComponents = listener.getRawComponents();
                compilerContext.getRawComponents().put(filename, rawComponents);
            }
        }
    
        // This runs on cached raw components as well, on every call.
        rawComponents.forEach(RawComponent::initPendingParameters);

        List<Component> parsedComponentsInternal = convertRawComponentsToComponents(rawComponents, warnings, errors, filename,
                                                                           compilerContext, parentComponent, gettingContext, pendingRawComponent, parsedComponents);
        
        // Children are attached to the first parsed component whose type id matches this entry. If
        // none matches, each child file is read with a null parent.
        if (sortedFilePaths.getChildrenFiles().size() > 0) {
            Component parent = null;
            for (Component currComponent : parsedComponentsInternal) {
                if (currComponent.getTypeId().equals(sortedFilePaths.getComponentTypeId())) {
                    parent = currComponent;
                    break;
                }
            }
            for (SortedFilePaths childrenFilePath : sortedFilePaths.getChildrenFiles()) {
                var childrenFilename = childrenFilePath.getFilePath();
                // Every child path must be a key in fileMap, otherwise getContentString is called
                // on null. The recursive call shares warnings, errors, context, pending set and
                // parsedComponents with this one.
                List<Component> childrenComponents = this.readParameters(fileMap.get(childrenFilename).getContentString(), childrenFilename, warnings, errors, compilerContext, fileMap, parent, childrenFilePath, gettingContext, pendingRawComponent, parsedComponents);
                // This needs the list from convertRawComponentsToComponents to be modifiable
                // whenever there are child files.
                parsedComponentsInternal.addAll(childrenComponents);
            }        
        }

        // Components from this file and all its child files are merged into insert order.
        // Stream.toList returns an unmodifiable list.
        parsedComponentsInternal = parsedComponentsInternal.stream().sorted(Comparator.comparing(Component::getInsertOrder)).toList();
        
        return parsedComponentsInternal;
    }

    private void addComponentsToReferencablesContext(List<Component> parsedComponents, APEXLangCompilerContext compilerContext) {
        // Nested map of filename to type id to external identifier to components. A set per
        // identifier keeps every component that shares one.
        Map<String, Map<String, Map<String, Set<Component>>>> contextReferenceablesMap = new HashMap<>();
        for (Component component : parsedComponents) {
            compilerContext.addComponent(component, metametadata);

            // Add to this compiler contextReferenceablesMap
            String externalIdentifier = component.getExternalIdentifier();
            // Components without an external identifier still go into the context but cannot be
            // looked up by identifier.
            if (externalIdentifier != null) {
                contextReferenceablesMap.computeIfAbsent(component.getFilename(), filename -> new HashMap<>());
                contextReferenceablesMap.get(component.getFilename()).computeIfAbsent(component.getTypeId(), typeId -> new HashMap<>());
                contextReferenceablesMap.get(component.getFilename()).get(component.getTypeId()).computeIfAbsent(externalIdentifier, id -> new HashSet<>());
                contextReferenceablesMap.get(component.getFilename()).get(component.getTypeId()).get(externalIdentifier).add(component);
            }
        }

        for (String filename : contextReferenceablesMap.keySet()) {
            // This replaces the whole per-file map built on an earlier pass.
            compilerContext.getReferencablesMap().put(filename, contextReferenceablesMap.get(filename));
        }

        // These defaults are written to the context when no matching component or property is
        // found: empty ids, global page 0, and no compatibility mode.
        String centralThemeAppId = "";
        String currentThemeId =  "";
        Integer globalPage = 0;
        Float compatibilityMode = null;

        String currThemeProp = metametadata.getMapping().getTheme().getCurrent().getPropertyId();
        String currentThemeComponentTypeId = metametadata.getMapping().getTheme().getCurrent().getComponentTypeId();
        String globalPageComponentTypeId = metametadata.getMapping().getPage().getGlobalPageId().getComponentTypeId();
        String globalPageProp = metametadata.getMapping().getPage().getGlobalPageId().getPropertyId();
        String compatibilityModeComponentTypeId = metametadata.getMapping().getCompatibilityModePropertyId() != null ? metametadata.getMapping().getCompatibilityModePropertyId().getComponentTypeId() : null;
        String compatibilityModePropertyId = metametadata.getMapping().getCompatibilityModePropertyId() != null ? metametadata.getMapping().getCompatibilityModePropertyId().getPropertyId() : null;
        String centralThemePropertyId = metametadata.getMapping().getTheme().getCentral().getPropertyId();
        String themeComponentTypeId = metametadata.getMapping().getTheme().getCentral().getComponentTypeId();
        
        Map<String, Component> componentCurrentThemeMap = compilerContext.getComponentsFromWorkspace(currentThemeComponentTypeId);
        if (componentCurrentThemeMap.size() > 0) {
            // Only the first component the workspace returns for this type is used.
            Component componentCurrentTheme = componentCurrentThemeMap.values().iterator().next();
            ComponentParameter currentThemeCP = componentCurrentTheme.getParameters().get(currThemeProp);
            if (currentThemeCP != null) {
                currentThemeId = currentThemeCP.getValue();
                // A value written as a reference, for example "@x", is stored as "x".
                if (currentThemeId.startsWith("@")) {
                    currentThemeId = currentThemeId.substring(1); // Remove leading @
                }
            } else {
                // If there is no parsed parameter, the value is read from the component's raw text
                // instead.
                currentThemeId = readPropertyFromRawComponent(currThemeProp, componentCurrentTheme);
            }

            // Find the theme with the ID currentThemeId and get the subscription central theme
            Map<String, Component> componentsFromCurrentTheme = compilerContext.getComponentsFromComponentScope(componentCurrentTheme, themeComponentTypeId);
            if (componentsFromCurrentTheme != null && componentsFromCurrentTheme.get(currentThemeId) != null) {
                // Get subscription app
                ComponentParameter subscription = componentsFromCurrentTheme.get(currentThemeId).getParameters().get(centralThemePropertyId);
                if (subscription != null) {
                    centralThemeAppId = subscription.getValue();
                } else {
                    String ref = readPropertyFromRawComponent(centralThemePropertyId, componentsFromCurrentTheme.get(currentThemeId));
                    if (!ref.equals("")) {
                        // Only a reference with exactly three '/'-separated parts is used, and its
                        // middle part becomes the app id. For example "x/y/z" gives "y", while
                        // "x/y" leaves the id empty.
                        String[] chunks = ref.split("/");
                        if (chunks.length == 3) {
                            centralThemeAppId = chunks[1];
                        }
                    }
                }
            }
        }

        Map<String, Component> componentGlobalPageMap = compilerContext.getComponentsFromWorkspace(globalPageComponentTypeId);
        if (componentGlobalPageMap.size() > 0) {
            Component componentGlobalPage = componentGlobalPageMap.values().iterator().next();
            ComponentParameter globalPageCP = componentGlobalPage.getParameters().get(globalPageProp);
            if (globalPageCP != null) {
                // This assumes the global page parameter always holds integer data. intValue drops
                // any fractional part.
                APEXLangIntegerDataType data = (APEXLangIntegerDataType) globalPageCP.getData();
                globalPage = data.getNumber().intValue();
            }
        }

        Map<String, Component> componentCompatibilityModeMap = compilerContext.getComponentsFromWorkspace(compatibilityModeComponentTypeId);
        if (componentCompatibilityModeMap.size() > 0) {
            Component componentCompatibilityMode = componentCompatibilityModeMap.values().iterator().next();
            ComponentParameter compModeParameter = componentCompatibilityMode.getParameters().get(compatibilityModePropertyId);
            if (compModeParameter != null) {
                try {
                    // A value that is not a number leaves compatibilityMode null instead of
                    // failing the pass.
                    compatibilityMode = Float.parseFloat(compModeParameter.getValue());
                } catch (NumberFormatException e) {
                    // Leave compatibilityMode unset
                }
            }
        }

        compilerContext.setCentralThemeAppId(centralThemeAppId);
        compilerContext.setCurrentTheme(currentThemeId);
        compilerContext.setGlobalPage(globalPage);
        compilerContext.setCompatibilityMode(compatibilityMode);
    }

    private ComponentFoundResult findComponentForName(RawComponent rawComponent, Component parentComponent) {
        // Find component type for componentname
        Collection<String> candidates = APEXLangCompilerUtils.findComponentsWithName(rawComponent.getComponentTypeName(), metametadata);

        if (candidates.size() == 0) {
            return ComponentFoundResult.noMatch(candidates.size());
        }

        // A single candidate at top level is accepted without checking the file path. With a
        // parent, even one candidate must pass the parent checks.
        if (candidates.size() == 1 && parentComponent == null) {
            return new ComponentFoundResult(candidates.iterator().next(), null, candidates.size());
        }

        // Candidates are tried in the order the utility returns them, and the first match wins.
        // For each candidate the direct parent is tried before its related components.
        for (String componentTypeId : candidates) {
            ComponentType componentType = getMetametadata().getComponentTypes().get(componentTypeId);
            if (matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), parentComponent, componentType)) {
                return new ComponentFoundResult(componentTypeId, parentComponent, candidates.size());
            } else {
                // The candidate does not match the parent;
                // try the parent's related components instead
                Collection<Component> relatedComponents = parentComponent != null ? parentComponent.getRelatedComponentsFound() : new ArrayList<>();
                for (Component relatedComponent : relatedComponents) {
                    if (matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), relatedComponent, componentType)) {
                        return new ComponentFoundResult(componentTypeId, relatedComponent, candidates.size());
                    }
                }
            }
        }

        // Can not find
        return parentComponent != null ? ComponentFoundResult.invalidParent(candidates.size()) : ComponentFoundResult.noMatch(candidates.size());
    }

    /**
     * Result of a type lookup. A null componentTypeId means no match, and numberOfCandidates is
     * kept even then.
     */
    private static class ComponentFoundResult {
        private String componentTypeId;
        private Component parent;
        private boolean invalidParent;
        private int numberOfCandidates;

        public ComponentFoundResult(String componentTypeId, Component parent, int numberOfCandidates) {
            this(componentTypeId, parent, false, numberOfCandidates);
        }

        private ComponentFoundResult(String componentTypeId, Component parent, boolean invalidParent, int numberOfCandidates){
            this.componentTypeId = componentTypeId;
            this.parent = parent;
            this.invalidParent = invalidParent;
            this.numberOfCandidates = numberOfCandidates;
        }

        public static ComponentFoundResult invalidParent(int numberOfCandidates) {
            return new ComponentFoundResult(null, null, true, numberOfCandidates);
        }

        public static ComponentFoundResult noMatch(int numberOfCandidates) {
            return new ComponentFoundResult(null, null, false, numberOfCandidates);
        }

        public int getNumberOfCandidates() {
            return numberOfCandidates;
        }

        public String getComponentTypeId() {
            return componentTypeId;
        }

        public Component getParent() {
            return parent;
        }

        public boolean isInvalidParent() {
            return invalidParent;
        }
    }

    private boolean matchCandidateWithComponentType(String componentTypeId, String filename, Component parentComponent, ComponentType componentType) {
        // Top-level components match by file path alone. Components with a parent match only
        // through isValidParent.
        if (parentComponent == null && APEXLangCompilerUtils.matchCandidateWithFilename(filename, componentType.getFilePath(), metametadata)) {
            return true;
        }

        if (componentType.getParent() != null && parentComponent != null && isValidParent(parentComponent, componentType)) {
            return true;
        }

        return false;
    }

    private boolean isValidParent(Component parentComponent, ComponentType componentType) {

        if (!componentType.getParent().getComponentTypeId().equals(parentComponent.getTypeId())) {
            return false;
        }

        // Types kept in an external file skip the depending-on visibility rule.
        if (componentType.getExternalFile() != null) {
            return true;
        }

        if (componentType.getParent().getDependingOn() != null) {
            return APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parentComponent, componentType.getParent().getDependingOn(), metametadata);
        }

        return true;
    }

  /**
   * This returns only components converted in this call. Components whose type is not yet known go
   * into the pending set, and unknown names are reported or logged.
   */
  private List<Component> convertRawComponentsToComponents(Collection<RawComponent> rawComponents, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, APEXLangCompilerContext compilerContext, Component parentFromDifferentSourceFile, boolean gettingContext, Set<RawComponent> pendingRawComponent, List<Component> parsedComponents) {

    List<Component> parsedComponentsInternal = new ArrayList<Component>();
    Map<RawComponent, Component> componentLookUpMap = new HashMap<>();
    Component parsedComponent;

    for (RawComponent rawComponent : rawComponents) {
      RawComponent rawParent = rawComponent.getParent();
      Component parentComponent = parentFromDifferentSourceFile;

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

      addDefaultToCurrentComponent(parsedComponent, compilerContext);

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
          Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), parsedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGenealogy.get(componentOneToOneId));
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

          addDefaultToCurrentComponent(component, compilerContext);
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
    addDefaultToCurrentComponent(parsedComponent, compilerContext);
    addDefaultValuesForPlugin(parsedComponent, compilerContext);

    // Repeat until a pass no longer changes the number of pending parameters
    while (rawParametersForNextPass.size() != previousRawParametersSize) {
      previousRawParametersSize = rawParametersForNextPass.size();
      rawParametersForNextPass = addParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, false, compilerContext, gettingContext, parsedComponents);
      // Defaults are applied again after every pass, because newly compiled parameters can make
      // more defaults visible under their depends-on rules. Those defaults can in turn unblock
      // pending parameters in the next pass.
      addDefaultToCurrentComponent(parsedComponent, compilerContext);
      addDefaultValuesForPlugin(parsedComponent, compilerContext);
    }

    return rawParametersForNextPass;
  }

  /**
   * This fills defaults into related components and their own related components, two levels deep
   * only, before the parameters of the main component are exhausted.
   */
  private Collection<RawParameter> addAndExhaustParametersFromRawComponentAndAddDefaults(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext, boolean gettingContext, List<Component> parsedComponents) {

    addDefaultToCurrentComponent(parsedComponent, compilerContext);

    for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
      ComponentType oneToOneComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
      Set<String> componentPropertyIds = oneToOneComponentType.getProperties().keySet();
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

    /**
     * Second level of one-to-one relations: for each related component already found, adds its own
     * relations that are not present yet. Related components without possible relations are
     * skipped.
     */
    private void addRelatedToRelatedComponents(Component parsedComponent,
                                               APEXLangCompilerContext compilerContext) {
        for (Component relatedComponent : parsedComponent.getRelatedComponentsFound()) {
            if (relatedComponent.getPossibleComponentRelations() == null) {
                continue;
            }
            for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : relatedComponent.getPossibleComponentRelations().entrySet()) {
                String componentOneToOneId = componentOneToOneEntry.getKey();
                // A relation already present is never created again, so running this more than
                // once adds no duplicates.
                if (relatedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                    continue;
                }
                ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                boolean match = true;
                // A relation with no depend-on rule, or one with an empty condition list, always
                // matches.
                if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
                    match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(relatedComponent, componentOneToOne.getDependingOn(), this.metametadata);
                }
                if (match) {
                    ComponentType componentType = componentOneToOne.getComponentType();
                    Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), relatedComponent, new ArrayList(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGenealogy.get(componentOneToOneId));
                    component.setParent(relatedComponent);

                    // A plugin is only set when the parsed component has one and the related type
                    // declares one. A plugin cached in the context under the same apexlang name
                    // and plugin is reused. Otherwise one is built from the parent plugin's
                    // settings and persisted, so later lookups find it.
                    if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
                        ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                        ComponentPlugin newComponentPlugin = compilerContext.loadComponentPlugin(parentPlugin.getApexlangName(), componentType.getPlugin());

                        if (newComponentPlugin == null) {
                            newComponentPlugin = new ComponentPlugin(parentPlugin.getPlugin(), componentType.getPlugin(), parentPlugin.getPluginType(), metametadata,
                                    parentPlugin.isNativePlugin(), parentPlugin.isCentral(), parentPlugin.getApexlangName());
                            compilerContext.persistComponentPlugin(newComponentPlugin, componentType.getPlugin());
                        }
                        component.setComponentPlugin(newComponentPlugin);
                    }
                    relatedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                }
            }
        }
    }

    /**
     * Applies defaults for every property the component's type declares, following depend-on
     * rules.
     */
    private void addDefaultToCurrentComponent(Component parsedComponent, APEXLangCompilerContext compilerContext) {
        Set<String> componentPropertyIds = parsedComponent.getComponentType().getProperties().keySet();
        for (String componentPropertyId : componentPropertyIds) {
            addDefaultValueRecursiveForDependsOn(parsedComponent, componentPropertyId, false, parsedComponent.getTypeId(), compilerContext);
        }
    }

    /**
     * Order matters here. Each exhaust pass runs after new defaults or related components were
     * added, so raw parameters that could not be placed before get another try. The last pass,
     * which also adds defaults, runs only if some remain.
     */
    private void addComponentParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent,
                                                        boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors,
                                                        List<Component> parsedComponents, APEXLangCompilerContext compilerContext, boolean finalPass,
                                                        boolean gettingContext) {
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent,
                rawComponent, ignoreErrors, warnings, errors, compilerContext, gettingContext, parsedComponents);
        // After we exhaust all attributes, we look at the component definition to see what the component can have,
        // which might have contained defaulted values
        addDefaultToCurrentComponent(parsedComponent, compilerContext);
        addDefaultValuesForPlugin(parsedComponent, compilerContext);
        // Tries to add related components
        addRelatedComponents(parsedComponent, compilerContext);
        // Add and exhaust again
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                warnings, errors, compilerContext, gettingContext, parsedComponents);
        // RELATED
        addRelatedComponents(parsedComponent, compilerContext);

        // Add defaults for the one-to-one components found
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            // One-to-one components go into parsedComponents next to their parent. Their type must
            // be present in the metametadata under their type id.
            parsedComponents.add(oneToOneComponent);
            ComponentType oneToOneComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToOneComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(oneToOneComponent, compilerContext);

            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId(), compilerContext);
            }
        }
        // Examine the one-to-ones of the one-to-ones
        addRelatedToRelatedComponents(parsedComponent, compilerContext);
        // Only two levels of one-to-one nesting are expanded here.
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                parsedComponents.add(oneToOneToOneComponent);
                ComponentType oneToOneToOneComponentType = metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(oneToOneToOneComponent, compilerContext);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId(), compilerContext);
                }
            }
        }
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                warnings, errors, compilerContext, gettingContext, parsedComponents);
        // Every raw parameter was placed, so the pass with defaults is skipped.
        if (rawParametersToReview.size() == 0) {
            return;
        }
        // Add and exhaust with defaults
        rawParametersToReview = addAndExhaustParametersFromRawComponentAndAddDefaults(parsedComponent, rawComponent,
                ignoreErrors, warnings, errors, compilerContext, gettingContext, parsedComponents);
    }

    /**
     * Builds a component with its external identifier and parent property, then makes one exhaust
     * pass. Defaults and related components are not added here.
     */
    private Component createComponentFromRawComponent(RawComponent rawComponent, String componentTypeId,
                                                      ComponentType compType, Component parent, APEXLangCompilerContext compilerContext,
                                                      boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors,
                                                      boolean gettingContext, List<Component> parsedComponents) {
        String parentTypeId = compType.getParent() != null ? compType.getParent().getComponentTypeId() : "";
        Component parsedComponent = new Component(componentTypeId, compType, parentTypeId, rawComponent, parent,
                componentTypeOneToOneRelationship.get(componentTypeId), componentTypeGenealogy.get(componentTypeId));

        // An invalid external identifier is recorded as an error instead of being thrown, and the
        // component is still returned.
        try {
            addExternalIdentifier(parsedComponent, rawComponent, compilerContext);
        } catch (APEXLangValidationException e) {
            Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
            // Without a range for the identifier, the error covers the whole component.
            if(externalIdentifierRange == null) {
                externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
            }
            errors.add(new APEXLangSyntaxError(rawComponent.getLine(),
                    rawComponent.getColumn(),
                    "Invalid external identifier: " + rawComponent.getExternalIdentifierValue() + "\n" + e.getMessage(),
                    externalIdentifierRange.getStart(),
                    rawComponent.getExternalIdentifierValue(),
                    externalIdentifierRange.getStart(),
                    externalIdentifierRange.getEnd(), rawComponent.getFilename(), APEXLangSyntaxError.ErrorType.INVALID_EXTERNAL_IDENTIFIER, null));
        }

        // The parent property is only linked when the type names both a parent and a parent
        // property id.
        if (compType.getParent() != null && compType.getParent().getPropertyId() != null) {
            addParentProperty(parsedComponent, parent, compType.getParent().getPropertyId());
        }

        addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                warnings, errors, compilerContext, gettingContext, parsedComponents);

        return parsedComponent;
    }

    private void addStaticPropertyCandidates(List<PropertyCandidate> candidates, Component component,
                                             String propertyName, String groupName, boolean includeFileVariants) {
        // Does nothing for a null component or when no candidate index exists.
        if (component == null || propertyCandidatesByType == null) {
            return;
        }
        for (ComponentPropertyCandidateDefinition candidate
                : getStaticPropertyCandidateDefinitions(component.getTypeId(), groupName, propertyName,
                includeFileVariants)) {
            candidates.add(new PropertyCandidate(candidate.getProperty(), candidate.getPropertyId(),
                    candidate.getComponentProperty(), Boolean.valueOf(false), component, candidate.isMultilineFile()));
        }
    }

    /**
     * Never returns null. A missing type, group or property gives an empty list.
     */
    List<ComponentPropertyCandidateDefinition> getStaticPropertyCandidateDefinitions(
            String componentTypeId, String groupName, String propertyName, boolean includeFileVariants) {
        if (propertyCandidatesByType == null) {
            return List.of();
        }
        Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>> typePropertyCandidates =
                propertyCandidatesByType.get(componentTypeId);
        if (typePropertyCandidates == null) {
            return List.of();
        }
        Map<String, List<ComponentPropertyCandidateDefinition>> groupPropertyCandidates =
                typePropertyCandidates.get(groupName);
        if (groupPropertyCandidates == null) {
            return List.of();
        }
        // Multiline file variants are only kept when asked for
        return groupPropertyCandidates.getOrDefault(propertyName, List.of()).stream()
                .filter(candidate -> includeFileVariants || !candidate.isMultilineFile())
                .toList();
    }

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
                    ComponentPlugin oneToOneToOneComponentPlugin = oneToOneComponent.getComponentPlugin();
                    if (oneToOneToOneComponentPlugin != null) {
                        for (ComponentPlugin.CustomAttribute customAttribute : oneToOneToOneComponentPlugin.getCustomAttributes(oneToOneComponent)) {
                            if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                                ComponentType.ComponentProperty customProperty = oneToOneToOneComponentPlugin.getComponentPropertyFromCustomAttribute(customAttribute);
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
                while (parentComponentTypeId != null && cursor != null && !cursor.getTypeId().equals(parentComponentTypeId)) {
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
                                ComponentParameter typeParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId());
                                if (typeParameter == null) {
                                    continue;
                                }
                                String pluginTypeFound = typeParameter.getValue();
                                if (pt.equals(pluginTypeFound) && (!twentySixTwoHack || ComponentPlugin.supportsComponentType(currComponentPluginChildren, component.getComponentType(), metametadata.getPlugins().getComponentTypePropertyIds()))) {
                                    boolean isTemplateComponent = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()) != null && "TEMPLATE COMPONENT".equals(currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()).getValue());
                                    ComponentParameter themePropertyParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getThemePropertyId());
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
                    addDefaultToCurrentComponent(component, compilerContext);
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
                                if (componentProperty.getLov().getHierarchyComponentTypeIds().length > 0 && APP_ROOT_COMPONENT_TYPE_ID.equals(componentProperty.getLov().getHierarchyComponentTypeIds()[0])) {
                                    refAppId = hierarchyIdentifiers[0];
                                    refValue = String.join("/", Arrays.copyOfRange(hierarchyIdentifiers, 1, hierarchyIdentifiers.length));
                                }
                            } else {
                                if (LOV.LOVType.COMPONENT.equals(property.getLov().getType()) && APP_ROOT_COMPONENT_TYPE_ID.equals(property.getLov().getComponentTypeId())) {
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
                                if (LOV.LOVType.COMPONENT.equals(property.getLov().getType()) && APP_ROOT_COMPONENT_TYPE_ID.equals(property.getLov().getComponentTypeId())) {
                                    componentParameter.setData(new APEXLangSubscriptionReferenceDataType(refValue, refAppId, component, createReferenceBindVariables(refCompType), createReferenceBindVariableHierarchy(componentTypeGenealogy.get(property.getLov().getComponentTypeId())), componentProperty.getApiExpression(), stringData, supportsNotFlag, notFlag));
                                } else {
                                    String plsqlValue = resolvePlSQLValue(refValue, refCompType, componentProperty.getLov() != null ? componentProperty.getLov().getHierarchyComponentTypeIds() : null);
                                    componentParameter.setData(new APEXLangSubscriptionReferenceDataType(plsqlValue, refAppId, null, createReferenceBindVariables(refCompType), createReferenceBindVariableHierarchy(componentTypeGenealogy.get(property.getLov().getComponentTypeId())), componentProperty.getApiExpression(), stringData, supportsNotFlag, notFlag));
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
                                componentParameter.setData(new APEXLangSubscriptionReferenceDataType(refValue, "null", null, createReferenceBindVariables(refCompType), createReferenceBindVariableHierarchy(componentTypeGenealogy.get(property.getLov().getComponentTypeId())), componentProperty.getApiExpression(), stringData, supportsNotFlag, notFlag));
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
      if (APP_ROOT_COMPONENT_TYPE_ID.equals(componentTypeId)) {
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
                      .getActionPositions(),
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

    /**
     * Scopes are searched in a fixed order and all results accumulate in one map and one
     * filtered-out set. Local scopes use the "@" prefix, central theme workspace scope "@/" +
     * appId + "/", and global page and central theme component scopes "@/".
     */
    ReferenceAvailability getAvailableReference(Component component, APEXLangCompilerContext compilerContext, ComponentType.LOVScope lovScope, String lovScopeComponentTypeId, String componentTypeId, ComponentType.DependingOn filter, ComponentType.Parents[] parents) {
        Map<String, Location> references = new HashMap<>();
        Set<String> filteredOut = new HashSet<>();

        // Get the current Application.
        Map<String, Component> referenceAppFromWorkspace = compilerContext.getComponentsFromWorkspace(APP_ROOT_COMPONENT_TYPE_ID);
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
                        Map<String, Map<String, Component>> compTypeExternalIdComponentMap = getPluginsLoader().getCentralThemesComponentScopeMap().get(centralThemeId) != null ?
                                getPluginsLoader().getCentralThemesComponentScopeMap().get(centralThemeId).get(themeComponent) : null;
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
                        parentProperty = parent.getParameters().get(par.getPropertyId());
                    } else if (par.getPluginName() != null && par.getPluginAttributeStaticId() != null && par.getPluginName().equals(parent.getPluginName())) {
                        parentProperty = parent.getParameters().get(par.getPluginAttributeStaticId());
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
            // Declared on the requested type, which may be an ancestor's.
            componentProperty = (componentTypeId == null ? component.getComponentType() : metametadata.getComponentTypes().get(componentTypeId)).getProperties().get(parameterId);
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

        String currentComponentTypeId = componentTypeId == null ? currComponent.getTypeId() : componentTypeId;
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

        boolean propertyIsRequired = currComponent.isPropertyRequired(parameterId, customAttribute, metametadata);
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
                    Property mmdProperty = this.metametadata.getProperties().get(componentPropertyId);
                    PropertyType mmdPropertyType = this.metametadata.getPropertyTypes().get(mmdProperty.getType());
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
                Property property = getMetametadata().getProperties().get(propertyId);
                PropertyType propertyType = this.getMetametadata().getPropertyTypes().get(property.getType());
                Group group = getMetametadata().getGroups().get(property.getGroupId());
                // false marks a standard type property here. Plugin custom attributes below pass
                // true.
                boolean isRequired = component.isPropertyRequired(propertyId, false, this.metametadata);
                if(componentProperty != null && isRequired) {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, componentProperty.getDependingOn(), this.metametadata);
                    if (isVisible) {
                        ComponentParameter componentParameter = component.getParameters().get(entryProperty.getKey());
                        if (componentParameter == null) {
                            // Gives a message such as "Missing required parameter (id): Group -
                            // Name (type)", placed at the component's range.
                            APEXLangMissingRequiredPropertyError error = new APEXLangMissingRequiredPropertyError(component.getLine(),
                                    component.getColumn(), "Missing required parameter (" + entryProperty.getKey() + "): "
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
                        ComponentParameter componentParameter = component.getParameters().get(customAttribute.getStaticId());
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
                                    ComponentParameter existingParam = component.getParameters().get(propertyId);
                                    PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());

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

        Set<Component> pluginComponents = new HashSet<>();
        //Keep root-level components and components of the plugin component type
        for (Component currComponent : parsedComponents) {
            if (currComponent.getParent() == null || pluginComponentTypeId.equals(currComponent.getTypeId())) {
                pluginComponents.add(currComponent);
            }
        }
        return pluginComponents;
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
        public AppCtxData(String centralThemeAppId, String centralThemeThemeId, String currentThemeId, Integer globalPage, Float compatibilityMode) {
            this.centralThemeAppId = centralThemeAppId;
            this.centralThemeThemeId = centralThemeThemeId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
            this.compatibilityMode = compatibilityMode;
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
            addDefaultToCurrentComponent(parsedComponent, compilerContext);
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
            currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false, metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()), false, false, componentProperty)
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
        || fileComponentType.getParent().getComponentTypeId().equals(APP_ROOT_COMPONENT_TYPE_ID)) {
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
          fileComponentType.getParent() == null ? null : fileComponentType.getParent().getComponentTypeId(),
          new RawComponent(null, null, 0, 0, 0, 0, null, "", null, null, null),
          parent,
          null,
          componentTypeGenealogy.get(fileComponentTypeId));
        // signal that this component comes from an external file
        newComponent.setExternalFilePath(fullFileName);
        newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName));
        // Same blob expression as for explicit components; the bytes come from the hex content set
        // above.
        addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileContentPropertyId(), "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))", errors);
        // Example: prefix "app/files" or "app/files/" and file "app/files/img/a.png" give
        // "img/a.png". Every occurrence of the prefix ending in "/" is removed, not only the
        // leading one.
        String fileNamePropertyValue = fullFileName.replace(staticFilesPath.endsWith("/") ? staticFilesPath : staticFilesPath + "/", "");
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
    List<String> generatedSQLArtifacts = new ArrayList<>();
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
          generatedSQLArtifacts.add(content.substring(start, end));
          start = end + "\n/\n".length();
        }
      }
    }
    return generatedSQLArtifacts;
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
        parents.get(parentComponentTypeId).put(childComponentTypeId, parent);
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
