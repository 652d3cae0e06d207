// Stand-in for the Bukkit API: an event a handler can cancel; the server then skips the action.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
