// Stand-in for Moonlight's TileOrEntityTarget: names a block entity (or an entity) as a network target.
package net.mehvahdjukaar.moonlight.api.misc;

import net.minecraft.world.level.block.entity.BlockEntity;

public record TileOrEntityTarget(Object target) {

    public static TileOrEntityTarget of(BlockEntity tile) {
        return new TileOrEntityTarget(tile);
    }
}
