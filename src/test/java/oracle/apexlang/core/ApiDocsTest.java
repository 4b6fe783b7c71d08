/*
 * Exercises APEXLangApiDocs against the bundled model. Components are built empty or parsed from
 * snippets under a parent, then described in one of two visibility modes. The properties, child
 * types, api doc and sample code of each description are compared with the model's own component
 * types. The app component in the field is the parent of every page snippet, and the page helper
 * wraps a body in a page 1 component. The last test lists which malformed snippets are refused
 * with IllegalArgumentException and what their messages contain.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.core.APEXLangApiDocs.DescribeComponentRequest;
import oracle.apexlang.core.APEXLangApiDocs.VisibilityMode;
import oracle.apexlang.core.ComponentApiDoc.PropertyApiDoc;
import oracle.apexlang.core.ComponentApiDoc.VisibilityAssignmentApiDoc;
import oracle.apexlang.metametadata.ComponentType;

import org.junit.jupiter.api.Test;

/** APEXLangApiDocs over the bundled model. */
class ApiDocsTest {

  private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();
  private final APEXLangCompilerContext context = new APEXLangCompilerContext();
  /**
   * Parent for the page components below; it has no parent of its own.
   */
  private final Component app = APEXLangApiDocs.createEmptyComponent(compiler, "1000", null);

  private ComponentApiDoc doc(Component component, VisibilityMode mode) {
    return APEXLangApiDocs.generateComponentApiDoc(new DescribeComponentRequest(compiler, component, context, mode));
  }

  /**
   * Returns null when the doc has no property with that id, which is how the visibility tests
   * detect a hidden property.
   */
  private static PropertyApiDoc property(ComponentApiDoc doc, String propertyId) {
    return doc.properties().stream().filter(p -> p.propertyId().equals(propertyId)).findFirst().orElse(null);
  }

  /**
   * The body must bring its own indentation and trailing newline; the closing paren is added on a
   * line of its own.
   */
  private Component page(String body) {
    return APEXLangApiDocs.createComponentFromSnippet(compiler, "5100", "page 1 (\n" + body + ")\n", app, context);
  }

  @Test
  void documentsEveryComponentTypeOfTheBundledModel() {
    Map<String, ComponentType> types = compiler.getMetametadata().getComponentTypes();
    Map<String, Component> emptyByType = new HashMap<>();
    // Parents are looked up in emptyByType, so a parent type must be met before its children in
    // the model's iteration order; otherwise get returns null and the child is built without a
    // parent.
    types.forEach((id, type) -> {
      Component parent = type.getParent() == null ? null : emptyByType.get(type.getParent().getComponentTypeId());
      Component component = APEXLangApiDocs.createEmptyComponent(compiler, id, parent);
      emptyByType.put(id, component);
      ComponentApiDoc doc = doc(component, VisibilityMode.ALL_POSSIBLE);

      String name = type.getName().getSingular();
      assertEquals(name, doc.singularName());
      // In ALL_POSSIBLE mode the documented property ids must equal the type's property keys
      // exactly; the type id is the failure message.
      assertEquals(type.getProperties().keySet(), doc.properties().stream().map(PropertyApiDoc::propertyId).collect(Collectors.toSet()), id);
      // The expected children are every type whose parent id is this type's id, compared as sets
      // so order does not matter.
      assertEquals(types.entrySet().stream()
              .filter(e -> e.getValue().getParent() != null && id.equals(e.getValue().getParent().getComponentTypeId()))
              .map(Map.Entry::getKey).collect(Collectors.toSet()),
          doc.childComponentTypes().stream().map(ComponentApiDoc.ChildComponentApiDoc::componentTypeId).collect(Collectors.toSet()), id);
      // The api doc opens with the singular name followed by a space and an angle bracket, the
      // sample code with the name and a space, and both close with a paren.
      assertTrue(doc.apiDoc().startsWith(name + " <") && doc.apiDoc().endsWith(")"), doc.apiDoc());
      assertTrue(doc.sampleCode().startsWith(name + " ") && doc.sampleCode().endsWith(")"), doc.sampleCode());
    });

    ComponentApiDoc page = doc(emptyByType.get("5100"), VisibilityMode.ALL_POSSIBLE);
    PropertyApiDoc authentication = property(page, "5104");
    assertTrue(authentication.required());
    // The stored default is Y, while the api doc shows it as true, as the check on the apiDoc text
    // below confirms.
    assertEquals("Y", authentication.defaultValue());
    assertEquals("boolean", authentication.dataType());
    PropertyApiDoc mode = property(page, "5106");
    // Each list value pairs the name written in source with its stored return value; these two
    // have no labels per language.
    assertEquals(List.of(new ComponentApiDoc.LovValueApiDoc("normal", "NORMAL", Map.of()),
        new ComponentApiDoc.LovValueApiDoc("modal", "MODAL", Map.of())), mode.staticLovValues());
    // Property 5105 has a single context: it applies when property 5104 of type 5100 EQUALS Y.
    assertEquals(List.of(new ComponentApiDoc.VisibilityContextApiDoc(List.of(
            new VisibilityAssignmentApiDoc("5100", "5104", null, null, "EQUALS", "Y")))),
        property(page, "5105").visibilityContexts());
    // An asterisk marks a required property, and the text in parentheses gives its default.
    assertTrue(page.apiDoc().contains("\n        requiresAuthentication: <BOOLEAN>* (true)\n"), page.apiDoc());
    assertTrue(page.apiDoc().contains("\n        mode: <normal | modal>* (normal)\n"), page.apiDoc());
    assertTrue(page.sampleCode().startsWith("page 1 (\n    identification {\n        name: sample\n"), page.sampleCode());
    assertTrue(page.sampleCode().contains("\n        mode: normal\n"), page.sampleCode());
    // a plug-in list: each plug-in by its name, with its internal and its NATIVE_ return value
    assertTrue(property(doc(emptyByType.get("5110"), VisibilityMode.ALL_POSSIBLE), "5113").staticLovValues()
        .contains(new ComponentApiDoc.LovValueApiDoc("facetedSearch", "NATIVE_FACETED_SEARCH", Map.of("en", "Faceted Search"))));
  }

