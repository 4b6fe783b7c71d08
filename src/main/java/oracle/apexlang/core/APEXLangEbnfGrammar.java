package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Generates an EBNF document for the APEX language version currently known by
 * the supplied compiler metadata.
 */
public final class APEXLangEbnfGrammar {
    private static final int MAX_INLINE_ENUM_VALUES = 24;
    private static final int MAX_INLINE_ENUM_TEXT = 500;
    private static final Pattern CAMEL_BOUNDARY = Pattern.compile("([a-z0-9])([A-Z])");
    private static final Set<String> RESERVED_RULE_NAMES = Set.of(
        "any_character",
            "any_character_except_newline",
            "array",
            "array_of_boolean",
            "array_of_number",
            "array_of_reference",
            "array_of_string_like_value",
            "array_of_value",
            "array_separator",
            "blank_lines",
            "boolean",
            "comment",
            "component",
            "component_declaration",
            "component_id",
            "datetime_value",
            "digit",
            "escape",
            "hex",
            "identifier",
            "identifier_rest",
            "identifier_start",
            "indent",
            "known_component",
            "line_end",
            "multiline_string",
            "nl",
            "number",
            "program",
            "reference",
            "reference_character",
            "required_ws",
            "string",
            "string_character",
            "string_like_value",
            "value",
            "ws");

    private APEXLangEbnfGrammar() {
    }

    /**
     * Request object for EBNF grammar generation.
     */
    public record GenerateGrammarRequest(
        APEXLangCompiler compiler,
        APEXLangCompilerContext compilerContext
    ) {
        public GenerateGrammarRequest {
            Objects.requireNonNull(compiler, "compiler");
            Objects.requireNonNull(compilerContext, "compilerContext");
        }
    }

    /**
     * Generates EBNF for the metadata version supplied by the compiler.
     *
     * @param request grammar generation request
     * @return EBNF text
     */
    public static String generateEbnf(GenerateGrammarRequest request) {
        return new Generator(request).generate();
    }

    private static final class Generator {
        private final APEXLangCompiler compiler;
        private final APEXLangCompilerContext compilerContext;
        private final Metametadata metametadata;
        private final Map<String, ComponentType> componentTypes;
        private final Map<String, ComponentApiDoc> apiDocsByComponentTypeId = new HashMap<>();
        private final Map<String, Component> componentsByComponentTypeId = new HashMap<>();
        private final Map<String, PluginLovRule> pluginLovRulesByKey = new LinkedHashMap<>();
        private final Map<String, String> pluginLovRuleKeysByName = new HashMap<>();
        private final Map<String, String> ruleNamesByComponentTypeId;
        private final List<String> displayedComponentTypeIds;

        private Generator(GenerateGrammarRequest request) {
            this.compiler = request.compiler();
            this.compilerContext = request.compilerContext();
            this.metametadata = Objects.requireNonNull(compiler.getMetametadata(), "compiler.metametadata");
            this.componentTypes = Objects.requireNonNull(metametadata.getComponentTypes(), "metametadata.componentTypes");
            this.displayedComponentTypeIds = displayedComponentTypeIds();
            this.ruleNamesByComponentTypeId = componentRuleNames(displayedComponentTypeIds);
        }

        private String generate() {
            List<String> lines = new ArrayList<>();
            lines.addAll(header());
            lines.addAll(coreRules());
            lines.add("");
            lines.add("(* Component index *)");
            lines.add(wrapAlternatives(
                "<component>",
                displayedComponentTypeIds.stream()
                    .map(id -> "<" + ruleNamesByComponentTypeId.get(id) + ">")
                    .toList()));
            lines.add("");
            lines.add("(* Component productions *)");

            for (String componentTypeId : displayedComponentTypeIds) {
                appendComponentRules(lines, componentTypeId);
            }
            appendPluginLovRules(lines);
            lines.add("");
            return String.join("\n", lines);
        }

        private List<String> displayedComponentTypeIds() {
            LinkedHashSet<String> ordered = new LinkedHashSet<>();
            componentTypes.keySet().stream()
                .filter(id -> !isOneToOneComponent(id))
                .filter(id -> displayParentId(id) == null)
                .sorted(componentComparator())
                .forEach(id -> visitDisplayedComponent(id, ordered, new HashSet<>()));
            componentTypes.keySet().stream()
                .filter(id -> !isOneToOneComponent(id))
                .filter(id -> !ordered.contains(id))
                .sorted(componentComparator())
                .forEach(id -> visitDisplayedComponent(id, ordered, new HashSet<>()));
            return List.copyOf(ordered);
        }

