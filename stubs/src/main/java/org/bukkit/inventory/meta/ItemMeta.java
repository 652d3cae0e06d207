// Stand-in for the Bukkit API: an item's name, lore, enchantments, flags and tagged data.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    boolean hasDisplayName();

    /** The display name, or "" when none is set. */
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when none is set. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    PersistentDataContainer getPersistentDataContainer();
}
