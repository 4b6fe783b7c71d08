package oracle.apexlang.core;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Generates the APEXLang API documentation pages.
 *
 * The component property details are backed by {@link ComponentApiDoc}.
 */
public final class APEXLangApiDocsHtml {

    private static final int COPYRIGHT_START_YEAR = 2025;

    private static final Set<String> DIRECT_PROPERTY_GROUPS = Set.of("identification");

    private APEXLangApiDocsHtml() {
    }

    public record GenerateHtmlRequest(
            APEXLangCompiler compiler,
            APEXLangCompilerContext compilerContext,
            String packageVersion,
            Instant generatedAt
    ) {
        public GenerateHtmlRequest {
            compiler = Objects.requireNonNull(compiler, "compiler");
            compilerContext = Objects.requireNonNull(compilerContext, "compilerContext");
            packageVersion = packageVersion == null || packageVersion.isBlank() ? "unknown" : packageVersion;
            generatedAt = generatedAt == null ? Instant.now() : generatedAt;
        }
    }

    public static String generateHtml(GenerateHtmlRequest request) {
        return new Generator(request).generate();
    }

    public static GeneratedHtmlSite generateSite(GenerateHtmlRequest request) {
        return new Generator(request).generateSite();
    }

    public record GeneratedHtmlSite(String indexHtml, Map<String, String> componentPages) {
        public GeneratedHtmlSite {
            componentPages = Collections.unmodifiableMap(new LinkedHashMap<>(componentPages));
        }
    }

    private record PropertyRow(
            String key,
            ComponentApiDoc.PropertyApiDoc property,
            List<ComponentApiDoc.PropertyApiDoc> variants,
            String requiredState
    ) {
    }

    private static final class Generator {
        private final APEXLangCompiler compiler;
        private final Instant generatedAt;
        private final Metametadata metametadata;
        private final Map<String, ComponentType> componentTypes;
        private final Map<String, ComponentApiDoc> apiDocsByComponentTypeId = new HashMap<>();
        private final Map<String, Component> componentsByComponentTypeId = new HashMap<>();
        private final List<String> displayedComponentTypeIds;
        private final Map<String, String> publicKeysByComponentTypeId;
        private final Map<String, List<PluginPageKey>> pluginPageKeysByComponentTypeId;
        private final Map<PluginPageKey, String> publicKeysByPluginPageKey;
        private final Map<PluginPageKey, ComponentApiDoc> apiDocsByPluginPageKey = new HashMap<>();

        private Generator(GenerateHtmlRequest request) {
            compiler = request.compiler();
            generatedAt = request.generatedAt();
            metametadata = Objects.requireNonNull(compiler.getMetametadata(), "compiler.metametadata");
            componentTypes = Objects.requireNonNull(metametadata.getComponentTypes(), "metametadata.componentTypes");
            displayedComponentTypeIds = displayedComponentTypeIds();
            publicKeysByComponentTypeId = publicKeysByComponentTypeId(displayedComponentTypeIds);
            pluginPageKeysByComponentTypeId = pluginPageKeysByComponentTypeId(displayedComponentTypeIds);
            publicKeysByPluginPageKey = publicKeysByPluginPageKey(pluginPageKeysByComponentTypeId);
        }

        private String generate() {
            return generateSite().indexHtml();
        }

        private GeneratedHtmlSite generateSite() {
            Map<String, String> componentPages = new LinkedHashMap<>();
            for (String componentTypeId : displayedComponentTypeIds) {
                componentPages.put(componentPath(componentTypeId), componentPage(componentTypeId));
                for (PluginPageKey pluginPageKey : pluginPageKeys(componentTypeId)) {
                    componentPages.put(pluginPagePath(pluginPageKey), pluginPage(pluginPageKey));
                }
            }
            return new GeneratedHtmlSite(indexHtml(), componentPages);
        }

        private String indexHtml() {
            StringBuilder html = new StringBuilder();
            html.append("""
                    <!DOCTYPE html>
                    <html lang="en">
                    <head>
                        <meta charset="UTF-8">
                        <meta property="og:title" content="APEXlang API Reference | Oracle APEX">
                        <meta property="og:description" content="Browse Oracle APEX component types, supported property groups, properties, and generated APEXlang examples.">
                        <meta property='og:url' content='https://docs.oracle.com/en/database/oracle/apex/%s/apxln/index.html'>
                        <meta property='og:image' content='https://www.oracle.com/a/ocom/img/dc/em/oracle-apex.png'/>
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <title>APEXlang Reference</title>
                    """.formatted(apexVersion()));
            html.append(APEXLangApiDocsHtml.styles());
            html.append("""
                    </head>
                    <body>
                        <header class="site-header">
                            <div>
                                <div class="site-kicker">APEXlang documentation</div>
                            </div>
                            <div class="site-actions">
                                <p class="site-subtitle">Component and property reference for APEXlang.</p>
                                <span class="site-version">version: %s</span>
                                <a class="download-link" href="apexlang.ebnf" download>Download EBNF</a>
                            </div>
                        </header>
                        <div class="page-shell">
                            <nav class="sidebar" aria-label="Components">
                                <h2>Components</h2>
                                <input type="text" class="search-input" placeholder="Search components..." aria-label="Search components">
                                <ul class="component-list">
                    """.formatted(APEXLangApiDocsHtml.escapeHtml(metadataVersion())));
            html.append(sidebarList());
            html.append("""
                                </ul>
                            </nav>
                            <div class="main-content">
                                <header class="content-header">
                                    <div class="eyebrow">Reference</div>
                                    <h1>APEXlang Reference</h1>
                                    <p class="subtitle">Browse component types, supported property groups, and generated APEXlang examples.</p>
                                </header>
                                <main>
                                    <iframe id="component-frame" class="component-frame" title="APEXLang component documentation" scrolling="no"></iframe>
                    """);
            html.append("""
                                </main>
                    """);
            html.append(footer());
            html.append("""
                            </div>
                        </div>
                    """);
            html.append(APEXLangApiDocsHtml.scripts());
            html.append("""
                    </body>
                    </html>
                    """);
            return html.toString();
        }

        private String componentPage(String componentTypeId) {
            StringBuilder html = new StringBuilder();
            html.append("""
                    <!DOCTYPE html>
                    <html lang="en">
                    <head>
                        <meta charset="UTF-8">
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    """);
            html.append("<title>").append(APEXLangApiDocsHtml.escapeHtml(componentName(componentTypeId))).append(" - APEXlang Reference</title>\n");
            html.append(APEXLangApiDocsHtml.styles());
            html.append("""
                    </head>
                    <body class="component-page-body">
                        <main class="component-page-main">
                            <section id="components">
                    """);
            appendComponent(html, componentTypeId);
            html.append("""
                            </section>
                        </main>
                    """);
            html.append(APEXLangApiDocsHtml.scripts());
            html.append("""
                    </body>
                    </html>
                    """);
            return html.toString();
        }

        private String pluginPage(PluginPageKey pluginPageKey) {
            StringBuilder html = new StringBuilder();
            html.append("""
                    <!DOCTYPE html>
                    <html lang="en">
                    <head>
                        <meta charset="UTF-8">
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    """);
            html.append("<title>")
                    .append(APEXLangApiDocsHtml.escapeHtml(componentName(pluginPageKey.componentTypeId()) + " " + pluginPageKey.pluginName()))
                    .append(" - APEXlang Reference</title>\n");
            html.append(APEXLangApiDocsHtml.styles());
            html.append("""
                    </head>
                    <body class="component-page-body">
                        <main class="component-page-main">
                            <section id="components">
                    """);
            appendPluginComponent(html, pluginPageKey);
            html.append("""
                            </section>
                        </main>
                    """);
            html.append(APEXLangApiDocsHtml.scripts());
            html.append("""
                    </body>
                    </html>
                    """);
            return html.toString();
        }

