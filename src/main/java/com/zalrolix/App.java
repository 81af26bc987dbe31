/*
 * Generates a Ruby formula file from a release version and two SHA-256 hashes, or downloads the
 * arm64 and x64 release archives for a version, depending on the command-line flags that picocli
 * binds to the fields. call() tries one mode at a time in a fixed order and returns a process exit
 * code. main() passes that code to System.exit, but first calls Log.shutdown. Log is initialised
 * at the start of call() and flushed in main(), so the logger's background thread lives exactly as
 * long as one command run.
 */
package com.zalrolix;

import com.zalrolix.logging.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * mixinStandardHelpOptions adds --help and --version, and the version text comes from
 * VersionProvider.
 */
@Command(name = "App", mixinStandardHelpOptions = true, versionProvider = VersionProvider.class, usageHelpWidth = 190,
                description = {"","GenBrewRuby is a great program that does great things.",
                        "Note: It is not necessary to use the '=' sign when assigning values to arguments. A space will work too.",""})

public class App implements Callable<Integer> {

    // Fills the formula's version line and both release URLs, e.g. "v1.2.3" stays whole in the tag
    // path but becomes "1.2.3" in the formula's archive names.
    @Option(names = "--NewVersion", description = "New version number", required = false)
    private String versionNumber;
    // Copied verbatim into the on_arm sha256 line, and the formula is written only when this,
    // --x64SHA and --NewVersion are all present.
    @Option(names = "--ARMSHA", description = "ARM Artifact SHA5 hash", required = false)
    private String armSHA;
    @Option(names = "--x64SHA", description = "x64 Artifact SHA5 hash", required = false)
    private String x64SHA;

    @Option(names = {"-u", "--timeUnit"}, required = false, hidden = true, description = "Map<TimeUnit, Long> as many as you need")
    private Map<TimeUnit, Long> timeout;

    @Option(names = {"-cz", "--clean"}, required = false, hidden = true, description = "Clean log file (Delete and start a new one)", defaultValue = "false")
    private boolean cleanLogFile;
    
    @Option(names = "--downloadArtifacts", required = false, description = "Download the artifacts from the repo", defaultValue = "false")
    private boolean downloadArtifacts;

    @Option(names = {"-bz", "--boolean"}, required = false, hidden = true, description = "Boolean argument example", defaultValue = "false")
    private boolean booleanExample;
    @Option(names = {"-sz", "--show"}, required = false, hidden = true, description = "Show logs on console", defaultValue = "false")
    private boolean showLogs;
    @Option(names = {"-zl", "--showLogFile"}, required = false, hidden = true, description = "Show log file", defaultValue = "false")
    private boolean showLogFile;
    @Option(names = {"-zul", "--url"}, required = false, hidden = true, description = "Array argument example", arity = "1..*")
    private String[] arrayExample;
    @Option(names = {"-gz", "--graal"}, required = false, hidden = true, description = "Used for GraalVM reflection inspection", defaultValue = "false")
    private boolean graal;

    // Local archive names for downloads, with %s replaced by the version exactly as given, so
    // "v1.2.3" keeps its "v" here.
    private static final String armFilenameBase = "snapzap-%s-macos-arm64.tar.gz";
    private static final String x64FilenameBase = "snapzap-%s-macos-x64.tar.gz";

    @Override
    public Integer call() throws Exception {
        // Runs before every branch so any mode can log; it also starts the once-a-second flush
        // task that Log.shutdown in main stops.
        Log.init(showLogs);

        final boolean haveVersion = versionNumber != null;
        final boolean haveX64     = x64SHA != null;
        final boolean haveArm     = armSHA != null;

        // Download mode is checked first and overrides every other flag; it needs only the
        // version, not the hashes.
        if (downloadArtifacts) {
            if (!haveVersion) {
                System.out.println("Must use --newVersion when downloading artifacts");
                return 1;
            }
            return downloadArtifacts();
        }

        if (haveX64 && haveArm && haveVersion) {
            createFile();
            return 0;
        }

        if (cleanLogFile) {
            Log.cleanLog();
            return 0;
        }

        if (graal) {
            graal();
            return 0;
        }

        if (showLogFile) {
            Log.showLogFile();
            return 0;
        }

        // Fires only when none of version, x64 hash or arm hash is given; a partial set falls
        // through to the generic error below.
        if (!haveX64 && !haveArm && !haveVersion) {
            System.err.println("Missing critical arguments: -x64URL, -x64SHA, -armURL, --NewVersion or -armSHA");
            return 1;
        }

        // Reached when some but not all of the three formula inputs are given and no other mode
        // flag is set, e.g. --NewVersion alone.
        System.err.println("An unknown error occurred");
        return 1;
    }

