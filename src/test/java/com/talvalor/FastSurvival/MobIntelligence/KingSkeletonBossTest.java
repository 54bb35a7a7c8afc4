/*
 * Exercises the King Skeleton boss on the default world, covering marking, health, boss bar range,
 * targeting, spells, minion summons, teleport escapes and the return after a fall. It also checks
 * that a boss spawned through a generated activation is found again after a server restart. Each
 * test starts a TestServer and spawns the boss at block (0, 65, 20). Goal tests build a goal
 * object and call tick() directly, so its cooldowns count calls rather than server ticks.
 */
package com.talvalor.FastSurvival.MobIntelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedActivation;
import com.talvalor.FastSurvival.Generation.GeneratedActivationQueue;
import com.talvalor.FastSurvival.MobIntelligence.Goals.MinionSummonGoal;
import com.talvalor.FastSurvival.MobIntelligence.Goals.TeleportEscapeGoal;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KingSkeletonBossTest {
    @TempDir
    Path folder;

    private static Location at(double x, double z) {
        // Adding 0.5 puts the location at the centre of the block.
        return new Location(Bukkit.getWorld("world"), x + 0.5, 65, z + 0.5);
    }

    private static Player player(TestServer test, String name, double x, double z) {
        Player player = test.server.join(name);
        player.teleport(at(x, z));
        return player;
    }

    private static Skeleton boss() {
        // The boss stands at x 0.5, z 20.5, and the customiser does nothing.
        return KingSkeletonBossUtils.spawnGeneratedBoss(at(0, 20), skeleton -> { });
    }

    private static long minions(World world) {
        // Minions are recognised only by the custom name "Minion".
        return world.getEntities().stream().filter(e -> "Minion".equals(e.getCustomName())).count();
    }

    @Test
    void aSpawnedBossIsMarkedNamedAndHasItsBarAndAiButAPlainSkeletonGetsNoAi() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = player(test, "alex", 0, 0);
            Skeleton boss = boss();
            assertTrue(KingSkeletonBossUtils.isBoss(boss));
            assertTrue(boss.getCustomName().endsWith("King Skeleton"));
            assertEquals(200, boss.getHealth());
            assertTrue(BossAIManager.isBossRegistered(boss));
            // The test server records a shown boss bar as the message "(boss bar) King Skeleton".
            assertTrue(test.server.messages(alex).contains("(boss bar) King Skeleton"));

            Skeleton plain = alex.getWorld().spawn(at(5, 5), Skeleton.class, s -> { });
            // A skeleton spawned by hand is not registered even when passed straight to the
            // registration call.
            BossAIManager.registerKingSkeletonBoss(plain, at(5, 5));
            assertFalse(BossAIManager.isBossRegistered(plain));
        }
    }

    /** Without the boss being hurt, its bar reaches a player who comes within 50 blocks and leaves one who goes beyond. */
    @Test
    void theBarReachesPlayersComingWithinRangeAndLeavesThoseGoingBeyond() {
        try (TestServer test = new TestServer(folder)) {
            boss();
            // Bob at z 80 is 60 blocks from the boss, then 10 at z 30, then 60 again.
            Player bob = player(test, "bob", 0, 80);
            test.server.tick(20);
            assertFalse(test.server.messages(bob).contains("(boss bar) King Skeleton"));
            bob.teleport(at(0, 30));
            test.server.tick(20);
            assertTrue(test.server.messages(bob).contains("(boss bar) King Skeleton"));
            bob.teleport(at(0, 80));
            test.server.tick(1);
            // The bar is removed within a single tick of leaving the range.
            assertTrue(test.server.messages(bob).contains("(boss bar gone) King Skeleton"));
        }
    }

    @Test
    void theBossTargetsTheNearestPlayerWithinFiftyBlocks() {
        try (TestServer test = new TestServer(folder)) {
            // Far is 60 blocks from the boss and near is 20, so near is chosen.
            Player far = player(test, "far", 0, 80);
            Player near = player(test, "near", 0, 0);
            Skeleton boss = boss();
            test.server.tick(1);
            assertSame(near, boss.getTarget());
            // At z 75 near is 55 blocks away and far is still 60, so nobody is in range.
            near.teleport(at(0, 75));
            boss.setTarget(null);
            test.server.tick(20);
            assertNull(boss.getTarget(), "nobody within 50 blocks");
            assertNotEquals(far, boss.getTarget());
        }
    }

    @Test
    void theBossCastsSpellsWithItsSwords() {
        try (TestServer test = new TestServer(folder)) {
            player(test, "alex", 0, 0);
            Skeleton boss = boss();
            World world = boss.getWorld();
            boolean cast = false;
            // The test waits up to 2000 ticks for the boss to hold any kind of sword.
            for (int tick = 0; tick < 2000 && !cast; tick++) {
                test.server.tick(1);
                cast = boss.getEquipment().getItemInMainHand().getType().name().endsWith("_SWORD");
            }
            assertTrue(cast);
            // One more tick lets the spell take effect, which shows up as primed TNT, a blaze, a
            // zombie or a second skeleton.
            test.server.tick(1);
            assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof TNTPrimed
                    || e.getType() == EntityType.BLAZE || e.getType() == EntityType.ZOMBIE
                    || (e.getType() == EntityType.SKELETON && e != boss)));
        }
    }

    @Test
    void belowThreeQuartersHealthTheBossSummonsMinionsOnceEveryTwoHundredTicksOrMore() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = player(test, "alex", 0, 0);
            Skeleton boss = boss();
            boss.setTarget(alex);
            // 140 of 200 health is 70%, under the three-quarter mark of 150.
            boss.setHealth(140);
            MinionSummonGoal goal = new MinionSummonGoal(boss, EntityType.SKELETON, 5, 10.0);
            goal.tick();
            // The first tick summons three minions; 199 further ticks add none.
            assertEquals(3, minions(boss.getWorld()));
            for (int tick = 0; tick < 199; tick++) goal.tick();
            assertEquals(3, minions(boss.getWorld()));
        }
    }

    @Test
    void theBossEscapesByTeleportNextToItsTargetAndOnceBelowAFifth() {
        try (TestServer test = new TestServer(folder)) {
            // Alex stands 2 blocks from the boss, and 90 of 200 health is 45%.
            Player alex = player(test, "alex", 0, 18);
            Skeleton boss = boss();
            boss.setTarget(alex);
            boss.setHealth(90);
            TeleportEscapeGoal goal = new TeleportEscapeGoal(boss, 15.0, 0.5);
            goal.tick();
            // The first escape moves the boss at least 7 blocks from where it stood.
            assertTrue(boss.getLocation().distance(at(0, 20)) >= 7);
            boss.teleport(at(0, 20));
            for (int tick = 0; tick < 99; tick++) goal.tick();
            // The boss is put back, and 99 more ticks do not move it again.
            assertEquals(at(0, 20), boss.getLocation(), "still cooling down");

            Skeleton second = KingSkeletonBossUtils.spawnGeneratedBoss(at(40, 40), skeleton -> { });
            second.setTarget(alex);
            // 30 of 200 is 15%, below a fifth, which is 40.
            second.setHealth(30);
            new TeleportEscapeGoal(second, 15.0, 0.5).tick();
            assertNotEquals(at(40, 40), second.getLocation(), "the one-time low-health escape");
        }
    }

    @Test
    void aFallenBossIsLaunchedAndBroughtBackToItsThrone() {
        try (TestServer test = new TestServer(folder)) {
            player(test, "alex", 0, 0);
            Skeleton boss = boss();
            World world = boss.getWorld();
            // Clearing x 5, z 20 from y 50 to 64 opens a shaft into which the boss is put at y 50.
            for (int y = 50; y < 65; y++) world.getBlockAt(5, y, 20).setType(Material.AIR);
            boss.teleport(new Location(world, 5.5, 50, 20.5));
            test.server.tick(2);
            // Within two ticks the boss is either moving upward or already above y 50.
            assertTrue(boss.getVelocity().getY() > 0 || boss.getLocation().getY() > 50);
            test.server.tick(21);
            // After 21 more ticks it is back at x 0.5, the throne column.
            assertEquals(0.5, boss.getLocation().getX());
            assertTrue(boss.getLocation().getY() >= 65, "back on the throne's level");
        }
    }

    @Test
    void afterARestartTheSameBossIsFoundMarkedAndDrivenAgain() {
        try (TestServer test = new TestServer(folder)) {
            World world = Bukkit.getWorld("world");
            UUID slice = UUID.randomUUID();
            // The chunk is tagged with the slice key that the geometry proof below names.
            world.getChunkAt(0, 1).getPersistentDataContainer().set(FastSurvival.getKey("slice_" + slice.toString().replace("-", "")),
                    PersistentDataType.STRING, UUID.randomUUID().toString());
            // The guard asks for grass directly under the boss's position, at y 64.
            GeneratedActivationQueue.submit(GeneratedActivation.create(world.getUID(), UUID.randomUUID(), "boss",
                    GeneratedActivation.Kind.KING_SKELETON, new ChunkBlueprint.Position(0, 65, 20),
                    List.of(new GeneratedActivation.GeometryProof(slice, 0, 1)),
                    List.of(new GeneratedActivation.Guard(new ChunkBlueprint.Position(0, 64, 20), "minecraft:grass_block"))));
            // Five ticks let the activation queue spawn the boss.
            test.server.tick(5);
            Skeleton boss = (Skeleton) world.getEntities().stream().filter(e -> e instanceof Skeleton).findFirst().orElseThrow();
            UUID id = boss.getUniqueId();

            // After the restart the entity with the same id is still marked as a boss and
            // registered with the AI again.
            try (TestServer again = test.restart()) {
                Skeleton found = (Skeleton) Bukkit.getWorld("world").getEntities().stream()
                        .filter(e -> e.getUniqueId().equals(id)).findFirst().orElseThrow();
                assertTrue(KingSkeletonBossUtils.isBoss(found));
                assertTrue(BossAIManager.isBossRegistered(found));
            }
        }
    }
}
