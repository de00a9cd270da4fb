package game.rpg.action.cyber;

/**
 * Compile-time configuration flags.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "game.rpg.action.cyber";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 200100643;
    public static final String VERSION_NAME = "2.0.10-rc643";
}
