package com.talvalor.FastSurvival.MobIntelligence;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class BossWeapons {

    private static boolean validLaunch(Location spawn, LivingEntity target, LivingEntity owner, BossArenaAccess.OwnerToken token) {
        // Both the launch and every tick require a live target in the spawn point's world, with
        // both spots loaded. An owner-less launch skips the owner check.
        return target != null && target.isValid() && !target.isDead()
                && BossArenaAccess.loaded(spawn) && BossArenaAccess.sameWorld(spawn, target.getLocation())
                && BossArenaAccess.loaded(target.getLocation()) && (owner == null || BossArenaAccess.canAct(owner, token, spawn));
    }

    private static boolean passableLoaded(Location location) {
        // A null block reads as not passable, so the callers apply lift over it.
        Block block = BossArenaAccess.block(location);
        return block != null && block.isPassable();
    }

    // =========================================================================================
    // == CAÑÓN DE TNT AUTO-DIRIGIBLE ==
    // =========================================================================================
    /**
     * Lanza un bloque de TNT que vuela hacia el jugador usando físicas
     * vectoriales.
     *
     * @param spawnLoc Ubicación exacta donde nace el TNT.
     * @param target La entidad objetivo.
     * @param yield El nivel de explosión del TNT (Fuerza).
     */
    public static void createHomingTNT(Location spawnLoc, LivingEntity target, float yield) {
        createHomingTNT(spawnLoc, target, yield, null);
    }

    public static void createHomingTNT(Location spawnLoc, LivingEntity target, float yield, LivingEntity owner) {
        // Captured once and reused on every tick, so each later owner check uses the launch-time
        // token.
        BossArenaAccess.OwnerToken ownerToken = owner == null ? null : BossArenaAccess.capture(owner);
        if (!validLaunch(spawnLoc, target, owner, ownerToken)) return;

        spawnLoc.getWorld().spawnParticle(Particle.EXPLOSION, spawnLoc, 3, 0.5, 0.5, 0.5, 0);
        spawnLoc.getWorld().spawnParticle(Particle.SMOKE, spawnLoc, 10, 0.3, 0.3, 0.3, 0.1);
        spawnLoc.getWorld().playSound(spawnLoc, Sound.ENTITY_TNT_PRIMED, 1f, 0.8f);

        TNTPrimed tnt = (TNTPrimed) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.TNT);
        tnt.setYield(yield);
        // Gravity is off, so after this 0.6 upward start every change in motion comes from the
        // runnable.
        tnt.setVelocity(new Vector(0, 0.6, 0));
        tnt.setGravity(false);
        // 100 ticks is five seconds at 20 ticks per second. The runnable detonates earlier on
        // proximity or ground contact.
        tnt.setFuseTicks(100);

        new BukkitRunnable() {
            int engineOffTicks = 3;

            @Override
            public void run() {
                if (tnt.isDead() || !tnt.isValid() || !validLaunch(tnt.getLocation(), target, owner, ownerToken)) {
                    this.cancel();
                    return;
                }

                Location targetLoc = target.getEyeLocation();
                Vector toTarget = Utils.CrearVector(tnt.getLocation(), targetLoc);

                // Si lo acorralan muy cerca, lo detonamos de inmediato
                if (toTarget.length() < 1.4) {
                    // Only this proximity detonation reports to ArenaDestruction, and only when an
                    // owner is given. The ground hit below just zeroes the fuse.
                    tnt.setFuseTicks(0);
                    if (owner != null) {
                        ArenaDestruction.damageArenaFromExplosion(tnt.getLocation(), yield, BossArenaAccess.arena(owner));
                    }
                    this.cancel();
                    return;
                }

                // --- FÍSICAS DEL MISIL AUTOGUIADO ---
                if (toTarget.length() > 8.0) {
                    // Beyond 8 blocks, aims one block ahead of the target's eyes along their look
                    // direction and half a block lower. The 1.4 proximity test above always uses
                    // the plain eye vector.
                    toTarget = Utils.CrearVector(tnt.getLocation(), targetLoc.clone().add(targetLoc.getDirection()).add(0, -0.5, 0));
                }

                double gravity = -0.0;
                // The lift pushes up, away from the ground. It is 0.035 when the block 4 below is
                // not passable, and 0.18 when the block 2 below is not.
                if (!passableLoaded(tnt.getLocation().clone().add(0, -4, 0))) gravity = 0.035;
                if (toTarget.length() > 1.4 && !passableLoaded(tnt.getLocation().clone().add(0, -2, 0)))
                    gravity = 0.18;

                // toTarget is not normalized before the lift is added, so the same lift tilts the
                // thrust more at short range. With a 0.18 lift the tilt is about 1.3 degrees at 8
                // blocks and about 5 degrees at 2 blocks.
                Vector acceleration = toTarget.clone().add(new Vector(0, gravity, 0)).normalize().multiply(0.44);

                if (engineOffTicks == -1) acceleration.multiply(2.5);
                // Counter walk from 3: at 3 and 2 the thrust is reversed at 0.3 strength, at 1 and
                // 0 it applies normally, and at -1 it is multiplied by 2.5 to 1.1. The flame below
                // shows only once the counter is under zero.
                if (engineOffTicks > 0 && engineOffTicks != 1) acceleration.multiply(-0.3);
                engineOffTicks--;

                double angleToTarget = toTarget.angle(tnt.getVelocity()) * (180 / Math.PI);
                // Re-arms the brake-and-boost cycle when the missile heads more than 10 degrees
                // off target, but only once the counter is below -4, at least four ticks after the
                // boost. Resetting to 5 gives four reverse ticks, 5 down to 2, before the next
                // boost.
                if (angleToTarget > 10 && engineOffTicks < -4) engineOffTicks = 5;

                Vector newVelocity = tnt.getVelocity().clone().add(acceleration);
                // The counter is already decremented here, so the 1.8 cap is skipped when it reads
                // 0 or -1, which are the two ticks leading into the boost.
                if (newVelocity.length() > 1.8 && engineOffTicks != -1 && engineOffTicks != 0)
                    newVelocity.normalize().multiply(1.8);

                // Checked after the new velocity is computed but before it is applied, so a
                // grounded missile detonates without a final push.
                if (tnt.isOnGround()) {
                    tnt.setFuseTicks(0);
                    this.cancel();
                    return;
                }

                tnt.getWorld().spawnParticle(Particle.SMOKE, tnt.getLocation(), 2, 0.1, 0.1, 0.1, 0.01);
                if (engineOffTicks < 0)
                    tnt.getWorld().spawnParticle(Particle.FLAME, tnt.getLocation(), 1, 0.05, 0.05, 0.05, 0.01);

                tnt.setVelocity(newVelocity);
            }
        }.runTaskTimer(FastSurvival.getPlugin(), 1, 1);
    }

    // =========================================================================================
    // Sobrecarga de createHomingTNT con velocidad de lanzamiento hacia ARRIBA
    // =========================================================================================

    /**
     * Versión de createHomingTNT con velocidad inicial hacia arriba. El misil
     * sale disparado hacia lo alto y luego gira hacia el jugador.
     *
     * @param initialUpwardVelocity Velocidad inicial hacia arriba
     */
    public static void createHomingTNT(Location spawnLoc, LivingEntity target, float yield, double initialUpwardVelocity) {
        createHomingTNT(spawnLoc, target, yield, initialUpwardVelocity, true);
    }

    public static void createHomingTNT(Location spawnLoc, LivingEntity target, float yield, double initialUpwardVelocity, boolean lowTerrainDamage) {
        if (!validLaunch(spawnLoc, target, null, null)) return;
        spawnLoc.getWorld().spawnParticle(Particle.EXPLOSION, spawnLoc, 3, 0.5, 0.5, 0.5, 0);
        spawnLoc.getWorld().spawnParticle(Particle.SMOKE, spawnLoc, 10, 0.3, 0.3, 0.3, 0.1);
        spawnLoc.getWorld().playSound(spawnLoc, Sound.ENTITY_TNT_PRIMED, 1f, 0.8f);

        TNTPrimed tnt = (TNTPrimed) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.TNT);
        // With lowTerrainDamage the entity's own yield drops to 0.5. The real damage is computed
        // by hand below from the original yield.
        tnt.setYield(lowTerrainDamage ? 0.5f : yield);
        tnt.setVelocity(new Vector(0, initialUpwardVelocity, 0));
        tnt.setGravity(false); // controlado manualmente en el runnable
        tnt.setFuseTicks(100);

        new BukkitRunnable() {
            // Fase de lanzamiento hacia arriba: los primeros ticks subimos con la velocidad inicial
            int engineOffTicks = (int) (initialUpwardVelocity * 8); // cuántos ticks "sin propulsión" al inicio

            @Override
            public void run() {
                if (tnt.isDead() || !tnt.isValid() || !validLaunch(tnt.getLocation(), target, null, null)) {
                    this.cancel();
                    return;
                }

                Location targetLoc = target.getEyeLocation();
                Vector toTarget = Utils.CrearVector(tnt.getLocation(), targetLoc);

                if (toTarget.length() < 1.4) {
                    Location explosionLoc = tnt.getLocation();
                    tnt.remove();
                    if (lowTerrainDamage) {
                        // Power 0 with no fire and no block breaking plays the blast without
                        // touching blocks.
                        explosionLoc.getWorld().createExplosion(explosionLoc, 0f, false, false);
                        explosionLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, explosionLoc, 1, 0, 0, 0, 0);
                        explosionLoc.getWorld().playSound(explosionLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 1f);
                        // Falloff is linear. With yield 4 the radius is 10 and the maximum damage
                        // 24, so an entity 5 blocks away takes 12 and one at 10 or more takes
                        // none.
                        double damageRadius = yield * 2.5;
                        double maxDamage = yield * 6f;
                        // The search box is a cube, and the distance check below trims it to a
                        // sphere.
                        for (Entity entity : explosionLoc.getWorld().getNearbyEntities(explosionLoc, damageRadius, damageRadius, damageRadius)) {
                            if (!(entity instanceof LivingEntity)) continue;
                            if (entity.equals(tnt.getSource())) continue;
                            LivingEntity living = (LivingEntity) entity;
                            double distance = living.getLocation().distance(explosionLoc);
                            if (distance >= damageRadius) continue;
                            double damage = maxDamage * (1.0 - (distance / damageRadius));
                            living.damage(damage);
                            Vector knockback = living.getLocation().toVector().subtract(explosionLoc.toVector()).normalize().multiply(0.8);
                            // The push away from the blast is 0.8 horizontally, and the vertical
                            // part is then fixed at 0.4 whatever the height difference.
                            knockback.setY(0.4);
                            living.setVelocity(living.getVelocity().add(knockback));
                        }
                    } else {
                        tnt.setFuseTicks(0);
                    }
                    this.cancel();
                    return;
                }

                if (toTarget.length() > 8.0) {
                    toTarget = Utils.CrearVector(tnt.getLocation(), targetLoc.clone().add(targetLoc.getDirection()).add(0, -0.5, 0));
                }

                // Gravedad según bloques debajo (igual que el misil original)
                double gravity = -0.0;
                if (!passableLoaded(tnt.getLocation().clone().add(0, -4, 0))) gravity = 0.035;
                if (toTarget.length() > 1.4 && !passableLoaded(tnt.getLocation().clone().add(0, -2, 0)))
                    gravity = 0.18;

                Vector currentVelocity = tnt.getVelocity();

                // Durante los primeros ticks, ignora el homing y deja que gravedad actúe (misil sube)
                // Después aplica fuerza hacia el objetivo
                Vector newVelocity;
                // Coasting lasts (int)(initialUpwardVelocity * 8) ticks, so 1.5 gives 12. During
                // coasting only the lift is added and no speed cap applies.
                if (engineOffTicks > 0) {
                    engineOffTicks--;
                    // Solo gravedad actúa, la velocidad ascendente inicial se preserva
                    newVelocity = currentVelocity.clone().add(new Vector(0, gravity, 0));
                } else {
                    // Misil completamente activado: homing hacia el objetivo
                    double homingStrength = 0.09;
                    // Homing adds only 0.09 per tick toward the target, so turns are gradual.
                    newVelocity = currentVelocity.clone()
                            .add(toTarget.normalize().multiply(homingStrength))
                            .add(new Vector(0, gravity, 0));

                    double maxSpeed = 0.7; // más lento que el misil normal
                    if (newVelocity.length() > maxSpeed) {
                        newVelocity = newVelocity.normalize().multiply(maxSpeed);
                    }
                }

                // Outside the -64 to 319 height band the missile is removed without exploding.
                if (tnt.getLocation().getY() > 319 || tnt.getLocation().getY() < -64) {
                    tnt.remove();
                    this.cancel();
                    return;
                }

                tnt.getWorld().spawnParticle(Particle.SMOKE, tnt.getLocation(), 2, 0.1, 0.1, 0.1, 0.01);
                if (engineOffTicks <= 0)
                    tnt.getWorld().spawnParticle(Particle.FLAME, tnt.getLocation(), 1, 0.05, 0.05, 0.05, 0.01);

                tnt.setVelocity(newVelocity);
            }
        }.runTaskTimer(FastSurvival.getPlugin(), 1, 1);
    }

    // =========================================================================================
    // == ANDANADA DE TNT ==
    // =========================================================================================

    /**
     * Lanza una andanada de múltiples bloques de TNT desde alrededor del mismo
     * punto contra el jugador.
     *
     * @param center Punto de partida del bombardeo.
     * @param target Jugador a destruir.
     * @param count Cantidad de bloques de TNT.
     * @param yield Explosión independiente que causará cada misil.
     */
    public static void throwTNTBarrage(Location center, LivingEntity target, int count, float yield) {
        throwTNTBarrage(center, target, count, yield, null);
    }

    public static void throwTNTBarrage(Location center, LivingEntity target, int count, float yield, LivingEntity owner) {
        BossArenaAccess.OwnerToken token = owner == null ? null : BossArenaAccess.capture(owner);
        if (!validLaunch(center, target, owner, token)) return;

        // Efecto sonoro inicial como de cañón
        center.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, center.clone().add(0, 2, 0), 5, 1, 1, 1, 0);
        center.getWorld().playSound(center, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 2f, 0.6f);

        // Lanzamos misiles con pequeños intervalos para que se vea mejor
        for (int i = 0; i < count; i++) {
            // Shot i fires i * 5 ticks later, so a count of 4 fires at ticks 0, 5, 10 and 15. Each
            // shot revalidates and is dropped on its own if the check fails.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Nacen alrededor del centro con un desplazamiento aleatorio
                    Location spawnLoc = center.clone().add(Utils.NombreEntre(-2, 2), Utils.NombreEntre(1, 3), Utils.NombreEntre(-2, 2));
                    if (!validLaunch(spawnLoc, target, owner, token)) return;
                    createHomingTNT(spawnLoc, target, yield, owner);
                }
            }.runTaskLater(FastSurvival.getPlugin(), i * 5L); // 5 ticks de diferencia cada lanzamiento
        }
    }

    // =========================================================================================
    // == VERSIÓN ALTERNATIVA: andanada desde una ubicación dada ==
    // =========================================================================================
    public static void throwTNTBarrageFromLocation(Location spawnBase, LivingEntity target, int count, float yield) {
        if (!validLaunch(spawnBase, target, null, null)) return;
        spawnBase.getWorld().spawnParticle(Particle.PORTAL, spawnBase, 30, 3, 3, 3, 0.5);
        spawnBase.getWorld().playSound(spawnBase, Sound.ENTITY_ENDER_DRAGON_GROWL, 2f, 0.8f);

        for (int i = 0; i < count; i++) {
            final int index = i;
            new BukkitRunnable() {
                @Override
                public void run() {
                    Location spawnLoc = spawnBase.clone().add(Utils.NombreEntre(-3, 3), Utils.NombreEntre(-1, 1), Utils.NombreEntre(-3, 3));
                    if (!validLaunch(spawnLoc, target, null, null)) return;
                    spawnLoc.getWorld().spawnParticle(Particle.FLAME, spawnLoc, 20, 0.5, 0.5, 0.5, 0.1);
                    // This overload passes no owner, so these missiles never report arena damage.
                    createHomingTNT(spawnLoc, target, yield);
                }
            }.runTaskLater(FastSurvival.getPlugin(), i * 5L);
        }
    }

    // =========================================================================================
    // == ARCO DE MISILES GUIADOS ==
    // =========================================================================================
    /**
     * Disparo de hasta 7 misiles GUIADOS en un arco abierto alrededor del
     * jefe. Cada TNT se coloca en un bloque comprobado y después sigue su
     * trayectoria guiada hacia el jugador, de uno en uno.
     *
     * @param center Ubicación del jefe.
     * @param shooter El jefe disparador.
     * @param target Objetivo al que perseguirán los misiles.
     * @param yield Nivel de explosión.
     */
    public static void launchSkyExplosiveTNT(Location center, LivingEntity shooter, LivingEntity target, float yield) {
        BossArenaAccess.OwnerToken ownerToken = BossArenaAccess.capture(shooter);
        if (!validLaunch(center, target, shooter, ownerToken)) return;
        center.getWorld().playSound(center, Sound.BLOCK_PISTON_EXTEND, 1f, 1.1f);

        final double toRadians = Math.PI / 180;
        final float radius = 6.5f;
        final Vector direction = shooter.getLocation().getDirection();

        // 1. Calculamos el ancho y altura del arco delante del jefe
        final Vector widthV = direction.getCrossProduct(new Vector(0, 1, 0)).normalize();
        // heightV is perpendicular to both the look direction and widthV, so rotating it around
        // direction traces a circle facing the shooter's view.
        final Vector heightV = widthV.getCrossProduct(direction);
        final int tntNum = 7;
        final List<Location> tntLocs = new ArrayList<>();
        final double lowerAngle = 120D;

        // 2. Colocamos los bloques de TNT en las posiciones válidas del arco
        for (int i = 0; i < tntNum; i++) {
            // Angles start at -60 degrees and step by 240/7, about 34.3, so the seven points run
            // from -60 to about 145.7 degrees around the look axis at radius 6.5.
            Location spawnPoint = heightV.clone()
                    .multiply(radius)
                    .rotateAroundAxis(direction, (i * (360D - lowerAngle) / tntNum - lowerAngle / 2) * toRadians)
                    .toLocation(center.getWorld());

            Location spawnLoc = spawnPoint.clone().add(center);
            Block b = BossArenaAccess.block(spawnLoc);

            // Solo colocamos TNT si el bloque está vacío y el de debajo es atravesable
            if (b != null && BossArenaAccess.loaded(spawnLoc.clone().add(0, -1, 0))
                    && b.isEmpty() && b.getRelative(BlockFace.DOWN).isPassable()) {
                // Spots that fail the check are left out, so fewer than seven missiles may fire.
                // The placed blocks are real TNT, which clearTnts removes if the volley is
                // abandoned.
                tntLocs.add(spawnLoc);
                b.setType(Material.TNT);
            }
        }

        // Los desordenamos para que salgan aleatoriamente
        Collections.shuffle(tntLocs);

        // One timer drives the whole volley, spawning each missile only after the previous one is
        // gone.
        new BukkitRunnable() {
            TNTPrimed activeTnt;
            int tntIndex = -1;

            // Shared by every missile in the volley and never reset between them, so only the
            // first starts in the brake phase unless the angle rule re-arms it.
            int engineOffTicks = 3;

            // Función para limpiar si hay que cancelar el evento
            public void clearTnts() {
                // Only blocks still holding TNT are cleared, so spots already fired or changed are
                // left alone.
                tntLocs.forEach(l -> {
                    Block block = BossArenaAccess.block(l);
                    if (block != null && block.getType() == Material.TNT) block.setType(Material.AIR);
                });
            }

            @Override
            public void run() {
                if (!validLaunch(center, target, shooter, ownerToken)) {
                    clearTnts();
                    this.cancel();
                    return;
                }

                // 3. Gestión secuencial de los TNT de uno en uno
                if (activeTnt == null) {
                    tntIndex++;
                    if (tntIndex >= tntLocs.size()) {
                        // Fin de los disparos, cancelamos la tarea interna
                        this.cancel();
                        return;
                    }

                    // Spawneamos el siguiente TNT del arco
                    Location loc = tntLocs.get(tntIndex);
                    Block block = BossArenaAccess.block(loc);
                    // The index has already advanced, so a spot whose block is no longer TNT is
                    // skipped and the next one is tried on the following tick.
                    if (block == null || block.getType() != Material.TNT) return; // Protección extra por si el bloque ya no es TNT

                    block.setType(Material.AIR); // Quitamos el bloque de TNT colocado

                    activeTnt = (TNTPrimed) center.getWorld().spawnEntity(loc, EntityType.TNT);

                    activeTnt.setYield(yield);
                    // Velocidad inicial suave hacia arriba
                    activeTnt.setVelocity(new Vector(0, 0.6, 0));
                    // Le quitamos la gravedad base para que la controle el propio runnable
                    activeTnt.setGravity(false);

                } else {
                    // El TNT anterior ya explotó: liberamos el hueco para el siguiente
                    if (activeTnt.isDead()) {
                        // Freeing the slot makes the next missile spawn on the following tick, so
                        // the missiles fly strictly one after another.
                        activeTnt = null;
                        return;
                    }

                    // 4. Control de trayectoria y colisión del TNT actual
                    if (!activeTnt.isValid() || !validLaunch(activeTnt.getLocation(), target, shooter, ownerToken)) {
                        clearTnts();
                        this.cancel();
                        return;
                    }

                    Location location = target.getEyeLocation();
                    Vector toPlayer = Utils.CrearVector(activeTnt.getLocation(), location);

                    if (toPlayer.length() > 8) {
                        toPlayer = Utils.CrearVector(activeTnt.getLocation(), location.clone().add(location.getDirection()).add(0, -0.5, 0));
                    }

                    if (toPlayer.length() < 1.4) {
                        // Zeroing the fuse does not stop the steering. The loop keeps running
                        // until the entity is dead.
                        activeTnt.setFuseTicks(0); // Explosión inminente al acercarse al jugador
                    }

                    double gravity = -0.0D;

                    // Misma física de gravedad que createHomingTNT para evitar choques con el suelo
                    if (!passableLoaded(activeTnt.getLocation().clone().add(0, -4D, 0))) gravity = 0.035D;
                    if (toPlayer.length() > 1.4 && !passableLoaded(activeTnt.getLocation().clone().add(0, -2D, 0))) gravity = 0.18D;

                    Vector acceleration = toPlayer.clone().add(new Vector(0, gravity, 0)).normalize().multiply(0.44);

                    if (engineOffTicks == -1) acceleration.multiply(2.5);
                    if (engineOffTicks > 0 && engineOffTicks != 1) acceleration.multiply(-0.3);
                    engineOffTicks--;

                    // Dividing by toRadians turns the angle into degrees, matching the 10-degree
                    // rule in createHomingTNT.
                    if (toPlayer.angle(activeTnt.getVelocity()) / toRadians > 10 && engineOffTicks < -4) engineOffTicks = 5;

                    Vector newVelocity = activeTnt.getVelocity().clone().add(acceleration);
                    if (newVelocity.length() > 1.8 && engineOffTicks != -1 && engineOffTicks != 0)
                        newVelocity.normalize().multiply(1.8);

                    // Explota al impactar tierra
                    if (activeTnt.isOnGround()) {
                        activeTnt.setFuseTicks(0);
                    }

                    activeTnt.setVelocity(newVelocity);

                    if (activeTnt.isDead()) activeTnt = null; // Liberar para spawnear el siguiente de la lista

                    if (target.isDead()) {
                        clearTnts();
                        this.cancel();
                    }
                }
            }
        }.runTaskTimer(FastSurvival.getPlugin(), 1, 1);
    }
}
