/*
 * A closed set of outcomes: the private constructor lets only the three nested classes extend it.
 * Callers tell the outcomes apart with instanceof and cast to read data or exception.
 */
package com.veldanix.promotion;

/**
 * Outcome of a download: the data, the error, or the timeout that stopped it.
 */
public abstract class Result<T> {

    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public T data;

        public Success(T _data) { data = _data; }
    }

    public static final class Error<T> extends Result<T> {
        public Exception exception;

        public Error(Exception _exception) { exception = _exception; }
    }

    public static final class TimeOut<T> extends Result<T> {
        public Exception exception;

        public TimeOut(Exception _exception) { exception = _exception; }
    }
}
