package fr.obrolor.music.internal.gson;

/**
 * Specifies the strictness of the parser.
 */
public enum Strictness {

  /** Most permissive level. */
  LENIENT,

  /** Strict level kept for compatibility with earlier behavior. */
  LEGACY_STRICT,

  /** Strictest level. */
  STRICT,
}
