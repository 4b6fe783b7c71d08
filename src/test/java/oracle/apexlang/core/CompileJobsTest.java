/*
 * Compiles one small application from JobApps through each kind of input the compiler accepts: a
 * file map, a zip stream with and without ZipSafetyLimits, a folder or zip path read by
 * FileLoader, a single source string and an APEXAppFile. Further tests pass JobApps.compiler a
 * callback that edits the model's JSON before use, adding types, properties, uniqueness rules or
 * conditions. They then check empty unique keys, plug-in attribute scopes, list narrowing, OR
 * visibility, action position suggestions and repeated properties. A table of bad sources gives
 * the alert type, file, line, column and message each must produce.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Compiling an application from each kind of input, and the errors a bad one gets. */
class CompileJobsTest {

  /**
   * Type ids in result order, so comparing with a list also checks the order in which components
   * are returned.
   */
  private static List<String> typeIds(APEXLangCompilationResult result) {
    return result.getComponentsParameters().stream().map(Component::getTypeId).toList();
  }

  private static void assertClean(APEXLangCompilationResult result) {
    // The supplier renders the alerts only when the assertion fails.
    assertEquals(0, result.getErrors().length, () -> JobApps.alerts(result));
  }

  @Test
  void compilesFileMap() {
    // files turns the path-to-text map into compiler input; the default sources yield one
    // component each of types 1000, 5100 and 5110, in that order.
    APEXLangCompilationResult result = JobApps.compiler().compile(JobApps.files(JobApps.sources()));
    assertClean(result);
    assertEquals(0, result.getWarnings().length, () -> JobApps.alerts(result));
    assertEquals(List.of("1000", "5100", "5110"), typeIds(result));
  }

  @Test
  void compilesZipStreamWithDefaultAndExplicitLimits() throws Exception {
    byte[] zip = JobApps.zip(JobApps.sources());
    APEXLangCompilationResult byDefault = JobApps.compiler().compile(new ByteArrayInputStream(zip));
    assertClean(byDefault);
    assertEquals(List.of("1000", "5100", "5110"), typeIds(byDefault));

    // A maximum of two entries passes, and a maximum of one is refused with ENTRY_COUNT by an
    // exception rather than as an alert.
    ZipSafetyLimits roomy = new ZipSafetyLimits();
    roomy.setMaxEntryCount(2);
    assertClean(JobApps.compiler().compile(new ByteArrayInputStream(zip), roomy));

    ZipSafetyLimits tight = new ZipSafetyLimits();
    tight.setMaxEntryCount(1);
    ZipSafetyLimitException e = assertThrows(ZipSafetyLimitException.class,
        () -> JobApps.compiler().compile(new ByteArrayInputStream(zip), tight));
    assertEquals(ZipSafetyLimitException.LimitType.ENTRY_COUNT, e.getLimitType());
  }

  @Test
  void compilesFolderAndZipPathLoadedByFileLoader(@TempDir Path dir) throws Exception {
    Map<String, String> sources = JobApps.sources();
    Path folder = dir.resolve("app");
    // Each source is written under its relative path, with folders created first, so the folder
    // has the same layout as the zip.
    for (Map.Entry<String, String> source : sources.entrySet()) {
      Path path = folder.resolve(source.getKey());
      Files.createDirectories(path.getParent());
      Files.writeString(path, source.getValue());
    }
    Path zip = Files.write(dir.resolve("app.zip"), JobApps.zip(sources));

    // The folder and the zip file go through the same FileLoader call and must compile to the same
    // components.
    for (Path input : List.of(folder, zip)) {
      APEXLangCompilationResult result = JobApps.compiler().compile(new FileLoader().loadAPEXLangSourceFiles(input.toString()));
      assertClean(result);
      assertEquals(List.of("1000", "5100", "5110"), typeIds(result), input.toString());
    }
  }

  @Test
  void compilesOneSourceStringOrAppFile() {
    // A bare source string compiles to the application component alone.
    APEXLangCompilationResult fromString = JobApps.compiler().compile(JobApps.APPLICATION);
    assertClean(fromString);
    assertEquals(List.of("1000"), typeIds(fromString));

    String bad = JobApps.APPLICATION.replace("alias: DEMO", "alias: DEMO\n  colour: red");
    APEXLangCompilationResult fromFile = JobApps.compiler().compile(new APEXAppFile(bad.getBytes(StandardCharsets.UTF_8)));
    assertEquals(1, fromFile.getErrors().length, () -> JobApps.alerts(fromFile));
    APEXLangSyntaxError error = fromFile.getErrors()[0];
    assertEquals("file.apx:4:2: Invalid property: colour", error.toString());
  }

