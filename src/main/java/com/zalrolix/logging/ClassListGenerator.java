/*
 * Lists the program's top-level classes at build time and reads that list back at run time. main
 * walks a compiled-classes directory and writes one short class name per line to classes.txt in
 * that directory, leaving out nested classes whose file names contain '$'. getAllClassNames loads
 * classes.txt from the classpath, and Log uses the list to shorten fully qualified names in log
 * lines.
 */
package com.zalrolix.logging;

import com.zalrolix.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class ClassListGenerator {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Missing argument: output directory, or package root or both");
            System.exit(1);
        }
        Path classesDir = Paths.get(args[0]);
        // Dots are removed from the package root, e.g. "com.zalrolix" becomes "comzalrolix"
        // (length 11), so the later cut of 11 + 2 = 13 characters equals the length of
        // "com.zalrolix.".
        String packageRoot = args[1].replaceAll("\\.", "");
        Path outputFile = classesDir.resolve("classes.txt");
        try (BufferedWriter writer = Files.newBufferedWriter(outputFile);
             Stream<Path> stream = Files.walk(classesDir)) {
            // Trace: com/zalrolix/logging/Log.class becomes "com.zalrolix.logging.Log.class", and
            // cutting 13 leading and 6 trailing characters leaves "logging.Log".
            stream
                    .filter(path -> path.toString().endsWith(".class"))
                    .filter(path -> !path.getFileName().toString().contains("$"))
                    .map(classesDir::relativize)
                    .map(Path::toString)
                    .map(s -> s.replace(File.separatorChar, '.'))
                    .map(s -> s.substring(packageRoot.length() + 2, s.length() - ".class".length()))
                    .forEach(className -> {
                        try {
                            writer.write(className);
                            writer.newLine();
                        } catch (IOException e) {
                            // Rethrown unchecked because forEach's lambda cannot throw
                            // IOException; it still ends main with an exception.
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        System.out.println("Generated classes.txt from 'ClassListGenerator'");
    }

    public static List<String> getAllClassNames() {
        // Blank lines are skipped; a missing resource or a read error is logged and gives an empty
        // list instead of an exception.
        try (final InputStream is = App.class.getResourceAsStream("/classes.txt")) {
            if (is != null) {
                return new BufferedReader(new InputStreamReader(is))
                        .lines()
                        .filter(line -> !line.isBlank())
                        .toList();
            } else {
                Log.log("Cannot access classes.txt which should have been compiled into the program via Maven");
            }
        } catch (IOException e) {
            Log.log(e);
        }
        return Collections.emptyList();
    }

}
