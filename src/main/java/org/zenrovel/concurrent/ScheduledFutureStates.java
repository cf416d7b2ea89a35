/*
 * A demo main that prints how the state of a fixed-rate ScheduledFuture changes: after scheduling,
 * while runs are in progress, after cancellation, on a repeated cancel, and when a run throws.
 */
package org.zenrovel.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Prints ScheduledFuture state for periodic tasks across their runs and cancellation.
 */
public class ScheduledFutureStates {
    public static void main(String[] args) throws InterruptedException {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs the task at once. With a 2 s period, the 5 s sleep below sees
        // runs at about 0, 2 and 4 s.
        ScheduledFuture<?> periodicFuture = executor.scheduleAtFixedRate(
                () -> System.out.println("Periodic task executed"),
                0, 2, TimeUnit.SECONDS);

        // Right after scheduling, a fixed-rate future is neither done nor cancelled.
        System.out.println("初始状态 - isDone: " + periodicFuture.isDone());
        System.out.println("初始状态 - isCancelled: " + periodicFuture.isCancelled());

        // 运行5秒后检查状态
        Thread.sleep(5000);
        // A periodic task never completes by itself, so isDone stays false here.
        System.out.println("5秒后 - isDone: " + periodicFuture.isDone());
        System.out.println("5秒后 - isCancelled: " + periodicFuture.isCancelled());

        // 取消任务
        periodicFuture.cancel(true);
        // Once cancelled, both isDone and isCancelled report true.
        System.out.println("取消后 - isDone: " + periodicFuture.isDone());
        System.out.println("取消后 - isCancelled: " + periodicFuture.isCancelled());

        executor.shutdown();
        // A second executor is needed because the first one was shut down and would reject new
        // tasks.
        ScheduledExecutorService executor1 = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> future = executor1.scheduleAtFixedRate(() -> System.out.println("Running"), 0, 1,
                TimeUnit.SECONDS);

        // 第一次取消
        boolean firstCancel = future.cancel(true);
        System.out.println("第一次取消: " + firstCancel);

        // 第二次取消
        boolean secondCancel = future.cancel(true);
        // Cancelling an already cancelled future returns false.
        System.out.println("第二次取消: " + secondCancel);

        // The period is 5 ms. The NullPointerException thrown in the body is not caught by the
        // InterruptedException handler, so the first run ends with it.
        ScheduledFuture<?> future1 = executor1.scheduleAtFixedRate(() -> {
            System.out.println("任务开始执行");
            try {
                Thread.sleep(1); // 模拟耗时操作
                System.out.println("仍在执行...");
                // An exception from a periodic run stops all later runs and completes the future.
                // After 2 s isDone is true and cancel(false) returns false.
                throw new NullPointerException();
            } catch (InterruptedException e) {
                System.out.println("被中断了");
            }
        }, 0, 5, TimeUnit.MILLISECONDS);
        Thread.sleep(2000);// 等待并尝试取消
        System.out.println("任务是否停止: " + future1.isDone());
        // cancel(false) would not interrupt a run in progress, but here the future has already
        // completed.
        boolean cancelled = future1.cancel(false);
        System.out.println("取消结果: " + cancelled);
        System.out.println("任务是否停止: " + future1.isDone());

    }
}
