/*
 * Exercises JSONBasedObject by parsing one JSON text with createInstance and reading it back
 * through the test subclass Item, whose accessors each pass a target class and key to one
 * protected reader. The first test checks how each kind of value is converted. The second checks
 * parent links and that repeated reads return the same instances. The third checks that a value of
 * the wrong JSON kind, input that cannot be parsed, a top-level array and a class without a
 * no-argument constructor each end in IllegalStateException.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONBasedObjectTest {

  /** The code has no subclass; this one reads every kind of value through the protected accessors. */
  public static class Item extends JSONBasedObject {
    String id() { return __getValue(String.class, "id"); }
    Object amount() { return __getValue(Object.class, "amount"); }
    Item child() { return __getValue(Item.class, "child"); }
    List<Item> items() { return __getChildren(Item.class, "items"); }
    Item[] itemArray() { return __getChildrenAsArray(Item.class, "items"); }
    Map<String, Item> byName() { return __getDictionaryObject(Item.class, "byName"); }
  }

  public static class NoDefaultConstructor extends JSONBasedObject {
    public NoDefaultConstructor(String unused) { }
  }

  /**
   * The items array mixes two objects with a string and a number, so the list and array accessors
   * can be shown to keep only the objects; amount 1.10 carries scale 2 and child.amount is a plain
   * integer.
   */
  private static final String JSON = """
      {"id": "root", "amount": 1.10, "count": 3,
       "child": {"id": "nested", "amount": 7},
       "items": [{"id": "a"}, "skipped", 5, {"id": "b"}],
       "byName": {"x": {"id": "in-x"}, "y": {"id": "in-y"}}}
      """;

  @Test
  void readsJsonDocumentThroughTypedAccessors() {
    Item root = JSONBasedObject.createInstance(Item.class, JSON);

    assertEquals("root", root.id());
    // decimals keep their exact value, scale included
    assertEquals(new BigDecimal("1.10"), root.amount());
    assertEquals("nested", root.child().id());
    // assertEquals boxes 7 to an Integer, so this passes only when a small JSON integer is read as
    // an Integer rather than a Long or BigDecimal.
    assertEquals(7, root.child().amount());
    // list entries that are not objects are dropped
    assertEquals(List.of("a", "b"), root.items().stream().map(Item::id).toList());
    // The array accessor filters like the list one: of the four entries only a and b remain, so
    // the length is 2 and index 1 is b.
    assertEquals(2, root.itemArray().length);
    assertEquals("b", root.itemArray()[1].id());
    assertEquals("in-y", root.byName().get("y").id());
    assertEquals(2, root.byName().size());
  }

  @Test
  void nestedObjectsKnowTheirParentAndAreCachedPerKey() {
    Item root = JSONBasedObject.createInstance(Item.class, JSON);

    assertNull(root.__getParent());
    assertSame(root, root.child().__getParent());
    assertSame(root, root.items().get(0).__getParent());
    // dictionary values hang below an intermediate wrapper whose parent is the reader
    assertSame(root, root.byName().get("x").__getParent().__getParent());
    // Repeated reads of the same key must return the identical object, which proves the reader
    // caches each converted value per key.
    assertSame(root.child(), root.child());
    assertSame(root.items(), root.items());

    Item leaf = root.child();
    // The nested object has no items or child key, so both accessors return null instead of
    // throwing.
    assertNull(leaf.items());
    assertNull(leaf.child());
  }

  @Test
  void rejectsMismatchedValuesAndBadInput() {
    // Each key holds the wrong JSON kind for its accessor: a number where a string is read, an
    // object where a list is read, and a string where an object is read.
    Item root = JSONBasedObject.createInstance(Item.class, """
        {"id": 5, "items": {"id": "not a list"}, "child": "text"}""");

    assertThrows(IllegalStateException.class, root::id);
    assertThrows(IllegalStateException.class, root::items);
    assertThrows(IllegalStateException.class, root::child);
    // The JSON text is cut off after the colon, so parsing fails.
    assertThrows(IllegalStateException.class, () -> JSONBasedObject.createInstance(Item.class, "{\"id\": "));
    assertThrows(IllegalStateException.class, () -> JSONBasedObject.createInstance(Item.class, "[1, 2]"));
    assertThrows(IllegalStateException.class, () -> JSONBasedObject.createInstance(NoDefaultConstructor.class, "{}"));
  }
}
