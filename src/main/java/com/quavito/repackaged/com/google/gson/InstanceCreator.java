package com.quavito.repackaged.com.google.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a creator of an object instance. You should implement this interface
 * and register this as part of registering a Type Adapter for your target object. Refer to
 * {@link com.quavito.repackaged.com.google.gson.GsonBuilder#registerTypeAdapter} documentation.
 *
 */
public interface InstanceCreator<T> {

    public T createInstance(Type type);

}
