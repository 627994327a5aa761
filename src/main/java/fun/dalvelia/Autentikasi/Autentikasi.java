package fun.dalvelia.Autentikasi;

import org.mindrot.jbcrypt.BCrypt;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class Autentikasi extends JavaPlugin implements Listener {

    private Connection connection;
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Location> originalLocations = new HashMap<>();
    private final Random random = new Random();
    private String serverName;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.serverName = getConfig().getString("server-name", "Minecraft Server");
        setupDatabase();
        getServer().getPluginManager().registerEvents(this, this);

        getCommand("register").setExecutor((sender, command, label, args) -> handleRegister(sender, args));
        getCommand("login").setExecutor((sender, command, label, args) -> handleLogin(sender, args));
        getCommand("logout").setExecutor((sender, command, label, args) -> handleLogout(sender));
        
        getCommand("forgotpassword").setExecutor((sender, command, label, args) -> {
            sender.sendMessage(Component.text("Silakan hubungi Admin di Discord untuk reset password!", NamedTextColor.YELLOW));
            return true;
        });
        
        getCommand("changepassword").setExecutor((sender, command, label, args) -> handleChangePassword(sender, args));
        
        getCommand("autentikasi").setExecutor((sender, command, label, args) -> handleAdminCommand(sender, args));
        getCommand("autentikasi").setTabCompleter((sender, command, alias, args) -> handleAdminTabComplete(args));

        getCommand("reset").setExecutor((sender, command, label, args) -> handleDirectResetCommand(sender, args));
        getCommand("reset").setTabCompleter((sender, command, alias, args) -> handleDirectResetTabComplete(args));

        getLogger().info("Plugin Autentikasi v2.3.1 Aktif!");
    }

    @Override
    public void onDisable() {
        try { connection.close(); } catch (SQLException e) { e.printStackTrace(); }
    }

    private void setupDatabase() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder() + "/auth.db");
            Statement s = connection.createStatement();
            s.execute("CREATE TABLE IF NOT EXISTS users (uuid TEXT PRIMARY KEY, password TEXT, ip TEXT)");
            s.execute("CREATE TABLE IF NOT EXISTS sessions (uuid TEXT PRIMARY KEY, last_ip TEXT)");
        } catch (SQLException e) { e.printStackTrace(); }
    }

    private void teleportToLimbo(Player player) {
        if (getConfig().getBoolean("security.enable-limbo-xyz", false)) {
            Location currentLoc = player.getLocation();
            
            // Proteksi tambahan: Hanya simpan lokasi jika bukan di area limbo
            if (currentLoc.getX() < 100000) {
                originalLocations.put(player.getUniqueId(), currentLoc);
            }

            double randomX = 100000 + random.nextInt(40000);
            double randomZ = 100000 + random.nextInt(40000);
            Location limboLoc = new Location(player.getWorld(), randomX, 500, randomZ);
            
            player.setAllowFlight(true);
            player.teleport(limboLoc);
        }
        if (getConfig().getBoolean("features.enable-blindness", true)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1));
        }
    }

    private void restoreFromLimbo(Player player) {
        Location original = originalLocations.remove(player.getUniqueId());
        
        if (original != null) {
            // Jika lokasi asal tersedia, teleport ke sana
            player.teleport(original);
            player.setAllowFlight(false);
        } else if (getConfig().getBoolean("security.enable-limbo-xyz", false) && player.getLocation().getX() >= 100000) {
            // Jika lokasi asal HILANG dan pemain masih di area Limbo (Safety Net)
            Location respawnLoc = player.getRespawnLocation();
            if (respawnLoc != null) {
                player.teleport(respawnLoc);
                player.sendMessage(Component.text("Lokasi asal hilang, Anda dikembalikan ke tempat tidur!", NamedTextColor.YELLOW));
            } else {
                player.teleport(player.getWorld().getSpawnLocation());
                player.sendMessage(Component.text("Lokasi asal hilang, Anda dikembalikan ke World Spawn!", NamedTextColor.YELLOW));
            }
            player.setAllowFlight(false);
        }
        player.removePotionEffect(PotionEffectType.BLINDNESS);
    }

    private void saveSession(UUID uuid, String ip) {
        try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO sessions (uuid, last_ip) VALUES (?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, ip);
            ps.executeUpdate();
        } catch (SQLException e) { e.printStackTrace(); }
    }

    private boolean isRegistered(UUID uuid) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM users WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            return ps.executeQuery().next();
        } catch (SQLException e) { return false; }
    }

    private void sendAuthReminder(Player player) {
        if (isRegistered(player.getUniqueId())) {
            player.sendActionBar(Component.text("Silakan ketik /login <password>", NamedTextColor.RED));
        } else {
            player.sendActionBar(Component.text("Anda belum terdaftar! Ketik /register <password>", NamedTextColor.GOLD));
        }
    }

    private void playTotemEffect(Player player) {
        if (getConfig().getBoolean("features.enable-totem-animation", true)) {
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }
    }

    private void showSuccessEffects(Player player, String message) {
        restoreFromLimbo(player);
        playTotemEffect(player);
        player.showTitle(Title.title(Component.text(message, NamedTextColor.GREEN), 
                         Component.text(player.getName() + " @ " + serverName, NamedTextColor.YELLOW)));
    }

    private boolean handleRegister(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return true;
        if (args.length != 1) {
            player.sendMessage(Component.text("Gunakan: /register <password>", NamedTextColor.RED));
            return true;
        }

        String ip = player.getAddress().getAddress().getHostAddress();
        int maxAccounts = getConfig().getInt("max-accounts-per-ip", 3);

        try (PreparedStatement psCount = connection.prepareStatement("SELECT COUNT(*) FROM users WHERE ip = ?")) {
            psCount.setString(1, ip);
            ResultSet rsCount = psCount.executeQuery();
            if (rsCount.next() && rsCount.getInt(1) >= maxAccounts) {
                player.sendMessage(Component.text("IP Anda sudah mencapai batas maksimal akun!", NamedTextColor.RED));
                return true;
            }

            String hashed = BCrypt.hashpw(args[0], BCrypt.gensalt());
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO users (uuid, password, ip) VALUES (?, ?, ?)")) {
                insert.setString(1, player.getUniqueId().toString());
                insert.setString(2, hashed);
                insert.setString(3, ip);
                insert.executeUpdate();
            }

            authenticatedPlayers.add(player.getUniqueId());
            saveSession(player.getUniqueId(), ip);
            player.sendMessage(Component.text(getConfig().getString("messages.register-success", "Registrasi Berhasil!"), NamedTextColor.GREEN));
            showSuccessEffects(player, "BERHASIL DAFTAR");
        } catch (SQLException e) { e.printStackTrace(); }
        return true;
    }

    private boolean handleLogin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return true;
        if (args.length != 1) {
            player.sendMessage(Component.text("Gunakan: /login <password>", NamedTextColor.RED));
            return true;
        }

        try (PreparedStatement ps = connection.prepareStatement("SELECT password FROM users WHERE uuid = ?")) {
            ps.setString(1, player.getUniqueId().toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next() && BCrypt.checkpw(args[0], rs.getString("password"))) {
                authenticatedPlayers.add(player.getUniqueId());
                saveSession(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());
                player.sendMessage(Component.text(getConfig().getString("messages.login-success", "Login Berhasil!"), NamedTextColor.GREEN));
                showSuccessEffects(player, "WELCOME BACK");
            } else {
                player.sendMessage(Component.text("Password salah!", NamedTextColor.RED));
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return true;
    }

    private boolean handleLogout(CommandSender sender) {
        if (!(sender instanceof Player player)) return true;
        if (!authenticatedPlayers.contains(player.getUniqueId())) return true;
        authenticatedPlayers.remove(player.getUniqueId());
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM sessions WHERE uuid = ?")) {
            ps.setString(1, player.getUniqueId().toString());
            ps.executeUpdate();
        } catch (SQLException e) { e.printStackTrace(); }
        teleportToLimbo(player);
        player.sendMessage(Component.text(getConfig().getString("messages.logout-success", "Logout Berhasil!"), NamedTextColor.GREEN));
        playTotemEffect(player);
        player.showTitle(Title.title(Component.text("LOGOUT BERHASIL", NamedTextColor.RED), Component.text("Sampai jumpa!", NamedTextColor.GRAY)));
        return true;
    }

    private boolean handleChangePassword(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return true;
        if (!authenticatedPlayers.contains(player.getUniqueId())) return true;
        if (args.length != 2) {
            player.sendMessage(Component.text("Gunakan: /changepassword <old> <new>", NamedTextColor.RED));
            return true;
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT password FROM users WHERE uuid = ?")) {
            ps.setString(1, player.getUniqueId().toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next() && BCrypt.checkpw(args[0], rs.getString("password"))) {
                String newHashed = BCrypt.hashpw(args[1], BCrypt.gensalt());
                try (PreparedStatement update = connection.prepareStatement("UPDATE users SET password = ? WHERE uuid = ?")) {
                    update.setString(1, newHashed);
                    update.setString(2, player.getUniqueId().toString());
                    update.executeUpdate();
                }
                player.sendMessage(Component.text(getConfig().getString("messages.password-changed", "Password diubah!"), NamedTextColor.GREEN));
                playTotemEffect(player);
            } else {
                player.sendMessage(Component.text("Password lama salah!", NamedTextColor.RED));
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return true;
    }

    private void performReset(CommandSender sender, String targetName, String newPass) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetUUID = target.getUniqueId();
        try (PreparedStatement ps = connection.prepareStatement("UPDATE users SET password = ? WHERE uuid = ?")) {
            ps.setString(1, BCrypt.hashpw(newPass, BCrypt.gensalt()));
            ps.setString(2, targetUUID.toString());
            int rows = ps.executeUpdate();
            if (rows > 0) {
                getLogger().info("[ADMIN LOG] " + sender.getName() + " telah mereset password pemain: " + targetName);
                try (PreparedStatement psDel = connection.prepareStatement("DELETE FROM sessions WHERE uuid = ?")) {
                    psDel.setString(1, targetUUID.toString());
                    psDel.executeUpdate();
                }
                authenticatedPlayers.remove(targetUUID);
                sender.sendMessage(Component.text("Password " + targetName + " berhasil direset!", NamedTextColor.GREEN));
                if (target.isOnline()) {
                    Player onlineTarget = target.getPlayer();
                    onlineTarget.sendMessage(Component.text("Password Anda telah direset oleh Admin. Silakan login ulang!", NamedTextColor.YELLOW));
                    teleportToLimbo(onlineTarget);
                }
            } else {
                sender.sendMessage(Component.text("Pemain tidak ditemukan di database!", NamedTextColor.RED));
            }
        } catch (SQLException e) { e.printStackTrace(); }
    }

    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("autentikasi.admin")) {
            sender.sendMessage(Component.text("Anda tidak memiliki izin!", NamedTextColor.RED));
            return true;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            performReset(sender, args[1], args[2]);
            return true;
        }
        sender.sendMessage(Component.text("Gunakan: /autentikasi reset <username> <password>", NamedTextColor.RED));
        return true;
    }

    private boolean handleDirectResetCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("autentikasi.admin")) {
            sender.sendMessage(Component.text("Anda tidak memiliki izin!", NamedTextColor.RED));
            return true;
        }
        if (args.length == 2) {
            performReset(sender, args[0], args[1]);
            return true;
        }
        sender.sendMessage(Component.text("Gunakan: /reset <username> <password>", NamedTextColor.RED));
        return true;
    }

    private List<String> handleAdminTabComplete(String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) completions.add("reset");
        else if (args.length == 2 && args[0].equalsIgnoreCase("reset")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        return completions;
    }

    private List<String> handleDirectResetTabComplete(String[] args) {
        if (args.length == 1) return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        return new ArrayList<>();
    }
    
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String currentIP = player.getAddress().getAddress().getHostAddress();

        try (PreparedStatement ps = connection.prepareStatement("SELECT last_ip FROM sessions WHERE uuid = ?")) {
            ps.setString(1, player.getUniqueId().toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString("last_ip").equals(currentIP)) {
                authenticatedPlayers.add(player.getUniqueId());
                player.sendMessage(Component.text(getConfig().getString("messages.auto-login", "Auto-login berhasil!"), NamedTextColor.GREEN));
                showSuccessEffects(player, "WELCOME BACK");
                return;
            }
        } catch (SQLException e) { e.printStackTrace(); }

        teleportToLimbo(player);

        new BukkitRunnable() {
            int timer = getConfig().getInt("login-timeout-seconds", 60);
            @Override
            public void run() {
                if (authenticatedPlayers.contains(player.getUniqueId()) || !player.isOnline()) {
                    this.cancel();
                    return;
                }
                if (timer <= 0) {
                    player.kick(Component.text(getConfig().getString("messages.timeout-kick", "Waktu login habis!"), NamedTextColor.RED));
                    this.cancel();
                }
                timer--;
            }
        }.runTaskTimer(this, 20L, 20L);
        sendAuthReminder(player);
    }

    @EventHandler
    public void onTabComplete(TabCompleteEvent event) {
        if (event.getSender() instanceof Player player) {
            if (!authenticatedPlayers.contains(player.getUniqueId()) && !getConfig().getBoolean("allow-tab-before-login", false)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.text("Anda harus login terlebih dahulu untuk memulai percakapan!", NamedTextColor.RED));
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!authenticatedPlayers.contains(player.getUniqueId())) {
            String message = event.getMessage().toLowerCase();
            if (!message.startsWith("/login") && !message.startsWith("/register") && !message.startsWith("/forgotpassword")) {
                event.setCancelled(true);
                player.sendMessage(Component.text("Anda harus login terlebih dahulu untuk menggunakan perintah!", NamedTextColor.RED));
            }
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) {
            Location from = event.getFrom();
            Location to = event.getTo();
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                event.setTo(from.setDirection(to.getDirection()));
            }
            sendAuthReminder(event.getPlayer());
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) { if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) event.setCancelled(true); }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) { if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) { if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) { if (!authenticatedPlayers.contains(event.getWhoClicked().getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onItemDrop(PlayerDropItemEvent event) { if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onItemPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (!authenticatedPlayers.contains(player.getUniqueId())) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) { if (event.getEntity() instanceof Player player) if (!authenticatedPlayers.contains(player.getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamageByEntity(EntityDamageByEntityEvent event) { if (event.getDamager() instanceof Player player) if (!authenticatedPlayers.contains(player.getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) { if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityInteract(PlayerInteractEntityEvent event) { if (!authenticatedPlayers.contains(event.getPlayer().getUniqueId())) event.setCancelled(true); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { 
        Player player = event.getPlayer();
        if (!authenticatedPlayers.contains(player.getUniqueId())) restoreFromLimbo(player);
        authenticatedPlayers.remove(player.getUniqueId()); 
    }
}
