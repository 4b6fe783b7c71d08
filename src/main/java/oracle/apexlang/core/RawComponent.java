/*
 * Holds one parsed component's source position, parent link and external identifier, together with
 * its raw parameters and component groups, and tracks which parameters are still uncompiled.
 * Parameters go into an insertion-ordered set, initPendingParameters builds a map from group and
 * key to the parameter, rawParameterCompiled removes map entries, and getPendingRawParameters
 * derives a cached list from the set and the map. Every mutation clears that cache so the next
 * read rebuilds it. addRawParameter leaves the map alone, so a parameter added after
 * initPendingParameters is not pending until that method runs again.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RawComponent {

    private final String componentTypeName;
    private final String filename;
    private final int line;
    private final int column;
    private final int rangeStart;
    private final int rangeEnd;
    private final RawComponent parent;
    private final String externalIdentifierValue;
    private final Range externalIdentifierRange;
    private final Range externalIdentifierKeyRange;
    private final Range externalIdentifierValueRange;

    /**
     * Cached result of getPendingRawParameters; null means it is stale and is rebuilt on the next
     * call.
     */
    private List<RawParameter> pendingRawParameters;
    // A LinkedHashSet drops duplicates and keeps insertion order.
    private Set<RawParameter> allRawParametersSet;
    private List<ComponentGroup> componentGroups;
    /**
     * Maps the group-and-key string to the latest uncompiled raw parameter with that pair.
     */
    private Map<String, RawParameter> pendingParametersMap;

    RawComponent(String componentTypeName,
                 String filename,
                 int line,
                 int column,
                 int rangeStart,
                 int rangeEnd,
                 RawComponent parent,
                 String externalIdentifierValue,
                 Range externalIdentifierRange,
                 Range externalIdentifierKeyRange,
                 Range externalIdentifierValueRange) {
        this.componentTypeName = componentTypeName;
        this.filename = filename;
        this.line = line;
        this.column = column;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.parent = parent;
        this.externalIdentifierValue = externalIdentifierValue;
        this.externalIdentifierRange = externalIdentifierRange;
        this.externalIdentifierKeyRange = externalIdentifierKeyRange;
        this.externalIdentifierValueRange = externalIdentifierValueRange;

        pendingRawParameters = null;
        // Because the map starts empty, getPendingRawParameters returns an empty list and
        // findPendingParameter returns null until initPendingParameters is called.
        pendingParametersMap = new HashMap<>();

        allRawParametersSet = new LinkedHashSet<>();
        componentGroups = new ArrayList<>();
    }

    void addRawParameter(RawParameter rawParameter) {
        // The set is the source the cached list is built from, so any change to it invalidates the
        // cache.
        this.pendingRawParameters = null;
        this.allRawParametersSet.add(rawParameter);
    }

    // Put raw parameters in the map, a later raw parameter replacing an
    // earlier one with the same group and key.
    void initPendingParameters() {
        this.pendingRawParameters = null;
        // A fresh map, not a cleared one, so entries already removed by rawParameterCompiled come
        // back and every parameter in the set is pending again.
        this.pendingParametersMap = new HashMap<>();

        for (RawParameter rawParameter : allRawParametersSet) {
            pendingParametersMap.put(pendingParametersMapKey(rawParameter.getGroupName(), rawParameter.getKey()), rawParameter);
        }
    }

    void rawParameterCompiled(RawParameter rawParameter) {
        // The given raw parameter has been compiled.  Remove it
        // from the map.
        this.pendingRawParameters = null;
        // Removal is by group and key, not by identity, so the entry goes even when the mapped
        // parameter is a different, later one with the same pair.
        pendingParametersMap.remove(pendingParametersMapKey(rawParameter.getGroupName(), rawParameter.getKey()));
    }

    String getExternalIdentifierValue() {
        return externalIdentifierValue;
    }

    Range getExternalIdentifierRange() {
        return externalIdentifierRange;
    }

    Range getExternalIdentifierKeyRange() {
        return externalIdentifierKeyRange;
    }

    Range getExternalIdentifierValueRange() {
        return externalIdentifierValueRange;
    }

    List<RawParameter> getPendingRawParameters() {
        if (pendingRawParameters == null) {
            this.pendingRawParameters = new ArrayList<>();
            for (RawParameter rawParameter : this.allRawParametersSet) {
                // Look up each raw parameter in the map.  If it is
                // still there, it hasn't been compiled yet, so use
                // the mapped parameter.
                String key = pendingParametersMapKey(rawParameter.getGroupName(), rawParameter.getKey());
                RawParameter parameter = pendingParametersMap.get(key);
                // The first set entry whose key is still mapped adds the mapped parameter, which is
                // the latest with that key; later entries with that key add nothing.
                if (parameter != null && !this.pendingRawParameters.contains(parameter)) this.pendingRawParameters.add(parameter);
            }
        }
        // The cached list itself is returned, so callers see the same list object until the next
        // mutation.
        return pendingRawParameters;
    }

    RawParameter findPendingParameter(String groupName, String key) {
        return pendingParametersMap.get(pendingParametersMapKey(groupName, key));
    }

    private String pendingParametersMapKey(String groupName, String key) {
        // Group "a" with key "b" gives "a.b"; a null group gives just "b", while an empty group
        // gives ".b".
        return (groupName == null ? "" : (groupName + ".")) + key;
    }

    void addComponentGroup(ComponentGroup componentGroup) {
        componentGroups.add(componentGroup);
    }

    List<ComponentGroup> getComponentGroups() {
        // A copy, so callers can only add groups through addComponentGroup.
        return new ArrayList<>(componentGroups);
    }

    int getColumn() {
        return column;
    }

    String getComponentTypeName() {
        return componentTypeName;
    }

    String getFilename() {
        return filename;
    }

    int getLine() {
        return line;
    }

    RawComponent getParent() {
        return parent;
    }

    int getRangeEnd() {
        return rangeEnd;
    }

    int getRangeStart() {
        return rangeStart;
    }
}
