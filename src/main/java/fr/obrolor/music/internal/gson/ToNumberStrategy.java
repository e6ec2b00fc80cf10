package fr.obrolor.music.internal.gson;

import fr.obrolor.music.internal.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Defines a strategy to deserialize a number.
 * Ensure that the strategy is immutable!
 */
public interface ToNumberStrategy {

    /**
     * Reads the next value as a {@link Number} instance from the reader.
     *
     * @param in the JsonReader producing the serialized form
     * @return the parsed object
     * @throws IOException if something went wrong reading the stream
     */
    public Number readNumber(JsonReader in) throws IOException;
}
