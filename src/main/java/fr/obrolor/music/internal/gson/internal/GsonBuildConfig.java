package fr.obrolor.music.internal.gson.internal;

/**
 * Global build configuration for Gson.
 */
public final class GsonBuildConfig {

    /**
     * The current version of Gson, specified as {@code major.minor.patch}.
     */
    public static final String VERSION = "2.11.0";

    /**
     * Holds constants only, and this constructor stops instances from being made.
     */
    private GsonBuildConfig() {}
}
