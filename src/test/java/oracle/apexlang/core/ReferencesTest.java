/*
 * Compiles a three-file application and queries which names a reference property of a component
 * may take, and where the component behind one name is defined. Both calls take the property id,
 * the component and the APEXLangCompilerContext filled by compile or by getCompilerContext. The
 * tests cover a same-page reference, a central-theme reference, an app-level one, a workspace one
 * and the cases that give an empty list or null. The last test shows that getCompilerContext
 * builds the reference data without a compile result, and finds plug-ins only when a plug-in file
 * is present.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** getAvailableReferences / getReferenceLocation: what a reference property may name, and where that is. */
class ReferencesTest {

  private static final String PAGE_FILE = "pages/p1.apx";
  private static final String THEME_FILE = "shared-components/themes/42/theme.apx";

  private static final Map<String, APEXAppFile> FILES = Map.of(
      "application.apx", new APEXAppFile("""
          app SAMPLE (
            name: Sample
            alias: SAMPLE
            appearance {
              theme: @42
            }
          )
          """),
      THEME_FILE, new APEXAppFile("""
          theme 42 (
            name: "Standard Theme"
            centralThemeApp: 4242
          )
          """),
      PAGE_FILE, new APEXAppFile("""
          page 1 (
            name: Home
            region facets (
              name: Facets
              type: facetedSearch
              source {
                filteredRegion: @results
              }
            )

            region results (
              name: Results
              type: staticContent
            )
          )
          """));

  private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();

  /**
   * Calling equals on externalId tolerates components whose external identifier is null;
   * orElseThrow fails the test if no component matches.
   */
  private static Component component(APEXLangCompilationResult result, String typeId, String externalId) {
    return result.getComponentsParameters().stream()
        .filter(c -> c.getTypeId().equals(typeId) && externalId.equals(c.getExternalIdentifier()))
        .findFirst().orElseThrow();
  }

  @Test
  void listsTheComponentsAReferencePropertyMayNameAndLocatesOne() {
    APEXLangCompilerContext context = new APEXLangCompilerContext();
    // The same context is given to compile and then to each reference query, which reads what
    // compile left in it.
    APEXLangCompilationResult result = compiler.compile(FILES, null, context);
    assertEquals(0, result.getErrors().length);
    Component facets = component(result, "5110", "facets");

    // layout.parentRegion (5118): the regions of the same page
    assertEquals(List.of("@facets", "@results"), compiler.getAvailableReferences("5118", facets, context));
    Location location = compiler.getReferenceLocation("5118", facets, context, "@results");
    assertEquals(PAGE_FILE, location.getFilePath());
    assertEquals(new Position(11, 2), location.getPostion());
    assertSame(component(result, "5110", "results"), location.getComponent());
    // A component of this application has no central theme app id.
    assertNull(location.getCentralThemeAppId());
  }

  @Test
  void scopesDecideWhereReferencesComeFrom() {
    APEXLangCompilerContext context = new APEXLangCompilerContext();
    APEXLangCompilationResult result = compiler.compile(FILES, null, context);
    Component facets = component(result, "5110", "facets");
    Component app = component(result, "1000", "SAMPLE");

    // THEME scope: the templates of the central theme the current theme is based on
    assertEquals(List.of("@/card", "@/standard"), compiler.getAvailableReferences("5114", facets, context));
    // The "@/" prefix marks a template of the central theme; its location reports the theme file
    // and the app id 4242 taken from centralThemeApp.
    Location card = compiler.getReferenceLocation("5114", facets, context, "@/card");
    assertEquals(THEME_FILE, card.getFilePath());
    assertEquals("4242", card.getCentralThemeAppId());
    assertEquals(new Position(17, 2), card.getPostion());
    // a scope component type (the app): the app's own themes
    assertEquals(List.of("@42"), compiler.getAvailableReferences("1006", app, context));
    // WORKSPACE scope: the apps of the workspace
    assertTrue(compiler.getAvailableReferences("1012", app, context).contains("@SAMPLE"));

    // not a reference property, not a property of the type, or no such name
    assertEquals(List.of(), compiler.getAvailableReferences("1002", facets, context));
    assertEquals(List.of(), compiler.getAvailableReferences("1006", facets, context));
    // An unknown name, or a property the component's type does not have, gives null rather than a
    // location.
    assertNull(compiler.getReferenceLocation("5118", facets, context, "@nowhere"));
    assertNull(compiler.getReferenceLocation("1006", facets, context, "@42"));
  }

  @Test
  void compilerContextOfAFileMapHoldsTheReferenceMap() {
    // getCompilerContext fills the context without a compile result, yet components can be looked
    // up by type id and external id.
    APEXLangCompilerContext context = compiler.getCompilerContext(FILES);
    assertNull(context.getCompilationResult());
    Component app = context.getComponentsFromWorkspace("1000").get("SAMPLE");

    assertEquals(List.of("@42"), compiler.getAvailableReferences("1006", app, context));
    Location theme = compiler.getReferenceLocation("1006", app, context, "@42");
    assertEquals(THEME_FILE, theme.getFilePath());
    assertEquals(new Position(1, 0), theme.getPostion());

    // only a file map with plug-in files is compiled for its plug-ins
    assertTrue(context.getPluginSet().isEmpty());
    Map<String, APEXAppFile> withPlugin = new HashMap<>(FILES);
    withPlugin.put("shared-components/plugins/region/banner/plugin.apx", new APEXAppFile("""
        plugin banner (
          name: Banner
          internalName: BANNER
          type: region
        )
        """));
    // The plug-in appears under type id 1100 with its source name as external identifier.
    assertTrue(compiler.getCompilerContext(withPlugin).getPluginSet().stream()
        .anyMatch(c -> c.getTypeId().equals("1100") && "banner".equals(c.getExternalIdentifier())));
  }
}
