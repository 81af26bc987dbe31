/*
 * Buffers timestamped log lines in memory and appends them to genbrewruby.log under the user's
 * home directory. init sets the file path, trims the file to its last 2000 lines and schedules a
 * flush every second. commitLog also flushes at once when five or more lines are pending, and
 * shutdown does a final flush before stopping the scheduler. Each line carries the caller's class
 * and method, found by walking the stack and shortened with ClassListGenerator's class list.
 */
package com.zalrolix.logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class Log {
    final private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Copy-on-write list, since both the scheduler thread and the calling thread add to it and
     * clear it.
     */
    final private static List<String>             lineList  = new CopyOnWriteArrayList<>();
    private static       Path                     logFilePath;
    private static       File                     logFile;
    private static       boolean                  sendToConsole = false;
    private static       String                   lastMessage = "";

    private static void truncateLog() {
        int maxLines = 2000;
        try {
            List<String> logFileList = Files.readAllLines(logFilePath);
            if (logFileList.size() > maxLines) {
                // Keeps only the newest lines, e.g. a 2500-line file loses its first 500; any
                // failure, including a missing file, is ignored.
                logFileList.subList(0, logFileList.size() - maxLines).clear();
                Files.deleteIfExists(logFilePath);
                Files.write(logFilePath, logFileList, StandardCharsets.UTF_8);
                log(appendTimeString("log file truncated"));
            }
        } catch (Exception ignored) {}
    }

    public static void init(boolean sendToConsole) throws IOException {
        Log.sendToConsole = sendToConsole;
        logFilePath       = Path.of(System.getProperty("user.home"), ".genbrewruby", "genbrewruby.log");
        logFile           = logFilePath.toFile();
        truncateLog();
        // Must run before any logging, because saveLogFile writes to logFilePath, which stays null
        // until this method sets it.
        scheduler.scheduleAtFixedRate(Log::saveLogFile, 1, 1, TimeUnit.SECONDS);
    }

    private static String getCallingMethod(List<StackTraceElement> stl) {
        String callingClass = "UnknownClass";
        String callingMethod = "UnknownMethod";
        // The first frame outside Log and Thread is taken as the caller; Thread appears because
        // getStackTrace is itself a frame on the stack.
        for (StackTraceElement element : stl) {
            String className = element.getClassName();
            if (!className.equals(Log.class.getName()) && !className.equals(Thread.class.getName())) {
                callingClass = className;
                callingMethod = element.getMethodName();
                break;
            }
        }
        return " (" + cleanClassName(callingClass) + "." + cleanMethodName(callingMethod) + ")";
    }

    public static void log(String message) {
        // A message is dropped when it is contained in the previous message, so an identical
        // repeat is logged only once.
        if (lastMessage.contains(message)) return;
        lastMessage = message;
        final List<StackTraceElement> stl = Arrays.stream(Thread.currentThread().getStackTrace()).toList();
        final String who = getCallingMethod(stl);
        String line = "";
        if (message.contains("\n")) {
            StringBuilder sb = new StringBuilder();
            String[] lines = message.split("\n");
            sb.append(appendTimeString(lines[0])).append(who).append("\n");
            for (int x = 1; x < lines.length; x++) {
                String last = "\n";
                if (x == lines.length - 1) last = "";
                // The 22-space indent matches the "[MM/dd/yy HH:mm:ss] - " prefix (19 + 3
                // characters); empty continuation lines are skipped and the last line gets no
                // trailing newline.
                if (!lines[x].isEmpty()) sb.repeat(" ", 22).append(lines[x]).append(last);
            }
            line = sb.toString();
        } else {
            line = appendTimeString(message + who);
        }
        commitLog(line);
    }

    public static void log(Throwable throwable) {
        final List<StackTraceElement> stl = Arrays.stream(Thread.currentThread().getStackTrace()).toList();
        final String who = getCallingMethod(stl);
        StringBuilder sb = new StringBuilder(appendTimeString("Exception Thrown - " + who) + "\n");
        sb.repeat(" ", 22);
        sb.append(throwable.getClass().getName()).append(": ").append(throwable.getMessage()).append("\n");
        for (StackTraceElement element : throwable.getStackTrace()) {
            sb.append(" ".repeat(22)).append("at ").append(element).append("\n");
        }
        Throwable cause = throwable.getCause();
        while (cause != null) {
            sb.append(" ".repeat(22)).append("Caused by: ").append(cause.getClass().getName()).append(": ").append(cause.getMessage()).append("\n");
            for (StackTraceElement element : cause.getStackTrace()) {
                sb.append(" ".repeat(22)).append("at ").append(element).append("\n");
            }
            cause = cause.getCause();
        }
        commitLog(sb.toString());
    }

    private static void commitLog(String line) {
        if (sendToConsole) System.out.println(line);
        lineList.addLast(line);
        // The threshold bounds how many lines can wait for the one-second flush.
        if (lineList.size() >= 5) saveLogFile();
    }

    public static void cleanLog() {
        try {
            FileUtils.forceDelete(logFile);
            System.out.println("Log file cleared");
            Log.log(appendTimeString("Log File Deleted"));
        } catch (IOException ignored) {}
    }

    private static void saveLogFile() {
        if (!lineList.isEmpty()) {
            try {
                if (!Files.exists(logFilePath)) Files.createDirectories(logFilePath.getParent());
                // The true flag appends, so earlier runs are kept, and the buffer is cleared only
                // after a successful write; a lost write is silently dropped.
                FileUtils.writeLines(logFilePath.toFile(),lineList,true);
                lineList.clear();
            } catch (IOException ignored) {}
        }
    }

    private static String cleanClassName(String name) {
        final List<String> names = ClassListGenerator.getAllClassNames();
        if (!names.isEmpty()) {
            for (String className : names) {
                // Returns the first listed name that occurs in the full name, e.g.
                // "com.zalrolix.App" matches "App"; the class list is reloaded on every call.
                if (name.contains(className)) {
                    return className;
                }
            }
        }
        return name;
    }

    private static String cleanMethodName(String name) {
        // Takes the text between the first and last '$', e.g. "lambda$call$0" becomes "call"; a
        // name without two '$' stays unchanged.
        return name.replaceAll("(.*\\$)(.*)(\\$.*)", "$2");
    }

    public static String appendTimeString(String line) {
        return timeString() + " - " + line;
    }

    public static String timeString() {
        long currentTimeMillis = System.currentTimeMillis();
        ZonedDateTime dateTime = Instant.ofEpochMilli(currentTimeMillis).atZone(ZoneId.of("America/Los_Angeles"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss");
        return "[" + dateTime.format(formatter) + "]";
    }

    public static void showLogFile() throws IOException {
        List<String> list = FileUtils.readLines(logFile, Charset.defaultCharset());
        list.forEach(System.out::println);
    }

    public static void shutdown() {
        try {
            // The buffer is flushed before the scheduler stops, so lines are written even if the
            // scheduled task never runs again.
            saveLogFile();
            scheduler.shutdownNow();
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
            Log.log("Shutdown");
        } catch (InterruptedException ignored) {}
    }

    public static String nowFormatted() {
        long currentTimeMillis = System.currentTimeMillis();
        ZonedDateTime dateTime = Instant.ofEpochMilli(currentTimeMillis).atZone(ZoneId.of("America/Los_Angeles"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss");
        return dateTime.format(formatter);
    }

}
