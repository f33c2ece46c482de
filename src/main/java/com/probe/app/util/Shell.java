package com.probe.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A long-lived su or sh process that runs one command at a time. Each command is followed by an
 * echo of an end marker, and its output is read up to that marker.
 */
public class Shell {

    private static final String END = "__probe_shell_end__";

    private Process process;
    private OutputStream input;
    private BufferedReader output;
    private boolean error;

    /** Starts the shell and checks within two seconds that it answers. */
    public Shell(boolean root) {
        try {
            process = new ProcessBuilder(root ? "su" : "sh").start();
            input = process.getOutputStream();
            output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Error output is dropped, so it can never fill its pipe and block the shell.
            send("exec 2>/dev/null\necho " + END);
            long deadline = System.currentTimeMillis() + 2000;
            while (!output.ready() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            error = !output.ready() || !END.equals(output.readLine());
        } catch (Exception e) {
            error = true;
        }
        if (error && process != null) { process.destroy(); }
    }

    public synchronized boolean hasError() {
        return error;
    }

    /** Standard output of command, lines joined by "\n"; "" when the shell fails. */
    public synchronized String run(String command) {
        if (error) { return ""; }
        try {
            // The newline ends the command even when it has no trailing newline itself.
            send(command + "\necho " + END);
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = output.readLine()) != null) {
                if (line.endsWith(END)) {
                    // Drops the newline that ended the output, when the marker has a line of its own.
                    if (line.length() == END.length() && text.length() > 0) { text.setLength(text.length() - 1); }
                    return text.append(line, 0, line.length() - END.length()).toString();
                }
                text.append(line).append('\n');
            }
            error = true;
        } catch (IOException e) {
            error = true;
        }
        return "";
    }

    private void send(String commands) throws IOException {
        input.write((commands + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }
}
