// Stand-in for Bukkit's FileConfiguration: nested sections addressed by paths, saved with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    public record Options(char pathSeparator) {
    }

    /**
     * The separator is fixed at '.', while Bukkit lets options().pathSeparator(char) change it.
     */
    private final Options options = new Options('.');
    protected Map<String, Object> root = new LinkedHashMap<>();

    public Options options() {
        return options;
    }

    private String[] keys(String path) {
        return path.split(Pattern.quote(String.valueOf(options.pathSeparator())));
    }

    private Object get(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = keys(path);
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    public void save(File file) throws IOException {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders must already exist here; Bukkit's save creates them first.
        Files.writeString(file.toPath(), new Yaml(dumper).dump(root));
    }
}
