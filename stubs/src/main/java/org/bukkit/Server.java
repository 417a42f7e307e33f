// Stand-in for the Bukkit API: the server. Not a game server: it loads the plug-in jars in plugins/ through their
// plugin.yml, keeps players, worlds and blocks in memory, runs 20 ticks a second, and plays console lines as the
// players' actions (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File            folder;
    private final PrintStream     out;
    private final File            playersFile;
    private final PluginManager   pluginManager = new PluginManager();
    private final BukkitScheduler scheduler     = new BukkitScheduler();
    private final Map<String, World>         worlds   = new HashMap<>();
    /** Everyone who ever joined, by lower-case name; kept in players.txt across restarts. */
    private final Map<String, Player>        known    = new LinkedHashMap<>();
    private final List<Player>               online   = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin>           plugins  = new ArrayList<>();

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message)   { print(ChatColor.stripColor(message)); }
        public boolean hasPermission(String node) { return true; }
    };

    public Server(File folder, PrintStream out) throws IOException {
        this.folder      = folder;
        this.out         = out;
        this.playersFile = new File(folder, "players.txt");
        Bukkit.setServer(this);
        // The three default worlds are the vanilla dimensions; a world loaded later is keyed by its own name.
        addWorld("world", "overworld");
        addWorld("world_nether", "the_nether");
        addWorld("world_the_end", "the_end");
        if (playersFile.exists()) {
            for (String name : Files.readAllLines(playersFile.toPath())) known.put(name.toLowerCase(), new Player(name));
        }
    }

    /** Run in the server folder; reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.start();
        // This one thread runs the ticks, the console lines and every event and task they set off.
        long next = System.currentTimeMillis();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == null) {
                server.getScheduler().tick();
                next += 50;
            } else if (line.trim().equals("stop")) {
                break;
            } else {
                server.console(line);
            }
        }
        server.stop();
    }

    public void start() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            try {
                load(jar);
            } catch (Exception e) {
                print("[SEVERE] Could not load " + jar.getName() + ": " + e);
            }
        }
        print("Done. Type stop to stop.");
    }

    /** Loads a plug-in jar (or classes folder) through its plugin.yml, registers its commands and enables it. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main", null)).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(yml), loader);
        ConfigurationSection declared = yml.getConfigurationSection("commands");
        for (String name : declared != null ? declared.getKeys(false) : List.<String>of()) {
            PluginCommand command = new PluginCommand();
            // Commands are registered only under their names and aliases, while Bukkit also
            // registers each one under the plugin's lower-case name as a prefix.
            commands.put(name.toLowerCase(), command);
            for (String alias : declared.getStringList(name + ".aliases")) commands.put(alias.toLowerCase(), command);
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        // Plug-ins are disabled in load order here, while Bukkit's plugin manager disables them in
        // reverse.
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    public File getFolder()                          { return folder; }
    public PluginManager getPluginManager()          { return pluginManager; }
    public BukkitScheduler getScheduler()            { return scheduler; }
    /**
     * Returns the live, modifiable list, while Bukkit returns an unmodifiable view of online
     * players.
     */
    public List<Player> getOnlinePlayers()           { return online; }
    public OfflinePlayer[] getOfflinePlayers()       { return known.values().toArray(new OfflinePlayer[0]); }
    public World getWorld(String name)               { return worlds.get(name); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A UUID nobody with a known name holds gives a player without a name. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player p : known.values()) if (p.getUniqueId().equals(uuid)) return p;
        return new OfflinePlayer() {
            public String getName()   { return null; }
            public UUID getUniqueId() { return uuid; }
        };
    }

    public synchronized void print(String line) { out.println(line); }

    /** Prints a chat-component message as its plain text, then each click command and hover text it carries. */
    public void send(String to, BaseComponent... message) {
        StringBuilder line = new StringBuilder("[to " + to + "] " + ChatColor.stripColor(BaseComponent.toPlainText(message)));
        for (BaseComponent part : message) appendEvents(part, line);
        print(line.toString());
    }

    private void appendEvents(BaseComponent part, StringBuilder line) {
        if (part.getClickEvent() != null) line.append(" {click: ").append(part.getClickEvent().getValue()).append('}');
        if (part.getHoverEvent() != null) {
            for (Content content : part.getHoverEvent().getContents()) {
                Object value = ((Text) content).getValue();
                String text  = value instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts) : String.valueOf(value);
                line.append(" {hover: ").append(ChatColor.stripColor(text).replace("\n", "\\n")).append('}');
            }
        }
        if (part.getExtra() != null) for (BaseComponent extra : part.getExtra()) appendEvents(extra, line);
    }

    /** Plays one console line (the README lists them); a line it cannot read prints one error line. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase()) {
                case ""         -> { }
                case "as"       -> dispatch(player(w[1]), w, 2);
                case "tab"      -> {
                    CommandSender sender = w[1].equalsIgnoreCase("console") ? console : player(w[1]);
                    // Split again keeping a trailing empty word, so "tab Steve ew " completes the next word.
                    String[] words = line.stripLeading().split("\\s+", -1);
                    PluginCommand command = known(getPluginCommand(words[2]), "command", words[2]);
                    print(command.tabComplete(sender, words[2], Arrays.copyOfRange(words, 3, words.length)).toString());
                }
                // join and quit call no PlayerJoinEvent or PlayerQuitEvent, which a Bukkit server
                // fires for each join and quit.
                case "join"     -> join(w[1], w.length > 2 ? w[2] : null);
                case "quit"     -> online.remove(player(w[1]));
                case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase()));
                case "tp"       -> player(w[1]).teleport(location(w, 2));
                case "world"    -> addWorld(w[1], w[1].toLowerCase());
                case "block"    -> {
                    Material type = material(w[5]);
                    block(world(w[1]), w, 2).setType(type, age(w, 6, type));
                }
                case "place"    -> {
                    Player   player = player(w[1]);
                    Material type   = material(w[2]);
                    Block    block  = block(player.getWorld(), w, 3);
                    Material was    = block.getType();
                    int      wasAge = block.getAge();
                    block.setType(type, age(w, 6, type));
                    if (call(new BlockPlaceEvent(block, player)).isCancelled()) block.setType(was, wasAge);
                }
                case "break"    -> {
                    Player player = player(w[1]);
                    Block  block  = block(player.getWorld(), w, 2);
                    if (!call(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR, 0);
                }
                case "use"      -> {
                    Player player = player(w[1]);
                    Block  block  = w.length > 3 ? block(player.getWorld(), w, 3) : null;
                    call(new PlayerInteractEvent(player, block != null ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR,
                            new ItemStack(material(w[2])), block));
                }
                case "spawn"    -> {
                    Entity entity = switch (w[1].toUpperCase()) {
                        case "WITHER"                      -> new Wither();
                        case "END_CRYSTAL", "ENDER_CRYSTAL" -> new EnderCrystal();
                        default                            -> new Entity();
                    };
                    // A crystal is no creature, so as on a real server it comes with no reason.
                    if (entity instanceof EnderCrystal) call(new EntitySpawnEvent(entity, location(w, 2)));
                    else call(new CreatureSpawnEvent(entity, location(w, 3),
                            CreatureSpawnEvent.SpawnReason.valueOf(w[2].toUpperCase())));
                }
                case "dispense" -> {
                    Block block = block(world(w[2]), w, 3);
                    block.setType(Material.DISPENSER, 0);
                    call(new BlockDispenseEvent(block, new ItemStack(material(w[1]))));
                }
                default         -> dispatch(console, w, 0);
            }
        } catch (Exception e) {
            print("Error: " + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString())
                    + " (in: " + line.trim() + ")");
        }
    }

    private void join(String name, String grant) throws IOException {
        Player player = known.get(name.toLowerCase());
        if (player == null) {
            known.put(name.toLowerCase(), player = new Player(name));
            Files.writeString(playersFile.toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        player.setGrant(grant);
        player.setGameMode(GameMode.SURVIVAL);
        player.teleport(new Location(worlds.get("world"), 0, 64, 0));
        if (!online.contains(player)) online.add(player);
    }

    private void addWorld(String name, String key) {
        worlds.put(name, new World(name, key));
    }

    private void dispatch(CommandSender sender, String[] w, int from) {
        String label = w[from].replaceFirst("^/", "");
        known(getPluginCommand(label), "command", label).execute(sender, label, Arrays.copyOfRange(w, from + 1, w.length));
    }

    private <E extends Event> E call(E event) {
        pluginManager.callEvent(event);
        return event;
    }

    private static <T> T known(T value, String what, String name) {
        if (value == null) throw new IllegalArgumentException("Unknown " + what + ": " + name);
        return value;
    }

    private Player player(String name)     { return known(getPlayerExact(name), "player", name); }
    private World world(String name)       { return known(getWorld(name), "world", name); }
    private Material material(String name) { return known(Material.getMaterial(name.toUpperCase()), "material", name); }

    private Location location(String[] w, int i) {
        return new Location(world(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]), Double.parseDouble(w[i + 3]));
    }

    private static Block block(World world, String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** A crop is fully grown unless the line gives its age. */
    private static int age(String[] w, int i, Material type) {
        return w.length > i ? Integer.parseInt(w[i]) : type.getMaxAge();
    }
}
