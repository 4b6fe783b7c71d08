package oracle.apexlang.core;

import java.util.Objects;

/**
 * A span of absolute character offsets in a source file. Builders pass an exclusive end
 * (stop + 1). Ranges are used as map keys, so two ranges with the same offsets are equal.
 */
public class Range {
  private final int start;
  private final int end;

  public Range(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Range)) {
      return false;
    }
    Range other = (Range) o;
    return start == other.start && end == other.end;
  }

  @Override
  public int hashCode() {
    return Objects.hash(start, end);
  }

  @Override
  public String toString() {
    return "Range[" + start + ", " + end + "]";
  }
}
