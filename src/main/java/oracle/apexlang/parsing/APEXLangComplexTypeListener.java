/*
 * Collects the top-level parameter lines of a complex type while an ANTLR walker visits its parse
 * tree. Each matched line token becomes a RawParameter paired with its character range, kept in
 * visit order. Callers should read the getters after the walk has finished.
 */
package oracle.apexlang.parsing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.apexlang.antlr.APEXLangComplexTypeBaseListener;
import oracle.apexlang.antlr.APEXLangComplexTypeParser;
import oracle.apexlang.core.ParsingUtil;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawParameter;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public class APEXLangComplexTypeListener extends APEXLangComplexTypeBaseListener {
    private final List<APEXLangComplexTypeParsing.ComplexTypeEntry> firstLevelEntries = new ArrayList<>();

    /**
     * The range end is stopIndex + 1 because ANTLR stop indices are inclusive, so a token covering
     * characters 4 to 9 gives the half-open range 4 to 10.
     */
    private void addEntry(TerminalNode node, RawParameter rawParameter) {
        Token symbol = node.getSymbol();
        firstLevelEntries.add(new APEXLangComplexTypeParsing.ComplexTypeEntry(rawParameter, new Range(symbol.getStartIndex(), symbol.getStopIndex() + 1)));
    }

    @Override
    public void enterParamLine(APEXLangComplexTypeParser.ParamLineContext ctx) {
        // The four token kinds are tried in this order and only the first one present is used; a
        // line with none of them adds no entry.
        if (ctx.LINE_SINGLE() != null) {
            addEntry(ctx.LINE_SINGLE(), ParsingUtil.contentParser(ctx.LINE_SINGLE(), ""));
            return;
        }

        if (ctx.LINE_ML() != null) {
            addEntry(ctx.LINE_ML(), ParsingUtil.contentParser(ctx.LINE_ML(), ""));
            return;
        }

        if (ctx.LINE_COMPLEX() != null) {
            addEntry(ctx.LINE_COMPLEX(), ParsingUtil.contentParserObject(ctx.LINE_COMPLEX()));
            return;
        }

        if (ctx.ARRAY() != null) {
            addEntry(ctx.ARRAY(), ParsingUtil.contentParserArray(ctx.ARRAY(), ""));
        }
    }

    public List<APEXLangComplexTypeParsing.ComplexTypeEntry> getFirstLevelEntries() {
        // The caller gets a copy, so changing it does not alter the collected entries.
        return new ArrayList<>(firstLevelEntries);
    }

    public Set<RawParameter> getFirstLevelRawParameters() {
        // LinkedHashSet keeps first-seen order and drops any parameter equal to an earlier one.
        Set<RawParameter> rawParameters = new LinkedHashSet<>();
        for (APEXLangComplexTypeParsing.ComplexTypeEntry firstLevelEntry : firstLevelEntries) {
            rawParameters.add(firstLevelEntry.rawParameter());
        }
        return rawParameters;
    }
}
