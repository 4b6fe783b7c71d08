/*
 * Wraps a parsed JSON map and gives subclasses typed accessors that convert values lazily.
 * createInstance(String) parses JSON with Jackson, reading floats as BigDecimal. It builds the
 * root through the requested subclass's public no-arg constructor. Nested maps become child
 * instances whose parent is the object that created them. Each key is converted once and cached,
 * including null results, so repeated reads return the same object, and __setValue overrides
 * whatever the map holds.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONBasedObject {
  /**
   * Empty until createInstance assigns the parsed map.
   */
  private Map<String ,Object> map = Map.of();
  /**
   * A key present here, even with a null value, means the map is not consulted again for it.
   */
  private final Map<String, Object> cache = new HashMap<>();
  private JSONBasedObject parent;

  public final JSONBasedObject __getParent() {
    return parent;
  }

  protected final void __setValue(String key, Object value) {
    cache.put(key, value);
  }

  /**
   * Returns the raw value when it is null or already of type clz. A nested map becomes a clz
   * instance when clz is a JSONBasedObject subtype. Anything else, such as asking for a String
   * where the JSON holds a number, throws IllegalStateException.
   */
  protected final <T> T __getValue(Class<T> clz, String key) {
    if (!cache.containsKey(key)) {
      Object val = map.get(key);
      // [{"id": "test"}]
      if (val == null || clz.isAssignableFrom(val.getClass())) {
        cache.put(key, val);
      }
      // "transactionTypes": {
      // "name1": { ... },
      // }
      else if (Map.class.isAssignableFrom(val.getClass()) && JSONBasedObject.class.isAssignableFrom(clz)) {
        cache.put(key, createInstance(clz, (Map) val, this));
      }
      else {
        throw new IllegalStateException("Value of " + key + " is not " + clz.getSimpleName());
      }
    }
    return (T) cache.get(key);
  }

  // "transactions": [...]
  protected final <T extends JSONBasedObject> List<T> __getChildren(Class<T> clz, String key) {
    // Elements that are not maps are dropped, so a three-element list holding one string yields
    // two children.
    if (!cache.containsKey(key)) {
      Object val = map.get(key);
      if (val == null) {
        cache.put(key, null);
      }
      else if (val instanceof List) {
        List<JSONBasedObject> list = new ArrayList<>();
        for (Object entry : (List) val) {
          if (entry instanceof Map) {
            T jsonObject = createInstance(clz, (Map) entry, this);
            list.add(jsonObject);
          }
        }
        cache.put(key, list);
      }
      else {
        throw new IllegalStateException("Value of " + key + " is not List");
      }
    }
    return (List<T>) cache.get(key);
  }

  // "transactions": [...]
  protected final <T extends JSONBasedObject> T[] __getChildrenAsArray(Class<T> clz, String key) {
    List<T> list = __getChildren(clz, key);
    // Array.newInstance creates an array of clz's runtime type, which a generic T[] cannot be
    // created as directly.
    T[] array = (T[]) Array.newInstance(clz, list.size());
    for (int i = 0; i < list.size(); i++) {
      array[i] = list.get(i);
    }
    return array;
  }

  // "transactions": {...}
  protected final <T extends JSONBasedObject> Map<String, T> __getDictionaryObject(Class<T> clz, String key) {
    if (!cache.containsKey(key)) {
      Map childMap = __getValue(Map.class, key);
      // Wraps the child map in a plain JSONBasedObject so each entry goes through __getValue
      // conversion and caching. Every value must therefore be null, a map, or already of type clz.
      JSONBasedObject dictionary = createInstance(JSONBasedObject.class, childMap, this);
      Map<String, T> dictionaryMap = new HashMap<>();
      childMap.keySet().stream().forEach(k -> dictionaryMap.put((String)k, dictionary.__getValue(clz, (String)k)));
      cache.put(key, dictionaryMap);
    }
    return (Map<String, T>) cache.get(key);
  }

  public static <T extends JSONBasedObject> T createInstance(Class<T> clz, String jsonContent) {
    // convert JSON string to Map
    ObjectMapper mapper = new ObjectMapper();
    mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    Map map = null;
    try {
      // JSON whose top level is not an object fails here and surfaces as IllegalStateException.
      map = mapper.readValue(jsonContent, Map.class);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
    return createInstance(clz, map, null);
  }

  /**
   * Requires a public no-arg constructor. The map and parent are set on the private fields
   * directly after construction, so constructors cannot see them.
   */
  private static <T> T createInstance(Class<T> clz, Map map, JSONBasedObject parent) {
    T ret = null;
    if(!JSONBasedObject.class.isAssignableFrom(clz)) {
      throw new IllegalStateException();
    }
    try {
      ret = clz.getConstructor().newInstance();
    } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
    ((JSONBasedObject)ret).map = map;
    ((JSONBasedObject)ret).parent = parent;
    return ret;
  }
}