        private void visitDisplayedComponent(
            String componentTypeId,
            LinkedHashSet<String> ordered,
            Set<String> visiting
        ) {
            if (!visiting.add(componentTypeId)) {
                return;
            }
            ordered.add(componentTypeId);
            for (ComponentApiDoc.ChildComponentApiDoc child : displayChildren(componentTypeId)) {
                visitDisplayedComponent(child.componentTypeId(), ordered, visiting);
            }
            visiting.remove(componentTypeId);
        }

        private List<ComponentApiDoc.ChildComponentApiDoc> displayChildren(String componentTypeId) {
            return apiDoc(componentTypeId).childComponentTypes().stream()
                .filter(child -> !child.oneToOneRelation())
                .filter(child -> componentTypes.containsKey(child.componentTypeId()))
                .sorted(Comparator.comparing(
                        (ComponentApiDoc.ChildComponentApiDoc child) -> componentName(child.componentTypeId()),
                    Comparator.nullsLast(String::compareTo))
                    .thenComparing(
                        ComponentApiDoc.ChildComponentApiDoc::componentTypeId,
                        Comparator.nullsLast(String::compareTo)))
                .toList();
        }

        private ComponentApiDoc apiDoc(String componentTypeId) {
            ComponentApiDoc apiDoc = apiDocsByComponentTypeId.get(componentTypeId);
            if (apiDoc == null) {
                apiDoc = APEXLangApiDocs.generateComponentApiDoc(new APEXLangApiDocs.DescribeComponentRequest(
                    compiler,
                    component(componentTypeId),
                    compilerContext,
                    APEXLangApiDocs.VisibilityMode.ALL_POSSIBLE));
                apiDocsByComponentTypeId.put(componentTypeId, apiDoc);
            }
            return apiDoc;
        }

        private Component component(String componentTypeId) {
            Component component = componentsByComponentTypeId.get(componentTypeId);
            if (component == null) {
                String parentId = displayParentId(componentTypeId);
                Component parent = parentId == null || !componentTypes.containsKey(parentId)
                    ? null
                    : component(parentId);
                component = APEXLangApiDocs.createEmptyComponent(compiler, componentTypeId, parent);
                componentsByComponentTypeId.put(componentTypeId, component);
            }
            return component;
        }

        private String displayParentId(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            String parentId = componentType != null && componentType.getParent() != null
                ? componentType.getParent().getComponentTypeId()
                : null;
            if (parentId != null && !componentTypes.containsKey(parentId)) {
                return null;
            }
            while (parentId != null && isOneToOneComponent(parentId)) {
                ComponentType parent = componentTypes.get(parentId);
                parentId = parent != null && parent.getParent() != null
                    ? parent.getParent().getComponentTypeId()
                    : null;
                if (parentId != null && !componentTypes.containsKey(parentId)) {
                    return null;
                }
            }
            return parentId;
        }

        private boolean isOneToOneComponent(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            return componentType != null && componentType.getParent() != null && componentType.getParent().isOneToOneRelation();
        }

        private Comparator<String> componentComparator() {
            return Comparator.comparing((String id) -> componentName(id), Comparator.nullsLast(String::compareTo))
                .thenComparing(id -> id, Comparator.nullsLast(String::compareTo));
        }

        private Map<String, String> componentRuleNames(List<String> componentTypeIds) {
            Map<String, List<String>> buckets = new LinkedHashMap<>();
            componentTypeIds.stream()
                .sorted(componentComparator())
                .forEach(typeId -> buckets.computeIfAbsent(componentName(typeId), unused ->
                    new ArrayList<>()).add(typeId));

            Map<String, String> names = new HashMap<>();
            for (String id : componentTypeIds) {
                String safeName = safeRuleName(componentName(id));
                List<String> bucket = buckets.getOrDefault(componentName(id), List.of(id));
                if (bucket.size() > 1) {
                    names.put(id, safeName + "_" + alphaSuffix(bucket.indexOf(id)));
                } else if (RESERVED_RULE_NAMES.contains(safeName)) {
                    names.put(id, safeName + "_component");
                } else {
                    names.put(id, safeName);
                }
            }
            return names;
        }

