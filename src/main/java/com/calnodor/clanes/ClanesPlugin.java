/*
 * Runs a clan system as a Bukkit plugin. Players create or leave a clan, list its members and
 * toggle clan chat through chest menus, and they type a new clan's name as a chat message. Clans
 * live in clans.yml under their lowercased name, with a display name, an owner UUID and a member
 * UUID list. players.yml maps each player's UUID to that clan key, and both files are written to
 * disk after every membership change. Menu clicks are recognised by comparing inventory titles and
 * item names with the localized strings from messages.yml, so the menu builders and the click
 * handler must produce identical text. Two in-memory UUID sets hold players who owe a clan name
 * and players who muted clan chat; neither set is saved.
 */
package com.calnodor.clanes;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class ClanesPlugin extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Holds all localized text, grouped under one top-level section per locale.
     */
    private FileConfiguration messages;
    /**
     * Prefixed to every message path, so "mensajes.ayuda" is read from "es.mensajes.ayuda" when
     * the locale is "es".
     */
    private String locale;
    private File clansFile;
    private File playersFile;
    /**
     * Live copies of the two data files; reload replaces them with fresh loads from disk, and
     * saveData writes both back.
     */
    private FileConfiguration clansConfig;
    private FileConfiguration playersConfig;

    /**
     * A player enters this set by clicking the create option, and their next chat line is taken as
     * a clan name; they leave it only after a successful creation.
     */
    private Set<UUID> esperandoNombreClan = new HashSet<>();
    /**
     * Membership means clan chat is muted, so a player who is absent from the set gets clan chat
     * by default; the set is lost on restart.
     */
    private Set<UUID> chatClanDesactivado = new HashSet<>();

    private boolean useClanPrefixInChat;
    private String clanPrefixFormat;

    /**
     * Stays null when the prefix option is off or no Vault Chat provider is registered, and /clan
     * chat then falls back to a plain "[Name] " prefix.
     */
    private Chat vaultChat = null;

    @Override
    public void onEnable() {
        getLogger().info(ChatColor.GREEN + "[ClanPlus] Plugin activated successfully!");

        saveDefaultConfig();
        useClanPrefixInChat = getConfig().getBoolean("use-clan-prefix-in-chat", true);
        clanPrefixFormat = getConfig().getString("clan-prefix-format", "[%clan%] ");

        loadMessages();
        // Must come after useClanPrefixInChat is read, because the provider lookup is skipped when
        // that option is false.
        setupVaultChat();

        File dataFolder = new File(getDataFolder(), "data");
        if (!dataFolder.exists()) dataFolder.mkdirs();

        clansFile = new File(dataFolder, "clans.yml");
        playersFile = new File(dataFolder, "players.yml");

        // A failure to create a file is only logged, and the plugin goes on to load both files
        // anyway.
        try {
            if (!clansFile.exists()) clansFile.createNewFile();
            if (!playersFile.exists()) playersFile.createNewFile();
        } catch (IOException e) {
            getLogger().severe("Error creando archivos data: " + e.getMessage());
        }

        clansConfig = YamlConfiguration.loadConfiguration(clansFile);
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);

        // Both commands are handled by onCommand, which branches on the command name.
        getCommand("clanplus").setExecutor(this);
        getCommand("clan").setExecutor(this);

        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public synchronized void onDisable() {
        saveData();
        getLogger().info(ChatColor.RED + "[ClanPlus] Plugin desactivated successfully!");
    }

    /**
     * Copies the bundled messages.yml on first run, then takes the top-level "locale" value in
     * lower case, so "EN" becomes "en"; if no "en" section exists, it falls back to "es".
     */
    private void loadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        if (!file.exists()) {
            saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
        locale = messages.getString("locale", "es").toLowerCase();

        if (!messages.isConfigurationSection(locale)) {
            getLogger().warning("Locale '" + locale + "' not found in messages.yml! Defaulting to 'es'.");
            locale = "es";
        }
    }

    private void setupVaultChat() {
        if (!useClanPrefixInChat) {
            return;
        }
        RegisteredServiceProvider<Chat> rsp = getServer().getServicesManager().getRegistration(Chat.class);
        if (rsp != null) {
            vaultChat = rsp.getProvider();
            getLogger().info("Vault Chat provider encontrado: " + vaultChat.getName());
        }
    }

    /**
     * Both files are saved in one try block, so an IOException from the clans file skips the
     * players file and is only logged.
     */
    private void saveData() {
        try {
            clansConfig.save(clansFile);
            playersConfig.save(playersFile);
        } catch (IOException e) {
            getLogger().severe("Error guardando data: " + e.getMessage());
        }
    }

    private String getPath(String path) {
        return locale + "." + path;
    }

    /**
     * Reads the localized text, puts the color-translated prefix in place of %prefijo%, translates
     * & codes, then replaces each placeholder key literally. Example: prefix "&6[C]" and text
     * "%prefijo% &aJoined %clan%" with %clan%=Wolves give "§6[C] §aJoined Wolves". A missing or
     * empty key returns "" before any substitution.
     */
    private String getMessage(String path, Map<String, String> placeholders) {
        String prefix = ChatColor.translateAlternateColorCodes('&', messages.getString(locale + ".mensajes.prefijo", ""));
        String raw = messages.getString(getPath(path), "");
        if (raw.isEmpty()) return "";
        String msg = ChatColor.translateAlternateColorCodes('&', raw.replace("%prefijo%", prefix));
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                msg = msg.replace(e.getKey(), e.getValue());
            }
        }
        return msg;
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Returns the stored lowercase clan key, or null when the player has none.
     */
    private String getClan(Player p) {
        return playersConfig.getString(p.getUniqueId().toString() + ".clan", null);
    }

    /**
     * Passing null removes the player's whole section, not only the clan entry, and every call
     * saves at once.
     */
    private void setClan(Player p, String clan) {
        if (clan == null) {
            playersConfig.set(p.getUniqueId().toString(), null);
        } else {
            playersConfig.set(p.getUniqueId().toString() + ".clan", clan);
        }
        saveData();
    }

    private boolean clanExists(String clan) {
        return clansConfig.contains(clan.toLowerCase());
    }

    /**
     * Returns false if the name contains the YAML path separator, because the key would otherwise
     * become nested sections, or if the clan already exists. Example: "Wolves" is stored under
     * "wolves" with name "Wolves", the creator as owner and sole member. Data is saved here and
     * again by setClan.
     */
    private boolean crearClan(String clan, Player owner) {
        String key = clan.toLowerCase();
        if (key.indexOf(clansConfig.options().pathSeparator()) >= 0) return false;
        if (clanExists(key)) return false;
        clansConfig.set(key + ".name", clan); // Guardamos el nombre "bonito"
        clansConfig.set(key + ".owner", owner.getUniqueId().toString());
        clansConfig.set(key + ".members", Collections.singletonList(owner.getUniqueId().toString()));
        saveData();
        setClan(owner, key);
        return true;
    }

    /**
     * Each stored string is parsed with UUID.fromString, which throws on a malformed entry.
     */
    private List<UUID> getMiembros(String clan) {
        return clansConfig.getStringList(clan.toLowerCase() + ".members").stream()
                .map(UUID::fromString)
                .collect(Collectors.toList());
    }

    /**
     * Removes the player from the member list. If the list becomes empty, the whole clan section
     * is deleted; otherwise, if the leaver owned the clan, ownership passes to the first remaining
     * member. Example: members [A,B,C], owner A leaves, giving [B,C] with owner B. Returns false
     * only when the player has no clan.
     */
    private boolean salirClan(Player p) {
        String clan = getClan(p);
        if (clan == null) return false;

        List<String> miembros = clansConfig.getStringList(clan + ".members");
        miembros.remove(p.getUniqueId().toString());
        clansConfig.set(clan + ".members", miembros);

        if (miembros.isEmpty()) {
            clansConfig.set(clan, null);
        } else if (clansConfig.getString(clan + ".owner").equals(p.getUniqueId().toString())) {
            clansConfig.set(clan + ".owner", miembros.get(0));
        }

        saveData();
        setClan(p, null);
        return true;
    }

    /**
     * Returns the new state: true means chat was muted and is now on. Example: a muted player is
     * removed from the set and true is returned.
     */
    private boolean toggleChatClan(Player p) {
        UUID id = p.getUniqueId();
        boolean nowActive = chatClanDesactivado.contains(id);
        if (nowActive) {
            chatClanDesactivado.remove(id);
        } else {
            chatClanDesactivado.add(id);
        }
        return nowActive;
    }

    private boolean isChatClanActive(Player p) {
        return !chatClanDesactivado.contains(p.getUniqueId());
    }

    /**
     * Only players may use these commands. "/clanplus reload" reloads messages and both data files
     * from disk, and any other arguments show help. "/clan" with no arguments opens the menu; with
     * arguments, the words are joined and sent to the sender's clan.
     */
    @Override
    public synchronized boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(color("&cEste comando solo puede usarlo un jugador."));
            return true;
        }
        Player p = (Player) sender;

        if (cmd.getName().equalsIgnoreCase("clanplus")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                loadMessages();
                clansConfig = YamlConfiguration.loadConfiguration(clansFile);
                playersConfig = YamlConfiguration.loadConfiguration(playersFile);
                // Puedes recargar más archivos o configuraciones si quieres
                getLogger().info("Configuraciones recargadas (messages.yml, clans.yml, players.yml)");
                p.sendMessage(color(getMessage("mensajes.recargado", null)));
            } else {
                p.sendMessage(color(getMessage("mensajes.ayuda", null)));
            }
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("clan")) {
            if (args.length == 0) {
                if (!p.hasPermission("clan.use")) {
                    p.sendMessage(color(getMessage("mensajes.permiso_denegado", null)));
                    return true;
                }
                openClanMenu(p);
            } else {
                if (!p.hasPermission("clan.chat")) {
                    p.sendMessage(color(getMessage("mensajes.permiso_denegado", null)));
                    return true;
                }
                String clan = getClan(p);
                if (clan == null) {
                    p.sendMessage(color(getMessage("mensajes.sin_clan", null)));
                    return true;
                }
                // The sender gets their own message too if their clan chat is on, while muting
                // only stops receiving, not sending.
                String msg = String.join(" ", args);
                String clanNombre = clansConfig.getString(clan + ".name", clan);
                // The configured format is used only when the option is on and a Vault provider
                // was found. Example: format "[%clan%] ", clan Wolves and player Steve typing "hi"
                // give "[Wolves] Steve: hi".
                String chatPrefix = (useClanPrefixInChat && vaultChat != null) ? clanPrefixFormat.replace("%clan%", clanNombre) : "[" + clanNombre + "] ";
                String chatMsg = chatPrefix + p.getName() + ": " + msg;
                // Offline members return null from getPlayer and are skipped, as are members who
                // muted clan chat.
                for (UUID uid : getMiembros(clan)) {
                    Player m = Bukkit.getPlayer(uid);
                    if (m != null && m.isOnline() && isChatClanActive(m)) {
                        m.sendMessage(chatMsg);
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Builds a 9-slot menu whose buttons depend on membership and permissions: without a clan,
     * only create (slot 3); with a clan, leave (1), members (4) and chat toggle (7). The chat
     * button shows the action that clicking it would take.
     */
    private void openClanMenu(Player p) {
        String clan = getClan(p);
        Inventory inv = Bukkit.createInventory(null, 9, color(getMessage("gui.opciones_gui_titulo", null)));

        if (clan == null) {
            if (p.hasPermission("clan.create")) {
                ItemStack crear = new ItemStack(Material.GREEN_WOOL);
                ItemMeta meta = crear.getItemMeta();
                meta.setDisplayName(color(getMessage("gui.crear_clan_opcion", null)));
                crear.setItemMeta(meta);
                inv.setItem(3, crear);
            }
        } else {
            if (p.hasPermission("clan.leave")) {
                ItemStack salir = new ItemStack(Material.RED_WOOL);
                ItemMeta m = salir.getItemMeta();
                m.setDisplayName(color(getMessage("gui.salir_clan_opcion", null)));
                salir.setItemMeta(m);
                inv.setItem(1, salir);
            }
            if (p.hasPermission("clan.info")) {
                ItemStack ver = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta m = ver.getItemMeta();
                m.setDisplayName(color(getMessage("gui.ver_miembros_opcion", null)));
                ver.setItemMeta(m);
                inv.setItem(4, ver);
            }
            if (p.hasPermission("clan.chat")) {
                boolean activo = isChatClanActive(p);
                ItemStack chat = new ItemStack(Material.PAPER);
                ItemMeta m = chat.getItemMeta();
                m.setDisplayName(color(getMessage(activo ? "gui.chat_clan_desactivar" : "gui.chat_clan_activar", null)));
                chat.setItemMeta(m);
                inv.setItem(7, chat);
            }
        }

        p.openInventory(inv);
    }

    /**
     * Shows 21 member heads per page in a 27-slot inventory; heads go into the first free slots
     * via addItem. Example: 45 members give ceil(45/21)=3 pages; a request for page 5 is clamped
     * to 3, start is 42, and 3 heads are shown.
     */
    private void openClanMembersMenu(Player p, String clanKey, int pagina) {
        List<UUID> miembros = getMiembros(clanKey);
        int itemsPerPage = 21;
        int totalPages = (int) Math.ceil((double) miembros.size() / itemsPerPage);
        pagina = Math.min(Math.max(pagina, 1), totalPages);

        // The title is the localized template with the clan key, then a space and the page number;
        // onInventoryClick parses both back out of it.
        String titleBase = getMessage("mensajes.clan_miembros_titulo", Map.of("%clan%", clanKey));
        Inventory inv = Bukkit.createInventory(null, 27, color(titleBase + " " + pagina));

        int start = (pagina - 1) * itemsPerPage;

        for (int i = 0; i < itemsPerPage && start + i < miembros.size(); i++) {
            UUID memberUUID = miembros.get(start + i);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(memberUUID);

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta sm = (SkullMeta) head.getItemMeta();
            sm.setOwningPlayer(offlinePlayer);

            // Green names mark members who are online now, red marks offline ones.
            String displayName = offlinePlayer.isOnline()
                    ? ChatColor.GREEN + offlinePlayer.getName()
                    : ChatColor.RED + offlinePlayer.getName();

            sm.setDisplayName(color(displayName));
            head.setItemMeta(sm);
            inv.addItem(head);
        }

        // Back and forward arrows go in the bottom-left and bottom-right slots only when such a
        // page exists; the click handler tells them apart by display name.
        if (pagina > 1) {
            ItemStack back = new ItemStack(Material.ARROW);
            ItemMeta m = back.getItemMeta();
            m.setDisplayName(color(getMessage("mensajes.volver", null)));
            back.setItemMeta(m);
            inv.setItem(18, back);
        }
        if (pagina < totalPages) {
            ItemStack forward = new ItemStack(Material.ARROW);
            ItemMeta m = forward.getItemMeta();
            m.setDisplayName(color("»"));
            forward.setItemMeta(m);
            inv.setItem(26, forward);
        }
        p.openInventory(inv);
    }

    /**
     * Recognises the two menus by title and cancels every click inside them, so items can't be
     * taken out. Each button checks the permission again when clicked, so a permission lost after
     * the menu opened still blocks the action.
     */
    @EventHandler
    public synchronized void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();

        String title = e.getView().getTitle();
        if (title == null) return;

        if (title.equals(color(getMessage("gui.opciones_gui_titulo", null)))) {
            e.setCancelled(true);
            ItemStack item = e.getCurrentItem();
            if (item == null || item.getType() == Material.AIR) return;
            String name = item.getItemMeta().getDisplayName();

            if (name.equals(color(getMessage("gui.crear_clan_opcion", null)))) {
                if (!p.hasPermission("clan.create")) {
                    p.sendMessage(color(getMessage("mensajes.permiso_denegado", null)));
                    p.closeInventory();
                    return;
                }
                p.sendMessage(color(getMessage("mensajes.ingresa_nombre", null)));
                // Closes the menu and waits; the name itself is handled by the next chat message
                // in onPlayerChat.
                esperandoNombreClan.add(p.getUniqueId());
                p.closeInventory();

            } else if (name.equals(color(getMessage("gui.salir_clan_opcion", null)))) {
                if (!p.hasPermission("clan.leave")) {
                    p.sendMessage(color(getMessage("mensajes.permiso_denegado", null)));
                    p.closeInventory();
                    return;
                }
                String clan = getClan(p);
                if (clan == null) {
                    p.sendMessage(color(getMessage("mensajes.sin_clan", null)));
                    p.closeInventory();
                    return;
                }
                salirClan(p);
                // The message shows the stored lowercase key, read before salirClan clears it.
                p.sendMessage(color(getMessage("mensajes.clan_salido", Map.of("%clan%", clan))));
                p.closeInventory();

            } else if (name.equals(color(getMessage("gui.ver_miembros_opcion", null)))) {
                if (!p.hasPermission("clan.info")) {
                    p.sendMessage(color(getMessage("mensajes.permiso_denegado", null)));
                    p.closeInventory();
                    return;
                }
                String clan = getClan(p);
                if (clan == null) {
                    p.sendMessage(color(getMessage("mensajes.sin_clan", null)));
                    p.closeInventory();
                    return;
                }
                openClanMembersMenu(p, clan, 1);

            } else if (name.equals(color(getMessage("gui.chat_clan_activar", null))) || name.equals(color(getMessage("gui.chat_clan_desactivar", null)))) {
                if (!p.hasPermission("clan.chat")) {
                    p.sendMessage(color(getMessage("mensajes.permiso_denegado", null)));
                    p.closeInventory();
                    return;
                }
                boolean activo = toggleChatClan(p);
                p.sendMessage(color(getMessage(activo ? "mensajes.chat_activado" : "mensajes.chat_desactivado", null)));
                p.closeInventory();
            }

        } else if (title.startsWith(color(getMessage("mensajes.clan_miembros_titulo", Map.of("%clan%", ""))))) {
            e.setCancelled(true);
            ItemStack item = e.getCurrentItem();
            if (item == null || item.getType() == Material.AIR) return;

            // The page is the last space-separated word of the title; if it can't be parsed, page
            // stays 1.
            int page = 1;
            try {
                String[] parts = title.split(" ");
                page = Integer.parseInt(parts[parts.length - 1]);
            } catch (Exception ignored) {}

            // The clan key is the text between the fixed prefix and the last space. Example: with
            // template "Members %clan%", the title "Members wolves 2" gives key "wolves" and page
            // 2.
            String clanKey = title.substring(color(getMessage("mensajes.clan_miembros_titulo", Map.of("%clan%", ""))).length(), title.lastIndexOf(" ")).trim();

            // Only arrows react; clicks on member heads are cancelled and do nothing else.
            if (item.getType() == Material.ARROW) {
                String displayName = item.getItemMeta().getDisplayName();
                if (displayName.equals(color(getMessage("mensajes.volver", null)))) {
                    openClanMembersMenu(p, clanKey, page - 1);
                } else if (displayName.equals(color("»"))) {
                    openClanMembersMenu(p, clanKey, page + 1);
                }
            }
        }
    }

    /**
     * Handles two cases. A player who owes a clan name has their message cancelled, so it never
     * reaches public chat, and it is checked as a name. Otherwise, a clan member's public chat
     * format gets the clan prefix.
     */
    @EventHandler
    public synchronized void onPlayerChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();

        if (esperandoNombreClan.contains(p.getUniqueId())) {
            e.setCancelled(true);
            String clanName = e.getMessage().trim();

            // A name must be 3 to 16 characters after trimming and must not contain the path
            // separator; invalid or taken names leave the player waiting, so their next message is
            // tried again.
            if (clanName.length() < 3 || clanName.length() > 16
                    || clanName.indexOf(clansConfig.options().pathSeparator()) >= 0) {
                p.sendMessage(color(getMessage("mensajes.nombre_invalido", null)));
                return;
            }

            if (clanExists(clanName.toLowerCase())) {
                p.sendMessage(color(getMessage("mensajes.clan_existente", null)));
                return;
            }

            crearClan(clanName, p);
            p.sendMessage(color(getMessage("mensajes.clan_creado", Map.of("%clan%", clanName))));
            esperandoNombreClan.remove(p.getUniqueId());
            return;
        }

        String clan = getClan(p);
        if (clan == null) return;
        // Muting clan chat also drops the clan prefix from the player's public messages.
        if (!isChatClanActive(p)) return;

        // Si la opción está habilitada
        if (useClanPrefixInChat) {
            String clanNombre = clansConfig.getString(clan + ".name", clan);  // usa nombre "bonito"
            // Example: format "&7[%clan%] " and clan Wolves give a gray "[Wolves] " added in front
            // of the existing chat format, whose own slots for player name and message remain.
            String prefix = clanPrefixFormat.replace("%clan%", clanNombre);
            // Aplica colores
            prefix = color(prefix);
            // Escapa '%' para que el formato del chat siga siendo válido
            prefix = prefix.replace("%", "%%");
            // Concatena al formato original del mensaje
            e.setFormat(prefix + e.getFormat());
        }
        // Si no está, se deja el formato sin cambios
    }

}
