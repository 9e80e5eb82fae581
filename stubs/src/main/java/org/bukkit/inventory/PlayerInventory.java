// Stands in for the server's API.
package org.bukkit.inventory;

public interface PlayerInventory
{
    /**
     * Null when nothing is worn.
     */
    ItemStack getHelmet();
}
