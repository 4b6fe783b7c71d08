/*
 * Records one property assignment of a parsed component: the owning component, its typed value,
 * where the assignment sits in the source as character offsets plus line and column, and the
 * metadata that describes the property. The range getters build new Range objects from three
 * stored offsets and two shared ends: the whole assignment runs from rangeStart to rangeEnd, the
 * key from rangeStart to keyRangeEnd, and the value from valueRangeStart to rangeEnd. LOV scope,
 * filter, API expression and display order are read through the componentProperty metadata, while
 * value text and PL/SQL generation go to the data object, which setData can replace after
 * construction.
 */
package oracle.apexlang.core;

import java.util.Set;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;

public class ComponentParameter {
    private Component component;
    private int rangeStart;
    private int rangeEnd;
    /**
     * End offset of the property name; the key range begins at rangeStart.
     */
    private int keyRangeEnd;
    /**
     * Start offset of the value; the value range ends at rangeEnd.
     */
    private int valueRangeStart;
    private int line;
    private int column;
    private APEXLangDataType data;
    private boolean inSource;
    private boolean implicitGroup;
    private Property property;
    private boolean pluginParameter;
    private boolean externalIdentifier;
    /**
     * Set only by the boxed-offset constructor or setMultilineFile; the int constructor leaves it
     * false.
     */
    private boolean isMultilineFile;
    private ComponentType.ComponentProperty componentProperty;

    public ComponentParameter(Component c, APEXLangDataType data, int start, int propNameEnd, int propValueStart, int end, int line, int column, boolean inSource, boolean implicitGroup, Property property, boolean isPlugin, boolean externalIdentifier, ComponentType.ComponentProperty componentProperty) {
        component = c;
        this.data = data;
        rangeStart = start;
        rangeEnd = end;
        keyRangeEnd = propNameEnd;
        valueRangeStart = propValueStart;
        this.line = line;
        this.column = column;
        this.inSource = inSource;
        this.implicitGroup = implicitGroup;
        this.property = property;
        this.pluginParameter = isPlugin;
        this.externalIdentifier = externalIdentifier;
        this.componentProperty = componentProperty;
    }

    /**
     * Unboxes each offset before delegating, so a null start, propNameEnd, propValueStart or end
     * throws NullPointerException before any field is set.
     */
    public ComponentParameter(Component c, APEXLangDataType data, Integer start, Integer propNameEnd, Integer propValueStart, Integer end, int line, int column, boolean inSource, boolean implicitGroup, Property property, boolean isPlugin, boolean externalIdentifier, ComponentType.ComponentProperty componentProperty, boolean isMultilineFile) {
        this(c, data, start.intValue(), propNameEnd.intValue(), propValueStart.intValue(), end.intValue(), line, column, inSource, implicitGroup, property, isPlugin, externalIdentifier, componentProperty);
        this.isMultilineFile=isMultilineFile;
    }

    public void setData(APEXLangDataType data) {
        this.data = data;
    }

    public ComponentType.ComponentProperty getComponentProperty() {
        return this.componentProperty;
    }

    /**
     * Null when the property's LOV is absent or has no scope; componentProperty itself must be
     * non-null here.
     */
    public ComponentType.LOVScope getScope() {
        return componentProperty.getLov() != null ? componentProperty.getLov().getScope(): null;

    }

    /**
     * Returns the LOV filter only when the LOV also has a scope, so a filter on an unscoped LOV
     * comes back as null.
     */
    public ComponentType.DependingOn getFilter() {
        if (componentProperty.getLov() != null && componentProperty.getLov().getScope() != null) {
            return componentProperty.getLov().getFilter();
        }
        return null;
    }

    public boolean isExternalIdentifier() {
        return this.externalIdentifier;
    }

    public boolean isPluginParameter() {
        return this.pluginParameter;
    }

    public Property getProperty() {
        return property;
    }

    public Component getComponent() {
        return this.component;
    }

    public APEXLangDataType getData() {
        return this.data;
    }
    
    public int getColumn() {
        return this.column;
    }
    
    public int getLine() {
        return this.line;
    }
    
    public String getValue() {
        return this.data.getValue();
    }

    public Range getRange() {
        return new Range(rangeStart, rangeEnd);
    }

    public Range getKeyRange() {
        return new Range(rangeStart, keyRangeEnd);
    }

    public Range getValueRange() {
        return new Range(valueRangeStart, rangeEnd);
    }

    public String getExpression() {
        return componentProperty.getApiExpression();
    }

    /**
     * @return the display order of this property
     */
    public int getDisplayOrder() {
       // Parameters with no metadata or no order get Integer.MAX_VALUE, so an ascending sort puts
       // them after every ordered one; orders 10, null and 5 sort as 5, 10, MAX_VALUE.
       return ((this.componentProperty != null && this.componentProperty.getDisplayOrder() != null) ? this.componentProperty.getDisplayOrder() : Integer.MAX_VALUE);
    }
        
    public String generatePlSQLCode(Set<String> importFileSet) {
        // Goes through the current data object, so a value swapped in with setData changes the
        // generated code.
        return this.getData().toPlSql(importFileSet);
    }

    @Deprecated
    public String generatePlSQLCode() {
        // Hands a null import set on to toPlSql.
        return generatePlSQLCode(null);
    }
    
    /**
     * Same text as getValue(): the raw value of the data object.
     */
    public String generateIdentifierValue() {
        return this.getData().getValue();
    }

    public boolean isInSource() {
        return this.inSource;
    }

    public boolean isImplicitGroup() {
        return this.implicitGroup;
    }

    public boolean isMultilineFile() {
        return this.isMultilineFile;
    }

    public void setMultilineFile(boolean isMultilineFile) {
        this.isMultilineFile = isMultilineFile;
    }
}
