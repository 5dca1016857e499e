/*
 * Runs Task.run on a pool of four worker threads and posts the outcome to the main thread. A
 * returned value goes to result, and a RuntimeException leads to error, so both callbacks may
 * touch the UI while run may not.
 */
package se.dorvavik.visneto.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundHandler {

    public static abstract class Task<T> {
        public abstract void result(T result);
        public void error() { }
        public abstract T run();
    }

    private final ExecutorService executor;
    private final Handler handler;

    public BackgroundHandler() {
        this.executor = Executors.newFixedThreadPool(4);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public <T> void execute(final Task<T> task) {
        executor.execute(new Runnable() {
            public void run() {
                final T result;
                // Only RuntimeException is caught; after posting error the worker returns, so a
                // failed task never gets result.
                try {
                    result = task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            task.error();
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        task.result(result);
                    }
                });
            }
        });
    }
}
