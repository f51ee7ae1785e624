// Stand-in for Bukkit's ChatColor.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only GREEN and RED; Bukkit has more.
     */
    GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orA-FK-OR])", "§");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
