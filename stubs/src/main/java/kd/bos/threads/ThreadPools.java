// Stand-in for the host platform: thread pools over java.util.concurrent; the setting homs.threads.sync=true runs the work in the caller's thread.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return newCachedThreadPool(name, 1, Integer.MAX_VALUE);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                if (Boolean.getBoolean("homs.threads.sync")) {
                    FutureTask<T> future = new FutureTask<>(task);
                    future.run();
                    return future;
                }
                return executor.submit(task);
            }

            @Override
            public void execute(Runnable task) {
                if (Boolean.getBoolean("homs.threads.sync")) {
                    task.run();
                } else {
                    executor.execute(task);
                }
            }
        };
    }
}
