// Stands in for the Paper server: loads a plug-in jar through its plugin.yml as the server does, enables it,
// then reads console lines that let players join, type commands and let ticks pass (the README lists them).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler
{
    private final Consumer<String> console;
    private final CommandSender consoleSender;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private String name;
    private JavaPlugin plugin;

    /**
     * The console gets each line that the server prints: what players and the console are sent, and completions.
     */
    public StandInServer(Consumer<String> console)
    {
        this.console = console;
        this.consoleSender = message -> console.accept("[console] " + message);
    }

    public static void main(String[] arguments) throws Exception
    {
        // One line a log record, as on the server's console.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: [%3$s] %5$s%n");
        StandInServer server = new StandInServer(System.out::println);
        URL jar = new File(arguments[0]).toURI().toURL();
        server.enable(new URLClassLoader(new URL[] { jar }, StandInServer.class.getClassLoader()), new File("plugins"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine())
        {
            try
            {
                server.run(line);
            }
            catch (RuntimeException exception)
            {
                System.out.println("Could not run \"" + line + "\": " + exception);
            }
        }
        server.disable();
    }

    /**
     * Creates the main class that the loader's plugin.yml names, with pluginsFolder/NAME as its data folder, and enables it.
     */
    public void enable(ClassLoader loader, File pluginsFolder) throws Exception
    {
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml"))
        {
            description = new Yaml().load(input);
        }
        this.name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet())
        {
            this.commands.put(command.toString(), new PluginCommand());
        }
        Bukkit.setServer(this);
        this.plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        this.plugin.init(this.name, new File(pluginsFolder, this.name), this.commands);
        this.plugin.getLogger().info("Enabling " + this.name + " v" + description.get("version"));
        this.plugin.onEnable();
    }

    public void disable()
    {
        this.plugin.getLogger().info("Disabling " + this.name);
        this.plugin.onDisable();
        // The server cancels what a disabled plug-in left scheduled.
        this.tasks.clear();
    }

    public void run(String line)
    {
        String[] words = line.split(" +");
        switch (words[0])
        {
            case "join" -> this.join(words);
            case "hide" -> this.players.get(words[1]).hidden.add(this.players.get(words[2]));
            case "as", "tab" -> this.dispatch(words[0].equals("tab"), words[1], line.split(" +", 3)[2]);
            case "tick" -> this.tick(Integer.parseInt(words[1]));
            default -> this.console.accept("Unknown line: " + line);
        }
    }

    private void join(String[] words)
    {
        StandInPlayer player = this.players.computeIfAbsent(words[1], StandInPlayer::new);
        List<String> flags = Arrays.asList(words).subList(7, words.length);
        player.world = this.worlds.computeIfAbsent(words[2], world -> new World() { });
        player.location = new Location(Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), Float.parseFloat(words[6]));
        player.sneaking = flags.contains("sneaking");
        player.invisible = flags.contains("invisible");
        player.gameMode = Stream.of(GameMode.values()).filter(mode -> flags.contains(mode.name())).findFirst().orElse(GameMode.SURVIVAL);
        player.helmet = Stream.of(Material.values()).filter(material -> flags.contains(material.name())).findFirst().orElse(null);
    }

    private void dispatch(boolean complete, String senderName, String text)
    {
        CommandSender sender = senderName.equals("console") ? this.consoleSender : this.players.get(senderName);
        // As in the game, a trailing space gives a completion an empty last argument.
        String[] words = text.replaceFirst("^/", "").split(" ", complete ? -1 : 0);
        PluginCommand command = this.commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        if (command == null)
        {
            sender.sendMessage("Unknown command");
        }
        else if (complete)
        {
            this.console.accept(command.tabComplete(sender, words[0], arguments).toString());
        }
        else
        {
            command.execute(sender, words[0], arguments);
        }
    }

    private void tick(int count)
    {
        for (int step = 0; step < count; step++)
        {
            this.currentTick++;
            for (Task task : List.copyOf(this.tasks))
            {
                if (this.currentTick >= task.first && (this.currentTick - task.first) % task.period == 0)
                {
                    task.runnable.run();
                }
            }
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers()
    {
        // Unlike the server, whose online list is read-only and drops players who quit, this hands
        // out the map's live values and keeps every player who ever joined.
        return this.players.values();
    }

    @Override
    public BukkitScheduler getScheduler()
    {
        return this;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period)
    {
        // The owning plug-in is ignored here, whereas the server records it with each task; only
        // disable clearing every task stands in for that.
        Task task = new Task(runnable, this.currentTick + delay, period);
        this.tasks.add(task);
        return () -> this.tasks.remove(task);
    }

    private record Task(Runnable runnable, long first, long period)
    {
    }

    private final class StandInPlayer implements Player
    {
        private final String name;
        private final UUID uniqueId;
        private final Set<Player> hidden = new HashSet<>();
        private World world;
        private Location location;
        private boolean sneaking;
        private boolean invisible;
        private GameMode gameMode;
        private Material helmet;

        private StandInPlayer(String name)
        {
            this.name = name;
            // The offline-mode UUID, so a name keeps its preferences from one start to the next.
            this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message)
        {
            StandInServer.this.console.accept("[" + this.name + "] " + message);
        }

        @Override
        public void sendActionBar(String message)
        {
            StandInServer.this.console.accept("[" + this.name + " action bar] " + message);
        }

        @Override
        public UUID getUniqueId()
        {
            return this.uniqueId;
        }

        @Override
        public String getName()
        {
            return this.name;
        }

        @Override
        public Location getLocation()
        {
            return this.location;
        }

        @Override
        public World getWorld()
        {
            return this.world;
        }

        @Override
        public boolean canSee(Player player)
        {
            return !this.hidden.contains(player);
        }

        @Override
        public boolean isSneaking()
        {
            return this.sneaking;
        }

        @Override
        public boolean isInvisible()
        {
            return this.invisible;
        }

        @Override
        public GameMode getGameMode()
        {
            return this.gameMode;
        }

        @Override
        public PlayerInventory getInventory()
        {
            return () -> this.helmet == null ? null : new ItemStack(this.helmet);
        }
    }
}
