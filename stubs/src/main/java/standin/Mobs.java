// Stand-in for Paper's server (see README): the entity kinds the plug-in spawns, with no AI.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

final class Mobs {
    private static final Set<EntityType> NOT_MONSTERS = Set.of(EntityType.GHAST, EntityType.MAGMA_CUBE,
            EntityType.SLIME, EntityType.PHANTOM, EntityType.MOOSHROOM);
    private static final Map<Class<?>, EntityType> BY_CLASS = Map.of(Skeleton.class, EntityType.SKELETON,
            TNTPrimed.class, EntityType.TNT, Arrow.class, EntityType.ARROW, FallingBlock.class, EntityType.FALLING_BLOCK,
            Item.class, EntityType.ITEM, LightningStrike.class, EntityType.LIGHTNING_BOLT);

    private Mobs() { }

    /**
     * Only the six classes in BY_CLASS can be spawned by class here, and any other throws
     * IllegalArgumentException, whereas Paper can spawn most entity classes.
     */
    static EntityType type(Class<?> kind) {
        EntityType type = BY_CLASS.get(kind);
        if (type == null) throw new IllegalArgumentException("Cannot spawn " + kind.getSimpleName());
        return type;
    }

    /** A new entity of the type; it joins a world only when the world adds it. */
    static EntityImpl create(EntityType type, Location at) {
        return switch (type) {
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
            case TNT -> new Tnt(at);
            case ARROW -> new ArrowImpl(at);
            case FALLING_BLOCK -> new Falling(at, Material.SAND.createBlockData());
            case ITEM -> new Dropped(at, new ItemStack(Material.STONE));
            case LIGHTNING_BOLT -> new Lightning(at);
            case SKELETON -> new SkeletonImpl(at);
            // Every type not in NOT_MONSTERS becomes a Monster here, passive animals included,
            // whereas in Paper only hostile kinds implement Monster.
            default -> NOT_MONSTERS.contains(type) ? new MobImpl(type, at) : new MonsterImpl(type, at);
        };
    }

    static class MobImpl extends LivingImpl implements Mob {
        LivingEntity target;

        MobImpl(EntityType type, Location at) { super(type, at); }

        @Override public LivingEntity getTarget() { return target; }
        /**
         * The target is only stored, and nothing here moves toward it or attacks it, unlike
         * Paper's mobs.
         */
        @Override public void setTarget(LivingEntity newTarget) { target = newTarget; }
    }

    static class MonsterImpl extends MobImpl implements Monster {
        MonsterImpl(EntityType type, Location at) { super(type, at); }
    }

    static final class SkeletonImpl extends MonsterImpl implements Skeleton {
        SkeletonImpl(Location at) { super(EntityType.SKELETON, at); }
    }

    /** Counts its fuse down and explodes: blocks in the radius become air, living entities take damage. */
    static final class Tnt extends EntityImpl implements TNTPrimed {
        int fuse = 80;
        float yield = 4;
        Entity source;

        Tnt(Location at) { super(EntityType.TNT, at); }

        @Override void tick() {
            super.tick();
            if (!removed && --fuse <= 0) explode();
        }

