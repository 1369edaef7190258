// Stand-in for Sable's read-only integer (block, inclusive) bounding box.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3ic(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
