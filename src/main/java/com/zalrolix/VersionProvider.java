/*
 * Gives picocli the --version text, read from the version key of the version.properties classpath
 * resource.
 */
package com.zalrolix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import picocli.CommandLine;

public class VersionProvider implements CommandLine.IVersionProvider {

    @Override
    public String[] getVersion() throws IOException {
        final Properties properties = new Properties();
        try (final InputStream is = VersionProvider.class.getResourceAsStream("/version.properties")) {
            properties.load(is);
        }
        // A missing key makes getProperty return null, which prints as the word null.
        return new String[] {"GenBrewRuby " + properties.getProperty("version")};
    }

}
