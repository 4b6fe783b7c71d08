/*
 * Represents one parsed application component: its typed parameters keyed by property id, its
 * source position, parent and child links, related components, plugin and optional external file.
 * Its main job is turning the component type's API expression into PL/SQL: parameter code is
 * spliced into the %parameters% placeholder in display order, then bind-variable tokens of the
 * component and of every ancestor are replaced. It also derives external identifiers and
 * uniqueness keys from the type's checkUniqueness rules, and works out features and required
 * properties. Parameters, plugin and parent must be set before generation, because every generator
 * reads them at call time.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.core.ComponentPlugin.CustomAttribute;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.Api;
import oracle.apexlang.metametadata.ComponentType.BindVariable;
import oracle.apexlang.metametadata.ComponentType.CheckUniqueness;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.DependingOn;
import oracle.apexlang.metametadata.ComponentType.Feature;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Components compare only by their type's insert order, so sorting puts lower insert orders first
 * and treats components of the same type as equal.
 */
public class Component implements Comparable<Component> {

    /**
     * A HashMap, so iteration order is undefined; getParametersInDisplayOrder imposes the order
     * used in generated code.
     */
    private Map<String, ComponentParameter> componentParameters;
    private List<ComponentGroup> componentGroups;
    private String typeId;
    private ComponentType componentType;
    private String parentId;
    private Range range;
    private int line;
    private int column;
    
    private String filename;
    private Component parent;
    /**
     * Component does not override equals, so this set keeps distinct instances by identity, and
     * getChildrenList returns them in no fixed order.
     */
    private Set<Component> children;
    private ComponentPlugin componentPlugin;
    private Map<String, ComponentRelation> possibleComponentRelations;
    /**
     * Keyed by type id, as getRelatedRootComponent looks entries up with a component's
     * getTypeId(); filled only through getRelatedComponentsFoundMap.
     */
    private Map<String, Component> relatedComponentsFound;
    /**
     * Only the hex form of the file content is exposed, through getExternalFileHexContent.
     */
    private APEXAppFile externalFileHexContent;
    private String externalFilePath;
    private RawComponent rawComponent;
    private List<ComponentType> genealogy;

    /**
     * Takes position, filename and component groups from the raw component and keeps a reference
     * to it; this is the only constructor that sets rawComponent.
     */
    public Component(
        String typeId, 
        ComponentType componentType,
        String parentId,
        RawComponent rawComponent,
        Component parent,
        Map<String, ComponentRelation> possibleComponentRelations,
        List<ComponentType> genealogy
    ) {
        this.typeId = typeId;
        this.componentParameters = new HashMap<>();
        this.parentId = parentId;
        this.rawComponent = rawComponent;
        this.range = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
        this.line = rawComponent.getLine();
        this.column = rawComponent.getColumn();
        this.filename = rawComponent.getFilename();
        this.componentGroups = rawComponent.getComponentGroups();
        this.parent = parent;     
        this.possibleComponentRelations = possibleComponentRelations;
        this.relatedComponentsFound = new HashMap<>(); 
        this.componentType = componentType;
        this.children = new HashSet<Component>();
        this.genealogy=genealogy;
    }

    /**
     * Builds a component from explicit position values; rawComponent stays null, so
     * getRawComponent returns null for components made this way.
     */
    public Component(
        String typeId, 
        ComponentType componentType,
        String parentId,
        Integer start,
        Integer stop,
        int line,
        int column,
        String filename,
        Component parent,
        List<ComponentGroup> componentGroups,
        Map<String, ComponentRelation> possibleComponentRelations,
        List<ComponentType> genealogy
    ) {
        this.typeId = typeId;
        this.componentParameters = new HashMap<>();
        this.parentId = parentId;
        this.range = new Range(start, stop);
        this.line = line;
        this.column = column;
        this.filename = filename;
        this.parent = parent;     
        this.componentGroups = componentGroups;
        this.possibleComponentRelations = possibleComponentRelations;
        this.relatedComponentsFound = new HashMap<>(); 
        this.componentType = componentType;
        this.children = new HashSet<Component>();
        this.genealogy=genealogy;        
    }

