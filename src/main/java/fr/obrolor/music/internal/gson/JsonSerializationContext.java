package fr.obrolor.music.internal.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during
 * invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext) serialize}
 * method.
 */
public interface JsonSerializationContext {

    /**
     * Invokes default serialization on the specified object.
     *
     * @param src the object that needs to be converted to Json.
     * @return the converted json tree element representing the src object.
     */
    public JsonElement serialize(Object src);

    /**
     * Invokes default serialization on the specified object passing the
     * specific type information.
     *
     * @param src the object to be serialized
     * @param typeOfSrc the actual type (fully genericized version) of the source object
     * @return the converted json tree element representing src of type typeOfSrc
     */
    public JsonElement serialize(Object src, Type typeOfSrc);
}
