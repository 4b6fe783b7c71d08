/*
 * Pairs a component type with a depending-on condition; both are set once by the package-private
 * constructor, have no setters and are read through package-private getters.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;

class ComponentRelation {
    private ComponentType componentType;
    private ComponentType.DependingOn dependingOn;

    ComponentRelation(ComponentType componentType, ComponentType.DependingOn dependingOn) {
        this.componentType=componentType;
        this.dependingOn = dependingOn;
    }

    /**
     * @return the componentType
     */
    ComponentType getComponentType() {
        return componentType;
    }

    /**
     * @return the dependingOn
     */
    ComponentType.DependingOn getDependingOn() {
        return dependingOn;
    }
}
