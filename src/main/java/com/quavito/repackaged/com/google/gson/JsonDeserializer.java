package com.quavito.repackaged.com.google.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * This interface is implemented to create a custom deserialization for Objects. You should also
 * register an instance of your deserializer with {@link com.quavito.repackaged.com.google.gson.GsonBuilder}.
 *
 * <p>Let us look at example where defining a deserializer will be useful. The {@code Id} class
 * defined below has two fields: {@code clazz} and {@code value}.
 *
 * <pre>
 * public class Id&lt;T&gt; {
 *   private final Class&lt;T&gt; clazz;
 *   private final long value;
 *   public Id(Class&lt;T&gt; clazz, long value) {
 *     this.clazz = clazz;
 *     this.value = value;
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
 * a custom deserializer:
 *
 * <pre>
 * class IdJsonDeserializer implements JsonDeserializer&lt;Id&lt;?&gt;&gt; {
 *   public Id&lt;?&gt; deserialize(JsonElement json, Type typeOfT,
 *       JsonDeserializationContext context) {
 *     JsonObject jsonObject = json.getAsJsonObject();
 *     JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive();
 *     long value = jsonPrimitive.getAsLong();
 *
 *     ParameterizedType parameterizedType = (ParameterizedType) typeOfT;
 *     Type type = parameterizedType.getActualTypeArguments()[0];
 *     Class&lt;?&gt; clazz = Class.forName(type.toString());
 *     Id&lt;?&gt; id = new Id(clazz, value);
 *     return id;
 *   }
 * }
 *
 * ...
 *
 * Gson gson = new GsonBuilder()
 *     .registerTypeAdapter(Id.class, new IdJsonDeserializer())
 *     .create();
 * Id&lt;?> id = gson.fromJson("{\"id\":20}", Id.class);
 * </pre>
 */
public interface JsonDeserializer<T> {

    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     *
     * @param json The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @param context the deserialization context
     * @return a deserialized object of the typeOfT type
     * @throws com.quavito.repackaged.com.google.gson.JsonParseException if json is not in the expected format of
     * typeofT
     */
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
