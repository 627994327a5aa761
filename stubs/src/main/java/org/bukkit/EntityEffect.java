// Stand-in for the Paper server.
package org.bukkit;

public enum EntityEffect { TOTEM_RESURRECT }
