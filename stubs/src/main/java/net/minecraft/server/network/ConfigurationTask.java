// Stand-in for a task of the configuration phase of a join.
package net.minecraft.server.network;

public interface ConfigurationTask {

    Type type();

    record Type(String id) {
    }
}
