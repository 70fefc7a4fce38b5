// Stand-in for the launch context handed to mod-file locators.
package net.neoforged.neoforgespi;

public interface ILaunchContext {
}
