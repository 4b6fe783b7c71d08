package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class APEXLangCompiler {

    private Metametadata metametadata;
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
    private Map<String, APEXLangCompilerContext> centralThemes;
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;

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
        final int maximumDepth = 100;
        int depth = 0;
        // Token type 2 opens a nesting level, token type 9 closes one.
        for (Token token : tokens) {
            if (token.getType() == 2) {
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
            } else if (token.getType() == 9 && depth > 0) {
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
        final int maximumDepth = 100;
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
            ComponentParameter currentThemeCP = (ComponentParameter) componentCurrentTheme.getParameters().get(currThemeProp);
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
                ComponentParameter subscription = (ComponentParameter) componentsFromCurrentTheme.get(currentThemeId).getParameters().get(centralThemePropertyId);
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
            ComponentParameter globalPageCP = (ComponentParameter) componentGlobalPage.getParameters().get(globalPageProp);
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
            ComponentParameter compModeParameter = (ComponentParameter) componentCompatibilityMode.getParameters().get(compatibilityModePropertyId);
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

}
