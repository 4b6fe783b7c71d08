/*
 * Holds the shared mutable state of one compilation: lookup tables of components keyed by external
 * identifier, both workspace-wide and per scoping ancestor, a set of components marked as
 * referenced, a plugin cache, and per-file suggestion ranges. addComponent fills the scope tables
 * from the component type's external-id scope and the metametadata mapping, and the
 * getComponentsFrom methods read them back, giving empty maps when nothing was stored.
 * setTrackedFilePaths clears earlier suggestions, and registerSuggestions stores only for tracked
 * files, so tracked paths must be set before suggestions are registered. The theme ids are
 * captured as a side effect of addComponent, so their getters return null until a component has
 * been added.
 */
package oracle.apexlang.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

public class APEXLangCompilerContext {
    /**
     * Only exposed through its getter; no method in this class writes entries into it.
     */
    private Map<String, Map<String, Map<String, Set<Component>>>> referencablesMap;
    private String currentTheme;
    private Integer globalPage;

    private String pageComponentTypeId;
    private String pageIdentifierPropertyId;
    private String centralThemeAppId;
    private Set<Component> pluginSet = new HashSet<>();
    private final Map<String, APEXAppFile> fileMap = new HashMap<>();
    private final Map<String, Collection<RawComponent>> rawComponents = new HashMap<>();
    private APEXLangCompilationResult compilationResult;
    /**
     * Keyed by file path, then by the source range of a component parameter, to the suggestions
     * offered at that range.
     */
    private final Map<String, Map<Range, List<APEXLangSuggestion>>> suggestions;
    private final Set<String> trackedFilePaths;

    private Float compatibilityMode;
    private Set<Component> usedReferences;
    private boolean internalWorkspace;
    private String exceptionHandler;
    private Map<ComponentType.Plugin, Map<String, ComponentPlugin>> componentPluginCache;
    private String themeComponentTypeId;
    private String baseThemePropertyId;
    private ComponentTypeFileBoundaryIndex componentTypeFileBoundaryIndex;

    /**
     * Component type id to external identifier to component; a later component with the same type
     * and identifier replaces the earlier one.
     */
    private Map<String, Map<String, Component>> workspaceReferencesMap;
    /**
     * Scope component to component type id to identifier to component, where the identifier may be
     * path-qualified by the second walk in addComponent.
     */
    private Map<Component, Map<String, Map<String, Component>>> componentScopeReferencesMap;

    public APEXLangCompilerContext() {
        referencablesMap = new HashMap<>();
        workspaceReferencesMap = new HashMap<>();
        componentScopeReferencesMap = new HashMap<>();
        usedReferences = new HashSet<>();
        componentPluginCache = new HashMap<>();
        trackedFilePaths = new HashSet<>();
        suggestions = new HashMap<>();
    }

    public Map<String, Map<String, Map<String, Set<Component>>>> getReferencablesMap() {
        return referencablesMap;
    }

    public void setPluginsSet(Set<Component> pluginSet) {
        this.pluginSet = pluginSet;
    }

    public Set<Component> getPluginSet() {
        return pluginSet;
    }

    public void setCurrentTheme(String theme) {
        currentTheme = theme;
    }

    public String getCurrentTheme() {
        return currentTheme;
    }

    public void setGlobalPage(Integer globalPage) {
        this.globalPage = globalPage;
    }

    public Integer getGlobalPage() {
        return globalPage;
    }

    public void setPageComponentTypeId(String pageComponentTypeId) {
        this.pageComponentTypeId = pageComponentTypeId;
    }

    public String getPageComponentTypeId() {
        return this.pageComponentTypeId;
    }

    public void setPageIdentifierPropertyId(String pageIdentifierPropertyId) {
        this.pageIdentifierPropertyId = pageIdentifierPropertyId;
    }

    public String getPageIdentifierPropertyId() {
        return this.pageIdentifierPropertyId;
    }

    public void setCentralThemeAppId(String centralThemeAppId) {
        this.centralThemeAppId = centralThemeAppId;
    }

    public String getCentralThemeAppId() {
        return centralThemeAppId;
    }

    public void setCompilationResult(APEXLangCompilationResult result) {
        this.compilationResult = result;
    }

    public APEXLangCompilationResult getCompilationResult() {
        return compilationResult;
    }

    public Float getCompatibilityMode() {
        return compatibilityMode;
    }

