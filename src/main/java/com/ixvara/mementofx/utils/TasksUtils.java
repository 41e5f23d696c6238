/*
 * Runs work through a JavaFX Task on a new daemon thread for each call, so the work never keeps
 * the application from exiting.
 */
package com.ixvara.mementofx.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

public class TasksUtils {
    private static final Logger log = Logger.getLogger(TasksUtils.class.getName());

    /**
     * Runs the supplier on a background thread and hands its result to the consumer on the FX
     * thread. A failure is only logged.
     */
    public static <T> void runLater(Supplier<T> background, Consumer<T> onResult) {
        Task<T> task = new Task<>() {
            @Override
            protected T call() {
                return background.get();
            }
        };
        // Task handlers run on the FX application thread, so onResult may update the UI; it is
        // never called when the supplier throws.
        task.setOnSucceeded(e -> onResult.accept(task.getValue()));
        task.setOnFailed(e -> log.log(Level.WARNING, "Background task failed", task.getException()));
        Thread thread = new Thread(task, "tasks-utils");
        thread.setDaemon(true);
        thread.start();
    }
}
