package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import oracle.apexlang.core.APEXLangApiDocsHtml.GenerateHtmlRequest;
import oracle.apexlang.core.APEXLangApiDocsHtml.GeneratedHtmlSite;

import org.junit.jupiter.api.Test;

/** The static HTML reference site of the bundled model. */
class ApiDocsHtmlTest {

  private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();

  private GenerateHtmlRequest request(String generatedAt) {
    return new GenerateHtmlRequest(compiler, new APEXLangCompilerContext(), "1.2.3", Instant.parse(generatedAt));
  }

  /**
   * Each fragment is checked on its own and serves as the failure message, so the one that is
   * missing gets named.
   */
  private static void assertContains(String html, String... parts) {
    for (String part : parts) {
      assertTrue(html.contains(part), part);
    }
  }

  @Test
  void generatesTheIndexAndOnePagePerComponentType() {
    GeneratedHtmlSite site = APEXLangApiDocsHtml.generateSite(request("2030-01-02T03:04:05Z"));

    // the component tree order: each type followed by its plug-in variants and its children
    List<String> pages = List.of("app", "file", "page", "region", "region-faceted-search", "region-static-content",
        "plugin", "attribute", "theme", "global-template-option", "template", "slot", "template-option");
    // List.copyOf keeps the iteration order of componentPages, so this checks that the pages come
    // in exactly this order, not only that they exist.
    assertEquals(pages.stream().map(key -> "components/" + key + ".html").toList(), List.copyOf(site.componentPages().keySet()));
    for (String key : pages) {
      // Each index link carries the key twice, as a query parameter and as a data attribute, plus
      // the relative source of the page that the component frame loads.
      assertContains(site.indexHtml(), "<a href=\"?component=" + key + "\" data-component-key=\"" + key
          + "\" data-component-src=\"components/" + key + ".html\"");
    }
    assertContains(site.indexHtml(), "version: 24.2.0", "href=\"apexlang.ebnf\"", "id=\"component-frame\"",
        "Copyright &copy; 2025, 2030,");
    // generateHtml must return exactly the index that generateSite built for an equal request.
    assertEquals(site.indexHtml(), APEXLangApiDocsHtml.generateHtml(request("2030-01-02T03:04:05Z")));

    // The page type's page links its parent and children back through ../api-docs.html with target
    // _parent, shows a required boolean with default true, the condition on that boolean, and the
    // two allowed modes.
    assertContains(site.componentPages().get("components/page.html"),
        "<h3 id=\"comp-page\"><code>page</code></h3>",
        "<strong>Parent:</strong> <a href=\"../api-docs.html?component=app\"",
        "<a href=\"../api-docs.html?component=region\" target=\"_parent\"><code>region</code></a>",
        "<strong>Direct Properties:</strong>",
        "<tr><td><code>id</code></td><td><code>integer</code></td><td><span class=\"required\">Yes</span>",
        "<li>appearance</li><li>settings</li>",
        "<td><code>requiresAuthentication</code></td><td><code>boolean</code></td><td><span class=\"required\">Yes</span></td><td><code>true</code></td>",
        "<span>Applies when</span><code>requiresAuthentication = true</code>",
        "<strong>Valid values:</strong> <code>normal</code> <code>modal</code>");
  }

  @Test
  void pluginVariantPagesDocumentTheirOwnAttributes() {
    GeneratedHtmlSite site = APEXLangApiDocsHtml.generateSite(request("2025-06-01T00:00:00Z"));

    assertContains(site.componentPages().get("components/region.html"), "<strong>Plug-in Variants:</strong>",
        "region-faceted-search", "region-static-content");
    String facetedSearch = site.componentPages().get("components/region-faceted-search.html");
    assertContains(facetedSearch, "<code>region (facetedSearch)</code>", "<code>type = facetedSearch</code>",
        "<td><code>filteredRegion</code></td><td><code>reference</code></td><td><span class=\"required\">Yes</span>",
        "<td><code>showCounts</code></td><td><code>boolean</code></td><td><span class=\"required\">Yes</span></td><td><code>true</code></td>");
    // A variant page lists only its own plug-in's attributes: html appears only under static
    // content, and filteredRegion appears only under faceted search.
    assertFalse(facetedSearch.contains("<code>html</code>"));
    String staticContent = site.componentPages().get("components/region-static-content.html");
    assertContains(staticContent, "<td><code>html</code></td>");
    assertFalse(staticContent.contains("filteredRegion"));
    // a site generated in the first year names that year alone
    assertContains(site.indexHtml(), "Copyright &copy; 2025,");
    // Rules out a year range whose start and end are the same year.
    assertFalse(site.indexHtml().contains("2025, 2025"));
  }
}
