/*
 * Reads the server-only settings from config/synccursecraft/server.toml, first writing a commented
 * default file when none exists. loadOrCreate parses the TOML with NightConfig and builds a new
 * record on each call, so callers always see the file as it is now. Any read or parse error falls
 * back to fixed defaults with an empty API key. The preferCurseForge accessor also forces
 * CurseForge resolution for editions that do not allow Modrinth.
 */
package com.peldefen.synccursecraft.server;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.core.Edition;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Settings that never leave the server.
 *
 * Kept out of {@code ServerManifest} on purpose: anything that grants access to
 * the CurseForge API must stay here and never be sent to clients.
 */
public record ServerSettings(
        String curseForgeApiKey,
        boolean advertiseInPing,
        int refreshMinutes,
        String packName,
        boolean preferCurseForge
) {

    // Byte-order mark some editors write at the start of the file.
    private static final char BOM = '\ufeff';

    /**
     * The values here match the ones loadOrCreate falls back to for missing keys (empty apiKey,
     * "My Server", preferCurseForge false, advertiseInPing true, refreshMinutes 60), so a fresh
     * file and an emptied one behave alike; the section and key names must stay in step with the
     * dotted paths read below.
     */
    private static final String DEFAULT_FILE = """
            # SyncCurseCraft - server settings.
            #
            # THIS FILE IS NEVER SENT TO CLIENTS. Do not commit it and do not paste it
            # anywhere: the key below grants access to the CurseForge API on your behalf.

            [curseforge]
            # CurseForge API key, needed to resolve download URLs for mods that are not on
            # Modrinth. Leave it empty if every mod in your pack is on Modrinth.
            #
            # REQUIRED if your players use the CurseForge edition of the mod, or if you turn
            # on preferCurseForge below: in those cases nothing can be resolved without it.
            #
            # How to get one:
            #   1. Go to https://console.curseforge.com/ and sign in.
            #   2. Open the API Keys section in the side menu.
            #   3. Copy the key. It is long and starts with $2a$10$
            #      It is NOT the GUID token from the "My API Tokens" page of your account:
            #      that one is for uploading files and the API rejects it with HTTP 403.
            #   4. Paste it between the quotes below.
            #   5. Restart the server, or run /scc generate.
            #
            # Free for non-commercial use. It never leaves this machine and is never sent
            # to clients, which is why it lives here and not in a NeoForge config.
            apiKey = ""

            [sync]
            # Name of the pack, shown to players on the sync screen.
            packName = "My Server"

            # Resolve every mod on CurseForge instead of preferring Modrinth.
            #
            # Turn this on only if your players use the CurseForge edition of the mod: that
            # edition refuses any download that does not come from forgecdn.net, so an entry
            # resolved on Modrinth is useless to it. Needs the apiKey above, and every mod in
            # your pack has to be published on CurseForge.
            #
            # Leave it off for the Modrinth edition, which accepts both.
            preferCurseForge = false

            # Announce the manifest in the Server List Ping response. It is the only channel
            # a client can read before trying to connect, so turning it off forces players
            # to sync by hand.
            advertiseInPing = true

            # How often, in minutes, download URLs are resolved again against the Modrinth
            # and CurseForge APIs. CDN URLs do not expire, so there is no need to lower
            # this much.
            refreshMinutes = 60
            """;

    public static ServerSettings loadOrCreate(Path configDir) {
        Path file = configDir.resolve("synccursecraft").resolve("server.toml");
        try {
            // The default is written only when the file is absent, so an existing file, even a
            // broken one, is never overwritten.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, DEFAULT_FILE);
                SyncCurseCraft.LOGGER.info("Created {} with default values.", file);
            }

            // The whole file is read into memory and one leading byte-order mark is stripped, so a
            // file saved with a BOM parses the same as one without.
            try (Reader reader = new StringReader(withoutByteOrderMark(Files.readString(file)))) {
                CommentedConfig config = TomlFormat.instance().createParser().parse(reader);
                // Each missing key takes its default; strings are trimmed, and refreshMinutes is
                // clamped to at least 1, so 0 or -5 become 1 while 30 stays 30.
                return new ServerSettings(
                        config.<String>getOrElse("curseforge.apiKey", "").trim(),
                        config.<Boolean>getOrElse("sync.advertiseInPing", true),
                        Math.max(1, config.getIntOrElse("sync.refreshMinutes", 60)),
                        config.<String>getOrElse("sync.packName", "My Server").trim(),
                        config.<Boolean>getOrElse("sync.preferCurseForge", false)
                );
            }
        } catch (IOException | RuntimeException e) {
            // Loud on purpose: a broken file resets the apiKey to "".
            SyncCurseCraft.LOGGER.error("Could not read {}: {}", file, e.getMessage());
            // Failures while creating the file land here too; the file is left as it was, so the
            // error repeats on every call until it is repaired.
            SyncCurseCraft.LOGGER.error("Falling back to default settings. Any apiKey in that file is being IGNORED until it parses correctly.");
            // With an empty key, hasCurseForgeKey() reports false for this fallback.
            return new ServerSettings("", true, 60, "My Server", false);
        }
    }

    /**
     * The isEmpty check guards charAt(0) for an empty file; only the first character is examined.
     */
    private static String withoutByteOrderMark(String raw) {
        return !raw.isEmpty() && raw.charAt(0) == BOM ? raw.substring(1) : raw;
    }

    /**
     * Always on for the CurseForge edition: its clients refuse any download
     * outside forgecdn.net, so Modrinth URLs are useless to them.
     */
    public boolean preferCurseForge() {
        // Replaces the generated accessor, so callers never see the raw flag alone: with the flag
        // false but an edition whose allowsModrinth() is false, this still returns true.
        return preferCurseForge || !Edition.current().allowsModrinth();
    }

    /**
     * The key was trimmed at load, so a value of only spaces counts as missing.
     */
    public boolean hasCurseForgeKey() {
        return !curseForgeApiKey.isEmpty();
    }
}
