// Stand-in for the Paper server: a player, online or not, who keeps and prints all it is sent.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.title.Title;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender, OfflinePlayer, Entity {
    public final List<String> sent = new ArrayList<>();
    public final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    public InetSocketAddress address;
    public Location location;
    public boolean online, op, allowFlight;
    private final Server server;
    private final String name;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.location = server.world.getSpawnLocation();
    }

    public static String text(Component component) { return ((TextComponent) component).content(); }

    public void send(String line) {
        sent.add(line);
        System.out.println("[" + name + "] " + line);
    }

    // Offline mode: the UUID comes from the name.
    @Override
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override
    public String getName() { return name; }

    /**
     * Ops get every permission and others none, without the permission defaults Bukkit applies.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    public InetSocketAddress getAddress() { return address; }

    /**
     * Hands out the stored Location itself, where Paper returns a new copy on each call.
     */
    public Location getLocation() { return location; }

    public World getWorld() { return server.world; }

    public Location getRespawnLocation() { return null; }

    /**
     * Moves the player at once and fires no teleport event, unlike Paper.
     */
    public void teleport(Location location) {
        this.location = location;
        send("(teleport) " + location);
    }

    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }

    public void addPotionEffect(PotionEffect effect) {
        if (effects.add(effect.getType())) send("(effect) " + effect.getType());
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) send("(effect ended) " + type);
    }

    public void playEffect(EntityEffect effect) { send("(effect) " + effect); }

    @Override
    public void sendMessage(Component message) { send(text(message)); }

    @Override
    public void sendActionBar(Component message) { send("(action bar) " + text(message)); }

    @Override
    public void showTitle(Title title) { send("(title) " + text(title.title()) + " / " + text(title.subtitle())); }

    public void kick(Component reason) {
        send("(kick) " + text(reason));
        server.quit(this);
    }
}
