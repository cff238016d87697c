/*
 * Runs per-element work over collections, maps and streams on a lazily built ForkJoinPool, and
 * background tasks on a lazily built bounded IO thread pool. Work stays on the calling thread when
 * GlobalCache.isEnabled is false, when a collection is below the threshold, or when the pool
 * rejects the submission. Config values are read once and cached in volatile fields. Both pools
 * are built under the class lock with double-checked locking, and shutdown clears them so the next
 * call builds new ones.
 */
package com.github.mitenex.util;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.config.LightspeedConfig;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class ParallelUtil {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int DEFAULT_MIN_PARALLEL_SIZE = 32;

    // -1 means the value has not been read from the config yet
    private static volatile int cachedMinParallelSize = -1;
    /**
     * refreshConfig leaves this value alone, so a CPU pool rebuilt after shutdown reuses the size
     * first read.
     */
    private static volatile int cachedParallelism = -1;

    /**
     * Volatile so the unlocked first read in the double-checked getters sees either null or a
     * fully built pool.
     */
    private static volatile ForkJoinPool cpuPool;
    private static volatile ExecutorService ioPool;

    /**
     * Only the threshold is reset; the next getMinParallelSize call reads the config again.
     */
    public static void refreshConfig() {
        cachedMinParallelSize = -1;
    }

    private static int getMinParallelSize() {
        if (cachedMinParallelSize != -1) return cachedMinParallelSize;
        try {
            cachedMinParallelSize = LightspeedConfig.CLIENT.parallelThreshold.get();
        } catch (Exception ignored) {
            cachedMinParallelSize = DEFAULT_MIN_PARALLEL_SIZE;
        }
        return cachedMinParallelSize;
    }

    private static int getParallelism() {
        if (cachedParallelism != -1) return cachedParallelism;
        try {
            int configured = LightspeedConfig.CLIENT.parallelismLevel.get();
            // A zero or negative setting falls through to the CPU-based default: 8 cores give 7
            // threads, and 1 core gives max(1, 0) = 1.
            if (configured > 0) {
                cachedParallelism = configured;
                return configured;
            }
        } catch (Exception ignored) {
        }
        cachedParallelism = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        return cachedParallelism;
    }

    private static ForkJoinPool getCpuPool() {
        ForkJoinPool pool = cpuPool;
        if (pool == null) {
            synchronized (ParallelUtil.class) {
                pool = cpuPool;
                if (pool == null) {
                    // Gives each worker the context class loader of the thread that first builds
                    // the pool, so tasks resolve classes the same way as that thread.
                    ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                    final ForkJoinPool.ForkJoinWorkerThreadFactory factory = forkJoinPool -> {
                        final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(forkJoinPool);
                        thread.setContextClassLoader(contextCL);
                        return thread;
                    };
                    // Exceptions thrown by submitted tasks are stored in the task and surface at
                    // join; this handler logs only failures that escape a worker thread.
                    cpuPool = pool = new ForkJoinPool(getParallelism(), factory,
                            (t, e) -> LOGGER.error("Parallel task failed in thread {}", t.getName(), e), false);
                }
            }
        }
        return pool;
    }

    public static ExecutorService getIoPool() {
        ExecutorService pool = ioPool;
        if (pool == null) {
            synchronized (ParallelUtil.class) {
                pool = ioPool;
                if (pool == null) {
                    // With 8 cores this gives 8 core and 32 max threads; with 2 cores, 4 and 8.
                    int coreThreads = Math.max(4, Runtime.getRuntime().availableProcessors());
                    int maxThreads = Math.max(8, Runtime.getRuntime().availableProcessors() * 4);
                    ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                    ThreadFactory factory = new ThreadFactory() {
                        private final AtomicInteger count = new AtomicInteger(1);

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "Lightspeed-IO-" + count.getAndIncrement());
                            t.setDaemon(true);
                            t.setPriority(Thread.NORM_PRIORITY - 1);
                            t.setContextClassLoader(contextCL);
                            return t;
                        }
                    };
                    // A SynchronousQueue holds no tasks, so each submission goes to an idle thread
                    // or starts a new one up to the max. Past that, CallerRunsPolicy runs the task
                    // on the submitting thread instead of rejecting it.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThreads, maxThreads, 60L, TimeUnit.SECONDS,
                            new SynchronousQueue<>(), factory, new ThreadPoolExecutor.CallerRunsPolicy());
                    // Lets even core threads exit after 60 idle seconds.
                    executor.allowCoreThreadTimeOut(true);
                    pool = executor;
                    ioPool = executor;
                }
            }
        }
        return pool;
    }

    public static <T> void forEach(final Collection<? extends T> collection, final Consumer<T> action) {
        forEach(collection, action, getMinParallelSize());
    }

    /**
     * With a threshold of 32, a 31-element collection runs sequentially and a 32-element one runs
     * in parallel. Running parallelStream from inside a task on the CPU pool makes its split work
     * run in that pool rather than the common pool.
     */
    public static <T> void forEach(final Collection<? extends T> collection, final Consumer<T> action, final int minParallelSize) {
        if (!GlobalCache.isEnabled || collection.size() < minParallelSize) {
            collection.forEach(action);
            return;
        }

        final ForkJoinTask<?> task;
        try {
            task = getCpuPool().submit(() -> collection.parallelStream().forEach(action));
        } catch (RejectedExecutionException e) {
            LOGGER.debug("Parallel forEach submission rejected, running sequentially", e);
            collection.forEach(action);
            return;
        }
        // Blocks the caller until every element has been handled, and rethrows any exception from
        // the action.
        task.join();
    }

    public static <K, V> void forEach(final Map<K, V> map, final BiConsumer<K, V> action) {
        // Always uses the configured threshold; there is no per-call override as there is for
        // collections.
        if (!GlobalCache.isEnabled || map.size() < getMinParallelSize()) {
            map.forEach(action);
            return;
        }

        final ForkJoinTask<?> task;
        try {
            task = getCpuPool().submit(() -> map.entrySet().parallelStream().forEach(e -> action.accept(e.getKey(), e.getValue())));
        } catch (RejectedExecutionException e) {
            LOGGER.debug("Parallel map forEach submission rejected, running sequentially", e);
            map.forEach(action);
            return;
        }
        task.join();
    }

    public static <T, A, R> R collect(final Stream<T> stream, final Collector<? super T, A, R> collector) {
        if (!GlobalCache.isEnabled) {
            return stream.collect(collector);
        }
        
        try {
            // There is no size check here. If submission is rejected, the lambda never ran and the
            // stream is still unconsumed, so the sequential fallback can still collect it.
            return getCpuPool().submit(() -> {
                return stream.parallel().collect(collector);
            }).join();
        } catch (RejectedExecutionException e) {
            LOGGER.debug("Parallel collect submission rejected, running sequentially", e);
            return stream.sequential().collect(collector);
        }
    }

    public static CompletableFuture<Void> runAsync(final Runnable task) {
        // When the IO pool is saturated, CallerRunsPolicy makes the task run on the calling thread
        // before the future is returned.
        return CompletableFuture.runAsync(task, getIoPool());
    }

    /**
     * Waits up to one second for each pool before forcing it down. If interrupted, it forces
     * shutdown and restores the thread's interrupt flag.
     */
    public static void shutdown() {
        synchronized (ParallelUtil.class) {
            if (cpuPool != null) {
                cpuPool.shutdown();
                try {
                    if (!cpuPool.awaitTermination(1, TimeUnit.SECONDS)) {
                        cpuPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    cpuPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                cpuPool = null;
            }
            if (ioPool != null) {
                ioPool.shutdown();
                try {
                    if (!ioPool.awaitTermination(1, TimeUnit.SECONDS)) {
                        ioPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    ioPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                ioPool = null;
            }
        }
    }
}
