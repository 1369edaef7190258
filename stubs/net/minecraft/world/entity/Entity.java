// Stand-in for Minecraft's Entity (net.minecraft.world.entity): type, level, position and size as plain settable values;
// never moving or burning.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = IDS.incrementAndGet();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    /**
     * Every entity starts 1.8 high whatever its type, whereas Minecraft takes the size from the
     * type's dimensions.
     */
    private float bbHeight = 1.8F;
    private boolean onFire;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public float getBbHeight() { return bbHeight; }

    /**
     * The width is dropped and only the height is stored.
     */
    public void setSize(float width, float height) {
        this.bbHeight = height;
    }

    public boolean isOnFire() { return onFire; }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
}
