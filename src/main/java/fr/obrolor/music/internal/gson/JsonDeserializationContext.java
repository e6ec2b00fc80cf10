package fr.obrolor.music.internal.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during
 * invocation of its {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 */
public interface JsonDeserializationContext {

    /**
     * Invokes default deserialization on {@code json} for the given {@code typeOfT}.
     */
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
