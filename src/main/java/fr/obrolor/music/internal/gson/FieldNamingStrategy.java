package fr.obrolor.music.internal.gson;

import java.lang.reflect.Field;

/**
 * Naming policy that is applied to a Java field when it is serialized or deserialized.
 */
public interface FieldNamingStrategy {
    /**
     * Translates the field name into its JSON field name representation.
     *
     * @param f the field object that we are translating
     * @return the translated field name.
     */
    String translateName(Field f);
}
