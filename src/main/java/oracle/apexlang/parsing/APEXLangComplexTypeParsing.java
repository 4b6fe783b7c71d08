/*
 * Reads a complex-type body with the lexer alone, without a parse tree, and turns each
 * LINE_UNKNOWN or ARRAY token into a RawParameter paired with its character range. The overloads
 * differ only in how positions are reported: relative to the given text, shifted by a base offset,
 * or remapped to the line and column of an enclosing source. The readComplexType variants drop the
 * ranges and return the parameters in token order, without duplicates.
 */
package oracle.apexlang.parsing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.core.ParsingUtil;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawParameter;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;

// Core utility class that provides parsing functionality for @ComplexType
public class APEXLangComplexTypeParsing {
    /**
     * Pairs a parsed parameter with the half-open character range of the token it came from.
     */
    public record ComplexTypeEntry(RawParameter rawParameter, Range range) {
        /**
         * Only the range moves; the RawParameter keeps its own positions, so use
         * withSourceLocation when those must also be shifted.
         */
        public ComplexTypeEntry withBaseOffset(int start) {
            return new ComplexTypeEntry(rawParameter, new Range(start + range.getStart(), start + range.getEnd()));
        }

        public ComplexTypeEntry withSourceLocation(int start, int line, int column) {
            int resolvedLine = line + rawParameter.getLine() - 1;
            // Only the first snippet line shares its source line with the text before the snippet,
            // so its column is shifted; for example, column 5 with a starting column of 20 gives
            // 25. Later lines keep their column unchanged.
            int resolvedColumn = rawParameter.getLine() == 1
                    ? column + rawParameter.getColumn()
                    : rawParameter.getColumn();
            return new ComplexTypeEntry(
                    rawParameter.withSourceLocation(
                            resolvedLine,
                            resolvedColumn,
                            start + rawParameter.getStart(),
                            start + rawParameter.getEnd()
                    ),
                    new Range(start + range.getStart(), start + range.getEnd())
            );
        }
    }

    public static List<ComplexTypeEntry> readComplexTypeEntries(String code) {
        var lexer = new APEXLangLexer(CharStreams.fromString(code));
        List<ComplexTypeEntry> entries = new ArrayList<>();

        // Empty input yields EOF at once and returns an empty list.
        Token token = lexer.nextToken();
        while (token.getType() != Token.EOF) {
            // ARRAY is treated as an array in toComplexTypeEntry; every type other than LINE_UNKNOWN
            // or ARRAY is skipped.
            if (token.getType() == APEXLangLexer.LINE_UNKNOWN
                    || token.getType() == APEXLangLexer.ARRAY) {
                entries.add(toComplexTypeEntry(token));
            }
            token = lexer.nextToken();
        }

        return entries;
    }

    public static List<ComplexTypeEntry> readComplexTypeEntries(String code, int start) {
        return readComplexTypeEntries(code).stream()
                .map(entry -> entry.withBaseOffset(start))
                .collect(Collectors.toList());
    }

    public static List<ComplexTypeEntry> readComplexTypeEntries(String code, int start, int line, int column) {
        return readComplexTypeEntries(code).stream()
                .map(entry -> entry.withSourceLocation(start, line, column))
                .collect(Collectors.toList());
    }

    public static Set<RawParameter> readComplexType(String code) {
        return readComplexTypeEntries(code).stream()
                .map(ComplexTypeEntry::rawParameter)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Unlike the single-argument form, this one reports positions in the enclosing source before
     * duplicates are removed.
     */
    public static Set<RawParameter> readComplexType(String code, int start, int line, int column) {
        return readComplexTypeEntries(code, start, line, column).stream()
                .map(ComplexTypeEntry::rawParameter)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static ComplexTypeEntry toComplexTypeEntry(Token token) {
        boolean isArray = token.getType() == APEXLangLexer.ARRAY;
        ParsingUtil.ParseResult parseResult = ParsingUtil.parseProperty(token);
        boolean isComplexType = parseResult.isComplexType();
        // The complex check comes first, so it also wins for an ARRAY token. A complex value loses
        // its first and last character, so a 5-character value keeps its middle 3. Array element
        // values are joined by newlines, with null as empty, so a, null, b gives "a\n\nb".
        String value = isComplexType
                ? parseResult.getValue().substring(1, parseResult.getValue().length() - 1)
                : isArray
                ? ParsingUtil.parseArrayProperty(token).stream()
                .map(arrayParseResult -> arrayParseResult.getValue() == null ? "" : arrayParseResult.getValue())
                .collect(Collectors.joining("\n"))
                : parseResult.getValue();
        RawParameter rawParameter = new RawParameter(parseResult.getKey(), value, "", token, isArray, isComplexType);
        // The same exclusive-end convention as the listener, so entries from both sources have
        // comparable ranges.
        return new ComplexTypeEntry(rawParameter, new Range(token.getStartIndex(), token.getStopIndex() + 1));
    }
}
