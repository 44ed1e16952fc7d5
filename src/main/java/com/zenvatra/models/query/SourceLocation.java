/*
 * An immutable line and column pair with value equality, so equal positions compare equal and can
 * serve as map keys, plus a toMap form for error output.
 */
package com.zenvatra.models.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A line and column in the source of an operation.
 */
public class SourceLocation {

    private final int line;
    private final int column;

    /**
     * No range is checked; any int, zero or negative included, is kept as given.
     */
    public SourceLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * The GraphQL error location shape: {"line": ..., "column": ...}.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so line always comes before column in the output.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("line", line);
        map.put("column", column);
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also accepts subclasses and returns false for null, so no separate null check
        // is needed.
        if (!(obj instanceof SourceLocation)) {
            return false;
        }
        SourceLocation that = (SourceLocation) obj;
        return line == that.line && column == that.column;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal locations give equal hash codes.
        return Objects.hash(line, column);
    }

    @Override
    public String toString() {
        return "SourceLocation{line=" + line + ", column=" + column + '}';
    }
}