        private void appendComponentRules(List<String> lines, String componentTypeId) {
            ComponentApiDoc apiDoc = apiDoc(componentTypeId);
            String rule = ruleNamesByComponentTypeId.get(componentTypeId);
            List<ComponentApiDoc.PropertyApiDoc> grammarProperties = grammarProperties(componentTypeId);
            List<ComponentApiDoc.PropertyApiDoc> directProperties = grammarProperties.stream()
                .filter(property -> isDirectProperty(componentTypeId, property))
                .sorted(propertyComparator())
                .toList();
            Map<String, List<ComponentApiDoc.PropertyApiDoc>> groupedProperties = groupedProperties(
                componentTypeId,
                grammarProperties.stream().filter(property -> !isDirectProperty(componentTypeId, property)).toList());
            List<ComponentApiDoc.ChildComponentApiDoc> children = displayChildren(componentTypeId);

            List<String> bodyAlternatives = new ArrayList<>();
            if (!directProperties.isEmpty()) {
                bodyAlternatives.add("<" + rule + "_direct_property_line>");
            }
            if (!groupedProperties.isEmpty()) {
                bodyAlternatives.add("<" + rule + "_group_block>");
            }
            if (!children.isEmpty()) {
                bodyAlternatives.add("<" + rule + "_child_component>");
            }

            lines.add("");
            lines.add("(* " + escapeComment(componentName(componentTypeId)) + " *)");
            lines.add(defaultGroupComment(componentTypeId));
            lines.add("<" + rule + "> ::= " + literal(apiDoc.singularName())
                + " [ <required_ws> <component_id> ] <ws> \"(\" <line_end> { <" + rule + "_body_line> } <indent> \")\" <line_end>");
            lines.add(wrapAlternatives("<" + rule + "_body_line>", bodyAlternatives));
            if (!directProperties.isEmpty()) {
                lines.add("<" + rule + "_direct_property_line> ::= <indent> <" + rule + "_direct_property> <line_end>");
                lines.add(wrapAlternatives(
                    "<" + rule + "_direct_property>",
                    directProperties.stream().map(property -> propertyAlternative(rule, property)).toList()));
            }
            if (!groupedProperties.isEmpty()) {
                lines.add(wrapAlternatives(
                    "<" + rule + "_group_block>",
                    groupedProperties.keySet().stream().map(groupName -> "<" + groupRuleName(rule, groupName) + ">").toList()));
                for (Map.Entry<String, List<ComponentApiDoc.PropertyApiDoc>> group : groupedProperties.entrySet()) {
                    String groupRule = groupRuleName(rule, group.getKey());
                    lines.add("<" + groupRule + "> ::= <indent> " + literal(group.getKey())
                        + " <ws> \"{\" <line_end> { <" + groupRule + "_property_line> } <indent> \"}\" <line_end>");
                    lines.add("<" + groupRule + "_property_line> ::= <indent> <" + groupRule + "_property> <line_end>");
                    lines.add(wrapAlternatives(
                        "<" + groupRule + "_property>",
                        group.getValue().stream().map(property -> propertyAlternative(rule, property)).toList()));
                }
            }
            if (!children.isEmpty()) {
                lines.add(wrapAlternatives(
                    "<" + rule + "_child_component>",
                    children.stream()
                        .map(child -> "<" + ruleNamesByComponentTypeId.get(child.componentTypeId()) + ">"
                            + visibilityComment(child.visibilityContexts()))
                        .toList()));
            }
        }

        private List<ComponentApiDoc.PropertyApiDoc> grammarProperties(String componentTypeId) {
            Map<String, ComponentApiDoc.PropertyApiDoc> properties = new LinkedHashMap<>();
            apiDoc(componentTypeId).properties()
                .forEach(property -> properties.put(propertyKey(property), property));
            pluginContextApiDocs(componentTypeId).stream()
                .flatMap(apiDoc -> apiDoc.properties().stream())
                .forEach(property -> properties.putIfAbsent(propertyKey(property), property));
            compiledPluginContextApiDocs(componentTypeId).stream()
                .flatMap(apiDoc -> apiDoc.properties().stream())
                .forEach(property -> properties.putIfAbsent(propertyKey(property), property));
            return List.copyOf(properties.values());
        }

        private List<ComponentApiDoc> pluginContextApiDocs(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType == null
                || componentType.getPlugin() == null
                || componentType.getPlugin().getPropertyId() == null) {
                return List.of();
            }
            APEXLangNativePluginsCentralThemesLoader pluginsLoader = compiler.getPluginsLoader();
            if (pluginsLoader == null || pluginsLoader.getPluginTypesMap() == null) {
                return List.of();
            }
            ComponentApiDoc baseApiDoc = apiDoc(componentTypeId);
            ComponentApiDoc.PropertyApiDoc pluginProperty = baseApiDoc.properties().stream()
                .filter(property -> Objects.equals(property.propertyId(), componentType.getPlugin().getPropertyId()))
                .findFirst()
                .orElse(null);
            if (pluginProperty == null) {
                return List.of();
            }
            if (componentType.getPlugin().getTypes() == null) {
                return List.of();
            }
            List<ComponentApiDoc> docs = new ArrayList<>();
            for (String pluginType : componentType.getPlugin().getTypes()) {
                Map<String, Component> pluginsByName = pluginsLoader.getPluginTypesMap().get(pluginType);
                if (pluginsByName == null) {
                    continue;
                }
                for (Map.Entry<String, Component> pluginEntry : pluginsByName.entrySet()) {
                    String apexlangPluginName = pluginEntry.getKey();
                    if (apexlangPluginName == null || apexlangPluginName.isBlank()) {
                        continue;
                    }
                    Component pluginComponent = pluginContextComponent(
                        componentTypeId,
                        baseApiDoc.singularName(),
                        pluginProperty,
                        apexlangPluginName);
                    pluginComponent.setComponentPlugin(new ComponentPlugin(
                        pluginEntry.getValue(),
                        componentType.getPlugin(),
                        pluginType,
                        metametadata,
                        true,
                        false,
                        apexlangPluginName));
                    docs.add(APEXLangApiDocs.generateComponentApiDoc(new APEXLangApiDocs.DescribeComponentRequest(
                        compiler,
                        pluginComponent,
                        compilerContext,
                        APEXLangApiDocs.VisibilityMode.ALL_POSSIBLE)));
                }
            }
            return docs;
        }

