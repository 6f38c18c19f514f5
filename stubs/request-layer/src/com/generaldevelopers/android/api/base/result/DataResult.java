/*
 * Stand-in for the old request layer's DataResult (com.generaldevelopers.android.api.base),
 * compiled with the app. A parsed answer: a JSON array goes into entities, anything else into
 * entity.
 */
package com.generaldevelopers.android.api.base.result;

import java.util.List;

public class DataResult<T> {
    public boolean successful;
    public int statusCode;
    public String message;
    public T entity;
    public List<T> entities;

    @Override
    public String toString() {
        return message != null ? message : "HTTP " + statusCode;
    }
}
