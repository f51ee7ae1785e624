// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private Logger logger;
    private File dataFolder;
    private Map<String, Command> commands;
    private FileConfiguration config;

    public void init(Server server, String name, File dataFolder, Map<String, Command> commands) {
        this.server = server;
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Reads only the file, without Bukkit's fallback to the bundled config.yml for missing
            // keys.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /** Copies the file from the plug-in's resources into the data folder, unless it is there and replace is false. */
    public void saveResource(String path, boolean replace) {
        File file = new File(dataFolder, path);
        if (file.exists() && !replace) {
            // Bukkit also logs a warning when it skips an existing file.
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/" + path)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