        private Component pluginContextComponent(
            String componentTypeId,
            String componentName,
            ComponentApiDoc.PropertyApiDoc pluginProperty,
            String apexlangPluginName
        ) {
            try {
                return APEXLangApiDocs.createComponentFromSnippet(
                    compiler,
                    componentTypeId,
                    pluginContextSnippet(componentName, componentTypeId, pluginProperty, apexlangPluginName),
                    component(componentTypeId).getParent(),
                    compilerContext);
            } catch (IllegalArgumentException ex) {
                return APEXLangApiDocs.createEmptyComponent(
                    compiler,
                    componentTypeId,
                    component(componentTypeId).getParent());
            }
        }

        // Compiles a small sample application and documents the components of this type found in it.
        private List<ComponentApiDoc> compiledPluginContextApiDocs(String componentTypeId) {
            if (!"5110".equals(componentTypeId)) {
                return List.of();
            }
            String app = "app SAMPLE (\n"
                + "  name: Sample\n"
                + "  alias: SAMPLE\n"
                + "  version: 1.0\n"
                + "  type: standard\n"
                + ")\n";
            String page = "page 1 (\n"
                + "  page: 1\n"
                + "  name: Home\n"
                + "  region facets (\n"
                + "    name: Facets\n"
                + "    type: facetedSearch\n"
                + "    source {\n"
                + "      filteredRegion: @results\n"
                + "    }\n"
                + "    layout {\n"
                + "      sequence: 1\n"
                + "      slot: body\n"
                + "    }\n"
                + "  )\n"
                + "  region results (\n"
                + "    name: Results\n"
                + "    type: staticContent\n"
                + "    layout {\n"
                + "      sequence: 10\n"
                + "      slot: body\n"
                + "    }\n"
                + "  )\n"
                + ")\n";
            APEXLangCompilationResult result = compiler.compile(Map.of(
                "application.apx", new APEXAppFile(app),
                "pages/page001.apx", new APEXAppFile(page)));
            return result.getComponentsParameters().stream()
                .filter(component -> componentTypeId.equals(component.getTypeId()))
                .map(component -> APEXLangApiDocs.generateComponentApiDoc(new APEXLangApiDocs.DescribeComponentRequest(
                    compiler,
                    component,
                    new APEXLangCompilerContext(),
                    APEXLangApiDocs.VisibilityMode.ALL_POSSIBLE)))
                .toList();
        }

        private String pluginContextSnippet(
            String componentName,
            String componentTypeId,
            ComponentApiDoc.PropertyApiDoc pluginProperty,
            String value
        ) {
            StringBuilder snippet = new StringBuilder();
            snippet.append(componentName).append(" sample (\n");
            if (isDirectProperty(componentTypeId, pluginProperty)) {
                snippet.append("  ").append(pluginProperty.propertyName()).append(": ").append(value).append("\n");
            } else {
                snippet.append("  ").append(groupName(componentTypeId, pluginProperty)).append(" {\n")
                    .append("    ").append(pluginProperty.propertyName()).append(": ").append(value).append("\n")
                    .append("  }\n");
            }
            snippet.append(")\n");
            return snippet.toString();
        }

        private String propertyKey(ComponentApiDoc.PropertyApiDoc property) {
            return property.groupName() + "\u0000" + property.propertyId() + "\u0000" + property.propertyName();
        }

        private Comparator<ComponentApiDoc.PropertyApiDoc> propertyComparator() {
            return Comparator.comparing(
                    (ComponentApiDoc.PropertyApiDoc property) -> property.groupName(), Comparator.nullsLast(String::compareTo))
                .thenComparing(property -> property.propertyName(), Comparator.nullsLast(String::compareTo))
                .thenComparing(property -> property.propertyId(), Comparator.nullsLast(String::compareTo));
        }

