/*
 * Keeps recent log lines in memory while enabled, up to a size cap, for a later upload.
 */
package games.my.mrgs.internal;

/**
 * Collects log lines for upload while enabled; getLogString hands over and clears them.
 */
public class MRGSLogBuffer {

    /**
     * Caps the buffer at 65,536 chars; older text is cut from the front.
     */
    private static final int MAX_LENGTH = 64 * 1024;

    private final StringBuilder buffer = new StringBuilder();
    /**
     * Volatile so isEnabled can read it without taking the lock.
     */
    private volatile boolean enabled;

    public MRGSLogBuffer() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling throws away pending lines as well.
        if (!enabled) {
            buffer.setLength(0);
        }
    }

    public synchronized void addLog(String line) {
        if (!enabled || line == null) {
            return;
        }
        buffer.append(line).append('\n');
        // Keeps the newest MAX_LENGTH chars. For example, at 65,600 chars the first 64 are
        // deleted, which can cut a line in the middle.
        if (buffer.length() > MAX_LENGTH) {
            buffer.delete(0, buffer.length() - MAX_LENGTH);
        }
    }

    public synchronized String getLogString() {
        String logs = buffer.toString();
        buffer.setLength(0);
        return logs;
    }
}
