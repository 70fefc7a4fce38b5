/*
 * Registers an operator-only /scc command tree whose reload and generate branches hand the slow
 * work to ServerManifestService and answer later, while status answers at once from the snapshot
 * already held. The service's futures complete on its background thread, so each callback hops
 * back onto the server thread with getServer().execute before it touches the command source.
 * Status also re-reads server.toml on every call to report the CurseForge API key.
 */
package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.manifest.ModCategory;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.SyncProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * {@code /scc} command tree, restricted to operators.
 *
 * <ul>
 *   <li>{@code reload} — re-read the manifest from disk and report it along
 *       with any resolution problems</li>
 *   <li>{@code status} — current manifest identity + hash, mod counts per
 *       profile, whether it is being advertised in the ping, and the state of
 *       the CurseForge API key</li>
 *   <li>{@code generate} — build the manifest from the jars in
 *       config/synccursecraft/packs</li>
 * </ul>
 */
public final class SccCommand {

    /**
     * Checked on the root literal, so the one requires() call covers all three subcommands;
     * sources below level 3 cannot run any of them.
     */
    private static final int PERMISSION_OPERATOR = 3;

    /**
     * Only static members; never instantiated.
     */
    private SccCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("scc")
                .requires(source -> source.hasPermission(PERMISSION_OPERATOR))
                .then(Commands.literal("reload").executes(SccCommand::reload))
                .then(Commands.literal("status").executes(SccCommand::status))
                .then(Commands.literal("generate").executes(SccCommand::generate)));
    }

    /**
     * Returns 1 as soon as the work is queued, so the command result says nothing about whether
     * generation succeeded; the outcome arrives later as chat messages.
     */
    private static int generate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Sent up front because the real answer only comes once the background scan finishes.
        source.sendSuccess(() -> Component.literal("Identifying the mods in config/synccursecraft/packs...")
                .withStyle(ChatFormatting.GRAY), false);

        // If the service was never started, generate() returns an already completed future with
        // zero generated and no problems, and the callback then runs at once on this thread; the
        // execute() hop still defers the report to a later server tick.
        ServerManifestService.get().generate()
                .thenAccept(result -> source.getServer().execute(() -> reportGeneration(source, result)));
        return 1;
    }

    private static void reportGeneration(CommandSourceStack source, ManifestGenerator.Result result) {
        // The early return keeps the success line and the "nothing was deleted" note from being
        // shown when there was nothing to do.
        if (result.didNothing()) {
            source.sendFailure(Component.literal("There are no .jar files in config/synccursecraft/packs/LowPC or HighPC. "
                            + "Upload the mods there and run it again.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // The true flag also relays the message to other operators and the server log, unlike the
        // per-problem lines below.
        if (result.generated() > 0) {
            source.sendSuccess(() -> Component.literal("Manifest generated with " + result.generated()
                            + " mods. Your .jar files were left untouched.")
                    .withStyle(ChatFormatting.GREEN), true);
        }

        // The .jar files that could NOT be matched stay in the folder; the
        // operator is told that nothing was deleted.
        for (String problem : result.problems()) {
            source.sendSuccess(() -> Component.literal("  skipped: " + problem)
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        // The note is printed once after the whole list, and only when at least one jar was
        // skipped.
        if (!result.problems().isEmpty()) {
            source.sendSuccess(() -> Component.literal("  (those .jar files are still in their folder, nothing was deleted)")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    /**
     * Same async pattern as generate: acknowledge now, report from the server thread once the
     * reload future completes.
     */
    private static int reload(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.literal("Reloading the manifest...")
                .withStyle(ChatFormatting.GRAY), false);

        ServerManifestService.get().reload()
                .thenAccept(state -> source.getServer().execute(() -> report(source, state)));
        return 1;
    }

    private static void report(CommandSourceStack source, ServerManifestService.State state) {
        // A failed load ends here with no warnings listed, because a failed load carries an empty
        // problem list.
        if (!state.isReady()) {
            source.sendFailure(Component.literal("The manifest could not be loaded: " + state.error())
                    .withStyle(ChatFormatting.RED));
            return;
        }

        ResolvedManifest manifest = state.manifest();
        // The count is of resolved mods only; entries that failed resolution show up instead as
        // the warnings below.
        source.sendSuccess(() -> Component.literal("Manifest '" + manifest.packName()
                        + "' v" + manifest.packVersion() + " loaded: ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(manifest.mods().size() + " mods")
                        .withStyle(ChatFormatting.WHITE)), true);

        for (String problem : state.problems()) {
            source.sendSuccess(() -> Component.literal("  warning: " + problem)
                    .withStyle(ChatFormatting.YELLOW), false);
        }
    }

    /**
     * Reads current() without waiting, so while a reload or generate is still running this shows
     * the previous snapshot. Returns 0 when no manifest is loaded, 1 otherwise.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerManifestService service = ServerManifestService.get();
        ServerManifestService.State state = service.current();

        source.sendSuccess(() -> Component.literal("SyncCurseCraft (protocol v1)")
                .withStyle(ChatFormatting.AQUA), false);

        if (!state.isReady()) {
            source.sendSuccess(() -> Component.literal("  no manifest: " + state.error())
                    .withStyle(ChatFormatting.RED), false);
            source.sendSuccess(() -> Component.literal("  file: " + service.manifestPath())
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        ResolvedManifest manifest = state.manifest();
        // For example, 10 resolved mods of which 7 are REQUIRED give "mods: 10 (7 required, N in
        // the High PC profile)", with N taken from forProfile(HIGH).
        long required = manifest.mods().stream()
                .filter(mod -> mod.category() == ModCategory.REQUIRED)
                .count();

        source.sendSuccess(() -> Component.literal("  pack: " + manifest.packName()
                        + " v" + manifest.packVersion())
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.literal("  mods: " + manifest.mods().size()
                        + " (" + required + " required, "
                        + manifest.forProfile(SyncProfile.HIGH).size()
                        + " in the High PC profile)")
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.literal("  fingerprint: " + manifest.hash())
                .withStyle(ChatFormatting.DARK_GRAY), false);
        // This is the flag captured when the manifest was loaded, so editing server.toml changes
        // this line only after the next reload or generation.
        source.sendSuccess(() -> Component.literal("  announced in ping: "
                        + (state.advertiseInPing() ? "yes" : "no"))
                .withStyle(state.advertiseInPing() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);

        for (String problem : state.problems()) {
            source.sendSuccess(() -> Component.literal("  warning: " + problem)
                    .withStyle(ChatFormatting.YELLOW), false);
        }

        // Reached only when a manifest is ready; the early return above skips the key report.
        reportApiKey(source);
        return 1;
    }

    /**
     * Always reports the state of the CurseForge API key, not just when it is
     * missing, and lists the steps to get one when this server needs it.
     */
    private static void reportApiKey(CommandSourceStack source) {
        // Loaded fresh here rather than taken from the snapshot, so a key added to server.toml
        // shows as set without a reload; a missing file is created with defaults.
        ServerSettings settings = ServerSettings.loadOrCreate(FMLPaths.CONFIGDIR.get());

        if (settings.hasCurseForgeKey()) {
            source.sendSuccess(() -> Component.literal("  CurseForge API key: set")
                    .withStyle(ChatFormatting.GREEN), false);
            return;
        }

        boolean required = ApiKeyHelp.isRequired(settings);
        source.sendSuccess(() -> Component.literal("  CurseForge API key: missing"
                        + (required ? " (this server needs it)" : ""))
                .withStyle(required ? ChatFormatting.RED : ChatFormatting.YELLOW), false);

        if (!required) {
            return;
        }
        for (String step : ApiKeyHelp.steps()) {
            source.sendSuccess(() -> Component.literal(step).withStyle(ChatFormatting.GRAY), false);
        }
    }
}