    /**
     * Makes relatedComponent the parent and copies its range, line, column and filename, so the
     * new component reports the same source location; relatedComponent's own children and related
     * maps are not updated here.
     */
    public Component(
        String typeId, 
        ComponentType componentType,
        String parentId,
        Component relatedComponent,
        List<ComponentGroup> componentGroups,
        Map<String, ComponentRelation> possibleComponentRelations,
        List<ComponentType> genealogy
    ) {
        this.typeId = typeId;
        this.componentParameters = new HashMap<>();
        this.parentId = parentId;
        this.range = new Range(relatedComponent.getRange().getStart(), relatedComponent.getRange().getEnd());
        this.line = relatedComponent.getLine();
        this.column = relatedComponent.getColumn();
        this.filename = relatedComponent.getFilename();
        this.parent = relatedComponent;
        this.componentGroups = componentGroups;
        this.possibleComponentRelations = possibleComponentRelations;
        this.relatedComponentsFound = new HashMap<>(); 
        this.componentType = componentType;
        this.children = new HashSet<Component>();
        this.genealogy=genealogy;        
    }

    public RawComponent getRawComponent() {
        return rawComponent;
    }

    /**
     * Returns an unmodifiable snapshot whose order follows the HashMap's values, so callers cannot
     * change the live map through it.
     */
    public List<Component> getRelatedComponentsFound() {
        return relatedComponentsFound.values().stream().collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns the live map; entries put here are what the related-component tree walk in
     * getAllRelatedComponents follows.
     */
    public Map<String, Component> getRelatedComponentsFoundMap() {
        return relatedComponentsFound;
    }

    
    public Map<String, ComponentRelation> getPossibleComponentRelations() {
        return possibleComponentRelations;
    }
    public ComponentType getComponentType() {
        return this.componentType;
    }

    /**
     * Uses the singular form of the type's name.
     */
    public String getName() {
        return componentType.getName().getSingular();
    }

    public void setComponentPlugin(ComponentPlugin componentPlugin) {
        this.componentPlugin = componentPlugin;
    }
    
    public ComponentPlugin getComponentPlugin() {
        return componentPlugin;
    }
    /** Returns the value of the plugin property, or null when the component type has no
     * plugin property or the component has no parameter for it
     */
    public String getPluginName(){
        String pluginName = null;
        String pluginPropertyId = componentType.getPlugin() != null ? componentType.getPlugin().getPropertyId() : null;
        if (pluginPropertyId != null) {
            return componentParameters.get(pluginPropertyId) != null ? componentParameters.get(pluginPropertyId).getValue() : null;
        } 
        
        return pluginName;
    }

    public void addChildren(Component component) {
        children.add(component);
    }

    /**
     * Returns a fresh list, so changes to it do not touch the children set.
     */
    public List<Component> getChildrenList() {
        return new ArrayList<Component>(children);
    }

    /**
     * A second call with the same parameterId replaces the earlier parameter.
     */
    public void addParameter(String parameterId, ComponentParameter componentParameter) {
        componentParameters.put(parameterId, componentParameter);
    }

    public int getColumn() {
        return column;
    }

    /**
     * Returns exactly what getIdentifierPropertyId returns.
     */
    @Deprecated
    public String getExternalIdentifierPropertyId() {
        return componentType.getIdentifierPropertyId();
    }

    public String getIdentifierPropertyId() {
        return componentType.getIdentifierPropertyId();
    }

    public String getExternalIdentifier() {
        // if the component has a checkUniqueness with a referenceConstraint=true, then the external identifier is the join of checkUniqueness properties
        if(componentType.getCheckUniqueness() == null){
            return null;
        }

        // Only the first rule with referenceConstraint set to true is used; if there is no such
        // rule, the result is null.
        for (ComponentType.CheckUniqueness checkUniqueness : componentType.getCheckUniqueness()) {
            //External identifier based on checkUniqueness marked as referenceConstraint=true
            if(checkUniqueness.getReferenceConstraint()!=null && checkUniqueness.getReferenceConstraint()){
                List<String> propertyList=new ArrayList<String>();
                for (ComponentType.PropertyUniqueness propertyUniqueness : checkUniqueness.getProperties()) {
                    String propertyId =propertyUniqueness.getPropertyId();
                    ComponentProperty componentProperty =getComponentType().getProperties().get(propertyId);
                    //if the property is not found, then the external identifier is not found
                    if(componentProperty==null){
                        return null;
                    }
                    
                    // A missing parameter is skipped and leaves no slot in the joined string, so
                    // properties "A" (present) and "B" (absent) yield just A's value.
                    ComponentParameter componentParameter = componentParameters.get(propertyUniqueness.getPropertyId());
                    // A null caseSensitive setting counts as case sensitive; only an explicit
                    // false makes the value upper-cased with Locale.ROOT.
                    boolean caseSensitive=!Boolean.FALSE.equals(propertyUniqueness.getCaseSensitive());
                    if (componentParameter != null) {                                
                        // Unlike createUniqueKey, this uses getData().toString() rather than
                        // getValue(); values "emp" and "x1" on a case-insensitive rule give
                        // "EMP/X1".
                        String propertyValue=componentParameter != null ? (caseSensitive ? componentParameter.getData().toString() : componentParameter.getData().toString().toUpperCase(Locale.ROOT) ) : "null";
                        propertyList.add(propertyValue);
                    }                            
                }    
                // If no parameter is present, the joined result is an empty string, which
                // getExternalIdentifierPLSQL passes back as an empty string.
                return String.join("/", propertyList);
            }
        }
        return null;

    }

    public String getExternalIdentifierPLSQL() {
        String externalIdentifier = getExternalIdentifier();

        // An empty identifier returns an empty string without quoting, while a null one continues
        // into the literal conversion.
        if(!"".equals(externalIdentifier)){
            String scopeSuffix      = "";
            // The suffix is appended before quoting, so it ends up inside the literal. A null
            // identifier stays null and becomes the PL/SQL null.
            if( "1115".equals(typeId)  ) {
                // For type 1115 only, the value of parameter 2207 is added after a dollar sign, so
                // identifier "EMP" with value "X" becomes "EMP$X" before quoting.
                ComponentParameter scope = componentParameters.get("2207");
                if(scope!=null) {
                    scopeSuffix = "$" + scope.getValue();
                }
            }
            // The suffix is applied only to a non-null identifier.
            externalIdentifier = externalIdentifier == null ? null : externalIdentifier + scopeSuffix;
            
            //Turn the identifier into a PL/SQL string literal
            externalIdentifier = APEXLangCompilerUtils.toPlSqlStringLiteral(externalIdentifier);
        } else {
            return "";
        }
        return externalIdentifier;
    }

    public String getFilename() {
        return filename;
    }

    public int getLine() {
        return line;
    }

    public Map<String, ComponentParameter> getParameters() {
        return componentParameters;
    }

    public List<ComponentGroup> getComponentGroups() {
        return componentGroups;
    }

    public String getTypeId() {
        return typeId;
    }

    /**
     * Null when the component type has no API definition; generatePlSQLCode then emits "null;".
     */
    public String getExpression() {
        Api api = componentType.getApi();
        return api == null ? null : api.getExpression();
    }
    public String getLoadComponentExpression() {
        Api api = componentType.getApi();
        return api == null ? null : api.getLoadComponentExpression();
    }

    /**
     * The boxed value is unboxed by compareTo.
     */
    public Integer getInsertOrder() {
        return componentType.getInsertOrder();
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }
    
    public Component getParent() {
        return parent;
    }
    
    public String getParentId() {
        return parentId;
    }

    public Range getRange() {
        return range;
    }

    /**
     * Returns an empty string, not null, when there is no parent; with a parent present the result
     * may still be null.
     */
    public String getParentExternalIdentifier() {
        return parent != null ? parent.getExternalIdentifier() : "";
    }

    public String getParentExternalIdentifierPLSQL() {
        return parent != null ? parent.getExternalIdentifierPLSQL() : "";
    }

    public void setExternalFileHexContent(APEXAppFile externalFileHexContent) {

        this.externalFileHexContent = externalFileHexContent;
    }

    /**
     * Null when no file has been set; otherwise the hex content is read from the file object on
     * each call.
     */
    public String getExternalFileHexContent() {
        return this.externalFileHexContent == null ? null : externalFileHexContent.getContentHex();
    }

    public boolean hasExternalFileHexContent() {

        return this.externalFileHexContent != null;
    }

    public String getExternalFilePath() {

        return this.externalFilePath;
    }

    public void setExternalFilePath(String externalFilePath) {

        this.externalFilePath = externalFilePath;
    }

    /**
     * A LinkedHashMap keeps the order in which the type declares its bind variables. Each value is
     * the PL/SQL literal of the parameter's identifier value, or the unquoted word null when the
     * component has no parameter for that property.
     */
    public Map<String, String> readBindVariables(){
        Map<String, String> bindVariablesValuesMap = new LinkedHashMap<>();

        if (this.getComponentType().getBindVariables() != null) {
            for (BindVariable bindVariable : this.getComponentType().getBindVariables()) {
                ComponentParameter param = this.getParameters().get(bindVariable.getPropertyId());
                String value = param != null ? APEXLangCompilerUtils.toPlSqlStringLiteral(param.generateIdentifierValue()) : "null";
                bindVariablesValuesMap.put(bindVariable.getName(), value);
            }
        }
        return bindVariablesValuesMap;
    }

    /**
     * 
     * @param currentThemeId the current theme identifier
     * @param importFileSet the files being imported; parents and ancestors outside it have to exist already
     */
    public String generatePlSQLCode(String currentThemeId, Set<String> importFileSet) {
        // Starts empty and is either filled from the expression or set to "null;\n", so callers
        // always get a statement.
        String plsql = "";
        String expressionResult = getExpression();

        if (expressionResult != null && !expressionResult.isEmpty()) {            
            List<String> parametersResult = new ArrayList<String>();            
            // Regular parameters go first, each rendering its own PL/SQL; parameters that render
            // an empty string are dropped so they add no stray separators.
            for (ComponentParameter currentParameter : getParametersInDisplayOrder(false)) {
                if(currentParameter.isPluginParameter()){
                    continue;
                }
                String paramPLSQL = currentParameter.generatePlSQLCode(importFileSet);
                if (paramPLSQL.length() > 0) {
                    parametersResult.add(paramPLSQL);
                }
            }

            List<String> pluginParametersResult = new ArrayList<String>();            
            // Plugin parameters form a second block, wrapped in the plugin's API pre and post text
            // when the plugin defines them.
            for (ComponentParameter currentParameter : getParametersInDisplayOrder(true)) {
                if(!currentParameter.isPluginParameter()){
                    continue;
                }        
                String paramPLSQL = currentParameter.generatePlSQLCode(importFileSet);
                if (paramPLSQL.length() > 0) {
                    pluginParametersResult.add(paramPLSQL);
                }
            }

            List<String> parameterBlocks = new ArrayList<>();
            if (parametersResult.size() > 0) {
                parameterBlocks.add(String.join(", \n", parametersResult));
            }
            if (pluginParametersResult.size() > 0) {
                String pre = "";
                String post = "";
                if (componentPlugin != null && componentPlugin.getApiExpression() != null) {
                    pre = componentPlugin.getApiExpression().getPre() != null ? componentPlugin.getApiExpression().getPre() : "";
                    post = componentPlugin.getApiExpression().getPost() != null ? componentPlugin.getApiExpression().getPost() : "";
                }

                parameterBlocks.add( pre + String.join(", \n", pluginParametersResult) + post);
            }

            // Blocks are joined with ", \n" and prefixed with a newline; for example "p_a=>1" and
            // "p_b=>2" with no plugin block give "\np_a=>1, \np_b=>2".
            String parameters = parameterBlocks.size() > 0 ? "\n" + String.join(", \n", parameterBlocks) : "";

            // The placeholder is filled before token replacement, so the replacement below runs
            // over the inserted parameter code as well as the expression.
            expressionResult = replaceParametersPlaceholder(expressionResult, parameters);

            expressionResult = Transpiler.replaceExactTokensOutsideLiterals(
                expressionResult, buildIdentifierPlaceholderReplacements(currentThemeId, importFileSet));

            // Each statement is followed by a blank line, separating it from the next one when
            // outputs are concatenated.
            plsql += String.format("%s\n\n", expressionResult);
        } else {
            plsql = "null;\n";
        }
        return plsql;

    }

    /**
     * Returns null when the type has no load expression. Otherwise it applies the same
     * bind-variable replacements as generatePlSQLCode, plus :page_id taken from the nearest
     * component, starting with this one, whose type id equals pageComponentTypeId.
     */
    public String generateLoadComponentCode(
        String currentThemeId,
        Set<String> importFileSet,
        String pageComponentTypeId,
        String pageIdentifierPropertyId
    ) {
        String loadComponentExpression = getLoadComponentExpression();
        if (loadComponentExpression == null || loadComponentExpression.isEmpty()) {
            return null;
        }

        Map<String, String> replacements = new HashMap<>();
        replacements.putAll(buildIdentifierPlaceholderReplacements(currentThemeId, importFileSet));

        if (pageComponentTypeId != null && pageIdentifierPropertyId != null) {
            Component component = this;
            // Walks up through parents; for an item whose chain runs item, region, page, the loop
            // stops at the page component.
            while (component != null && !pageComponentTypeId.equals(component.getTypeId())) {
                component = component.getParent();
            }
            // If no ancestor has the page type, :page_id gets no replacement and stays in the
            // text.
            if (component != null) {
                // The raw getValue() is used, not a quoted literal, unlike the bind-variable
                // values.
                replacements.put(":page_id", component.getParameters().get(pageIdentifierPropertyId).getValue());
            }
        }

        return Transpiler.replaceExactTokensOutsideLiterals(loadComponentExpression, replacements) + "\n";
    }

    /**
     * @deprecated Use generatePlSQLCode(String, Set) instead.
     */
    @Deprecated
    public String generatePlSQLCode(String currentThemeId) {
        // Passing a null import set makes every has_to_exist flag "false".
        return generatePlSQLCode(currentThemeId, null);
    }

    /**
     * Sorts by display order, then by the property's position in the type's property map, then by
     * property id. A property the type does not know gets Integer.MAX_VALUE for the second key, so
     * it follows known properties with the same display order; two unknown ones tie and fall back
     * to comparing ids.
     */
    private List<ComponentParameter> getParametersInDisplayOrder(boolean plugin) {        
        Map<String, Integer> metadataPropertyOrderById = new HashMap<>();
        int metadataIndex = 0;
        for (String propertyId : getComponentType().getProperties().keySet()) {
            metadataPropertyOrderById.put(propertyId, metadataIndex++);
        }

        // The filter keeps regular parameters when plugin is false and parameters marked TRUE when
        // it is true; a null plugin flag counts as regular.
        return getParameters().entrySet().stream()
            .filter(entry -> Boolean.TRUE.equals(entry.getValue().isPluginParameter()) == plugin)
            .sorted(Comparator.<Map.Entry<String, ComponentParameter>>comparingInt(
                    entry -> resolveDisplayOrder(entry.getKey(), entry.getValue()))
                .thenComparingInt(entry -> metadataPropertyOrderById.getOrDefault(entry.getKey(), Integer.MAX_VALUE))
                .thenComparing(Map.Entry::getKey))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());
    }

