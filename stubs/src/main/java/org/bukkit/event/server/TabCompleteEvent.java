// Stand-in for the Paper server.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

/**
 * Holds only the sender; Paper's event also carries the typed buffer and completion list.
 */
public class TabCompleteEvent extends Event {
    private final CommandSender sender;

    public TabCompleteEvent(CommandSender sender) { this.sender = sender; }

    public CommandSender getSender() { return sender; }
}
