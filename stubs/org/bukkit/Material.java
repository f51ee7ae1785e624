// Stand-in for Bukkit's Material.
package org.bukkit;

public enum Material {
    AIR, ARROW, GREEN_WOOL, PAPER, PLAYER_HEAD, RED_WOOL
}
