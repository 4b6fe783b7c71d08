/*
 * Generates the PL/SQL that imports parsed components, emitting it as a series of anonymous blocks
 * handed one by one to an APEXLangPlSqlBlockProcessor. transpile validates an optional file
 * subset, orders components depth-first with parents before children, then writes pre-import SQL,
 * load code for a subset import, LOB chunk assignments, each component's PL/SQL, generated
 * artifacts and post-import SQL into a shared StringBuilder. Every piece is preceded by an
 * l_source assignment, and when the builder would grow past the size limit the current block is
 * closed with the exception handler, passed on and cleared before a new block opens.
 * processImportError later maps a database error back to a source location and to the code that
 * follows the matching l_source line. The only mutable static state is the per-thread block size
 * override.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Every member is static, so nothing is shared between calls except the thread-local size
 * override.
 */
class Transpiler {
    /*
     * Place Holders Begin
     */
    static final String PLSQL_PLACEHOLDER_PARAMETERS = "%parameters%";
    static final String PLSQL_PLACEHOLDER_VALUE = ":value";
    static final String PLSQL_PLACEHOLDER_PARENT_EXTERNAL_IDENTIFICATION = ":parent_identifier";
    static final String PLSQL_PLACEHOLDER_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":grandparent_identifier";
    static final String PLSQL_PLACEHOLDER_GREAT_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":great_grandparent_identifier";
    static final String PLSQL_PLACEHOLDER_GREAT_GREAT_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":great_great_grandparent_identifier";
    static final String PLSQL_PLACEHOLDER_IS_GLOBAL_PAGE = ":is_global_page";
    static final String PLSQL_PLACEHOLDER_REF_APP_ID = ":ref_app_id";
    static final String PLSQL_PLACEHOLDER_IS_NOT = ":is_not";
    static final String PLSQL_PLACEHOLDER_EXTERNAL_IDENTIFIER = ":external_identifier"; // PLSQL template
    static final String PLSQL_PLACEHOLDER_WORKSPACE_ID = ":workspace_id"; // PLSQL template
    static final String PLSQL_PLACEHOLDER_APP_ID = ":app_id"; // PLSQL template
    static final String PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID = ":central_theme_app_id"; // PLSQL template
    /**
     * In pre-import SQL this token becomes the list built by getCentralThemeAppIds.
     */
    static final String PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_IDS = ":central_theme_app_ids"; // PLSQL template
    static final String PLSQL_PLACEHOLDER_CURRENT_THEME_ID = ":current_theme_identifier1"; // PLSQL template
    //Plugin Component String Placeholder
    static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_EXPRESSION = ":plugin_attribute_expression";
    static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_NO = ":plugin_attribute_no";
    static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_STATIC_ID = ":plugin_attribute_static_id";
    //hex-to-blob conversion
    static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE = "wwv_flow_imp.g_vc2_tables(1) := wwv_flow_imp.empty_varchar2_table; \n";
    static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_HEX_VALUE = ":hexValue";
    static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_INDEX_VALUE = ":index";
    static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_VALUE =
            "wwv_flow_imp.g_vc2_tables(1)(:index) := '"
                    + PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_HEX_VALUE + "';\n";
    /**
     * When a component's hex content is null or empty, this exact text in its generated PL/SQL is
     * swapped for PLSQL_EMPTY_EXT_FILE_PARAM_VALUE.
     */
    static final String PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE =
            "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))";
    /**
     * Written in place of any chunk assignments when a component declares external file content
     * but has none.
     */
    static final String PLSQL_EMPTY_EXT_FILE_VARIABLE = "wwv_flow_imp.g_varchar2_table := wwv_flow_imp.empty_varchar2_table;\n";
    static final String PLSQL_EMPTY_EXT_FILE_PARAM_VALUE =
            "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)";
    //Plugin Component External Map Placeholder
    static final String PLSQL_PLACEHOLDER_PLUGIN_EXT_IDENTIFIER = ":plugin_identifier";
    //import component
    static final String PLSQL_PLACEHOLDER_IS_COMPONENT_IMPORT = ":is_component_import";
    // has_to_exist placeholder
    static final String PLSQL_PLACEHOLDER_HAS_TO_EXIST = "has_to_exist";
    static final String PLSQL_PLACEHOLDER_REF_HAS_TO_EXIST = ":ref_has_to_exist";
    static final String PLSQL_PLACEHOLDER_PARENT_HAS_TO_EXIST = ":parent_has_to_exist";
    static final String PLSQL_PLACEHOLDER_GRANDPARENT_HAS_TO_EXIST = ":grandparent_has_to_exist";
    // TODATE format
    static final String PLSQL_PLACEHOLDER_TODATE_DATE_VALUE = ":dateValue";
    /**
     * The date value is substituted between the quotes and must carry a literal T between date and
     * time, as the mask expects.
     */
    static final String PLSQL_PLACEHOLDER_TODATE_FORMAT = "to_date('" +
        PLSQL_PLACEHOLDER_TODATE_DATE_VALUE + "', 'YYYY-MM-DD\"T\"HH24:MI:SS')";
    static final String PLSQL_PLACEHOLDER_TO_TIMESTAMP_TZ_FORMAT = "to_timestamp_tz('" +
        PLSQL_PLACEHOLDER_TODATE_DATE_VALUE + "', 'YYYY-MM-DD\"T\"HH24:MI:SS TZR')";
    /*
     * Place Holders End
     */
    static final String PLSQL_TABLES = "wwv_flow_imp.g_vc2_tables";
    /**
     * Type id of the application component; its children are the roots of import families, and it
     * is where theme lookups start.
     */
    static final String COMPONENT_ID_APPLICATION = "1000";
    /**
     * Written as a SQL line comment at the top of every block's exception section.
     */
    static final String EXCEPTION_HANDLER_CALL_COMMENT =
        "process the exception using l_source to determine the location";

