package fr.obrolor.music.internal.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json.
 * <p>
 * For providing a custom serializer for an object, see {@link JsonSerializer}.
 *
 * @param <T> type for which the deserializer is being registered.
 */
public interface JsonDeserializer<T> {
    /**
     * Gson invokes this call-back method during deserialization when it encounters a field
     * of the specified type. You should never invoke
     * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} on the same type
     * passing {@code json} since that will call this method again.
     *
     * @param json The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @param context the context for recursive deserialization
     * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
     * @throws JsonParseException if json is not in the expected format of {@code typeOfT}
     */
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
