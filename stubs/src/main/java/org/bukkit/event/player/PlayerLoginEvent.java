// Stand-in for the Bukkit API: a player tries to log in; a handler may refuse with a kick message.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) {
        super(player);
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /**
     * Only two here; Bukkit also has KICK_FULL, KICK_WHITELIST and KICK_OTHER.
     */
    public enum Result { ALLOWED, KICK_BANNED }
}
