// Stands in for the server's API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;

    /**
     * The server calls this before onEnable, with the commands that plugin.yml lists.
     */
    public final void init(String name, File dataFolder, Map<String, PluginCommand> commands)
    {
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    public File getDataFolder()
    {
        return this.dataFolder;
    }

    public PluginCommand getCommand(String name)
    {
        return this.commands.get(name);
    }

    public Logger getLogger()
    {
        return this.logger;
    }
}
