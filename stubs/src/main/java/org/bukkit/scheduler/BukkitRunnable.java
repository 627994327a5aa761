// Stand-in for the Paper server: a task run every period ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) { plugin.getServer().schedule(this, delay, period); }
}
