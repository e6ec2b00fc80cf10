package fr.obrolor.music.internal.gson.internal;

/**
 * Constructs instances of type {@code T}.
 */
public interface ObjectConstructor<T> {

  /**
   * Creates a new instance of type {@code T}.
   *
   * @return new instance
   */
  T construct();
}
