package com.peldefen.synccursecraft.boot;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/**
 * Aplica el plan pendiente durante el descubrimiento de mods y arma el respaldo al cierre del juego.
 * <p>
 * No añade ningún candidato al pipeline. Un fallo no detiene el arranque: solo se informa.
 */
public final class StagingLocator implements IModFileCandidateLocator {

    @Override
    public void findCandidates(final ILaunchContext context, final IDiscoveryPipeline pipeline) {
        // No candidate is ever added. The locator call is used only to run the plan during
        // discovery.
        try {
            Path modsDir = FMLPaths.MODSDIR.get();
            StagingApplier.apply(modsDir);
            StagingApplier.armShutdown(modsDir);
        } catch (RuntimeException e) {
            System.out.println("[SyncCurseCraft] could not apply the pending plan: " + e);
        }
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    @Override
    public String toString() {
        return "SyncCurseCraft staging";
    }
}
