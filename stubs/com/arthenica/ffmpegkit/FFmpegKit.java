// Stand-in for FFmpegKit (not served by the registry): runs the system's "ffmpeg" program and
// waits for it.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    private static final int FAILURE = 1;

    private FFmpegKit() {
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            // When no ffmpeg program can be started, the session fails with code 1; FFmpegKit runs
            // its own bundled ffmpeg.
            return new FFmpegSession(new ReturnCode(FAILURE));
        }
        try {
            return new FFmpegSession(new ReturnCode(process.waitFor()));
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return new FFmpegSession(new ReturnCode(FAILURE));
        }
    }

    /**
     * Splits the command line into arguments the way a POSIX shell does for whitespace, single
     * quotes, double quotes and backslashes, then runs it. Unbalanced quotes fail without running.
     */
    public static FFmpegSession execute(String command) {
        String[] arguments = parseArguments(command);
        if (arguments == null) {
            return new FFmpegSession(new ReturnCode(FAILURE));
        }
        return executeWithArguments(arguments);
    }

    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        int i = 0;
        while (i < command.length()) {
            char c = command.charAt(i);
            if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
                i++;
            } else if (c == '\'') {
                int end = command.indexOf('\'', i + 1);
                if (end < 0) {
                    return null;
                }
                current.append(command, i + 1, end);
                inArgument = true;
                i = end + 1;
            } else if (c == '"') {
                i++;
                while (i < command.length() && command.charAt(i) != '"') {
                    char d = command.charAt(i);
                    if (d == '\\' && i + 1 < command.length() && "\"\\$`".indexOf(command.charAt(i + 1)) >= 0) {
                        d = command.charAt(i + 1);
                        i++;
                    }
                    current.append(d);
                    i++;
                }
                if (i >= command.length()) {
                    return null;
                }
                inArgument = true;
                i++;
            } else if (c == '\\' && i + 1 < command.length()) {
                current.append(command.charAt(i + 1));
                inArgument = true;
                i += 2;
            } else {
                current.append(c);
                inArgument = true;
                i++;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
