/*
 * Compiles an app file and a page file into a fresh context, with chosen file paths tracked, and
 * then asks getSuggestions for a file and character offset. The results are flattened into strings
 * of the form TYPE:value. With the page tracked, suggestions come from what the compile recorded:
 * missing properties, groups, child components, static and plug-in values and reference names.
 * Syntax errors carry their own suggestions near their position. Untracked files get suggestions
 * derived from the cursor's group and property type. Unknown files or offsets give null.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Editor completion: getSuggestions after a compile with tracked file paths. */
class SuggestionsTest {

  private static final String PAGE_FILE = "pages/p1.apx";

  /**
   * type: standrd is not a valid value, which gives the LOV_NOT_FOUND error used by one test; the
   * first test replaces it to compile cleanly.
   */
  private static final String APP = """
      app SAMPLE (
        name: Sample
        alias: SAMPLE
        type: standrd
        settings {
          session: {
            timeout: 10
          }
        }
      )
      """;

  private static final String PAGE = """
      page 1 (
        name: Home
        settings {
          requiresAuthentication: true
          mode: normal
        }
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
      """;

  private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();

  private APEXLangCompilerContext compile(Set<String> tracked, String app, String page) {
    return compile(compiler, tracked, app, page);
  }

  /**
   * The tracked paths are set before compile, which records suggestions only for those files;
   * taking the compiler as an argument lets a compiler built on a changed model be used.
   */
  private static APEXLangCompilerContext compile(APEXLangCompiler compiler, Set<String> tracked, String app, String page) {
    Map<String, APEXAppFile> files = new HashMap<>();
    files.put("application.apx", new APEXAppFile(app));
    files.put(PAGE_FILE, new APEXAppFile(page));
    APEXLangCompilerContext context = new APEXLangCompilerContext();
    context.setTrackedFilePaths(tracked);
    compiler.compile(files, null, context);
    return context;
  }

  private List<String> suggest(APEXLangCompilerContext context, String file, int offset) {
    List<APEXLangSuggestion> suggestions = compiler.getSuggestions(context, file, offset);
    // null is passed through, so an unknown place stays distinct from an empty list.
    return suggestions == null ? null : flat(suggestions);
  }

  /** "TYPE:value", children in brackets, e.g. "COMPONENT:region[PROPERTY_IN_CURRENT_GROUP:name]". */
  private static List<String> flat(List<APEXLangSuggestion> suggestions) {
    return suggestions.stream()
        .map(s -> s.getType() + ":" + s.getValue()
            + (s.getChildren().isEmpty() ? "" : flat(s.getChildren()).toString()))
        .toList();
  }

  private static Set<String> values(List<String> flat) {
    // Only the text after the first colon is kept, so a nested entry keeps its bracketed children
    // inside the value.
    return flat.stream().map(s -> s.substring(s.indexOf(':') + 1)).collect(Collectors.toSet());
  }

  private static int after(String text, String marker) {
    // The offset lies just behind the marker; a missing marker gives indexOf -1 and so
    // marker.length() - 1 instead of failing, so each marker must occur in the text.
    return text.indexOf(marker) + marker.length();
  }

  @Test
  void suggestsMissingPropertiesValuesChildrenAndReferencesInATrackedPage() {
    APEXLangCompilerContext context = compile(Set.of(PAGE_FILE), APP.replace("standrd", "standard"), PAGE);
    assertEquals(0, context.getCompilationResult().getErrors().length);

    // page body, outside any group: what is still missing, and the child components that may be added
    List<String> pageBody = suggest(context, PAGE_FILE, after(PAGE, "name: Home\n"));
    assertTrue(pageBody.contains("PROPERTY_IN_CURRENT_GROUP:alias"), pageBody.toString());
    assertTrue(pageBody.contains("PROPERTY_IN_NEW_GROUP:appearance.template"), pageBody.toString());
    assertTrue(pageBody.contains("PROPERTY_IN_EXISTING_GROUP:settings.authorization"), pageBody.toString());
    assertTrue(pageBody.contains("GROUP:appearance"), pageBody.toString());
    // Properties already written, such as name and settings.mode, must not be offered again.
    assertTrue(pageBody.stream().noneMatch(s -> s.endsWith(":name") || s.endsWith(".name") || s.contains(".mode")),
        pageBody.toString());
    String region = pageBody.stream().filter(s -> s.startsWith("COMPONENT:region")).findFirst().orElseThrow();
    assertTrue(region.contains("PROPERTY_IN_CURRENT_GROUP:name"), region);
    assertTrue(region.contains("VALUE:facetedSearch") && region.contains("VALUE:staticContent"), region);

    // a static list of values
    assertEquals(List.of("VALUE:modal", "VALUE:normal"), suggest(context, PAGE_FILE, after(PAGE, "mode: nor")));
    // plug-in names recorded by the compile for the tracked file
    assertEquals(Set.of("facetedSearch", "staticContent"), values(suggest(context, PAGE_FILE, after(PAGE, "type: static"))));
    // the names a reference may take, as a value and as the children of a missing reference property
    assertEquals(Set.of("@facets", "@results"), values(suggest(context, PAGE_FILE, after(PAGE, "filteredRegion: @res"))));
    // The results region has no layout.parentRegion yet, so it is offered in a new group, with the
    // region names as its children.
    List<String> regionBody = suggest(context, PAGE_FILE, after(PAGE, "name: Results\n"));
    assertTrue(regionBody.contains("PROPERTY_IN_NEW_GROUP:layout.parentRegion[VALUE:@facets, VALUE:@results]"),
        regionBody.toString());
  }

