// Stands in for the server's API: what the running server offers to Bukkit.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();
}
