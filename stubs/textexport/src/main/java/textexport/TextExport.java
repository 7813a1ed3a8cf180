/*
 * Stand-in for the host's text-export executable: "textexport <input> <output> [format]" writes the
 * plain text of the input file to the output file in UTF-8, parsed by Apache Tika, and prints
 * "0 success" (or "1 failed: <reason>" and exits 1).
 */
package textexport;

import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

public class TextExport
{
    public static void main(String[] args)
    {
        try (InputStream in = Files.newInputStream(Paths.get(args[0]));
                Writer out = Files.newBufferedWriter(Paths.get(args[1]), StandardCharsets.UTF_8))
        {
            new AutoDetectParser().parse(in, new BodyContentHandler(out), new Metadata(), new ParseContext());
        }
        catch (Exception e)
        {
            System.out.println("1 failed: " + e);
            System.exit(1);
        }
        System.out.println("0 success");
    }
}