        private void appendComponent(StringBuilder html, String componentTypeId) {
            ComponentApiDoc apiDoc = apiDoc(componentTypeId);
            String singular = componentName(componentTypeId);
            String parentId = displayParentId(componentTypeId);
            List<String> applicabilityLabels = componentApplicabilityLabels(componentTypeId);
            Map<String, List<PropertyRow>> grouped = groupedProperties(componentTypeId, apiDoc);

            html.append("<div class=\"component\" id=\"component-")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentKey(componentTypeId)))
                    .append("\" data-component-key=\"")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentKey(componentTypeId)))
                    .append("\">\n");
            html.append("<h3 id=\"").append(componentAnchor(componentTypeId)).append("\"><code>")
                    .append(APEXLangApiDocsHtml.escapeHtml(singular))
                    .append("</code></h3>\n");
            if (parentId != null) {
                html.append("<p class=\"component-meta\"><strong>Parent:</strong> ")
                        .append("<a href=\"")
                        .append(APEXLangApiDocsHtml.escapeAttr(componentParentShellHref(parentId)))
                        .append("\" target=\"_parent\"><code>")
                        .append(APEXLangApiDocsHtml.escapeHtml(componentName(parentId)))
                        .append("</code></a></p>\n");
            }
            html.append(APEXLangApiDocsHtml.appliesWhenHtml(applicabilityLabels, "applicability"));
            List<PluginPageKey> pluginPages = pluginPageKeys(componentTypeId);
            if (!pluginPages.isEmpty()) {
                html.append("<p class=\"component-meta\"><strong>Plug-in Variants:</strong> ");
                html.append(pluginPages.stream()
                        .map(this::pluginPageLinkHtml)
                        .collect(Collectors.joining(", ")));
                html.append("</p>\n");
            }
            List<ComponentApiDoc.ChildComponentApiDoc> children = displayChildren(componentTypeId);
            if (!children.isEmpty()) {
                html.append("<p class=\"component-meta\"><strong>Children:</strong> ");
                html.append(children.stream()
                        .map(this::childLinkHtml)
                        .collect(Collectors.joining(", ")));
                html.append("</p>\n");
            }

            List<PropertyRow> directRows = grouped.entrySet().stream()
                    .filter(entry -> isDirectPropertyGroup(entry.getKey()))
                    .flatMap(entry -> entry.getValue().stream())
                    .toList();
            if (!directRows.isEmpty()) {
                html.append("<p class=\"component-meta\"><strong>Direct Properties:</strong></p>\n");
                html.append("<div class=\"direct-properties\">")
                        .append(APEXLangApiDocsHtml.htmlTable(List.of("Property", "Type", "Required", "Default Value", "Details"), tableRows(directRows)))
                        .append("</div>\n");
            }

            List<String> groupNames = grouped.keySet().stream()
                    .filter(name -> !isDirectPropertyGroup(name))
                    .sorted(groupComparator(grouped))
                    .toList();
            if (!groupNames.isEmpty()) {
                html.append("<p class=\"component-meta\"><strong>Property Groups:</strong></p>");
                html.append("<ul class=\"tag-list\">");
                for (String groupName : groupNames) {
                    html.append("<li>").append(APEXLangApiDocsHtml.escapeHtml(displayGroupName(groupName))).append("</li>");
                }
                html.append("</ul>\n");
            }

            if (grouped.isEmpty()) {
                html.append("<p><em>No properties defined.</em></p>\n");
            } else {
                for (String groupName : groupNames) {
                    List<PropertyRow> rows = grouped.get(groupName);
                    html.append("<details class=\"properties\">\n");
                    html.append("<summary>")
                            .append(APEXLangApiDocsHtml.escapeHtml(displayGroupName(groupName)))
                            .append("</summary>\n");
                    html.append(APEXLangApiDocsHtml.htmlTable(List.of("Property", "Type", "Required", "Default Value", "Details"), tableRows(rows)));
                    html.append("<div class=\"group-interface\">")
                            .append(APEXLangApiDocsHtml.codeBlock(groupSnippet(groupName, rows)))
                            .append("</div>\n");
                    html.append("</details>\n");
                }
                html.append("<div class=\"interface\"><h4>APEXlang Example</h4>")
                        .append(APEXLangApiDocsHtml.codeBlock(sampleCode(componentTypeId, grouped)))
                        .append("</div>\n");
            }
            html.append("</div>\n");
        }

        private void appendPluginComponent(StringBuilder html, PluginPageKey pluginPageKey) {
            ComponentApiDoc apiDoc = pluginApiDoc(pluginPageKey);
            String pageKey = pluginPageKey(pluginPageKey);
            String singular = componentName(pluginPageKey.componentTypeId()) + " (" + pluginPageKey.pluginName() + ")";
            Map<String, List<PropertyRow>> grouped = groupedProperties(pluginPageKey.componentTypeId(), apiDoc);

            html.append("<div class=\"component\" id=\"component-").append(APEXLangApiDocsHtml.escapeAttr(pageKey))
                    .append("\" data-component-key=\"").append(APEXLangApiDocsHtml.escapeAttr(pageKey))
                    .append("\">\n");
            html.append("<h3 id=\"comp-").append(APEXLangApiDocsHtml.escapeAttr(pageKey)).append("\"><code>")
                    .append(APEXLangApiDocsHtml.escapeHtml(singular))
                    .append("</code></h3>\n");
            html.append("<p class=\"component-meta\"><strong>Parent:</strong> <a href=\"")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentParentShellHref(pluginPageKey.componentTypeId())))
                    .append("\" target=\"_parent\"><code>")
                    .append(APEXLangApiDocsHtml.escapeHtml(componentName(pluginPageKey.componentTypeId())))
                    .append("</code></a></p>\n");
            html.append(APEXLangApiDocsHtml.appliesWhenHtml(List.of("type = " + pluginPageKey.pluginName()), "applicability"));

            List<PropertyRow> directRows = grouped.entrySet().stream()
                    .filter(entry -> isDirectPropertyGroup(entry.getKey()))
                    .flatMap(entry -> entry.getValue().stream())
                    .toList();
            if (!directRows.isEmpty()) {
                html.append("<p class=\"component-meta\"><strong>Direct Properties:</strong></p>\n");
                html.append("<div class=\"direct-properties\">")
                        .append(APEXLangApiDocsHtml.htmlTable(List.of("Property", "Type", "Required", "Default Value", "Details"), tableRows(directRows)))
                        .append("</div>\n");
            }

            List<String> groupNames = grouped.keySet().stream()
                    .filter(name -> !isDirectPropertyGroup(name))
                    .sorted(groupComparator(grouped))
                    .toList();
            if (!groupNames.isEmpty()) {
                html.append("<p class=\"component-meta\"><strong>Property Groups:</strong></p>");
                html.append("<ul class=\"tag-list\">");
                for (String groupName : groupNames) {
                    html.append("<li>").append(APEXLangApiDocsHtml.escapeHtml(displayGroupName(groupName))).append("</li>");
                }
                html.append("</ul>\n");
            }

            if (grouped.isEmpty()) {
                html.append("<p><em>No properties defined.</em></p>\n");
            } else {
                for (String groupName : groupNames) {
                    List<PropertyRow> rows = grouped.get(groupName);
                    html.append("<details class=\"properties\">\n");
                    html.append("<summary>")
                            .append(APEXLangApiDocsHtml.escapeHtml(displayGroupName(groupName)))
                            .append("</summary>\n");
                    html.append(APEXLangApiDocsHtml.htmlTable(List.of("Property", "Type", "Required", "Default Value", "Details"), tableRows(rows)));
                    html.append("<div class=\"group-interface\">")
                            .append(APEXLangApiDocsHtml.codeBlock(groupSnippet(groupName, rows)))
                            .append("</div>\n");
                    html.append("</details>\n");
                }
                html.append("<div class=\"interface\"><h4>APEXlang Example</h4>")
                        .append(APEXLangApiDocsHtml.codeBlock(pluginSampleCode(pluginPageKey, grouped)))
                        .append("</div>\n");
            }
            html.append("</div>\n");
        }

        private List<List<String>> tableRows(List<PropertyRow> rows) {
            return rows.stream()
                    .sorted(propertyRowComparator())
                    .map(row -> List.of(
                            "<code>" + APEXLangApiDocsHtml.escapeHtml(row.key()) + "</code>",
                            "<code>" + APEXLangApiDocsHtml.escapeHtml(propertyTypeLabel(row.property())) + "</code>",
                            requiredHtml(row.requiredState()),
                            defaultValueHtml(row.property()),
                            propertyDetailHtml(row)
                    ))
                    .toList();
        }

        private Map<String, List<PropertyRow>> groupedProperties(String componentTypeId, ComponentApiDoc apiDoc) {
            Map<String, Map<String, List<ComponentApiDoc.PropertyApiDoc>>> grouped = new LinkedHashMap<>();
            for (ComponentApiDoc.PropertyApiDoc property : apiDoc.properties()) {
                String groupName = property.groupName() == null || property.groupName().isBlank()
                        ? defaultGroupName(componentTypeId)
                        : property.groupName();
                String propertyName = property.propertyName() == null || property.propertyName().isBlank()
                        ? property.propertyId()
                        : property.propertyName();
                grouped.computeIfAbsent(groupName, ignored -> new LinkedHashMap<>())
                        .computeIfAbsent(propertyName + "\u0000" + property.propertyId(), ignored -> new ArrayList<>())
                        .add(property);
            }
            Map<String, List<PropertyRow>> rowsByGroup = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, List<ComponentApiDoc.PropertyApiDoc>>> groupEntry : grouped.entrySet()) {
                List<PropertyRow> rows = new ArrayList<>();
                for (List<ComponentApiDoc.PropertyApiDoc> variants : groupEntry.getValue().values()) {
                    ComponentApiDoc.PropertyApiDoc representative = variants.stream()
                            .sorted(propertyComparator())
                            .findFirst()
                            .orElseThrow();
                    rows.add(new PropertyRow(
                            representative.propertyName() == null || representative.propertyName().isBlank()
                                    ? representative.propertyId()
                                    : representative.propertyName(),
                            representative,
                            List.copyOf(variants),
                            requiredState(variants)
                    ));
                }
                rows.sort(propertyRowComparator());
                rowsByGroup.put(groupEntry.getKey(), rows);
            }
            return rowsByGroup;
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

        private Map<String, List<PluginPageKey>> pluginPageKeysByComponentTypeId(List<String> componentTypeIds) {
            Map<String, List<PluginPageKey>> keysByComponentTypeId = new LinkedHashMap<>();
            for (String componentTypeId : componentTypeIds) {
                List<PluginPageKey> keys = pluginPageKeysForComponent(componentTypeId);
                if (!keys.isEmpty()) {
                    keysByComponentTypeId.put(componentTypeId, keys);
                }
            }
            return Collections.unmodifiableMap(new LinkedHashMap<>(keysByComponentTypeId));
        }

        private List<PluginPageKey> pluginPageKeysForComponent(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType == null
                    || componentType.getPlugin() == null
                    || componentType.getPlugin().getPropertyId() == null
                    || componentType.getPlugin().getTypes() == null) {
                return List.of();
            }
            APEXLangNativePluginsCentralThemesLoader pluginsLoader = compiler.getPluginsLoader();
            if (pluginsLoader == null || pluginsLoader.getPluginTypesMap() == null) {
                return List.of();
            }
            ComponentApiDoc.PropertyApiDoc pluginProperty = apiDoc(componentTypeId).properties().stream()
                    .filter(property -> Objects.equals(property.propertyId(), componentType.getPlugin().getPropertyId()))
                    .findFirst()
                    .orElse(null);
            if (pluginProperty == null) {
                return List.of();
            }
            List<PluginPageKey> keys = new ArrayList<>();
            for (String pluginType : componentType.getPlugin().getTypes()) {
                Map<String, Component> pluginsByName = pluginsLoader.getPluginTypesMap().get(pluginType);
                if (pluginsByName == null) {
                    continue;
                }
                pluginsByName.keySet().stream()
                        .filter(pluginName -> pluginName != null && !pluginName.isBlank())
                        .sorted()
                        .map(pluginName -> new PluginPageKey(componentTypeId, pluginType, pluginName))
                        .forEach(keys::add);
            }
            return List.copyOf(keys);
        }

        private List<PluginPageKey> pluginPageKeys(String componentTypeId) {
            return pluginPageKeysByComponentTypeId.getOrDefault(componentTypeId, List.of());
        }

        private void visitDisplayedComponent(String componentTypeId, LinkedHashSet<String> ordered, Set<String> visiting) {
            if (!visiting.add(componentTypeId)) {
                return;
            }
            ordered.add(componentTypeId);
            for (ComponentApiDoc.ChildComponentApiDoc child : displayChildren(componentTypeId)) {
                visitDisplayedComponent(child.componentTypeId(), ordered, visiting);
            }
            visiting.remove(componentTypeId);
        }

        private String sidebarList() {
            List<String> roots = displayedComponentTypeIds.stream()
                    .filter(id -> displayParentId(id) == null)
                    .sorted(componentComparator())
                    .toList();
            return roots.stream()
                    .map(root -> buildTree(root, componentName(root), false, null))
                    .collect(Collectors.joining());
        }

        private String buildTree(String componentTypeId, String label, boolean variant, String searchText) {
            List<ComponentApiDoc.ChildComponentApiDoc> children = displayChildren(componentTypeId);
            String actualSearchText = searchText == null ? label + " " + componentName(componentTypeId) : searchText;
            StringBuilder html = new StringBuilder();
            html.append("<li data-search=\"").append(APEXLangApiDocsHtml.escapeAttr(actualSearchText)).append("\">");
            html.append("<a href=\"")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentShellHref(componentTypeId)))
                    .append("\" data-component-key=\"")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentKey(componentTypeId)))
                    .append("\" data-component-src=\"")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentPath(componentTypeId)))
                    .append("\" data-component-title=\"")
                    .append(APEXLangApiDocsHtml.escapeAttr(componentName(componentTypeId)))
                    .append("\"><span class=\"")
                    .append(variant ? "nav-title nav-variant" : "nav-title")
                    .append("\">")
                    .append(variant ? "(" + APEXLangApiDocsHtml.escapeHtml(label) + ")" : APEXLangApiDocsHtml.escapeHtml(label))
                    .append("</span></a>");
            List<PluginPageKey> pluginPages = pluginPageKeys(componentTypeId);
            if (!pluginPages.isEmpty() || !children.isEmpty()) {
                html.append("<ul>");
                for (PluginPageKey pluginPageKey : pluginPages) {
                    html.append(buildPluginTree(pluginPageKey));
                }
                Map<String, List<ComponentApiDoc.ChildComponentApiDoc>> childrenByName = new LinkedHashMap<>();
                for (ComponentApiDoc.ChildComponentApiDoc child : children) {
                    childrenByName.computeIfAbsent(componentName(child.componentTypeId()), ignored -> new ArrayList<>())
                            .add(child);
                }
                childrenByName.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(entry -> appendSidebarGroup(html, entry.getKey(), entry.getValue()));
                html.append("</ul>");
            }
            html.append("</li>\n");
            return html.toString();
        }

        private String buildPluginTree(PluginPageKey pluginPageKey) {
            String pageKey = pluginPageKey(pluginPageKey);
            String label = pluginPageKey.pluginName();
            String searchText = componentName(pluginPageKey.componentTypeId()) + " " + label + " type = " + label;
            return "<li data-search=\"" + APEXLangApiDocsHtml.escapeAttr(searchText) + "\">"
                    + "<a href=\"" + APEXLangApiDocsHtml.escapeAttr(pluginPageShellHref(pluginPageKey)) + "\" data-component-key=\"" + APEXLangApiDocsHtml.escapeAttr(pageKey) + "\" data-component-src=\"" + APEXLangApiDocsHtml.escapeAttr(pluginPagePath(pluginPageKey)) + "\" data-component-title=\"" + APEXLangApiDocsHtml.escapeAttr(componentName(pluginPageKey.componentTypeId()) + " " + label) + "\">"
                    + "<span class=\"nav-title nav-variant\">(" + APEXLangApiDocsHtml.escapeHtml(label) + ")</span>"
                    + "</a></li>\n";
        }

        private void appendSidebarGroup(
                StringBuilder html,
                String name,
                List<ComponentApiDoc.ChildComponentApiDoc> children
        ) {
            if (children.size() == 1) {
                html.append(buildTree(children.get(0).componentTypeId(), name, false, null));
                return;
            }
            html.append("<li class=\"nav-component-group\"><span class=\"nav-group-label\">")
                    .append(APEXLangApiDocsHtml.escapeHtml(name))
                    .append("</span><ul>");
            children.stream()
                    .sorted(Comparator.comparing(this::navVariantLabel))
                    .forEach(child -> html.append(buildTree(
                            child.componentTypeId(),
                            navVariantLabel(child),
                            true,
                            name + " " + navVariantLabel(child) + " " + visibilityDescription(child.visibilityContexts())
                    )));
            html.append("</ul></li>");
        }

        private List<ComponentApiDoc.ChildComponentApiDoc> displayChildren(String componentTypeId) {
            return displayChildren(componentTypeId, List.of(), new HashSet<>()).stream()
                    .sorted(Comparator
                            .comparing((ComponentApiDoc.ChildComponentApiDoc child) -> componentName(child.componentTypeId()), Comparator.nullsLast(String::compareTo))
                            .thenComparing(ComponentApiDoc.ChildComponentApiDoc::componentTypeId, Comparator.nullsLast(String::compareTo)))
                    .toList();
        }

        private List<ComponentApiDoc.ChildComponentApiDoc> displayChildren(
                String componentTypeId,
                List<ComponentApiDoc.VisibilityContextApiDoc> inheritedContexts,
                Set<String> visiting
        ) {
            if (!visiting.add(componentTypeId)) {
                return List.of();
            }
            List<ComponentApiDoc.ChildComponentApiDoc> children = new ArrayList<>();
            for (ComponentApiDoc.ChildComponentApiDoc child : apiDoc(componentTypeId).childComponentTypes()) {
                if (!componentTypes.containsKey(child.componentTypeId())) {
                    continue;
                }
                List<ComponentApiDoc.VisibilityContextApiDoc> visibilityContexts = combineVisibilityContexts(
                        inheritedContexts,
                        child.visibilityContexts()
                );
                if (child.oneToOneRelation()) {
                    children.addAll(displayChildren(child.componentTypeId(), visibilityContexts, visiting));
                    continue;
                }
                children.add(new ComponentApiDoc.ChildComponentApiDoc(
                        child.componentTypeId(),
                        child.singularName(),
                        false,
                        visibilityContexts
                ));
            }
            visiting.remove(componentTypeId);
            return children;
        }

        private List<ComponentApiDoc.VisibilityContextApiDoc> combineVisibilityContexts(
                List<ComponentApiDoc.VisibilityContextApiDoc> left,
                List<ComponentApiDoc.VisibilityContextApiDoc> right
        ) {
            List<ComponentApiDoc.VisibilityContextApiDoc> leftContexts = left == null ? List.of() : left;
            List<ComponentApiDoc.VisibilityContextApiDoc> rightContexts = right == null ? List.of() : right;
            if (leftContexts.isEmpty()) {
                return rightContexts;
            }
            if (rightContexts.isEmpty()) {
                return leftContexts;
            }
            List<ComponentApiDoc.VisibilityContextApiDoc> combined = new ArrayList<>();
            for (ComponentApiDoc.VisibilityContextApiDoc leftContext : leftContexts) {
                for (ComponentApiDoc.VisibilityContextApiDoc rightContext : rightContexts) {
                    List<ComponentApiDoc.VisibilityAssignmentApiDoc> assignments = new ArrayList<>();
                    if (leftContext.assignments() != null) {
                        assignments.addAll(leftContext.assignments());
                    }
                    if (rightContext.assignments() != null) {
                        assignments.addAll(rightContext.assignments());
                    }
                    combined.add(new ComponentApiDoc.VisibilityContextApiDoc(List.copyOf(assignments)));
                }
            }
            return List.copyOf(combined);
        }

        private ComponentApiDoc apiDoc(String componentTypeId) {
            ComponentApiDoc apiDoc = apiDocsByComponentTypeId.get(componentTypeId);
            if (apiDoc == null) {
                apiDoc = APEXLangApiDocs.generateComponentApiDoc(
                        new APEXLangApiDocs.DescribeComponentRequest(
                                compiler,
                                component(componentTypeId),
                                apiDocContext(),
                                APEXLangApiDocs.VisibilityMode.ALL_POSSIBLE
                        )
                );
                apiDocsByComponentTypeId.put(componentTypeId, apiDoc);
            }
            return apiDoc;
        }

        private ComponentApiDoc pluginApiDoc(PluginPageKey pluginPageKey) {
            ComponentApiDoc apiDoc = apiDocsByPluginPageKey.get(pluginPageKey);
            if (apiDoc == null) {
                apiDoc = APEXLangApiDocs.generateComponentApiDoc(
                        new APEXLangApiDocs.DescribeComponentRequest(
                                compiler,
                                pluginComponent(pluginPageKey),
                                apiDocContext(),
                                APEXLangApiDocs.VisibilityMode.ALL_POSSIBLE
                        )
                );
                apiDocsByPluginPageKey.put(pluginPageKey, apiDoc);
            }
            return apiDoc;
        }

        private Component pluginComponent(PluginPageKey pluginPageKey) {
            ComponentType componentType = componentTypes.get(pluginPageKey.componentTypeId());
            Component pluginDefinition = pluginDefinition(pluginPageKey);
            ComponentApiDoc.PropertyApiDoc pluginProperty = apiDoc(pluginPageKey.componentTypeId()).properties().stream()
                    .filter(property -> componentType != null
                            && componentType.getPlugin() != null
                            && Objects.equals(property.propertyId(), componentType.getPlugin().getPropertyId()))
                    .findFirst()
                    .orElse(null);
            Component component;
            try {
                component = APEXLangApiDocs.createComponentFromSnippet(
                        compiler,
                        pluginPageKey.componentTypeId(),
                        pluginContextSnippet(pluginPageKey, pluginProperty),
                        component(pluginPageKey.componentTypeId()).getParent(),
                        apiDocContext()
                );
            } catch (IllegalArgumentException ex) {
                component = APEXLangApiDocs.createEmptyComponent(
                        compiler,
                        pluginPageKey.componentTypeId(),
                        component(pluginPageKey.componentTypeId()).getParent()
                );
            }
            if (componentType != null && componentType.getPlugin() != null && pluginDefinition != null) {
                component.setComponentPlugin(new ComponentPlugin(
                        pluginDefinition,
                        componentType.getPlugin(),
                        pluginPageKey.pluginType(),
                        metametadata,
                        true,
                        false,
                        pluginPageKey.pluginName()
                ));
            }
            return component;
        }

        private APEXLangCompilerContext apiDocContext() {
            return new APEXLangCompilerContext();
        }

        private String pluginContextSnippet(PluginPageKey pluginPageKey, ComponentApiDoc.PropertyApiDoc pluginProperty) {
            String componentName = componentName(pluginPageKey.componentTypeId());
            String propertyName = pluginProperty != null && pluginProperty.propertyName() != null
                    ? pluginProperty.propertyName()
                    : "type";
            String groupName = pluginProperty != null && pluginProperty.groupName() != null
                    ? pluginProperty.groupName()
                    : "identification";
            StringBuilder snippet = new StringBuilder();
            snippet.append(componentName).append(" sample (\n");
            if (isDirectPropertyGroup(groupName)) {
                snippet.append("  ").append(propertyName).append(": ").append(pluginPageKey.pluginName()).append("\n");
            } else {
                snippet.append("  ").append(groupName).append(" {\n")
                        .append("    ").append(propertyName).append(": ").append(pluginPageKey.pluginName()).append("\n")
                        .append("  }\n");
            }
            snippet.append(")\n");
            return snippet.toString();
        }

        private Component pluginDefinition(PluginPageKey pluginPageKey) {
            APEXLangNativePluginsCentralThemesLoader pluginsLoader = compiler.getPluginsLoader();
            if (pluginsLoader == null || pluginsLoader.getPluginTypesMap() == null) {
                return null;
            }
            Map<String, Component> pluginsByName = pluginsLoader.getPluginTypesMap().get(pluginPageKey.pluginType());
            return pluginsByName == null ? null : pluginsByName.get(pluginPageKey.pluginName());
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
            String parentId = componentType == null || componentType.getParent() == null
                    ? null
                    : componentType.getParent().getComponentTypeId();
            if (parentId != null && !componentTypes.containsKey(parentId)) {
                return null;
            }
            while (parentId != null && isOneToOneComponent(parentId)) {
                ComponentType parent = componentTypes.get(parentId);
                parentId = parent == null || parent.getParent() == null
                        ? null
                        : parent.getParent().getComponentTypeId();
                if (parentId != null && !componentTypes.containsKey(parentId)) {
                    return null;
                }
            }
            return parentId;
        }

        private List<String> componentApplicabilityLabels(String componentTypeId) {
            // The direct parent lists the type as its child, also when that parent is one-to-one.
            ComponentType componentType = componentTypes.get(componentTypeId);
            String parentId = componentType == null || componentType.getParent() == null
                    ? null
                    : componentType.getParent().getComponentTypeId();
            if (parentId == null || !componentTypes.containsKey(parentId)) {
                return List.of();
            }
            return apiDoc(parentId).childComponentTypes().stream()
                    .filter(child -> componentTypeId.equals(child.componentTypeId()))
                    .findFirst()
                    .map(child -> visibilityLabels(child.visibilityContexts()))
                    .orElse(List.of());
        }

        private String childLinkHtml(ComponentApiDoc.ChildComponentApiDoc child) {
            String context = visibilityDescription(child.visibilityContexts());
            return "<span class=\"child-link\"><a href=\""
                    + APEXLangApiDocsHtml.escapeAttr(componentParentShellHref(child.componentTypeId()))
                    + "\" target=\"_parent\"><code>"
                    + APEXLangApiDocsHtml.escapeHtml(componentName(child.componentTypeId()))
                    + "</code></a>"
                    + (context.isBlank() ? "" : "<span class=\"child-context\">" + APEXLangApiDocsHtml.escapeHtml(context) + "</span>")
                    + "</span>";
        }

        private String pluginPageLinkHtml(PluginPageKey pluginPageKey) {
            return "<span class=\"child-link\"><a href=\""
                    + APEXLangApiDocsHtml.escapeAttr(pluginPageParentShellHref(pluginPageKey))
                    + "\" target=\"_parent\"><code>"
                    + APEXLangApiDocsHtml.escapeHtml(pluginPageKey.pluginName())
                    + "</code></a><span class=\"child-context\">"
                    + APEXLangApiDocsHtml.escapeHtml("type = " + pluginPageKey.pluginName())
                    + "</span></span>";
        }

        private String navVariantLabel(ComponentApiDoc.ChildComponentApiDoc child) {
            String description = visibilityDescription(child.visibilityContexts());
            if (description.isBlank()) {
                return componentName(child.componentTypeId());
            }
            String primary = description.split(";\\s*|\\s+and\\s+")[0];
            int equalsIndex = primary.indexOf(" = ");
            if (equalsIndex >= 0) {
                return primary.substring(equalsIndex + 3);
            }
            int inIndex = primary.indexOf(" in (");
            if (inIndex >= 0 && primary.endsWith(")")) {
                return primary.substring(inIndex + 5, primary.length() - 1);
            }
            return primary;
        }

        private String visibilityDescription(List<ComponentApiDoc.VisibilityContextApiDoc> contexts) {
            return String.join("; ", visibilityLabels(contexts));
        }

        private List<String> visibilityLabels(List<ComponentApiDoc.VisibilityContextApiDoc> contexts) {
            if (contexts == null || contexts.isEmpty()) {
                return List.of();
            }
            return contexts.stream()
                    .map(this::visibilityBranchDescription)
                    .filter(description -> !description.isBlank())
                    .distinct()
                    .toList();
        }

        private String visibilityBranchDescription(ComponentApiDoc.VisibilityContextApiDoc context) {
            if (context == null || context.assignments() == null || context.assignments().isEmpty()) {
                return "";
            }
            return context.assignments().stream()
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
            String conditionType = String.valueOf(assignment.conditionType());
            return switch (conditionType) {
                case "EQUALS" -> propertyName + " = " + visibilityAssignmentValue(assignment);
                case "IN_LIST" -> propertyName + " in (" + visibilityAssignmentValue(assignment) + ")";
                case "NOT_NULL" -> propertyName + " is set";
                case "FEATURES", "FEATURE_IS_REQUIRED" ->
                        propertyName + " supports " + visibilityAssignmentValue(assignment);
                case "NOT_FEATURES" ->
                        propertyName + " does not support " + visibilityAssignmentValue(assignment);
                default -> propertyName + " satisfies " + conditionType.toLowerCase(Locale.ROOT);
            };
        }

        private String visibilityAssignmentPropertyName(ComponentApiDoc.VisibilityAssignmentApiDoc assignment) {
            if (assignment == null) {
                return "";
            }
            ComponentApiDoc.PropertyApiDoc property = visibilityAssignmentProperty(assignment);
            if (property != null && property.propertyName() != null) {
                return property.propertyName();
            }
            if (assignment.propertyId() != null) {
                Property metadataProperty = metadataProperty(assignment.propertyId());
                return metadataProperty == null || metadataProperty.getName() == null
                        ? assignment.propertyId()
                        : metadataProperty.getName();
            }
            return assignment.pluginAttributeStaticId() == null ? "" : assignment.pluginAttributeStaticId();
        }

        private String visibilityAssignmentValue(ComponentApiDoc.VisibilityAssignmentApiDoc assignment) {
            if (assignment == null || assignment.value() == null || assignment.value().isBlank()) {
                return "value";
            }
            ComponentApiDoc.PropertyApiDoc property = visibilityAssignmentProperty(assignment);
            if (property != null) {
                for (ComponentApiDoc.LovValueApiDoc value : property.staticLovValues()) {
                    if (assignment.value().equals(value.returnValue())) {
                        return value.name() == null ? assignment.value() : value.name();
                    }
                }
            }
            Property metadataProperty = assignment.propertyId() == null ? null : metadataProperty(assignment.propertyId());
            PropertyType propertyType = metadataProperty == null || metametadata.getPropertyTypes() == null
                    ? null
                    : metametadata.getPropertyTypes().get(metadataProperty.getType());
            if (propertyType != null
                    && propertyType.getDataType() != null
                    && "boolean".equals(propertyType.getDataType().getValue())) {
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

        private String propertyTypeLabel(ComponentApiDoc.PropertyApiDoc property) {
            String base = property.staticLovValues().isEmpty()
                    ? readableDataType(property)
                    : "enum";
            return isArrayProperty(property) ? "array of " + base + "s" : base;
        }

        private String readableDataType(ComponentApiDoc.PropertyApiDoc property) {
            if (property.referenceComponentName() != null) {
                return "reference";
            }
            Property metadataProperty = metadataProperty(property.propertyId());
            PropertyType propertyType = metadataProperty == null || metametadata.getPropertyTypes() == null
                    ? null
                    : metametadata.getPropertyTypes().get(metadataProperty.getType());
            if (propertyType != null
                    && propertyType.isMultiLine()
                    && "string".equals(String.valueOf(property.dataType()).toLowerCase(Locale.ROOT))) {
                return "multiline string";
            }
            return property.dataType() == null || property.dataType().isBlank() ? "string" : property.dataType();
        }

        private boolean isArrayProperty(ComponentApiDoc.PropertyApiDoc property) {
            Property metadataProperty = metadataProperty(property.propertyId());
            if (metadataProperty == null) {
                return false;
            }
            PropertyType propertyType = metametadata.getPropertyTypes() == null
                    ? null
                    : metametadata.getPropertyTypes().get(metadataProperty.getType());
            return metadataProperty.getMultiValueDelimiter() != null
                    || (propertyType != null && propertyType.getDefaultMultiValueDelimiter() != null)
                    || "CHECKBOXES".equals(metadataProperty.getType());
        }

        private String defaultValueHtml(ComponentApiDoc.PropertyApiDoc property) {
            if (property.defaultValue() == null || property.defaultValue().isBlank()) {
                return "";
            }
            return "<code>" + APEXLangApiDocsHtml.escapeHtml(displayPropertyValue(property, property.defaultValue())) + "</code>";
        }

        private String propertyDetailHtml(PropertyRow row) {
            ComponentApiDoc.PropertyApiDoc property = row.property();
            List<String> details = new ArrayList<>();
            details.add("data type=<code>" + APEXLangApiDocsHtml.escapeHtml(readableDataType(property)) + "</code>");
            if (property.maxLen() != null && !"boolean".equals(property.dataType())) {
                details.add("maxLen=" + APEXLangApiDocsHtml.escapeHtml(property.maxLen()));
            }
            if (property.textCase() != null && !property.textCase().isBlank()) {
                details.add("textCase=<code>" + APEXLangApiDocsHtml.escapeHtml(property.textCase()) + "</code>");
            }
            if (property.hasLov()) {
                details.add("lov=<code>" + APEXLangApiDocsHtml.escapeHtml(property.lovType()) + "</code>");
            }
            if (property.referenceComponentName() != null) {
                details.add("references=<code>" + APEXLangApiDocsHtml.escapeHtml(property.referenceComponentName()) + "</code>");
            }

            List<String> conditionLabels = row.variants().stream()
                    .flatMap(variant -> visibilityLabels(variant.visibilityContexts()).stream())
                    .distinct()
                    .toList();

            StringBuilder html = new StringBuilder(String.join("; ", details));
            html.append(valuesHtml("Valid values", row.variants().stream()
                    .flatMap(variant -> variant.staticLovValues().stream())
                    .map(ComponentApiDoc.LovValueApiDoc::name)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList()));
            html.append(APEXLangApiDocsHtml.appliesWhenHtml(conditionLabels, "source-applicability"));
            String helpText = helpText(property);
            if (!helpText.isBlank()) {
                html.append("<div class=\"help-text\">").append(APEXLangApiDocsHtml.sanitizeHelpHtml(helpText)).append("</div>");
            }
            return html.toString();
        }

        private String valuesHtml(String label, List<String> values) {
            if (values.isEmpty()) {
                return "";
            }
            return "<div class=\"valid-values\"><strong>" + APEXLangApiDocsHtml.escapeHtml(label) + ":</strong> "
                    + values.stream()
                            .map(value -> "<code>" + APEXLangApiDocsHtml.escapeHtml(value) + "</code>")
                            .collect(Collectors.joining(" "))
                    + "</div>";
        }

        private String helpText(ComponentApiDoc.PropertyApiDoc property) {
            if (property.helpText() == null || property.helpText().isEmpty()) {
                return "";
            }
            for (String key : List.of("en", "en-US", "en-us")) {
                String value = property.helpText().get(key);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
            return property.helpText().values().stream()
                    .filter(candidate -> candidate != null && !candidate.isBlank())
                    .findFirst()
                    .orElse("");
        }

        private String groupSnippet(String groupName, List<PropertyRow> rows) {
            List<PropertyRow> exampleRows = exampleRows(rows);
            List<String> lines = new ArrayList<>();
            if (isDirectPropertyGroup(groupName)) {
                for (PropertyRow row : exampleRows) {
                    appendExampleProperty(lines, "", row);
                }
                return String.join("\n", lines);
            }
            lines.add(groupName + " {");
            for (PropertyRow row : exampleRows) {
                appendExampleProperty(lines, "  ", row);
            }
            lines.add("}");
            return String.join("\n", lines);
        }

        private String pluginSampleCode(PluginPageKey pluginPageKey, Map<String, List<PropertyRow>> grouped) {
            return sampleCode(pluginPageKey.componentTypeId(), grouped);
        }

        private String sampleCode(String componentTypeId, Map<String, List<PropertyRow>> grouped) {
            List<String> lines = new ArrayList<>();
            lines.add(componentName(componentTypeId) + " sample (");
            grouped.entrySet().stream()
                    .filter(entry -> isDirectPropertyGroup(entry.getKey()))
                    .flatMap(entry -> exampleRows(entry.getValue()).stream())
                    .forEach(row -> appendExampleProperty(lines, "    ", row));
            grouped.keySet().stream()
                    .filter(groupName -> !isDirectPropertyGroup(groupName))
                    .sorted(groupComparator(grouped))
                    .forEach(groupName -> {
                        lines.add("    " + groupName + " {");
                        for (PropertyRow row : exampleRows(grouped.get(groupName))) {
                            appendExampleProperty(lines, "        ", row);
                        }
                        lines.add("    }");
                    });
            lines.add(")");
            return String.join("\n", lines);
        }

        private List<PropertyRow> exampleRows(List<PropertyRow> rows) {
            Map<String, PropertyRow> rowsByKey = new LinkedHashMap<>();
            for (PropertyRow row : rows) {
                PropertyRow existing = rowsByKey.get(row.key());
                if (existing != null
                        && ("Yes".equals(existing.requiredState()) || !"Yes".equals(row.requiredState()))) {
                    continue;
                }
                rowsByKey.put(row.key(), row);
            }
            return rowsByKey.values().stream()
                    .sorted(propertyRowComparator())
                    .toList();
        }

        private void appendExampleProperty(List<String> lines, String indent, PropertyRow row) {
            if (isArrayProperty(row.property())) {
                lines.add(indent + row.key() + ": [");
                for (String value : arrayExampleValues(row.property())) {
                    lines.add(indent + "  " + value);
                }
                lines.add(indent + "]");
                return;
            }
            PropertyType propertyType = propertyType(row.property());
            if (propertyType != null && propertyType.getProperties() != null && !propertyType.getProperties().isEmpty()) {
                lines.add(indent + row.key() + ": {");
                propertyType.getProperties().entrySet().stream()
                        .sorted(Comparator
                                .comparing((Map.Entry<String, PropertyType.ComplexProperty> entry) -> entry.getValue().getDisplayOrder(), Comparator.nullsLast(Integer::compareTo))
                                .thenComparing(entry -> entry.getValue().getPropertyName(), Comparator.nullsLast(String::compareTo))
                                .thenComparing(Map.Entry::getKey))
                        .forEach(entry -> appendComplexExampleProperty(lines, indent + "  ", entry));
                lines.add(indent + "}");
                return;
            }
            if (propertyType != null && propertyType.isMultiLine()) {
                String language = propertyType.getLanguage() == null ? "" : propertyType.getLanguage().trim();
                lines.add(indent + row.key() + ": ```" + language);
                lines.add(indent + "  " + exampleValue(row.property()));
                lines.add(indent + "```");
                return;
            }
            lines.add(indent + row.key() + ": " + exampleValue(row.property()));
        }

        private void appendComplexExampleProperty(List<String> lines, String indent, Map.Entry<String, PropertyType.ComplexProperty> entry) {
            PropertyType.ComplexProperty property = entry.getValue();
            String propertyName = property.getPropertyName() == null ? entry.getKey() : property.getPropertyName();
            String dataType = property.getExpression() == null
                    ? ""
                    : String.valueOf(property.getExpression().getDataType()).toLowerCase(Locale.ROOT);
            if ("array".equals(dataType)) {
                lines.add(indent + propertyName + ": [");
                lines.add(indent + "  value");
                lines.add(indent + "  value");
                lines.add(indent + "]");
                return;
            }
            lines.add(indent + propertyName + ": " + complexExampleValue(property, dataType));
        }

        private String complexExampleValue(PropertyType.ComplexProperty property, String dataType) {
            if ("number".equals(dataType) || "integer".equals(dataType)) {
                return property.getDefaultValue() == null ? "42" : property.getDefaultValue();
            }
            if ("boolean".equals(dataType)) {
                if ("Y".equals(property.getDefaultValue())) {
                    return "true";
                }
                return "false";
            }
            return property.getDefaultValue() == null ? "value" : dslString(property.getDefaultValue());
        }

        private List<String> arrayExampleValues(ComponentApiDoc.PropertyApiDoc property) {
            if (property.staticLovValues().size() > 1) {
                return property.staticLovValues().stream()
                        .limit(2)
                        .map(ComponentApiDoc.LovValueApiDoc::name)
                        .map(this::dslString)
                        .toList();
            }
            String value = exampleValue(property);
            return List.of(value, value);
        }

        private PropertyType propertyType(ComponentApiDoc.PropertyApiDoc property) {
            Property metadataProperty = metadataProperty(property.propertyId());
            return metadataProperty == null || metametadata.getPropertyTypes() == null
                    ? null
                    : metametadata.getPropertyTypes().get(metadataProperty.getType());
        }

        private String exampleValue(ComponentApiDoc.PropertyApiDoc property) {
            if (!property.staticLovValues().isEmpty()) {
                return dslString(property.staticLovValues().get(0).name());
            }
            if (property.referenceComponentName() != null) {
                return "@component";
            }
            if ("boolean".equals(String.valueOf(property.dataType()).toLowerCase(Locale.ROOT))) {
                return "false";
            }
            if ("integer".equals(String.valueOf(property.dataType()).toLowerCase(Locale.ROOT))
                    || "number".equals(String.valueOf(property.dataType()).toLowerCase(Locale.ROOT))) {
                return "42";
            }
            return "value";
        }

        private String dslString(String value) {
            if (value == null || value.isBlank()) {
                return "value";
            }
            return value.matches("[A-Za-z_][A-Za-z0-9_./:-]*")
                    ? value
                    : "\"" + value.replace("\"", "\\\"") + "\"";
        }

        private String requiredState(List<ComponentApiDoc.PropertyApiDoc> variants) {
            boolean required = variants.stream().anyMatch(ComponentApiDoc.PropertyApiDoc::required);
            boolean optional = variants.stream().anyMatch(property -> !property.required());
            if (required && optional) {
                return "Depends";
            }
            return required ? "Yes" : "No";
        }

        private String requiredHtml(String requiredState) {
            String cssClass = "Yes".equals(requiredState) ? "required" : "optional";
            return "<span class=\"" + cssClass + "\">" + APEXLangApiDocsHtml.escapeHtml(requiredState) + "</span>";
        }

        private Comparator<PropertyRow> propertyRowComparator() {
            return Comparator
                    .comparing((PropertyRow row) -> row.property().displayOrder(), Comparator.nullsLast(Integer::compareTo))
                    .thenComparing(PropertyRow::key, Comparator.nullsLast(String::compareTo));
        }

        private Comparator<ComponentApiDoc.PropertyApiDoc> propertyComparator() {
            return Comparator
                    .comparing(ComponentApiDoc.PropertyApiDoc::displayOrder, Comparator.nullsLast(Integer::compareTo))
                    .thenComparing(ComponentApiDoc.PropertyApiDoc::propertyName, Comparator.nullsLast(String::compareTo))
                    .thenComparing(ComponentApiDoc.PropertyApiDoc::propertyId, Comparator.nullsLast(String::compareTo));
        }

        private Comparator<String> groupComparator(Map<String, List<PropertyRow>> grouped) {
            return Comparator
                    .comparing((String groupName) -> grouped.getOrDefault(groupName, List.of()).stream()
                            .map(row -> row.property().displayOrder())
                            .filter(Objects::nonNull)
                            .min(Integer::compareTo)
                            .orElse(Integer.MAX_VALUE))
                    .thenComparing(groupName -> groupName, Comparator.nullsLast(String::compareTo));
        }

        private Comparator<String> componentComparator() {
            return Comparator
                    .comparing(this::componentName, Comparator.nullsLast(String::compareTo))
                    .thenComparing(id -> id, Comparator.nullsLast(String::compareTo));
        }

        private String componentName(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            return componentType == null || componentType.getName() == null
                    ? componentTypeId
                    : componentType.getName().getSingular();
        }

        private Map<String, String> publicKeysByComponentTypeId(List<String> componentTypeIds) {
            Map<String, Integer> countsByBaseKey = new HashMap<>();
            Map<String, String> keys = new LinkedHashMap<>();
            for (String componentTypeId : componentTypeIds) {
                String baseKey = slug(componentName(componentTypeId));
                int count = countsByBaseKey.merge(baseKey, 1, Integer::sum);
                keys.put(componentTypeId, count == 1 ? baseKey : baseKey + "-" + count);
            }
            return Collections.unmodifiableMap(new LinkedHashMap<>(keys));
        }

        private Map<PluginPageKey, String> publicKeysByPluginPageKey(Map<String, List<PluginPageKey>> pluginPageKeysByComponentTypeId) {
            Map<String, Integer> countsByBaseKey = new HashMap<>();
            publicKeysByComponentTypeId.values().forEach(key -> countsByBaseKey.merge(key, 1, Integer::sum));
            Map<PluginPageKey, String> keys = new LinkedHashMap<>();
            for (String componentTypeId : displayedComponentTypeIds) {
                for (PluginPageKey pluginPageKey : pluginPageKeysByComponentTypeId.getOrDefault(componentTypeId, List.of())) {
                    String baseKey = slug(componentName(pluginPageKey.componentTypeId()) + "-" + pluginPageKey.pluginName());
                    int count = countsByBaseKey.merge(baseKey, 1, Integer::sum);
                    keys.put(pluginPageKey, count == 1 ? baseKey : baseKey + "-" + count);
                }
            }
            return Collections.unmodifiableMap(new LinkedHashMap<>(keys));
        }

        private String componentKey(String componentTypeId) {
            return publicKeysByComponentTypeId.getOrDefault(componentTypeId, slug(componentName(componentTypeId)));
        }

        private String pluginPageKey(PluginPageKey pluginPageKey) {
            return publicKeysByPluginPageKey.getOrDefault(
                    pluginPageKey,
                    slug(componentName(pluginPageKey.componentTypeId()) + "-" + pluginPageKey.pluginName())
            );
        }

        private String componentPath(String componentTypeId) {
            return "components/" + componentKey(componentTypeId) + ".html";
        }

        private String pluginPagePath(PluginPageKey pluginPageKey) {
            return "components/" + pluginPageKey(pluginPageKey) + ".html";
        }

        private String componentShellHref(String componentTypeId) {
            return "?component=" + componentKey(componentTypeId);
        }

        private String pluginPageShellHref(PluginPageKey pluginPageKey) {
            return "?component=" + pluginPageKey(pluginPageKey);
        }

        private String componentParentShellHref(String componentTypeId) {
            return "../api-docs.html?component=" + componentKey(componentTypeId);
        }

        private String pluginPageParentShellHref(PluginPageKey pluginPageKey) {
            return "../api-docs.html?component=" + pluginPageKey(pluginPageKey);
        }

        private String componentAnchor(String componentTypeId) {
            return "comp-" + APEXLangApiDocsHtml.escapeAttr(componentKey(componentTypeId));
        }

        private String slug(String value) {
            String slug = (value == null ? "" : value)
                    .replaceAll("([a-z0-9])([A-Z])", "$1-$2")
                    .toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "-")
                    .replaceAll("(^-|-$)", "");
            return slug.isBlank() ? "component" : slug;
        }

        private record PluginPageKey(String componentTypeId, String pluginType, String pluginName) {
        }

        private boolean isOneToOneComponent(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            return componentType != null && componentType.getParent() != null && componentType.getParent().isOneToOneRelation();
        }

        private boolean isDirectPropertyGroup(String groupName) {
            return DIRECT_PROPERTY_GROUPS.contains(groupName);
        }

        private String defaultGroupName(String componentTypeId) {
            ComponentType componentType = componentTypes.get(componentTypeId);
            if (componentType != null && componentType.getDefaultGroupId() != null && metametadata.getGroups() != null) {
                Group group = metametadata.getGroups().get(componentType.getDefaultGroupId());
                if (group != null && group.getName() != null && !group.getName().isBlank()) {
                    return group.getName();
                }
            }
            return "general";
        }

        private String displayGroupName(String groupName) {
            return isDirectPropertyGroup(groupName) ? "direct properties" : groupName;
        }

        private String displayPropertyValue(ComponentApiDoc.PropertyApiDoc property, String value) {
            for (ComponentApiDoc.LovValueApiDoc lovValue : property.staticLovValues()) {
                if (value.equals(lovValue.returnValue())) {
                    return lovValue.name() == null ? value : lovValue.name();
                }
            }
            if ("boolean".equals(String.valueOf(property.dataType()).toLowerCase(Locale.ROOT))) {
                if ("Y".equals(value)) {
                    return "true";
                }
                if ("N".equals(value)) {
                    return "false";
                }
            }
            return value;
        }

        private Property metadataProperty(String propertyId) {
            return metametadata.getProperties() == null ? null : metametadata.getProperties().get(propertyId);
        }

        private String footer() {
            String buildId = metametadata.getBuildID();
            String apexRelease = buildId == null ? "unknown" : buildId.replaceFirst("\\+.*", "");
            String metadataBuild = buildId == null ? "" : ", Build " + APEXLangApiDocsHtml.escapeHtml(buildId);
            int currentYear = generatedAt.atZone(ZoneOffset.UTC).getYear();
            String copyrightYears = currentYear <= COPYRIGHT_START_YEAR
                    ? String.valueOf(COPYRIGHT_START_YEAR)
                    : COPYRIGHT_START_YEAR + ", " + currentYear;
            return """
                    <footer><!-- <p>Documentation generated on %s</p> --><p>Oracle APEX Release %s, APEXlang Reference%s</p><p>Copyright &copy; %s, Oracle and/or its affiliates. All rights reserved.</p></footer>""".formatted(
                    APEXLangApiDocsHtml.escapeHtml(DateTimeFormatter.RFC_1123_DATE_TIME.format(generatedAt.atZone(ZoneOffset.UTC))),
                    APEXLangApiDocsHtml.escapeHtml(apexRelease),
                    metadataBuild,
                    APEXLangApiDocsHtml.escapeHtml(copyrightYears)
            );
        }

        private String metadataVersion() {
            String buildId = metametadata.getBuildID();
            return buildId == null || buildId.isBlank() ? "unknown" : buildId;
        }

        private String apexVersion() {
            return APEXLangCompiler.getInstance().getVersion().replaceFirst("^(\\d+\\.\\d+).*", "$1");
        }
    }

    private static String htmlTable(List<String> headers, List<List<String>> rows) {
        StringBuilder html = new StringBuilder("<div class=\"table-scroll\"><table>\n<thead>\n<tr>\n");
        for (String header : headers) {
            html.append("<th>").append(header).append("</th>");
        }
        html.append("</tr>\n</thead>\n<tbody>\n");
        for (List<String> row : rows) {
            html.append("<tr>");
            for (String cell : row) {
                html.append("<td>").append(cell).append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</tbody>\n</table></div>");
        return html.toString();
    }

    private static String appliesWhenHtml(List<String> labels, String className) {
        List<String> uniqueLabels = labels.stream()
                .filter(label -> label != null && !label.isBlank())
                .distinct()
                .toList();
        if (uniqueLabels.isEmpty()) {
            return "";
        }
        return "<div class=\"" + escapeAttr(className) + "\"><span>Applies when</span>"
                + uniqueLabels.stream()
                        .map(label -> "<code>" + escapeHtml(label) + "</code>")
                        .collect(Collectors.joining())
                + "</div>";
    }

    private static String codeBlock(String source) {
        return "<div class=\"code-panel\"><div class=\"code-panel-toolbar\"><button type=\"button\" class=\"copy-code\">Copy</button></div>"
                + "<pre><code class=\"code-block-content language-typescript\">" + escapeHtml(source) + "</code></pre></div>";
    }

    private static String escapeHtml(Object value) {
        return String.valueOf(value == null ? "" : value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeAttr(Object value) {
        return escapeHtml(value);
    }

    private static String sanitizeHelpHtml(String html) {
        return (html == null ? "" : html)
                .replaceAll("(?is)<\\s*(script|style|iframe|object|embed|svg|math)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>", "")
                .replaceAll("(?s)<!--[\\s\\S]*?-->", "");
    }

    private static String styles() {
        return """
        <style>
            :root {
                --oracle-red: #c74634;
                --oracle-red-dark: #8b2f25;
                --text: #161513;
                --text-muted: #5f5b57;
                --border: #d9d5cf;
                --surface: #ffffff;
                --surface-soft: #f7f6f2;
                --surface-alt: #f1efeb;
                --code-bg: #f6f5f2;
                --code-border: #e5e1db;
                --nav-width: 320px;
                --header-height: 64px;
            }
            * { box-sizing: border-box; }
            html { scroll-behavior: auto; }
            body {
                font-family: Arial, Helvetica, sans-serif;
                line-height: 1.5;
                color: var(--text);
                margin: 0;
                padding: 0;
                background: var(--surface);
                min-height: 100vh;
            }
            a { color: var(--oracle-red-dark); text-decoration-thickness: 1px; text-underline-offset: 0.16em; }
            a:hover { color: var(--oracle-red); }
            .site-header {
                min-height: var(--header-height);
                padding: 14px 48px;
                background: var(--surface);
                border-bottom: 1px solid var(--border);
                display: flex;
                align-items: center;
                justify-content: space-between;
                gap: 20px;
                position: sticky;
                top: 0;
                z-index: 20;
            }
            .site-kicker {
                color: var(--oracle-red);
                font-size: 0.78rem;
                font-weight: 700;
                letter-spacing: 0;
                text-transform: uppercase;
            }
            .site-subtitle { color: var(--text-muted); margin: 0; max-width: 560px; font-size: 0.95rem; }
            .site-version {
                color: var(--text-muted);
                font-size: 0.82rem;
                white-space: nowrap;
            }
            .site-actions { display: flex; align-items: center; gap: 16px; margin-left: auto; }
            .download-link {
                display: inline-flex;
                align-items: center;
                justify-content: center;
                min-height: 36px;
                padding: 7px 13px;
                border: 1px solid var(--oracle-red-dark);
                background: var(--oracle-red-dark);
                color: #fff;
                text-decoration: none;
                font-size: 0.9rem;
                font-weight: 700;
                white-space: nowrap;
            }
            .download-link:hover, .download-link:focus { background: var(--oracle-red); border-color: var(--oracle-red); color: #fff; }
            .page-shell { display: flex; min-height: calc(100vh - var(--header-height)); }
            .sidebar {
                width: var(--nav-width);
                background: var(--surface-soft);
                color: var(--text);
                padding: 24px 22px;
                border-right: 1px solid var(--border);
                overflow-y: auto;
                position: sticky;
                height: calc(100vh - var(--header-height));
                top: var(--header-height);
                flex: 0 0 var(--nav-width);
            }
            .sidebar h2 {
                margin-top: 0;
                margin-bottom: 16px;
                font-size: 1.05rem;
                color: var(--text);
                font-weight: 700;
                border-bottom: 1px solid var(--border);
                padding-bottom: 12px;
            }
            .search-input {
                width: 100%;
                padding: 9px 10px;
                margin-bottom: 20px;
                border: 1px solid var(--border);
                border-radius: 2px;
                background: var(--surface);
                color: var(--text);
                font-size: 14px;
            }
            .component-list { list-style: none; padding: 0; margin: 0; }
            .component-list li { margin: 2px 0; }
            .component-list a {
                color: var(--text);
                text-decoration: none;
                display: block;
                padding: 5px 8px;
                border-left: 3px solid transparent;
            }
            .component-list a:hover { background: var(--surface-alt); border-left-color: var(--oracle-red); }
            .component-list a.active { background: var(--surface); border-left-color: var(--oracle-red); color: var(--oracle-red-dark); font-weight: 700; }
            .nav-title { display: block; }
            .nav-variant { color: var(--text-muted); font-size: 0.86rem; font-style: italic; font-weight: 400; }
            .nav-group-label { display: block; padding: 5px 8px; color: var(--text); font-weight: 700; }
            .component-list ul { list-style: none; margin: 2px 0 4px 12px; padding-left: 10px; border-left: 1px solid var(--border); }
            .main-content { flex: 1; padding: 0 48px 48px; min-width: 0; }
            .content-header { padding: 34px 0 24px; margin-bottom: 20px; border-bottom: 1px solid var(--border); }
            .eyebrow { color: var(--oracle-red); font-size: 0.78rem; font-weight: 700; letter-spacing: 0; margin-bottom: 8px; text-transform: uppercase; }
            h1 { margin: 0; font-size: 2.15rem; line-height: 1.15; font-weight: 700; }
            .subtitle { max-width: 720px; color: var(--text-muted); margin: 12px 0 0; font-size: 1rem; }
            h2 { color: var(--text); border-bottom: 1px solid var(--border); padding-bottom: 0.55rem; margin-top: 2.4rem; font-size: 1.75rem; }
            h3 { color: var(--text); margin: 0 0 0.8rem; font-size: 1.34rem; scroll-margin-top: 70px; }
            h4 { color: var(--text); margin: 1.4rem 0 0.65rem; font-size: 1.02rem; }
            .component { padding: 22px 0 30px; border-bottom: 1px solid var(--border); }
            .component-meta { color: var(--text-muted); margin: 0.5rem 0; }
            .component-meta strong { color: var(--text); }
            .applicability, .source-applicability {
                display: flex;
                flex-wrap: wrap;
                align-items: center;
                gap: 6px;
                margin: 0.45rem 0;
                color: var(--text-muted);
                font-size: 0.86rem;
            }
            .source-applicability { margin: 0.55rem 0 0; font-size: 0.8rem; align-items: flex-start; }
            .applicability span, .source-applicability span { color: var(--text-muted); font-weight: 700; }
            .applicability code, .source-applicability code, .valid-values code {
                display: inline-flex;
                align-items: center;
                padding: 2px 7px;
                border: 1px solid var(--border);
                background: var(--surface-soft);
                color: var(--text);
                white-space: normal;
            }
            .child-link { display: inline-flex; align-items: baseline; gap: 5px; flex-wrap: wrap; }
            .child-context { color: var(--text-muted); font-size: 0.82rem; }
            .tag-list { display: flex; flex-wrap: wrap; gap: 8px; margin: 10px 0 16px; padding: 0; list-style: none; }
            .tag-list li {
                display: inline-flex;
                align-items: center;
                min-height: 24px;
                padding: 2px 8px;
                background: var(--surface-soft);
                border: 1px solid var(--border);
                color: var(--text);
                font-size: 0.88rem;
            }
            .properties { margin-top: 14px; border: 1px solid var(--border); background: var(--surface); overflow: hidden; }
            .direct-properties { margin: 0.4rem 0 1.25rem; }
            .table-scroll { overflow-x: auto; }
            table { width: 100%; border-collapse: collapse; margin: 0; }
            th, td { padding: 0.72rem 0.85rem; text-align: left; border-top: 1px solid var(--border); vertical-align: top; }
            th { background-color: var(--surface-soft); font-weight: 700; color: var(--text); }
            th:first-child, td:first-child { width: 22%; min-width: 180px; }
            th:nth-child(2), td:nth-child(2) { width: 130px; }
            th:nth-child(3), td:nth-child(3) { width: 104px; }
            th:nth-child(4), td:nth-child(4) { width: 140px; }
            td { overflow-wrap: anywhere; }
            .required, .optional {
                display: inline-flex;
                align-items: center;
                min-height: 22px;
                padding: 1px 8px;
                border: 1px solid;
                font-size: 0.82rem;
                font-weight: 700;
            }
            .required { color: var(--oracle-red-dark); background: #fbefec; border-color: #e2b7ae; }
            .optional { color: #4f4a45; background: var(--surface-soft); border-color: var(--border); }
            code { padding: 0.12rem 0.32rem; background: var(--code-bg); border: 1px solid var(--code-border); border-radius: 2px; font-family: Consolas, 'Liberation Mono', Menlo, monospace; font-size: 0.94em; }
            .code-panel { margin: 1rem 0; border: 1px solid #d8d3cb; background: #fbfaf8; }
            .code-panel-toolbar { display: flex; justify-content: flex-end; min-height: 32px; padding: 6px 10px 4px; border-bottom: 1px solid #e5e1db; background: #f5f3ef; }
            .copy-code { border: 0; padding: 0; background: transparent; color: var(--oracle-red-dark); font: inherit; font-size: 0.82rem; line-height: 1.3; text-decoration: underline; cursor: pointer; }
            .code-panel pre { margin: 0; padding: 1rem; background: #fff; color: #1f1f1f; overflow-x: auto; border: 0; border-radius: 0; }
            .code-panel pre code { background: transparent; border: 0; padding: 0; color: inherit; white-space: pre; display: block; }
            details { margin: 1rem 0; }
            summary { cursor: pointer; font-weight: 700; padding: 0.75rem 0.85rem; background: var(--surface-soft); border-bottom: 1px solid transparent; }
            details[open] summary { border-bottom-color: var(--border); }
            .help-text { margin-top: 0.5rem; font-size: 0.9rem; color: var(--text-muted); }
            .valid-values { margin-top: 0.55rem; display: flex; flex-wrap: wrap; gap: 6px; align-items: center; color: var(--text-muted); font-size: 0.86rem; }
            .valid-values strong { color: var(--text); }
            .component-frame {
                display: block;
                width: 100%;
                min-height: calc(100vh - 210px);
                border: 0;
                background: var(--surface);
                overflow: hidden;
            }
            .component-page-body {
                min-height: 0;
            }
            .component-page-main {
                padding: 0 0 32px;
            }
            .component-page-main .component {
                border-bottom: 0;
            }
            .component-page-main h2 {
                display: none;
            }
            footer { margin-top: 36px; padding-top: 18px; border-top: 1px solid var(--border); color: var(--text-muted); font-size: 0.88rem; line-height: 1.55; }
            footer p { margin: 0 0 0.35rem; }
            @media (max-width: 900px) {
                .site-header { position: relative; min-height: 0; padding: 18px 22px; display: block; }
                .site-actions { align-items: flex-start; flex-direction: column; gap: 10px; margin-left: 0; margin-top: 8px; }
                .page-shell { display: block; }
                .sidebar { position: relative; width: 100%; height: auto; top: 0; max-height: 42vh; border-right: 0; border-bottom: 1px solid var(--border); }
                .main-content { padding: 0 22px 32px; }
                .component-frame { min-height: 70vh; }
                h1 { font-size: 1.9rem; }
            }
        </style>
        """;
    }

    private static String scripts() {
        return """
        <script>
            const searchInput = document.querySelector('.search-input');
            const componentList = document.querySelector('.component-list');
            const componentFrame = document.querySelector('#component-frame');
            const componentLinks = Array.from(document.querySelectorAll('.component-list a[data-component-key]'));

            const resizeComponentFrame = height => {
                if (!componentFrame) return;
                const measuredHeight = Number(height);
                if (!Number.isFinite(measuredHeight) || measuredHeight <= 0) return;
                componentFrame.style.height = `${Math.ceil(measuredHeight)}px`;
            };

            const measureComponentFrame = () => {
                if (!componentFrame) return;
                try {
                    const doc = componentFrame.contentDocument || componentFrame.contentWindow.document;
                    if (!doc) return;
                    const body = doc.body;
                    const root = doc.documentElement;
                    resizeComponentFrame(Math.max(
                        body ? body.scrollHeight : 0,
                        body ? body.offsetHeight : 0,
                        root ? root.scrollHeight : 0,
                        root ? root.offsetHeight : 0
                    ));
                } catch (err) {
                    // Cross-origin frames are not expected for generated docs, but ignore if present.
                }
            };

            const setActiveLink = componentKey => {
                componentLinks.forEach(link => {
                    link.classList.toggle('active', link.dataset.componentKey === componentKey);
                });
            };

            const loadComponent = (componentKey, updateUrl = true) => {
                if (!componentFrame || !componentLinks.length) return;
                const link = componentLinks.find(candidate => candidate.dataset.componentKey === componentKey)
                    || componentLinks[0];
                if (!link) return;
                componentFrame.style.height = '0px';
                componentFrame.src = link.dataset.componentSrc;
                componentFrame.title = link.dataset.componentTitle
                    ? `${link.dataset.componentTitle} component documentation`
                    : 'APEXLang component documentation';
                setActiveLink(link.dataset.componentKey);
                if (updateUrl) {
                    const url = new URL(window.location.href);
                    url.searchParams.set('component', link.dataset.componentKey);
                    window.history.replaceState({ component: link.dataset.componentKey }, '', url);
                }
            };

            if (searchInput && componentList) {
                searchInput.addEventListener('input', function() {
                    const query = this.value.toLowerCase();
                    const matchItem = item => {
                        const text = (item.textContent + ' ' + (item.dataset.search || '')).toLowerCase();
                        const ownMatch = !query || text.includes(query);
                        const childMatches = Array.from(item.children)
                            .filter(child => child.tagName === 'UL')
                            .flatMap(child => Array.from(child.children))
                            .map(matchItem)
                            .some(Boolean);
                        item.style.display = ownMatch || childMatches ? '' : 'none';
                        return ownMatch || childMatches;
                    };
                    Array.from(componentList.children).forEach(item => matchItem(item));
                });
            }

            if (componentFrame && componentLinks.length) {
                componentFrame.addEventListener('load', () => {
                    measureComponentFrame();
                    window.setTimeout(measureComponentFrame, 50);
                });
                window.addEventListener('message', event => {
                    if (event.source !== componentFrame.contentWindow) return;
                    if (!event.data || event.data.type !== 'apexlang-component-height') return;
                    resizeComponentFrame(event.data.height);
                });
                componentLinks.forEach(link => {
                    link.addEventListener('click', event => {
                        event.preventDefault();
                        loadComponent(link.dataset.componentKey);
                    });
                });
                const selectedComponent = new URLSearchParams(window.location.search).get('component');
                loadComponent(selectedComponent, !selectedComponent);
                window.addEventListener('popstate', () => {
                    loadComponent(new URLSearchParams(window.location.search).get('component'), false);
                });
            }

            if (window.parent && window.parent !== window) {
                const notifyParentOfHeight = () => {
                    const body = document.body;
                    const root = document.documentElement;
                    window.parent.postMessage({
                        type: 'apexlang-component-height',
                        height: Math.max(
                            body ? body.scrollHeight : 0,
                            body ? body.offsetHeight : 0,
                            root ? root.scrollHeight : 0,
                            root ? root.offsetHeight : 0
                        )
                    }, '*');
                };
                window.addEventListener('load', notifyParentOfHeight);
                window.addEventListener('resize', notifyParentOfHeight);
                document.addEventListener('toggle', notifyParentOfHeight, true);
                if ('ResizeObserver' in window && document.body) {
                    new ResizeObserver(notifyParentOfHeight).observe(document.body);
                }
                notifyParentOfHeight();
            }

            document.querySelectorAll('.copy-code').forEach(button => {
                button.addEventListener('click', async () => {
                    const panel = button.closest('.code-panel');
                    const pre = panel ? panel.querySelector('pre') : null;
                    if (!pre) return;
                    const originalText = button.textContent;
                    try {
                        await navigator.clipboard.writeText(pre.innerText.trimEnd());
                        button.textContent = 'Copied';
                        window.setTimeout(() => button.textContent = originalText, 1600);
                    } catch (err) {
                        button.textContent = 'Copy failed';
                        window.setTimeout(() => button.textContent = originalText, 1600);
                    }
                });
            });
        </script>
        """;
    }
}