        void explode() {
            List<Block> blocks = new ArrayList<>();
            int r = (int) Math.ceil(yield);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dy * dy + dz * dz > yield * yield) continue;
                Block block = world.getBlockAt(location.clone().add(dx, dy, dz));
                if (block.getY() >= world.getMinHeight() && block.getY() < world.getMaxHeight()
                        && !block.getType().isAir() && block.getType() != Material.BEDROCK) blocks.add(block);
            }
            EntityExplodeEvent event = new EntityExplodeEvent(this, location.clone(), blocks);
            server().callEvent(event);
            if (!event.isCancelled()) {
                // Each block just becomes air with no drops, whereas Paper drops some of the
                // exploded blocks according to the event's yield.
                for (Block block : event.blockList()) block.setType(Material.AIR);
                world.hurt(location, yield * 2, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, this);
            }
            remove(EntityRemoveEvent.Cause.EXPLODE);
        }

        @Override public void setFuseTicks(int ticks) { fuse = ticks; }
        @Override public int getFuseTicks() { return fuse; }
        @Override public void setYield(float y) { yield = y; }
        @Override public float getYield() { return yield; }
        @Override public Entity getSource() { return source; }
    }

    /** Flies by its velocity; the first entity or solid block in its way ends the flight. */
    static final class ArrowImpl extends EntityImpl implements Arrow {
        LivingEntity shooter;

        ArrowImpl(Location at) { super(EntityType.ARROW, at); }

        /** Moves as any entity does, looking along the whole step for an entity or a solid block in the way. */
        @Override void tick() {
            Location from = location.clone();
            Vector step = velocity.clone();
            location = from.clone().add(step);
            velocity.setY(velocity.getY() - 0.05).multiply(0.99);
            int samples = Math.max(1, (int) Math.ceil(step.length() * 2));
            for (int i = 1; i <= samples; i++) {
                Location at = from.clone().add(step.clone().multiply((double) i / samples));
                for (Entity near : world.getNearbyEntities(at, 0.8, 2, 0.8)) {
                    if (near instanceof LivingImpl living && near != shooter && !living.isDead()
                            && at.getY() >= living.location.getY() - 0.2) {
                        location = at;
                        server().callEvent(new ProjectileHitEvent(this, living, null, null));
                        // The hit always deals 4 damage whatever the arrow's speed, whereas in
                        // Paper an arrow's damage grows with its speed.
                        living.damage(4, EntityDamageEvent.DamageCause.PROJECTILE);
                        remove(EntityRemoveEvent.Cause.HIT);
                        return;
                    }
                }
                Block block = world.getBlockAt(at);
                if (block.getType().isSolid()) {
                    Location before = from.clone().add(step.clone().multiply((double) (i - 1) / samples));
                    location = before;
                    server().callEvent(new ProjectileHitEvent(this, null, block, facing(before, block)));
                    remove(EntityRemoveEvent.Cause.HIT);
                    return;
                }
            }
        }

        /** The face of the block that the point before it lies beyond. */
        private static BlockFace facing(Location before, Block block) {
            if (before.getBlockY() > block.getY()) return BlockFace.UP;
            if (before.getBlockY() < block.getY()) return BlockFace.DOWN;
            if (before.getBlockX() != block.getX()) return before.getBlockX() > block.getX() ? BlockFace.EAST : BlockFace.WEST;
            return before.getBlockZ() > block.getZ() ? BlockFace.SOUTH : BlockFace.NORTH;
        }

        @Override public LivingEntity getShooter() { return shooter; }
        @Override public void setShooter(LivingEntity newShooter) { shooter = newShooter; }
    }

    /** Falls until it lands, then becomes its block. */
    static final class Falling extends EntityImpl implements FallingBlock {
        BlockData data;

        Falling(Location at, BlockData data) {
            super(EntityType.FALLING_BLOCK, at);
            this.data = data;
        }

        @Override void collide() {
            Block block = world.getBlockAt(location);
            if (block.getType().isAir()) block.setBlockData(data);
            remove(EntityRemoveEvent.Cause.DISCARD);
        }

        /**
         * Both setters ignore their argument. A block that cannot land is removed without dropping
         * an item, and it hurts nothing, whereas in Paper these flags control both.
         */
        @Override public void setDropItem(boolean drop) { }
        @Override public void setHurtEntities(boolean hurt) { }
    }

    static final class Dropped extends EntityImpl implements Item {
        ItemStack stack;

        Dropped(Location at, ItemStack stack) {
            super(EntityType.ITEM, at);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override String describe() { return super.describe() + " " + stack.getType() + " x" + stack.getAmount(); }

        @Override void save(ConfigurationSection out) {
            super.save(out);
            out.set("item", stack);
        }

        @Override void load(ConfigurationSection in) {
            super.load(in);
            stack = in.getItemStack("item");
        }
    }

    /** Strikes once: living entities within three blocks take damage, then it is gone. */
    static final class Lightning extends EntityImpl implements LightningStrike {
        Lightning(Location at) { super(EntityType.LIGHTNING_BOLT, at); }

        @Override void tick() { remove(EntityRemoveEvent.Cause.DESPAWN); }
    }
}