  /**
   * Compiles the sample sources plus one extra file at the given path, then returns property 1201
   * of the first type 1200 component, which the compiler creates for the file.
   */
  private static String implicitFileName(APEXLangCompiler compiler, String path) {
    APEXLangCompilationResult result = compiler.compile(JobApps.files(JobApps.sources(path, "hello")));
    assertClean(result);
    return result.getComponentsParameters().stream().filter(c -> c.getTypeId().equals("1200"))
        .map(c -> c.getParameters().get("1201").getValue()).findFirst().orElseThrow();
  }

  @Test
  void fileNoComponentClaimsBecomesAFileComponentNamedRelativeToItsFolder() throws Exception {
    // With the default model the name keeps the img/ subfolder below the files folder.
    assertEquals("img/logo.txt", implicitFileName(JobApps.compiler(), "shared-components/files/img/logo.txt"));
    // With the parent entry removed from type 1200, a file directly in the files folder is still
    // named logo.txt.
    APEXLangCompiler parentless = JobApps.compiler(model -> model.with("componentTypes").with("1200").remove("parent"));
    assertEquals("logo.txt", implicitFileName(parentless, "shared-components/files/logo.txt"));
    // A file type under pages; a parent type must come before its children in the model.
    APEXLangCompiler underPages = JobApps.compiler(model -> {
      // Removing the entry and setting it again moves 1200 to the end of componentTypes, after the
      // type it is about to be placed under.
      ObjectNode fileType = (ObjectNode) model.with("componentTypes").remove("1200");
      model.with("componentTypes").set("1200", fileType.put("filePath", "files/#ext#"));
      // The parent is changed after set, which still takes effect because set keeps this same node
      // object.
      fileType.with("parent").put("componentTypeId", "5100");
    });
    assertEquals("logo.txt", implicitFileName(underPages, "pages/files/logo.txt"));
  }

  /** An app's own region plugin with two text attributes, a and b. */
  private static final String BANNER_PLUGIN = """
      plugin banner (
        name: Banner
        internalName: BANNER
        type: region
        attribute a (
          attributeNo: 1
          staticId: A
          type: text
        )
        attribute b (
          attributeNo: 2
          staticId: B
          type: text
        )
      )
      """;

