// Stands in for the server's API: the player members that the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender
{
    UUID getUniqueId();

    String getName();

    void sendActionBar(String message);

    Location getLocation();

    World getWorld();

    boolean canSee(Player player);

    boolean isSneaking();

    boolean isInvisible();

    GameMode getGameMode();

    PlayerInventory getInventory();
}
