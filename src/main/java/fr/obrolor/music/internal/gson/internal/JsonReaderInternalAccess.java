package fr.obrolor.music.internal.gson.internal;

import fr.obrolor.music.internal.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Gives internal code access to non-public {@link JsonReader} operations.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * Volatile, so a value set on one thread is seen on the others.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;
  /** Makes the next property name readable as a value. */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
