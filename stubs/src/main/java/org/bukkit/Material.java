// Stands in for the server's API: the materials that the plug-in names, and one plain helmet.
package org.bukkit;

public enum Material
{
    AIR, IRON_HELMET, CARVED_PUMPKIN, SKELETON_SKULL, WITHER_SKELETON_SKULL, PLAYER_HEAD, ZOMBIE_HEAD, CREEPER_HEAD, DRAGON_HEAD, PIGLIN_HEAD
}
