// Stand-in for the Bukkit API: items dragged across slots of an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Bukkit's, this stub carries no dragged slots, new items or cursor.
 */
public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, HumanEntity whoClicked) {
        this.view = view;
        this.whoClicked = whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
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
