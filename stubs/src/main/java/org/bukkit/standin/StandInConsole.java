// Stand-in for the Bukkit server: the console, one line per thing a person at a client would do.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;

final class StandInConsole {
    private static final long TICK_NANOS = 50_000_000L;

    private StandInConsole() {
    }

    /** Reads lines on a reader thread and runs them on this (the tick) thread, which ticks 20 times a second. */
    static void run(StandInServer server, InputStream in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console input failed: " + e);
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime() + TICK_NANOS;
        while (!server.isStopped()) {
            // A waiting line always runs before the due tick, so a steady stream of lines holds
            // ticks back; the vanilla server handles all queued console input once per tick.
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                server.print("> " + line);
                execute(server, line);
            } else {
                server.tick(1);
                next = Math.max(next + TICK_NANOS, System.nanoTime());
            }
        }
    }

    static void execute(StandInServer server, String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(player(server, w[1]));
                case "op" -> server.op(w[1]);
                case "spawn" -> {
                    Entity mob = server.spawn(type(w[1]), w[2], num(w[3]), num(w[4]), num(w[5]));
                    server.print(mob == null ? "spawn: cancelled" : "spawned " + ((StandInEntity) mob).describe());
                }
                case "setblock" -> server.setBlock(w[1], i(w[2]), i(w[3]), i(w[4]), material(w[5]));
                case "show" -> server.show(player(server, w[1]));
                case "blocks" -> server.blocks(w[1], i(w[2]), i(w[3]), i(w[4]), i(w[5]), i(w[6]), i(w[7]));
                case "entities" -> server.entities(w[1]);
                case "tick" -> server.tick(Integer.parseInt(w[1]));
                case "stop" -> server.stop();
                default -> {
                    if (w[0].startsWith("/")) {
                        server.consoleCommand(line.trim());
                    } else {
                        act(server, player(server, w[0]), w, line.trim());
                    }
                }
            }
        } catch (RuntimeException e) {
            server.print("Cannot run '" + line + "': " + e);
        }
    }

    private static void act(StandInServer server, StandInPlayer p, String[] w, String line) {
        String rest = line.substring(w[0].length()).trim();
        if (rest.startsWith("/")) {
            server.command(p, rest);
            return;
        }
        Object result = switch (w[1]) {
            case "say" -> server.chat(p, rest.substring(3).trim());
            case "click" -> server.click(p, i(w[2]), w.length > 3 && w[3].equals("right"));
            case "close" -> {
                server.close(p);
                yield null;
            }
            case "give" -> {
                server.give(p, material(w[2]), w.length > 3 ? i(w[3]) : 1);
                yield null;
            }
            case "tp" -> server.teleport(p, new Location(server.requireWorld(w[2]), num(w[3]), num(w[4]), num(w[5])));
            case "walk" -> server.walk(p, num(w[2]), num(w[3]), num(w[4]));
            case "break" -> server.breakBlock(p, i(w[2]), i(w[3]), i(w[4]));
            case "place" -> server.place(p, material(w[2]), i(w[3]), i(w[4]), i(w[5]));
            case "use" -> server.use(p);
            case "fish" -> server.fish(p);
            case "kill" -> server.kill(p, type(w[2]));
            case "fly" -> server.toggleFlight(p);
            case "hit" -> server.damage(p, player(server, w[2]));
            case "hurt" -> server.hurt(p, type(w[2]));
            case "portal" -> server.portal(p, w[2]);
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        };
        if (Boolean.FALSE.equals(result) || result instanceof Cancellable c && c.isCancelled()) {
            server.print(w[0] + " " + w[1] + ": cancelled");
        }
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static EntityType type(String name) {
        return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private static int i(String text) {
        return Integer.parseInt(text);
    }
}
