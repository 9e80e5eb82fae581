// Stands in for the server's API: a command that plugin.yml lists, handed to its executor and completer.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command
{
    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer)
    {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] arguments)
    {
        return this.executor.onCommand(sender, this, label, arguments);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] arguments)
    {
        return this.completer.onTabComplete(sender, this, label, arguments);
    }
}
