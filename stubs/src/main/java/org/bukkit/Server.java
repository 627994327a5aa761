// Stand-in for the Paper server: the console server. It loads the plugin through its plugin.yml,
// runs its timers at 20 ticks a second and reads one action a line (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final World world = new World();
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<BukkitRunnable, long[]> tasks = new LinkedHashMap<>();
    private long ticks;

    // The console has every permission.
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) { System.out.println("[CONSOLE] " + Player.text(message)); }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("."));
        JavaPlugin plugin = server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();
        long start = System.nanoTime();
        while (reader.isAlive() || !lines.isEmpty()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            try {
                if (line != null) server.handle(line);
                while (server.ticks < (System.nanoTime() - start) / 50_000_000) server.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        plugin.onDisable();
    }

    // Reads plugin.yml from the loader, makes its commands, and enables its main class.
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        for (Object name : ((Map<?, ?>) yml.get("commands")).keySet()) commands.put((String) name, new Command());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) yml.get("name"), new File(folder, "plugins/" + yml.get("name")));
        plugin.onEnable();
        return plugin;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public Command getCommand(String name) { return commands.get(name); }

    public Player player(String name) { return players.computeIfAbsent(name, n -> new Player(this, n)); }

    public Collection<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }

    public void schedule(BukkitRunnable task, long delay, long period) { tasks.put(task, new long[] { ticks + delay, period }); }

    public void tick() {
        ticks++;
        for (Map.Entry<BukkitRunnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            long[] next = task.getValue();
            if (!task.getKey().isCancelled() && next[0] <= ticks) {
                next[0] += next[1];
                task.getKey().run();
            }
        }
        tasks.keySet().removeIf(BukkitRunnable::isCancelled);
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
    }

    // One console line: see README.md for the actions.
    public void handle(String line) {
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        String[] words = line.split(" ", 3);
        if (words.length < 2) return;
        Player player = player(words[1]);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> {
                player.address = new InetSocketAddress(rest.isEmpty() ? "127.0.0.1" : rest, 25565);
                player.online = true;
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> quit(player);
            case "op" -> player.op = true;
            case "say" -> say(player, rest);
            case "tab" -> {
                // Fired before any completions exist and carrying none, while Bukkit's
                // TabCompleteEvent holds the typed buffer and a completion list listeners may
                // change.
                TabCompleteEvent event = new TabCompleteEvent(player);
                pluginManager.callEvent(event);
                String[] args = rest.substring(1).split(" ", -1);
                Command command = commands.get(args[0]);
                if (!event.isCancelled() && command != null) {
                    player.send("(tab) " + command.tabComplete(player, args[0], Arrays.copyOfRange(args, 1, args.length)));
                }
            }
            case "move" -> {
                String[] xyz = rest.split(" ");
                Location to = new Location(world, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                PlayerMoveEvent event = new PlayerMoveEvent(player, player.location, to.setDirection(player.location.getDirection()));
                pluginManager.callEvent(event);
                // A cancelled move still leaves the player at getTo here, unlike Paper, which
                // sends a cancelled mover back to getFrom; only setTo holds a player in place.
                player.location = event.getTo();
                player.send("(at) " + player.location);
            }
            case "act" -> {
                Event event = action(player, rest);
                pluginManager.callEvent(event);
                player.send("(" + rest + ") " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            default -> System.out.println("Unknown line: " + line);
        }
    }

    private void say(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) dispatch(player, text.substring(1));
            return;
        }
        // Chat is handled on the calling thread here, while Paper fires AsyncChatEvent for player
        // chat off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) getOnlinePlayers().forEach(other -> other.send("<" + player.getName() + "> " + text));
    }

    private Event action(Player player, String action) {
        return switch (action) {
            case "break" -> new BlockBreakEvent(player);
            case "place" -> new BlockPlaceEvent(player);
            case "open" -> new InventoryOpenEvent(player);
            case "click" -> new InventoryClickEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            case "pickup" -> new EntityPickupItemEvent(player);
            case "hurt" -> new EntityDamageEvent(player);
            case "hit" -> new EntityDamageByEntityEvent(player, new Entity() { });
            case "use" -> new PlayerInteractEvent(player);
            case "useentity" -> new PlayerInteractEntityEvent(player);
            default -> throw new IllegalArgumentException("Unknown action: " + action);
        };
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage(Component.text("Unknown command: " + words[0]));
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
