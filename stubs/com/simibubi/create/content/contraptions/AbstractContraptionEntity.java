// Stand-in for Create's contraption entity (com.simibubi.create.content.contraptions): its contraption and local <-> world maths (turn by yaw about the entity position).
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public abstract class AbstractContraptionEntity extends Entity {
    private final Contraption contraption;
    /** Degrees about +Y; the host turns the contraption through it. */
    public float yaw;

    protected AbstractContraptionEntity(EntityType<?> type, Level level, Contraption contraption) {
        super(type, level);
        this.contraption = contraption;
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** No interpolation here: partialTicks is ignored and the current pose is used. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        Vector3d v = new Vector3d(local.x, local.y, local.z).rotateY(Math.toRadians(yaw));
        return new Vec3(v.x, v.y, v.z).add(position());
    }

    public Vec3 toLocalVector(Vec3 global, float partialTicks) {
        Vec3 d = global.subtract(position());
        Vector3d v = new Vector3d(d.x, d.y, d.z).rotateY(-Math.toRadians(yaw));
        return new Vec3(v.x, v.y, v.z);
    }
}
