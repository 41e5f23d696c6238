/*
 * Records one saved version of a trigger's script with its time and revision number. Trigger keeps
 * these newest first and numbers each new item one above the current head.
 */
package com.ixvara.droidbase.triggers;

import java.io.Serializable;

public class TriggerHistoryItem implements Serializable {
    private int revision;
    private long time;
    private String script;

    public TriggerHistoryItem(long time, String script, int revision) {
        this.time = time;
        this.script = script;
        this.revision = revision;
    }

    /**
     * Leaves revision 0, time 0 and script null until the setters or a deserializer fill them.
     */
    public TriggerHistoryItem() {
    }

    public int getRevision() {
        return revision;
    }

    public TriggerHistoryItem setRevision(int revision) {
        this.revision = revision;
        return this;
    }



    public long getTime() {
        return time;
    }

    public TriggerHistoryItem setTime(long time) {
        this.time = time;
        return this;
    }

    public String getScript() {
        return script;
    }

    public TriggerHistoryItem setScript(String script) {
        this.script = script;
        return this;
    }
}