  @Test
  void snippetValuesDecideVisibilityAndAreShownInTheDoc() {
    Component empty = APEXLangApiDocs.createEmptyComponent(compiler, "5100", app);
    // In VISIBLE_ONLY mode 5105 is left out both for an empty page and for a page that sets
    // requiresAuthentication to false.
    assertEquals(null, property(doc(empty, VisibilityMode.VISIBLE_ONLY), "5105"));
    assertEquals(null, property(doc(page("  settings {\n    requiresAuthentication: false\n  }\n"), VisibilityMode.VISIBLE_ONLY), "5105"));

    Component page = page("  name: Home\n  settings {\n    requiresAuthentication: true\n    mode: modal\n  }\n");
    ComponentApiDoc visible = doc(page, VisibilityMode.VISIBLE_ONLY);
    assertTrue(property(visible, "5105") != null);
    assertEquals("Home", property(visible, "1002").sourceValue());
    // The page number written after the keyword, 1, is reported as the source value of 5101.
    assertEquals("1", property(visible, "5101").sourceValue());
    // a value from a list is shown by its display name instead of the list
    assertTrue(visible.apiDoc().contains("\n        mode: modal\n"), visible.apiDoc());
    // the condition is settled by the snippet's value, so no visibility context is left
    assertEquals(List.of(), property(doc(page, VisibilityMode.ALL_POSSIBLE), "5105").visibilityContexts());
    // bare properties are read as the body of a component of the type
    Component region = APEXLangApiDocs.createComponentFromSnippet(compiler, "5110", "  name: r\n", page, context);
    assertEquals("r", property(doc(region, VisibilityMode.VISIBLE_ONLY), "1002").sourceValue());
  }

  @Test
  void rejectsSnippetsThatAreNotOneValidComponentOfTheType() {
    Component page = APEXLangApiDocs.createEmptyComponent(compiler, "5100", app);
    // Each snippet is paired with a fragment of its message: a page where a region is expected, an
    // unknown property, a missing closing paren, and an invalid value for sequence.
    Map<String, String> messages = Map.of(
        "page 2 (\n  name: x\n)\n", "expected region but found page",
        "region r (\n  nme: x\n)\n", "Invalid property: nme",
        "region r (\n  name: x\n", "Invalid snippet: Invalid token",
        "region r (\n  layout {\n    sequence: many\n  }\n)\n", "Invalid snippet:");
    messages.forEach((snippet, message) -> {
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
          () -> APEXLangApiDocs.createComponentFromSnippet(compiler, "5110", snippet, page, context));
      assertTrue(e.getMessage().contains(message), e.getMessage());
    });
    // An unknown type id is refused in the same way.
    assertThrows(IllegalArgumentException.class, () -> APEXLangApiDocs.createEmptyComponent(compiler, "9999", null));
    // a blank snippet is an empty component
    assertEquals(Set.of(), APEXLangApiDocs.createComponentFromSnippet(compiler, "5110", " \n", page, context).getParameters().keySet());
  }
}
