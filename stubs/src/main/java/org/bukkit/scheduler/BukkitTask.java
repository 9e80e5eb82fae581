// Stands in for the server's API.
package org.bukkit.scheduler;

public interface BukkitTask
{
    void cancel();
}
