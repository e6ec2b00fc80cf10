package fr.obrolor.music.internal.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json.
 */
public interface JsonSerializer<T> {

    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     *
     * <p>This method serializes the specified object, into its equivalent Json representation.
     * </p>
     *
     * @param src the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @param context The custom serialization context that has the ability to perform recursive serialization
     * @return a JsonElement corresponding to the specified object.
     */
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
