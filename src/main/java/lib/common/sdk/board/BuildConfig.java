package lib.common.sdk.board;

/**
 * Build constants of the board library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
