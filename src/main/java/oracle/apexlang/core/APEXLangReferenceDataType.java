package oracle.apexlang.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is a specialization of APEXLangStringDataType for component names that may be normalized.
 * It holds on to the target component to allow for retrieving bind variables from it in toPlSql.
 */
public class APEXLangReferenceDataType extends APEXLangStringDataType {

    /**
     * Stored regardless of supportsNotFlag; toPlSql only emits it as :is_not when supportsNotFlag
     * is true.
     */
    private boolean notFlag;
    private Component referencedComponent;
    protected String refAppId;
    private boolean isGlobalPage;

    /**
     * Instantiate a new APEXLangReferenceDataType.
     *
     * @param data                the data (string identifier)
     * @param referencedComponent the target component - may be null
     * @param refAppId            the reference app id
     * @param dataType            the data type from which to copy the relevant info
     * @param centralThemeAppId   the central theme app id portion of the reference
     * @param supportsNotFlag     set to true if the identifier that references this component has a "not" flag (&#60;not&#62;:foo)
     * @param notFlag             set to true if the not flag is set, always false if supportsNotFlag is false
     * @param template            the pl/sql template to use when generating the PL/SQL definition
     * @param isGlobalPage        set to true if the reference is within the same app or archive but to a glboal page
     */
    public APEXLangReferenceDataType(String data, Component referencedComponent, String refAppId, APEXLangStringDataType dataType, String centralThemeAppId, boolean supportsNotFlag, boolean notFlag, String template, boolean isGlobalPage) {
        // Only the output type is taken from dataType; the central theme app id and not-flag
        // support come from their own parameters.
        super(data, dataType.getOutputType(), template);
        super.setCentralThemeAppId(centralThemeAppId);
        this.refAppId = refAppId;
        this.referencedComponent = referencedComponent;
        // Assigned after super because the inherited constructor always resets supportsNotFlag to
        // false.
        this.supportsNotFlag = supportsNotFlag;
        this.notFlag = notFlag;
        this.isGlobalPage = isGlobalPage;
    }

    /**
     * Instantiate a new APEXLangReferenceDataType.
     *
     * @param data                the data (string identifier)
     * @param referencedComponent the target component - may be null
     * @param refAppId            the reference app id
     * @param outputType          the output type
     * @param centralThemeAppId   the central theme app id portion of the reference
     * @param supportsNotFlag     set to true if the identifier that references this component has a "not" flag (&#60;not&#62;:foo)
     * @param notFlag             set to true if the not flag is set, always false if supportsNotFlag is false
     * @param template            the pl/sql template to use when generating the PL/SQL definition
     */
    public APEXLangReferenceDataType(String data, Component referencedComponent, String refAppId, String outputType, String centralThemeAppId, boolean supportsNotFlag, boolean notFlag, String template) {
        // This constructor leaves isGlobalPage false.
        super(data, outputType, template);
        super.setCentralThemeAppId(centralThemeAppId);
        this.refAppId = refAppId;
        this.referencedComponent = referencedComponent;
        this.supportsNotFlag = supportsNotFlag;
        this.notFlag = notFlag;
    }

    /**
     * Return the target component - may be null
     * @return the target component or null
     */
    public Component getReferencedComponent() {
        return referencedComponent;
    }

    @Override
    public String toPlSql() {
        return toPlSql(null);
    }

    @Override
    public String toPlSql(Set<String> importFileSet) {
        // A later put for the same key replaces the earlier value. For example, a component bind
        // variable named app_id becomes :ref_app_id and overrides the value set just below.
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(":ref_app_id", refAppId);
        replacements.put(":central_theme_app_id", centralThemeAppId == null ? "null" : centralThemeAppId);
        replacements.put(":is_global_page", isGlobalPage ? "true" : "false");
        // Defaults to false. It only becomes true when an import file set is given and it lacks
        // the referenced component's file.
        replacements.put(":ref_has_to_exist", "false");
        if (referencedComponent != null) {
            addBindVariableReplacements(replacements, "ref_", referencedComponent.readBindVariables());
            replacements.put(":ref_component_type_id", referencedComponent.getTypeId());

            Component refParent = referencedComponent.getParent();
            if (refParent != null) {
                addBindVariableReplacements(replacements, "ref_parent_", refParent.readBindVariables());
                Component refGrandParent = refParent.getParent();
                if (refGrandParent != null) {
                    addBindVariableReplacements(replacements, "ref_grandparent_", refGrandParent.readBindVariables());
                    // Ancestors above the grandparent each get one more "great_". The 3rd ancestor
                    // is ref_grandparent_, the 4th ref_great_grandparent_, the 5th
                    // ref_great_great_grandparent_.
                    Component cursor = refGrandParent.getParent();
                    String prefix = "great_";
                    while (cursor != null) {
                        addBindVariableReplacements(replacements, "ref_" + prefix + "grandparent_", cursor.readBindVariables());
                        cursor = cursor.getParent();
                        prefix += "great_";
                    }
                }
            }

            // With a null import set, as from toPlSql(), this stays false.
            if (importFileSet != null && !importFileSet.contains(referencedComponent.getFilename())) {
                replacements.put(":ref_has_to_exist", "true");
            }
        } else {
            // With no resolved component, only the identifier text is bound, as a quoted PL/SQL
            // literal.
            replacements.put(":ref_identifier1", APEXLangCompilerUtils.toPlSqlStringLiteral(getValue()));
        }

        if (supportsNotFlag) {
            replacements.put(":is_not", notFlag ? "true" : "false");
        }

        // Plugin identifiers are added last, so they replace any earlier entry with the same key.
        if (pluginExternalIdentifier != null) {
            for (Map.Entry<String, String> bindVariableEntry : pluginExternalIdentifier.entrySet()) {
                replacements.put(":plugin_" + bindVariableEntry.getKey(), bindVariableEntry.getValue());
            }
        }

        return Transpiler.replaceExactTokensOutsideLiterals(template, replacements);
    }

    /**
     * This method is called to add all replacements for a component's bind variables.
     * By default, this uses the prefix and the bind variable name to build the actual replacement
     * name.
     *
     * @param replacements  map of all placeholder replacements for the result sql
     * @param prefix        data prefix for the placeholder, e.g. ref_ for the direct reference or ref_parent_ for its parent
     * @param bindVariables map of the relevant bind variables names and their values
     */
    protected void addBindVariableReplacements(Map<String, String> replacements, String prefix, Map<String, String> bindVariables) {
        // The key is ":" + prefix + name. Prefix "ref_parent_" and name "id" give
        // ":ref_parent_id"; an empty prefix gives ":id".
        for (Map.Entry<String, String> bindVariableEntry : bindVariables.entrySet()) {
            replacements.put(":" + prefix + bindVariableEntry.getKey(), bindVariableEntry.getValue());
        }
    }

    /**
     * Set the not flag.
     * @param notFlag  set to true if the not flag is set
     */
    public void setNotFlag(boolean notFlag) {
        this.notFlag = notFlag;
    }


    public String getRefAppId() {
        return refAppId;
    }

    protected boolean isNotFlag() {
        return notFlag;
    }
}
