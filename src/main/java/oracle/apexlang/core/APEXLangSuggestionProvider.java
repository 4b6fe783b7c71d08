/*
 * Computes code-completion suggestions for one cursor offset in one APEXLang source file, working
 * from the last compilation result held in the compiler context. getSuggestions first defers to
 * any syntax error at the cursor. It then finds the component, parameter and group around the
 * offset and takes one of three paths: value suggestions for a parameter being edited (cached,
 * complex-type, boolean or list values), property and group names plus child components inside a
 * component body, or null outside every component. The addProperty helper serves both the
 * component-body path and the child-component path, and attaches the selectable values to each
 * property suggestion.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import oracle.apexlang.parsing.APEXLangComplexTypeParsing;

/**
 * Every method reads the file path and offset fixed at construction, so one instance answers
 * exactly one cursor position.
 */
class APEXLangSuggestionProvider {

    private APEXLangCompiler compiler;
    private final APEXLangCompilerContext compilerContext;
    private final String filePath;
    private final int offset;
    private final Metametadata metametadata;
    private final BiFunction<Component, ComponentType, Boolean> isValidCheck;

    /**
     * Initializes a suggestion provider for the given offset.
     *
     * @param offset              the location in the given file for which suggestions should be provided
     * @param isValidCheck        (optional) additional check if a component type is valid in the current context
     */
    APEXLangSuggestionProvider(APEXLangCompiler compiler,
                APEXLangCompilerContext compilerContext,
                String fileName,
                int offset,
                BiFunction<Component, ComponentType, Boolean> isValidCheck) {
        this.compiler = compiler;
        this.compilerContext = compilerContext;
        this.filePath = fileName;
        this.offset = offset;
        this.isValidCheck = isValidCheck;
        this.metametadata = compiler.getMetametadata();
    }

