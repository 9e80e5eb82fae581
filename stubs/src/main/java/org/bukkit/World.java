// Stands in for the server's API: the server keeps one World object per world name.
package org.bukkit;

public interface World
{
}
