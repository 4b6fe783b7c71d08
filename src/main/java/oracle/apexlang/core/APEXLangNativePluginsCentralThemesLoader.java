/*
 * Compiles the native plugin sources and each central theme application once, during construction,
 * and indexes the resulting components for lookup. Native plugins are compiled first with the
 * given compiler into a set and a map from type to name to plugin. A custom compiler instance that
 * receives this loader then compiles each central theme app. For each app key, components are
 * indexed at workspace scope by type and identifier or generated path, at component scope by
 * ancestor, and plugins by theme, type and name. Getters return the maps themselves, so callers
 * share the same instances.
 */
package oracle.apexlang.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Plugins;

class APEXLangNativePluginsCentralThemesLoader {

    /**
     * Type id of the component that ends a generated reference path and that marks workspace-level
     * scoping.
     */
    private static final String ORACLE_WORKSPACE_COMP_TYPE_ID = "1000";

    /**
     * Native plugin source files as given; compileNativePlugins compiles them.
     */
    private Map<String, APEXAppFile> source;
    private Map<String, Map<String, Component>> pluginTypesMap;
    private Set<Component> nativePlugins;
    /**
     * App key → component type id → external identifier or generated path → component.
     */
    private Map<String, Map<String, Map<String, Component>>> centralThemesWorkspaceScopeMap;
    /**
     * App key → scoping ancestor component → component type id → external identifier → component.
     */
    private Map<String, Map<Component, Map<String, Map<String, Component>>>> centralThemesComponentScopeMap;

    /**
     * App key → theme id → plugin type → plugin name → plugin component.
     */
    private Map<String, Map<String, Map<String, Map<String, Component>>>> centralThemePluginTypesMapPerAppId;
    private static final Logger LOGGER = Logger.getLogger(APEXLangNativePluginsCentralThemesLoader.class.getName());

    APEXLangNativePluginsCentralThemesLoader(
        APEXLangCompiler compiler,
        Map<String, APEXAppFile> nativePluginsSourceCode,
        Map<String, Map<String, APEXAppFile>> centralThemeApps) {
        source = nativePluginsSourceCode;
        pluginTypesMap = new HashMap<>();
        nativePlugins = new HashSet<>();
        centralThemePluginTypesMapPerAppId = new HashMap<>();
        centralThemesWorkspaceScopeMap = new HashMap<>();
        centralThemesComponentScopeMap = new HashMap<>();
        compileNativePlugins(compiler);

        // Created only after the native plugins are indexed, so the loader passed to it already
        // holds their maps.
        APEXLangCompiler compilerCustom = APEXLangCompiler.getCustomInstance(compiler.getMetametadata(), Map.of(), this);
        compileCentralThemePlugins(compilerCustom, centralThemeApps);
    }

    boolean hasCentralTheme(String appId){
        // True for every compiled app key, even one whose compilation produced no components,
        // because its maps are registered before indexing.
        return centralThemesWorkspaceScopeMap.get(appId) != null;
    }

    /**
     * Returns null when the app, the type or the identifier is unknown; the identifier may also be
     * a slash-separated generated path.
     */
    Component getComponentFromCentralThemeAppId(String appId, String componentTypeId, String externalIdentifier){
        if(centralThemesWorkspaceScopeMap.get(appId) != null){
            if(centralThemesWorkspaceScopeMap.get(appId).get(componentTypeId) != null){
                return centralThemesWorkspaceScopeMap.get(appId).get(componentTypeId).get(externalIdentifier);
            }
        }
        return null;
    }

    Map<String, Map<String, Map<String, Component>>> getCentralThemesWorkspaceScopeMap(){
        return centralThemesWorkspaceScopeMap;
    }

    Map<String, Map<Component, Map<String, Map<String, Component>>>> getCentralThemesComponentScopeMap(){
        return centralThemesComponentScopeMap;
    }

