/*
 * Schedules a trigger by an RFC 5545 recurrence rule anchored at startTime, with jobId naming the
 * scheduled job.
 */
package com.ixvara.droidbase.triggers;

import java.io.Serializable;
import java.util.TimeZone;
import java.util.UUID;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

public class TriggerCron implements Serializable {
    public String rule;
    public long startTime;
    public String jobId;

    /**
     * Returns the first occurrence later than now in the default time zone, or 0 when the rule
     * fails to parse or no later occurrence exists.
     */
    public long getNextTime() {
        RecurrenceRule rrule;
        try {
            rrule = new RecurrenceRule(rule);
        } catch (InvalidRecurrenceRuleException e) {
            //TODO log error
            return 0l;
        }
        RecurrenceRuleIterator it = rrule.iterator(startTime, TimeZone.getDefault());

        int maxInstances = 10000; // limit instances for rules that recur forever
        long current = System.currentTimeMillis();
        // For rules that recur forever, only the first 10000 occurrences are checked, so a
        // far-past startTime with frequent repeats can yield 0; finite rules are walked to the
        // end.
        while (it.hasNext() && (!rrule.isInfinite() || maxInstances-- > 0)) {
            long nextInstance = it.nextMillis();
            if(nextInstance > current) return nextInstance;
        }
        return 0l;
    }

    // the copy gets a fresh job id
    public TriggerCron copy() {
        TriggerCron copy = new TriggerCron();
        copy.rule = this.rule;
        copy.startTime = this.startTime;
        copy.jobId = UUID.randomUUID().toString();
        return copy;
    }
}
