// Stand-in for Minecraft's DragonFireball (net.minecraft.world.entity.projectile): only its type matters to the mod.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<?> type, Level level) {
        super(type, level);
    }
}
