package fr.obrolor.music.internal.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a contract for creating instances of a type during JSON
 * deserialization.
 */
public interface InstanceCreator<T> {

    /**
     * Creates an instance of the given type during deserialization.
     *
     * @param type the type to create an instance of.
     * @return a default object instance of type T.
     */
    T createInstance(Type type);
}
