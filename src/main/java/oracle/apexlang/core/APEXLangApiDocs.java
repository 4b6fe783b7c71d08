/*
 * Builds API documentation for one APEXLang component type from the compiler's metametadata and a
 * context component that is either empty or compiled from a source snippet. A snippet goes through
 * the ANTLR lexer and parser, is wrapped in a synthetic component when it is not exactly one
 * top-level component, and then passes through the compiler's identifier, parameter and relation
 * steps. generateComponentApiDoc gathers property candidates from the context component, its
 * related components and one further level of their related components, plus plugin custom
 * attributes. It filters these by visibility and sorts them so that each property follows the
 * properties its depending-on rules refer to. Each candidate becomes a PropertyApiDoc carrying LOV
 * values and visibility contexts, and the API text and sample code are rendered lazily from that
 * sorted list.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Static APEXLang API documentation generation helpers.
 *
 * <p>These helpers use APEXLang metametadata, a compiler context, and optional APEXLang source snippets to
 * create throwaway {@link Component} instances for documentation generation.</p>
 */
public final class APEXLangApiDocs {

    /**
     * Prevents instantiation, since every method here is static.
     */
    private APEXLangApiDocs() {
    }

    /**
     * Controls how property candidates are selected.
     */
    public enum VisibilityMode {
        /**
         * Include only properties visible in the provided parent component context.
         */
        VISIBLE_ONLY,
        /**
         * Include all properties metadata says the component could display, regardless of the provided parent component values.
         */
        ALL_POSSIBLE
    }

    /**
     * Request for generating a component API doc.
     */
    public record DescribeComponentRequest(
        APEXLangCompiler compiler,
        Component component,
        APEXLangCompilerContext compilerContext,
        VisibilityMode visibilityMode
    ) {
        /**
         * Convenience form for callers that do not choose a mode; it defaults to VISIBLE_ONLY.
         */
        public DescribeComponentRequest(APEXLangCompiler compiler, Component component, APEXLangCompilerContext compilerContext) {
            this(compiler, component, compilerContext, VisibilityMode.VISIBLE_ONLY);
        }

        /**
         * The compact constructor rejects null for each of the four components, so code that reads
         * a request can rely on all of them, the visibility mode included.
         */
        public DescribeComponentRequest {
            Objects.requireNonNull(compiler, "compiler");
            Objects.requireNonNull(component, "component");
            Objects.requireNonNull(compilerContext, "compilerContext");
            Objects.requireNonNull(visibilityMode, "visibilityMode");
        }
    }

    /**
     * One documentable property found on some component in the context tree. The dependency key is
     * how other properties' depending-on rules find it, and the context conditions are the
     * relation rules inherited along the chain of related components that led to this component.
     */
    private record ApiDocPropertyCandidate(
        String propertyId,
        Property property,
        ComponentType.ComponentProperty componentProperty,
        Component component,
        DependencyKey dependencyKey,
        List<VisibilityCondition> contextVisibilityConditions
    ) {
    }

    /**
     * A depending-on rule paired with the component it must be evaluated against, so that an
     * inherited relation rule keeps pointing at the component that owns the relation.
     */
    private record VisibilityCondition(Component ownerComponent, ComponentType.DependingOn dependingOn) {
    }

    /**
     * A related component together with every relation rule, inherited ones included, that must
     * hold for it to appear.
     */
    private record RelatedComponentContext(Component component, List<VisibilityCondition> visibilityConditions) {
    }

    /**
     * Identifies a property across components. Built-in properties fill componentTypeId and
     * propertyId and leave both plugin fields null, while plugin custom attributes fill pluginName
     * and the static id and leave propertyId null. Record equality lets these keys serve as map
     * keys and as set entries for cycle detection.
     */
    private record DependencyKey(String componentTypeId, String propertyId, String pluginName, String pluginAttributeStaticId) {
    }

    /**
     * Creates an empty component context without source code.
     */
    public static Component createEmptyComponent(APEXLangCompiler compiler, String componentTypeId, Component parent) {
        Objects.requireNonNull(compiler, "compiler");
        Objects.requireNonNull(componentTypeId, "componentTypeId");
        // Throws IllegalArgumentException when the compiler has no metametadata or does not know
        // the type id, before any component is built.
        ComponentType componentType = requireComponentType(compiler, componentTypeId);
        // The new component has no source behind it. The numeric arguments are zero, the file name
        // matches the one used to parse snippets, the list argument is empty, and the relation
        // argument is the compiler's one-to-one map entry for this type, or null when the compiler
        // has no such map.
        return new Component(
            componentTypeId,
            componentType,
            parentComponentTypeId(componentType),
            0,
            0,
            0,
            0,
            "apidoc-snippet.apx",
            parent,
            List.of(),
            compiler.getComponentTypeOneToOneRelationship() == null
                ? null
                : compiler.getComponentTypeOneToOneRelationship().get(componentTypeId),
            null
        );
    }

    /**
     * Creates a component context and compiles an optional APEXLang source snippet into it.
     *
     * <p>The snippet may contain either a single component with properties or a context that should
     * be treated as properties of one component. The resulting component is derived from APEXLang
     * source, not from a framework component instance.</p>
     */
    public static Component createComponentFromSnippet(APEXLangCompiler compiler, String componentTypeId, String codeSnippet,
        Component parent, APEXLangCompilerContext compilerContext) {
        Objects.requireNonNull(compiler, "compiler");
        Objects.requireNonNull(componentTypeId, "componentTypeId");
        Objects.requireNonNull(compilerContext, "compilerContext");

        // A null or blank snippet returns an empty component without parsing. The compiler context
        // is still required here because it is checked on the lines above.
        if (codeSnippet == null || codeSnippet.isBlank()) {
            return createEmptyComponent(compiler, componentTypeId, parent);
        }

        ComponentType componentType = requireComponentType(compiler, componentTypeId);
        // The steps must run in this order. Parsing yields one top-level raw component, the name
        // check rejects a snippet for another type, and initPendingParameters prepares the pending
        // list that compileSnippetIntoComponent then drains.
        RawComponent rawComponent = parseRawComponentFromSnippet(codeSnippet, componentType);
        validateSnippetComponentName(componentType, rawComponent);
        rawComponent.initPendingParameters();

        // The component is created from the raw component first so that the compile step below can
        // fill its parameters and related components in place.
        Component component = createComponentFromRawComponent(compiler, componentTypeId, componentType, parent, rawComponent);
        compileSnippetIntoComponent(compiler, component, rawComponent, compilerContext);
        return component;
    }

    /**
     * Finds properties and child component types for the supplied component context and generates a component API doc.
     */
    public static ComponentApiDoc generateComponentApiDoc(DescribeComponentRequest request) {
        Objects.requireNonNull(request, "request");
        APEXLangCompiler compiler = Objects.requireNonNull(request.compiler(), "compiler");
        Component component = Objects.requireNonNull(request.component(), "component");
        String componentTypeId = Objects.requireNonNull(component.getTypeId(), "component.typeId");
        Metametadata metametadata = compiler.getMetametadata();
        // A missing metametadata is reported as IllegalArgumentException rather than
        // NullPointerException, matching requireComponentType.
        if (metametadata == null || metametadata.getComponentTypes() == null) {
            throw new IllegalArgumentException("Compiler has no metametadata");
        }
        ComponentType componentType = Objects.requireNonNull(component.getComponentType(), "component.componentType");

        // In ALL_POSSIBLE mode every candidate is kept. Otherwise a candidate stays only when its
        // own depending-on rule passes against the component it belongs to. Inherited relation
        // conditions are not tested here; they only appear later as visibility contexts.
        List<ApiDocPropertyCandidate> candidates = propertyCandidates(compiler, metametadata, component, request.visibilityMode()).stream()
            .filter(candidate -> request.visibilityMode() == VisibilityMode.ALL_POSSIBLE
                || isPropertyVisible(metametadata, candidate.component(), candidate.componentProperty()))
            .toList();
        // The lookup map is built from the filtered list. A dependency on a property that was
        // filtered out therefore adds no sort depth, and its own conditions are not expanded when
        // visibility contexts are built.
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey = candidatesByKey(candidates);
        // Candidates are described in dependency order. Each one's visibility contexts combine the
        // relation conditions it inherited with its own depending-on rule, and both are resolved
        // through the same lookup map.
        List<ComponentApiDoc.PropertyApiDoc> properties = dependencySortedCandidates(candidates, candidatesByKey).stream()
            .map(candidate -> describeProperty(compiler,
                candidate.component(),
                request.compilerContext(),
                candidate.propertyId(),
                candidate.property(),
                candidate.componentProperty(),
                visibilityContexts(candidate.component(), candidate.contextVisibilityConditions(),
                    candidate.componentProperty().getDependingOn(), candidatesByKey)))
            .toList();

        // The two render lambdas capture the sorted property list, so the API text and sample code
        // are only built when the document asks for them, and they follow the dependency order.
        // Child component types are computed eagerly with the same lookup map.
        return new ComponentApiDoc(
            componentTypeId,
            componentType.getName() == null ? null : componentType.getName().getSingular(),
            componentType.getParent() == null ? null : componentType.getParent().getComponentTypeId(),
            componentType.getFilePath(),
            componentType.getIdentifierPropertyId(),
            hasExternalIdentifier(componentType),
            () -> renderApiDoc(componentType.getName() == null ? null : componentType.getName().getSingular(),
                componentType.getIdentifierPropertyId(),
                properties),
            () -> renderSampleCode(componentType.getName() == null ? null : componentType.getName().getSingular(),
                componentType.getIdentifierPropertyId(),
                properties),
            childComponentTypes(metametadata, component, request.visibilityMode(), candidatesByKey),
            properties
        );
    }

