// Stand-in for the Bukkit server: entities in a world (mobs, armor stands, dropped items, arrows).
package org.bukkit.standin;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEntity implements Entity {
    private final EntityType type;
    private Location location;
    private boolean dead;

    StandInEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /** A new mob of a type, not yet in its world. */
    static Mob mob(EntityType type, Location location) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER -> new Hostile(type, location);
            case PIG, COW, SHEEP, CHICKEN -> new Mob(type, location);
            default -> throw new IllegalArgumentException(type + " is not a mob");
        };
    }

    /** What a mob of this type drops when killed. */
    static List<ItemStack> drops(EntityType type) {
        // Always exactly one of each listed item; in vanilla Minecraft these drops come from loot
        // tables with random counts, some of which can be none.
        List<Material> materials = switch (type) {
            case ZOMBIE -> List.of(Material.ROTTEN_FLESH);
            case SKELETON -> List.of(Material.BONE, Material.ARROW);
            case CREEPER -> List.of(Material.GUNPOWDER);
            case SPIDER -> List.of(Material.STRING);
            case PIG -> List.of(Material.PORKCHOP);
            case COW -> List.of(Material.BEEF, Material.LEATHER);
            case SHEEP -> List.of(Material.MUTTON, Material.WHITE_WOOL);
            case CHICKEN -> List.of(Material.CHICKEN, Material.FEATHER);
            default -> List.of();
        };
        return materials.stream().map(ItemStack::new).toList();
    }

    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        if (dead) {
            return false;
        }
        moveTo(to);
        return true;
    }

    void moveTo(Location to) {
        StandInWorld from = (StandInWorld) getWorld();
        location = to.clone();
        if (from != to.getWorld() && !(this instanceof Player)) {
            from.entities.remove(this);
            ((StandInWorld) to.getWorld()).entities.add(this);
        }
    }

    @Override
    public void remove() {
        dead = true;
        ((StandInWorld) getWorld()).entities.remove(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /** One line for the console: type, position and what else tells it apart. */
    public String describe() {
        return type + " " + location.getX() + " " + location.getY() + " " + location.getZ();
    }

    public static class Mob extends StandInEntity implements LivingEntity {
        Player killer;

        Mob(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public Player getKiller() {
            return killer;
        }
    }

    public static class Hostile extends Mob implements Monster {
        Hostile(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class Stand extends Mob implements ArmorStand {
        private boolean invisible;
        private boolean marker;
        private boolean gravity = true;
        private boolean invulnerable;
        private boolean silent;
        private String customName;
        private boolean customNameVisible;

        Stand(Location location) {
            super(EntityType.ARMOR_STAND, location);
        }

        @Override
        public void setInvisible(boolean invisible) {
            this.invisible = invisible;
        }

        @Override
        public void setMarker(boolean marker) {
            this.marker = marker;
        }

        @Override
        public void setGravity(boolean gravity) {
            this.gravity = gravity;
        }

        @Override
        public void setInvulnerable(boolean invulnerable) {
            this.invulnerable = invulnerable;
        }

        @Override
        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        @Override
        public void setCustomName(String customName) {
            this.customName = customName;
        }

        @Override
        public void setCustomNameVisible(boolean customNameVisible) {
            this.customNameVisible = customNameVisible;
        }

        public String getCustomName() {
            return customName;
        }

        @Override
        public String describe() {
            return super.describe() + (customNameVisible ? " \"" + StandInServer.strip(customName) + "\"" : "")
                    + (invisible ? " invisible" : "") + (marker ? " marker" : "") + (gravity ? "" : " no-gravity")
                    + (invulnerable ? " invulnerable" : "") + (silent ? " silent" : "");
        }
    }

    public static class Drop extends StandInEntity implements Item {
        private final ItemStack stack;

        Drop(Location location, ItemStack stack) {
            super(EntityType.ITEM, location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        @Override
        public String describe() {
            return super.describe() + " " + StandInServer.describe(stack);
        }
    }

    public static class Arrow extends StandInEntity implements Projectile {
        private final ProjectileSource shooter;

        Arrow(Location location, ProjectileSource shooter) {
            super(EntityType.ARROW, location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }
}
