package com.quavito.repackaged.com.google.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation
 * of its
 * {@link com.quavito.repackaged.com.google.gson.JsonDeserializer#deserialize(JsonElement, java.lang.reflect.Type,
 * JsonDeserializationContext)}
 * method.
 *
 */
public interface JsonDeserializationContext {

    /**
     * Invokes default deserialization on the specified object. It should never be
     * invoked on the element received as a parameter of the
     * {@link com.quavito.repackaged.com.google.gson.JsonDeserializer#deserialize(JsonElement, java.lang.reflect.Type,
     * JsonDeserializationContext)}
     * method. Otherwise, you will get an infinite recursion (and
     * a {@link StackOverflowError})
     *
     * @param <T> the type of the desired object
     * @param json the parse tree
     * @param typeOfT The type of the Object to deserialize to
     * @return The object corresponding to the parse tree.
     * @throws com.quavito.repackaged.com.google.gson.JsonParseException if the json element does not match the type of
     * the object or if a type hierarchy is used without adding the type to the
     * builders type hierarchy list
     */
    public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
