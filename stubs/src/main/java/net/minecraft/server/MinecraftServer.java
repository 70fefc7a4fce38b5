// Stand-in for the game server: its task queue (the server thread) and the status it answers pings
// with. The mixin handlers that inject buildServerStatus at RETURN run after the vanilla status.
package net.minecraft.server;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class MinecraftServer {

    private final boolean dedicated;
    private final String motd;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<Injector> statusInjectors = new CopyOnWriteArrayList<>();
    private volatile int playerCount;

    public MinecraftServer(boolean dedicated, String motd) {
        this.dedicated = dedicated;
        this.motd = motd;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Takes the next queued task, waiting for one; the server thread runs it. */
    public Runnable nextTask() throws InterruptedException {
        return tasks.take();
    }

    private record Injector(boolean cancellable, Consumer<CallbackInfoReturnable<ServerStatus>> handler) {
    }

    public void addStatusInjector(boolean cancellable, Consumer<CallbackInfoReturnable<ServerStatus>> handler) {
        statusInjectors.add(new Injector(cancellable, handler));
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    public ServerStatus buildServerStatus() {
        ServerStatus status = new ServerStatus(Component.literal(motd),
                Optional.of(new ServerStatus.Players(20, playerCount)),
                Optional.of(new ServerStatus.Version("1.21.1", 767)), Optional.empty(), false, true);
        for (Injector injector : statusInjectors) {
            CallbackInfoReturnable<ServerStatus> cir =
                    new CallbackInfoReturnable<>("buildServerStatus", injector.cancellable(), status);
            injector.handler().accept(cir);
            status = cir.getReturnValue();
        }
        return status;
    }
}
