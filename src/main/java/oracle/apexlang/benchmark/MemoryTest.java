/*
 * Reads the zip archive named by the first argument, compiles its files with the shared compiler
 * instance and prints the file count.
 */
package oracle.apexlang.benchmark;

import java.util.Map;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.APEXLangCompiler;
import oracle.apexlang.core.FileLoader;

public class MemoryTest
{
    public static void main (String [] args) throws Exception
    {

        // Exits with status 1 before args[0] is read when no path is given.
        if (args.length == 0)
        {
            System.err.println("Usage: MemoryTest <file-path>");
            System.exit(1);
        }
        FileLoader loader = new FileLoader();
        Map<String, APEXAppFile> fileMap = loader.getFilesFromZip(args[0]);

        APEXLangCompiler compiler = APEXLangCompiler.getInstance();
        compiler.compile(fileMap);
        System.out.println("Number of files: "+fileMap.size());
    }
}
