/*
 * Groups a flat list of file paths into a tree by matching each path against the file-path
 * patterns of component types, then recursing into every match with that match's pattern map. Each
 * call claims files at one level first, then fills each claimed node's children from the files
 * still unclaimed, listing shared-components paths first among them. A growing set of detected
 * paths ensures a file taken at one level, or by an earlier sibling, is not offered again.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.metametadata.Metametadata;

/**
 * One tree node: a matched file, its component type id, the base directory and pattern map used to
 * find its children.
 */
class SortedFilePaths {
    private String filePath;
    private String componentTypeId;
    private List<SortedFilePaths> childrenFiles;
    private String relativeDirectory;
    private Map<String, FilePathComponentType> filePathComponentType;
    /**
     * Pattern placeholder that stands for two directories, plugin type then identifier; the one
     * below stands for a single identifier directory.
     */
    static final String EXT_IDENTIFIER_PLUGIN_TYPE = "#plugin_type#/#identifier2#";
    static final String EXT_IDENTIFIER = "#identifier1#";

    /**
     * Root node with an empty, immutable pattern map.
     */
    SortedFilePaths() {
        this.filePath = "";
        this.componentTypeId = "";
        this.childrenFiles = new ArrayList<SortedFilePaths>();
        this.relativeDirectory = "";
        this.filePathComponentType = Map.of();
    }

    SortedFilePaths(String filePath, String componentTypeId, String relativeDirectory, Map<String, FilePathComponentType> filePathComponentType) {
        this.filePath = filePath;
        this.componentTypeId = componentTypeId;
        this.relativeDirectory = relativeDirectory;
        this.filePathComponentType = filePathComponentType;
        this.childrenFiles = new ArrayList<SortedFilePaths>();
    }

    List<SortedFilePaths> getChildrenFiles() {
        return this.childrenFiles;
    }

    String getFilePath() {
        return this.filePath;
    }

    String getComponentTypeId() {
        return this.componentTypeId;
    }

    String getRelativeDirectory() {
        return this.relativeDirectory;
    }

    Map<String, FilePathComponentType> getFilePathComponentType() {
        return this.filePathComponentType;
    }

    /**
     * Only component types whose parent id equals componentTypeParentId are tried, null selecting
     * the top-level ones. Returns the matched nodes plus every path claimed here or by any
     * descendant.
     */
    static SortedFilePathsResult createSortedFilePathsFromList(List<String> fileList, Metametadata metametadata, Map<String, FilePathComponentType> filenameComponentTypeMap, String relativeDirectory, String componentTypeParentId) {
        List<SortedFilePaths> sortedFilePaths = new ArrayList<>();
        Set<String> filesDetected = new HashSet<>();

        for(String currentComponentTypeId : filenameComponentTypeMap.keySet()) {
            FilePathComponentType currentFilePathComponentType = filenameComponentTypeMap.get(currentComponentTypeId);
            if (componentTypeParentId == null ? currentFilePathComponentType.getParentComponentTypeId() != null : !componentTypeParentId.equals(currentFilePathComponentType.getParentComponentTypeId())) {
                continue;
            }

            for (String filePath : fileList) {
                // Exact-file pattern: the path, with relativeDirectory stripped when it is a
                // prefix, must equal the pattern. The child directory is the pattern up to its
                // last slash, e.g. "pages/p1.apx" under "app/" gives "app/pages/"; the node keeps
                // this level's pattern map.
                if (APEXLangCompilerUtils.isAPEXLangFile(currentFilePathComponentType.getFilepath(), metametadata)) {
                    String relativeFilePath = filePath;
                    if (relativeDirectory.length() > 0 && filePath.startsWith(relativeDirectory)) {
                        relativeFilePath = filePath.substring(relativeDirectory.length());
                    }
                    if (relativeFilePath.equals(currentFilePathComponentType.getFilepath())) {
                        int lastDirectoryIndex = currentFilePathComponentType.getFilepath().lastIndexOf("/");
                        String currentRelativeDirectory = lastDirectoryIndex > 0 ? currentFilePathComponentType.getFilepath().substring(0, lastDirectoryIndex + 1) : "";
                        filesDetected.add(filePath);
                        SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + currentRelativeDirectory, filenameComponentTypeMap);
                        sortedFilePaths.add(newSortedFilePaths);
                        // A file matched exactly is not also tested against the other pattern
                        // forms for this component type.
                        continue;
                    }
                }

                // Directory pattern: takes APEXLang files directly inside relativeDirectory plus
                // the pattern, none from deeper folders, and never reaches the placeholder checks.
                if (currentFilePathComponentType.getFilepath().endsWith("/")) {
                    if (filePath.startsWith(relativeDirectory + currentFilePathComponentType.getFilepath())) {
                        String pathAfterPrefix = filePath.substring((relativeDirectory + currentFilePathComponentType.getFilepath()).length());
                        if (pathAfterPrefix.indexOf("/") < 0 && APEXLangCompilerUtils.isAPEXLangFile(pathAfterPrefix, metametadata)) {
                            filesDetected.add(filePath);
                            SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + currentFilePathComponentType.getFilepath(), filenameComponentTypeMap);
                            sortedFilePaths.add(newSortedFilePaths);
                        }
                    }
                    continue;
                }

                int extIdentifierWithPluginTypeIndex = currentFilePathComponentType.getFilepath().indexOf(SortedFilePaths.EXT_IDENTIFIER_PLUGIN_TYPE);

                // The placeholder must follow a non-empty prefix. The rest of the path must be
                // three segments, and the pattern after the placeholder two parts whose second is
                // the file name the path ends with. Example:
                // "plugins/#plugin_type#/#identifier2#/x.apx" matches "plugins/region/foo/x.apx",
                // giving child directory "plugins/region/foo/" and the pattern's own nested map.
                if(extIdentifierWithPluginTypeIndex > 0) {
                    String pathPrefixComponentType = currentFilePathComponentType.getFilepath().substring(0, extIdentifierWithPluginTypeIndex);
                    String pathSuffixComponentType = currentFilePathComponentType.getFilepath().substring(extIdentifierWithPluginTypeIndex + SortedFilePaths.EXT_IDENTIFIER_PLUGIN_TYPE.length());

                    if (filePath.startsWith(relativeDirectory + pathPrefixComponentType)) {
                        String pathAfterPrefix = filePath.substring((relativeDirectory + pathPrefixComponentType).length());
                        String [] chunksFile = pathAfterPrefix.split("/");
                        String [] chunksFilePathComponent = pathSuffixComponentType.split("/");
                        if (chunksFile.length == 3 && chunksFilePathComponent.length == 2 && filePath.endsWith(chunksFilePathComponent[1])) {
                            filesDetected.add(filePath);
                            SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + pathPrefixComponentType + chunksFile[0] + "/" + chunksFile[1] + "/", currentFilePathComponentType.getFilenameComponentTypeMap());
                            sortedFilePaths.add(newSortedFilePaths);
                        }
                    }

                    continue;
                }