    private static List<ComponentApiDoc.ChildComponentApiDoc> childComponentTypes(Metametadata metametadata,
        Component contextComponent, VisibilityMode visibilityMode,
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey) {
        // With no context component or no component types there are no children to list.
        if (contextComponent == null || metametadata.getComponentTypes() == null) {
            return List.of();
        }
        // Every component type in the metametadata is scanned, and only those whose declared
        // parent is the context component's type survive the filter. The result is sorted by
        // singular name with nulls last, then by type id to break ties. A child's visibility
        // contexts come from the parent link's depending-on rule, evaluated against the context
        // component.
        return metametadata.getComponentTypes().entrySet().stream()
            .filter(entry -> isValidChildComponentType(contextComponent, entry.getValue(), metametadata, visibilityMode))
            .map(entry -> new ComponentApiDoc.ChildComponentApiDoc(
                entry.getKey(),
                entry.getValue().getName() == null ? null : entry.getValue().getName().getSingular(),
                entry.getValue().getParent() != null && entry.getValue().getParent().isOneToOneRelation(),
                entry.getValue().getParent() == null
                    ? List.of()
                    : visibilityContexts(contextComponent, List.of(), entry.getValue().getParent().getDependingOn(), candidatesByKey)
            ))
            .sorted(java.util.Comparator.comparing(ComponentApiDoc.ChildComponentApiDoc::singularName,
                java.util.Comparator.nullsLast(String::compareTo))
                .thenComparing(ComponentApiDoc.ChildComponentApiDoc::componentTypeId))
            .toList();
    }

