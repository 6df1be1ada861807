package com.quavito.repackaged.com.google.gson;

import com.google.gson.FieldAttributes;

/**
 * A strategy definition that allows certain fields or classes to be excluded from the
 * serialized or deserialzed object graph.
 *
 */
public interface ExclusionStrategy {
    public boolean shouldSkipField(FieldAttributes f);

    public boolean shouldSkipClass(Class<?> clazz);
}
