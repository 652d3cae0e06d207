// Stand-in for the Bukkit API: a player's fishing rod catches something.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Bukkit's event is cancellable and has more states than CAUGHT_FISH.
 */
public class PlayerFishEvent extends PlayerEvent {
    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) {
        super(player);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() {
        return caught;
    }

    public State getState() {
        return state;
    }

    public enum State { CAUGHT_FISH }
}
