// Stand-in for a payload handler.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {

    void handle(T payload, IPayloadContext context);
}
