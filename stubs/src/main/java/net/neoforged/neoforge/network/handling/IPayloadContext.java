// Stand-in for the context a payload handler receives.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** The player the payload came from or goes to; null during configuration. */
    Player player();
}
