// Stand-in for Minecraft's Projectile (net.minecraft.world.entity.projectile): a thrown or shot entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    public Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }
}
