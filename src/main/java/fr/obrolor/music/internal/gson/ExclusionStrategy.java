package fr.obrolor.music.internal.gson;

/**
 * A strategy used to determine whether to skip certain fields or
 * classes when serializing or deserializing to JSON.
 */
public interface ExclusionStrategy {
    /**
     * Return <code>true</code> if the field should be ignored;
     * otherwise return <code>false</code>
     *
     * @param f the meta-data object for the field
     * @return true if the field should be ignored; otherwise false
     */
    boolean shouldSkipField(FieldAttributes f);

    /**
     * Return <code>true</code> if the class should be ignored;
     * otherwise return <code>false</code>
     *
     * @param clazz the class that is directly or indirectly
     *          referenced by the serialized/deserialized type.
     * @return true if the class should be ignored; otherwise
     *          false.
     */
    boolean shouldSkipClass(Class<?> clazz);
}
