// Stand-in for the discovery pipeline that locators add mod-file candidates to.
package net.neoforged.neoforgespi.locating;

public interface IDiscoveryPipeline {
}
