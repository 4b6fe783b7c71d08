/*
 * Compiles one in-memory application once into a shared static result and checks the components it
 * produces. The application has three sources: the app, a theme and one page. The checks cover
 * parent and child links, source file and character range, bind variables, parameter values, and
 * the PL/SQL each component generates. The component helper looks each one up by type id and
 * external identifier, so every assertion works on the same compiled objects, and assertSame can
 * compare parents.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The compiled components of getComponentsParameters(): tree, identifiers and PL/SQL text. */
class CompiledComponentsTest {

  /**
   * The expected range offsets are computed from this text with indexOf, so editing it moves those
   * expectations with it.
   */
  private static final String PAGE = """
      page 1 (
        name: Home
        region facets (
          name: Facets
          type: facetedSearch
          source {
            filteredRegion: @results
          }
          appearance {
            template: @/card
          }
        )
        region results (
          name: "It's results"
          type: staticContent
        )
      )
      """;

  private static final APEXLangCompilationResult RESULT = APEXLangCompiler.getInstance().compile(Map.of(
      "application.apx", new APEXAppFile("app SAMPLE (\n  name: Sample\n  alias: SAMPLE\n  appearance {\n    theme: @42\n  }\n)\n"),
      "shared-components/themes/42/theme.apx", new APEXAppFile("theme 42 (\n  name: Standard\n  centralThemeApp: 4242\n)\n"),
      "pages/p1.apx", new APEXAppFile(PAGE)));

  /**
   * Returns the first compiled component with the given type id and external identifier, or throws
   * NoSuchElementException, which fails the calling test. equals is called on the argument, so a
   * component with a null identifier is skipped rather than throwing.
   */
  private static Component component(String typeId, String externalId) {
    return RESULT.getComponentsParameters().stream()
        .filter(c -> c.getTypeId().equals(typeId) && externalId.equals(c.getExternalIdentifier()))
        .findFirst().orElseThrow();
  }

  @Test
  void compiledComponentsGiveTheirTreeIdentifiersAndPlSql() {
    assertEquals(0, RESULT.getErrors().length);
    Component page = component("5100", "1");
    Component facets = component("5110", "facets");

    assertSame(component("1000", "SAMPLE"), page.getParent());
    assertSame(page, facets.getParent());
    assertEquals(Set.of(facets, component("5110", "results")), Set.copyOf(page.getChildrenList()));
    assertEquals("pages/p1.apx", facets.getFilename());
    // The range runs from the region keyword to the region's own closing parenthesis, just before
    // the next region.
    assertEquals(PAGE.indexOf("region facets"), facets.getRange().getStart());
    assertEquals(PAGE.indexOf(")\n  region results") , facets.getRange().getEnd());
    // Bind variable values come back as SQL literals, here a quoted string.
    assertEquals(Map.of("region_static_id", "'facets'"), facets.readBindVariables());
    assertEquals("Facets", facets.getParameters().get("1002").getValue());

    // The @results reference becomes a region_ref call, and @/card becomes a template_ref carrying
    // the theme's central app id 4242.
    assertEquals("""
        apexlang_imp.create_region(
        p_page_id => '1',\s
        p_static_id => 'facets',\s
        p_name => 'Facets',\s
        p_type => 'NATIVE_FACETED_SEARCH',\s
        p_template => apexlang_imp.template_ref(p_central_theme_app_id => 4242, p_name => 'card'),\s
        p_sequence => 10,\s
        p_attributes => apexlang_imp.attributes(
        p_attribute_01 => apexlang_imp.region_ref(p_page_id => '1', p_static_id => 'results'),\s
        p_attribute_02 => 'Y'));

        """, facets.generatePlSQLCode("42", null));
    assertEquals("apexlang_imp.load_page(p_page_id => 1);\n", page.generateLoadComponentCode("42", null, "5100", "5101"));
  }

  @Test
  void plSqlTakesParentBindVariablesAndQuotesValues() {
    assertEquals("""
        apexlang_imp.create_theme(p_app_id => 'SAMPLE',\s
        p_number => 42,\s
        p_name => 'Standard',\s
        p_central_theme_app_id => 4242);

        """, component("4000", "42").generatePlSQLCode("42", null));
    String results = component("5110", "results").generatePlSQLCode("42", null);
    // The single quote in the name is doubled inside the SQL literal.
    assertTrue(results.contains("p_name => 'It''s results'"), results);
    // With no attributes, the call ends right after the sequence.
    assertTrue(results.endsWith("p_sequence => 10);\n\n"), results);
    // no load expression for the type; a bind variable without its property
    assertNull(component("5110", "results").generateLoadComponentCode("42", null, "5100", "5101"));
    // A component created empty still lists its bind variable, with the literal null as its value.
    assertEquals(Map.of("region_static_id", "null"),
        APEXLangApiDocs.createEmptyComponent(APEXLangCompiler.getInstance(), "5110", null).readBindVariables());
  }
}