    private void createFile() {
        final String pathString = System.getProperty("user.dir");
        final String filename   = "snapzap.rb";
        final Path   path       = Path.of(pathString, filename);

        // Argument order must match the template's five %s slots: version, then x64 URL and hash
        // for on_intel, then arm URL and hash for on_arm.
        final String fileString = String.format(getSnapZapFile(),versionNumber,getX64URL(),x64SHA,getARMURL(),armSHA);

        try {
            // Writes snapzap.rb in the working directory, replacing any existing file, and wraps
            // an IOException as an unchecked exception so call() fails.
            Files.writeString(path, fileString, Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    // Used as a String.format pattern, so any literal percent sign added to the Ruby text must be
    // written as %%.
    private String getSnapZapFile() {
        return """
                class Snapzap < Formula
                  desc "SnapZap helps you clean up snapshots on APFS volumes in MacOS"
                  homepage "https://github.com/example-dev/SnapZap"
                  version "%s"
                
                  on_macos do
                    on_intel do
                      url "%s"
                      sha256 "%s"
                    end
                
                    on_arm do
                      url "%s"
                      sha256 "%s"
                    end
                  end
                
                  def install
                    bin.install "snapzap"
                  end
                
                  test do
                    assert_match version.to_s, shell_output("#{bin}/snapzap --version")
                  end
                end
                """;
    }

    // The tag keeps the raw version while the archive name keeps only digits and dots, e.g.
    // "v1.2.3" gives .../download/v1.2.3/snapzap-1.2.3-macos-arm64.tar.gz.
    private String getARMURL() {
        final String raw = versionNumber.replaceAll("[^0-9.]", "");
        final String base = "https://github.com/example-dev/SnapZap/releases/download/%s/snapzap-%s-macos-arm64.tar.gz";
        return String.format(base,versionNumber,raw);
    }

    private String getX64URL() {
        final String raw = versionNumber.replaceAll("[^0-9.]", "");
        final String base = "https://github.com/example-dev/SnapZap/releases/download/%s/snapzap-%s-macos-x64.tar.gz";
        return String.format(base,versionNumber,raw);
    }

    // Instance field, so the count survives the recursive calls of downloadArtifacts and caps the
    // total number of attempts.
    private int retries = 0;

    private int downloadArtifacts() {

        // The wait repeats on every retry, so five attempts spend at least 50 seconds sleeping.
        System.out.println("Sleeping for 10 seconds to allow GitHub to update the release");
        sleep(10, TimeUnit.SECONDS);

        final String armFilename = String.format(armFilenameBase, versionNumber);
        final String x64Filename = String.format(x64FilenameBase, versionNumber);

        final String folder      = System.getProperty("user.dir");

        final Path armFilePath = Path.of(folder, armFilename);
        final Path x64FilePath = Path.of(folder, x64Filename);

        // The releases.url system property can replace the release base URL, e.g. to point
        // downloads at a different server.
        final String releases = System.getProperty("releases.url", "https://github.com/example-dev/SnapZap/releases/download");
        final String armBase  = releases + "/%s/snapzap-%s-macos-arm64.tar.gz";
        final String x64Base  = releases + "/%s/snapzap-%s-macos-x64.tar.gz";

        try {
            // The version goes unchanged into both the tag and the archive name, which matches the
            // local file names built above.
            String armURLString = String.format(armBase, versionNumber, versionNumber);
            String x64URLString = String.format(x64Base, versionNumber, versionNumber);

            URI armURI = new URI(armURLString);
            URI x64URI = new URI(x64URLString);

            URL armURL = armURI.toURL();
            URL x64URL = x64URI.toURL();

            System.out.println("Downloading: " + armURLString + "\nTo: " + armFilePath);
            FileUtils.copyURLToFile(armURL, armFilePath.toFile());

            System.out.println("Downloading: " + x64URLString + "\nTo: " + x64FilePath);
            FileUtils.copyURLToFile(x64URL, x64FilePath.toFile());

            // Success is judged only by whether both files exist after copying.
            final boolean armSuccess = Files.exists(armFilePath);
            final boolean x64Success = Files.exists(x64FilePath);

            if (armSuccess && x64Success) {
                System.out.println("Exists: " + armFilePath.toAbsolutePath());
                System.out.println("Exists: " + x64FilePath.toAbsolutePath());
                return 0;
            } else {
                // The first failure sets retries to 1 and recurses; the fifth failed attempt
                // brings it to 5 and stops, so five attempts happen in all.
                retries ++;
                if (retries < 5) {
                    return downloadArtifacts();
                }
                System.out.println("Failed to download artifacts");
                if (armSuccess) {
                    System.out.println(armFilename + " Downloaded successfully");
                }
                if (x64Success) {
                    System.out.println(x64Filename + " Downloaded successfully");
                }
                return 1;
            }
        } catch (IOException e) {
            System.out.println("Download failed: " + e.getMessage());
            return 1;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        // execute returns call()'s result, or picocli's own code for help, version or bad
        // arguments; Log.shutdown flushes buffered log lines before System.exit ends the JVM.
        int exitCode = new CommandLine(new App()).execute(args);
        Log.shutdown();
        System.exit(exitCode);
    }

    // Exercises the logging path so its reflective use is seen when the program runs under GraalVM
    // inspection.
    private void graal() {
        System.out.println("Running Reflection Code for GraalVM Inspector");
        if (showLogs) {
            Log.log("Test Log");
        }
        // If you have other classes that use reflection, you'll need to run them in this method

    }

    // On interrupt the wait ends early and the thread's interrupt flag is set again, so callers
    // can still see it.
    private static void sleep(long time, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(time);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

}