  @Test
  void syntaxErrorsOfferTheirOwnSuggestionsAtAndJustBehindTheirPlace() {
    // Removing the value leaves mode: empty, which is a MISSING_PROPERTY_VALUE error at the key.
    String page = PAGE.replace("mode: normal", "mode:");
    APEXLangCompilerContext context = compile(Set.of(PAGE_FILE), APP, page);

    // LOV_NOT_FOUND, on the value
    assertEquals(List.of("VALUE:packaged", "VALUE:standard"), suggest(context, "application.apx", after(APP, "type: st")));
    // MISSING_PROPERTY_VALUE: on the key and up to two characters behind the error's end
    int keyEnd = after(page, "mode");
    assertEquals(List.of("VALUE:modal", "VALUE:normal"), suggest(context, PAGE_FILE, keyEnd - 2));
    assertEquals(List.of("VALUE:modal", "VALUE:normal"), suggest(context, PAGE_FILE, keyEnd + 2));
    // one character further the group's unset properties are offered, the invalid mode included
    List<String> further = suggest(context, PAGE_FILE, keyEnd + 3);
    assertTrue(further.contains("PROPERTY_IN_CURRENT_GROUP:mode[VALUE:modal, VALUE:normal]"), further.toString());
  }

  @Test
  void untrackedSuggestionsAreDerivedFromTheCursorsGroupAndPropertyType() {
    // Nothing is tracked, so no recorded suggestions exist and all of them are derived at query
    // time.
    APEXLangCompilerContext context = compile(Set.of(), APP, PAGE);

    // inside a group: only that group's unset properties, without the group prefix
    assertEquals(Set.of("PROPERTY_IN_CURRENT_GROUP:authorization", "PROPERTY_IN_CURRENT_GROUP:keywords",
        "PROPERTY_IN_CURRENT_GROUP:helpText"), Set.copyOf(suggest(context, PAGE_FILE, after(PAGE, "mode: normal\n"))));
    // a boolean value
    assertEquals(List.of("VALUE:false", "VALUE:true"), suggest(context, PAGE_FILE, after(PAGE, "Authentication: tr")));
    // a complex value: the names not yet written (timeout is)
    assertEquals(List.of("PROPERTY_IN_CURRENT_GROUP:cookieAttributes", "PROPERTY_IN_CURRENT_GROUP:idleTimeout"),
        suggest(context, "application.apx", after(APP, "timeout: 10\n")));
  }

  @Test
  void outsideAnyGroupAnUnsetPropertyWithoutAGroupNameDoesNotStopTheSuggestions() throws Exception {
    // in this model the page's name and alias have no group name, so the page's default group is not written
    APEXLangCompiler changed = JobApps.compiler(model -> {
      ObjectNode properties = model.with("componentTypes").with("5100").with("properties");
      properties.with("1002").remove("groupName");
      properties.with("5102").remove("groupName");
    });
    APEXLangCompilerContext context = compile(changed, Set.of(), APP, PAGE);

    List<String> pageBody = flat(changed.getSuggestions(context, PAGE_FILE, after(PAGE, "name: Home\n")));
    // alias is then offered in the new group identification instead of the current group.
    assertTrue(pageBody.contains("PROPERTY_IN_NEW_GROUP:identification.alias"), pageBody.toString());
    assertTrue(pageBody.contains("PROPERTY_IN_NEW_GROUP:appearance.template"), pageBody.toString());
  }

  @Test
  void recordedSuggestionsNeedATrackedFileAndUnknownPlacesGiveNull() {
    // This offset lies inside a plug-in type value, which only recorded suggestions cover.
    int pluginValue = after(PAGE, "type: static");
    // With no tracked file, or only a different file tracked, no suggestions are recorded for the
    // page, so null is returned.
    assertNull(suggest(compile(Set.of(), APP, PAGE), PAGE_FILE, pluginValue));
    assertNull(suggest(compile(Set.of("application.apx"), APP, PAGE), PAGE_FILE, pluginValue));

    APEXLangCompilerContext context = compile(Set.of(PAGE_FILE), APP, PAGE);
    assertNotNull(suggest(context, PAGE_FILE, pluginValue));
    // An untracked file name and an offset past the end of the text both give null.
    assertNull(suggest(context, "pages/p2.apx", 10));
    assertNull(suggest(context, PAGE_FILE, PAGE.length() + 5));
  }
}
