/*
 * Holds one script trigger as a serializable record: the event and moment names it fires on, its
 * script and library names, filters, restriction, cron schedule and automation JSON. fromJson and
 * toJson convert whole lists of triggers to and from JSON through Gson. Script edits are tracked
 * in a history list kept newest first, and getRevision derives the next revision number from it.
 * setModifiedTime stamps the time that addHistory(String) later records.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.ITitledObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Trigger implements Serializable, ITitledObject {
    private String name;
    private String script;
    private boolean enabled = true;
    private ArrayList<String> jsLibs = new ArrayList<String>();
    private String attrJson;
    private String icon;
    private String filter;
    private TriggerRestriction restriction;
    private String usersFilter;
    private TriggerCron cron;
    private String autoJson;
    private ArrayList<TriggerHistoryItem> history = new ArrayList<TriggerHistoryItem>();
    /**
     * Stored as a TriggerEvents constant name rather than the enum; isAction, isCron and isCommon
     * compare against the name and return false for null, and TriggerEvents.getSafe converts it
     * back.
     */
    private String event;
    private String moment;

    public Trigger() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getMoment() {
        return moment;
    }

    public void setMoment(String moment) {
        this.moment = moment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<String> getJsLibs() {
        return jsLibs;
    }

    public void setJsLibs(ArrayList<String> jsLibs) {
        this.jsLibs = jsLibs;
    }

    public static List<Trigger> fromJson(String json) {
        // Empty input gives a growable ArrayList, but parsed input gives the fixed-size list from
        // Arrays.asList, so callers that add or remove must copy it first.
        return CommonUtils.isEmpty(json) ? new ArrayList<Trigger>() : Arrays.asList(new Gson().fromJson(json, Trigger[].class));
    }

    public static String toJson(List<Trigger> triggers) {
        // An empty list serializes to null rather than to "[]", and a null list throws
        // NullPointerException here.
        return triggers.size() > 0 ? new Gson().toJson(triggers) : null;
    }

    public String getAttrJson() {
        return attrJson;
    }

    public Trigger setAttrJson(String attrJson) {
        this.attrJson = attrJson;
        return this;
    }

    public boolean isAction() {
        return TriggerEvents.ACTION.name().equals(event);
    }

    public boolean isCron() {
        return TriggerEvents.CRON.name().equals(event);
    }

    public boolean isCommon() {
        return TriggerEvents.COMMON.name().equals(event);
    }

    public String getIcon() {
        return icon;
    }

    public Trigger setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public Trigger setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public TriggerRestriction getRestriction() {
        return restriction;
    }

    public void setRestriction(TriggerRestriction restriction) {
        this.restriction = restriction;
    }

    public String getUsersFilter() {
        return usersFilter;
    }

    public Trigger setUsersFilter(String usersFilter) {
        this.usersFilter = usersFilter;
        return this;
    }

    public TriggerCron getCron() {
        return cron;
    }

    public Trigger setCron(TriggerCron cron) {
        this.cron = cron;
        return this;
    }

    public String getAutoJson() {
        return autoJson;
    }

    public Trigger setAutoJson(String autoJson) {
        this.autoJson = autoJson;
        return this;
    }

    public boolean isAutomation() {
        return !CommonUtils.isEmpty(autoJson);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    public ArrayList<TriggerHistoryItem> getHistory() {
        return history;
    }

    public Trigger setHistory(ArrayList<TriggerHistoryItem> history) {
        this.history = history;
        return this;
    }

    public void addHistory(TriggerHistoryItem triggerHistoryItem) {
        // The field can be null after setHistory(null) or after reading JSON with an explicit
        // null, so the list is created on first use.
        if(history == null) {
            history = new ArrayList<TriggerHistoryItem>();
        }
        // Inserting at index 0 keeps the newest item first, which getRevision relies on.
        history.add(0, triggerHistoryItem);
    }

    public void addHistory(String script) {
        // getRevision runs before the item is inserted, so with a head revision of 3 the new item
        // gets 4. The time is the last setModifiedTime stamp, or the current time if
        // setModifiedTime was never called.
        addHistory(new TriggerHistoryItem(modifiedTime != 0? modifiedTime : System.currentTimeMillis(), script, getRevision()));
    }

    private long modifiedTime;

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime() {
        this.modifiedTime = System.currentTimeMillis();
    }

    public int getRevision() {
        if(history != null && !history.isEmpty()) {
            // Only the head item is read, so revision numbers count up from the newest entry
            // rather than from the list size; an empty or null history gives 1.
            return history.get(0).getRevision() + 1;
        }
        return 1;
    }
}
