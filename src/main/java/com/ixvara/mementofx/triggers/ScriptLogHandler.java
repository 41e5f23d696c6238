/*
 * A java.util.logging handler that stores each log record from one trigger in its library's script
 * log. publish formats the message, stamps a unique increasing time, copies the trigger's name,
 * event, moment and automation flag, writes the item keyed by that time, and commits at once.
 * Because each record is committed as it arrives, flush and close have nothing to do.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.Database;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;

public class ScriptLogHandler extends Handler {

    private String libUUID;
    private Trigger trigger;

    /**
     * This value is static, so it is shared by every handler instance; only the synchronized
     * nextLogTime reads or writes it.
     */
    private static long lastLogTime;

    private static synchronized long nextLogTime() {
        long now = System.currentTimeMillis();
        // For two calls in the same millisecond at 1000, the first returns 1000 and the second
        // 1001. A clock that goes backward also yields the last value plus 1, so the returned
        // times strictly increase.
        lastLogTime = now > lastLogTime ? now : lastLogTime + 1;
        return lastLogTime;
    }

    /**
     * The formatter expands the record's parameters with formatMessage. For a thrown exception it
     * adds a newline and only the exception's message, with no stack trace; a null message leaves
     * just the newline.
     */
    private static Formatter logFormatter = new Formatter() {
        @Override
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();
            message.append(formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                if (record.getThrown().getMessage() != null) {
                    pw.write(record.getThrown().getMessage());
                }
                pw.close();
                message.append(sw);
            }
            return message.toString();
        }
    };

    public ScriptLogHandler(String libUUID, Trigger trigger) {
        this.libUUID = libUUID;
        this.trigger = trigger;
    }

    /**
     * One stored log line. It is Serializable because it is written into the database map, and it
     * carries the trigger metadata copied in publish.
     */
    public static class ScriptLogItem implements Serializable, Comparable<ScriptLogItem> {
        private static final long serialVersionUID = 6871033307455882905L;

        public long time;
        public String message;
        public String triggerName;
        public String level;
        private String event;
        private String moment;
        private boolean automation;

        @Override
        public int compareTo(@NotNull ScriptLogItem o) {
            // The comparison is reversed so that newer items sort first: time 5 comes before time
            // 3.
            return Long.compare(o.time, time);
        }

        public String getLevelIconPath() {
            // Only WARNING gets the error icon; every other level, SEVERE included, gets the info
            // icon.
            return Level.WARNING.getName().equals(level) ? "/images/toolbar/icons8-error-48.png" : "/images/toolbar/icons8-info-48.png";
        }
        public boolean isAutomation() { return automation; }
    }

    @Override
    public void publish(LogRecord record) {
        ScriptLogItem item = new ScriptLogItem();
        item.message = logFormatter.format(record);
        item.time =  nextLogTime();
        item.triggerName = trigger.getName();
        item.level = record.getLevel().getName();
        item.event = trigger.getEvent();
        item.moment = trigger.getMoment();
        item.automation = trigger.isAutomation();

        // Keyed by millisecond time, moved forward when needed so each record gets its own key.
        Database.DB.scriptLogs(libUUID).put(item.time, item);
        // Committing after every record makes each line persistent at once, which is why flush is
        // empty.
        Database.DB.commit();
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() throws SecurityException {

    }
}
