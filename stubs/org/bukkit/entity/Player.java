// Stand-in for Bukkit's Player: prints what the player is shown.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements OfflinePlayer, CommandSender {

    public final Set<String> denied = new HashSet<>();
    public boolean online;
    public Inventory openInventory;
    private final Server server;
    private final String name;
    private final UUID id;

    public Player(Server server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * Only plugin.yml defaults of true, minus denied ones, count here; Bukkit also weighs op
     * status and attachments.
     */
    public boolean hasPermission(String permission) {
        return server.isPermissionDefault(permission) && !denied.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("menu " + inventory);
    }

    public void closeInventory() {
        openInventory = null;
    }
}
