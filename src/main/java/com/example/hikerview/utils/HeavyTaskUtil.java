/*
 * Runs each task on one shared cached pool, which reuses idle threads and starts new ones without
 * a limit.
 */
package com.example.hikerview.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeavyTaskUtil {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void executeNewTask(Runnable task) {
        EXECUTOR.execute(task);
    }
}