                int externalIdentifierIndex = currentFilePathComponentType.getFilepath().indexOf(SortedFilePaths.EXT_IDENTIFIER);

                // Same scheme with one directory: "lists/#identifier1#/x.apx" matches
                // "lists/abc/x.apx", giving "lists/abc/". A pattern fitting none of these forms
                // claims nothing.
                if (externalIdentifierIndex > 0) {
                    String pathPrefixComponentType = currentFilePathComponentType.getFilepath().substring(0, externalIdentifierIndex);
                    String pathSuffixComponentType = currentFilePathComponentType.getFilepath().substring(externalIdentifierIndex + SortedFilePaths.EXT_IDENTIFIER.length());
                    if (filePath.startsWith(relativeDirectory + pathPrefixComponentType)) {
                        String pathAfterPrefix = filePath.substring((relativeDirectory + pathPrefixComponentType).length());
                        String [] chunksFile = pathAfterPrefix.split("/");
                        String [] chunksFilePathComponent = pathSuffixComponentType.split("/");
                        if (chunksFile.length == 2 && chunksFilePathComponent.length == 2 && filePath.endsWith(chunksFilePathComponent[1])) {
                            filesDetected.add(filePath);
                            SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + pathPrefixComponentType + chunksFile[0] + "/", currentFilePathComponentType.getFilenameComponentTypeMap());
                            sortedFilePaths.add(newSortedFilePaths);
                        }
                    }
                }
            }
        }

        // Unclaimed files are recomputed per node because earlier siblings claim children as they
        // go; once none remain, later nodes get no children.
        for (SortedFilePaths sortedFilePath : sortedFilePaths) {
            List<String> currentFileList = new ArrayList<>();

            for(String filePath : fileList) {
                if (!filesDetected.contains(filePath)) {
                    currentFileList.add(filePath);
                }
            }

            if (currentFileList.size() == 0) {
                break;
            }

            // The node's pattern map, base directory and component type id become the next level's
            // map, base directory and parent id.
            SortedFilePathsResult childrenFilePaths = SortedFilePaths.createSortedFilePathsFromList(currentFileList, metametadata, sortedFilePath.getFilePathComponentType(), sortedFilePath.relativeDirectory, sortedFilePath.componentTypeId);
            List<SortedFilePaths> sharedComponentsFirstList = SortedFilePaths.putSharedComponentsFirst(childrenFilePaths.sortedFilePaths);
            sortedFilePath.getChildrenFiles().addAll(sharedComponentsFirstList);
            filesDetected.addAll(childrenFilePaths.getFilesIdentified());
        }

        // The detected set becomes an immutable list whose order follows the HashSet and is
        // unspecified.
        return new SortedFilePathsResult(sortedFilePaths, List.copyOf(filesDetected));
    }

    /**
     * Stable partition: "shared-components/" paths first, the rest after, each group in its
     * original order; only child lists are reordered.
     */
    private static List<SortedFilePaths> putSharedComponentsFirst(List<SortedFilePaths> childrenFilePaths) {
        List<SortedFilePaths> sharedComponentsFirstList = new ArrayList<>();
        List<SortedFilePaths> notSharedComponentsList = new ArrayList<>();
        for(SortedFilePaths currentFile : childrenFilePaths) {
            if (currentFile.filePath.startsWith("shared-components/")) {
                sharedComponentsFirstList.add(currentFile);
            } else {
                notSharedComponentsList.add(currentFile);
            }
        }
        sharedComponentsFirstList.addAll(notSharedComponentsList);
        return sharedComponentsFirstList;
    }

    /**
     * Result of one matching call: the nodes found at that level, children attached, and all paths
     * they and their descendants claimed.
     */
    static class SortedFilePathsResult {
        private List<SortedFilePaths> sortedFilePaths;
        private List<String> filesIdentified;

        SortedFilePathsResult(List<SortedFilePaths> sortedFilePaths, List<String> filesIdentified) {
            this.sortedFilePaths = sortedFilePaths;
            this.filesIdentified = filesIdentified;
        }

        List<String> getFilesIdentified() {
            return this.filesIdentified;
        }

        List<SortedFilePaths> getSortedFilePaths() {
            return this.sortedFilePaths;
        }
    }
}
