/*
 * Builds one compiler context per central theme app when constructed, keyed like the input map,
 * and hands back the resulting map itself rather than a copy.
 */
package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

class APEXLangCentralThemeLoader
{
    private Map<String,APEXLangCompilerContext> centralThemes = new HashMap<>();

    APEXLangCentralThemeLoader(APEXLangCompiler compiler, Map<String,Map<String,APEXAppFile>> centralThemeApps)
    {
            for (String key:centralThemeApps.keySet())
            {
                Map<String,APEXAppFile> fileMap = centralThemeApps.get(key);
                centralThemes.put(key,compiler.getCompilerContext(fileMap));
            }
    }

    Map<String,APEXLangCompilerContext> getCentralThemes()
    {
        return centralThemes;
    }
}
