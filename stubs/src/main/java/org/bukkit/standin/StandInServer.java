// Stand-in for the Bukkit server: loads plug-ins, keeps worlds and players, fires events, and has one method per console action.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {
    private static final Pattern COLOUR = Pattern.compile("(?i)§[0-9a-fk-or]");
    private static volatile StandInServer current;

    private final File workDir;
    private final PrintStream out;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInScoreboardManager scoreboards = new StandInScoreboardManager();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> names = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Loaded> plugins = new ArrayList<>();
    private final List<Loaded> enabled = new ArrayList<>();
    private final Map<Class<?>, List<Listening>> handlers = new HashMap<>();
    private final CommandSender consoleSender = message -> print("CONSOLE: " + strip(message));
    private Description loading;
    private boolean stopped;

    /** What the loader knows of a plug-in while its main class is being created. */
    public record Description(Server server, String name, File source, File dataFolder,
            Map<String, PluginCommand> commands, Logger logger) {
        /** A file bundled with the plug-in (jar entry or file in its classes folder), or null. */
        public byte[] resource(String path) {
            try {
                if (source.isDirectory()) {
                    File file = new File(source, path);
                    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                }
                try (JarFile jar = new JarFile(source)) {
                    ZipEntry entry = jar.getEntry(path);
                    return entry == null ? null : jar.getInputStream(entry).readAllBytes();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private record Loaded(JavaPlugin plugin, Description description, URLClassLoader loader) {
    }

    private record Listening(Listener listener, Method method, Plugin plugin) {
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        current = this;
    }

    /** The console: working folder = args[0] or the current folder; stdin lines are run on the tick thread. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        server.start();
        StandInConsole.run(server, System.in);
        System.exit(0);
    }

    public static StandInServer current() {
        if (current == null) {
            throw new IllegalStateException("no stand-in server is running");
        }
        return current;
    }

    public Description loading() {
        if (loading == null) {
            throw new IllegalStateException("plug-ins are created by the stand-in server's loader");
        }
        return loading;
    }

    // ---- life cycle

    /** Loads every plug-in jar (or classes folder with a plugin.yml) in plugins/, then the extra ones given, and enables them. */
    public void start(File... extraPlugins) {
        current = this;
        readNames();
        File[] found = new File(workDir, "plugins").listFiles(
                f -> f.getName().endsWith(".jar") || new File(f, "plugin.yml").isFile());
        List<File> sources = new ArrayList<>(found == null ? List.of() : List.of(found));
        // Plug-ins load in file-name order, with the extra ones after them; Bukkit instead orders
        // loading by the depend and softdepend entries of each plugin.yml.
        sources.sort(Comparator.naturalOrder());
        sources.addAll(List.of(extraPlugins));
        for (File source : sources) {
            load(source);
        }
        // Only onEnable is called here; Bukkit calls each plug-in's onLoad before any plug-in is
        // enabled, which this stub never does.
        for (Loaded plugin : plugins) {
            try {
                plugin.plugin().onEnable();
                enabled.add(plugin);
            } catch (RuntimeException | LinkageError e) {
                report("enabling " + plugin.description().name(), e);
            }
        }
        if (worlds.isEmpty()) {
            createWorld("world", World.Environment.NORMAL, null);
        }
    }

    private void load(File source) {
        try {
            Description probe = new Description(this, "", source, null, null, null);
            byte[] yml = probe.resource("plugin.yml");
            if (yml == null) {
                print("No plugin.yml in " + source);
                return;
            }
            Map<?, ?> desc = new Yaml().load(new String(yml, StandardCharsets.UTF_8));
            String name = String.valueOf(desc.get("name"));
            Map<String, PluginCommand> commands = new LinkedHashMap<>();
            section(desc, "commands").forEach((key, value) -> {
                Map<?, ?> props = value instanceof Map<?, ?> m ? m : Map.of();
                Object aliases = props.get("aliases");
                List<String> list = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                        : aliases == null ? List.of() : List.of(aliases.toString());
                Object usage = props.get("usage");
                String cmd = String.valueOf(key);
                commands.put(cmd.toLowerCase(Locale.ROOT),
                        new PluginCommand(cmd, list, usage == null ? "/<command>" : usage.toString()));
            });
            section(desc, "permissions").forEach((key, value) -> {
                if (value instanceof Map<?, ?> props && "true".equals(String.valueOf(props.get("default")))) {
                    defaultPermissions.add(String.valueOf(key));
                }
            });
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    print("[" + name + "] " + strip(new SimpleFormatter().formatMessage(record)));
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, StandInServer.class.getClassLoader());
            loading = new Description(this, name, source, new File(new File(workDir, "plugins"), name), commands, logger);
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugins.add(new Loaded(plugin, loading, loader));
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
            report("loading " + source, e instanceof InvocationTargetException i ? i.getCause() : e);
        } finally {
            loading = null;
        }
    }

    private static Map<?, ?> section(Map<?, ?> desc, String key) {
        return desc.get(key) instanceof Map<?, ?> m ? m : Map.of();
    }

    /** onDisable for each plug-in, then play times and worlds are saved. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Plug-ins are disabled in the order they were enabled, whereas Bukkit's plug-in manager
        // disables them in reverse order.
        for (Loaded plugin : enabled) {
            try {
                plugin.plugin().onDisable();
            } catch (RuntimeException | LinkageError e) {
                report("disabling " + plugin.description().name(), e);
            }
        }
        for (StandInPlayer player : online.values()) {
            writeStats(player);
            player.setOnline(false);
        }
        online.clear();
        scheduler.cancelAll();
        for (StandInWorld world : worlds.values()) {
            world.save();
        }
        for (Loaded plugin : plugins) {
            try {
                plugin.loader().close();
            } catch (IOException e) {
                print("Could not close " + plugin.description().source() + ": " + e);
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs n ticks at once: play time and potion effects of the players, then the scheduler's tasks. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            scheduler.tick();
            for (StandInPlayer player : getOnlinePlayers()) {
                player.tick(scheduler.currentTick());
            }
        }
    }

    /** Runs one console line (see StandInConsole). */
    public void execute(String line) {
        StandInConsole.execute(this, line);
    }

    // ---- output

    public static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }

    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(strip(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                text.append(" [").append(strip(String.join(" | ", meta.getLore()))).append(']');
            }
        }
        return text.toString();
    }

    void print(String line) {
        out.println(line);
    }

    void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                print("  slot " + slot + ": " + describe(item));
            }
        }
    }

    void report(String what, Throwable error) {
        StackTraceElement[] at = error.getStackTrace();
        print("ERROR " + what + ": " + error + (at.length > 0 ? " at " + at[0] : ""));
        if (error.getCause() != null) {
            print("  caused by " + error.getCause());
        }
    }

    // ---- events

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Method[] methods = listener.getClass().getDeclaredMethods();
        // Handlers run in method-name order, and the EventHandler priority and ignoreCancelled
        // settings are never read; Bukkit orders handlers by EventPriority and skips already
        // cancelled events for handlers marked ignoreCancelled.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.computeIfAbsent(method.getParameterTypes()[0], k -> new ArrayList<>())
                        .add(new Listening(listener, method, plugin));
            }
        }
    }

    /** Passes the event to every handler registered for exactly its class; a failing handler is reported. */
    public <T extends Event> T fire(T event) {
        for (Listening handler : List.copyOf(handlers.getOrDefault(event.getClass(), List.of()))) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                report(handler.plugin().getName() + " " + handler.method().getName() + "("
                        + event.getClass().getSimpleName() + ")", e.getCause());
            } catch (IllegalAccessException e) {
                report(handler.method().getName(), e);
            }
        }
        return event;
    }

    // ---- lookups for Bukkit and tests

    public StandInScheduler getScheduler() {
        return scheduler;
    }

    public StandInScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    public File getWorldContainer() {
        return workDir;
    }

    public StandInWorld createWorld(String name, World.Environment environment, ChunkGenerator generator) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(this, n, environment, generator, new File(workDir, n)));
    }

    public StandInWorld world(String name) {
        return worlds.get(name);
    }

    StandInWorld requireWorld(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** Refused while a player is in the world; with save, its changed blocks are written first. The folder stays. */
    public boolean unloadWorld(World world, boolean save) {
        // No WorldUnloadEvent is fired, and the first (default) world may be unloaded here; Bukkit
        // fires that event and refuses to unload the default world.
        if (worlds.get(world.getName()) != world
                || online.values().stream().anyMatch(player -> player.getWorld() == world)) {
            return false;
        }
        if (save) {
            ((StandInWorld) world).save();
        }
        worlds.remove(world.getName());
        return true;
    }

    public List<StandInPlayer> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    /** The online player of that name, else the one whose name starts with it (shortest name wins). */
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        StandInPlayer best = null;
        for (StandInPlayer player : online.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    public StandInPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    public StandInPlayer getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (Map.Entry<UUID, String> known : names.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) {
                return new Offline(known.getKey(), known.getValue());
            }
        }
        return new Offline(StandInPlayer.uuidOf(name), name);
    }

    /** Online, or known by name from an earlier join (workDir/usercache.txt); else its name is null. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = online.get(id);
        return player != null ? player : new Offline(id, names.get(id));
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    private void readNames() {
        File file = new File(workDir, "usercache.txt");
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    String[] words = line.split(" ", 2);
                    names.put(UUID.fromString(words[0]), words[1]);
                }
            }
        } catch (IOException | RuntimeException e) {
            print("Could not read " + file + ": " + e);
        }
    }

    private File statsFile(UUID id) {
        return new File(workDir, "stats/" + id + ".txt");
    }

    private long readStats(UUID id) {
        File file = statsFile(id);
        try {
            return file.exists() ? Long.parseLong(Files.readString(file.toPath()).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            print("Could not read " + file + ": " + e);
            return 0;
        }
    }

    private void writeStats(StandInPlayer player) {
        File file = statsFile(player.getUniqueId());
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), Long.toString(player.playedTicks));
        } catch (IOException e) {
            print("Could not write " + file + ": " + e);
        }
    }

    // ---- console actions

    /** Login event (a refusal prints the kick and returns null), then join event; the player starts at the first world's spawn. */
    public StandInPlayer join(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        player = new StandInPlayer(this, name, getWorlds().get(0).getSpawnLocation());
        PlayerLoginEvent login = fire(new PlayerLoginEvent(player));
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " [kick] " + strip(login.getKickMessage()));
            return null;
        }
        UUID id = player.getUniqueId();
        player.playedTicks = readStats(id);
        if (!name.equals(names.put(id, name))) {
            StringBuilder text = new StringBuilder();
            names.forEach((uuid, known) -> text.append(uuid).append(' ').append(known).append('\n'));
            try {
                Files.writeString(new File(workDir, "usercache.txt").toPath(), text);
            } catch (IOException e) {
                print("Could not write usercache.txt: " + e);
            }
        }
        online.put(id, player);
        player.setOnline(true);
        PlayerJoinEvent join = fire(new PlayerJoinEvent(player, "§e" + name + " joined the game"));
        if (join.getJoinMessage() != null && player.isOnline()) {
            broadcast(join.getJoinMessage());
        }
        return player;
    }

    /** Closes the open inventory (close event), fires the quit event and saves the play time. */
    public void quit(Player player) {
        StandInPlayer leaving = (StandInPlayer) player;
        if (!leaving.isOnline()) {
            return;
        }
        leaving.closeInventory();
        PlayerQuitEvent quit = fire(new PlayerQuitEvent(leaving, "§e" + player.getName() + " left the game"));
        online.remove(leaving.getUniqueId());
        leaving.setOnline(false);
        writeStats(leaving);
        if (quit.getQuitMessage() != null) {
            broadcast(quit.getQuitMessage());
        }
    }

    public void op(String name) {
        OfflinePlayer player = getOfflinePlayer(name);
        ops.add(player.getUniqueId());
    }

    private void broadcast(String message) {
        for (StandInPlayer player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    /** "/name args" as the player: found by name or alias; a false result sends the usage. True if the command exists. */
    public boolean command(Player player, String line) {
        return dispatch(player, line);
    }

    /** "/name args" as the console (a CommandSender that is no Player). */
    public boolean consoleCommand(String line) {
        return dispatch(consoleSender, line);
    }

    private boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0];
        PluginCommand command = null;
        for (Loaded plugin : plugins) {
            for (PluginCommand candidate : plugin.description().commands().values()) {
                if (candidate.getName().equalsIgnoreCase(label)
                        || candidate.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
                    command = command == null ? candidate : command;
                }
            }
        }
        if (command == null) {
            sender.sendMessage("Unknown command: /" + label);
            return false;
        }
        try {
            CommandExecutor executor = command.getExecutor();
            if (executor == null || !executor.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            report("running /" + label, e);
            sender.sendMessage("An internal error occurred while running /" + label);
        }
        return true;
    }

    /** Chat event; unless cancelled, String.format(format, name, message) goes to every online player. */
    public AsyncPlayerChatEvent chat(Player player, String message) {
        AsyncPlayerChatEvent chat = fire(new AsyncPlayerChatEvent(player, message));
        if (!chat.isCancelled()) {
            // Every online player gets the line whatever the event's recipients set holds, and the
            // event is fired on the calling thread; Bukkit sends the message only to
            // getRecipients() and normally fires this event asynchronously.
            broadcast(String.format(chat.getFormat(), player.getName(), chat.getMessage()));
        }
        return chat;
    }

    /**
     * Click on a slot of the open view; unless cancelled a filled slot moves into the player's inventory, an empty one takes the
     * hand item. Slots past the open inventory's size are the player's own inventory, from its slot 0; such a click only fires the event.
     */
    public InventoryClickEvent click(Player player, int slot, boolean right) {
        InventoryView view = ((StandInPlayer) player).openView();
        if (view == null || slot < 0 || slot >= view.getTopInventory().getSize() + view.getBottomInventory().getSize()) {
            throw new IllegalArgumentException(player.getName() + " has no open inventory with slot " + slot);
        }
        InventoryClickEvent click = fire(new InventoryClickEvent(view, player, slot, right));
        Inventory top = view.getTopInventory();
        if (click.isCancelled() || ((StandInPlayer) player).openView() != view || slot >= top.getSize()) {
            return click;
        }
        ItemStack there = top.getItem(slot);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (there != null) {
            Collection<ItemStack> left = player.getInventory().addItem(there.clone()).values();
            top.setItem(slot, left.isEmpty() ? null : left.iterator().next());
        } else if (hand.getType() != Material.AIR) {
            top.setItem(slot, hand);
            player.getInventory().setItemInMainHand(null);
        }
        return click;
    }

    public void close(Player player) {
        player.closeInventory();
    }

    /** Puts a stack into the player's hand slot. */
    public void give(Player player, Material material, int amount) {
        player.getInventory().setItemInMainHand(new ItemStack(material, amount));
    }

    /** Teleport event with cause PLUGIN; false when cancelled. */
    public boolean teleport(Player player, Location to) {
        return player.teleport(to);
    }

    /** Move event within the player's world; unless cancelled the player ends up at getTo(). */
    public PlayerMoveEvent walk(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent move = fire(new PlayerMoveEvent(player, from, to));
        if (!move.isCancelled() && move.getTo() != null) {
            ((StandInPlayer) player).moveTo(move.getTo());
        }
        return move;
    }

    /** Break event; unless cancelled the block becomes air and, unless drops were turned off, its drops lie there. */
    public BlockBreakEvent breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent broken = fire(new BlockBreakEvent(block, player));
        if (!broken.isCancelled()) {
            Collection<ItemStack> drops = broken.isDropItems()
                    ? block.getDrops(player.getInventory().getItemInMainHand(), player) : List.of();
            block.setType(Material.AIR);
            for (ItemStack drop : drops) {
                player.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop);
            }
        }
        return broken;
    }

    /** The block is set, then the place event; cancelling puts the old block back. */
    public BlockPlaceEvent place(Player player, Material material, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        Material old = block.getType();
        block.setType(material);
        BlockPlaceEvent placed = fire(new BlockPlaceEvent(block, player));
        if (placed.isCancelled()) {
            block.setType(old);
        }
        return placed;
    }

    /** Right click into the air with the item in the main hand (the stack itself, so handlers can use it up). */
    public PlayerInteractEvent use(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        return fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                hand.getType() == Material.AIR ? null : hand, EquipmentSlot.HAND));
    }

    /** A cod is caught (an item entity at the player); if no handler removed it, it goes into the inventory. */
    public PlayerFishEvent fish(Player player) {
        World world = player.getWorld();
        Item caught = world.dropItemNaturally(player.getLocation(), new ItemStack(Material.COD));
        PlayerFishEvent fish = fire(new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_FISH));
        if (!caught.isDead()) {
            caught.remove();
            for (ItemStack left : player.getInventory().addItem(caught.getItemStack()).values()) {
                world.dropItemNaturally(player.getLocation(), left);
            }
        }
        return fish;
    }

    /** The player kills a mob of the type within 16 blocks (spawned at the player if none); what is left of the drops is dropped. */
    public EntityDeathEvent kill(Player player, EntityType type) {
        StandInEntity.Mob mob = mobNear(player, type);
        mob.killer = player;
        EntityDeathEvent death = fire(new EntityDeathEvent(mob, new ArrayList<>(StandInEntity.drops(type))));
        mob.remove();
        for (ItemStack drop : death.getDrops()) {
            mob.getWorld().dropItemNaturally(mob.getLocation(), drop);
        }
        return death;
    }

    /** A mob of the type within 16 blocks (spawned at the player if none) hits the player. */
    public EntityDamageByEntityEvent hurt(Player player, EntityType type) {
        return damage(mobNear(player, type), player);
    }

    /** A mob of the type within 16 blocks of the player, else a new one at the player, put into the world with no event. */
    private static StandInEntity.Mob mobNear(Player player, EntityType type) {
        StandInWorld world = (StandInWorld) player.getWorld();
        Location at = player.getLocation();
        StandInEntity.Mob mob = null;
        for (StandInEntity entity : world.entities) {
            Location l = entity.getLocation();
            double dx = l.getX() - at.getX();
            double dy = l.getY() - at.getY();
            double dz = l.getZ() - at.getZ();
            if (mob == null && entity.getType() == type && entity instanceof StandInEntity.Mob m
                    && dx * dx + dy * dy + dz * dz <= 256) {
                mob = m;
            }
        }
        if (mob == null) {
            mob = StandInEntity.mob(type, at);
            world.entities.add(mob);
        }
        return mob;
    }

    /** Only for a player allowed to fly (else null): toggle event, then flying flips unless cancelled. */
    public PlayerToggleFlightEvent toggleFlight(Player player) {
        if (!player.getAllowFlight()) {
            print(player.getName() + " may not fly");
            return null;
        }
        PlayerToggleFlightEvent toggle = fire(new PlayerToggleFlightEvent(player, !player.isFlying()));
        if (!toggle.isCancelled()) {
            player.setFlying(toggle.isFlying());
        }
        return toggle;
    }

    public EntityDamageByEntityEvent damage(Entity damager, Entity target) {
        return fire(new EntityDamageByEntityEvent(damager, target));
    }

    /** An arrow shot by the player hits the target. */
    public EntityDamageByEntityEvent shoot(Player shooter, Entity target) {
        StandInEntity.Arrow arrow = new StandInEntity.Arrow(shooter.getLocation(), shooter);
        ((StandInWorld) shooter.getWorld()).entities.add(arrow);
        EntityDamageByEntityEvent hit = damage(arrow, target);
        arrow.remove();
        return hit;
    }

    /** "end" or "nether": from W to W_the_end / W_nether, from either back to W; null when that world is not loaded. */
    public PlayerPortalEvent portal(Player player, String kind) {
        boolean end = kind.equals("end");
        if (!end && !kind.equals("nether")) {
            throw new IllegalArgumentException("a portal is end or nether, not " + kind);
        }
        String from = player.getWorld().getName();
        String base = from.replaceFirst("_(the_end|nether)$", "");
        String target = base.equals(from) ? from + (end ? "_the_end" : "_nether") : base;
        StandInWorld world = worlds.get(target);
        if (world == null) {
            print("No world " + target + " behind the portal");
            return null;
        }
        PlayerPortalEvent portal = fire(new PlayerPortalEvent(player, player.getLocation(), world.getSpawnLocation(),
                end ? TeleportCause.END_PORTAL : TeleportCause.NETHER_PORTAL));
        if (!portal.isCancelled() && portal.getTo() != null) {
            ((StandInPlayer) player).moveTo(portal.getTo());
        }
        return portal;
    }

    /** Spawn event; unless cancelled the mob is added to the world and returned, else null. */
    public Entity spawn(EntityType type, String world, double x, double y, double z) {
        Location at = new Location(requireWorld(world), x, y, z);
        StandInEntity.Mob mob = StandInEntity.mob(type, at);
        if (fire(new CreatureSpawnEvent(at.clone())).isCancelled()) {
            return null;
        }
        ((StandInWorld) at.getWorld()).entities.add(mob);
        return mob;
    }

    /** Sets a block with no event. */
    public void setBlock(String world, int x, int y, int z, Material material) {
        requireWorld(world).getBlockAt(x, y, z).setType(material);
    }

    // ---- console views

    void show(StandInPlayer player) {
        Location l = player.getLocation();
        print(player.getName() + " at " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ()
                + (player.isFlying() ? " flying" : "") + (player.isGlowing() ? " glowing" : ""));
        ItemStack hand = player.getInventory().getItemInMainHand();
        print("  hand: " + (hand.getType() == Material.AIR ? "empty" : describe(hand)));
        print("  list name: " + strip(player.playerListName()) + ", food " + player.foodLevel() + ", saturation "
                + player.saturation() + (player.getAllowFlight() ? ", may fly" : ""));
        for (PotionEffect effect : player.effects()) {
            print("  effect: " + effect.getType());
        }
        InventoryView view = player.openView();
        if (view != null) {
            print("  open: " + strip(view.getTitle()));
            printSlots(view.getTopInventory());
        }
        if (player.getScoreboard() instanceof StandInScoreboard board) {
            String team = board.teamLine(player.getName());
            if (team != null) {
                print("  team " + strip(team));
            }
            for (String line : board.sidebarLines()) {
                print("  sidebar: " + strip(line));
            }
        }
    }

    void blocks(String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        StandInWorld in = requireWorld(world);
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    Material type = in.type(x, y, z);
                    if (type != Material.AIR) {
                        print(x + " " + y + " " + z + " " + type);
                    }
                }
            }
        }
    }

    void entities(String world) {
        for (Entity entity : requireWorld(world).getEntities()) {
            print(((StandInEntity) entity).describe());
        }
    }
}
