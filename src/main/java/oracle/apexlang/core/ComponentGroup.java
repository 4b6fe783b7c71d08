package oracle.apexlang.core;

/**
 * When a component was part of a group of statements in one language value, this class stores this information.
 */
public class ComponentGroup {
    private String name;
    private int rangeStart;
    private int rangeEnd;
    private int nameRangeStart;
    private int nameRangeEnd;

    /**
     * Only the plain offsets are stored. getRange and getNameRange build a new Range on each call,
     * so callers cannot change this group through the returned objects.
     */
    public ComponentGroup(String name, Range range, Range nameRange) {
        this.name = name;
        this.rangeStart = range.getStart();
        this.rangeEnd = range.getEnd();
        this.nameRangeStart = nameRange.getStart();
        this.nameRangeEnd = nameRange.getEnd();
    }

    public String getName() {
        return name;
    }

    public Range getRange() {
        return new Range(rangeStart, rangeEnd);
    }
    
    public Range getNameRange() {
        return new Range(nameRangeStart, nameRangeEnd);
    }
    
}
