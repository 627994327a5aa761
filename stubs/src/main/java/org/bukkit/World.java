// Stand-in for the Paper server: the one world.
package org.bukkit;

public class World {
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
}
