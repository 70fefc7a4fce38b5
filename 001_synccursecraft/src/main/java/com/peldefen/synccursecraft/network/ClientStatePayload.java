/*
 * Carries the client's protocol version, sync profile ID and manifest hash to the server once play
 * has started. of() builds the record from a profile and the current protocol constant.
 * STREAM_CODEC writes the three fields in a fixed order, and the reader lambda must read them back
 * in that same order.
 */
package com.peldefen.synccursecraft.network;

import com.peldefen.synccursecraft.core.Constants;
import com.peldefen.synccursecraft.manifest.SyncProfile;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * What the client reports once it is in the game.
 *
 * The manifest hash lets staff see in the console who has the right version and who
 * does not.
 */
public record ClientStatePayload(int protocolVersion, String profileId, String manifestHash)
        implements CustomPacketPayload {

    public static final Type<ClientStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("synccursecraft", "client_state"));

    /**
     * Both strings are capped at 64 characters on write and on read. writeUtf fails on a longer
     * value instead of truncating it.
     */
    private static final int MAX_FIELD_CHARS = 64;

    public static final StreamCodec<FriendlyByteBuf, ClientStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Wire order is varint, profile ID, hash, and the reader below mirrors it exactly.
                buffer.writeVarInt(payload.protocolVersion());
                buffer.writeUtf(payload.profileId(), MAX_FIELD_CHARS);
                buffer.writeUtf(payload.manifestHash(), MAX_FIELD_CHARS);
            },
            buffer -> new ClientStatePayload(
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_FIELD_CHARS),
                    buffer.readUtf(MAX_FIELD_CHARS)));

    public static ClientStatePayload of(SyncProfile profile, String manifestHash) {
        // A null hash becomes an empty string because writeUtf cannot encode null. The server's
        // join log reports an empty hash as "not synced".
        return new ClientStatePayload(Constants.PROTOCOL_VERSION, profile.id(),
                manifestHash == null ? "" : manifestHash);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
