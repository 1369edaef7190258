// Stand-in for Minecraft's CampfireBlock (net.minecraft.world.level.block): a block with the LIT property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /**
     * Only LIT is built in; Minecraft's campfire has three more properties.
     */
    public CampfireBlock(Property<?>... more) {
        super(withLit(more));
    }

    private static Property<?>[] withLit(Property<?>[] more) {
        Property<?>[] all = new Property<?>[more.length + 1];
        all[0] = LIT;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }
}
