/*
 * Holds the manifest strings of an application and renders its import and end PL/SQL statements,
 * each terminated by a newline.
 */
package oracle.apexlang.core;

class APEXLangManifest {

    private String apexVersion;
    private String apiVersion;
    private String appId;
    private String defaultIdOffset;
    private String defaultOwner;
    private String workspaceId;
    private String importStatement;
    private String endStatement;
    private String fileName;

    /**
     * Defaults every field to an empty string, so the rendering methods return just a newline
     * instead of the text null.
     */
    APEXLangManifest() {
        apexVersion = "";
        apiVersion = "";
        appId = "";
        defaultIdOffset = "";
        defaultOwner = "";
        workspaceId = "";
        importStatement = "";
        endStatement = "";
        fileName = "";
    }

    APEXLangManifest(
        String apexVersion,
        String apiVersion,
        String appId,
        String defaultIdOffset,
        String defaultOwner,
        String workspaceId,
        String importStatement,
        String endStatement,
        String fileName) {
        this.apexVersion = apexVersion;
        this.apiVersion = apiVersion;
        this.appId = appId;
        this.defaultIdOffset = defaultIdOffset;
        this.defaultOwner = defaultOwner;
        this.workspaceId = workspaceId;
        this.importStatement = importStatement;
        this.endStatement = endStatement;
        this.fileName = fileName;
    }

    /**
     * Substitutes the :central_theme_app_ids bind in a local copy of the import statement; the
     * stored field is not changed, so repeated calls with different ids each start from the
     * original text.
     */
    String getImportPlSQL(String centralThemeAppId){
        String plsql = importStatement;
        plsql=Transpiler.replaceAllSafely(plsql,":central_theme_app_ids",centralThemeAppId);
        return plsql+"\n";
    }

    String getEndPlSQL(){
        return endStatement+"\n";
    }

    String getFileName(){
        return fileName;
    }


}
