// Stand-in for the Bukkit API: item meta as plain values, which also give its copies, equality and YAML form.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private boolean unbreakable;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Data data = new Data();

    /** A fresh meta of the kind the material's items carry. */
    public static StandInItemMeta forType(Material type) {
        if (type == Material.SPAWNER) {
            return new Spawner();
        }
        if (type == Material.WRITTEN_BOOK) {
            return new Book();
        }
        return type.getMaxDurability() > 0 ? new Durable() : new StandInItemMeta();
    }

    /** A deep copy, of the kind the material's items carry. */
    public StandInItemMeta copyFor(Material type) {
        StandInItemMeta copy = forType(type);
        copy.load(toMap());
        return copy;
    }

    /** What is set, as plain YAML data (empty when nothing is set). */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> levels.put(enchantment.name(), level));
            map.put("enchants", levels);
        }
        if (unbreakable) {
            map.put("unbreakable", true);
        }
        if (!data.values.isEmpty()) {
            map.put("data", new LinkedHashMap<>(data.values));
        }
        return map;
    }

    /** Takes the values from what toMap gave, or from the same shape read from YAML. */
    public void load(Map<?, ?> map) {
        displayName = (String) map.get("name");
        lore = map.get("lore") instanceof List<?> list ? strings(list) : null;
        unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((name, level) ->
                    enchants.put(Enchantment.valueOf((String) name), ((Number) level).intValue()));
        }
        if (map.get("data") instanceof Map<?, ?> values) {
            values.forEach((key, value) -> data.values.put(String.valueOf(key), value));
        }
    }

    private static List<String> strings(List<?> list) {
        List<String> out = new ArrayList<>();
        list.forEach(o -> out.add(String.valueOf(o)));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && m.toMap().equals(toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction flag is ignored and every level is stored; in Bukkit, when
        // the flag is false and the level is below the enchantment's start level or above its max
        // level, nothing is added and false is returned.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Values keyed by the text of their NamespacedKey ("namespace:key"). */
    static final class Data implements PersistentDataContainer {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The value is kept as given and the type is not used; Bukkit converts it to the
            // type's primitive form on set.
            values.put(key.toString(), value);
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key.toString());
            // A value stored as another type gives null here, while Bukkit's get throws
            // IllegalArgumentException when the stored primitive type does not match the type
            // asked for.
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return get(key, type) != null;
        }
    }

    static final class Durable extends StandInItemMeta implements Damageable {
        private int damage;

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            if (damage != 0) {
                map.put("damage", damage);
            }
            return map;
        }

        @Override
        public void load(Map<?, ?> map) {
            super.load(map);
            damage = map.get("damage") instanceof Number n ? n.intValue() : 0;
        }
    }

    static final class Book extends StandInItemMeta implements BookMeta {
        private String title;
        private String author;
        private final List<String> pages = new ArrayList<>();

        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) {
                return false;
            }
            this.title = title;
            return true;
        }

        @Override
        public void setAuthor(String author) {
            this.author = author;
        }

        @Override
        public void addPage(String... pages) {
            this.pages.addAll(Arrays.asList(pages));
        }

        @Override
        public List<String> getPages() {
            return new ArrayList<>(pages);
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            if (title != null) {
                map.put("title", title);
            }
            if (author != null) {
                map.put("author", author);
            }
            if (!pages.isEmpty()) {
                map.put("pages", new ArrayList<>(pages));
            }
            return map;
        }

        @Override
        public void load(Map<?, ?> map) {
            super.load(map);
            title = (String) map.get("title");
            author = (String) map.get("author");
            if (map.get("pages") instanceof List<?> list) {
                pages.addAll(strings(list));
            }
        }
    }

    static final class Spawner extends StandInItemMeta implements BlockStateMeta {
        private EntityType spawnedType;

        @Override
        public BlockState getBlockState() {
            SpawnerState state = new SpawnerState();
            state.spawnedType = spawnedType;
            return state;
        }

        @Override
        public void setBlockState(BlockState state) {
            // A state that is not a CreatureSpawner is ignored silently here; Bukkit rejects a
            // block state that does not fit the item's material with IllegalArgumentException.
            if (state instanceof CreatureSpawner spawner) {
                spawnedType = spawner.getSpawnedType();
            }
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            if (spawnedType != null) {
                map.put("spawner", spawnedType.name());
            }
            return map;
        }

        @Override
        public void load(Map<?, ?> map) {
            super.load(map);
            spawnedType = map.get("spawner") instanceof String name ? EntityType.valueOf(name) : null;
        }
    }

    static final class SpawnerState implements CreatureSpawner {
        private EntityType spawnedType;

        @Override
        public EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawnedType = type;
        }
    }
}
