/*
 * Wraps a read-write lock so that each blocking lock() and unlock() on its read or write side
 * writes an error-level log line with the tag "---" and the current thread, both before and after
 * the call. The constructor builds one logging read lock and one logging write lock bound to this
 * same lock. readLock() and writeLock() return those objects in place of the superclass's own. A
 * thread blocked in lock() therefore shows as a "request" line with no matching "success" line.
 */
package com.lormevio.accounting.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TrackingReadWriteLock extends ReentrantReadWriteLock {
    private final LoggingWriteLock writeLockImpl;
    private final LoggingReadLock readLockImpl;

    public TrackingReadWriteLock() {
        this(false);
    }

    public TrackingReadWriteLock(boolean fair) {
        super(fair);
        // Both wrappers get this instance, so they lock and unlock the same shared state as the
        // superclass, not a separate lock.
        writeLockImpl = new LoggingWriteLock(this);
        readLockImpl = new LoggingReadLock(this);
    }

    @NonNull
    @Override
    public ReentrantReadWriteLock.ReadLock readLock() {
        return readLockImpl;
    }

    @NonNull
    @Override
    public ReentrantReadWriteLock.WriteLock writeLock() {
        return writeLockImpl;
    }

    public static class LoggingReadLock extends ReentrantReadWriteLock.ReadLock {

        protected LoggingReadLock(ReentrantReadWriteLock lock) {
            super(lock);
        }

        @Override
        public void lock() {
            // The line before super.lock() is what makes a blocked reader visible, because the
            // success line only appears once the lock is held.
            Log.e("---", "+++++ " + Thread.currentThread() + " request read lock");
            super.lock();
            Log.e("---", "+++++ " + Thread.currentThread() + " lock read success");
        }

        @Override
        public void unlock() {
            Log.e("---", "----- " + Thread.currentThread() + " request unlock read");
            super.unlock();
            Log.e("---", "----- " + Thread.currentThread() + " unlock read success");
        }
    }

    public static class LoggingWriteLock extends ReentrantReadWriteLock.WriteLock {

        protected LoggingWriteLock(ReentrantReadWriteLock lock) {
            super(lock);
        }

        @Override
        public void lock() {
            Log.e("---", "+++++ " + Thread.currentThread() + " request write lock");
            super.lock();
            Log.e("---", "+++++ " + Thread.currentThread() + " lock write success");
        }

        @Override
        public void unlock() {
            // Only lock() and unlock() are overridden, so tryLock and lockInterruptibly go
            // straight to the superclass and leave no log lines.
            Log.e("---", "----- " + Thread.currentThread() + " request unlock write");
            super.unlock();
            Log.e("---", "----- " + Thread.currentThread() + " unlock write success");
        }
    }
}
