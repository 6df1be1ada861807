package com.quavito.repackaged.com.google.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. Type adapter factories are
 * most useful when several types share similar functionality,
 * annotation-based type adapters being a common example.
 *
 * For example, consider a type adapter factory for {@code Address} and its
 * subclasses. It decides which of its subclasses to delegate to based on a type
 * tag field in the incoming JSON:
 *
 * <pre>   {@code
 * public class AddressTypeAdapterFactory implements TypeAdapterFactory {
 *   public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
 *     if (type.getRawType() != Address.class) {
 *       return null;
 *     }
 *     final TypeAdapter<EmailAddress> emailAddressAdapter
 *         = gson.getDelegateAdapter(this, new TypeToken<EmailAddress>() {});
 *     final TypeAdapter<PostalAddress> postalAddressAdapter
 *         = gson.getDelegateAdapter(this, new TypeToken<PostalAddress>() {});
 *     return (TypeAdapter<T>) new TypeAdapter<Address>() {
 *       public void write(JsonWriter out, Address value) throws IOException {
 *         if (value instanceof EmailAddress) {
 *           out.beginObject();
 *           out.name("type").value("email");
 *           out.name("address");
 *           emailAddressAdapter.write(out, (EmailAddress) value);
 *           out.endObject();
 *         } else if (value instanceof PostalAddress) {
 *           out.beginObject();
 *           out.name("type").value("postal");
 *           out.name("address");
 *           postalAddressAdapter.write(out, (PostalAddress) value);
 *           out.endObject();
 *         } else {
 *           throw new IOException("Could not serialize " + value.toString());
 *         }
 *       }
 *
 *       public Address read(JsonReader in) throws IOException {
 *         Address result = null;
 *         in.beginObject();
 *         String name = in.nextName();
 *         if (!name.equals("type")) {
 *           throw new IllegalArgumentException("Expected 'type' as the first property");
 *         }
 *         String type = in.nextString();
 *         in.nextName();
 *         if (type.equals("email")) {
 *           result = emailAddressAdapter.read(in);
 *         } else if (type.equals("postal")) {
 *           result = postalAddressAdapter.read(in);
 *         } else {
 *           throw new IllegalArgumentException("Expected 'email' or 'postal' but was " + type);
 *         }
 *         in.endObject();
 *         return result;
 *       }
 *     };
 *   }
 * }}</pre>
 *
 * Such type adapter factories can be registered one at a
 * time using {@link GsonBuilder#registerTypeAdapterFactory(TypeAdapterFactory)} and each
 * will handle the type for which a type adapter should be created. Gson selects the
 * first factory that returns a non-null type adapter for the type in question.
 *
 * Adapters for the subtypes can be registered alongside the factory:
 *
 * <pre>   {@code
 *   Gson gson = new GsonBuilder()
 *       .registerTypeAdapterFactory(new AddressTypeAdapterFactory())
 *       .registerTypeAdapter(EmailAddress.class, new EmailAddressTypeAdapter())
 *       .registerTypeAdapter(PostalAddress.class, new PostalAddressTypeAdapter())
 *       .create();}</pre>
 *
 * The above code configures Gson so that all "{@code Address}" objects are
 * serialized and deserialized by the AddressTypeAdapterFactory. When it comes
 * time to serialize its subclasses the AddressTypeAdapterFactory will apply its
 * own logic before deferring to the EmailAddressTypeAdapter or
 * PostalAddressTypeAdapter.
 *
 * Note that this code registers an Email/PostalAddressTypeAdapter rather than
 * the corresponding factory. The adapter doesn't need to make its own decisions
 * about whether it can handle a type or not.
 *
 */
public interface TypeAdapterFactory {

    /**
     * Returns a type adapter for {@code type}, or null if this factory doesn't
     * support {@code type}.
     */
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
