/*
 * Shows each opted-in player a text compass on the action bar: a 30-cell strip of dashes where
 * other players in the same world, within 256 blocks and inside the viewer's forward 120-degree
 * field, appear as colored markers. onEnable starts a repeating task that calls updateAllPlayers
 * every five ticks, and that method sends each enabled viewer the strip built by
 * buildLocatorDisplay. The /mblocatorbar command toggles a per-player flag in a Properties map
 * keyed by UUID string. That map is loaded from players.properties on enable and written back
 * after each toggle and on disable.
 */
package me.jalrarex.locatorbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class MarkyBadlysLocatorBar extends JavaPlugin implements CommandExecutor, TabCompleter
{
    private static final String PREFIX = "[ExampleDev's Locator Bar] ";
    /**
     * Width of the strip: cell 0 is the left edge of the field of view and cell 29 is the right
     * edge.
     */
    private static final int SLOT_COUNT = 30;

    /**
     * Players more than this many degrees to the left or right of the viewer's facing direction are not shown.
     */
    private static final double VISIBLE_HALF_ANGLE = 60.0D;

    /**
     * Players farther away than this horizontal distance are not shown.
     */
    private static final double MAX_DISTANCE = 256.0D;

    /**
     * At the standard 20 ticks per second, five ticks means about four refreshes a second.
     */
    private static final int UPDATE_PERIOD_TICKS = 5;

    /**
     * Maps a player UUID string to "true" or "false"; a player with no entry counts as disabled,
     * so the bar is opt-in.
     */
    private final Properties preferences = new Properties();
    private Path preferencesFile;
    /**
     * Stays null if the command lookup fails, which is why onDisable checks it before cancelling.
     */
    private BukkitTask updateTask;

    @Override
    public void onEnable()
    {
        this.getDataFolder().mkdirs();
        this.preferencesFile = this.getDataFolder().toPath().resolve("players.properties");
        this.loadPreferences();

        PluginCommand command = this.getCommand("mblocatorbar");
        if (command == null)
        {
            this.getLogger().severe("Command mblocatorbar is missing from plugin.yml.");
            // Returning here skips starting the update task, so no bars are ever sent in this
            // case.
            return;
        }

        command.setExecutor(this);
        command.setTabCompleter(this);

        // runTaskTimer runs on the main server thread, first after one tick and then every
        // UPDATE_PERIOD_TICKS ticks.
        this.updateTask = Bukkit.getScheduler().runTaskTimer(this, this::updateAllPlayers, 1L, UPDATE_PERIOD_TICKS);
        this.getLogger().info("ExampleDev's Locator Bar v1.3.0 enabled. Vanilla-style locator display active.");
    }

    @Override
    public void onDisable()
    {
        if (this.updateTask != null)
        {
            this.updateTask.cancel();
        }
        this.savePreferences();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(PREFIX + "This command can only be used by a player.");
            return true;
        }

        try
        {
            // Any other argument count or word, including none, falls through to the status
            // message below.
            if (arguments.length == 1 && (arguments[0].equalsIgnoreCase("on") || arguments[0].equalsIgnoreCase("off")))
            {
                boolean enabled = arguments[0].equalsIgnoreCase("on");
                this.setEnabled(player.getUniqueId(), enabled);
                // Saved on every toggle so the choice survives a crash, not only a clean shutdown.
                this.savePreferences();

                if (enabled)
                {
                    player.sendMessage(PREFIX + "Enabled.");
                    this.updatePlayer(player);
                }
                else
                {
                    // Without this the last strip would stay on screen until the action bar fades
                    // by itself.
                    this.clearActionBar(player);
                    player.sendMessage(PREFIX + "Disabled.");
                }

                return true;
            }

            // No valid argument: show the current status and usage.
            player.sendMessage(PREFIX + "Your locator bar is currently " + (this.isEnabled(player.getUniqueId()) ? "ON" : "OFF") + ".");
            player.sendMessage(PREFIX + "Use /mblocatorbar on or /mblocatorbar off.");
            return true;
        }
        catch (Throwable throwable)
        {
            // Every Throwable is caught so a failure reports to the player and the log instead of
            // going to the command framework.
            this.getLogger().severe("Error while running /mblocatorbar for " + player.getName() + ": " + throwable.getClass().getName() + ": " + throwable.getMessage());
            throwable.printStackTrace();
            player.sendMessage(PREFIX + "The command hit an error. Check the server console for the full stack trace.");
            return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] arguments)
    {
        if (arguments.length != 1)
        {
            return List.of();
        }

        // An empty argument is a prefix of both words, so typing nothing suggests both "on" and
        // "off".
        String prefix = arguments[0].toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>(2);
        if ("on".startsWith(prefix))
        {
            suggestions.add("on");
        }
        if ("off".startsWith(prefix))
        {
            suggestions.add("off");
        }
        return suggestions;
    }

    private void updateAllPlayers()
    {
        for (Player player : Bukkit.getOnlinePlayers())
        {
            if (!this.isEnabled(player.getUniqueId()))
            {
                continue;
            }

            // Each player gets their own try so one failing update does not stop the loop for the
            // rest.
            try
            {
                this.updatePlayer(player);
            }
            catch (Throwable throwable)
            {
                this.getLogger().warning("Could not update locator bar for " + player.getName() + ": " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        }
    }

    private void updatePlayer(Player player)
    {
        player.sendActionBar(this.buildLocatorDisplay(player));
    }

    private void clearActionBar(Player player)
    {
        try
        {
            // A single space replaces the current action-bar text with blank text.
            player.sendActionBar(" ");
        }
        catch (Throwable ignored)
        {
            // Clearing is best-effort.
        }
    }

    private String buildLocatorDisplay(Player viewer)
    {
        Location viewerLocation = viewer.getLocation();
        World viewerWorld = viewer.getWorld();

        // Comparing squared distances lets out-of-range players be rejected without a square root;
        // here the limit is 65536.
        double maxSquaredDistance = MAX_DISTANCE * MAX_DISTANCE;
        char[] markers = new char[SLOT_COUNT];
        String[] colors = new String[SLOT_COUNT];
        double[] distancesByCell = new double[SLOT_COUNT];
        boolean anyVisiblePlayer = false;

        for (int index = 0; index < SLOT_COUNT; index++)
        {
            markers[index] = '-';
            colors[index] = null;
            // Starts at Double.MAX_VALUE rather than the array default of 0, so the first player
            // placed in a cell always wins it.
            distancesByCell[index] = Double.MAX_VALUE;
        }

        for (Player maybeOtherPlayer : Bukkit.getOnlinePlayers())
        {
            if (maybeOtherPlayer == viewer)
            {
                continue;
            }

            // Locations in different worlds cannot be compared, so only same-world players are
            // measured.
            if (maybeOtherPlayer.getWorld() != viewerWorld)
            {
                continue;
            }

            // Skip players the viewer cannot see.
            if (!viewer.canSee(maybeOtherPlayer))
            {
                continue;
            }

            if (isHiddenFromLocator(maybeOtherPlayer))
            {
                continue;
            }

            // This is set before the range and angle checks. An eligible player who is too far
            // away or behind the viewer still gives an all-dash strip instead of the blank result
            // below.
            anyVisiblePlayer = true;

            Location otherLocation = maybeOtherPlayer.getLocation();
            double deltaX = otherLocation.getX() - viewerLocation.getX();
            double deltaZ = otherLocation.getZ() - viewerLocation.getZ();
            double squaredDistance = deltaX * deltaX + deltaZ * deltaZ;
            if (squaredDistance > maxSquaredDistance)
            {
                continue;
            }

            // Minecraft's south-facing yaw is 0, west is 90, north is 180, and east is -90.
            // The relative angle below is positive on the right, negative on the left, and wraps instead of folding.
            double targetYaw = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
            // Example: a target due north gives targetYaw 180; a viewer at yaw -170 gives 350,
            // which wraps to -10, just left of centre.
            double relativeAngle = wrapDegrees(targetYaw - viewerLocation.getYaw());

            if (relativeAngle < -VISIBLE_HALF_ANGLE || relativeAngle > VISIBLE_HALF_ANGLE)
            {
                continue;
            }

            double distance = Math.sqrt(squaredDistance);
            // Maps -60..60 degrees onto cells 0..29. Dead ahead: (0+60)/120*29 = 14.5, which
            // rounds to 15. At 30 degrees right: 90/120*29 = 21.75, which rounds to 22.
            int slot = (int) Math.round(((relativeAngle + VISIBLE_HALF_ANGLE) / (VISIBLE_HALF_ANGLE * 2.0D)) * (SLOT_COUNT - 1));
            // Clamps the cell index into the array bounds.
            slot = Math.max(0, Math.min(SLOT_COUNT - 1, slot));

            // When several players share a cell, the nearest one is drawn.
            if (distance < distancesByCell[slot])
            {
                distancesByCell[slot] = distance;
                markers[slot] = markerForDistance(distance);
                colors[slot] = colorForPlayer(maybeOtherPlayer);
            }
        }

        if (!anyVisiblePlayer)
        {
            return " ";
        }

        StringBuilder output = new StringBuilder(124);
        // \u00a78 is the dark gray color code.
        output.append("\u00a78");

        for (int slot = 0; slot < SLOT_COUNT; slot++)
        {
            if (colors[slot] == null)
            {
                output.append('-');
            }
            else
            {
                // Each marker is followed by the dark gray code again, so the empty cells after it
                // stay gray.
                output.append(colors[slot]).append(markers[slot]).append("\u00a78");
            }
        }

        return output.toString();
    }

    /**
     * Larger symbols mean closer players. Example: a distance of 50 is above 32 but not above 96,
     * so it gets 'o'.
     */
    private static char markerForDistance(double distance)
    {
        if (distance <= 32.0D)
        {
            return 'O';
        }

        if (distance <= 96.0D)
        {
            return 'o';
        }

        return '.';
    }

    /**
     * These checks apply to the players being shown, not to the viewer.
     */
    private static boolean isHiddenFromLocator(Player player)
    {
        if (player.isSneaking()
                || player.isInvisible()
                || player.getGameMode() == GameMode.SPECTATOR)
        {
            return true;
        }

        // Wearing a carved pumpkin or a mob/player head hides the wearer from the locator.
        Material helmet = player.getInventory().getHelmet() == null ? Material.AIR : player.getInventory().getHelmet().getType();
        return switch (helmet)
        {
            case CARVED_PUMPKIN,
                    SKELETON_SKULL,
                    WITHER_SKELETON_SKULL,
                    PLAYER_HEAD,
                    ZOMBIE_HEAD,
                    CREEPER_HEAD,
                    DRAGON_HEAD,
                    PIGLIN_HEAD -> true;
            default -> false;
        };
    }

    private static String colorForPlayer(Player player)
    {
        String[] colors = new String[]
        {
            "\u00a7c",
            "\u00a76",
            "\u00a7e",
            "\u00a7a",
            "\u00a7b",
            "\u00a79",
            "\u00a7d",
            "\u00a75"
        };

        // floorMod keeps the index in 0..7 even when the UUID hash is negative, and the same UUID
        // always gets the same color.
        return colors[Math.floorMod(player.getUniqueId().hashCode(), colors.length)];
    }

    private static double wrapDegrees(double degrees)
    {
        // Java's % keeps the dividend's sign, so the result here lies strictly between -360 and
        // 360. The two checks below shift it into [-180, 180). Example: 340 becomes -20 and -350
        // becomes 10.
        double wrapped = degrees % 360.0D;

        if (wrapped >= 180.0D)
        {
            wrapped -= 360.0D;
        }

        if (wrapped < -180.0D)
        {
            wrapped += 360.0D;
        }

        return wrapped;
    }

    private boolean isEnabled(UUID playerId)
    {
        // A missing key or any value other than "true", ignoring case, reads as disabled.
        return Boolean.parseBoolean(this.preferences.getProperty(playerId.toString(), "false"));
    }

    private void setEnabled(UUID playerId, boolean enabled)
    {
        this.preferences.setProperty(playerId.toString(), Boolean.toString(enabled));
    }

    private void loadPreferences()
    {
        // On a first run there is no file yet, so everyone starts disabled.
        if (!Files.exists(this.preferencesFile))
        {
            return;
        }

        try (InputStream input = Files.newInputStream(this.preferencesFile))
        {
            this.preferences.load(input);
        }
        catch (IOException exception)
        {
            // On a read failure the map keeps whatever was loaded so far, and the plugin carries
            // on.
            this.getLogger().warning("Could not load player locator-bar preferences: " + exception.getMessage());
        }
    }

    private void savePreferences()
    {
        // The path is set in onEnable, so this guards a save requested before that has run.
        if (this.preferencesFile == null)
        {
            return;
        }

        try
        {
            Files.createDirectories(this.preferencesFile.getParent());
            // newOutputStream truncates the existing file and writes the whole map again each
            // time.
            try (OutputStream output = Files.newOutputStream(this.preferencesFile))
            {
                this.preferences.store(output, "ExampleDev's Locator Bar player preferences");
            }
        }
        catch (IOException exception)
        {
            this.getLogger().warning("Could not save player locator-bar preferences: " + exception.getMessage());
        }
    }
}
