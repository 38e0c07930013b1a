package com.galberia.minipos_sunshine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the printer calls off the UI thread, one after another, so a receipt's lines keep their
 * order.
 */
public class ThreadPoolManager {

    /**
     * One instance serves the whole process, so every caller shares the same queue.
     */
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    /**
     * A single thread runs tasks in the order they are submitted. Nothing here shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void executeTask(Runnable runnable) {
        executor.execute(runnable);
    }
}
