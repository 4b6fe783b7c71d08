package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

// describes a component type that can be represented by a file or directory
class FilePathComponentType {

  /** the file path for this component type */
  private String filePath;
  /** id of this component type's parent. Can be null */
  private String parentComponentTypeId;
  /** all child component types and their file paths */
  private Map<String, FilePathComponentType> filenameComponentTypeMap;

  FilePathComponentType(String filePath, String parentComponentTypeId,
      Map<String, FilePathComponentType> filenameComponentTypeMap) {
    this.filePath = filePath;
    this.filenameComponentTypeMap = filenameComponentTypeMap;
    this.parentComponentTypeId = parentComponentTypeId;
  }

  String getFilepath() {
    return filePath;
  }

  Map<String, FilePathComponentType> getFilenameComponentTypeMap() {
    return filenameComponentTypeMap;
  }

  String getParentComponentTypeId() {
    return parentComponentTypeId;
  }

  /**
   * Extracts a map of {@link FilePathComponentType}keyed by component type id from the supplied metametadata object
   * 
   * @param metametadata the metametadata object
   * @return map of {@link FilePathComponentType}keyed by component type id
   */
  static Map<String, FilePathComponentType> loadFilenameComponentTypeMap(Metametadata metametadata) {
    // Types without a file path are left out. A parent must come before its children in the
    // iteration order and must have a file path itself. Otherwise the parent lookup returns null
    // and the put throws NullPointerException.
    Map<String, FilePathComponentType> filenameComponentTypeMap = new HashMap<>();
    for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet()) {
      ComponentType componentType = componentTypeEntry.getValue();
      String filePath = componentType.getFilePath();
      String componentTypeId = componentTypeEntry.getKey();
      String parentComponentTypeId = componentType.getParent() != null
          ? componentType.getParent().getComponentTypeId()
          : null;

      if (filePath == null) {
        continue;
      } else {
        // Every "#ext#" occurrence is replaced with the extension taken from the metametadata.
        if (filePath.indexOf("#ext#") >= 0) {
          filePath = filePath.replace("#ext#",
              APEXLangCompilerUtils.getFileNameExtension(metametadata));
        }

        FilePathComponentType filePathComponentType = new FilePathComponentType(filePath, parentComponentTypeId,
            new HashMap<>());
        filenameComponentTypeMap.put(componentTypeId, filePathComponentType);

        if (parentComponentTypeId != null) {
          filenameComponentTypeMap.get(parentComponentTypeId).getFilenameComponentTypeMap().put(componentTypeId,
              filePathComponentType);
        }
      }
    }
    return filenameComponentTypeMap;
  }
}
