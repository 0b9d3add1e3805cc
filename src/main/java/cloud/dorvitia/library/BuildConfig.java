package cloud.dorvitia.library;

/**
 * Build information of this library.
 */
public final class BuildConfig {
    // This is a static-only class.
    private BuildConfig() {
    }

    /**
     * The name of the generated build artifact
     */
    public static final String NAME = "cityscreen-library";

    /**
     * The common API version this library was built with.
     */
    public static final String common_api_version = "8.0.0";

    /**
     * The version number for the built artifact.
     */
    public static final String VERSION = "8.2.0";
}
