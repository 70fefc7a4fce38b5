package com.peldefen.synccursecraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server manifest, sent to the client during the configuration state.
 */
public record ManifestPayload(String compactJson) implements CustomPacketPayload {

    /**
     * The reader rejects strings over the cap, and the writer throws on them, so a manifest JSON
     * over 1,048,576 characters cannot be sent.
     */
    public static final Type<ManifestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("synccursecraft", "manifest"));

    /**
     * Largo maximo del JSON (1 MiB); acota los recursos si llega algo ajeno.
     */
    private static final int MAX_JSON_CHARS = 1 << 20;

    // writeUtf/readUtf llevan prefijo de longitud, asi que el JSON viaja tal cual.
    public static final StreamCodec<FriendlyByteBuf, ManifestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeUtf(payload.compactJson(), MAX_JSON_CHARS),
            buffer -> new ManifestPayload(buffer.readUtf(MAX_JSON_CHARS)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