        private Map<String, List<ComponentApiDoc.PropertyApiDoc>> groupedProperties(
            String componentTypeId,
            List<ComponentApiDoc.PropertyApiDoc> properties
        ) {
            Map<String, List<ComponentApiDoc.PropertyApiDoc>> grouped = new LinkedHashMap<>();
            properties.stream()
                .sorted(propertyComparator())
                .forEach(property -> grouped.computeIfAbsent(
                    groupName(componentTypeId, property), unused -> new ArrayList<>()).add(property));
            return grouped;
        }

        private boolean isDirectProperty(String componentTypeId, ComponentApiDoc.PropertyApiDoc property) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType == null || componentType.getDefaultGroupId() == null || property.groupId() == null) {
                return false;
            }
            return Objects.equals(componentType.getDefaultGroupId(), property.groupId());
        }

        private String defaultGroupComment(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType == null || componentType.getDefaultGroupId() == null) {
                return "(* no default group; all properties are emitted as named groups *)";
            }
            String groupName = Optional.ofNullable(metametadata.getGroups())
                .map(groups -> groups.get(componentType.getDefaultGroupId()))
                .map(Group::getName)
                .orElse("metadata default group");
            return "(* direct properties use default group: " + escapeComment(groupName) + " *)";
        }

        private String propertyAlternative(String componentRule, ComponentApiDoc.PropertyApiDoc property) {
            return literal(property.propertyName()) + " \":\" <ws> " + valueRuleForProperty(componentRule, property) + propertyComment(property);
        }

        private String valueRuleForProperty(String componentRule, ComponentApiDoc.PropertyApiDoc property) {
            if (isArrayProperty(property)) {
                return arrayValueRuleForProperty(property);
            }
            return scalarValueRuleForProperty(componentRule, property);
        }

        private boolean isArrayProperty(ComponentApiDoc.PropertyApiDoc property) {
            Property metadataProperty = metadataProperty(property.propertyId());
            PropertyType propertyType = metadataProperty == null || metametadata.getPropertyTypes() == null
                ? null
                : metametadata.getPropertyTypes().get(metadataProperty.getType());
            return metadataProperty != null
                && (metadataProperty.getMultiValueDelimiter() != null
                || "CHECKBOXES".equals(metadataProperty.getType())
                || (propertyType != null && propertyType.getDefaultMultiValueDelimiter() != null));
        }

        private String scalarValueRuleForProperty(String componentRule, ComponentApiDoc.PropertyApiDoc property) {
            if (LOV.LOVType.PLUGINS.getValue().equals(property.lovType())) {
                String pluginLovRule = pluginLovRule(componentRule, property);
                if (pluginLovRule != null) {
                    return pluginLovRule;
                }
            }
            List<String> enumValues = staticLovValues(property);
            String enumText = String.join(" | ", enumValues);
            if (!enumValues.isEmpty() && enumValues.size() <= MAX_INLINE_ENUM_VALUES && enumText.length() <= MAX_INLINE_ENUM_TEXT) {
                return "( " + enumValues.stream()
                    .map(APEXLangEbnfGrammar::literal)
                    .reduce((left, right) -> left + " | " + right)
                    .orElse("") + " )";
            }
            if ("COMPONENT".equals(property.lovType())) {
                return "<reference>";
            }
            return switch (String.valueOf(property.dataType()).toLowerCase(Locale.ROOT)) {
                case "boolean" -> "<boolean>";
                case "number", "integer" -> "<number>";
                case "datetime" -> "<datetime_value>";
                case "key-values", "complex", "blob" -> "<value>";
                default -> isMultilineProperty(property) ? "<multiline_string>" : "<string_like_value>";
            };
        }

        private String pluginLovRule(String componentRule, ComponentApiDoc.PropertyApiDoc property) {
            List<String> values = staticLovValues(property);
            if (values.isEmpty()) {
                return null;
            }
            String key = componentRule + "\u0000"
                + property.groupName() + "\u0000"
                + property.propertyId() + "\u0000"
                + property.propertyName() + "\u0000"
                + String.join("\u0000", values);
            PluginLovRule existing = pluginLovRulesByKey.get(key);
            if (existing != null) {
                return "<" + existing.name() + ">";
            }

            String baseName = safeRuleName(componentRule + "_" + property.propertyName() + "_plugin_lov");
            String ruleName = baseName;
            int suffix = 0;
            while (pluginLovRuleKeysByName.containsKey(ruleName)
                && !Objects.equals(pluginLovRuleKeysByName.get(ruleName), key)) {
                ruleName = baseName + "_" + alphaSuffix(suffix++);
            }
            pluginLovRuleKeysByName.put(ruleName, key);
            pluginLovRulesByKey.put(key, new PluginLovRule(ruleName, values));
            return "<" + ruleName + ">";
        }

        private void appendPluginLovRules(List<String> lines) {
            if (pluginLovRulesByKey.isEmpty()) {
                return;
            }
            lines.add("");
            lines.add("(* Plug-in LOV productions *)");
            for (PluginLovRule rule : pluginLovRulesByKey.values()) {
                lines.add(wrapAlternatives(
                    "<" + rule.name() + ">",
                    rule.values().stream().map(APEXLangEbnfGrammar::literal).toList()));
            }
        }

        private String arrayValueRuleForProperty(ComponentApiDoc.PropertyApiDoc property) {
            if ("COMPONENT".equals(property.lovType())) {
                return "<array_of_reference>";
            }
            return switch (String.valueOf(property.dataType()).toLowerCase(Locale.ROOT)) {
                case "boolean" -> "<array_of_boolean>";
                case "number", "integer" -> "<array_of_number>";
                default -> "<array_of_string_like_value>";
            };
        }

        private boolean isMultilineProperty(ComponentApiDoc.PropertyApiDoc property) {
            Property metadataProperty = metadataProperty(property.propertyId());
            if (metadataProperty == null || metametadata.getPropertyTypes() == null) {
                return false;
            }
            PropertyType propertyType = metametadata.getPropertyTypes().get(metadataProperty.getType());
            return propertyType != null && propertyType.isMultiLine();
        }

        private Property metadataProperty(String propertyId) {
            return metametadata.getProperties() == null ? null : metametadata.getProperties().get(propertyId);
        }

        private List<String> staticLovValues(ComponentApiDoc.PropertyApiDoc property) {
            if (property.staticLovValues() == null || property.staticLovValues().isEmpty()) {
                return List.of();
            }
            return property.staticLovValues().stream()
                .map(value -> value.name() == null ? value.returnValue() : value.name())
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        }

        private String propertyComment(ComponentApiDoc.PropertyApiDoc property) {
            List<String> notes = new ArrayList<>();
            if (property.required()) {
                notes.add("required");
            }
            if (property.hasDependingOn()) {
                notes.add("conditional");
            }
            if (property.dataType() != null && !property.dataType().isBlank()) {
                notes.add("data type: " + property.dataType());
            }
            if (property.lovType() != null && !property.lovType().isBlank()) {
                notes.add("lov: " + property.lovType());
            }
            if (property.referenceComponentName() != null && !property.referenceComponentName().isBlank()) {
                notes.add("references: " + property.referenceComponentName());
            }
            String visibilityDescription = visibilityDescription(property.visibilityContexts());
            if (!visibilityDescription.isBlank()) {
                notes.add(visibilityDescription);
            }
            if (!LOV.LOVType.PLUGINS.getValue().equals(property.lovType())
                && (staticLovValues(property).size() > MAX_INLINE_ENUM_VALUES
                || LOV.LOVType.COMPONENT.getValue().equals(property.lovType()))) {
                notes.add("dynamic values omitted");
            }
            return comment(String.join("; ", notes));
        }

        private String visibilityComment(List<ComponentApiDoc.VisibilityContextApiDoc> visibilityContexts) {
            String visibilityDescription = visibilityDescription(visibilityContexts);
            return visibilityDescription.isBlank() ? "" : comment(visibilityDescription);
        }

        private String visibilityDescription(List<ComponentApiDoc.VisibilityContextApiDoc> visibilityContexts) {
            if (visibilityContexts == null || visibilityContexts.isEmpty()) {
                return "";
            }
            List<String> branches = visibilityContexts.stream()
                .map(this::visibilityBranchDescription)
                .filter(description -> !description.isBlank())
                .distinct()
                .limit(3)
                .toList();
            if (branches.isEmpty()) {
                return "applies when dependency conditions are satisfied";
            }
            String joined = String.join(" or ", branches);
            return visibilityContexts.size() > branches.size()
                ? "applies when " + joined + " or other dependency conditions are satisfied"
                : "applies when " + joined;
        }

        private String visibilityBranchDescription(ComponentApiDoc.VisibilityContextApiDoc visibilityContext) {
            if (visibilityContext == null || visibilityContext.assignments() == null || visibilityContext.assignments().isEmpty()) {
                return "";
            }
            return visibilityContext.assignments().stream()
                .map(this::visibilityAssignmentDescription)
                .filter(description -> !description.isBlank())
                .distinct()
                .collect(Collectors.joining(" and "));
        }

        private String visibilityAssignmentDescription(ComponentApiDoc.VisibilityAssignmentApiDoc assignment) {
            String propertyName = visibilityAssignmentPropertyName(assignment);
            if (propertyName.isBlank()) {
                return "";
            }
            return switch (String.valueOf(assignment.conditionType())) {
                case "EQUALS" -> propertyName + " = " + visibilityAssignmentValue(assignment);
                case "IN_LIST" -> propertyName + " in (" + visibilityAssignmentValue(assignment) + ")";
                case "NOT_NULL" -> propertyName + " is set";
                case "FEATURES", "FEATURE_IS_REQUIRED" -> propertyName + " supports " + visibilityAssignmentValue(assignment);
                case "NOT_FEATURES" -> propertyName + " does not support " + visibilityAssignmentValue(assignment);
                default -> propertyName + " satisfies " + String.valueOf(assignment.conditionType()).toLowerCase(Locale.ROOT);
            };
        }

        private String visibilityAssignmentPropertyName(ComponentApiDoc.VisibilityAssignmentApiDoc assignment) {
            if (assignment == null) {
                return "";
            }
            if (assignment.propertyId() != null) {
                Property property = metadataProperty(assignment.propertyId());
                if (property != null && property.getName() != null && !property.getName().isBlank()) {
                    return property.getName();
                }
                return assignment.propertyId();
            }
            if (assignment.pluginAttributeStaticId() != null) {
                return assignment.pluginAttributeStaticId();
            }
            return "";
        }

        private String visibilityAssignmentValue(ComponentApiDoc.VisibilityAssignmentApiDoc assignment) {
            if (assignment == null || assignment.value() == null || assignment.value().isBlank()) {
                return "value";
            }
            ComponentApiDoc.PropertyApiDoc apiDocProperty = visibilityAssignmentProperty(assignment);
            if (apiDocProperty != null) {
                for (ComponentApiDoc.LovValueApiDoc value : apiDocProperty.staticLovValues()) {
                    if (assignment.value().equals(value.returnValue())) {
                        return value.name() == null ? assignment.value() : value.name();
                    }
                }
            }
            Property property = assignment.propertyId() == null ? null : metadataProperty(assignment.propertyId());
            if (property != null && property.getLov() != null && property.getLov().getValues() != null) {
                for (LOVValue value : property.getLov().getValues()) {
                    if (assignment.value().equals(value.getR())) {
                        return value.getName() == null ? assignment.value() : value.getName();
                    }
                }
            }
            PropertyType propertyType = property == null || metametadata.getPropertyTypes() == null
                ? null
                : metametadata.getPropertyTypes().get(property.getType());
            if (propertyType != null && "boolean".equals(String.valueOf(propertyType.getDataType()).toLowerCase(Locale.ROOT))) {
                if ("Y".equals(assignment.value())) {
                    return "true";
                }
                if ("N".equals(assignment.value())) {
                    return "false";
                }
            }
            return assignment.value();
        }

        private ComponentApiDoc.PropertyApiDoc visibilityAssignmentProperty(ComponentApiDoc.VisibilityAssignmentApiDoc assignment) {
            if (assignment == null || assignment.componentTypeId() == null || assignment.propertyId() == null) {
                return null;
            }
            return apiDoc(assignment.componentTypeId()).properties().stream()
                .filter(property -> assignment.propertyId().equals(property.propertyId()))
                .findFirst()
                .orElse(null);
        }

        private String groupName(String componentTypeId, ComponentApiDoc.PropertyApiDoc property) {
            if (property.groupName() != null && !property.groupName().isBlank()) {
                return property.groupName();
            }
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType != null && componentType.getDefaultGroupId() != null) {
                return Optional.ofNullable(metametadata.getGroups())
                    .map(groups -> groups.get(componentType.getDefaultGroupId()))
                    .map(Group::getName)
                    .orElse("general");
            }
            return "general";
        }

        private String groupRuleName(String componentRule, String groupName) {
            return componentRule + "_" + safeRuleName(groupName);
        }

        private String componentName(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType != null && componentType.getName() != null && componentType.getName().getSingular() != null) {
                return componentType.getName().getSingular();
            }
            return componentTypeId;
        }

        private List<String> header() {
            return List.of(
                "(* APEXlang buildID: " + escapeComment(metametadata.getBuildID()) + " *)",
                "(* Syntax conventions",
                "   <nl> is significant: component declarations, groups, properties, and closing delimiters are line-oriented.",
                "   [ X ] means optional X. { X } means zero or more X. A | B means either A or B.",
                "   ? X ? describes a character in words. A - B means A but not B.",
                "   Component and property productions are generated from APEXLangCompiler-backed API documentation.",
                "*)");
        }

        private record PluginLovRule(String name, List<String> values) {
        }
    }

    private static List<String> coreRules() {
        return List.of(
            "",
            "(* Core layout and values *)",
            "<nl> ::= \"\\n\" | \"\\r\\n\"",
            "<blank_lines> ::= { <nl> }",
            "<ws> ::= { \" \" | \"\\t\" }",
            "<required_ws> ::= \" \" { \" \" | \"\\t\" } | \"\\t\" { \" \" | \"\\t\" }",
            "<indent> ::= { \" \" | \"\\t\" }",
            "<line_end> ::= <nl>",
            "<program> ::= <blank_lines> { <component_declaration> <blank_lines> }",
            "<component_declaration> ::= <indent> <known_component> <line_end>",
            "<value> ::= <string> | <identifier> | <boolean> | <number> | <reference> | <multiline_string> | <array>",
            "<string_like_value> ::= <string> | <identifier>",
            "<component_id> ::= <string> | <identifier> | <number>",
            "<identifier> ::= <identifier_start> { <identifier_rest> }",
            "<identifier_start> ::= \"A\"..\"Z\" | \"a\"..\"z\" | \"0\"..\"9\" | \"_\"",
            "<identifier_rest> ::= <identifier_start> | \".\" | \"-\"",
            "<string> ::= \"\\\"\" { <string_character> | <escape> } \"\\\"\"",
            "<string_character> ::= <any_character> - ( \"\\\"\" | \"\\\\\" | \"\\r\" | \"\\n\" )",
            "<multiline_string> ::= \"```\" { <any_character> | <nl> } \"```\"",
            "<reference> ::= \"@\" { <reference_character> }",
            "<reference_character> ::= <any_character> - ( \" \" | \"\\t\" | \"\\r\" | \"\\n\" | \"\\\"\" | \"(\" | \")\" )",
            "<boolean> ::= \"true\" | \"false\"",
            "<number> ::= [ \"-\" ] <digit> { <digit> } [ \".\" <digit> { <digit> } ]",
            "<datetime_value> ::= <string_like_value>",
            "<array> ::= <array_of_value>",
            "<array_separator> ::= <required_ws> | <line_end> <indent>",
            "<array_of_value> ::= \"[\" [ <ws> <value> { <array_separator> <value> } <ws> | <line_end> { <indent> <value> <line_end> } <indent> ] \"]\"",
            "<array_of_string_like_value> ::= \"[\" [ <ws> <string_like_value> { <array_separator> <string_like_value> } <ws> | <line_end> { <indent> <string_like_value> <line_end> } <indent> ] \"]\"",
            "<array_of_reference> ::= \"[\" [ <ws> <reference> { <array_separator> <reference> } <ws> | <line_end> { <indent> <reference> <line_end> } <indent> ] \"]\"",
            "<array_of_boolean> ::= \"[\" [ <ws> <boolean> { <array_separator> <boolean> } <ws> | <line_end> { <indent> <boolean> <line_end> } <indent> ] \"]\"",
            "<array_of_number> ::= \"[\" [ <ws> <number> { <array_separator> <number> } <ws> | <line_end> { <indent> <number> <line_end> } <indent> ] \"]\"",
            "<comment> ::= \"//\" { <any_character_except_newline> } <line_end> | \"/*\" { <any_character> | <nl> } \"*/\"",
            "<any_character> ::= ? any character ?",
            "<any_character_except_newline> ::= <any_character> - ( \"\\r\" | \"\\n\" )",
            "<digit> ::= \"0\"..\"9\"",
            "<escape> ::= \"\\\\\" ( \"\\\"\" | \"\\\\\" | \"/\" | \"b\" | \"f\" | \"n\" | \"r\" | \"t\" | \"u\" <hex> <hex> <hex> <hex> )",
            "<hex> ::= <digit> | \"A\"..\"F\" | \"a\"..\"f\"",
            "<known_component> ::= <component>");
    }

    private static String wrapAlternatives(String rule, List<String> alternatives) {
        if (alternatives.isEmpty()) {
            return rule + " ::= <empty>";
        }
        if (alternatives.size() == 1) {
            return rule + " ::= " + alternatives.get(0);
        }
        List<String> lines = new ArrayList<>();
        lines.add(rule + " ::= " + alternatives.get(0));
        alternatives.stream()
            .skip(1)
            .forEach(alternative -> lines.add("  | " + alternative));
        return String.join("\n", lines);
    }

    private static String safeRuleName(String value) {
        String cleaned = CAMEL_BOUNDARY.matcher(value == null ? "unnamed" : value)
            .replaceAll("$1_$2")
            .replaceAll("[^A-Za-z0-9]+", "_")
            .replaceAll("^_+|_+$", "")
            .toLowerCase(Locale.ROOT);
        return cleaned.isBlank() ? "unnamed" : cleaned;
    }

    private static String alphaSuffix(int index) {
        StringBuilder suffix = new StringBuilder();
        int value = index + 1;
        while (value > 0) {
            value--;
            suffix.insert(0, (char) ('a' + (value % 26)));
            value /= 26;
        }
        return suffix.toString();
    }

    private static String literal(String value) {
        String escaped = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    private static String comment(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return " (* " + escapeComment(value) + " *)";
    }

    private static String escapeComment(String value) {
        return String.valueOf(value)
            .replace("*)", "* )")
            .replaceAll("\\s+", " ")
            .trim();
    }
}
