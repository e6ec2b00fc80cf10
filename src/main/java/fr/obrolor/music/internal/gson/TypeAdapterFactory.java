package fr.obrolor.music.internal.gson;

import fr.obrolor.music.internal.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types.
 */
public interface TypeAdapterFactory {

    /**
     * Returns a type adapter for {@code type}, or null if this factory doesn't
     * support {@code type}.
     *
     * @param <T> type of TypeAdapter to create
     * @param gson Gson instance to use for reentrant calls
     * @param type type to create TypeAdapter for
     * @return created TypeAdapter for the given {@code type} or null if {@code type} is not supported
     */
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
