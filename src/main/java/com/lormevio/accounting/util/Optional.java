/*
 * Immutable holder for a value that may be absent, offering the java.util.Optional API but taking
 * RxJava's Consumer, Predicate and Function, which may throw, so those methods declare throws
 * Exception. One shared EMPTY instance stands for every absent value; of rejects null, ofNullable
 * maps null to EMPTY, and map and flatMap pass emptiness along.
 */
package com.lormevio.accounting.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

public final class Optional<T> {

    // Common instance for {@code empty()}.
    private static final Optional<?> EMPTY = new Optional<>();

    private final T value;

    private Optional() {
        this.value = null;
    }

    public static<T> Optional<T> empty() {
        @SuppressWarnings("unchecked")
        Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    private Optional(T value) {
        if (value == null) {
            // of(null) fails here with IllegalArgumentException; input that may be null must go
            // through ofNullable.
            throw new IllegalArgumentException();
        }
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    //Returns value if this is present otherwise returns null
    @android.support.annotation.Nullable
    public T orNull() {
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) throws Exception {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public Optional<T> filter(Predicate<? super T> predicate) throws Exception {
        if (predicate == null) {
            throw new IllegalArgumentException();
        }
        if (!isPresent()) {
            return this;
        } else {
            return predicate.test(value) ? this : empty();
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) throws Exception {
        if (mapper == null) {
            throw new NullPointerException();
        }
        if (!isPresent()) {
            return empty();
        } else {
            // A mapper result of null becomes an empty Optional instead of a wrapped null.
            return Optional.ofNullable(mapper.apply(value));
        }
    }

    public <U> Optional<U> flatMap(Function<? super T, Optional<U>> mapper) throws Exception {
        if (mapper == null) {
            throw new NullPointerException();
        }
        if (!isPresent()) {
            return empty();
        } else {
            Optional<U> r = mapper.apply(value);
            // The mapper must return an Optional itself; a null return is rejected with
            // NullPointerException.
            if (r == null) {
                throw new NullPointerException();
            }
            return r;
        }
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    /**
     * java.util.function.Supplier exists only from API 24 (N), so orElseGet and orElseThrow may
     * only be called there.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public T orElseGet(Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        if (value != null) {
            return value;
        } else {
            throw exceptionSupplier.get();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Optional)) {
            return false;
        }

        Optional<?> other = (Optional<?>) obj;
        // Values are compared with equals and any two empty instances are equal; hashCode matches
        // this by returning 0 when empty.
        return value == other.value || (value != null && value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return value != null
                ? String.format("Optional[%s]", value)
                : "Optional.empty";
    }
}
