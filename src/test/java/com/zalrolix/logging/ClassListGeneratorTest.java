/*
 * Builds a fake compiled-class tree in a temp folder and runs ClassListGenerator with that folder
 * and a base package. It then checks that classes.txt lists names relative to that package and
 * leaves out the $ inner class.
 */
package com.zalrolix.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassListGeneratorTest {

    @Test
    void listsShortNamesWithoutInnerClasses(@TempDir final Path classes) throws Exception {
        Files.createDirectories(classes.resolve("com/zalrolix/logging"));
        Files.createFile(classes.resolve("com/zalrolix/App.class"));
        Files.createFile(classes.resolve("com/zalrolix/App$Inner.class"));
        Files.createFile(classes.resolve("com/zalrolix/logging/Log.class"));
        ClassListGenerator.main(new String[] {classes.toString(), "com.zalrolix"});
        final List<String> names = Files.readAllLines(classes.resolve("classes.txt"));
        // Sorting makes the check independent of the order in which the folders are walked.
        assertEquals(List.of("App", "logging.Log"), names.stream().sorted().toList());
    }
}
