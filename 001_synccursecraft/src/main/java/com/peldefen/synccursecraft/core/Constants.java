package com.peldefen.synccursecraft.core;

/**
 * Centralized constants used across the mod.
 */
public final class Constants {

    /** The NeoForge mod id. */
    public static final String MOD_ID = "synccursecraft";

    /** Human-readable mod name. */
    public static final String MOD_NAME = "SyncCurseCraft";

    /** The version of the mod itself. */
    public static final String MOD_VERSION = "0.1.2";

    /** Version of the handshake protocol between client and server. */
    public static final int PROTOCOL_VERSION = 1;

    /** Name of the internal working folder. */
    public static final String WORK_DIR_NAME = ".synccursecraft";

    /** Name of the state file inside the working folder. */
    public static final String STATE_FILE_NAME = "state.json";

    /** Name of the staging folder. */
    public static final String STAGING_DIR_NAME = ".scc-staging";

    /** Name of the staging plan file. */
    public static final String STAGING_PLAN_NAME = "plan.txt";

    /** Relative path of the server manifest. */
    public static final String SERVER_MANIFEST_PATH = "synccursecraft/manifest.json";

    /** Relative path of the server configuration file. */
    public static final String SERVER_CONFIG_PATH = "synccursecraft/server.toml";

    /** Client options file name. */
    public static final String CLIENT_CONFIG_PATH = "synccursecraft-client.json";

    /** Maximum number of simultaneous downloads. */
    public static final int MAX_CONCURRENT_DOWNLOADS = 4;

    /** Maximum attempts per file before giving up. */
    public static final int DOWNLOAD_MAX_ATTEMPTS = 3;

    /**
     * Holds static values only, so it cannot be instantiated. MAX_CONCURRENT_DOWNLOADS sizes the
     * download pool and DOWNLOAD_MAX_ATTEMPTS bounds the retry loop; with three attempts and a 1 s
     * doubling backoff, a failing file waits 1 s, then 2 s, and gives up after the third try.
     */
    private Constants() {
    }
}
