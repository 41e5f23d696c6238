/*
 * Computes aggregation texts for the shown entries on a background task. calc filters the visible
 * fields, snapshots both inputs into fields and restarts the service. The service then calls
 * createTask, which captures those snapshots. The task asks AggrBuilder for the aggregation items
 * of the fields and turns each into one line of text.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes the aggregations of the visible fields over the shown entries, giving one text per
 * aggregation such as "Price, Sum: 12.5".
 */
public class CalcAggregationService extends Service<List<String>> {
    private final LibraryAccessManager accessManager;
    /**
     * Replaced, never changed in place, by each calc call; starts empty so a task created before
     * the first calc yields nothing to aggregate.
     */
    private List<FieldTemplate> templates = new ArrayList<>();
    private List<Entry> entries = new ArrayList<>();

    public CalcAggregationService(LibraryAccessManager accessManager) {
        this.accessManager = accessManager;
    }

    /**
     * Copies the inputs, so later changes of the shown list do not reach a running task.
     */
    public void calc(Collection<FieldTemplate> templates, List<Entry> entries) {
        // Hidden fields are dropped here, so they never reach AggrBuilder; sorting fixes the order
        // of the result lines.
        this.templates = templates.stream().filter(accessManager::isFieldVisible).sorted().collect(Collectors.toList());
        this.entries = new ArrayList<>(entries);
        // Cancels any running task and starts a new one with the snapshots just taken.
        restart();
    }

    @Override
    protected Task<List<String>> createTask() {
        // Read once per task, so a later calc that replaces the fields does not change what this
        // task aggregates.
        final List<FieldTemplate> t = templates;
        final List<Entry> e = entries;
        return new Task<>() {
            @Override
            protected List<String> call() {
                // Each line is the item's text, ": ", the value computed over the entries and,
                // only when the postfix is not empty, a space and the postfix; e.g. "Price, Sum:
                // 12.5 USD".
                return new AggrBuilder(t).getAggrItems().stream()
                        .map(i -> i + ": " + i.calc(e) + (StringUtils.isEmpty(i.getAggrItem().getPostfix()) ? "" : " " + i.getAggrItem().getPostfix()))
                        .collect(Collectors.toList());
            }
        };
    }
}