  @Test
  void componentsWhoseUniqueKeyIsEmptyAreNotDuplicates() throws Exception {
    // Adds an ITEM_NAME uniqueness scope at type 5100, then makes both 5110 and 1115 unique on
    // property 9999 alone, which no source sets, so every unique key is empty.
    APEXLangCompiler compiler = JobApps.compiler(model -> {
      model.with("mapping").with("checkUniquenessScopes").with("ITEM_NAME").put("scopeComponentTypeId", "5100");
      model.with("componentTypes").with("5110").withArray("checkUniqueness").addObject().put("scope", "ITEM_NAME")
          .withArray("properties").addObject().put("propertyId", "9999");
      ((ObjectNode) model.with("componentTypes").with("1115").withArray("checkUniqueness").get(0))
          .withArray("properties").removeAll().addObject().put("propertyId", "9999");
    });
    // A second static content region gives the page two 5110 components with the same empty key,
    // and the banner plug-in file is added for the 1115 rule; both must compile cleanly.
    String page = JobApps.PAGE.replace("  region welcome", "  region other (\n    name: Other\n    type: staticContent\n  )\n  region welcome");
    assertClean(compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx", page,
        "shared-components/plugins/region/banner/plugin.apx", BANNER_PLUGIN))));
  }

  @Test
  void pluginAttributeOfASecondLevelOneToOneTypeGoesToThatType() throws Exception {
    // Region -> one-to-one frame -> one-to-one detail; the detail's plugin takes the attributes
    // of a new scope, which the region's plugin does not.
    APEXLangCompiler compiler = JobApps.compiler(model -> {
      // Gives the LOV of property 2207 a detail value with return value DETAIL, matching the only
      // attribute scope set on type 5122 below.
      model.with("properties").with("2207").with("lov").withArray("values").addObject().put("name", "detail").put("r", "DETAIL");
      ObjectNode types = model.with("componentTypes");
      // Each row is a type id, a name and a parent id, so 5122 hangs one-to-one under 5121, which
      // hangs one-to-one under 5110.
      for (String[] type : new String[][] {{"5121", "frame", "5110"}, {"5122", "detail", "5121"}}) {
        ObjectNode added = types.putObject(type[0]).put("insertOrder", 52).put("defaultGroupId", "1");
        added.with("name").put("singular", type[1]).put("plural", type[1] + "s");
        added.with("parent").put("componentTypeId", type[2]).put("oneToOneRelation", true);
        added.with("api").put("expression", "apexlang_imp.create_" + type[1] + "(%parameters%);");
        added.putObject("properties");
      }
      // 5122 copies the plugin settings of 5110, without propertyId and with DETAIL as its only
      // attribute scope.
      types.with("5122").set("plugin", types.with("5110").get("plugin").deepCopy());
      types.with("5122").with("plugin").remove("propertyId");
      types.with("5122").with("plugin").with("attributeScopes").removeAll().putObject("DETAIL");
    });
    String page = JobApps.PAGE.replace("type: staticContent", "type: plugin/banner\n    attributes {\n      a: one\n      b: two\n    }");
    // Only attribute b gets scope detail, so its value two should land on 5122 while a stays on
    // the region.
    String plugin = BANNER_PLUGIN.replace("staticId: B", "staticId: B\n    scope: detail");
    APEXLangCompilationResult result = compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx", page,
        "shared-components/plugins/region/banner/plugin.apx", plugin)));
    assertClean(result);
    // Looks up the parameters of the first component of a type; plug-in attribute values are keyed
    // by their static ids A and B.
    Function<String, Map<String, ComponentParameter>> parameters = typeId -> result.getComponentsParameters().stream()
        .filter(c -> c.getTypeId().equals(typeId)).findFirst().orElseThrow().getParameters();
    assertEquals("one", parameters.apply("5110").get("A").getValue());
    assertEquals(null, parameters.apply("5110").get("B"));
    assertEquals("two", parameters.apply("5122").get("B").getValue());
  }

  @Test
  void pluginListNarrowedByAnAncestorPropertyFindsThatAncestor() throws Exception {
    // Narrows the plug-in list of 5113 by property 1002 of the ancestor type 5100.
    APEXLangCompiler compiler = JobApps.compiler(model -> model.with("componentTypes").with("5110").with("properties")
        .with("5113").with("lov").withArray("parents").addObject().put("componentTypeId", "5100").put("propertyId", "1002"));
    // The page is named REGION, and the region's 5113 must then compile to NATIVE_STATIC_CONTENT
    // with no errors.
    APEXLangCompilationResult result = compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx",
        JobApps.PAGE.replace("name: Home", "name: REGION"))));
    assertClean(result);
    assertEquals(List.of("NATIVE_STATIC_CONTENT"), result.getComponentsParameters().stream()
        .filter(c -> c.getTypeId().equals("5110")).map(c -> c.getParameters().get("5113").getValue()).toList());
  }

  @Test
  void regionPropertyShownByItsPageIdOrByThePageReferringToIt() throws Exception {
    // A region's sql is shown when its sequence is its page's id or when a new page property
    // homeRegion refers to it; either condition alone must do under OR.
    APEXLangCompiler compiler = JobApps.compiler(model -> {
      ObjectNode regionProperties = model.with("componentTypes").with("5110").with("properties");
      // The new page property 5109 is a copy of region property 5118 renamed homeRegion and placed
      // in group 5, which is named settings on 5100.
      model.with("properties").set("5109",
          model.with("properties").with("5118").deepCopy().put("name", "homeRegion").put("groupId", "5"));
      model.with("componentTypes").with("5100").with("properties").set("5109", regionProperties.with("5118").deepCopy()
          .put("propertyName", "homeRegion").put("groupId", "5").put("groupName", "settings"));
      // 5119 becomes visible when either the region's own 5116 equals its page id or the page's
      // 5109 refers to this region.
      ArrayNode conditions = regionProperties.with("5119").with("dependingOn").put("operator", "OR").withArray("conditions");
      conditions.addObject().put("propertyId", "5116").put("type", "EQUALS").put("value", "#COMPONENT_PAGE_ID#");
      conditions.addObject().put("componentTypeId", "5100").put("propertyId", "5109").put("type", "EQUALS").put("value", "#COMPONENT#");
    });
    // Builds the page with the given sequence and a sql source on the welcome region.
    Function<String, String> page = sequence -> JobApps.PAGE.replace("sequence: 10\n    }",
        "sequence: " + sequence + "\n    }\n    source {\n      sql: select 1 from dual\n    }");
    // Sequence 1 equals page 1's id, so the first condition allows sql.
    assertClean(compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx", page.apply("1")))));
    // Sequence 10 fails the first condition, but homeRegion points at @welcome, so the second one
    // allows sql.
    assertClean(compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx",
        page.apply("10").replace("alias: home", "alias: home\n  settings {\n    homeRegion: @welcome\n  }")))));
    // Neither condition holds, so sql is reported as an invalid property, and there are no
    // warnings.
    APEXLangCompilationResult hidden = compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx", page.apply("10"))));
    assertEquals("[pages/p1-home.apx:12:6: Invalid property: sql] []", JobApps.alerts(hidden));
  }

  @Test
  void actionPositionNotInThePluginIsSuggestedThePluginsPositions() throws Exception {
    // Plugins get action positions and templates, and regions a position listing their plugin's.
    APEXLangCompiler compiler = JobApps.compiler(model -> {
      ObjectNode types = model.with("componentTypes");
      // Each row is a type id, its singular name, and the plugins entry that names it.
      String[][] children = {{"1120", "position", "actionPositions"}, {"1125", "actionTemplate", "actionTemplates"}};
      for (String[] child : children) {
        ObjectNode type = types.putObject(child[0]);
        type.with("name").put("singular", child[1]).put("plural", child[1] + "s");
        type.with("parent").put("componentTypeId", "1100");
        type.put("identifierPropertyId", "1001").put("insertOrder", 32).put("defaultGroupId", "1")
            .with("api").put("expression", "x;");
        // Both new types borrow property 1001 from type 1115 and use it as their identifier.
        type.with("properties").set("1001", types.with("1115").with("properties").with("1001").deepCopy());
        model.with("plugins").with(child[2]).put("componentTypeId", child[0]).put("apexLangNamePropertyId", "1001");
      }
      // The new region property position takes its values from PLUGIN_ACTION_POSITIONS.
      model.with("properties").putObject("5120").put("name", "position").put("type", "TEXT").put("groupId", "3")
          .put("groupName", "layout").with("lov").put("type", "PLUGIN_ACTION_POSITIONS");
      types.with("5110").with("properties").putObject("5120").put("propertyName", "position").put("groupId", "3")
          .put("groupName", "layout").put("displayOrder", 100).with("apiParameter").put("expression", "p_position => :value");
    });
    String plugin = """
        plugin banner (
          name: Banner
          internalName: BANNER
          type: region
          position top (
          )
          actionTemplate card (
          )
        )
        """;
    // The region uses plugin banner and sets position card, which the plug-in defines as an action
    // template, not as a position.
    APEXLangCompilationResult result = compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx",
        JobApps.PAGE.replace("type: staticContent", "type: plugin/banner")
            .replace("sequence: 10", "sequence: 10\n      position: card"),
        "shared-components/plugins/region/banner/plugin.apx", plugin)));
    assertEquals("[pages/p1-home.apx:5:2: Component plugin doesnt contain actionPosition: card] []",
        JobApps.alerts(result));
    // The suggestions hold only the plug-in's position top, not the template card.
    assertEquals(List.of("top"),
        result.getErrors()[0].getSuggestions().stream().map(APEXLangSuggestion::getValue).toList());
  }

  @Test
  void propertyWrittenTwiceIsCompiledOnceWithItsLaterValue() {
    APEXLangCompilationResult result = JobApps.compiler().compile(JobApps.files(JobApps.sources("pages/p1-home.apx", """
        page 1 (
          name: Home
          alias: home
          settings {
            mode: weird
            mode: odd
          }
        )
        """)));
    assertEquals(1, result.getErrors().length, () -> JobApps.alerts(result));
    assertEquals(6, result.getErrors()[0].getLine(), () -> JobApps.alerts(result));
  }

  static Stream<Arguments> badApps() {
    StringBuilder deepComponents = new StringBuilder("page 1 (\n  name: Home\n");
    deepComponents.append("region r (\n".repeat(101)).append(")\n".repeat(102));
    StringBuilder deepComplex = new StringBuilder("app DEMO (\n  name: Demo\n  alias: DEMO\n  settings {\n    session: {\n");
    for (int i = 0; i < 100; i++) {
      deepComplex.append("      k").append(i).append(": {\n");
    }
    deepComplex.append("      }\n".repeat(100)).append("    }\n  }\n)\n");
    return Stream.of(
        Arguments.of("unknown property", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              colour: red
            )
            """, "INVALID_PROPERTY", 4, 2, "Invalid property: colour"),
        Arguments.of("missing required property", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              region welcome (
                type: staticContent
              )
            )
            """, "MISSING_REQUIRED_PROPERTY", 4, 2, "identification - name"),
        Arguments.of("unknown component", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              widget w (
                name: W
              )
            )
            """, "COMPONENT_NOT_FOUND", 4, 2, "Component: widget w not found"),
        Arguments.of("value outside a static list", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              settings {
                mode: weird
              }
            )
            """, "LOV_NOT_FOUND", 5, 4, "settings - mode"),
        Arguments.of("list value another property rules out", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              settings {
                requiresAuthentication: false
                mode: modal
              }
            )
            """, "INVALID_LOV", 6, 4, "settings - mode"),
        Arguments.of("duplicate under a uniqueness rule", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              region welcome (
                name: One
                type: staticContent
              )
              region welcome (
                name: Two
                type: staticContent
              )
            )
            """, "DUPLICATED_COMPONENT", 8, 2, "staticId: welcome"),
        Arguments.of("reference to a missing component", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              region welcome (
                name: Welcome
                type: staticContent
                layout {
                  parentRegion: @nope
                }
              )
            )
            """, "REFERENCE_NOT_FOUND", 8, 6, "@nope"),
        Arguments.of("reference cycle", "pages/p1-home.apx", """
            page 1 (
              name: Home
              alias: home
              region a (
                name: A
                type: staticContent
                layout {
                  parentRegion: @b
                }
              )
              region b (
                name: B
                type: staticContent
                layout {
                  parentRegion: @a
                }
              )
            )
            """, "INVALID_PROPERTY", 8, 6, "Cyclic component reference detected for property parentRegion: @a -> @b"),
        Arguments.of("components nested too deep", "pages/p1-home.apx", deepComponents.toString(),
            "SYNTAX", 102, 0, "Component nesting depth exceeds the maximum of 100."),
        Arguments.of("complex values nested too deep", "application.apx", deepComplex.toString(),
            "SYNTAX", 105, 11, "Complex property nesting depth exceeds the maximum of 100."),
        Arguments.of("page file name that does not match its page", "pages/p1-home.apx", """
            page 2 (
              name: Home
              alias: home
            )
            """, "FILENAME_MISMATCH", 1, 0, "Page number in the file does not match that in the filename"));
  }

  @ParameterizedTest(name = "{0}")
  @MethodSource("badApps")
  void badAppGetsTheErrorAtItsFileLineAndColumn(String description, String path, String text, String type,
                                                int line, int column, String message) {
    APEXLangCompilationResult result = JobApps.compiler().compile(JobApps.files(JobApps.sources(path, text)));
    // The page file name check is the one rule that warns rather than fails.
    List<APEXLangAlert> alerts = new ArrayList<>(List.of(result.getErrors()));
    // For this one row the errors are not searched at all.
    if (type.equals("FILENAME_MISMATCH")) {
      alerts = new ArrayList<>(List.of(result.getWarnings()));
    }
    // An alert matches only when its type name, file, line, column and message fragment all agree;
    // errors and warnings expose their type through different getters.
    boolean found = alerts.stream().anyMatch(alert -> type.equals(alert instanceof APEXLangSyntaxError error
            ? error.getErrorType().name() : ((APEXLangWarning) alert).getWarningType().name())
        && path.equals(alert.getFilename()) && alert.getLine() == line && alert.getColumn() == column
        && alert.getMsg().contains(message));
    assertTrue(found, () -> "no " + type + " at " + path + ":" + line + ":" + column + " in " + JobApps.alerts(result));
  }
}
