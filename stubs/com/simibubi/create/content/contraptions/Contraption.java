// Stand-in for Create's Contraption (com.simibubi.create.content.contraptions): its blocks by contraption-local position.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class Contraption {
    /**
     * Only blocks, unlike Create's, which also holds actors.
     */
    private final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
