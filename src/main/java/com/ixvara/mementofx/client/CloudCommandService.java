/*
 * Wraps any callable as a restartable JavaFX service. Each start makes a new task that runs the
 * callable on a background thread, and its result or exception becomes the service's value or
 * failure.
 */
package com.ixvara.mementofx.client;

import java.util.concurrent.Callable;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Runs one cloud call in the background, for calls whose result needs no handling of its own.
 */
public class CloudCommandService<T> extends Service<T> {
    private final Callable<T> command;

    public CloudCommandService(Callable<T> command) {
        this.command = command;
    }

    @Override
    protected Task<T> createTask() {
        return new Task<T>() {
            @Override
            protected T call() throws Exception {
                return command.call();
            }
        };
    }
}
