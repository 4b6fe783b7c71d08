/*
 * Holds an immutable line and column pair, and equals and hashCode both use the two fields, so
 * positions with the same numbers compare equal and hash alike.
 */
package oracle.apexlang.core;

import java.util.Objects;

/**
 * A line and column within a source file.
 */
public class Position {
  private final int line;
  private final int column;

  public Position(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The instanceof test also returns false for null.
    if (!(o instanceof Position)) {
      return false;
    }
    Position other = (Position) o;
    return line == other.line && column == other.column;
  }

  @Override
  public int hashCode() {
    return Objects.hash(line, column);
  }

  @Override
  public String toString() {
    return "Position[" + line + ":" + column + "]";
  }
}
