/*
 * Holds one log line as an immutable value.
 */
package io.jalvato.internal.log;

public class LogEntry {
    public final String line;

    public LogEntry(String line) {
        this.line = line;
    }
}
