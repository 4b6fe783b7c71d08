/*
 * Renders a reference to a subscribed component as PL/SQL by filling the template's colon
 * placeholders. With a component given, that component's own bind variables fill unprefixed
 * placeholders. Without one, the reference text is parsed into identifiers that are matched from
 * the right against the referenced scope's bind variables and then against each ancestor level in
 * turn. This yields ref_, ref_parent_, ref_grandparent_ and ref_great_..._grandparent_
 * placeholders. The not flag and plugin identifiers are then added the same way as in the parent
 * class.
 */
package oracle.apexlang.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class APEXLangSubscriptionReferenceDataType extends APEXLangReferenceDataType {
    private final List<ReferenceBindVariable> bindVariables;
    private final List<List<ReferenceBindVariable>> bindVariableHierarchy;
    private final Component component;

    APEXLangSubscriptionReferenceDataType(String data, String refAppId, Component component, List<ReferenceBindVariable> bindVariables, List<List<ReferenceBindVariable>> bindVariableHierarchy, String template, APEXLangStringDataType dataType, boolean supportsNotFlag, boolean notFlag) {
        // The parent gets no referenced component and an empty central theme app id. Its ancestor
        // walk is never reached because this class overrides toPlSql(Set), and the inherited
        // no-argument toPlSql dispatches here with null.
        super(data, null, refAppId, dataType, "", supportsNotFlag, notFlag, template, false);
        this.bindVariables = bindVariables;
        this.bindVariableHierarchy = bindVariableHierarchy;
        this.component = component;
    }

    @Override
    public String toPlSql(Set<String> importFileSet) {
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(":ref_app_id", refAppId);
        replacements.put(":central_theme_app_id", centralThemeAppId == null ? "null" : centralThemeAppId);
        // Unlike the parent, this does not check any filename: any non-null import file set marks
        // the reference as required to exist.
        replacements.put(":ref_has_to_exist", importFileSet == null ? "false" : "true");
        if (component == null) {
            addHierarchicalReferenceReplacements(replacements, getValue());
        } else {
            // With an empty prefix, each bind variable name maps straight to a placeholder, so a
            // variable "name" fills ":name".
            addBindVariableReplacements(replacements, "", component.readBindVariables());
        }

        if (supportsNotFlag) {
            replacements.put(":is_not", isNotFlag() ? "true" : "false");
        }

        if (pluginExternalIdentifier != null) {
            for (Map.Entry<String, String> bindVariableEntry : pluginExternalIdentifier.entrySet()) {
                replacements.put(":plugin_" + bindVariableEntry.getKey(), bindVariableEntry.getValue());
            }
        }

        return Transpiler.replaceExactTokensOutsideLiterals(template, replacements);
    }

    private void addHierarchicalReferenceReplacements(Map<String, String> replacements, String referenceValue) {
        try {
            List<String> identifiers = ParsingUtil.parseReference(referenceValue);
            identifiers = addReferenceScopeReplacements(replacements, "ref_", bindVariables, identifiers);

            int ancestorDepth = 1;
            for (List<ReferenceBindVariable> ancestorBindVariables : bindVariableHierarchy) {
                identifiers = addReferenceScopeReplacements(replacements, getAncestorPrefix(ancestorDepth++), ancestorBindVariables, identifiers);
            }
        } catch (APEXLangException e) {
            // If parsing fails, the whole raw text becomes a single quoted identifier. Entries
            // already added before the exception stay in the map.
            replacements.put(":ref_identifier1", APEXLangCompilerUtils.toPlSqlStringLiteral(referenceValue));
        }
    }

    private List<String> addReferenceScopeReplacements(Map<String, String> replacements, String prefix, List<ReferenceBindVariable> bindVariables, List<String> identifiers) {
        if (bindVariables == null || bindVariables.isEmpty()) {
            return identifiers;
        }

        // Trace: identifiers [a,b,c] with two bind variables give a start index of 1, so the
        // variables take b and c and [a] is returned for the next ancestor. With [c] and two
        // variables, the start is 0, so the first variable gets c and the second gets null; an
        // empty list is returned, leaving every ancestor null.
        int startIdentifierIndex = Math.max(identifiers.size() - bindVariables.size(), 0);
        int localIndex = startIdentifierIndex;
        Map<String, String> bindVariableValues = new LinkedHashMap<>();
        for (ReferenceBindVariable bindVariable : bindVariables) {
            String param = localIndex < identifiers.size() ? identifiers.get(localIndex++) : null;
            bindVariableValues.put(bindVariable.getName(), param != null ?
                APEXLangCompilerUtils.toPlSqlStringLiteral(bindVariable.getReturnValue(param)) : "null");
        }

        addBindVariableReplacements(replacements, prefix, bindVariableValues);

        return startIdentifierIndex > 0 ? identifiers.subList(0, startIdentifierIndex) : List.of();
    }

    static final class ReferenceBindVariable {
        private final String name;
        private final Map<String, String> returnValues;

        ReferenceBindVariable(String name, Map<String, String> returnValues) {
            this.name = name;
            this.returnValues = returnValues;
        }

        String getName() {
            return name;
        }

        String getReturnValue(String value) {
            // An identifier with no mapped return value is passed through unchanged.
            return returnValues.getOrDefault(value, value);
        }
    }

    /**
     * Depth 3 runs the loop once, giving ref_great_grandparent_; depth 4 gives
     * ref_great_great_grandparent_, matching the parent's naming.
     */
    private String getAncestorPrefix(int ancestorDepth) {
        if (ancestorDepth == 1) {
            return "ref_parent_";
        }
        if (ancestorDepth == 2) {
            return "ref_grandparent_";
        }
        StringBuilder prefix = new StringBuilder("ref_");
        for (int i = 2; i < ancestorDepth; i++) {
            prefix.append("great_");
        }
        return prefix.append("grandparent_").toString();
    }
}
