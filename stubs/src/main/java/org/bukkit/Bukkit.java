// Stand-in for the Paper server.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    /**
     * Always gives a Player, even offline, where Paper gives a Player only for one online.
     */
    public static OfflinePlayer getOfflinePlayer(String name) { return server.player(name); }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
