package com.quavito.repackaged.com.google.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * This interface is implemented to create a custom serialization for Objects. You should also
 * register an instance of your serializer with {@link GsonBuilder}.
 *
 * <p>Let us look at example where defining a serializer will be useful. The {@code Id} class
 * defined below has two fields: {@code clazz} and {@code value}.
 *
 * <pre>
 * public class Id&lt;T> {
 *   private final Class&lt;T> clazz;
 *   private final long value;
 *   public Id(Class&lt;T> clazz, long value) {
 *     this.clazz = clazz;
 *     this.value = value;
 *   }
 *   public Class&lt;T> getClazz() {
 *     return clazz;
 *   }
 *   public long getValue() {
 *     return value;
 *   }
 * }
 * </pre>
 *
 * The default Gson serialization of {@code Id(com.foo.MyObject.class, 20L)} will be
 * {@code {"clazz":com.foo.MyObject, value:20}}. Suppose, we only want the id value ('20'), and
 * more specifically we want the Json string to be: {@code {"id":20}}, then we can register
 * a custom serializer:
 *
 * <pre>
 * class IdJsonSerializer implements JsonSerializer&lt;Id&lt;?>> {
 *   public JsonElement serialize(Id&lt;?> id, Type typeOfId,
 *       JsonSerializationContext context) {
 *     return context.serialize(id.getValue());
 *   }
 * }
 *
 * ...
 *
 * Gson gson = new GsonBuilder()
 *     .registerTypeAdapter(Id.class, new IdJsonSerializer())
 *     .create();
 * String journalRequest = gson.toJson(someFoo,Foo.class);
 * </pre>
 *
 */
public interface JsonSerializer<T> {

    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     *
     * In the implementation of this call-back method, you should consider invoking
     * {@link JsonSerializationContext#serialize(Object, Type)} method to create JsonElements for any
     * non-trivial field of the {@code src} object. However, you should never invoke it on the
     * {@code src} object itself since that will cause an infinite loop (Gson will call your
     * call-back method again).
     *
     * @param src the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @param context the serialization context
     * @return a JsonElement corresponding to the specified object.
     */
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