    private void compileCentralThemePlugins(APEXLangCompiler compiler,Map<String, Map<String, APEXAppFile>> centralThemeApps){

        Plugins plugins = compiler.getMetametadata().getPlugins();
        for(String key:centralThemeApps.keySet()){

            Map<String, APEXAppFile> fileMap = centralThemeApps.get(key);
            // Each app gets its own context, marked as an internal workspace compilation.
            APEXLangCompilerContext context =new APEXLangCompilerContext();
            context.setInternalWorkspace(true);
            APEXLangCompilationResult result = compiler.compile(fileMap, context);

            Map<String, Map<String, Component>> workspaceScopeComponentMap = new HashMap<>();
            Map<Component, Map<String, Map<String, Component>>> componentScopeComponentMap = new HashMap<>();
            // Maps are registered up front; components with equal keys later in the result
            // overwrite earlier ones.
            centralThemesWorkspaceScopeMap.put(key, workspaceScopeComponentMap);
            centralThemesComponentScopeMap.put(key, componentScopeComponentMap);

            for (Component component : result.getComponentsParameters()) {
                // Components scoped to the workspace, by scope type id or by uniqueness scope, are
                // indexed by their plain external identifier.
                if(ORACLE_WORKSPACE_COMP_TYPE_ID.equals(component.getComponentType().getExternalIdComponentTypeIdScope()) ||
                    ComponentType.UniquenessScope.WORKSPACE.equals(component.getComponentType().getExternalIdScope())){
                    if(workspaceScopeComponentMap.get(component.getTypeId()) == null){
                        workspaceScopeComponentMap.put(component.getTypeId(), new HashMap<>());
                    }
                    if(component.getExternalIdentifier() != null) {
                        workspaceScopeComponentMap.get(component.getTypeId()).put(component.getExternalIdentifier(), component);
                    }

                }
                // Every component with an identifier is also indexed by the path of identifiers
                // from below the workspace component down to itself; e.g. b under a under the
                // workspace component gives "a/b". A top-level component's path equals its own
                // identifier, so both entries coincide.
                if (component.getExternalIdentifier() != null) {
                    String generatedRef = "";
                    Component cursor = component;
                    while (cursor != null && !ORACLE_WORKSPACE_COMP_TYPE_ID.equals(cursor.getTypeId())) {
                        generatedRef = "/" + cursor.getExternalIdentifier() + generatedRef;
                        cursor = cursor.getParent();
                    }
                    // Drops the leading slash that the loop prepends.
                    if (generatedRef.length() > 0) {
                        generatedRef = generatedRef.substring(1);
                    }
                    if(workspaceScopeComponentMap.get(component.getTypeId()) == null){
                        workspaceScopeComponentMap.put(component.getTypeId(), new HashMap<>());
                    }
                    workspaceScopeComponentMap.get(component.getTypeId()).put(generatedRef, component);
                }

                // Components scoped to an ancestor type are grouped under the ancestor returned by
                // findAncestorComponent, but only when that ancestor has the scope type id.
                if(component.getComponentType().getExternalIdComponentTypeIdScope()!=null){
                    Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, component.getComponentType().getExternalIdComponentTypeIdScope());
                    if(ancestor.getTypeId().equals(component.getComponentType().getExternalIdComponentTypeIdScope())){
                        if(componentScopeComponentMap.get(ancestor) == null){
                            componentScopeComponentMap.put(ancestor, new HashMap<>());
                        }
                        if(componentScopeComponentMap.get(ancestor).get(component.getTypeId()) == null){
                            componentScopeComponentMap.get(ancestor).put(component.getTypeId(),new HashMap<>());
                        }
                        componentScopeComponentMap.get(ancestor).get(component.getTypeId()).put(component.getExternalIdentifier(),component);
                    }
                }

                 // Plugins lacking a type or theme parameter are skipped, since both are needed as
                 // map keys.
                 if (component.getTypeId().equals(plugins.getComponentTypeId()) ) {
                         ComponentParameter typeParameter = component.getParameters().get(plugins.getTypePropertyId());
                         if (typeParameter == null) {
                            continue;
                         }
                         String pluginType = typeParameter.getValue();
                         ComponentParameter themeIdProperty = component.getParameters().get(plugins.getThemePropertyId());
                         if (themeIdProperty == null) {
                             continue;
                         }
                        String themeId = themeIdProperty.getValue();
                       if (centralThemePluginTypesMapPerAppId.get(key) == null) {
                            centralThemePluginTypesMapPerAppId.put(key, new HashMap<>());
                        }
                        if (centralThemePluginTypesMapPerAppId.get(key).get(themeId) == null) {
                            centralThemePluginTypesMapPerAppId.get(key).put(themeId, new HashMap<>());
                        }
                        if (centralThemePluginTypesMapPerAppId.get(key).get(themeId).get(pluginType) == null) {
                            centralThemePluginTypesMapPerAppId.get(key).get(themeId).put(pluginType, new HashMap<>());
                        }
                        String pluginName = component.getParameters().get(plugins.getApexLangNamePropertyId()).getValue();
                        centralThemePluginTypesMapPerAppId.get(key).get(themeId).get(pluginType).put(pluginName, component);
                }
            }
        }
    }

    /**
     * Every compiled component goes into nativePlugins; only plugin components with a type
     * parameter also go into pluginTypesMap, keyed by type and then display name, with later
     * duplicates replacing earlier ones.
     */
    private void compileNativePlugins(APEXLangCompiler compiler){

        Plugins plugins = compiler.getMetametadata().getPlugins();
        APEXLangCompilerContext context =new APEXLangCompilerContext();
        context.setInternalWorkspace(true);
        APEXLangCompilationResult result = compiler.compile(source, context);
        for (Component component : result.getComponentsParameters()) {
            nativePlugins.add(component);

            if (component.getTypeId().equals(plugins.getComponentTypeId())) {
                ComponentParameter typeParameter = component.getParameters().get(plugins.getTypePropertyId());
                if (typeParameter == null) {
                    continue;
                }

                String pluginType = typeParameter.getValue();
                if (pluginTypesMap.get(pluginType) == null) {
                    pluginTypesMap.put(pluginType, new HashMap<String, Component>());
                }

                String pluginName = component.getParameters().get(plugins.getApexLangNamePropertyId()).getValue();
                pluginTypesMap.get(pluginType).put(pluginName, component);
            }
        }
    }

    Map<String, Map<String, Map<String, Map<String, Component>>>> getCentralThemePluginTypesMapPerAppId() {
        return centralThemePluginTypesMapPerAppId;
    }

    Map<String, APEXAppFile> getSource() {
        return source;
    }

    Map<String, Map<String, Component>> getPluginTypesMap() {
        return pluginTypesMap;
    }

    Set<Component> getNativePlugins() {
        return nativePlugins;
    }

}
