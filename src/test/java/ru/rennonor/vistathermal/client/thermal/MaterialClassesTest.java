/*
 * Checks MaterialClasses.classOf and volumeClassOf on blocks registered under the tc namespace.
 * Each block gets its traits written straight into its fields or added to tags, and material rules
 * come from inline JSON through ThermalData.reload. The cases trace the order of precedence: air,
 * the configured rules, then built-in choices from fluids, tags, light, sound and map colour. They
 * also check that tag updates reclassify only when the cause is a client packet, after the
 * render-thread queue is replayed. The @AfterAll method reloads with a null source so other
 * classes see the shared class table that load gives.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;
import static ru.rennonor.vistathermal.thermal.MaterialClass.*;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.thermal.MaterialClass;

class MaterialClassesTest {

    /** A registered block with traits: sound, map colour, fluid, light level, collision shape or tags. */
    @SuppressWarnings("unchecked")
    static Block block(String id, Block b, Object... traits) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.parse("tc:" + id), b);
        for (Object t : traits) {
            // Traits are told apart by their Java type: an Integer is the light level, and
            // anything left over is taken as a block tag.
            if (t instanceof SoundType s) b.soundType = s;
            else if (t instanceof MapColor c) b.mapColor = c;
            else if (t instanceof Fluid f) b.fluid = f;
            else if (t instanceof Integer light) b.lightEmission = light;
            else if (t instanceof VoxelShape shape) b.collisionShape = shape;
            else tag(b, (TagKey<Block>) t);
        }
        return b;
    }

    /**
     * Binding a tag replaces its members, so the current members are copied in first. The
     * identity-based set keeps blocks apart by instance, and getTag may be empty for a new tag.
     */
    static void tag(Block b, TagKey<Block> tag) {
        Set<Block> members = Collections.newSetFromMap(new IdentityHashMap<>());
        BuiltInRegistries.BLOCK.getTag(tag).ifPresent(members::addAll);
        members.add(b);
        BuiltInRegistries.BLOCK.bindTag(tag, members.toArray(Block[]::new));
    }

    static MaterialClass classOf(Object block) {
        BlockState s = block instanceof Block b ? b.defaultBlockState() : (BlockState) block;
        // MaterialClasses returns an ordinal, turned back into the enum here.
        return MaterialClass.values()[MaterialClasses.classOf(s)];
    }

    @AfterAll
    static void bundled() {
        ThermalData.reload(MaterialClasses::onRegisterReloadListeners, null);
    }

    @Test
    void blocksAreClassifiedByRulesThenFluidsTagsLightSoundsAndColours() {
        Block air = block("air_like", new Block());
        air.isAir = true;
        Block listedIce = block("listed_ice", new Block(), BlockTags.ICE);
        Block hot = block("tagged", new Block(), TagKey.create(Registries.BLOCK, ResourceLocation.parse("tc:hot")));
        Block plain = block("plain", new Block());
        // The lava rule lists an invalid tag string next to #tc:hot, and a rule names a class that
        // does not exist, to show that neither stops the reload.
        ThermalData.reload(MaterialClasses::onRegisterReloadListeners, "{blocks:["
                + "{class:'metal',blocks:['tc:air_like','tc:listed_ice']},{class:'lava',blocks:['#Not A Tag','#tc:hot']},"
                + "{class:'soil',blocks:['tc:tagged']},{class:'no_such_class',blocks:['tc:plain']}]}");
        // An air block stays NONE even though a rule lists it as metal.
        assertEquals(NONE, classOf(air));
        // A rule overrides what the ice tag alone would give.
        assertEquals(METAL, classOf(listedIce));
        assertEquals(LAVA, classOf(hot), "the first rule wins");
        // The rule naming no_such_class is dropped, and the block falls back to STONE.
        assertEquals(STONE, classOf(plain));

        assertEquals(WATER, classOf(block("water", new LiquidBlock(Fluids.FLOWING_WATER))));
        assertEquals(LAVA, classOf(block("lava", new LiquidBlock(Fluids.LAVA))));
        // A block holding water with an empty collision shape is WATER, despite its leaves tag.
        assertEquals(WATER, classOf(block("seagrass", new Block(), Fluids.WATER, Shapes.empty(), BlockTags.LEAVES)));
        // A wooden fence holding water stays WOOD.
        assertEquals(WOOD, classOf(block("wet_fence", new Block(), Fluids.WATER, BlockTags.WOODEN_FENCES)));
        // Ice beats both the glass and the snow tags on the same block.
        assertEquals(ICE, classOf(block("ice_glass", new Block(), Tags.Blocks.GLASS_BLOCKS, BlockTags.ICE, BlockTags.SNOW)));
        assertEquals(GLASS, classOf(block("pane", new Block(), Tags.Blocks.GLASS_PANES, BlockTags.FIRE)));
        Block campfire = block("campfire", new CampfireBlock(), BlockTags.CAMPFIRES, BlockTags.SOUL_FIRE_BASE_BLOCKS);
        // A lit campfire is LAVA and an unlit one is WOOD, even though it carries the soul fire
        // base tag.
        assertEquals(LAVA, classOf(campfire.defaultBlockState().setValue(CampfireBlock.LIT, true)));
        assertEquals(WOOD, classOf(campfire.defaultBlockState().setValue(CampfireBlock.LIT, false)));
        // Light 12 on a soul fire base gives SOUL, and light 10 on leaves gives EMITTER.
        assertEquals(SOUL, classOf(block("soul_base", new Block(), 12, BlockTags.SOUL_FIRE_BASE_BLOCKS)));
        assertEquals(EMITTER, classOf(block("glow_leaves", new Block(), 10, BlockTags.LEAVES)));
        // The logs tag beats metal sound and colour.
        assertEquals(WOOD, classOf(block("metal_log", new Block(), SoundType.METAL, MapColor.METAL, BlockTags.LOGS)));
        // Sound wins over map colour here: metal sound with a wood colour is METAL, glass sound
        // with a plant colour is GLASS, and gravel sound with a snow colour is SOIL.
        assertEquals(METAL, classOf(block("copper_planks", new Block(), SoundType.METAL, MapColor.WOOD)));
        assertEquals(GLASS, classOf(block("glassy", new Block(), SoundType.GLASS, MapColor.PLANT)));
        assertEquals(SOIL, classOf(block("gravel", new Block(), SoundType.GRAVEL, MapColor.SNOW)));
        // With nothing else to go on, a plant colour gives VEGETATION and a fire colour gives
        // LAVA.
        assertEquals(VEGETATION, classOf(block("mossy", new Block(), MapColor.PLANT)));
        assertEquals(LAVA, classOf(block("embers", new Block(), MapColor.FIRE)));
    }

    @Test
    void thinPlantsLeaveTheBlockVolumeAndTagPacketsReclassify() {
        // Light 9 is too little for EMITTER, unlike the 10 above.
        Block leaves = block("dim_leaves", new Block(), 9, Shapes.empty(), BlockTags.LEAVES);
        assertEquals(VEGETATION, classOf(leaves));
        // These thin leaves with an empty collision shape count as nothing in the block volume (0)
        // while staying VEGETATION in classOf.
        assertEquals(0, MaterialClasses.volumeClassOf(leaves.defaultBlockState()));
        // Full-shaped leaves, and a sugar cane block even with an empty shape, keep VEGETATION in
        // the volume.
        for (Block kept : new Block[] {block("hedge", new Block(), BlockTags.LEAVES),
                block("cane", new SugarCaneBlock(), Shapes.empty(), BlockTags.CROPS)}) {
            assertEquals(VEGETATION.ordinal(), MaterialClasses.volumeClassOf(kept.defaultBlockState()));
        }

        Block late = block("late", new Block());
        assertEquals(STONE, classOf(late));
        int generation = MaterialClasses.generation();
        // Adding a tag alone does not reclassify a block that has already been classified; an
        // update event is needed.
        tag(late, BlockTags.SNOW);
        MaterialClasses.onTagsUpdated(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        // replayQueue runs the work the update queued for the render thread before the assertions
        // read the result.
        RenderSystem.replayQueue();
        assertEquals(STONE, classOf(late), "server-side tag loads leave the client's classes");
        MaterialClasses.onTagsUpdated(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        RenderSystem.replayQueue();
        assertEquals(SNOW, classOf(late));
        // The generation rises once in total, so only the client-packet update counted.
        assertEquals(generation + 1, MaterialClasses.generation());
    }
}
