// Stands in for the server's API.
package org.bukkit.command;

public abstract class Command
{
}
