package oracle.apexlang.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.apexlang.internal.AnchoredResourceLoader;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

  private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

  /* metametadata source */
  private Metametadata metametadata;

  /* mapping from metametadata properties to property ids */
  private Map<Property, String> inversePropertyIdMap;

  /**
   * Maps component type id to group name to property name to candidates; see
   * buildPropertyCandidatesByType.
   */
  private Map<String, Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>>> propertyCandidatesByType;
  /**
   * Maps component type id to the ids of its properties that have a default or are required;
   * immutable.
   */
  private Map<String, Set<String>> defaultablePropertyIdsByType;

  /*
   * This maps a filepath to a component type.
   */
  private Map<String, FilePathComponentType> filenameComponentTypeMap;
  private Map<String, Map<String, ComponentType.Parent>> childComponentParents;
  private Map<String, List<ComponentType>> componentTypeGeneaolgy;
  private ComponentTypeFileBoundaryIndex componentTypeFileBoundaryIndex;

  // sets invalid version flag to true when fallback version is used due to invalid version
  private boolean invalidVersionFlag;

  /* Cache map for compiler instances */
  private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();

  /* Central theme compiler contexts */
  private Map<String, APEXLangCompilerContext> centralThemes;

  /**
   * Both are loaded once, at class initialization, from the supported version manifest.
   */
  private static final Map<String, String> supportedVersions = SupportedVersionManifest.getSupportedVersions();
  private static final String LATEST_COMPILER_VERSION = SupportedVersionManifest.getLatestVersionKey();

  /* The version */
  private String version;

  /**
   * One way a property can be written for a component type. multilineFile marks the extra "File"
   * variant of multi-line and BLOB properties.
   */
  static final class ComponentPropertyCandidateDefinition {
    private final Property property;
    private final String propertyId;
    private final ComponentType.ComponentProperty componentProperty;
    private final boolean multilineFile;

    private ComponentPropertyCandidateDefinition(Property property, String propertyId,
        ComponentType.ComponentProperty componentProperty, boolean multilineFile) {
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
    // extension check. getBytes uses the platform default charset.
    fileMap.put("file" + getFileNameExtension(this.getMetametadata()), new APEXAppFile(file.getBytes()));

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
    fileMap.put("file" + getFileNameExtension(this.getMetametadata()), new APEXAppFile(file.getBytes()));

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
    newInstance.componentTypeGeneaolgy = buildComponentTypeGenealogyMap(metametadata);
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

    instance = instanceMap.get(targetVersion);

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
    newInstance.componentTypeGeneaolgy = buildComponentTypeGenealogyMap(metametadata);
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
    
    Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();
    Map<String, APEXAppFile> allApxFilesInZip = Map.of();
    
    try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resourceFileName)) {
      // path filter for the central theme files in the zip
      List<String> filters = Collections.singletonList(
        "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$"
      );

      // Only .apx or .apex files with a dot-free base name, at least one folder below
      // central-themes, are loaded.
      allApxFilesInZip = (new FileLoader()).getFilesFromZipInputStream(input, filters);

      Set<String> paths = new HashSet<>(allApxFilesInZip.keySet());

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

}