    /**
     * The display order defined for the type wins; the parameter's own display order is used only
     * when the type has none for that property.
     */
    private int resolveDisplayOrder(String propertyId, ComponentParameter componentParameter) {
        ComponentProperty metadataProperty = getComponentType().getProperties().get(propertyId);
        if (metadataProperty != null && metadataProperty.getDisplayOrder() != null) {
            return metadataProperty.getDisplayOrder();
        }
        return componentParameter.getDisplayOrder();
    }

    /**
     * With parameters present, the placeholder is simply replaced. Otherwise the placeholder is
     * removed together with one adjacent comma, so "proc(p_x => 1, %parameters%)" becomes
     * "proc(p_x => 1)".
     */
    private String replaceParametersPlaceholder(String expressionResult, String parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            // Replace %parameters% with the actual parameters found
            return Transpiler.replaceAllSafely(expressionResult, "%parameters%", parameters);
        }

        // Define the regex pattern to match ", %parameters%" or "%parameters%,"
        String placeholderRegex = "\\Q%parameters%\\E";

        // Remove ", %parameters%" or "%parameters%," if no parameters are found
        String noParametersExpression = expressionResult.replaceAll("\\s*,\\s*" + placeholderRegex, "");
        // The second pass handles a placeholder that leads the list: "proc(%parameters%, p_x =>
        // 1)" becomes "proc(p_x => 1)"; for "a, %parameters%, b" the first pass has already
        // produced "a, b".
        noParametersExpression = noParametersExpression.replaceAll(placeholderRegex + "\\s*,\\s*", "");

