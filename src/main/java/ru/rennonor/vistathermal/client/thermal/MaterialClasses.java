package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.thermal.MaterialClass;
import ru.rennonor.vistathermal.thermal.MaterialConfig;

/**
 * Heat character of surfaces. Each block state maps to a material class, and a
 * two-row RGBA32F texture carries each class's parameters for the shaders.
 * Classes and block rules come from thermal/materials.json; blocks without a
 * rule are classified by fluids, tags, sound types and map colors.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "vista_thermal_camera")
public final class MaterialClasses {
    private MaterialClasses() {
    }

    /** Texture unit the class table is bound to. */
    public static final int TABLE_UNIT = 13;

    /** Live config, replaced on resource reload. */
    private static volatile MaterialConfig config = MaterialConfig.empty();
    /** Block-state id -> low nybble class ordinal, bit 4 = plant-thin. */
    private static byte[] byState = new byte[0];
    private static int generation;
    private static int texture = -1;
    private static boolean textureDirty = true;

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) MaterialClasses::load);
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Tags received from the server can change tag-based classes.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
            // Only server tag packets invalidate here; resource reloads already invalidate through
            // load.
            invalidate();
        }
    }

    private static void load(ResourceManager manager) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal/materials.json");
        MaterialConfig cfg = MaterialConfig.empty();
        Optional<Resource> res = manager.getResource(file);
        if (res.isPresent()) {
            try (Reader reader = res.get().openAsReader()) {
                cfg = MaterialConfig.parse(reader);
            } catch (Exception e) {
                // An invalid file is dropped as a whole; the empty config is used.
                CameraMod.LOG.error("[vista_thermal_camera] Invalid {}; built-in material defaults are used", file, e);
            }
        }
        // Published before invalidation so the rebuilt cache classifies with the new rules.
        config = cfg;
        // The GPU table is re-uploaded lazily on the next bind.
        textureDirty = true;
        invalidate();
    }

    /** Wholesale cache drop: per-state entries are recomputed lazily. */
    private static void invalidate() {
        // Runs on the render thread, where the cache is read.
        RenderSystem.recordRenderCall(() -> {
            // Replacing the array rather than clearing it lets cached() regrow it at the current
            // registry size.
            byState = new byte[0];
            // Dependents compare against this counter to see that their class data is stale.
            generation++;
            BlockClassVolume.rebuildAll();
        });
    }

    /** Bumped on each invalidation so dependents know to rebuild. */
    static int generation() {
        return generation;
    }

    /** Active config. */
    public static MaterialConfig config() {
        return config;
    }

    /** Memoized material class. */
    static int classOf(BlockState state) {
        return cached(state) & 0xF;
    }

    /**
     * The class as the block-classes volume carries it: vegetation without a
     * collision shape reads as class 0; sugar cane, growing plants and
     * collidable vegetation keep their class.
     */
    static int volumeClassOf(BlockState state) {
        int c = cached(state);
        return (c & 0x10) != 0 ? 0 : c & 0xF;
    }

    /**
     * Packs class ordinal and plant-thin flag into one byte; -1 marks an entry not yet classified,
     * so class ordinals must stay below 16.
     */
    private static int cached(BlockState state) {
        int id = Block.getId(state);
        if (id < 0) {
            return 0;
        }
        // The table grows on demand; ids past the registry size still get a slot so a
        // late-registered state never indexes out of bounds.
        if (id >= byState.length) {
            // Grow the table to cover the id; new entries are unclassified.
            int size = Math.max(Block.BLOCK_STATE_REGISTRY.size(), id + 1);
            byte[] grown = Arrays.copyOf(byState, size);
            // Copied entries keep their classes; only the new tail is set to -1 so it is
            // classified on first lookup.
            Arrays.fill(grown, byState.length, size, (byte) -1);
            byState = grown;
        }
        byte c = byState[id];
        if (c < 0) {
            MaterialClass cls = classify(state);
            boolean plant = false;
            // Sugar cane and growing plants keep their vegetation class in the volume even without
            // a collision shape.
            if (cls == MaterialClass.VEGETATION
                    && !(state.getBlock() instanceof SugarCaneBlock)
                    && !(state.getBlock() instanceof GrowingPlantBlock)) {
                // Vegetation with no collision shape counts as plant-thin.
                try {
                    plant = state.getCollisionShape(
                            EmptyBlockGetter.INSTANCE,
                            BlockPos.ZERO).isEmpty();
                } catch (Throwable ignored) {
                    // Shape not available: not plant-thin.
                }
            }
            // Example: VEGETATION with ordinal 3 and no collision shape packs to 0x13; classOf
            // reads 3, volumeClassOf reads 0.
            c = (byte) (cls.ordinal() | (plant ? 0x10 : 0));
            byState[id] = c;
        }
        return c;
    }

    static MaterialConfig.ClassParams params(int classIndex) {
        return config.classes[classIndex];
    }

    private static final Set<SoundType> METAL_SOUNDS = Set.of(
            SoundType.METAL, SoundType.COPPER, SoundType.NETHERITE_BLOCK, SoundType.ANVIL,
            SoundType.CHAIN, SoundType.LANTERN, SoundType.COPPER_BULB, SoundType.COPPER_GRATE,
            SoundType.HEAVY_CORE, SoundType.VAULT, SoundType.TRIAL_SPAWNER);
    private static final Set<SoundType> WOOD_SOUNDS = Set.of(
            SoundType.WOOD, SoundType.BAMBOO_WOOD, SoundType.NETHER_WOOD, SoundType.CHERRY_WOOD,
            SoundType.STEM, SoundType.SCAFFOLDING, SoundType.LADDER);
    private static final Set<SoundType> PLANT_SOUNDS = Set.of(
            SoundType.GRASS, SoundType.CROP, SoundType.HARD_CROP, SoundType.VINE,
            SoundType.SWEET_BERRY_BUSH, SoundType.WET_GRASS, SoundType.AZALEA, SoundType.AZALEA_LEAVES,
            SoundType.FLOWERING_AZALEA, SoundType.MOSS, SoundType.MOSS_CARPET, SoundType.BIG_DRIPLEAF,
            SoundType.SMALL_DRIPLEAF, SoundType.HANGING_ROOTS, SoundType.CAVE_VINES,
            SoundType.SPORE_BLOSSOM, SoundType.NETHER_SPROUTS, SoundType.ROOTS, SoundType.FUNGUS,
            SoundType.WEEPING_VINES, SoundType.TWISTING_VINES, SoundType.CHERRY_LEAVES,
            SoundType.PINK_PETALS, SoundType.LILY_PAD, SoundType.BAMBOO, SoundType.BAMBOO_SAPLING,
            SoundType.NETHER_WART, SoundType.GLOW_LICHEN, SoundType.SHROOMLIGHT);
    private static final Set<SoundType> SOIL_SOUNDS = Set.of(
            SoundType.GRAVEL, SoundType.ROOTED_DIRT, SoundType.MUD, SoundType.MUDDY_MANGROVE_ROOTS,
            SoundType.PACKED_MUD, SoundType.SUSPICIOUS_GRAVEL);

    /**
     * Order: air, config rules, liquid blocks, water-logged blocks without a
     * collision shape, ice and snow tags, glass tags, fire and campfires, soul
     * fire base blocks, bright emitters, vegetation/wood/wool/sand/dirt tags,
     * sound types, map colors, then stone.
     */
    private static MaterialClass classify(BlockState state) {
        // Air is checked first so no config rule can give it a class.
        if (state.isAir()) {
            return MaterialClass.NONE;
        }
        // Config rules override every built-in heuristic below.
        MaterialClass listed = listed(state);
        if (listed != null) {
            return listed;
        }
        // Liquid blocks by their fluid.
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty() && state.getBlock() instanceof LiquidBlock) {
            if (fluid.is(Fluids.WATER)
                    || fluid.is(Fluids.FLOWING_WATER)) {
                return MaterialClass.WATER;
            }
            if (fluid.is(Fluids.LAVA)
                    || fluid.is(Fluids.FLOWING_LAVA)) {
                return MaterialClass.LAVA;
            }
        }
        // Blocks standing in water with no collision shape read as water.
        if (fluid.is(Fluids.WATER)
                || fluid.is(Fluids.FLOWING_WATER)) {
            try {
                if (state.getCollisionShape(
                        EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO).isEmpty()) {
                    return MaterialClass.WATER;
                }
            } catch (Throwable ignored) {
            }
        }
        if (state.is(BlockTags.ICE)) {
            return MaterialClass.ICE;
        }
        if (state.is(BlockTags.SNOW)) {
            return MaterialClass.SNOW;
        }
        if (state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES)) {
            return MaterialClass.GLASS;
        }
        if (state.is(BlockTags.FIRE)) {
            return MaterialClass.LAVA;
        }
        // A campfire is hot only while lit.
        if (state.is(BlockTags.CAMPFIRES)) {
            return state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT)
                    ? MaterialClass.LAVA : MaterialClass.WOOD;
        }
        // Blocks soul fire burns on.
        if (state.is(BlockTags.SOUL_FIRE_BASE_BLOCKS)) {
            return MaterialClass.SOUL;
        }
        // Bright emitters win over tag, sound and color checks, so glowing plants or wood read as
        // EMITTER.
        if (state.getLightEmission() >= 10) {
            return MaterialClass.EMITTER;
        }

        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS) || state.is(BlockTags.REPLACEABLE_BY_TREES)) {
            return MaterialClass.VEGETATION;
        }
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_SLABS)
                || state.is(BlockTags.WOODEN_STAIRS) || state.is(BlockTags.WOODEN_FENCES)) {
            return MaterialClass.WOOD;
        }
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS)) {
            return MaterialClass.CLOTH;
        }
        if (state.is(BlockTags.SAND) || state.is(Tags.Blocks.SANDS)) {
            return MaterialClass.SAND;
        }
        if (state.is(BlockTags.DIRT)) {
            return MaterialClass.SOIL;
        }

        // Sound and color lookups are guarded; a failing block falls through to the next heuristic
        // and finally to STONE.
        SoundType sound;
        try {
            sound = state.getSoundType();
        } catch (Throwable t) {
            sound = null;
        }
        if (sound != null) {
            if (METAL_SOUNDS.contains(sound)) {
                return MaterialClass.METAL;
            }
            if (sound == SoundType.GLASS) {
                return MaterialClass.GLASS;
            }
            if (sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW) {
                return MaterialClass.SNOW;
            }
            if (sound == SoundType.WOOL) {
                return MaterialClass.CLOTH;
            }
            if (WOOD_SOUNDS.contains(sound)) {
                return MaterialClass.WOOD;
            }
            if (PLANT_SOUNDS.contains(sound)) {
                return MaterialClass.VEGETATION;
            }
            if (sound == SoundType.SAND) {
                return MaterialClass.SAND;
            }
            if (SOIL_SOUNDS.contains(sound)) {
                return MaterialClass.SOIL;
            }
            if (sound == SoundType.SOUL_SAND || sound == SoundType.SOUL_SOIL) {
                return MaterialClass.SOUL;
            }
        }

        MapColor color;
        try {
            color = state.getMapColor(EmptyBlockGetter.INSTANCE,
                    BlockPos.ZERO);
        } catch (Throwable t) {
            color = null;
        }
        // A null color matches none of these and yields STONE.
        if (color == MapColor.PLANT || color == MapColor.GRASS) {
            return MaterialClass.VEGETATION;
        }
        if (color == MapColor.WOOD) {
            return MaterialClass.WOOD;
        }
        if (color == MapColor.SAND) {
            return MaterialClass.SAND;
        }
        if (color == MapColor.DIRT) {
            return MaterialClass.SOIL;
        }
        if (color == MapColor.ICE) {
            return MaterialClass.ICE;
        }
        if (color == MapColor.SNOW) {
            return MaterialClass.SNOW;
        }
        if (color == MapColor.METAL) {
            return MaterialClass.METAL;
        }
        if (color == MapColor.WOOL) {
            return MaterialClass.CLOTH;
        }
        if (color == MapColor.WATER) {
            return MaterialClass.WATER;
        }
        if (color == MapColor.FIRE) {
            return MaterialClass.LAVA;
        }
        return MaterialClass.STONE;
    }

    /** First config rule matching the block id or a {@code #tag}, in file order. */
    private static MaterialClass listed(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        // Rules are tried in file order and the first match wins, so earlier entries take
        // precedence over later ones.
        for (MaterialConfig.BlockEntry entry : config.blocks) {
            for (String b : entry.blocks()) {
                if (b.startsWith("#")) {
                    // A malformed tag id is skipped rather than failing the lookup.
                    ResourceLocation tag =
                            ResourceLocation.tryParse(b.substring(1));
                    if (tag != null && state.is(TagKey.create(
                            Registries.BLOCK, tag))) {
                        return entry.materialClass();
                    }
                } else if (b.equals(id)) {
                    return entry.materialClass();
                }
            }
        }
        return null;
    }

    /**
     * Surface temperature: air temperature plus the class's offset, the
     * environment's surface offset and its solar and night loads, capped at
     * the class's maximum. A fixed {@code temp} overrides all of it.
     */
    static float surfaceKelvin(BlockState state, ThermalEnvironment env, float airK) {
        MaterialConfig.ClassParams p = params(classOf(state));
        // A fixed temp counts only when positive; NaN or zero means "not set".
        if (!Float.isNaN(p.temp()) && p.temp() > 0f) {
            return p.temp();
        }
        // Example: airK 290, delta 2, surfaceDelta 1, solarLoad 1, solarDelta 10, nightLoad 0
        // gives 290+2+1+4 = 297 K.
        float t = airK + p.delta()
                + env.surfaceDelta
                + 0.4f * env.solarLoad * p.solarDelta()
                - 0.5f * env.nightLoad * p.nightDelta();
        // The cap applies only when maxTemp is set and positive, as with temp.
        if (!Float.isNaN(p.maxTemp()) && p.maxTemp() > 0f) {
            t = Math.min(t, p.maxTemp());
        }
        return t;
    }

    // ---- GPU table -------------------------------------------------------------

    /**
     * Bind (uploading if needed) the class table at texture unit
     * {@link #TABLE_UNIT}: one column per class, row 0 surface and row 1
     * further parameters.
     */
    static void bind() {
        // A texture id below zero means none has been created yet.
        if (texture < 0 || textureDirty) {
            upload();
        }
        int prev = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + TABLE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The previous active unit is restored so other rendering keeps its texture state.
        GlStateManager._activeTexture(prev);
    }

    private static void upload() {
        if (texture < 0) {
            texture = GL11.glGenTextures();
        }
        MaterialConfig cfg = config;
        final int n = MaterialClass.values().length;
        int prev = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + TABLE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Nearest sampling, clamped: one texel per class.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // x = class; row 0 RGBA = solarDelta, nightDelta, emissivity, delta;
            // row 1 RGBA = maxTemp, temp, plantDelta, 0.
            FloatBuffer buf = stack.mallocFloat(n * 2 * 4);
            for (int i = 0; i < n; i++) {
                MaterialConfig.ClassParams p = cfg.classes[i];
                // NaN params are uploaded as 0, matching the "unset" meaning of zero in
                // surfaceKelvin.
                buf.put(i * 4, nanToZero(p.solarDelta())).put(i * 4 + 1, nanToZero(p.nightDelta()))
                        .put(i * 4 + 2, nanToZero(p.emissivity())).put(i * 4 + 3, nanToZero(p.delta()));
                // Offset of class i in row 1, e.g. n = 12, i = 2 gives 56.
                int r = (n + i) * 4;
                buf.put(r, nanToZero(p.maxTemp())).put(r + 1, nanToZero(p.temp()))
                        .put(r + 2, nanToZero(p.plantDelta())).put(r + 3, 0f);
            }
            // Upload with default unpack state and no unpack buffer bound.
            int unpack = PixelStore.begin();
            // Width is one texel per class, so the table must be re-uploaded if the class count
            // changes.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, n, 2, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, buf);
            PixelStore.end(unpack);
        }
        GlStateManager._activeTexture(prev);
        textureDirty = false;
    }

    private static float nanToZero(float v) {
        return Float.isNaN(v) ? 0f : v;
    }

    /** Unpack state for texture uploads from client memory. */
    static final class PixelStore {
        private PixelStore() {
        }

        /** Returns the previous PIXEL_UNPACK binding, which callers must restore. */
        static int begin() {
            // With a pixel unpack buffer bound, the client pointer would be read as a buffer
            // offset, so it is unbound for the upload.
            int prev = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            if (prev != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            reset();
            return prev;
        }

        static void end(int prev) {
            if (prev != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, prev);
            }
        }

        /** Resets the unpack parameters to tightly packed defaults. */
        private static void reset() {
            // Alignment 1 keeps rows tightly packed regardless of row byte width.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 1);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
        }
    }
}