    /**
     * processImportError reads the JSON object found between the first two occurrences of this
     * marker in an exception message.
     */
    private static final String IMPORT_ERROR_MARKER = "<<IMPORT-ERROR>>";
    private static final String IMPORT_ERROR_CODE = "-20999";
    private static final String IMPORT_ERROR_ORA_CODE = "ORA-" + IMPORT_ERROR_CODE;
    private static final String BLOB = "blob";
    private static final String CLOB = "clob";

    /**
     * Clears every row of every collection in wwv_flow_imp.g_vc2_tables.
     */
    private static final String PLSQL_TABLES_DELETE =
            PLSQL_TABLES + ".delete;\n";

    private static final Logger LOGGER = Logger.getLogger(Transpiler.class.getName());

    /**
     * Upper bound, in characters, on the content collected for one block; any larger requested
     * size is clamped to this.
     */
    private static final Integer MAX_ANON_BLOCK_SIZE = 2500000;

    /**
     * Set per thread by setMaxAnonBlockSize and checked before the maxAnonBlockSize argument; it
     * stays in force for that thread until set again, and setting null falls back to the argument.
     */
    private static final ThreadLocal<Integer> maxAnonBlockSizeOverride = new ThreadLocal<>();

    /**
     * The bind variable is used as a regular expression by split, while the replacement is
     * inserted literally. The trailing space keeps a match at the very end: for "x:a", ":a" and
     * "1", "x:a " splits to ["x", " "], joins to "x1 " and is cut to "x1". Without the space,
     * split drops the trailing empty piece and "x:a" would become "x".
     */
    static String replaceAllSafely(String template, String bindVariable, String replacement) {
        String result = String.join(replacement, (template + " ").split(bindVariable));
        return result.substring(0, result.length() - 1);
    }

    /**
     * Replaces keys only outside single-quoted literals and only where a key begins at a ':' or
     * '%' character, so a key that starts with any other character never matches. Matched text is
     * replaced by the value and skipped, and the value is not scanned again. For example, with
     * ":app_id" and ":app_ids" both present, "x :app_ids 'a :app_id'" replaces only the first
     * token, using the longer key.
     */
    static String replaceExactTokensOutsideLiterals(
            String template, Map<String, String> replacements) {
        // A null or empty template, or no replacements, returns the template as given, null
        // included.
        if (template == null || template.isEmpty() || replacements == null || replacements.isEmpty()) {
            return template;
        }
        List<Map.Entry<String, String>> replacementEntries = new ArrayList<>(replacements.entrySet());
        // Works on a copy of the entries, so the caller's map is untouched; entries with a null or
        // empty key or a null value are ignored.
        replacementEntries.removeIf(entry -> entry.getKey() == null
                || entry.getKey().isEmpty()
                || entry.getValue() == null);
        if (replacementEntries.isEmpty()) {
            return template;
        }
        // Longest keys first, so a key that is a prefix of another cannot win over it.
        replacementEntries.sort((left, right)
                -> Integer.compare(right.getKey().length(), left.getKey().length()));

        StringBuilder result = new StringBuilder(template.length());
        int index = 0;
        while (index < template.length()) {
            char current = template.charAt(index);
            // Inside a literal everything is copied as is; a doubled quote is an escaped quote and
            // keeps the literal open, and an unterminated literal runs to the end of the template.
            if (current == '\'') {
                result.append(current);
                index++;
                while (index < template.length()) {
                    char literalChar = template.charAt(index);
                    result.append(literalChar);
                    if (literalChar == '\'') {
                        if (index + 1 < template.length()
                                && template.charAt(index + 1) == '\'') {
                            result.append(template.charAt(index + 1));
                            index += 2;
                            continue;
                        }
                        index++;
                        break;
                    }
                    index++;
                }
                continue;
            }

            Map.Entry<String, String> matchedEntry = null;
            if (current == ':' || current == '%') {
                for (Map.Entry<String, String> replacementEntry : replacementEntries) {
                    if (template.startsWith(replacementEntry.getKey(), index)) {
                        matchedEntry = replacementEntry;
                        break;
                    }
                }
            }
            if (matchedEntry != null) {
                result.append(matchedEntry.getValue());
                index += matchedEntry.getKey().length();
            } else {
                result.append(current);
                index++;
            }
        }
        return result.toString();
    }

    /**
     * Builds a wwv_flow_t_number constructor from the context's central theme app id followed by
     * the base theme parameter of each theme under the application component. The LinkedHashSet
     * keeps that order and drops repeats: central "42" with base themes "42" and "7" gives
     * "wwv_flow_t_number(42, 7)". With no ids at all the result is the text "null". Values are
     * joined without quoting.
     */
    static String getCentralThemeAppIds(APEXLangCompilerContext compilerContext) {
        Set<String> centralThemeAppIds = new LinkedHashSet<>();
        // Adding current central theme first
        if (compilerContext.getCentralThemeAppId() != null
            && !compilerContext.getCentralThemeAppId().isEmpty()) {
            centralThemeAppIds.add(compilerContext.getCentralThemeAppId());
        }
        // Iterate all Components of Application Scope to fetch
        //   all used Themes as well
        Collection<Component> appComponents =
            compilerContext.getComponentsFromWorkspace(COMPONENT_ID_APPLICATION).values();
        // Only the first application component returned is searched for themes.
        if (appComponents.size() > 0) {
            Component appComponent = appComponents.iterator().next();
            Collection<Component> themes = compilerContext.getComponentsFromComponentScope(
                appComponent, compilerContext.getThemeComponentTypeId()).values();
            for (Component theme : themes) {
                ComponentParameter baseThemeCP = theme.getParameters().get(
                    compilerContext.getBaseThemePropertyId());
                // Themes without a base theme parameter add nothing.
                if (baseThemeCP != null) {
                    centralThemeAppIds.add(baseThemeCP.getValue());
                }
            }
        }

        return !centralThemeAppIds.isEmpty() ? "wwv_flow_t_number(" + String.join(", ",
            centralThemeAppIds) + ")" : "null";
    }

