package fr.obrolor.music.internal.gson.internal.bind;

import fr.obrolor.music.internal.gson.TypeAdapter;

/**
 * A type adapter which delegates serialization to an inner type adapter with a different
 * serialization type.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /** Returns the adapter used for serialization. */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