    public void setCompatibilityMode(Float compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

    public void setInternalWorkspace(boolean internalWorkspace) {
        this.internalWorkspace = internalWorkspace;
    }

    public boolean isInternalWorkspace() {
        return internalWorkspace;
    }

    /**
     * Membership uses the set's equality lookup, so it depends on how Component defines equality.
     */
    public boolean isComponentReferenced(Component component) {
        return usedReferences.contains(component);
    }

    public void addReferencedComponent(Component component) {
        usedReferences.add(component);
    }

    public Map<String, APEXAppFile> getFileMap() {
        return fileMap;
    }

    public Map<String, Collection<RawComponent>> getRawComponents() {
        return rawComponents;
    }

    // TRACKED FILES AND SUGGESTIONS

    public void setTrackedFilePaths(Set<String> trackedFilePaths) {
        // Old suggestions are dropped together with the old paths so none linger for files no
        // longer tracked; a null argument leaves the set empty, which turns registerSuggestions
        // into a no-op.
        this.trackedFilePaths.clear();
        this.suggestions.clear();
        if (trackedFilePaths != null) {
            this.trackedFilePaths.addAll(trackedFilePaths);
        }
    }

    public void registerSuggestions(ComponentParameter componentParameter, List<APEXLangSuggestion> suggestions) {
        // An empty tracked set means no file can match, so return before touching the parameter.
        if (trackedFilePaths.isEmpty() || componentParameter == null || suggestions == null) return;
        // Parameters not in source have no file range to attach suggestions to.
        if (componentParameter.isInSource()) {
            String filePath = componentParameter.getComponent().getFilename();
            if (trackedFilePaths.contains(filePath)) {
                // A second registration for an equal range in the same file replaces the earlier
                // list.
                this.suggestions.computeIfAbsent(filePath, k -> new HashMap<>()).put(componentParameter.getRange(), suggestions);
            }
        }
    }

    /**
     * Returns the first stored range containing the offset, both ends inclusive: for a range 10 to
     * 20, offsets 10 and 20 match but 21 does not. With overlapping ranges the pick follows
     * HashMap iteration order; null when the file or offset has nothing.
     */
    public List<APEXLangSuggestion> getSuggestions(String filePath, int offset) {
        Map<Range, List<APEXLangSuggestion>> map = suggestions.get(filePath);
        if (map != null) {
            for (Map.Entry<Range, List<APEXLangSuggestion>> entry : map.entrySet()) {
                if (entry.getKey().getStart() <= offset && entry.getKey().getEnd() >= offset) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public void addComponent(Component component, Metametadata metametadata){
        // Both theme ids are overwritten on every call from the same metametadata mapping.
        themeComponentTypeId = metametadata.getMapping().getTheme().getCentral().getComponentTypeId();
        baseThemePropertyId = metametadata.getMapping().getTheme().getCentral().getPropertyId();
        String externalIdComponentTypeIdScope = component.getComponentType().getExternalIdComponentTypeIdScope();
        //Adds reference map depending on externalIdScope.

        if (component.getComponentType().getExternalIdScope() != null) {
        switch (component.getComponentType().getExternalIdScope()) {
            // Instance and workspace scoped identifiers go into the flat per-type map; the scope
            // component type still applies in the code below.
            case INSTANCE: case WORKSPACE:
                if (workspaceReferencesMap.get(component.getTypeId()) == null) {
                    workspaceReferencesMap.put(component.getTypeId(), new HashMap<>());
                }
                workspaceReferencesMap.get(component.getTypeId()).put(component.getExternalIdentifier(), component);
                break;
            case PLUGIN_ATTRIBUTE:
                // Plugin attribute identifiers are scoped to the plugin component type.
                externalIdComponentTypeIdScope = metametadata.getPlugins().getComponentTypeId();
                break;
            default:
            }
            //A uniqueness scope from the mapping overrides the scope component type
            if (metametadata.getMapping().getCheckUniquenessScopes().get(component.getComponentType().getExternalIdScope()) != null) {
                externalIdComponentTypeIdScope =  metametadata.getMapping().getCheckUniquenessScopes().get(component.getComponentType().getExternalIdScope()).getScopeComponentTypeId(); }
        }

        if (externalIdComponentTypeIdScope != null) {
            Component ancestor;
            ancestor = APEXLangCompilerUtils.findAncestorComponent(component, externalIdComponentTypeIdScope);
            // The scope only applies when the found ancestor is exactly of the scope type.
            if (ancestor != null && ancestor.getTypeId().equals(externalIdComponentTypeIdScope)) {
                // Walks upward from the parent, registering the identifier under every related
                // component at each level, and stops after the level whose related components
                // include the ancestor, so each related form of the scope resolves the identifier.
                Component componentCursor = component.getParent();
                //If determined that the ID is scoped to a parent component, store ID against that parent component
                while (componentCursor != null) {
                    boolean ancestorFound = false;
                    for (Component relatedCursor: componentCursor.getAllRelatedComponents()) {
                        componentScopeReferencesMap.computeIfAbsent(relatedCursor, c -> new HashMap<>()) .computeIfAbsent(component.getTypeId(), ct -> new HashMap<>()) .put(component.getExternalIdentifier(), component);
                        if (relatedCursor == ancestor) {
                            ancestorFound = true;
                        }
                    }

                    if (ancestorFound) {
                        break;
                    }

                    componentCursor = componentCursor.getParent();
                }
            }
            // This second walk runs whenever a scope type id exists, even if no matching ancestor
            // was found.
            String currentExternalId;
            Component cursor = component;
            currentExternalId = cursor.getExternalIdentifier();
            // Registers the component under each ancestor with a longer path key: for component c
            // with parent B and grandparent A, B gets "c"; if getParentExternalIdentifier yields
            // "b", A gets "b/c", and so on up to the root.
            while (cursor != null) {
                if (cursor.getParent() != null) {
                    componentScopeReferencesMap.computeIfAbsent(cursor.getParent(), c -> new HashMap<>()).computeIfAbsent(component.getTypeId(), ct -> new HashMap<>()).put(currentExternalId, component);
                    currentExternalId = cursor.getParentExternalIdentifier() + "/" + currentExternalId;
                }
                 // Advances for root components too, so the loop ends once a component without a
                 // parent is reached.
                 cursor = cursor.getParent();
            }
        }
    }

    public String getBaseThemePropertyId() {
        return this.baseThemePropertyId;
    }

    public String getThemeComponentTypeId() {
        return this.themeComponentTypeId;
    }

    /**
     * A stored map is returned live, while the empty fallbacks are fresh maps, so writes to them
     * are not kept.
     */
    public Map<String, Component> getComponentsFromComponentScope(Component component, String componentTypeId){
        if (componentScopeReferencesMap.get(component) != null){
            Map<String, Map<String, Component>> compTypeReferenceMap = componentScopeReferencesMap.get(component);
            return compTypeReferenceMap.get(componentTypeId) != null ? compTypeReferenceMap.get(componentTypeId) : new HashMap<>();
        }

        return new HashMap<>();
    }

    public Map<String, Component> getComponentsFromWorkspace(String componentTypeId){
        return (workspaceReferencesMap.get(componentTypeId) != null) ? workspaceReferencesMap.get(componentTypeId) : new HashMap<>();
    }

    /**
     * Exact scope entries win; only when none exist does it scan all scopes for components that
     * isSameLogicalComponent treats as the same.
     */
    public Collection<Component> getComponentsFromLogicalComponentScope(Component component, String componentTypeId) {
        Map<String, Component> exactScopeComponents = getComponentsFromComponentScope(component, componentTypeId);
        if (!exactScopeComponents.isEmpty()) {
            return new LinkedHashSet<>(exactScopeComponents.values());
        }

        // The linked set drops a component found under several matching scopes and keeps the order
        // in which the scan met it.
        Set<Component> matchingScopeComponents = new LinkedHashSet<>();
        for (Map.Entry<Component, Map<String, Map<String, Component>>> scopeEntry : componentScopeReferencesMap.entrySet()) {
            if (!APEXLangCompilerUtils.isSameLogicalComponent(component, scopeEntry.getKey())) {
                continue;
            }

            Map<String, Component> componentsByType = scopeEntry.getValue().get(componentTypeId);
            if (componentsByType != null) {
                matchingScopeComponents.addAll(componentsByType.values());
            }
        }

        return matchingScopeComponents;
    }

    public void setExceptionHandler(String exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public String getExceptionHandler() {
        return this.exceptionHandler;
    }

    public void persistComponentPlugin(ComponentPlugin componentPlugin, ComponentType.Plugin plugin) {
        // Keyed by plugin kind then APEXlang name; persisting another plugin with the same name
        // under the same kind replaces it.
        componentPluginCache.computeIfAbsent(plugin, k -> new HashMap<>()).put(componentPlugin.getApexlangName(), componentPlugin);
    }

    public ComponentPlugin loadComponentPlugin(String apexlangPluginName, ComponentType.Plugin plugin) {
        // Null when either the plugin kind or the name has not been persisted.
        return (componentPluginCache.get(plugin) != null ) ? componentPluginCache.get(plugin).get(apexlangPluginName) : null;
    }

    /**
     * Package-private, so only classes in this package can set or read the boundary index.
     */
    void setComponentTypeFileBoundaryIndex(final ComponentTypeFileBoundaryIndex componentTypeFileBoundaryIndex) {
        this.componentTypeFileBoundaryIndex = componentTypeFileBoundaryIndex;
    }

    ComponentTypeFileBoundaryIndex getComponentTypeFileBoundaryIndex() {
        return componentTypeFileBoundaryIndex;
    }
}
