/*
 * Decides whether a component type can be imported from a single file on its own, or as part of an
 * external-file subset, using the type hierarchy held in the metametadata. The constructor indexes
 * parent ids to child ids once. Each type's file boundary (the path its definition lands in) is
 * worked out lazily by walking up parent links, then cached, as is each type's single-file
 * verdict. A type passes only if every ancestor other than the application root, and every
 * descendant, resolves to its own boundary. The two checks that fill the caches are synchronized
 * because the caches are plain HashMaps.
 */
package oracle.apexlang.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

final class ComponentTypeFileBoundaryIndex {

   /**
    * May be null; the constructor then falls back to an empty type map, so every lookup below
    * misses and the checks return false.
    */
   private final Metametadata metametadata;
   private final Map<String, ComponentType> componentTypes;
   /**
    * Parent type id to the ids of its direct children, in the iteration order of the type map;
    * types without a parent are absent as keys.
    */
   private final Map<String, Set<String>> childComponentTypeIds;
   /**
    * Can hold null values for types with no resolvable boundary, which is why getFileBoundary
    * tests containsKey instead of using computeIfAbsent, which would not store a null and would
    * recompute it on every call.
    */
   private final Map<String, String> fileBoundaryByComponentTypeId;
   private final Map<String, Boolean> singleFileSafeByComponentTypeId;

   ComponentTypeFileBoundaryIndex(Metametadata metametadata) {
      this.metametadata = metametadata;
      this.componentTypes = metametadata != null && metametadata.getComponentTypes() != null ? metametadata.getComponentTypes() : Map.of();
      this.childComponentTypeIds = buildChildComponentTypeIds(this.componentTypes);
      this.fileBoundaryByComponentTypeId = new HashMap<>();
      this.singleFileSafeByComponentTypeId = new HashMap<>();
   }

   /**
    * The order of the checks matters: no component-import support or an unknown id gives false,
    * the application root is always allowed, and any other type without a parent is refused before
    * the costlier boundary checks run.
    */
   synchronized boolean isStandaloneImportSafe(String componentTypeId) {
      if (!isSingleFileImportSupported()) {
         return false;
      }
      if (componentTypeId == null || !this.componentTypes.containsKey(componentTypeId)) {
         return false;
      }
      if (APEXLangCompiler.APP_ROOT_COMPONENT_TYPE_ID.equals(componentTypeId)) {
         return true;
      }
      if (parentTypeId(this.componentTypes.get(componentTypeId)) == null) {
         return false;
      }
      // computeSingleFileSafe fills only the boundary cache, never this map, so calling it inside
      // computeIfAbsent does not modify this map during its own update.
      return singleFileSafeByComponentTypeId.computeIfAbsent(componentTypeId, this::computeSingleFileSafe);
   }

   boolean isSingleFileImportSupported() {
      // Support is signalled by the pre-import text containing the ":is_component_import" marker;
      // a null metametadata or pre-import means no support.
      return metametadata != null && metametadata.getPreImport() != null && metametadata.getPreImport().contains(":is_component_import");
   }

   /**
    * True only when component import is supported, the type exists and has an external file, and
    * it sits directly under the application root, or under a type whose singular name is "plugin"
    * and whose own parent is the root.
    */
   synchronized boolean isExternalFileSubsetSafe(String componentTypeId) {
       boolean isExternalFileSubsetSafe = metametadata != null && metametadata.getPreImport() != null && metametadata.getPreImport().contains(":is_component_import");
       ComponentType componentType = isExternalFileSubsetSafe ? this.componentTypes.get(componentTypeId) : null;
       if(isExternalFileSubsetSafe && componentType != null && componentType.getExternalFile() != null) {
           //If we are already at the top level of the hierarchy or one level down, return true
           String parentComponentTypeId = parentTypeId(componentType);
           if (APEXLangCompiler.APP_ROOT_COMPONENT_TYPE_ID.equals(parentComponentTypeId)) {
               return true;
           } else {
               ComponentType parentComponentType = this.componentTypes.get(parentComponentTypeId);
               return parentComponentType != null && parentComponentType.getName() != null && "plugin".equals(parentComponentType.getName().getSingular()) && APEXLangCompiler.APP_ROOT_COMPONENT_TYPE_ID.equals(parentTypeId(parentComponentType));
           }
       } else {
           return false;
       }
   }

   /**
    * Runs once from the constructor; a type whose parent id is not itself a known type is still
    * recorded under that id.
    */
   private static Map<String, Set<String>> buildChildComponentTypeIds(Map<String, ComponentType> componentTypes) {
      Map<String, Set<String>> childTypeIds = new HashMap<>();
      for (Map.Entry<String, ComponentType> entry : componentTypes.entrySet()) {
         String parentTypeId = parentTypeId(entry.getValue());
         if (parentTypeId != null) {
            childTypeIds.computeIfAbsent(parentTypeId, ignored -> new LinkedHashSet<>()).add(entry.getKey());
         }
      }
      return childTypeIds;
   }

   /**
    * A type without a boundary is never safe; otherwise both the upward and the downward walks
    * must find no boundary that differs from its own.
    */
   private boolean computeSingleFileSafe(String componentTypeId) {
      String fileBoundary = getFileBoundary(componentTypeId);
      if (fileBoundary == null) {
         return false;
      }
      return !hasCrossFileAncestor(componentTypeId, fileBoundary) && !hasCrossFileDescendant(componentTypeId, fileBoundary);
   }

