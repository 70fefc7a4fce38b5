package com.peldefen.synccursecraft.network;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.client.ClientManifestReceiver;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registro de los canales de red del mod.
 *
 * Todo es optional(), para que se conecten tambien clientes y servidores que no
 * traen el mod.
 */
public final class SccPayloads {

    /** Version de la familia de canales. */
    private static final String CHANNEL_VERSION = "1";

    private SccPayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets peers without these channels connect anyway.
        PayloadRegistrar registrar = event.registrar(CHANNEL_VERSION).optional();

        // Solo el cliente usa el receptor; fuera del cliente el handler no hace nada,
        // para no arrastrar clases cliente al servidor.
        if (FMLEnvironment.dist.isClient()) {
            registrar.configurationToClient(ManifestPayload.TYPE, ManifestPayload.STREAM_CODEC,
                    ClientManifestReceiver::onManifest);
        } else {
            // The payload is still registered on this side because the server encodes and sends
            // it. Only the handler is a no-op here.
            registrar.configurationToClient(ManifestPayload.TYPE, ManifestPayload.STREAM_CODEC,
                    (payload, context) -> {
                    });
        }

        // Client state is accepted only in the play phase, from client to server.
        registrar.playToServer(ClientStatePayload.TYPE, ClientStatePayload.STREAM_CODEC, SccPayloads::onClientState);
    }

    /**
     * Registra la tarea que envia el manifest durante el estado de configuracion.
     */
    public static void registerConfigurationTasks(RegisterConfigurationTasksEvent event) {
        event.register(new SendManifestTask(event.getListener()));
    }

    private static void onClientState(ClientStatePayload payload, IPayloadContext context) {
        // context.player() can be null, and then the name is logged as "?". An empty hash is
        // logged as "not synced".
        SyncCurseCraft.LOGGER.info("{} joined with profile '{}' and manifest '{}'.",
                context.player() == null ? "?" : context.player().getGameProfile().getName(),
                payload.profileId(),
                payload.manifestHash().isEmpty() ? "not synced" : payload.manifestHash());
    }
}