        // Replace "%parameters%" with "" to remove leftover placeholders
        noParametersExpression = Transpiler.replaceAllSafely(noParametersExpression, "%parameters%", "");

        // Clean up spaces within parentheses
        return noParametersExpression.replaceAll("\\(\\s+\\)", "( )");
    }

    /**
     * Builds tokens such as ":name", ":parent_name", ":grandparent_name" and
     * ":great_grandparent_name" from each ancestor's bind variables, plus has_to_exist flags per
     * level. A flag is "true" only when an import set is given and that ancestor's file is not in
     * it: with the component in file a, its parent in b and import set {a}, :parent_has_to_exist
     * becomes "true".
     */
    private Map<String, String> buildIdentifierPlaceholderReplacements(String currentThemeId, Set<String> importFileSet) {
        Map<String, String> replacements = new LinkedHashMap<>();
        addBindVariableReplacements(replacements, "", readBindVariables());
        // The reference flag is always "false" here, whatever the import set holds.
        replacements.put(":ref_has_to_exist", "false");

        Component parent = getParent();
        if (parent != null) {
            addBindVariableReplacements(replacements, "parent_", parent.readBindVariables());
            String parentHasToExist = importFileSet != null && !importFileSet.contains(parent.getFilename()) ? "true" : "false";
            replacements.put(":parent_has_to_exist", parentHasToExist);

            Component grandParent = parent.getParent();
            if (grandParent != null) {
                addBindVariableReplacements(replacements, "grandparent_", grandParent.readBindVariables());
                String grandparentHasToExist = importFileSet != null && !importFileSet.contains(grandParent.getFilename()) ? "true" : "false";
                replacements.put(":grandparent_has_to_exist", grandparentHasToExist);

                Component ancestor = grandParent.getParent();
                // The prefix gains one "great_" per level above the grandparent, and the loop ends
                // at the root, which has no parent.
                String prefix = "great_";
                while (ancestor != null) {
                    addBindVariableReplacements(replacements, prefix + "grandparent_", ancestor.readBindVariables());
                    String ancestorHasToExist = importFileSet != null && !importFileSet.contains(ancestor.getFilename()) ? "true" : "false";
                    replacements.put(":" + prefix + "grandparent_has_to_exist", ancestorHasToExist);
                    ancestor = ancestor.getParent();
                    prefix = prefix + "great_";
                }
            }
        }

        // The theme token is added only when a theme id is given; otherwise it is left in the
        // expression.
        if (currentThemeId != null) {
            replacements.put(":current_theme_identifier1", APEXLangCompilerUtils.toPlSqlStringLiteral(currentThemeId));
        }

        return replacements;
    }

    /**
     * Each key is ":" plus the prefix plus the bind variable name, and a later put with the same
     * key overwrites the earlier value.
     */
    private void addBindVariableReplacements(Map<String, String> replacements, String prefix, Map<String, String> bindVariables) {
        for (Map.Entry<String, String> bindVariableEntry : bindVariables.entrySet()) {
            replacements.put(":" + prefix + bindVariableEntry.getKey(), bindVariableEntry.getValue());
        }
    }

    @Override
    public int compareTo(Component other) {
        return Integer.compare(this.getInsertOrder(), other.getInsertOrder());
    }

    /**
     * Climbs to the topmost related component, then lists the whole related tree in depth-first
     * preorder with that root first; the list includes this component itself.
     */
    public List<Component> getAllRelatedComponents(){
        List<Component> allRelatedComponents = new ArrayList<Component>();
        //Collect root of related components
        Component rootRelatedComponent = getRelatedRootComponent(this);
        
        //Generate the tree of related components from the rootRelatedComponent
        buildRelatedComponentTree(rootRelatedComponent, allRelatedComponents);
        return allRelatedComponents;
    }

    /**
     * Climbs while the parent has some related component registered under this component's type
     * id; the check tests only the type id, not which instance is registered.
     */
    private Component getRelatedRootComponent(Component component){
        if(component != null){
            Component parent = component.getParent();
            if (parent != null) {
                if( parent.getRelatedComponentsFoundMap().get(component.getTypeId()) != null)
                    return getRelatedRootComponent(parent);
            }
        }
        return component;
    }

    /**
     * Preorder recursion with no visited set, so the related components are required to form a
     * tree.
     */
    private void buildRelatedComponentTree(Component component, List<Component> allComponents){
        allComponents.add(component);
        component.getRelatedComponentsFound().forEach(c-> buildRelatedComponentTree(c, allComponents) );
    }

    /**
     * Gathers the names of features whose condition holds for this component, first from its own
     * type and then from each parent type linked by a one-to-one relation, and finally adds the
     * plugin's features. The set merges duplicate names.
     */
    public Set<String> getFeatures(Metametadata metametadata){
        Set<String> allFeatures = new HashSet<String>();
        ComponentType currComponentType = componentType;
        
        while(currComponentType!=null){
            if(currComponentType.getFeatures()!=null){
                for (Feature conditional : currComponentType.getFeatures()) {
                    // Conditions are always evaluated against this component, even while inherited
                    // parent-type features are being checked.
                    if(APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, conditional.getCondition(), metametadata)){
                        allFeatures.add(conditional.getName());
                    }
                }                
            }
            //Extend for include OneToOne parents features
            if(currComponentType.getParent() != null && (currComponentType.getParent().isOneToOneRelation())) {
                // The walk stops when the parent relation is missing or not one-to-one, or when
                // the metametadata has no type for the parent id.
                currComponentType = metametadata.getComponentTypes().get(currComponentType.getParent().getComponentTypeId());
            } else {
                currComponentType = null;
            }
        }
        
        if(this.componentPlugin != null){
            allFeatures.addAll(componentPlugin.getFeatures(metametadata));
        }
        
        return allFeatures;
    }
    
    /**
     * The property's isRequired setting may be a Boolean used as is, a DependingOn rule evaluated
     * for this component, or a String. A String names a plugin standard attribute, and the
     * plugin's entry wins; otherwise the String is looked up as a feature name. A property that is
     * not found, or any other kind of setting, yields false.
     */
    public boolean isPropertyRequired(String propertyId, boolean customAttribute, Metametadata metametadata) {
        boolean isRequired = false;
        ComponentProperty componentProperty = null;
        if(customAttribute){

            // Looks through the plugin's custom attributes for this component, and the first one
            // whose static id matches is used.
            for (CustomAttribute customAttributeLocal : getComponentPlugin().getCustomAttributes(this)) {
                if(customAttributeLocal.getStaticId().equals(propertyId)){
                    componentProperty = customAttributeLocal.getComponentProperty();
                    break;
                }
            }
        }else{
            //Find property on component
            componentProperty = componentType.getProperties().get(propertyId);
        }


        //If property found 
        if(componentProperty != null && componentProperty.getIsRequired() instanceof java.lang.Boolean){
            isRequired = (Boolean)componentProperty.getIsRequired();
        //If isRequired = { softDependingOn }
        }else if(componentProperty != null && componentProperty.getIsRequired() instanceof DependingOn){
            //Required when the depending-on rule is satisfied
            isRequired = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, (DependingOn)componentProperty.getIsRequired(), metametadata);
        //If isRequired = std plugin attribute
        }else if(componentProperty != null && componentProperty.getIsRequired() instanceof String){
            String isRequiredString = (String)componentProperty.getIsRequired();
            if(componentPlugin != null && componentPlugin.getStdAttributesIsRequired().get(isRequiredString) != null) {
                return componentPlugin.getStdAttributesIsRequired().get(isRequiredString);
            }else{//Search on features
                // For example, a setting "X" missing from the plugin's map is required only if
                // getFeatures contains "X".
                return this.getFeatures(metametadata).contains(isRequiredString);
            }
        }

        return isRequired;
    }
    
    /**
     * Builds uniqueness key entries of the form group.property: value, such as
     * "Identification.Name: EMP" for value "emp" on a case-insensitive rule. Properties the type
     * does not define, or that its depending-on rule hides, are left out. A missing parameter is
     * left out when ignoreNull is true and is written as the word null otherwise.
     */
    public List<String> createUniqueKey(CheckUniqueness checkUniqueness,Metametadata metametadata){
        List<String> propertyList=new ArrayList<String>();
        for (ComponentType.PropertyUniqueness propertyUniqueness : checkUniqueness.getProperties()) {
            String propertyId =propertyUniqueness.getPropertyId();
            ComponentProperty componentProperty =getComponentType().getProperties().get(propertyId);
            //If property is not found, is ignored for the unique key
            if(componentProperty==null){
                continue;
            }

            //If property is hidden, is ignored for the unique key
            if(!APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this,componentProperty.getDependingOn(), metametadata)){
                continue;
            }

            ComponentParameter componentParameter = componentParameters.get(propertyUniqueness.getPropertyId());
            
            //ComponentParameter not found
            if(componentParameter == null){
                if(Boolean.TRUE.equals(propertyUniqueness.getIgnoreNull())){
                    continue;
                }
            }              
            
            //Add the parameter value, or "null" when the parameter is missing
            boolean caseSensitive=!Boolean.FALSE.equals(propertyUniqueness.getCaseSensitive());
            // Unlike getExternalIdentifier, the value comes from getValue(); a null caseSensitive
            // setting counts as case sensitive.
            String propertyValue=componentParameter != null ? (caseSensitive ? componentParameter.getValue() : componentParameter.getValue().toUpperCase(Locale.ROOT) ) : "null";
            String value=componentProperty.getGroupName() + "." + componentProperty.getPropertyName() + ": "+propertyValue;
            propertyList.add(value);
        }
        // Returns null rather than an empty list when no property contributed, and otherwise an
        // unmodifiable copy.
        return propertyList.isEmpty() ? null : List.copyOf(propertyList);

    }
}