   /**
    * Follows parent links until the chain ends or repeats, the visited set stopping cycles.
    * Example: child and parent both resolve to "pages/p.apx" and the grandparent is the root,
    * which is skipped, so the result is false.
    */
   private boolean hasCrossFileAncestor(String componentTypeId, String fileBoundary) {
      Set<String> visitedComponentTypeIds = new HashSet<>();
      String currentTypeId = parentTypeId(this.componentTypes.get(componentTypeId));
      while (currentTypeId != null && visitedComponentTypeIds.add(currentTypeId)) {
         // The application component type is not compared
         if (!APEXLangCompiler.APP_ROOT_COMPONENT_TYPE_ID.equals(currentTypeId) && !Objects.equals(fileBoundary, getFileBoundary(currentTypeId))) {
            return true;
         }
         currentTypeId = parentTypeId(this.componentTypes.get(currentTypeId));
      }
      return false;
   }

   /**
    * Breadth-first walk over every descendant; a descendant whose boundary differs, including one
    * that resolves to null, makes the type unsafe. The visited set keeps shared or cyclic child
    * links from looping.
    */
   private boolean hasCrossFileDescendant(String componentTypeId, String fileBoundary) {
      Deque<String> pendingComponentTypeIds = new ArrayDeque<>();
      pendingComponentTypeIds.addAll(this.childComponentTypeIds.getOrDefault(componentTypeId, Set.of()));
      Set<String> visitedComponentTypeIds = new HashSet<>();
      while (!pendingComponentTypeIds.isEmpty()) {
         String currentTypeId = pendingComponentTypeIds.removeFirst();
         if (!visitedComponentTypeIds.add(currentTypeId)) {
            continue;
         }
         if (!Objects.equals(fileBoundary, getFileBoundary(currentTypeId))) {
            return true;
         }
         pendingComponentTypeIds.addAll(this.childComponentTypeIds.getOrDefault(currentTypeId, Set.of()));
      }
      return false;
   }

   private String getFileBoundary(String componentTypeId) {
      if (!this.fileBoundaryByComponentTypeId.containsKey(componentTypeId)) {
         this.fileBoundaryByComponentTypeId.put(componentTypeId, resolveFileBoundary(componentTypeId, new HashSet<>()));
      }
      return this.fileBoundaryByComponentTypeId.get(componentTypeId);
   }

   /**
    * A type with its own file path gets that path placed in the directory of its parent's
    * boundary, and one without inherits the parent's boundary. Example: parent "pages/page.apx"
    * and child path "regions/r.apx" give "pages/regions/r.apx". The resolving set holds the
    * current recursion path; meeting an id already on it returns null, which breaks parent cycles.
    */
   private String resolveFileBoundary(String componentTypeId, Set<String> resolvingComponentTypeIds) {
      if (componentTypeId == null || !this.componentTypes.containsKey(componentTypeId)) {
         return null;
      }
      // Resolved ancestors come from the cache, so a shared ancestor chain is walked only once.
      if (this.fileBoundaryByComponentTypeId.containsKey(componentTypeId)) {
         return this.fileBoundaryByComponentTypeId.get(componentTypeId);
      }
      if (!resolvingComponentTypeIds.add(componentTypeId)) {
         return null;
      }
      ComponentType componentType = this.componentTypes.get(componentTypeId);
      String parentTypeId = parentTypeId(componentType);
      String parentBoundary = resolveFileBoundary(parentTypeId, resolvingComponentTypeIds);
      String filePath = resolveFileExtension(componentType.getFilePath());
      String fileBoundary = filePath != null ? resolveAgainstParentDirectory(parentBoundary, filePath) : parentBoundary;
      // The id leaves the path set once resolved, so the set holds only the chain still being
      // resolved.
      resolvingComponentTypeIds.remove(componentTypeId);
      this.fileBoundaryByComponentTypeId.put(componentTypeId, fileBoundary);
      return fileBoundary;
   }

   private String resolveFileExtension(String filePath) {
      if (filePath == null || filePath.isEmpty()) {
         return null;
      }
      // The "#ext#" placeholder is replaced by the extension derived from the metametadata; null
      // or empty paths mean the type has no file of its own.
      return filePath.replace("#ext#", APEXLangCompilerUtils.getFileNameExtension(metametadata));
   }

   /**
    * With no parent boundary the file path is used as is, relative to the top.
    */
   private String resolveAgainstParentDirectory(String parentBoundary, String filePath) {
      if (parentBoundary == null || parentBoundary.isEmpty()) {
         return filePath;
      }
      return parentDirectory(parentBoundary) + filePath;
   }

   /**
    * Keeps everything up to and including the last slash: "a/b/c.x" gives "a/b/", "a/b/" stays as
    * is, and "c.x" with no slash gives "".
    */
   private static String parentDirectory(String fileBoundary) {
      if (fileBoundary.endsWith("/")) {
         return fileBoundary;
      }
      int lastSlashIndex = fileBoundary.lastIndexOf('/');
      return lastSlashIndex >= 0 ? fileBoundary.substring(0, lastSlashIndex + 1) : "";
   }

   /**
    * Returns null both when the type is null and when it has no parent entry.
    */
   private static String parentTypeId(ComponentType componentType) {
      return componentType != null && componentType.getParent() != null ? componentType.getParent().getComponentTypeId() : null;
   }

}
