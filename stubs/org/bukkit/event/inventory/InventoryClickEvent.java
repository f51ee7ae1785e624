// Stand-in for Bukkit's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {

    private final Player whoClicked;
    private final Inventory view;
    private final ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, Inventory view, ItemStack currentItem) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.currentItem = currentItem;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public Inventory getView() {
        return view;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    /**
     * Nothing reads this here; in Bukkit, cancelling keeps the clicked item in place.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