    /**
     * Returns a list of APEXLang suggestions for the location specified by an instantiated provider.
     *
     * @return a list of suggestions
     */
    List<APEXLangSuggestion> getSuggestions() {
        // Without a compilation result there are no ranges to match the offset against, so the
        // result is null rather than an empty list.
        if (compilerContext.getCompilationResult() == null) {
            return null;
        }

        // An error covering the cursor takes precedence: its own suggestions, possibly null, are
        // returned and no component lookup happens.
        APEXLangSyntaxError error = findErrorAtLocation(compilerContext);
        if (error != null) {
            return error.getSuggestions();
        }

        Component component = null;
        ComponentGroup group = null;
        ComponentParameter compParam = null;
        // Scans every component in compilation order. When ranges nest, a later containing
        // component overwrites component, so the last match wins. compParam keeps the first
        // matching parameter across all components, and group changes only when a later component
        // also has a group around the offset.
        for (Component comp : compilerContext.getCompilationResult().getComponentsParameters()) {
            if (comp.getFilename() != null && comp.getFilename().equals(filePath) && comp.getRange().getStart() <= offset && comp.getRange().getEnd() >= offset) {
                component = comp;
                for (Map.Entry<String, ComponentParameter> entry : comp.getParameters().entrySet()) {
                    ComponentParameter componentParameter = entry.getValue();
                    // A parameter matches when the cursor is at or after the end of its key and
                    // not past the end of the whole parameter, that is, in its value; for a key
                    // ending at 14 and a range ending at 25, offsets 14 through 25 match.
                    if (componentParameter.isInSource() && componentParameter.getKeyRange().getEnd() <= offset
                        && componentParameter.getRange().getEnd() >= offset) {
                        if (compParam == null) {
                            compParam = componentParameter;
                        }
                    }
                }

                for (ComponentGroup grp : comp.getComponentGroups()) {
                    if (grp.getRange().getStart() <= offset && grp.getRange().getEnd() >= offset) {
                        group = grp;
                        break;
                    }
                }
            }
        }

        // Value path: the cursor sits in a parameter's value.
        if (compParam != null) {
            // Suggestions cached in the context for this file and offset win over anything
            // computed here.
            List<APEXLangSuggestion> existingSuggestions = compilerContext.getSuggestions(filePath, offset);
            if (existingSuggestions != null) {
                return existingSuggestions;
            }
            PropertyType propertyType = compiler.getMetametadata().getPropertyTypes().get(compParam.getProperty().getType());
            // Returns null unless the property is of complex type and the cursor is between
            // entries, so other properties fall through to the boolean and list-of-values checks.
            List<APEXLangSuggestion> complexTypeSuggestions = getComplexTypePropertySuggestions(compParam, propertyType);
            if (complexTypeSuggestions != null) {
                return complexTypeSuggestions;
            } else if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(propertyType.getDataType())) {
                return APEXLangSuggestion.fromStrings(List.of("false", "true"), APEXLangSuggestion.SuggestionType.VALUE);
            } else {
                Property property = compParam.getProperty();
                // Only STATIC and EVENTS lists are expanded here; other list types and plain
                // values give null.
                if (property.getLov() != null
                    && (property.getLov().getType() == LOV.LOVType.STATIC
                        || property.getLov().getType() == LOV.LOVType.EVENTS)) {
                    List<APEXLangSuggestion> suggestions = new ArrayList<>();
                    List<APEXLangSyntaxError> errors = new ArrayList<>();
                    // resolveStaticLovs fills suggestions as an output argument; any errors it
                    // reports go into a local list that is then dropped.
                    compiler.resolveStaticLovs(property, null, null, filePath, errors, false, suggestions, compilerContext);
                    return suggestions;
                } else {
                    return null;
                }
            }
        } else if (component != null) {
            // Component body path: the cursor is inside a component but not in a parameter value,
            // and each related component adds its own candidates to one shared list.
            List<APEXLangSuggestion> suggestions = new ArrayList<>();
            for (Component relatedComponent : component.getAllRelatedComponents()) {
                Map<String, ComponentType.ComponentProperty> unsetProperties = new HashMap<>();
                Set<String> existingGroups = new HashSet<>();
                if (relatedComponent.getComponentGroups() != null) {
                    existingGroups.addAll(relatedComponent.getComponentGroups().stream().map(g -> g.getName()).collect(Collectors.toUnmodifiableList()));
                }
                boolean defaultGroupIncluded = false;
                // Starts from every property the component type allows and removes those written
                // in the source, leaving the unset candidates.
                unsetProperties.putAll(relatedComponent.getComponentType().getProperties());
                String defaultGroupId = relatedComponent.getComponentType().getDefaultGroupId();
                String defaultGroupName = defaultGroupId == null ? null : metametadata.getGroups().get(defaultGroupId).getName();
                for (Map.Entry<String, ComponentParameter> entry : relatedComponent.getParameters().entrySet()) {
                    ComponentParameter componentParameter = entry.getValue();
                    String groupName = componentParameter.getProperty().getGroupName();
                    if (componentParameter.isInSource()) {
                        unsetProperties.remove(entry.getKey());
                        // The default group counts as used only when a property is written under
                        // an explicit group name; implicit groups and external identifiers do not
                        // mark it.
                        if (groupName != null && !componentParameter.isImplicitGroup() && !componentParameter.isExternalIdentifier()) {
                            if (groupName.equals(defaultGroupName)) {
                                defaultGroupIncluded = true;
                            }
                        }
                    }
                }

                // Outside any group block the user can add bare default-group properties,
                // Group.Property entries, group names or child components; inside a group only
                // that group's remaining properties fit.
                if (group == null) {
                    if (!defaultGroupIncluded) {
                        // add properties which belong to the default group
                        addProperties(suggestions, unsetProperties, cp -> Objects.equals(cp.getGroupName(), defaultGroupName), false, APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP, relatedComponent);
                    }
                    // add properties which belong to a new group
                    addProperties(suggestions, unsetProperties, cp -> !existingGroups.contains(cp.getGroupName()), true, APEXLangSuggestion.SuggestionType.PROPERTY_IN_NEW_GROUP, relatedComponent);
                    // add properties which belong to an existing group
                    addProperties(suggestions, unsetProperties, cp -> existingGroups.contains(cp.getGroupName()), true, APEXLangSuggestion.SuggestionType.PROPERTY_IN_EXISTING_GROUP, relatedComponent);

                    // add all groups which do not contain any properties yet
                    List<String> unusedGroupName = unsetProperties.values().stream()
                        .map(p -> p.getGroupName())
                        .filter(groupName -> groupName != null
                            && !groupName.equals(defaultGroupName)
                            && !existingGroups.contains(groupName))
                        .distinct()
                        .toList();
                    // A group name is offered only when at least one of its properties is still
                    // unset and the group is neither the default one nor already present.
                    suggestions.addAll(APEXLangSuggestion.fromStrings(unusedGroupName, APEXLangSuggestion.SuggestionType.GROUP));

                    addChildComponentSuggestions(suggestions, relatedComponent);
                } else {
                    // add only properties for the current group
                    String groupName = group.getName();
                    // Names are added without the group prefix because the cursor is already
                    // inside that group.
                    addProperties(suggestions, unsetProperties, cp -> groupName.equals(cp.getGroupName()), false, APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP, relatedComponent);
                }
            }
            // An empty list here means a component with nothing left to add, as distinct from null
            // for a cursor outside every component.
            return suggestions;
        } else {
            return null;
        }
    }

    /**
     * Lists the nested properties of a complex value that are not written yet and are visible for
     * the current data, sorted by property name. Returns null when the type is not complex, the
     * data is not an APEXLangComplexDataType, the source cannot be reparsed, the cursor is inside
     * an existing entry or no candidate remains, so the caller can try other value kinds.
     */
    private List<APEXLangSuggestion> getComplexTypePropertySuggestions(ComponentParameter componentParameter,
                                                                       PropertyType propertyType) {
        if (componentParameter == null || propertyType == null || propertyType.getProperties() == null
            || !PropertyType.APEXPropertyDataType.COMPLEX.equals(propertyType.getDataType())
            || !(componentParameter.getData() instanceof APEXLangComplexDataType complexData)) {
            return null;
        }
        ComplexTypeContext complexTypeContext = getComplexTypeContext(componentParameter);
        if (complexTypeContext == null || complexTypeContext.cursorInsideEntry()) {
            return null;
        }
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        propertyType.getProperties().entrySet().stream()
            .filter(entry -> entry.getValue() != null && entry.getValue().getPropertyName() != null)
            .sorted(java.util.Comparator.comparing(entry -> entry.getValue().getPropertyName()))
            .forEach(entry -> {
                // Entries already inside the braces are skipped, matched by the nested property
                // name against the keys collected from the reparsed source.
                if (complexTypeContext.explicitPropertyNames().contains(entry.getValue().getPropertyName())
                    || !complexData.isNestedPropertyVisible(entry.getValue())) {
                    return;
                }
                // The key in the complex type's property map is the property id used to fetch the
                // full Property; unknown ids are skipped.
                Property nestedProperty = metametadata.getProperties().get(entry.getKey());
                if (nestedProperty != null) {
                    suggestions.add(buildComplexTypePropertySuggestion(nestedProperty, entry.getValue()));
                }
            });
        return suggestions.isEmpty() ? null : suggestions;
    }

    /**
     * Reparses the raw text of the parameter value from the file content to find which entries are
     * written and where. Returns null when the file is not in the context, the range lies outside
     * the content or is empty, or the text is not wrapped in braces.
     */
    private ComplexTypeContext getComplexTypeContext(ComponentParameter componentParameter) {
        APEXAppFile sourceFile = compilerContext.getFileMap().get(filePath);
        if (sourceFile == null) {
            return null;
        }
        // The value spans from the start of the value range to the end of the whole parameter
        // range.
        int valueStart = componentParameter.getValueRange().getStart();
        int valueEnd = componentParameter.getRange().getEnd();
        String source = sourceFile.getContentString();
        if (valueStart < 0 || valueEnd > source.length() || valueStart >= valueEnd) {
            return null;
        }
        String complexValue = source.substring(valueStart, valueEnd);
        if (complexValue.length() < 2 || complexValue.charAt(0) != '{'
            || complexValue.charAt(complexValue.length() - 1) != '}') {
            return null;
        }
        // Parses only the text between the braces and passes valueStart + 1 as base, so entry
        // ranges are file offsets comparable with offset; for a value {a: 1} starting at 10, the
        // inner text a: 1 starts at 11.
        List<APEXLangComplexTypeParsing.ComplexTypeEntry> entries =
            APEXLangComplexTypeParsing.readComplexTypeEntries(complexValue.substring(1, complexValue.length() - 1), valueStart + 1);
        Set<String> explicitPropertyNames = entries.stream()
            .map(APEXLangComplexTypeParsing.ComplexTypeEntry::rawParameter)
            .map(RawParameter::getKey)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Range ends are inclusive, so a cursor right after an entry's last character still counts
        // as inside that entry and suppresses suggestions.
        boolean cursorInsideEntry = entries.stream()
            .map(APEXLangComplexTypeParsing.ComplexTypeEntry::range)
            .anyMatch(range -> offset >= range.getStart() && offset <= range.getEnd());
        return new ComplexTypeContext(explicitPropertyNames, cursorInsideEntry);
    }

    /**
     * Result of reparsing a complex value: the keys already written, in source order, and whether
     * the cursor falls within one of the entries.
     */
    private record ComplexTypeContext(Set<String> explicitPropertyNames, boolean cursorInsideEntry) {
    }

    /**
     * Builds one nested-property suggestion whose help text comes from the complex type rather
     * than the property. Its value children are STATIC or EVENTS list values, or false/true for
     * booleans. When the property's type is not in the metadata, the suggestion gets no children
     * even if it has a list of values.
     */
    private APEXLangSuggestion buildComplexTypePropertySuggestion(Property property,
                                                                  PropertyType.ComplexProperty complexProperty) {
        APEXLangSuggestion suggestion = new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP,
            property.getName(), property.getLabel(), complexProperty.getHelpText(), property);
        PropertyType nestedPropertyType = metametadata.getPropertyTypes().get(property.getType());
        if (nestedPropertyType == null) {
            return suggestion;
        }
        if (property.getLov() != null
            && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
            List<APEXLangSuggestion> valueSuggestions = new ArrayList<>();
            compiler.resolveStaticLovs(property, null, null, filePath, new ArrayList<>(), false, valueSuggestions, compilerContext);
            suggestion.getChildren().addAll(valueSuggestions);
        } else if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(nestedPropertyType.getDataType())) {
            suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(List.of("false", "true"), APEXLangSuggestion.SuggestionType.VALUE));
        }
        return suggestion;
    }

    /**
     * Returns the first error in list order that belongs to this file and either covers the
     * offset, ends inclusive, or is an invalid-property or missing-value error ending at most two
     * characters before it. For such an error ending at 40, offsets 40 to 42 match, so a cursor
     * just past a bad key still gets that error's suggestions.
     */
    private APEXLangSyntaxError findErrorAtLocation(APEXLangCompilerContext compilerContext) {
        for (APEXLangSyntaxError syntaxError : compilerContext.getCompilationResult().getErrors()) {
            if (syntaxError.getFilename() != null && syntaxError.getFilename().equals(filePath)) {
                if ((syntaxError.getRange().getStart() <= offset) && (syntaxError.getRange().getEnd() >= offset)) {
                    return syntaxError;
                } else if ((syntaxError.getErrorType().equals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY)
                        || syntaxError.getErrorType().equals(APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE))
                    && syntaxError.getRange().getEnd() <= offset && syntaxError.getRange().getEnd() + 2 >= offset) {
                    // e.g. cursor behind missing property error
                    return syntaxError;
                }
            }
        }
        return null;
    }

    /**
     * Adds one suggestion per unset property the filter accepts, and a null filter result counts
     * as rejection. The loop follows HashMap iteration order, so the order of these suggestions is
     * not defined.
     */
    private void addProperties(List<APEXLangSuggestion> suggestions, Map<String, ComponentType.ComponentProperty> unsetProperties, Function<ComponentType.ComponentProperty, Boolean> filter,
                               boolean addGroupName, APEXLangSuggestion.SuggestionType type, Component component) {
        for (Map.Entry<String, ComponentType.ComponentProperty> entry : unsetProperties.entrySet()) {
            String key = entry.getKey();
            ComponentType.ComponentProperty componentProperty = entry.getValue();
            if (Boolean.TRUE.equals(filter.apply(componentProperty))) {
                addProperty(suggestions, key, addGroupName, type, component);
            }
        }
    }

    /**
     * Builds one property suggestion and appends it. With addGroupName the value is group plus
     * property name, such as Source.Type for group Source and property Type; without it the value
     * is the bare name. Children are non-deprecated, non-internal STATIC values sorted by value,
     * plugin names for PLUGINS, references for COMPONENT, or false/true for booleans without a
     * list; other list types add no children. The id must exist in the metadata, because its
     * Property is used directly.
     */
    private void addProperty(List<APEXLangSuggestion> suggestions, final String propertyTypeId, final boolean addGroupName, APEXLangSuggestion.SuggestionType type, Component component) {
        Property property = metametadata.getProperties().get(propertyTypeId);
        String value = addGroupName ? property.getGroupName() + "." + property.getName() : property.getName();
        LOV lov = property.getLov();
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());

        Map<String, String> helpTextMap = null;
        // Recovers the id by an identity search over all properties, a linear scan, and then reads
        // help text from the component type's own entry for that id, so the text can differ per
        // component type.
        String propId = metametadata.getProperties().entrySet().stream()
            .filter(e -> e.getValue() == property)
            .map(e -> e.getKey())
            .findFirst()
            .orElse(null);
        if (propId != null) {
            ComponentType.ComponentProperty componentProp = component.getComponentType().getProperties().get(propId);
            if (componentProp != null) {
                helpTextMap = componentProp.getHelpText();
            }
        }
        APEXLangSuggestion suggestion = new APEXLangSuggestion(type, value, property.getLabel(), helpTextMap, property);

        if (lov != null) {
            if (lov.getType() == LOV.LOVType.STATIC) {
                List<APEXLangSuggestion> lovSuggestions = new ArrayList<>();
                lov.getValues().stream()
                    .filter(v -> !v.isDeprecated() && !v.isInternal())
                    .forEach(l -> lovSuggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, l.getName(), l.getD(), l.getHelpText(), property)));
                lovSuggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
                suggestion.getChildren().addAll(lovSuggestions);
            } else if (lov.getType() == LOV.LOVType.PLUGINS) {
                // A set merges plugin names registered under several of the component type's
                // plugin types.
                Set<String> pluginNames = new HashSet<>();
                String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
                if (pluginTypes != null) {
                    for (String pt : pluginTypes) {
                        Map<String, Component> pluginsFound = compiler.getPluginsLoader().getPluginTypesMap().get(pt);
                        if (pluginsFound != null) {
                            pluginNames.addAll(pluginsFound.keySet());
                        }
                    }
                }
                if (!pluginNames.isEmpty()) {
                    suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(pluginNames, APEXLangSuggestion.SuggestionType.VALUE));
                }
            } else if (lov.getType() == LOV.LOVType.COMPONENT) {
                // The compiler works out the references for this property id and component from
                // the compilation held in the context.
                List<String> refs = compiler.getAvailableReferences(propertyTypeId, component, compilerContext);
                suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(refs, APEXLangSuggestion.SuggestionType.VALUE));
            }
        } else if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(propertyType.getDataType())) {
            suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(List.of("false", "true"), APEXLangSuggestion.SuggestionType.VALUE));
        }

        suggestions.add(suggestion);
    }

    /**
     * Holder that pairs a Property with its id; Lombok generates the getters, and only the
     * constructor sets the fields.
     */
    @Getter
    static class PropertyPropertyId {
        private Property property;
        private String propertyId;

        PropertyPropertyId(Property property, String propertyId) {
            this.property = property;
            this.propertyId = propertyId;
        }
    }

    /**
     * Offers one COMPONENT suggestion per child component type listed in the parent's API doc,
     * named by its singular name and linked to the child's identifier property. Each suggestion is
     * pre-filled with the required properties that have no default, leaving out the identifier.
     * Default-group properties become direct children; the others are nested under one GROUP child
     * per group name.
     */
    private void addChildComponentSuggestions(List<APEXLangSuggestion> suggestions, Component parentComponent) {
        ComponentApiDoc componentApidoc = APEXLangApiDocs.generateComponentApiDoc(new APEXLangApiDocs.DescribeComponentRequest(
            this.compiler,
            parentComponent,
            compilerContext));

        for (ComponentApiDoc.ChildComponentApiDoc childComponentApidoc : componentApidoc.childComponentTypes()) {
            String componentTypeId = childComponentApidoc.componentTypeId();
            String componentName = childComponentApidoc.singularName();

            ComponentType componentType = this.metametadata.getComponentTypes().get(componentTypeId);
            Property externalIdentifierProperty = componentType != null && componentType.getIdentifierPropertyId() != null ?
                this.metametadata.getProperties().get(componentType.getIdentifierPropertyId()) :
                null;

            // Describes a fresh empty child of this parent to learn which properties it requires
            // in this context.
            ComponentApiDoc apiDoc = APEXLangApiDocs.generateComponentApiDoc(new APEXLangApiDocs.DescribeComponentRequest(
                compiler,
                APEXLangApiDocs.createEmptyComponent(this.compiler, componentTypeId, parentComponent),
                compilerContext));

            APEXLangSuggestion compSuggestion = new APEXLangSuggestion(
                APEXLangSuggestion.SuggestionType.COMPONENT,
                componentName,
                null,
                null,
                externalIdentifierProperty);
            // A second empty child gives addProperty a component whose type supplies help text and
            // references, and gives the identifier property id to exclude.
            Component component = APEXLangApiDocs.createEmptyComponent(this.compiler, componentTypeId, parentComponent);
            List<ComponentApiDoc.PropertyApiDoc> missing = apiDoc.properties().stream()
                .filter(propertyApidoc -> propertyApidoc.required() && propertyApidoc.defaultValue() == null
                    && !propertyApidoc.propertyId().equals(component.getIdentifierPropertyId()))
                .toList();
            if (missing.size() > 0) {
                // Group names are collected into a set so each group gets one parent node even
                // when several missing properties share it.
                Set<String> groupNames = missing.stream()
                    .map(p -> this.metametadata.getGroups().get(p.groupId()).getName())
                    .collect(Collectors.toSet());
                String defaultGroupId = componentType.getDefaultGroupId();
                String defaultGroupName = defaultGroupId == null ? null : this.metametadata.getGroups().get(defaultGroupId).getName();
                for (String groupName : groupNames) {
                    APEXLangSuggestion parent;
                    // Default-group properties need no group wrapper and hang directly under the
                    // component suggestion.
                    if (groupName.equals(defaultGroupName)) {
                        parent = compSuggestion;
                    } else {
                        parent = new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.GROUP, groupName);
                        compSuggestion.getChildren().add(parent);
                    }
                    List<APEXLangSuggestion> childSuggestions = parent.getChildren();
                    missing.stream()
                        .filter(p -> groupName.equals(this.metametadata.getGroups().get(p.groupId()).getName()))
                        .forEach(p -> addProperty(
                            childSuggestions,
                            p.propertyId(),
                            false,
                            APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP,
                            component));
                }
            }
            suggestions.add(compSuggestion);
        }
    }
}
