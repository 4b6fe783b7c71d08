package oracle.apexlang.core;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Result of the compilation of an APEX Lang source.
 */
public class APEXLangCompilationResult
{
    private final APEXLangSyntaxError [] errors;
    private final APEXLangWarning [] warnings;
    private final java.util.List<Component> componentsParameters;
    private final java.util.List<String> generatedSQLArtifacts;
    private final String preImportSql;
    private final String postImportSql;
    final APEXLangCompilerContext compilerContext;

    /** Cached PL/SQL output, generated on first request */
    private String plsqlOutput;

    private final boolean hasSupportingObjects;

    /**
     * Passed to Transpiler as the size limit for processed PL/SQL blocks.
     */
    public final Integer PROCESSED_PLSQL_BLOCK_MAX_SIZE = 100000;

    public APEXLangCompilationResult(APEXLangSyntaxError [] errors, APEXLangWarning[] warnings,
                                     java.util.List<Component> componentsParameters,
                                     java.util.List<String> generatedSQLArtifacts,
                                     String preImportSql, String postImportSql,
                                     APEXLangCompilerContext compilerContext, boolean hasSupportingObjects)
    {
        this.errors = errors;
        this.componentsParameters = componentsParameters;
        this.warnings = warnings;
        this.generatedSQLArtifacts = generatedSQLArtifacts;
        this.preImportSql = preImportSql;
        this.postImportSql = postImportSql;
        this.compilerContext = compilerContext;
        this.plsqlOutput = null;
        this.hasSupportingObjects = hasSupportingObjects;
    }

    public APEXLangCompilationResult(APEXLangSyntaxError [] errors, APEXLangWarning[] warnings,
                                     java.util.List<Component> componentsParameters,
                                     java.util.List<String> generatedSQLArtifacts,
                                     String preImportSql, String postImportSql,
                                     APEXLangCompilerContext compilerContext)
    {
        // hasSupportingObjects defaults to false.
        this(errors, warnings, componentsParameters, generatedSQLArtifacts, preImportSql, postImportSql, compilerContext, false);
    }

    public APEXLangCompilationResult(String plsqlOutput) {
        // Only the preset PL/SQL is meaningful here; warnings, components and the compiler context
        // stay null.
        this(new APEXLangSyntaxError[0], null, null, null, null, null, null);
        this.plsqlOutput = plsqlOutput;
    }

    public APEXLangCompilationResult(APEXLangSyntaxError versionError) {
        // Result carrying a single error, with empty warnings and components and no compiler
        // context.
        this(new APEXLangSyntaxError[]{versionError}, new APEXLangWarning[0], List.of(), null, null, null, null);
    }

    /**
     * Getter - return observed errors during compilation.
     * @return array of APEXLangSyntaxError
     */
    public APEXLangSyntaxError [] getErrors()
    {
        return errors;
    }

    /**
     * Getter - return generated PL/SQL output
     * @return string with generated PL/SQL
     */
    public String getPlsqlOutput() {
        // Transpiled on the first call only; later calls, and results built from a String, return
        // the stored text.
        if (plsqlOutput == null) {
            plsqlOutput = Transpiler.transpile(componentsParameters, generatedSQLArtifacts, preImportSql, postImportSql, compilerContext);
        }
        return plsqlOutput;
    }

    /**
     * Transpile APEX Lang into processed PL/SQL blocks
     *
     * @param processor     a plsql block processor
     * @param importFileSet the file ids to import
     */
    public void processPlSqlOutput(APEXLangPlSqlBlockProcessor processor, Set<String> importFileSet) throws APEXLangPlSqlBlockProcessingException {
        // Transpiles anew on every call; the text cached by getPlsqlOutput is neither used nor
        // updated.
        Transpiler.transpile(componentsParameters, generatedSQLArtifacts, preImportSql, postImportSql, compilerContext, PROCESSED_PLSQL_BLOCK_MAX_SIZE, importFileSet, processor);
    }

    /**
     * Validate if a set of file ids is valid for import, an invalid set would
     * violate component boundaries.
     *
     * @param importFileSet the id set to verify
     * @throws APEXLangIllegalFileImportSet when the id set is illegal
     */
    public void validateImportFileSet(Set<String> importFileSet) throws APEXLangIllegalFileImportSet {
        // The set is checked against the file ids in the compiler context and its component-type
        // file boundary index.
        Transpiler.validateImportFileSet(importFileSet, compilerContext.getFileMap().keySet(), componentsParameters, compilerContext.getComponentTypeFileBoundaryIndex());
    }

    /**
     * Transpile APEX Lang into processed PL/SQL blocks
     *
     * @param processor a plsql block processor
     */
    @Deprecated
    public void processPlSqlOutput(APEXLangPlSqlBlockProcessor processor) throws APEXLangPlSqlBlockProcessingException {
        // Delegates with a null import set.
        this.processPlSqlOutput(processor, null);
    }

    /**
     * Getter - return the collected component parameter details.
     * This data includes the values of the compiled components.
     * @return collection of components
     */
    public Collection<Component> getComponentsParameters()
    {
        return this.componentsParameters;
    }

    /**
     * Getter - return an array of APEXLangWarning
     * @return array of APEXLangWarning
     */
    public APEXLangWarning [] getWarnings()
    {
        return this.warnings;
    }

    public boolean hasSupportingObjects() {
        return hasSupportingObjects;
    }
}
