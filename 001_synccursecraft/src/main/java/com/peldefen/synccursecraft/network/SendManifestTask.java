package com.peldefen.synccursecraft.network;

import com.peldefen.synccursecraft.server.ServerManifestService;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;

/**
 * Sends the manifest during the configuration state of the connection.
 *
 * If the server has no manifest ready, nothing is sent. Either way the task is finished, so the
 * join goes on.
 */
public final class SendManifestTask implements ICustomConfigurationTask {

    /**
     * The type ID is the string "synccursecraft:send_manifest".
     */
    public static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type(
            ResourceLocation.fromNamespaceAndPath("synccursecraft", "send_manifest").toString());

    private final ServerConfigurationPacketListener listener;

    public SendManifestTask(ServerConfigurationPacketListener listener) {
        this.listener = listener;
    }

    @Override
    public void run(Consumer<CustomPacketPayload> sender) {
        ServerManifestService.State state = ServerManifestService.get().current();
        // This checks isReady, not shouldAdvertise as the ping does, so a manifest can be sent
        // here without being advertised.
        if (!state.isReady()) {
            listener.finishCurrentTask(TYPE);
            return;
        }

        sender.accept(new ManifestPayload(state.manifest().toCompactJson()));
        listener.finishCurrentTask(TYPE);
    }

    @Override
    public ConfigurationTask.Type type() {
        return TYPE;
    }
}
