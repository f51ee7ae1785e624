// Stand-in for Bukkit's static entry point: hands on to the stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    /**
     * The owner is dropped here, while Bukkit keeps it as holder.
     */
    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }
}
