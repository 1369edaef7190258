// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): a mob or player.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
