// Stand-in for NeoForge's payload registrar. It also keeps this side's registrations, so the
// stand-in connection can encode a payload with its codec and hand a received one to its handler.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler, boolean toClient) {
    }

    private static final Map<String, Registration<?>> REGISTERED = new ConcurrentHashMap<>();

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id().toString(), new Registration<>(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id().toString(), new Registration<>(codec, handler, false));
        return this;
    }

    /** Encodes a payload with its registered codec, for the wire. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        Registration<T> registration = (Registration<T>) REGISTERED.get(payload.type().id().toString());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        return buffer.toByteArray();
    }

    /** Decodes a received payload and runs its handler, when this side handles that direction. */
    public static <T extends CustomPacketPayload> void receive(String id, byte[] data, boolean onClient,
                                                               IPayloadContext context) {
        @SuppressWarnings("unchecked")
        Registration<T> registration = (Registration<T>) REGISTERED.get(id);
        if (registration != null && registration.toClient() == onClient) {
            registration.handler().handle(registration.codec().decode(new FriendlyByteBuf(data)), context);
        }
    }
}
