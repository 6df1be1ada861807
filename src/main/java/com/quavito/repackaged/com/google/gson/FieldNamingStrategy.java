package com.quavito.repackaged.com.google.gson;

import java.lang.reflect.Field;

/**
 * This interfaces defines an applied naming policy to the field names that are used when an object
 * is serialized or deserialized from its JSON form. The names specified must represent valid JSON
 * field names.
 *
 * @see FieldNamingPolicy for commonly used naming policies
 *
 */
public interface FieldNamingStrategy {

    /**
     * Translates the field name into its JSON field name representation.
     *
     * @param f the field object that we are translating
     * @return the translated field name.
     */
    String translateName(Field f);
}
