/*
 * Gives each entity a surface temperature in kelvin for the thermal image. kelvin samples air at
 * the entity's mid-height from the frame's environment, adds solar warming and night cooling to
 * form an ambient value, and takes a per-type value from base. A burning entity is then raised to
 * at least 700 K, so fire overrides cold types such as the snow golem.
 */
package ru.rennonor.vistathermal.client.thermal;

import java.util.Set;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.WitherSkull;

/**
 * Default surface temperatures for entities, in kelvin. Burning entities are
 * at least 700 K; special cases cover hot mobs, cold-blooded animals, undead
 * and projectiles.
 */
final class ThermalEntities {

    private ThermalEntities() {}

    /**
     * Living types here read air plus 1 K, but undead and aquatic tags are tested first and win
     * for a type that also carries them.
     */
    private static final Set<EntityType<?>> COLD_BLOODED = Set.of(
            EntityType.FROG, EntityType.TADPOLE, EntityType.TURTLE, EntityType.AXOLOTL,
            EntityType.SILVERFISH, EntityType.ENDERMITE, EntityType.SPIDER,
            EntityType.CAVE_SPIDER, EntityType.BEE, EntityType.SLIME, EntityType.SHULKER,
            EntityType.CREEPER, EntityType.ALLAY, EntityType.VEX, EntityType.SNIFFER);

    static float kelvin(Entity e, ThermalFrame f) {
        ThermalEnvironment env = f.env;
        float ta = env.airAt(e.getY() + e.getBbHeight() * 0.5);
        // For example, air 290 K with solarLoad 0.5 and nightLoad 0 gives ambient 293 K.
        float ambient = ta + env.solarLoad * 6f - env.nightLoad * 2f;
        float t = base(e, ta, ambient);
        if (e.isOnFire()) t = Math.max(t, 700f);
        return t;
    }

    /**
     * The first match wins, so exact types come before broad classes. The three fireball kinds are
     * tested before AbstractHurtingProjectile, which would otherwise catch them at ambient.
     */
    private static float base(Entity e, float ta, float ambient) {
        EntityType<?> type = e.getType();
        if (type == EntityType.BLAZE) return 800f;
        if (type == EntityType.MAGMA_CUBE) return 900f;
        if (type == EntityType.STRIDER) return 320f;
        if (type == EntityType.ENDER_DRAGON) return 306f;
        if (type == EntityType.END_CRYSTAL) return 285f;
        // Never warmer than 265 K, but air colder than that passes through.
        if (type == EntityType.SNOW_GOLEM) return Math.min(ta, 265f);
        if (type == EntityType.BREEZE || type == EntityType.ENDERMAN) return ta - 4f;
        if (type == EntityType.IRON_GOLEM) return ambient;
        if (e instanceof LivingEntity) {
            if (type.is(EntityTypeTags.UNDEAD)) return ambient; // no metabolism
            if (type.is(EntityTypeTags.AQUATIC)) return ta - 1f;
            if (COLD_BLOODED.contains(type)) return ta + 1f;
            if (e instanceof Player) return 306f;
            return 309f;
        }
        if (e instanceof Fireball || e instanceof DragonFireball || e instanceof WitherSkull) return 900f;
        if (e instanceof AbstractHurtingProjectile) return ambient;
        if (e instanceof Projectile) {
            // Vanilla projectiles sit at ambient; modded ones are treated as hot.
            boolean minecraftOwned = "minecraft".equals(EntityType.getKey(type).getNamespace());
            // Only the namespace of the type's registry key decides this.
            return minecraftOwned ? ambient : 450f;
        }
        return ambient;
    }
}
