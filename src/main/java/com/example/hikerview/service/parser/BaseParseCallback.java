/*
 * LazyRuleParser calls start, then success or error, these two on the UI thread.
 */
package com.example.hikerview.service.parser;

public interface BaseParseCallback<T> {
    void start();

    void success(T t);

    void error(String msg);
}
