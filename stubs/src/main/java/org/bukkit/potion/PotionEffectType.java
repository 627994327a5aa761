// Stand-in for the Paper server.
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS }
