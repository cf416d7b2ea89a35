/*
 * Provides a non-reentrant lock built on one atomic int that holds 0 when free and 1 when held,
 * taken by compare-and-set. Waiting is a spin: lock() yields between attempts, while the
 * interruptible and timed variants busy-loop and check for interrupts.
 */
package org.zenrovel.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class SpinLock implements Lock {
    private AtomicInteger lockState = new AtomicInteger(0);

    @Override
    public void lock() {
        while(!lockState.compareAndSet(0, 1))Thread.yield();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        while(true){
            if(lockState.compareAndSet(0, 1)) return;
            if(Thread.interrupted()){
                throw new InterruptedException();
            }
        }
    }

    @Override
    public boolean tryLock() {
        return lockState.compareAndSet(0, 1);
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        long startTime = System.nanoTime();
        long timeNano = unit.toNanos(time);
        while(true){
            if(lockState.compareAndSet(0, 1)) return true;
            if(Thread.interrupted()){
                throw new InterruptedException();
            }
            // Checked after a failed attempt, so a zero timeout still tries once.
            if(System.nanoTime()- startTime >= timeNano) return false;
        }
    }

    @Override
    public void unlock() {
        // No owner is recorded, so any thread's call releases the lock; on a free lock it does
        // nothing.
        lockState.compareAndSet(1, 0);
    }

    @Override
    public Condition newCondition() {
        return null;
    }
}
