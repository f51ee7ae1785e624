// Stand-in for a Minecraft server: loads the plug-in of plugin.yml and runs console lines (README.md) until "stop".
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final PrintStream out;
    private final Map<String, Map<String, Object>> permissions;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public Server(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        Map<String, Command> commands = new HashMap<>();
        ((Map<String, Object>) description.get("commands")).keySet().forEach(c -> commands.put(c, new Command(c)));
        permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        // A Chat provider is always registered here, unlike a real server, which has one only when
        // Vault and a chat plug-in are installed.
        servicesManager.register(Chat.class, () -> "stand-in chat");
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Player getPlayer(UUID id) {
        Player player = (Player) getOfflinePlayer(id);
        return player.online ? player : null;
    }

    /** A player seen since the start, or an unnamed offline one. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new Player(this, null, id));
    }

    public boolean isPermissionDefault(String permission) {
        // Only a default of true grants a permission here; Bukkit's op and not op defaults are
        // treated as denied.
        return Boolean.TRUE.equals(permissions.getOrDefault(permission, Map.of()).get("default"));
    }

    public void print(String line) {
        out.println(line);
    }

    /** Runs one console line, as README.md says. */
    public void run(String line) {
        String[] parts = line.trim().split(" ", 2);
        if (parts.length < 2) {
            return;
        }
        String[] words = parts[1].split(" ");
        Player player = null;
        if (!parts[0].equals("console")) {
            // Each name gets a UUID from its bytes alone; Bukkit's offline ids hash
            // "OfflinePlayer:" plus the name.
            player = players.computeIfAbsent(parts[0], n -> new Player(this, n, UUID.nameUUIDFromBytes(n.getBytes())));
            player.online = true;
        }
        if (parts[1].startsWith("/")) {
            String label = words[0].substring(1);
            Command command = plugin.getCommand(label);
            CommandSender sender = player == null ? out::println : player;
            if (command == null) {
                sender.sendMessage("Unknown command: " + label);
            } else {
                // The executor's result is dropped; Bukkit shows the command's usage when it
                // returns false.
                command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
            }
        } else if (words.length == 2 && words[0].equals("click")) {
            Inventory menu = player.openInventory;
            if (menu != null) {
                pluginManager.callEvent(new InventoryClickEvent(player, menu, menu.getItem(Integer.parseInt(words[1]))));
            }
        } else if (words.length == 2 && words[0].equals("deny")) {
            player.denied.add(words[1]);
        } else if (parts[1].equals("quit")) {
            player.closeInventory();
            player.online = false;
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, parts[1]);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                out.println(String.format(event.getFormat(), parts[0], parts[1]));
            }
        }
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Runs the server in the folder given, server/ by default. */
    public static void main(String[] args) throws ReflectiveOperationException {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), System.out);
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop");) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }
}
