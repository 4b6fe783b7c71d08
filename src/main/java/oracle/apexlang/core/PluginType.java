/*
 * Holds a plugin's type, property id and API as a fixed triple; the constructor sets all three and
 * the package-private getters only read them.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;

class PluginType {
    private String type;
    private String propertyId;
    private ComponentType.Plugin.API api;

    PluginType(String type, String propertyId, ComponentType.Plugin.API api) {
        this.type = type;
        this.propertyId = propertyId;
        this.api = api;
    }

    ComponentType.Plugin.API getApi() {
        return api;
    }

    String getPropertyId() {
        return propertyId;
    }

    String getType() {
        return type;
    }
}
