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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.thermal.MaterialClass;

class MaterialClassesTest {

    @SafeVarargs
    static Block block(String id, Block b, TagKey<Block>... tags) {
        return tag(BuiltInRegistries.BLOCK.register(ResourceLocation.parse("tc:" + id), b), tags);
    }

    @SafeVarargs
    static Block tag(Block b, TagKey<Block>... tags) {
        for (TagKey<Block> tag : tags) {
            Set<Block> members = Collections.newSetFromMap(new IdentityHashMap<>());
            BuiltInRegistries.BLOCK.getTag(tag).ifPresent(members::addAll);
            members.add(b);
            BuiltInRegistries.BLOCK.bindTag(tag, members.toArray(Block[]::new));
        }
        return b;
    }

    static Block sounding(SoundType sound, MapColor color) {
        Block b = new Block();
        b.soundType = sound;
        b.mapColor = color;
        return b;
    }

    static Block wet(boolean collides) {
        Block b = new Block();
        b.fluid = Fluids.WATER;
        if (!collides) b.collisionShape = Shapes.empty();
        return b;
    }

    static Block lit(int light, boolean collides) {
        Block b = wet(collides);
        b.fluid = Fluids.EMPTY;
        b.lightEmission = light;
        return b;
    }

    static MaterialClass classOf(Block b) {
        return MaterialClass.values()[MaterialClasses.classOf(b.defaultBlockState())];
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
        ThermalData.reload(MaterialClasses::onRegisterReloadListeners, "{blocks:["
                + "{class:'metal',blocks:['tc:air_like','tc:listed_ice']},{class:'lava',blocks:['#Not A Tag','#tc:hot']},"
                + "{class:'soil',blocks:['tc:tagged']},{class:'no_such_class',blocks:['tc:plain']}]}");
        assertEquals(NONE, classOf(air));
        assertEquals(METAL, classOf(listedIce));
        assertEquals(LAVA, classOf(hot), "the first rule wins");
        assertEquals(STONE, classOf(plain));

        assertEquals(WATER, classOf(block("water", new LiquidBlock(Fluids.FLOWING_WATER))));
        assertEquals(LAVA, classOf(block("lava", new LiquidBlock(Fluids.LAVA))));
        assertEquals(WATER, classOf(block("seagrass", wet(false), BlockTags.LEAVES)));
        assertEquals(WOOD, classOf(block("wet_fence", wet(true), BlockTags.WOODEN_FENCES)));
        assertEquals(ICE, classOf(block("ice_glass", new Block(), Tags.Blocks.GLASS_BLOCKS, BlockTags.ICE, BlockTags.SNOW)));
        assertEquals(GLASS, classOf(block("pane", new Block(), Tags.Blocks.GLASS_PANES, BlockTags.FIRE)));
        Block campfire = block("campfire", new CampfireBlock(), BlockTags.CAMPFIRES, BlockTags.SOUL_FIRE_BASE_BLOCKS);
        assertEquals(LAVA, MaterialClass.values()[MaterialClasses.classOf(campfire.defaultBlockState().setValue(CampfireBlock.LIT, true))]);
        assertEquals(WOOD, MaterialClass.values()[MaterialClasses.classOf(campfire.defaultBlockState().setValue(CampfireBlock.LIT, false))]);
        assertEquals(SOUL, classOf(block("soul_base", lit(12, true), BlockTags.SOUL_FIRE_BASE_BLOCKS)));
        assertEquals(EMITTER, classOf(block("glow_leaves", lit(10, true), BlockTags.LEAVES)));
        assertEquals(WOOD, classOf(block("metal_log", sounding(SoundType.METAL, MapColor.METAL), BlockTags.LOGS)));
        assertEquals(METAL, classOf(block("copper_planks", sounding(SoundType.METAL, MapColor.WOOD))));
        assertEquals(GLASS, classOf(block("glassy", sounding(SoundType.GLASS, MapColor.PLANT))));
        assertEquals(SOIL, classOf(block("gravel", sounding(SoundType.GRAVEL, MapColor.SNOW))));
        assertEquals(VEGETATION, classOf(block("mossy", sounding(SoundType.STONE, MapColor.PLANT))));
        assertEquals(LAVA, classOf(block("embers", sounding(SoundType.STONE, MapColor.FIRE))));
    }

    @Test
    void thinPlantsLeaveTheBlockVolumeAndTagPacketsReclassify() {
        Block leaves = block("dim_leaves", lit(9, false), BlockTags.LEAVES);
        Block hedge = block("hedge", lit(0, true), BlockTags.LEAVES);
        Block cane = block("cane", new SugarCaneBlock(), BlockTags.CROPS);
        cane.collisionShape = Shapes.empty();
        assertEquals(VEGETATION, classOf(leaves));
        assertEquals(0, MaterialClasses.volumeClassOf(leaves.defaultBlockState()));
        assertEquals(VEGETATION.ordinal(), MaterialClasses.volumeClassOf(hedge.defaultBlockState()));
        assertEquals(VEGETATION.ordinal(), MaterialClasses.volumeClassOf(cane.defaultBlockState()));

        Block late = block("late", new Block());
        assertEquals(STONE, classOf(late));
        int generation = MaterialClasses.generation();
        tag(late, BlockTags.SNOW);
        MaterialClasses.onTagsUpdated(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        RenderSystem.replayQueue();
        assertEquals(STONE, classOf(late), "server-side tag loads leave the client's classes");
        MaterialClasses.onTagsUpdated(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        RenderSystem.replayQueue();
        assertEquals(SNOW, classOf(late));
        assertEquals(generation + 1, MaterialClasses.generation());
    }
}