    /**
     * Decides whether a component type may appear as a child of the given component.
     */
    private static boolean isValidChildComponentType(Component parentComponent, ComponentType childComponentType,
        Metametadata metametadata, VisibilityMode visibilityMode) {
        if (childComponentType == null || childComponentType.getParent() == null) {
            return false;
        }
        // The child must name exactly this component's type id as its parent; a child without a
        // parent link was already rejected above.
        if (!Objects.equals(childComponentType.getParent().getComponentTypeId(), parentComponent.getTypeId())) {
            return false;
        }
        // ALL_POSSIBLE accepts every matching child regardless of the parent's values. In the
        // other mode a child without a rule is always accepted, and one with a rule is accepted
        // only when that rule passes against the parent component.
        if (visibilityMode == VisibilityMode.ALL_POSSIBLE) {
            return true;
        }
        if (childComponentType.getParent().getDependingOn() == null) {
            return true;
        }
        return APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parentComponent,
            childComponentType.getParent().getDependingOn(), metametadata);
    }

    /**
     * Produces the API text: the component name, or "component" when it has none, then the
     * identifier's type, then a parenthesised block with one brace-delimited section per group and
     * one line per property. For example, a required boolean property named Enabled with default
     * "Y" renders as the line "Enabled: <BOOLEAN>* (true)".
     */
    private static String renderApiDoc(String componentName, String identifierPropertyId,
        List<ComponentApiDoc.PropertyApiDoc> properties) {
        StringBuilder apiDoc = new StringBuilder();
        // The identifier is found by property id. When identifierPropertyId is null no property
        // matches, so the header gets no type and no property is filtered out of the groups.
        ComponentApiDoc.PropertyApiDoc identifierProperty = properties.stream()
            .filter(apiProperty -> apiProperty.propertyId().equals(identifierPropertyId))
            .findFirst()
            .orElse(null);
        apiDoc.append(componentName == null ? "component" : componentName);
        if (identifierProperty != null) {
            apiDoc.append(' ').append(formatType(identifierProperty));
        }
        apiDoc.append(" (\n");
        // Properties are grouped by group name, with a null group becoming the empty string. The
        // LinkedHashMap keeps groups in the order of their first property, so groups follow the
        // dependency sort and do not appear alphabetically.
        Map<String, List<ComponentApiDoc.PropertyApiDoc>> propertiesByGroup = properties.stream()
            .filter(apiProperty -> !apiProperty.propertyId().equals(identifierPropertyId))
            .collect(Collectors.groupingBy(apiProperty -> apiProperty.groupName() == null ? "" : apiProperty.groupName(),
                LinkedHashMap::new,
                Collectors.toList()));
        for (Map.Entry<String, List<ComponentApiDoc.PropertyApiDoc>> groupEntry : propertiesByGroup.entrySet()) {
            apiDoc.append("    ").append(groupEntry.getKey()).append(" {\n");
            for (ComponentApiDoc.PropertyApiDoc property : groupEntry.getValue()) {
                apiDoc.append("        ").append(property.propertyName())
                    .append(": ").append(formatType(property)).append("\n");
            }
            apiDoc.append("    }\n");
        }
        apiDoc.append(")");
        return apiDoc.toString();
    }

    /**
     * Same layout as renderApiDoc, but each property and the identifier show an example value from
     * sampleValue instead of a type description.
     */
    private static String renderSampleCode(String componentName, String identifierPropertyId,
        List<ComponentApiDoc.PropertyApiDoc> properties) {
        StringBuilder sampleCode = new StringBuilder();
        sampleCode.append(componentName == null ? "component" : componentName);
        ComponentApiDoc.PropertyApiDoc identifierProperty = properties.stream()
            .filter(apiProperty -> apiProperty.propertyId().equals(identifierPropertyId))
            .findFirst()
            .orElse(null);
        if (identifierProperty != null) {
            sampleCode.append(' ').append(sampleValue(identifierProperty));
        }
        sampleCode.append(" (\n");
        // Grouping here must match renderApiDoc, so that the API text and the sample code list
        // groups and properties in the same order.
        Map<String, List<ComponentApiDoc.PropertyApiDoc>> propertiesByGroup = properties.stream()
            .filter(apiProperty -> !apiProperty.propertyId().equals(identifierPropertyId))
            .collect(Collectors.groupingBy(apiProperty -> apiProperty.groupName() == null ? "" : apiProperty.groupName(),
                LinkedHashMap::new,
                Collectors.toList()));
        for (Map.Entry<String, List<ComponentApiDoc.PropertyApiDoc>> groupEntry : propertiesByGroup.entrySet()) {
            sampleCode.append("    ").append(groupEntry.getKey()).append(" {\n");
            for (ComponentApiDoc.PropertyApiDoc property : groupEntry.getValue()) {
                sampleCode.append("        ").append(property.propertyName())
                    .append(": ").append(sampleValue(property)).append("\n");
            }
            sampleCode.append("    }\n");
        }
        sampleCode.append(")");
        return sampleCode.toString();
    }

    /**
     * For an LOV property whose context component already holds a value, that value is shown
     * instead of a type. Otherwise the result is "<TYPE>", then "*" when the property is required,
     * then the displayed default in parentheses. For example, a non-required property of data type
     * number with default "10" gives "<NUMBER> (10)".
     */
    private static String formatType(ComponentApiDoc.PropertyApiDoc property) {
        String sourceValue = sourceLovValue(property);
        if (sourceValue != null) {
            return sourceValue;
        }
        StringBuilder type = new StringBuilder();
        type.append('<').append(typeName(property)).append('>');
        if (property.required()) {
            type.append('*');
        }
        String defaultValue = displayDefaultValue(property);
        if (defaultValue != null) {
            type.append(" (").append(defaultValue).append(')');
        }
        return type.toString();
    }

    /**
     * The checks run in a fixed order. Plugin LOVs always show PLUGIN, even though their value
     * list is filled. Component references show "@" plus the referenced type's singular name plus
     * "-id", followed by any static names. Plain static LOVs list their names joined by " | ". A
     * missing data type falls back to STRING. Any other data type is upper-cased with hyphens
     * turned into underscores, so "plain-text" becomes "PLAIN_TEXT".
     */
    private static String typeName(ComponentApiDoc.PropertyApiDoc property) {
        if (LOV.LOVType.PLUGINS.getValue().equals(property.lovType())) {
            return "PLUGIN";
        }
        if (property.referenceComponentName() != null) {
            String referenceType = "@" + property.referenceComponentName() + "-id";
            if (property.staticLovValues().isEmpty()) {
                return referenceType;
            }
            return referenceType + " | "
                + property.staticLovValues().stream()
                    .map(ComponentApiDoc.LovValueApiDoc::name)
                    .collect(Collectors.joining(" | "));
        }
        if (!property.staticLovValues().isEmpty()) {
            return property.staticLovValues().stream()
                .map(ComponentApiDoc.LovValueApiDoc::name)
                .collect(Collectors.joining(" | "));
        }
        if (property.dataType() == null || property.dataType().isBlank()) {
            return "STRING";
        }
        return property.dataType().toUpperCase().replace("-", "_");
    }

    /**
     * A default that matches an LOV return value is shown by that value's name. For boolean data
     * types, "Y" and "N" become "true" and "false". Any other default is shown as stored, and a
     * null default returns null, which tells formatType to add no parentheses.
     */
    private static String displayDefaultValue(ComponentApiDoc.PropertyApiDoc property) {
        if (property.defaultValue() == null) {
            return null;
        }
        for (ComponentApiDoc.LovValueApiDoc lovValue : property.staticLovValues()) {
            if (property.defaultValue().equals(lovValue.returnValue())) {
                return lovValue.name();
            }
        }
        if ("boolean".equals(property.dataType())) {
            if ("Y".equals(property.defaultValue())) {
                return "true";
            }
            if ("N".equals(property.defaultValue())) {
                return "false";
            }
        }
        return property.defaultValue();
    }

    /**
     * Applies only to LOV properties with a value in the context component. Non-LOV properties
     * with a value still render their type. A value with no matching LOV entry is shown raw.
     */
    private static String sourceLovValue(ComponentApiDoc.PropertyApiDoc property) {
        if (property.sourceValue() == null || !property.hasLov()) {
            return null;
        }
        for (ComponentApiDoc.LovValueApiDoc lovValue : property.staticLovValues()) {
            if (property.sourceValue().equals(lovValue.returnValue())) {
                return lovValue.name();
            }
        }
        return property.sourceValue();
    }

    /**
     * LOV properties are tried first. Plugin LOVs use the first listed plugin name, or "sample"
     * when there is none. Other LOVs use the displayed default, then the first LOV name. Anything
     * left over is chosen by data type: "true" for boolean, "1" for number or integer, and a
     * synthetic string for every other type, an unknown one included.
     */
    private static String sampleValue(ComponentApiDoc.PropertyApiDoc property) {
        if (property.hasLov()) {
            if (LOV.LOVType.PLUGINS.getValue().equals(property.lovType())) {
                return property.staticLovValues().isEmpty() ? "sample" : property.staticLovValues().get(0).name();
            }
            String defaultValue = displayDefaultValue(property);
            if (defaultValue != null) {
                return defaultValue;
            }
            if (!property.staticLovValues().isEmpty()) {
                return property.staticLovValues().get(0).name();
            }
        }
        return switch (property.dataType() == null ? "" : property.dataType()) {
            case "boolean" -> "true";
            case "number", "integer" -> "1";
            default -> syntheticStringValue(property);
        };
    }

    /**
     * Starts from "sample", which is six characters long. A maxLen from 1 to 5 replaces it with
     * that many x characters, so maxLen 3 gives "xxx", while a null, zero or larger maxLen keeps
     * "sample". The text case is applied afterwards, so UPPER with maxLen 3 yields "XXX".
     */
    private static String syntheticStringValue(ComponentApiDoc.PropertyApiDoc property) {
        String value = "sample";
        if (property.maxLen() != null && property.maxLen() > 0 && property.maxLen() < value.length()) {
            value = "x".repeat(property.maxLen());
        }
        if ("UPPER".equals(property.textCase())) {
            return value.toUpperCase();
        }
        if ("LOWER".equals(property.textCase())) {
            return value.toLowerCase();
        }
        return value;
    }

    /**
     * Delegates the property's depending-on rule to the compiler utilities, evaluated against the
     * given component.
     */
    private static boolean isPropertyVisible(Metametadata metametadata, Component contextComponent, ComponentType.ComponentProperty componentProperty) {
        return APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(contextComponent,
            componentProperty.getDependingOn(),
            metametadata);
    }

    /**
     * Gathers candidates in a fixed order: the context component's own properties, then its plugin
     * custom attributes, then for each related component its properties and attributes,
     * immediately followed by those of that component's own related components. Only two levels of
     * relations are visited. Order matters because candidatesByKey keeps the first candidate for
     * each key and the sort uses this order to break ties.
     */
    private static List<ApiDocPropertyCandidate> propertyCandidates(APEXLangCompiler compiler, Metametadata metametadata, Component contextComponent,
        VisibilityMode visibilityMode) {
        List<ApiDocPropertyCandidate> candidates = new ArrayList<>();
        addComponentPropertyCandidates(metametadata, candidates, contextComponent, List.of());
        addPluginCustomAttributeCandidates(candidates, contextComponent, visibilityMode, List.of());
        for (RelatedComponentContext relatedComponent : relatedComponentContexts(compiler, contextComponent, visibilityMode, List.of())) {
            addComponentPropertyCandidates(metametadata, candidates, relatedComponent.component(), relatedComponent.visibilityConditions());
            addPluginCustomAttributeCandidates(candidates, relatedComponent.component(), visibilityMode, relatedComponent.visibilityConditions());
            for (RelatedComponentContext nestedRelatedComponent : relatedComponentContexts(compiler, relatedComponent.component(),
                visibilityMode, relatedComponent.visibilityConditions())) {
                addComponentPropertyCandidates(metametadata, candidates, nestedRelatedComponent.component(), nestedRelatedComponent.visibilityConditions());
                addPluginCustomAttributeCandidates(candidates, nestedRelatedComponent.component(), visibilityMode, nestedRelatedComponent.visibilityConditions());
            }
        }
        return candidates;
    }

    /**
     * Components already found on the context component come first, keyed by type id, so only the
     * first one found for a type is kept. In ALL_POSSIBLE mode, every other possible relation type
     * is added as a new empty related component. The relation's depending-on rule, owned by the
     * context component, is appended to the inherited conditions in both cases.
     */
    private static List<RelatedComponentContext> relatedComponentContexts(APEXLangCompiler compiler, Component contextComponent,
        VisibilityMode visibilityMode, List<VisibilityCondition> inheritedConditions) {
        if (contextComponent == null) {
            return List.of();
        }
        Map<String, RelatedComponentContext> relatedComponents = new LinkedHashMap<>();
        Map<String, ComponentRelation> possibleRelations = possibleComponentRelations(compiler, contextComponent);
        for (Component relatedComponent : contextComponent.getRelatedComponentsFound()) {
            relatedComponents.putIfAbsent(relatedComponent.getTypeId(),
                new RelatedComponentContext(relatedComponent, relationVisibilityConditions(contextComponent,
                    possibleRelations.get(relatedComponent.getTypeId()), inheritedConditions)));
        }
        if (visibilityMode == VisibilityMode.ALL_POSSIBLE) {
            for (Map.Entry<String, ComponentRelation> relationEntry : possibleRelations.entrySet()) {
                // Types already present keep their existing entry, because putIfAbsent below
                // leaves them unchanged.
                Component relatedComponent = relatedComponents.containsKey(relationEntry.getKey())
                    ? relatedComponents.get(relationEntry.getKey()).component()
                    : createRelatedComponent(compiler, relationEntry.getKey(), relationEntry.getValue(), contextComponent);
                relatedComponents.putIfAbsent(relationEntry.getKey(),
                    new RelatedComponentContext(relatedComponent, relationVisibilityConditions(contextComponent,
                        relationEntry.getValue(), inheritedConditions)));
            }
        }
        return List.copyOf(relatedComponents.values());
    }

    /**
     * A relation map stored on the component wins. Otherwise the compiler's one-to-one map for the
     * component's type is used, and an empty map is returned when neither exists.
     */
    private static Map<String, ComponentRelation> possibleComponentRelations(APEXLangCompiler compiler, Component component) {
        if (component.getPossibleComponentRelations() != null) {
            return component.getPossibleComponentRelations();
        }
        if (compiler.getComponentTypeOneToOneRelationship() == null) {
            return Map.of();
        }
        Map<String, ComponentRelation> possibleRelations = compiler.getComponentTypeOneToOneRelationship().get(component.getTypeId());
        return possibleRelations == null ? Map.of() : possibleRelations;
    }

    /**
     * Builds a parameterless component of the relation's type under the given parent, used to
     * document relations that the snippet did not fill in.
     */
    private static Component createRelatedComponent(APEXLangCompiler compiler, String componentTypeId, ComponentRelation relation, Component parent) {
        ComponentType componentType = relation.getComponentType();
        Component component = new Component(
            componentTypeId,
            componentType,
            parentComponentTypeId(componentType),
            parent,
            List.of(),
            compiler.getComponentTypeOneToOneRelationship() == null
                ? null
                : compiler.getComponentTypeOneToOneRelationship().get(componentTypeId),
            null
        );
        component.setParent(parent);
        return component;
    }

    /**
     * Returns an immutable list holding the inherited conditions followed by this relation's rule,
     * when it has one. For example, a second-level component ends up with two conditions: the
     * first-level relation rule owned by the context component and the second-level rule owned by
     * the first-level component.
     */
    private static List<VisibilityCondition> relationVisibilityConditions(Component ownerComponent, ComponentRelation relation,
        List<VisibilityCondition> inheritedConditions) {
        List<VisibilityCondition> conditions = new ArrayList<>(inheritedConditions);
        if (relation != null && relation.getDependingOn() != null) {
            conditions.add(new VisibilityCondition(ownerComponent, relation.getDependingOn()));
        }
        return List.copyOf(conditions);
    }

    /**
     * Properties that the component type lists but the metametadata's property map lacks are
     * skipped. Each candidate's key uses this component's type id with no plugin fields.
     */
    private static void addComponentPropertyCandidates(Metametadata metametadata, List<ApiDocPropertyCandidate> candidates,
        Component component, List<VisibilityCondition> contextVisibilityConditions) {
        ComponentType componentType = component == null ? null : component.getComponentType();
        if (component == null || componentType == null || componentType.getProperties() == null) {
            return;
        }
        for (Map.Entry<String, ComponentType.ComponentProperty> entry : componentType.getProperties().entrySet()) {
            Property property = metametadata.getProperties() == null ? null : metametadata.getProperties().get(entry.getKey());
            if (property == null) {
                continue;
            }
            candidates.add(new ApiDocPropertyCandidate(entry.getKey(), property, entry.getValue(), component,
                new DependencyKey(component.getTypeId(), entry.getKey(), null, null), contextVisibilityConditions));
        }
    }

    /**
     * Components without a plugin add nothing. In ALL_POSSIBLE mode every attribute the plugin
     * maps to a component property is used; otherwise the plugin is asked for the attributes that
     * apply to this component. Attributes without a component property are skipped.
     */
    private static void addPluginCustomAttributeCandidates(List<ApiDocPropertyCandidate> candidates, Component component,
        VisibilityMode visibilityMode, List<VisibilityCondition> contextVisibilityConditions) {
        if (component == null || component.getComponentPlugin() == null) {
            return;
        }
        ComponentPlugin componentPlugin = component.getComponentPlugin();
        Collection<ComponentPlugin.CustomAttribute> customAttributes = visibilityMode == VisibilityMode.ALL_POSSIBLE
            ? componentPlugin.getCustomAttributeComponentProperties().keySet()
            : componentPlugin.getCustomAttributes(component);
        for (ComponentPlugin.CustomAttribute customAttribute : customAttributes) {
            ComponentType.ComponentProperty customProperty = componentPlugin.getComponentPropertyFromCustomAttribute(customAttribute);
            if (customProperty == null) {
                continue;
            }
            // Plugin attributes use their static id as the property id and get a key with the
            // plugin name and static id, so they cannot collide with built-in properties of the
            // same type.
            candidates.add(new ApiDocPropertyCandidate(customAttribute.getStaticId(),
                customAttribute.getProperty(),
                customProperty,
                component,
                new DependencyKey(component.getTypeId(), null, componentPlugin.getName(), customAttribute.getStaticId()),
                contextVisibilityConditions));
        }
    }

    /**
     * Earlier candidates win for duplicate keys, so in propertyCandidates order the context
     * component's own properties take precedence over any related component of the same type.
     */
    private static Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey(List<ApiDocPropertyCandidate> candidates) {
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey = new LinkedHashMap<>();
        for (ApiDocPropertyCandidate candidate : candidates) {
            candidatesByKey.putIfAbsent(candidate.dependencyKey(), candidate);
        }
        return candidatesByKey;
    }

    /**
     * Sorts candidates by dependency depth and then by first position in the input, so the order
     * is otherwise stable. The depth cache is shared across all comparisons, so each key's depth
     * is computed once. For example, if C depends on B and B depends on A, then A, B and C get
     * depths 0, 1 and 2 and appear in that order whatever their input positions.
     */
    private static List<ApiDocPropertyCandidate> dependencySortedCandidates(List<ApiDocPropertyCandidate> candidates,
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey) {
        Map<DependencyKey, Integer> depthCache = new LinkedHashMap<>();
        Map<DependencyKey, Integer> originalOrder = new LinkedHashMap<>();
        for (int i = 0; i < candidates.size(); i++) {
            originalOrder.putIfAbsent(candidates.get(i).dependencyKey(), i);
        }
        return candidates.stream()
            .sorted(java.util.Comparator.comparingInt((ApiDocPropertyCandidate candidate) ->
                    dependencyDepth(candidate, candidatesByKey, depthCache, new LinkedHashSet<>()))
                .thenComparingInt(candidate -> originalOrder.get(candidate.dependencyKey())))
            .toList();
    }

    /**
     * Memoised depth-first walk. A property's depth is one more than the largest depth among its
     * dependencies that exist as candidates, and dependencies that are not candidates are ignored.
     */
    private static int dependencyDepth(ApiDocPropertyCandidate candidate,
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey,
        Map<DependencyKey, Integer> depthCache,
        Set<DependencyKey> visiting) {
        if (depthCache.containsKey(candidate.dependencyKey())) {
            return depthCache.get(candidate.dependencyKey());
        }
        // A key already on the current path signals a cycle and counts as depth 0, which ends the
        // recursion. For A depending on B and B on A, starting at A, B sees A as 0 and gets 1, and
        // A then gets 2.
        if (!visiting.add(candidate.dependencyKey())) {
            return 0;
        }
        int depth = 0;
        for (DependencyKey dependencyKey : dependencyKeys(candidate.component(), candidate.componentProperty().getDependingOn())) {
            ApiDocPropertyCandidate dependency = candidatesByKey.get(dependencyKey);
            if (dependency != null) {
                depth = Math.max(depth, dependencyDepth(dependency, candidatesByKey, depthCache, visiting) + 1);
            }
        }
        // The key leaves the path before caching, so later walks that reach it by another route
        // read the cache instead of treating it as a cycle.
        visiting.remove(candidate.dependencyKey());
        depthCache.put(candidate.dependencyKey(), depth);
        return depth;
    }

    /**
     * Collects every property or plugin attribute that a rule tree mentions, without duplicates
     * and in first-seen order.
     */
    private static Set<DependencyKey> dependencyKeys(Component ownerComponent, ComponentType.DependingOn dependingOn) {
        Set<DependencyKey> dependencyKeys = new LinkedHashSet<>();
        collectDependencyKeys(ownerComponent, dependingOn, dependencyKeys);
        return dependencyKeys;
    }

    /**
     * Visits the node itself, then its single nested condition, then each condition in its list,
     * so every node in the tree can contribute a key.
     */
    private static void collectDependencyKeys(Component ownerComponent, ComponentType.DependingOn dependingOn, Set<DependencyKey> dependencyKeys) {
        if (dependingOn == null) {
            return;
        }
        DependencyKey dependencyKey = dependencyKey(ownerComponent, dependingOn);
        if (dependencyKey != null) {
            dependencyKeys.add(dependencyKey);
        }
        if (dependingOn.getCondition() != null) {
            collectDependencyKeys(ownerComponent, dependingOn.getCondition(), dependencyKeys);
        }
        if (dependingOn.getConditions() != null) {
            for (ComponentType.DependingOn condition : dependingOn.getConditions()) {
                collectDependencyKeys(ownerComponent, condition, dependencyKeys);
            }
        }
    }

    /**
     * A property id takes precedence over a plugin attribute static id. A node with neither, such
     * as one that only groups conditions, yields null.
     */
    private static DependencyKey dependencyKey(Component ownerComponent, ComponentType.DependingOn dependingOn) {
        if (dependingOn.getPropertyId() != null) {
            return new DependencyKey(dependencyComponentTypeId(ownerComponent, dependingOn), dependingOn.getPropertyId(), null, null);
        }
        if (dependingOn.getPluginAttributeStaticId() != null) {
            return new DependencyKey(dependencyComponentTypeId(ownerComponent, dependingOn),
                null,
                dependingOn.getPluginName(),
                dependingOn.getPluginAttributeStaticId());
        }
        return null;
    }

    /**
     * A rule without its own component type refers to a property of the owner component's type.
     */
    private static String dependencyComponentTypeId(Component ownerComponent, ComponentType.DependingOn dependingOn) {
        if (dependingOn.getComponentTypeId() != null) {
            return dependingOn.getComponentTypeId();
        }
        return ownerComponent == null ? null : ownerComponent.getTypeId();
    }

    /**
     * With no inherited conditions and no own rule there is nothing to describe. Otherwise each
     * branch, a list of assignments that must all hold, becomes one visibility context, and
     * branches with no assignments are dropped.
     */
    private static List<ComponentApiDoc.VisibilityContextApiDoc> visibilityContexts(Component ownerComponent,
        List<VisibilityCondition> contextVisibilityConditions, ComponentType.DependingOn dependingOn,
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey) {
        if ((contextVisibilityConditions == null || contextVisibilityConditions.isEmpty()) && dependingOn == null) {
            return List.of();
        }
        return visibilityConditionBranches(ownerComponent, contextVisibilityConditions, dependingOn, candidatesByKey, new LinkedHashSet<>()).stream()
            .filter(assignments -> !assignments.isEmpty())
            .map(ComponentApiDoc.VisibilityContextApiDoc::new)
            .toList();
    }

    /**
     * Starts from a single empty branch, which leaves any branch unchanged under
     * combineVisibilityBranches. It then combines the inherited conditions in order, each against
     * its own owner component, and finally the property's own rule, so that all of them must hold
     * together.
     */
    private static List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> visibilityConditionBranches(Component ownerComponent,
        List<VisibilityCondition> contextVisibilityConditions, ComponentType.DependingOn dependingOn,
        Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey, Set<DependencyKey> visiting) {
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> branches = List.of(List.of());
        if (contextVisibilityConditions != null) {
            for (VisibilityCondition condition : contextVisibilityConditions) {
                branches = combineVisibilityBranches(branches,
                    visibilityAssignmentBranches(condition.ownerComponent(), condition.dependingOn(), candidatesByKey, visiting));
            }
        }
        if (dependingOn != null) {
            branches = combineVisibilityBranches(branches,
                visibilityAssignmentBranches(ownerComponent, dependingOn, candidatesByKey, visiting));
        }
        return branches;
    }

    /**
     * Expands a rule tree into alternative branches. A nested single condition is combined as AND.
     * A condition list under OR contributes the union of its members' branches, so OR of X=1 and
     * Y=2 gives two branches, X=1 and Y=2. Any other list is combined member by member, so AND
     * gives one branch holding both assignments. The node's own leaf assignment is then added to
     * every branch.
     */
    private static List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> visibilityAssignmentBranches(Component ownerComponent,
        ComponentType.DependingOn dependingOn, Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey, Set<DependencyKey> visiting) {
        if (dependingOn == null) {
            return List.of(List.of());
        }
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> branches = List.of(List.of());
        if (dependingOn.getCondition() != null) {
            branches = combineVisibilityBranches(branches,
                visibilityAssignmentBranches(ownerComponent, dependingOn.getCondition(), candidatesByKey, visiting));
        }
        if (dependingOn.getConditions() != null) {
            // The operator is compared case-insensitively, and any value other than OR, null
            // included, is treated as AND.
            boolean orOperator = "OR".equalsIgnoreCase(dependingOn.getOperator());
            if (orOperator) {
                List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> orBranches = new ArrayList<>();
                for (ComponentType.DependingOn condition : dependingOn.getConditions()) {
                    orBranches.addAll(visibilityAssignmentBranches(ownerComponent, condition, candidatesByKey, visiting));
                }
                // An empty condition list under OR yields no alternatives, and
                // combineVisibilityBranches then passes the existing branches through unchanged.
                branches = combineVisibilityBranches(branches, orBranches);
            } else {
                for (ComponentType.DependingOn condition : dependingOn.getConditions()) {
                    branches = combineVisibilityBranches(branches,
                        visibilityAssignmentBranches(ownerComponent, condition, candidatesByKey, visiting));
                }
            }
        }
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> leafBranches = directVisibilityAssignments(ownerComponent, dependingOn, candidatesByKey, visiting);
        return combineVisibilityBranches(branches, leafBranches);
    }

    /**
     * Turns one rule node into assignments for the property it refers to. When that property is a
     * known candidate, its own inherited conditions and rule are expanded first, so that a
     * property shown when B equals X also lists whatever makes B itself visible.
     */
    private static List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> directVisibilityAssignments(Component ownerComponent,
        ComponentType.DependingOn dependingOn, Map<DependencyKey, ApiDocPropertyCandidate> candidatesByKey, Set<DependencyKey> visiting) {
        DependencyKey dependencyKey = dependencyKey(ownerComponent, dependingOn);
        if (dependencyKey == null) {
            return List.of(List.of());
        }
        ApiDocPropertyCandidate dependencyCandidate = candidatesByKey.get(dependencyKey);
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> dependencyBranches = List.of(List.of());
        // The visiting set stops cycles between dependencies. The key is removed afterwards so
        // that a sibling branch can expand the same dependency again.
        if (dependencyCandidate != null && visiting.add(dependencyKey)) {
            dependencyBranches = visibilityConditionBranches(dependencyCandidate.component(),
                dependencyCandidate.contextVisibilityConditions(),
                dependencyCandidate.componentProperty().getDependingOn(),
                candidatesByKey,
                visiting);
            visiting.remove(dependencyKey);
        }
        // A dependency that already has a value in the context component gets no assignment of its
        // own; only the conditions that make it visible are kept.
        if (hasSourceValue(dependencyCandidate)) {
            return dependencyBranches;
        }
        // Rule types with no derivable value contribute no assignment, leaving only the
        // dependency's prerequisites.
        List<String> values = dependencyValues(dependingOn, dependencyCandidate);
        if (values.isEmpty()) {
            return dependencyBranches;
        }
        // One branch per value, so an IN_LIST rule over two values yields two alternative
        // contexts. getType is non-null here because dependencyValues returns nothing for a null
        // type.
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> valueBranches = values.stream()
            .map(value -> List.of(new ComponentApiDoc.VisibilityAssignmentApiDoc(
                dependencyKey.componentTypeId(),
                dependencyKey.propertyId(),
                dependencyKey.pluginName(),
                dependencyKey.pluginAttributeStaticId(),
                dependingOn.getType().getValue(),
                value
            )))
            .toList();
        return combineVisibilityBranches(dependencyBranches, valueBranches);
    }

    /**
     * True only when the candidate's component has a parameter for the candidate's property id and
     * that parameter holds a non-null value.
     */
    private static boolean hasSourceValue(ApiDocPropertyCandidate candidate) {
        if (candidate == null || candidate.component() == null || candidate.component().getParameters() == null) {
            return false;
        }
        ComponentParameter parameter = candidate.component().getParameters().get(candidate.propertyId());
        return parameter != null && parameter.getValue() != null;
    }

    /**
     * EQUALS uses its single value. IN_LIST uses every listed value. NOT_NULL takes a value from
     * the context or the metadata. Both feature rule types use their listed values. Every other
     * type, and a missing type, gives no values.
     */
    private static List<String> dependencyValues(ComponentType.DependingOn dependingOn, ApiDocPropertyCandidate dependencyCandidate) {
        if (dependingOn.getType() == null) {
            return List.of();
        }
        return switch (dependingOn.getType()) {
            case EQUALS -> dependingOn.getValue() == null ? List.of() : List.of(dependingOn.getValue());
            case IN_LIST -> dependingOn.getValues() == null ? List.of() : List.of(dependingOn.getValues());
            case NOT_NULL -> nonNullDependencyValue(dependencyCandidate);
            case FEATURES, NOT_FEATURES -> featureDependencyValues(dependingOn);
            default -> List.of();
        };
    }

    /**
     * The values list takes precedence over the single value; when both are null there is nothing
     * to assign.
     */
    private static List<String> featureDependencyValues(ComponentType.DependingOn dependingOn) {
        if (dependingOn.getValues() != null) {
            return List.of(dependingOn.getValues());
        }
        if (dependingOn.getValue() != null) {
            return List.of(dependingOn.getValue());
        }
        return List.of();
    }

    /**
     * The dependency's current value in the context component is preferred, then its metadata
     * default, and "sample" is used when neither exists, so a NOT_NULL rule always shows some
     * value for a known dependency.
     */
    private static List<String> nonNullDependencyValue(ApiDocPropertyCandidate dependencyCandidate) {
        if (dependencyCandidate == null) {
            return List.of();
        }
        ComponentParameter parameter = dependencyCandidate.component().getParameters().get(dependencyCandidate.propertyId());
        if (parameter != null && parameter.getValue() != null) {
            return List.of(parameter.getValue());
        }
        if (dependencyCandidate.componentProperty().getDefaultValue() != null) {
            return List.of(dependencyCandidate.componentProperty().getDefaultValue());
        }
        return List.of("sample");
    }

    /**
     * Cartesian product of two branch lists, where each output branch concatenates one left branch
     * with one right branch. For example, left [[a],[b]] and right [[c],[d]] give
     * [[a,c],[a,d],[b,c],[b,d]]. An empty list on either side is not treated as impossible; the
     * other side is returned unchanged.
     */
    private static List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> combineVisibilityBranches(
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> left,
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> right) {
        if (left.isEmpty()) {
            return right;
        }
        if (right.isEmpty()) {
            return left;
        }
        List<List<ComponentApiDoc.VisibilityAssignmentApiDoc>> combined = new ArrayList<>();
        for (List<ComponentApiDoc.VisibilityAssignmentApiDoc> leftAssignments : left) {
            for (List<ComponentApiDoc.VisibilityAssignmentApiDoc> rightAssignments : right) {
                List<ComponentApiDoc.VisibilityAssignmentApiDoc> assignments = new ArrayList<>();
                assignments.addAll(leftAssignments);
                assignments.addAll(rightAssignments);
                combined.add(List.copyOf(assignments));
            }
        }
        return combined;
    }

    /**
     * Collects everything the rendering and the document need about one property: its data type
     * from the metametadata property type, its group, its name, its text limits, the required flag
     * and default from the component type, the current value from the context component, LOV
     * details and the supplied visibility contexts.
     */
    private static ComponentApiDoc.PropertyApiDoc describeProperty(APEXLangCompiler compiler, Component component, APEXLangCompilerContext compilerContext,
        String propertyId, Property property, ComponentType.ComponentProperty componentProperty,
        List<ComponentApiDoc.VisibilityContextApiDoc> visibilityContexts) {
        Metametadata metametadata = compiler.getMetametadata();
        PropertyType propertyType = property == null || metametadata.getPropertyTypes() == null
            ? null
            : metametadata.getPropertyTypes().get(property.getType());
        String groupId = property == null ? null : property.getGroupId();
        Group group = groupId == null || metametadata.getGroups() == null ? null : metametadata.getGroups().get(groupId);
        // The group name from the metametadata groups map wins, and the property's own group name
        // is used only when the group id is missing or unknown.
        String groupName = group == null ? (property == null ? null : property.getGroupName()) : group.getName();
        String propertyName = property == null ? null : property.getName();
        ComponentParameter componentParameter = component == null ? null : component.getParameters().get(propertyId);
        ComponentType componentType = component == null ? null : component.getComponentType();

        LOV lov = property == null ? null : property.getLov();
        // The tenth value is true when the property has a depending-on rule or when its isRequired
        // setting is not a Boolean, null included; the required flag itself is true only for
        // Boolean.TRUE.
        return new ComponentApiDoc.PropertyApiDoc(
            propertyId,
            groupId,
            groupName,
            propertyName,
            propertyType == null || propertyType.getDataType() == null ? null : propertyType.getDataType().getValue(),
            property == null ? null : property.getMaxLen(),
            property == null ? null : property.getTextCase(),
            Boolean.TRUE.equals(componentProperty.getIsRequired()),
            componentProperty.getDefaultValue(),
            componentProperty.getDependingOn() != null || !(componentProperty.getIsRequired() instanceof Boolean),
            lov != null,
            lov == null || lov.getType() == null ? null : lov.getType().getValue(),
            referenceComponentName(metametadata, lov),
            componentParameter == null ? null : componentParameter.getValue(),
            component == null ? null : component.getTypeId(),
            componentType == null || componentType.getName() == null ? null : componentType.getName().getSingular(),
            componentProperty.getDisplayOrder(),
            componentProperty.getHelpText() == null ? Map.of() : Map.copyOf(componentProperty.getHelpText()),
            lovValues(compiler, componentType, component, compilerContext, propertyId, property),
            visibilityContexts
        );
    }

    /**
     * Only COMPONENT LOVs with a target type id name a referenced component, and the name is that
     * type's singular name, or null when the type or its name is unknown.
     */
    private static String referenceComponentName(Metametadata metametadata, LOV lov) {
        if (lov == null || lov.getType() != LOV.LOVType.COMPONENT || lov.getComponentTypeId() == null) {
            return null;
        }
        ComponentType referenceComponentType = metametadata.getComponentTypes() == null
            ? null
            : metametadata.getComponentTypes().get(lov.getComponentTypeId());
        return referenceComponentType == null || referenceComponentType.getName() == null
            ? null
            : referenceComponentType.getName().getSingular();
    }

    /**
     * Unlike createEmptyComponent, this constructor takes the raw component, so the component is
     * tied to the parsed snippet that compileSnippetIntoComponent then fills in.
     */
    private static Component createComponentFromRawComponent(APEXLangCompiler compiler, String componentTypeId, ComponentType componentType,
        Component parent, RawComponent rawComponent) {
        return new Component(componentTypeId,
            componentType,
            parentComponentTypeId(componentType),
            rawComponent,
            parent,
            compiler.getComponentTypeOneToOneRelationship() == null
                ? null
                : compiler.getComponentTypeOneToOneRelationship().get(componentTypeId),
            null);
    }

    private static String parentComponentTypeId(ComponentType componentType) {
        return componentType.getParent() == null ? null : componentType.getParent().getComponentTypeId();
    }

    /**
     * Shared lookup that turns a missing metametadata or an unknown type id into
     * IllegalArgumentException.
     */
    private static ComponentType requireComponentType(APEXLangCompiler compiler, String componentTypeId) {
        Metametadata metametadata = compiler.getMetametadata();
        if (metametadata == null || metametadata.getComponentTypes() == null) {
            throw new IllegalArgumentException("Compiler has no metametadata");
        }
        ComponentType componentType = metametadata.getComponentTypes().get(componentTypeId);
        if (componentType == null) {
            throw new IllegalArgumentException("Unknown component type: " + componentTypeId);
        }
        return componentType;
    }

    private static RawComponent parseRawComponentFromSnippet(String codeSnippet, ComponentType componentType) {
        // parseRawComponents throws on any lexer, parser or listener error, so the retry below is
        // reached only when the snippet parses cleanly but yields zero or several top-level
        // components. Only components without a parent count; nested ones are children of those.
        List<RawComponent> rawComponents = parseRawComponents(codeSnippet, "apidoc-snippet.apx");
        List<RawComponent> topLevelRawComponents = rawComponents.stream()
            .filter(rawComponent -> rawComponent.getParent() == null)
            .toList();
        if (topLevelRawComponents.size() == 1) {
            return topLevelRawComponents.get(0);
        }
        // If the snippet is not exactly one top-level component, it is retried as the body of a
        // wrapper component named after the type's singular name ("component" when it has none). This
        // way bare properties are accepted too and pass the component-name check.
        String wrapperName = componentType.getName() == null || componentType.getName().getSingular() == null
            ? "component" : componentType.getName().getSingular();
        // The wrapper names the component APIDOC_CONTEXT and places the original snippet on its
        // own lines inside the parentheses.
        String wrappedSnippet = wrapperName + " APIDOC_CONTEXT (\n" + codeSnippet + "\n)";
        List<RawComponent> wrappedRawComponents = parseRawComponents(wrappedSnippet, "apidoc-snippet.apx");
        List<RawComponent> wrappedTopLevelRawComponents = wrappedRawComponents.stream()
            .filter(rawComponent -> rawComponent.getParent() == null)
            .toList();
        // After wrapping there must be exactly one top-level component; otherwise the snippet is
        // rejected with IllegalArgumentException.
        if (wrappedTopLevelRawComponents.size() != 1) {
            throw new IllegalArgumentException("Snippet must describe exactly one component context");
        }
        return wrappedTopLevelRawComponents.get(0);
    }

    /**
     * When the type has a singular name, the snippet's component type name must equal it exactly,
     * with case counting. Types without a name accept any component name.
     */
    private static void validateSnippetComponentName(ComponentType componentType, RawComponent rawComponent) {
        String expectedName = componentType.getName() == null ? null : componentType.getName().getSingular();
        if (expectedName != null && !expectedName.equals(rawComponent.getComponentTypeName())) {
            throw new IllegalArgumentException("Snippet component name must match component type singular name: expected "
                + expectedName + " but found " + rawComponent.getComponentTypeName());
        }
    }

    /**
     * Parses source into raw components with ANTLR. The default listeners are removed from lexer
     * and parser so that syntax errors are collected instead of printed.
     */
    private static List<RawComponent> parseRawComponents(String source, String filename) {
        APEXLangErrorListener errorListener = new APEXLangErrorListener(filename);
        CharStream input = CharStreams.fromString(source);
        APEXLangLexer lexer = new APEXLangLexer(input);
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        APEXLangParser parser = new APEXLangParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        APEXLangParser.ProgramContext tree = parser.program();
        APEXLangListener listener = new APEXLangListener(filename);
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(listener, tree);
        // Lexer and parser errors come first, then errors found by the tree listener. Only the
        // first message is reported, but any error at all rejects the snippet.
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        errors.addAll(errorListener.getErrors());
        errors.addAll(listener.getErrors());
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid snippet: " + errors.get(0).getMsg());
        }
        return listener.getRawComponents();
    }

    /**
     * Fills the component from its raw component using the compiler's API-doc entry points, and
     * reports the first problem as IllegalArgumentException.
     */
    private static void compileSnippetIntoComponent(APEXLangCompiler compiler, Component component, RawComponent rawComponent,
        APEXLangCompilerContext requestCompilerContext) {
        // A null context is replaced by a new one; the public entry point already rejects null, so
        // this matters only for direct calls.
        APEXLangCompilerContext compilerContext = requestCompilerContext == null ? new APEXLangCompilerContext() : requestCompilerContext;
        List<APEXLangWarning> warnings = new ArrayList<>();
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<Component> parsedComponents = new ArrayList<>();
        // The component being built is listed as already parsed before its parameters are added.
        parsedComponents.add(component);
        try {
            // The external identifier is added before any parameters, and a validation failure
            // here is rethrown as an invalid-snippet error.
            APEXLangCompiler.addExternalIdentifierForApiDocs(compiler, component, rawComponent, compilerContext);
        } catch (APEXLangValidationException e) {
            throw new IllegalArgumentException("Invalid snippet: " + e.getMessage(), e);
        }
        Collection<RawParameter> pending = rawComponent.getPendingRawParameters();
        // Starting at -1 forces at least one pass. Passes repeat while the number of pending
        // parameters keeps changing, because a later parameter can depend on one added in an
        // earlier pass. For example, 5 pending, then 3, then 3 again stops after the third pass.
        int previousPendingSize = -1;
        while (pending.size() != previousPendingSize) {
            previousPendingSize = pending.size();
            pending = APEXLangCompiler.addParametersFromRawComponentForApiDocs(compiler, component, rawComponent, false, warnings, errors,
                false, compilerContext, true, parsedComponents);
        }
        // Parameters still pending after the loop get one final pass with the seventh argument
        // switched to true.
        if (!pending.isEmpty()) {
            APEXLangCompiler.addParametersFromRawComponentForApiDocs(compiler, component, rawComponent, false, warnings, errors,
                true, compilerContext, true, parsedComponents);
        }
        // Errors gathered across all passes are checked only after the final pass.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid snippet: " + errors.get(0).getMsg());
        }
        // Related components are added only after every parameter is in place, and the
        // related-to-related step runs after the first level exists.
        APEXLangCompiler.addRelatedComponentsForApiDocs(compiler, component, compilerContext);
        APEXLangCompiler.addRelatedToRelatedComponentsForApiDocs(compiler, component, compilerContext);
    }

    /**
     * True as soon as any uniqueness check has its reference constraint set to Boolean.TRUE; a
     * type with no checks has none.
     */
    private static boolean hasExternalIdentifier(ComponentType componentType) {
        if (componentType.getCheckUniqueness() == null) {
            return false;
        }
        for (ComponentType.CheckUniqueness uniqueness : componentType.getCheckUniqueness()) {
            if (Boolean.TRUE.equals(uniqueness.getReferenceConstraint())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plugin LOVs are resolved from loaded plugins. Only STATIC and COMPONENT LOVs get values
     * here; every other LOV type yields none.
     */
    private static List<ComponentApiDoc.LovValueApiDoc> lovValues(APEXLangCompiler compiler, ComponentType componentType, Component contextComponent,
        APEXLangCompilerContext compilerContext, String propertyId, Property property) {
        if (property == null || property.getLov() == null) {
            return List.of();
        }
        if (property.getLov().getType() == LOV.LOVType.PLUGINS) {
            return pluginLovValues(compiler, componentType, compilerContext, propertyId);
        }
        if (property.getLov().getType() != LOV.LOVType.STATIC && property.getLov().getType() != LOV.LOVType.COMPONENT) {
            return List.of();
        }
        // Static values come first and are keyed by name, so the first value with a given name
        // wins. For COMPONENT LOVs, references offered by the compiler are added only when no
        // static value already uses that name.
        Map<String, ComponentApiDoc.LovValueApiDoc> valuesByName = new LinkedHashMap<>();
        property.getLov().getValues().stream()
                .map(APEXLangApiDocs::staticLovValue)
                .forEach(value -> valuesByName.putIfAbsent(value.name(), value));
        if (property.getLov().getType() == LOV.LOVType.COMPONENT) {
            componentReferenceLovValues(compiler, compilerContext, contextComponent, propertyId)
                    .forEach(value -> valuesByName.putIfAbsent(value.name(), value));
        }
        return List.copyOf(valuesByName.values());
    }

    /**
     * Copies the LOV value's name, its R value as the return value, and its D map as display
     * values, using an empty map when D is null.
     */
    private static ComponentApiDoc.LovValueApiDoc staticLovValue(LOVValue value) {
        return new ComponentApiDoc.LovValueApiDoc(value.getName(),
                value.getR(),
                value.getD() == null ? Map.of() : Map.copyOf(value.getD()));
    }

    /**
     * Without a compiler context or a context component no references are offered. Null or blank
     * references are dropped, each remaining one serves as both name and return value, and
     * repeated references are removed.
     */
    private static List<ComponentApiDoc.LovValueApiDoc> componentReferenceLovValues(APEXLangCompiler compiler,
            APEXLangCompilerContext compilerContext, Component contextComponent, String propertyId) {
        if (compilerContext == null || contextComponent == null) {
            return List.of();
        }
        return compiler.getAvailableReferences(propertyId, contextComponent, compilerContext).stream()
                .filter(reference -> reference != null && !reference.isBlank())
                .map(reference -> new ComponentApiDoc.LovValueApiDoc(reference, reference, Map.of()))
                .distinct()
                .toList();
    }

    /**
     * Plugin values are offered only for the property that the component type declares as its
     * plugin property, and only when the loader has a plugin type map.
     */
    private static List<ComponentApiDoc.LovValueApiDoc> pluginLovValues(APEXLangCompiler compiler, ComponentType componentType,
        APEXLangCompilerContext compilerContext, String propertyId) {
        APEXLangNativePluginsCentralThemesLoader pluginsLoader = compiler.getPluginsLoader();
        if (pluginsLoader == null || pluginsLoader.getPluginTypesMap() == null || componentType.getPlugin() == null
            || !propertyId.equals(componentType.getPlugin().getPropertyId())) {
            return List.of();
        }
        String internalNamePropertyId = compiler.getMetametadata().getPlugins().getInternalNamePropertyId();
        String labelPropertyId = compiler.getMetametadata().getPlugins().getLabelPropertyId();
        String apexLangNamePropertyId = compiler.getMetametadata().getPlugins().getApexLangNamePropertyId();
        String templateComponentTypePropertyId = compiler.getMetametadata().getPlugins().getTemplateComponentTypePropertyId();
        // Set.of throws if the supported template component list holds a duplicate or a null
        // entry.
        Set<String> supportedTemplateComponents = Set.of(componentType.getPlugin().getSupportedTemplateComponents() == null
            ? new String[0]
            : componentType.getPlugin().getSupportedTemplateComponents());
        // For each plugin type, central theme template components are added before native plugins.
        // Entries are keyed by return value, and the first entry for a key wins.
        Map<String, ComponentApiDoc.LovValueApiDoc> valuesByReturnValue = new LinkedHashMap<>();
        for (String pluginType : componentType.getPlugin().getTypes()) {
            addCentralThemePluginLovValues(pluginsLoader,
                compilerContext,
                pluginType,
                supportedTemplateComponents,
                templateComponentTypePropertyId,
                internalNamePropertyId,
                labelPropertyId,
                valuesByReturnValue);
            Map<String, Component> pluginsByName = pluginsLoader.getPluginTypesMap().get(pluginType);
            if (pluginsByName == null) {
                continue;
            }
            for (Map.Entry<String, Component> pluginEntry : pluginsByName.entrySet()) {
                // Native plugins that do not support this component type, or that have no internal
                // name, are skipped.
                if (!ComponentPlugin.supportsComponentType(pluginEntry.getValue(), componentType,
                    compiler.getMetametadata().getPlugins().getComponentTypePropertyIds())) {
                    continue;
                }
                ComponentParameter internalName = pluginEntry.getValue().getParameters().get(internalNamePropertyId);
                if (internalName == null || internalName.getValue() == null) {
                    continue;
                }
                ComponentParameter apexLangName = pluginEntry.getValue().getParameters().get(apexLangNamePropertyId);
                // The suggested name is the plugin's APEXLang name parameter when set; otherwise
                // it is the key from the plugin map.
                String suggestionValue = apexLangName == null || apexLangName.getValue() == null
                    ? pluginEntry.getKey()
                    : apexLangName.getValue();
                ComponentParameter label = pluginEntry.getValue().getParameters().get(labelPropertyId);
                // A label, when present, becomes the "en" display value.
                Map<String, String> displayValues = label == null || label.getValue() == null
                    ? Map.of()
                    : Map.of("en", label.getValue());
                ComponentApiDoc.LovValueApiDoc value = new ComponentApiDoc.LovValueApiDoc(suggestionValue,
                    internalName.getValue(),
                    displayValues);
                // Each native plugin is listed twice with the same suggested name. An internal
                // name X appears once with return value X and once with return value NATIVE_X.
                valuesByReturnValue.putIfAbsent(internalName.getValue(), value);
                valuesByReturnValue.putIfAbsent("NATIVE_" + internalName.getValue(),
                    new ComponentApiDoc.LovValueApiDoc(suggestionValue, "NATIVE_" + internalName.getValue(), displayValues));
            }
        }
        // The final list is sorted by suggested name, so native and theme entries are interleaved
        // alphabetically.
        return valuesByReturnValue.values().stream()
            .sorted(java.util.Comparator.comparing(ComponentApiDoc.LovValueApiDoc::name))
            .toList();
    }

    /**
     * Adds template components from the central theme application named in the compiler context.
     * Nothing is added without a context, without an app id, or when the loader has no per-app map
     * or no entry for that app.
     */
    private static void addCentralThemePluginLovValues(APEXLangNativePluginsCentralThemesLoader pluginsLoader,
        APEXLangCompilerContext compilerContext,
        String pluginType,
        Set<String> supportedTemplateComponents,
        String templateComponentTypePropertyId,
        String internalNamePropertyId,
        String labelPropertyId,
        Map<String, ComponentApiDoc.LovValueApiDoc> valuesByReturnValue) {
        if (compilerContext == null
            || compilerContext.getCentralThemeAppId() == null
            || pluginsLoader.getCentralThemePluginTypesMapPerAppId() == null) {
            return;
        }
        Map<String, Map<String, Map<String, Component>>> centralThemePluginsByTheme = pluginsLoader
            .getCentralThemePluginTypesMapPerAppId()
            .get(compilerContext.getCentralThemeAppId());
        if (centralThemePluginsByTheme == null) {
            return;
        }
        // Every theme of the app is searched for plugins of the requested type. Entries are keyed
        // by suggestion, so the first theme that offers a given key wins.
        for (Map<String, Map<String, Component>> pluginsByType : centralThemePluginsByTheme.values()) {
            Map<String, Component> pluginsByName = pluginsByType.get(pluginType);
            if (pluginsByName == null) {
                continue;
            }
            for (Map.Entry<String, Component> pluginEntry : pluginsByName.entrySet()) {
                ComponentParameter templateComponentType = pluginEntry.getValue().getParameters().get(templateComponentTypePropertyId);
                // A plugin without a template component type parameter is always kept. One that
                // has the parameter is kept only when isValidTemplatePlugin accepts it.
                if (templateComponentType != null && !isValidTemplatePlugin(supportedTemplateComponents, templateComponentType)) {
                    continue;
                }
                // The suggestion is "themeTemplateComponent/" followed by the plugin map key. The
                // return value is the internal name when present and the suggestion otherwise.
                String suggestionValue = "themeTemplateComponent/" + pluginEntry.getKey();
                ComponentParameter internalName = pluginEntry.getValue().getParameters().get(internalNamePropertyId);
                String returnValue = internalName == null || internalName.getValue() == null ? suggestionValue : internalName.getValue();
                ComponentParameter label = pluginEntry.getValue().getParameters().get(labelPropertyId);
                Map<String, String> displayValues = label == null || label.getValue() == null ? Map.of() : Map.of("en", label.getValue());
                valuesByReturnValue.putIfAbsent(suggestionValue,
                    new ComponentApiDoc.LovValueApiDoc(suggestionValue, returnValue, displayValues));
            }
        }
    }

    /**
     * An empty or null supported set rejects every plugin that carries a template type parameter.
     * Array data matches when any element's value is supported, while scalar data must itself be
     * supported, and null data never matches.
     */
    private static boolean isValidTemplatePlugin(Set<String> supportedTemplateComponents, ComponentParameter templateComponentTypeParameter) {
        if (supportedTemplateComponents == null || supportedTemplateComponents.isEmpty()) {
            return false;
        }
        if (templateComponentTypeParameter.getData() instanceof APEXLangArrayDataType dataArray) {
            for (APEXLangDataType data : dataArray.getData()) {
                if (supportedTemplateComponents.contains(data.getValue())) {
                    return true;
                }
            }
            return false;
        }
        return templateComponentTypeParameter.getData() != null
            && supportedTemplateComponents.contains(templateComponentTypeParameter.getData().getValue());
    }
}
