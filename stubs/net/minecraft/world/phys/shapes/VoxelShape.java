// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): a block shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    @Override
    public boolean equals(Object o) { return o instanceof VoxelShape v && v.boxes.equals(boxes); }

    @Override
    public int hashCode() { return boxes.hashCode(); }
}
