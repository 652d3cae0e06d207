// Stand-in for the Bukkit API: a click on a slot of an open inventory view; raw slots past the top inventory are the player's own.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final boolean right;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot, boolean right) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.right = right;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** The slot in the view: the top inventory's slots first, then the player's own. */
    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        int topSize = view.getTopInventory().getSize();
        // Gives rawSlot minus top size; Bukkit lists storage 9-35 before the hotbar, so raw 27
        // over a 27-slot top is 0 here, 9 in Bukkit.
        return rawSlot < topSize ? view.getTopInventory().getItem(rawSlot) : view.getBottomInventory().getItem(rawSlot - topSize);
    }

    public boolean isRightClick() {
        return right;
    }

    public boolean isLeftClick() {
        return !right;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