    /**
     * Builds the whole script as one string: SQL*Plus settings, then every block followed by a "/"
     * line, then settings restored. The checked block exception is rethrown unchecked, and the
     * size limit comes from the thread override or the default cap.
     */
    @Deprecated
    static String transpile(List<Component> componentsParsed, List<String> generatedSQLArtifacts,
                            String preImportSql, String postImportSql,
                            APEXLangCompilerContext compilerContext) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("set define off verify off feedback off\n");
        // Makes SQL*Plus stop with the SQL error code and roll back at the first failing block.
        stringBuilder.append("whenever sqlerror exit sql.sqlcode rollback\n");

        try {
            transpile(componentsParsed, generatedSQLArtifacts, preImportSql, postImportSql,
                compilerContext, null, s -> stringBuilder.append(s).append("\n/\n"));
        } catch (APEXLangPlSqlBlockProcessingException e) {
            throw new RuntimeException(e);
        }

        stringBuilder.append("\nset verify on feedback on define on\n");

        return stringBuilder.toString();
    }

    @Deprecated
    static void transpile(List<Component> componentsParsed, List<String> generatedSQLArtifacts,
                          String preImportSql, String postImportSql,
                          APEXLangCompilerContext compilerContext,
                          Integer maxAnonBlockSize,
                          APEXLangPlSqlBlockProcessor blockProcessor)
        throws APEXLangPlSqlBlockProcessingException {
        // A null file set means a full import.
        transpile(componentsParsed, generatedSQLArtifacts, preImportSql, postImportSql,
            compilerContext, maxAnonBlockSize, null, blockProcessor);
    }

    static void transpile(List<Component> componentsParsed, List<String> generatedSQLArtifacts,
                          String preImportSql, String postImportSql,
                          APEXLangCompilerContext compilerContext,
                          Integer maxAnonBlockSize,
                          Set<String> importFileSet,
                          APEXLangPlSqlBlockProcessor blockProcessor)
        throws APEXLangPlSqlBlockProcessingException {
        // Runs before any output is produced. Only APEXLangIllegalFileImportSet is wrapped; the
        // IllegalArgumentException thrown for null or unknown filenames passes through unchanged.
        try {
            validateImportFileSet(importFileSet, compilerContext.getFileMap().keySet(),
                componentsParsed, compilerContext.getComponentTypeFileBoundaryIndex());
        } catch (APEXLangIllegalFileImportSet e) {
            throw new APEXLangPlSqlBlockProcessingException(e);
        }
        String centralThemeAppIds = getCentralThemeAppIds(compilerContext);
        String currentThemeId = compilerContext.getCurrentTheme();
        // Feeds the :is_component_import placeholder; it is "true" whenever a file set is given,
        // even an empty one.
        String isComponentImport = importFileSet == null ? "false" : "true";
        // Precedence is thread override, then argument, then cap. With no override and an argument
        // of 3000000 the limit is 2500000, and a null argument also gives 2500000. Small values
        // are not raised; they only make blocks flush sooner.
        Integer maxSize = maxAnonBlockSizeOverride.get();
        if (maxSize == null) {
            maxSize = maxAnonBlockSize;
        }
        if(maxSize == null || maxSize > MAX_ANON_BLOCK_SIZE) {
            maxSize = MAX_ANON_BLOCK_SIZE;
        }
        StringBuilder stringBuilder = new StringBuilder();

        // Only the first block is opened here; later blocks are opened by addContent right after
        // each flush.
        addAnonBlockBegin(stringBuilder);

        // Pre-import SQL goes straight into the first block, with no l_source line and no size
        // check; workspace and application ids become the literal null.
        if (preImportSql != null && !preImportSql.trim().isEmpty()) {
            String modifiedPreImportSql =
                replaceAllSafely(preImportSql, PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_IDS,
                    centralThemeAppIds);
            modifiedPreImportSql =
                replaceAllSafely(modifiedPreImportSql, PLSQL_PLACEHOLDER_WORKSPACE_ID, "null");
            modifiedPreImportSql =
                replaceAllSafely(modifiedPreImportSql, PLSQL_PLACEHOLDER_APP_ID, "null");
            modifiedPreImportSql = replaceAllSafely(modifiedPreImportSql,
                PLSQL_PLACEHOLDER_IS_COMPONENT_IMPORT, isComponentImport);

            stringBuilder.append(modifiedPreImportSql);
        } else {
            // Keeps the block body non-empty, since PL/SQL needs at least one statement between
            // begin and exception.
            stringBuilder.append("null;\n");
        }

        List<Component> orderedComponents = new ArrayList<>();
        for (Component component : sortedComponents(componentsParsed, compilerContext)) {
            // Reads as (include-if-referenced and not referenced) or (subset import and neither
            // the component's file nor its external file selected), because && binds tighter than
            // ||.
            if (Boolean.TRUE.equals(component.getComponentType().getIncludeIfReferenced())
                    && !compilerContext.isComponentReferenced(component)
                    || importFileSet != null && !isSelectedComponent(component,
                        importFileSet)) {
                continue;
            }
            orderedComponents.add(component);
        }

        // For a subset import, load code is emitted for each selected component and for every
        // component its reference parameters point to, except references that carry a non-blank
        // central theme app id. The LinkedHashSet keeps first-seen order and writes each component
        // once.
        if (importFileSet != null) {
            Set<Component> componentsToLoad = new LinkedHashSet<>();
            for (Component component : orderedComponents) {
                componentsToLoad.add(component);
                for (ComponentParameter parameter : component.getParameters().values()) {
                    if (parameter.getData() instanceof APEXLangReferenceDataType) {
                        APEXLangReferenceDataType apexLangReferenceDataType
                                = (APEXLangReferenceDataType) parameter.getData();
                        boolean hasCentralTheme =
                                apexLangReferenceDataType.centralThemeAppId != null
                                        && !apexLangReferenceDataType.centralThemeAppId.isBlank();
                        if (!hasCentralTheme && apexLangReferenceDataType.getReferencedComponent()
                                != null) {
                            componentsToLoad.add(apexLangReferenceDataType.getReferencedComponent());
                        }
                    }
                }
            }
            if (!componentsToLoad.isEmpty()) {
                stringBuilder.append("\n");
                for (Component component : componentsToLoad) {
                    String load = component.generateLoadComponentCode(currentThemeId, importFileSet,
                            compilerContext.getPageComponentTypeId(),
                            compilerContext.getPageIdentifierPropertyId());
                    if (load != null) {
                        stringBuilder.append(load);
                    }
                }
                stringBuilder.append("\n");
            }
        }

        for (int componentIndex = 0; componentIndex < orderedComponents.size(); componentIndex++) {
            Component currentComponent = orderedComponents.get(componentIndex);
            // Also numbers the component's long CLOB strings 1, 2, … with the table index that
            // their chunk assignments below write to.
            List<APEXLangStringDataType> clobStringDataTypes =
                getCLOBStringDataTypes(currentComponent);
            // True when the component declares external file content but the content is null or
            // empty.
            boolean hasEmptyExternalFileHexContent = currentComponent.hasExternalFileHexContent()
                && (currentComponent.getExternalFileHexContent() == null
                || currentComponent.getExternalFileHexContent().isEmpty());
            // An empty-hex component still counts as having LOB content, so it clears the tables
            // and resets g_varchar2_table, but it does not count as using g_vc2_tables, so it
            // skips the trailing clear.
            boolean componentUsesVc2Tables =
                currentComponent.hasExternalFileHexContent() && !hasEmptyExternalFileHexContent
                || !clobStringDataTypes.isEmpty();
            boolean componentHasLobContent = currentComponent.hasExternalFileHexContent()
                || !clobStringDataTypes.isEmpty();
            // Clearing first means no rows left by an earlier component are read as part of this
            // one.
            if (componentHasLobContent) {
                stringBuilder.append(PLSQL_TABLES_DELETE);
                // Hex content is checked first, so a component with both hex content and long CLOB
                // strings writes only the hex chunks.
                if (currentComponent.hasExternalFileHexContent()) {
                    if (hasEmptyExternalFileHexContent) {
                        stringBuilder.append(PLSQL_EMPTY_EXT_FILE_VARIABLE);
                    } else {
                        String externalFileHexContent =
                            currentComponent.getExternalFileHexContent();
                        // Hex content always goes into table 1. Each chunk of up to 1000 rows is
                        // passed to addContent separately, so a block flush can fall between two
                        // chunks of the same file.
                        for (LobContentChunk chunk = getNextChunk(externalFileHexContent, null,
                            BLOB, 1);
                             chunk != null;
                             chunk = getNextChunk(externalFileHexContent, chunk, BLOB, 1)) {
                            addContent(stringBuilder, chunk.content, currentComponent, maxSize,
                                blockProcessor, compilerContext);
                        }
                    }
                } else if (!clobStringDataTypes.isEmpty()) {
                    // Each CLOB string fills the table whose index getCLOBStringDataTypes gave it.
                    for (APEXLangStringDataType clobDT : clobStringDataTypes) {
                        String clobDTPlsqlData = clobDT.getValue();
                        for (LobContentChunk chunk = getNextChunk(clobDTPlsqlData, null, CLOB,
                            clobDT.getVarchar2TableIndex());
                             chunk != null;
                             chunk = getNextChunk(clobDTPlsqlData, chunk, CLOB,
                                 clobDT.getVarchar2TableIndex())) {
                            addContent(stringBuilder, chunk.content, currentComponent, maxSize,
                                blockProcessor, compilerContext);
                        }
                    }
                }
            }

            // Generated after the chunk assignments, so the assignments come before the component
            // code in the output.
            String componentPlsql = currentComponent.generatePlSQLCode(currentThemeId,
                importFileSet);
            if (hasEmptyExternalFileHexContent) {
                componentPlsql = componentPlsql.replace(PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE,
                    PLSQL_EMPTY_EXT_FILE_PARAM_VALUE);
            }
            addContent(stringBuilder, componentPlsql, currentComponent, maxSize, blockProcessor,
                compilerContext);

            // The tables are cleared after this component unless the next one has LOB content,
            // because that component begins with its own clear.
            if (componentUsesVc2Tables) {
                Component nextComponent = componentIndex + 1 < orderedComponents.size()
                    ? orderedComponents.get(componentIndex + 1)
                    : null;
                boolean nextComponentHasLobContent = nextComponent != null
                    && (nextComponent.hasExternalFileHexContent()
                    || !getCLOBStringDataTypes(nextComponent).isEmpty());
                if (!nextComponentHasLobContent) {
                    stringBuilder.append(PLSQL_TABLES_DELETE);
                }
            }
        }

        // Generated artifacts are written only for a full import.
        if (generatedSQLArtifacts != null && importFileSet == null) {
            for (String generatedSQLArtifact : generatedSQLArtifacts) {
                String content = generatedSQLArtifact;
                if (content != null) {
                    content = content.trim();

                    // Remove a trailing "/" line from the generated SQL artifact.
                    if (content.endsWith("\n/")) {
                        content = content.substring(0, content.length() - 1).trim();
                    }

                    if (!content.isEmpty()) {
                        // Put new line between each artifact, since it was removed above.
                        content = content + "\n";
                        // Artifacts have no component, so their l_source is null.
                        addContent(stringBuilder, content, (String)null, maxSize, blockProcessor, compilerContext);
                    }
                }
            }
        }

        // Only the component-import placeholder is replaced in post-import SQL, and the text is
        // trimmed first.
        if (postImportSql != null && !postImportSql.trim().isEmpty()) {
            String modifiedPostImportSql =
                replaceAllSafely(postImportSql.trim(), PLSQL_PLACEHOLDER_IS_COMPONENT_IMPORT,
                    isComponentImport);

            addContent(stringBuilder, modifiedPostImportSql + "\n", (String)null, maxSize, blockProcessor, compilerContext);
        }

        // Flushes the final block, so at least one block always reaches the processor.
        addAnonBlockEnd(stringBuilder, blockProcessor, compilerContext);
    }

    /**
     * A null set skips every check. Each name must be non-null, be a key of the file map, and
     * equal at least one component's filename or external file path; the first two failures throw
     * IllegalArgumentException, the last throws APEXLangIllegalFileImportSet. An empty set passes.
     * Each matched component's type is then checked.
     */
    static void validateImportFileSet(Set<String> importFileSet,
                                        Set<String> fileMapKeys,
                                        List<Component> components,
                                        ComponentTypeFileBoundaryIndex componentTypeFileBoundaryIndex)
            throws APEXLangIllegalFileImportSet {
        if (importFileSet == null) {
            return;
        }

        Set<Component> selectedComponents = new LinkedHashSet<>();
        for (String filename : importFileSet) {
            if (filename == null) {
                throw new IllegalArgumentException("importFileSet contains a null entry");
            }
            if (!fileMapKeys.contains(filename)) {
                throw new IllegalArgumentException(
                        "importFileSet contains a file outside the compiler file map: " + filename);
            }

            boolean matchedComponent = false;
            for (Component component : components) {
                if (filename.equals(component.getFilename())) {
                    matchedComponent = true;
                    selectedComponents.add(component);
                    // The external path of a component already matched by its filename is not
                    // checked again.
                    continue;
                }

                if (filename.equals(component.getExternalFilePath())) {
                    matchedComponent = true;
                    selectedComponents.add(component);
                }
            }

            if (!matchedComponent) {
                throw new APEXLangIllegalFileImportSet(
                        "importFileSet contains a file without a transpileable component: "
                                + filename);
            }
        }

        for (Component component : selectedComponents) {
            validateSelectedComponentType(component, selectedComponents, components, importFileSet,
                    componentTypeFileBoundaryIndex);
        }
    }

    /**
     * With no boundary index the check is off. A component selected only through its external file
     * path is judged by the index's external-file-subset rule; one selected through its own file,
     * with or without its external file, is judged by the standalone rule. Either way it also
     * passes when its whole family is selected.
     */
    private static void validateSelectedComponentType(Component component,
                                                      Set<Component> selectedComponents,
                                                      List<Component> components,
                                                      Set<String> importFileSet,
                                                      ComponentTypeFileBoundaryIndex componentTypeFileBoundaryIndex)
            throws APEXLangIllegalFileImportSet {
        if (componentTypeFileBoundaryIndex == null) {
            return;
        }

        boolean externalFileSelection = isExternalFilePathSelected(component, importFileSet)
                && !isSourceFilePathSelected(component, importFileSet);
        boolean supported = (externalFileSelection
                ? componentTypeFileBoundaryIndex.isExternalFileSubsetSafe(component.getTypeId())
                : componentTypeFileBoundaryIndex.isStandaloneImportSafe(component.getTypeId()))
                || isCompleteComponentFamily(component, selectedComponents, components);
        if (!supported) {
            throw new APEXLangIllegalFileImportSet(
                    "Component Type Unsupported: "
                            + component.getComponentType().getName().getSingular());
        }
    }

    /**
     * A family is the import root found by findComponentImportRoot plus every component in the
     * list below it. For a page P under the application with regions R1 and R2, selecting P and R1
     * fails, while selecting all three passes. A component with no root, or whose root is not
     * selected, fails.
     */
    private static boolean isCompleteComponentFamily(Component component,
                                                     Set<Component> selectedComponents,
                                                     List<Component> components) {
        Component componentRoot = findComponentImportRoot(component);
        if (componentRoot != null && selectedComponents.contains(componentRoot)) {
            for (Component candidate : components) {
                if (isDescendantOrSelf(candidate, componentRoot) && !selectedComponents.contains(candidate)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts at the component itself, so a direct child of the application is its own root; the
     * application component and anything not under it give null.
     */
    private static Component findComponentImportRoot(Component component) {
        for (Component candidate = component; candidate != null; candidate = candidate.getParent()) {
            if (candidate.getParent() != null
                    && COMPONENT_ID_APPLICATION.equals(candidate.getParent().getTypeId())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Compares identity, not equals, while walking up the parent chain from the component itself.
     */
    private static boolean isDescendantOrSelf(Component component, Component ancestor) {
        for (Component candidate = component; candidate != null; candidate = candidate.getParent()) {
            if (candidate == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExternalFilePathSelected(Component component, Set<String> importFileSet) {
        return component.getExternalFilePath() != null
            && importFileSet.contains(component.getExternalFilePath());
    }

    private static boolean isSourceFilePathSelected(Component component, Set<String> importFileSet) {
        return component.getFilename() != null
            && importFileSet.contains(component.getFilename());
    }

    private static boolean isSelectedComponent(Component component, Set<String> importFileSet) {
        return isSourceFilePathSelected(component, importFileSet)
            || isExternalFilePathSelected(component, importFileSet);
    }

    /**
     * Scans every parameter of all related components for string data whose output type is "clob"
     * and whose value is over 1000 characters. As a side effect each match gets a 1-based table
     * index in list order. The lookahead in transpile calls this for the next component as well,
     * and that component's own call in the next loop iteration sets its indexes again.
     */
    private static List<APEXLangStringDataType> getCLOBStringDataTypes(Component component) {
        List<APEXLangStringDataType> clobStringDataTypes = new ArrayList<>();
        for (Component relComponent : component.getAllRelatedComponents()) {
            for (Map.Entry<String, ComponentParameter> entry :
                relComponent.getParameters().entrySet()) {
                ComponentParameter parameter = entry.getValue();
                if (parameter.getData() instanceof APEXLangStringDataType) {
                    APEXLangStringDataType dt = (APEXLangStringDataType) parameter.getData();
                    if (CLOB.equals(dt.getOutputType())
                        && dt.getValue() != null
                        && dt.getValue().length() > 1000) { //NOPMD: AvoidLiteralsInIfCondition
                        clobStringDataTypes.add(dt);
                        dt.setVarchar2TableIndex(clobStringDataTypes.size());
                    }
                }
            }
        }
        return clobStringDataTypes;
    }

    /**
     * The location has the form "filename:line:column:name". processImportError rebuilds the same
     * form with the error's token in the last place, so code is only found again when that token
     * equals the component name. A missing component or filename gives a null location.
     */
    private static void addContent(StringBuilder target, String source, Component component,
                                   int maxSize, APEXLangPlSqlBlockProcessor blockProcessor,
                                   APEXLangCompilerContext compilerContext)
        throws APEXLangPlSqlBlockProcessingException {
        String sourceLocation = null;
        if (component != null && component.getFilename() != null) {
            sourceLocation = component.getFilename()
                + ':' + component.getLine()
                + ':' + component.getColumn()
                + ':' + component.getName();
        }

        addContent(target, source, sourceLocation, maxSize, blockProcessor, compilerContext);
    }

    /**
     * Prefixes the piece with an l_source assignment. If the builder plus the piece would exceed
     * maxSize, the current block is flushed and a new one opened before appending. With maxSize
     * 100, a builder holding 80 characters and a 30-character piece gives 110, so the block is
     * flushed first. Pieces are never split, so one larger than maxSize ends up in a block of its
     * own, and the exception section added at flush is not counted.
     */
    private static void addContent(StringBuilder target, String source, String sourceLocation,
                                   int maxSize, APEXLangPlSqlBlockProcessor blockProcessor,
                                   APEXLangCompilerContext compilerContext)
            throws APEXLangPlSqlBlockProcessingException {
        StringBuilder stringBuilder = new StringBuilder();
        /*
         * Set 'l_source' used in the case of an Exception in PL/SQL.
         * The value is used like so:
         *   ...
         *   exception
         *     when others then
         *       -- process the exception using l_source to determine the location
         *       ...
         *   end;
         */

        stringBuilder.append("l_source := "); // assigned to "varchar2(4000)"

        if (sourceLocation != null) {
            stringBuilder.append(APEXLangCompilerUtils.toPlSqlStringLiteral(sourceLocation));
        } else {
            stringBuilder.append("null");
        }

        stringBuilder.append(";\n")
                .append(source);

        // The size is measured on the builder itself, which addAnonBlockEnd clears on every flush.
        if (target.length() + stringBuilder.length() > maxSize) {
            addAnonBlockEnd(target, blockProcessor, compilerContext);
            addAnonBlockBegin(target);
        }
        target.append(stringBuilder);
    }

    /**
     * Emits up to 1000 row assignments into table plsqlTableIndex, starting at the previous
     * chunk's end offset, with row numbers continuing from its last row; null is returned once the
     * content is used up. For BLOB, 1200 characters give rows of 500, 500 and 200, and 600000
     * characters give rows 1 to 1000 and then a second chunk with rows 1001 to 1200. Null content
     * returns null at once, without checking the datatype.
     */
    private static LobContentChunk getNextChunk(String content,
                                                LobContentChunk previous,
                                                String datatype,
                                                int plsqlTableIndex) {
        int prevEndOffset = previous == null ? 0 : previous.endOffset;
        int prevEndLine = previous == null ? 0 : previous.endLine;
        int contentLength = content == null ? 0 : content.length();
        if (prevEndOffset >= contentLength) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int maxLinesPerChunk = 1000;
        int maxCharsPerLine = 500;
        int line = prevEndLine;
        int lineStartOffset = prevEndOffset;
        int lineEndOffset = lineStartOffset;
        // The row limit counts only rows written by this call, so every chunk holds at most 1000
        // rows.
        while (lineStartOffset < contentLength && line - prevEndLine < maxLinesPerChunk) {
            String toAdd;
            if (BLOB.equals(datatype)) {
                lineEndOffset += maxCharsPerLine;
                if (lineEndOffset > contentLength) {
                    lineEndOffset = contentLength;
                }
                // Hex slices are fixed 500-character pieces, with any single quotes doubled to
                // stay inside the literal.
                toAdd = "'" + content.substring(lineStartOffset, lineEndOffset)
                        .replaceAll("'", "''") + "'";
            } else if (CLOB.equals(datatype)) { //NOPMD: AvoidLiteralsInIfCondition
                // A CLOB row takes up to 500 characters but stops at the first newline, which is
                // written as " || LF" and consumed. For "ab\ncd" the rows are "ab" plus LF, ending
                // at offset 3, and then "cd", ending at offset 5.
                String next;
                if (content.length() - lineStartOffset > maxCharsPerLine) {
                    next = content.substring(lineStartOffset, lineStartOffset + maxCharsPerLine);
                } else {
                    next = content.substring(lineStartOffset);
                }
                boolean addLF = false;
                int lfPos = next.indexOf("\n");
                if (lfPos >= 0) {
                    next = next.substring(0, lfPos);
                    addLF = true;
                }
                lineEndOffset += next.length();
                toAdd = APEXLangCompilerUtils.toPlSqlStringLiteral(next);
                if (addLF) {
                    toAdd += " || LF";
                    lineEndOffset++; // for the LF
                }
            } else {
                throw new IllegalArgumentException("Unsupported datatype " + datatype);
            }
            stringBuilder.append(PLSQL_TABLES)
                    .append("(")
                    .append(plsqlTableIndex)
                    .append(")")
                    .append("(")
                    .append(++line)
                    .append(") := ")
                    .append(toAdd)
                    .append(";\n");

            lineStartOffset = lineEndOffset;
        }


        // The end offset and row number let the next call resume exactly where this one stopped.
        return new LobContentChunk(stringBuilder.toString(), lineEndOffset, line);
    }

    /**
     * Every block declares l_source for error locations and LF for the CLOB newline rows.
     */
    private static void addAnonBlockBegin(StringBuilder stringBuilder) {
        stringBuilder.append("declare\n")
            .append("  l_source varchar2(4000);\n")
            .append("  LF constant varchar2(1) := chr(10);\n") // line-feed char used by PL/SQL
            .append("begin\n");
    }

    /**
     * Closes the block with a when-others handler built from the context's handler text, with each
     * ":source" replaced by l_source. With no handler the section is "null;", so errors in the
     * block are discarded. The finished text goes to the processor and the builder is cleared; if
     * the processor throws, the builder keeps its content.
     */
    private static void addAnonBlockEnd(StringBuilder stringBuilder,
                                        APEXLangPlSqlBlockProcessor blockProcessor,
                                        APEXLangCompilerContext compilerContext)
            throws APEXLangPlSqlBlockProcessingException {
        stringBuilder.append("exception\n")
            .append("  when others then\n")
            .append("    -- ")
            .append(EXCEPTION_HANDLER_CALL_COMMENT)
            .append("\n    ");

        // Add exception handler
        String exceptionHandler = compilerContext.getExceptionHandler();
        if (exceptionHandler != null) {
            stringBuilder.append(exceptionHandler.trim().replace(":source", "l_source"));
        } else {
            stringBuilder.append("null;");
        }
        stringBuilder.append("\nend;");

        blockProcessor.call(stringBuilder.toString());
        // reset the stringBuilder in preparation for the next interval
        stringBuilder.setLength(0);
    }

    static void setMaxAnonBlockSize(Integer max){
        maxAnonBlockSizeOverride.set(max);
    }

    /**
     * Deprecated: use {@link #processImportError(Exception, String)} instead.
    */
    @Deprecated
    static APEXLangSyntaxError processImportError(Exception exception,
                                                  APEXLangCompilationResult result) {
        return processImportError(exception, result == null ? null : result.getPlsqlOutput());
    }

    static APEXLangSyntaxError processImportError(Exception exception,
                                                  String plsql) {
        String logMessage = "";
        APEXLangSyntaxError syntaxError = null;
        if (exception != null) {
            String message = exception.getMessage();
            int start = message == null ? -1 : message.indexOf(IMPORT_ERROR_MARKER);
            if (start >= 0) {
                start += IMPORT_ERROR_MARKER.length();
                if (start < message.length()) {
                    int end = message.indexOf(IMPORT_ERROR_MARKER, start);
                    // An empty section between the markers leaves end equal to start, so nothing
                    // is parsed.
                    if (end > start) {
                        String errorJson = message.substring(start, end).trim();

                        ObjectMapper mapper = new ObjectMapper();
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map;
                        try {
                            map = mapper.readValue(errorJson, HashMap.class);
                        } catch (JsonProcessingException e) {
                            map = null;
                        }

                        if (map != null) {
                            String filename = "";
                            Integer line = 1;
                            Integer column = 0;
                            String token = "";
                            String error = "";

                            {
                                Object obj = map.get("filename");
                                if (obj instanceof String) {
                                    filename = (String)obj;
                                }
                            }
                            {
                                Object obj = map.get("line");
                                if (obj instanceof Integer) {
                                    line = (Integer)obj;
                                }
                            }
                            {
                                Object obj = map.get("column");
                                if (obj instanceof Integer) {
                                    column = (Integer)obj;
                                }
                            }
                            {
                                Object obj = map.get("token");
                                if (obj instanceof String) {
                                    token = (String)obj;
                                }
                            }
                            {
                                Object obj = map.get("error");
                                if (obj instanceof String) {
                                    error = (String)obj;
                                }
                            }

                            // Create a syntax error.
                            syntaxError =
                                new APEXLangSyntaxError(
                                    line,
                                    column,
                                    error,
                                    column,
                                    token,
                                    0, // length
                                    0, // endOffset
                                    filename,
                                    APEXLangSyntaxError.ErrorType.PLSQL_ERROR,
                                    null); // cause

                            logMessage = "\n" + errorJson;

                            if (plsql != null) {
                                /* try finding the code that failed based on the
                                 * file-line-column-token of the error
                                 */
                                String sourceLine = "l_source := " +
                                        APEXLangCompilerUtils.toPlSqlStringLiteral(filename + ":" +
                                                line + ":" + column + ":" + token) + ";";
                                start = plsql.indexOf(sourceLine);
                                if (start > 0) {
                                    end = plsql.indexOf("l_source := ", start + sourceLine.length());
                                    if (end < 0) {
                                        end = plsql.length();
                                    }

                                    String code =
                                        plsql.substring(
                                            start + sourceLine.length(),
                                            end).trim();

                                    logMessage += "\n\nCalling:\n" + code;
                                }
                            }
                        }
                    }
                }
            } else if (message != null) {
                // remove empty and force_print lines from the exception message
                String cleaned = Arrays.stream(message.split("\n"))
                        .filter(s -> s != null && !s.isEmpty() && !"force_print".equals(s.trim()))
                        .collect(Collectors.joining("\n"));
                syntaxError = new APEXLangSyntaxError(
                        0, // lineNumber
                        0, // col
                        cleaned, // message
                        0, // offendingSymbolStart
                        "", // offendingSymbolText
                        0, // offendingSymbolEnd
                        0, // endOffset
                        "", // filename
                        APEXLangSyntaxError.ErrorType.PLSQL_ERROR, // errorType
                        null);
                logMessage = "\n" + syntaxError.getMsg();
            }
            // Falls back to the raw message when neither branch produced any log text.
            if (logMessage.isEmpty() && message != null) {
                logMessage = "\n" + message;
            }
        }
        LOGGER.log(Level.WARNING, "Application Import failed" + logMessage);

        return syntaxError;
    }

    /**
     * Groups components by parent, with roots under the null key that HashMap allows, then walks
     * depth-first from null so every parent precedes its children. A component whose parent is
     * neither null nor in the collection is never reached and is left out of the result.
     */
    static Collection<Component> sortedComponents(Collection<Component> components,
                                                  APEXLangCompilerContext compilerContext) {
        Map<Component, List<Component>> nodeComponentMap = new HashMap<>();
        // First Create Node -> List of Components
        for (Component component : components) {
            Component parent = component.getParent();
            if (nodeComponentMap.get(parent) == null) {
                nodeComponentMap.put(parent, new ArrayList<>());
            }
            nodeComponentMap.get(parent).add(component);
        }
        // traverse the Node-Component map to calculate the sorted collection
        ArrayList<Component> sortedComponents = new ArrayList<>();
        Component cursor = null;
        traverseComponents(cursor, nodeComponentMap, sortedComponents, compilerContext);
        return sortedComponents;
    }

    @Deprecated
    static Collection<Component> sortedComponents(Collection<Component> components) {
        return sortedComponents(components, null);
    }

    static void traverseComponents(Component cursor,
                                   Map<Component, List<Component>> nodeComponentMap,
                                   List<Component> sortedComponents,
                                   APEXLangCompilerContext compilerContext) {
        List<Component> levelComponents = nodeComponentMap.get(cursor);
        if (levelComponents == null) {
            return;
        }
        // Sorts the lists held in the map in place before recursing.
        levelComponents.sort(
                (left, right) -> compareSiblingComponents(left, right, compilerContext));
        for (Component component : levelComponents) {
            sortedComponents.add(component);
            traverseComponents(component, nodeComponentMap, sortedComponents, compilerContext);
        }
    }

    @Deprecated
    static void traverseComponents(Component cursor,
                                   Map<Component, List<Component>> nodeComponentMap,
                                   List<Component> sortedComponents) {
        traverseComponents(cursor, nodeComponentMap, sortedComponents, null);
    }

    /**
     * When the context names both a global page and a page type, pages compare with the global
     * page first and then by numeric id: with global page 0, pages "10", "0" and "2" order as 0,
     * 2, 10, not the text order 10 before 2. Everything else, including ids that are missing or
     * not numeric, falls back to the components' natural order.
     */
    private static int compareSiblingComponents(Component left,
                                                Component right,
                                                APEXLangCompilerContext compilerContext) {
        if (compilerContext == null
                || compilerContext.getGlobalPage() == null
                || compilerContext.getPageComponentTypeId() == null) {
            return left.compareTo(right);
        }

        String pageComponentTypeId = compilerContext.getPageComponentTypeId();
        if (!pageComponentTypeId.equals(left.getTypeId())
                || !pageComponentTypeId.equals(right.getTypeId())) {
            return left.compareTo(right);
        }

        Integer globalPageId = compilerContext.getGlobalPage();
        final int leftPageId;
        final int rightPageId;
        try {
            leftPageId = Integer.parseInt(left.getExternalIdentifier());
            rightPageId = Integer.parseInt(right.getExternalIdentifier());
        } catch (NumberFormatException | NullPointerException e) { //NOPMD: AvoidCatchingNPE
            // Page identifiers are missing or not numeric, so fall back to the default ordering.
            return left.compareTo(right);
        }

        // The Integer global page id is unboxed, so this compares numbers, not references.
        boolean leftIsGlobalPage = leftPageId == globalPageId;
        boolean rightIsGlobalPage = rightPageId == globalPageId;
        if (leftIsGlobalPage != rightIsGlobalPage) {
            return leftIsGlobalPage ? -1 : 1;
        }
        return Integer.compare(leftPageId, rightPageId);
    }

    /**
     * Holds one chunk's text together with the offset of the next unread character and the last
     * row number written, which getNextChunk uses to resume.
     */
    private static class LobContentChunk {
        private final String content;
        private final int endOffset;
        private final int endLine;

        private LobContentChunk(String content, int endOffset, int endLine) {
            this.content = content;
            this.endOffset = endOffset;
            this.endLine = endLine;
        }
    }
}
