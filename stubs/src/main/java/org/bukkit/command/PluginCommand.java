// Stand-in for the Bukkit API: a command declared in plugin.yml, bound to its executor.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private final List<String> aliases;
    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String name, List<String> aliases, String usage) {
        super(name);
        this.aliases = aliases;
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Null until setExecutor; Bukkit falls back to the owning plugin instead.
     */
    public CommandExecutor getExecutor() {
        return executor;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }
}
