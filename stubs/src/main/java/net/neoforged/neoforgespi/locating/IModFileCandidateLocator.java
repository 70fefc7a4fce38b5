// Stand-in for the service the loader runs during mod discovery, read from META-INF/services.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.ILaunchContext;

public interface IModFileCandidateLocator {

    void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline);

    /** Higher runs first. */
    default int getPriority() {
        return 0;
    }
}
