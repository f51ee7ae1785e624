// Stand-in for Bukkit's Inventory, and for its view.
package org.bukkit.inventory;

import java.util.StringJoiner;

public class Inventory {

    private final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.title = title;
        items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Puts the item in the first empty slot; a full menu drops it. */
    public void addItem(ItemStack item) {
        // This never stacks onto equal items, unlike Bukkit's addItem.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
    }

    /** The title and each filled slot: "title: slot=name, ...". */
    @Override
    public String toString() {
        StringJoiner filled = new StringJoiner(", ", title + ": ", "");
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                filled.add(i + "=" + items[i].getItemMeta().getDisplayName());
            }
        }
        return filled.toString();
    }
}
