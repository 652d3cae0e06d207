// Stand-in for the Bukkit API: a configuration section held in memory, convertible to and from plain YAML data.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInItemMeta;

public class MemorySection implements ConfigurationSection {
    /** The marker key of a Location or ItemStack written as a YAML map. */
    private static final String TYPE = "==";

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object first = values.get(path.substring(0, dot));
        return first instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        if (values.get(key) instanceof MemorySection child) {
            child.set(path.substring(dot + 1), value);
        } else if (value != null) {
            MemorySection child = new MemorySection();
            values.put(key, child);
            child.set(path.substring(dot + 1), value);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(k -> keys.add(key + "." + k));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // Any other non-null value, such as a section or list, gives def here, while Bukkit
        // returns its toString().
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number n ? n.longValue() : 0L;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Keeps every entry but null and maps, so a nested list becomes its toString(); Bukkit
            // keeps only strings and primitive wrappers.
            list.stream().filter(o -> o != null && !(o instanceof Map)).forEach(o -> strings.add(o.toString()));
        }
        return strings;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override
    public Location getLocation(String path) {
        Object value = get(path);
        if (value instanceof Location location) {
            return location;
        }
        if (!(value instanceof Map<?, ?> map) || !"Location".equals(map.get(TYPE))) {
            return null;
        }
        World world = map.get("world") instanceof String name ? Bukkit.getWorld(name) : null;
        if (world == null) {
            return null;
        }
        return new Location(world, number(map, "x"), number(map, "y"), number(map, "z"),
                (float) number(map, "yaw"), (float) number(map, "pitch"));
    }

    private static double number(Map<?, ?> map, String key) {
        return ((Number) map.get(key)).doubleValue();
    }

    /** Replaces the contents with plain YAML data; maps become sections, marked maps items or locations. */
    protected void load(Map<?, ?> data) {
        values.clear();
        data.forEach((key, value) -> {
            Object stored = value;
            if (value instanceof Map<?, ?> map && "ItemStack".equals(map.get(TYPE))) {
                stored = readItem(map);
            } else if (value instanceof Map<?, ?> map && !map.containsKey(TYPE)) {
                MemorySection child = new MemorySection();
                child.load(map);
                stored = child;
            }
            values.put(String.valueOf(key), stored);
        });
    }

    /** The contents as plain YAML data. A location whose world was never loaded stays as it was read. */
    protected Map<String, Object> toYamlMap() {
        Map<String, Object> data = new LinkedHashMap<>();
        values.forEach((key, value) -> data.put(key, switch (value) {
            case MemorySection child -> child.toYamlMap();
            case ItemStack item -> writeItem(item);
            case Location location -> writeLocation(location);
            default -> value;
        }));
        return data;
    }

    private static Map<String, Object> writeLocation(Location location) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, "Location");
        if (location.getWorld() != null) {
            map.put("world", location.getWorld().getName());
        }
        map.put("x", location.getX());
        map.put("y", location.getY());
        map.put("z", location.getZ());
        map.put("yaw", (double) location.getYaw());
        map.put("pitch", (double) location.getPitch());
        return map;
    }

    private static Map<String, Object> writeItem(ItemStack item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, "ItemStack");
        map.put("type", item.getType().name());
        map.put("amount", item.getAmount());
        if (item.hasItemMeta()) {
            map.put("meta", ((StandInItemMeta) item.getItemMeta()).toMap());
        }
        return map;
    }

    private static ItemStack readItem(Map<?, ?> map) {
        Material type = Material.valueOf((String) map.get("type"));
        ItemStack item = new ItemStack(type, ((Number) map.get("amount")).intValue());
        if (map.get("meta") instanceof Map<?, ?> meta) {
            StandInItemMeta itemMeta = StandInItemMeta.forType(item.getType());
            itemMeta.load(meta);
            item.setItemMeta(itemMeta);
        }
        return item;
    }
}
