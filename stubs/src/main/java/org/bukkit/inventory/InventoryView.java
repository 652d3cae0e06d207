// Stand-in for the Bukkit API: an inventory as opened by a player, with its window title.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    private final String title;

    public InventoryView(Inventory top, String title) {
        this.top = top;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
