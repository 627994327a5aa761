// Stand-in for the Paper server: a direction.
package org.bukkit.util;

public class Vector {
}
