// Stand-in for Minecraft's SoundType (net.minecraft.world.level.block): the block sound groups the mod classifies by (identity only).
package net.minecraft.world.level.block;

/**
 * Sound groups here hold only a name, unlike Minecraft's SoundType, which also carries volume,
 * pitch and the sound events to play.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType COPPER_BULB = new SoundType("copper_bulb");
    public static final SoundType COPPER_GRATE = new SoundType("copper_grate");
    public static final SoundType HEAVY_CORE = new SoundType("heavy_core");
    public static final SoundType VAULT = new SoundType("vault");
    public static final SoundType TRIAL_SPAWNER = new SoundType("trial_spawner");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood");
    public static final SoundType STEM = new SoundType("stem");
    public static final SoundType SCAFFOLDING = new SoundType("scaffolding");
    public static final SoundType LADDER = new SoundType("ladder");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType CROP = new SoundType("crop");
    public static final SoundType HARD_CROP = new SoundType("hard_crop");
    public static final SoundType VINE = new SoundType("vine");
    public static final SoundType SWEET_BERRY_BUSH = new SoundType("sweet_berry_bush");
    public static final SoundType WET_GRASS = new SoundType("wet_grass");
    public static final SoundType AZALEA = new SoundType("azalea");
    public static final SoundType AZALEA_LEAVES = new SoundType("azalea_leaves");
    public static final SoundType FLOWERING_AZALEA = new SoundType("flowering_azalea");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType MOSS_CARPET = new SoundType("moss_carpet");
    public static final SoundType BIG_DRIPLEAF = new SoundType("big_dripleaf");
    public static final SoundType SMALL_DRIPLEAF = new SoundType("small_dripleaf");
    public static final SoundType HANGING_ROOTS = new SoundType("hanging_roots");
    public static final SoundType CAVE_VINES = new SoundType("cave_vines");
    public static final SoundType SPORE_BLOSSOM = new SoundType("spore_blossom");
    public static final SoundType NETHER_SPROUTS = new SoundType("nether_sprouts");
    public static final SoundType ROOTS = new SoundType("roots");
    public static final SoundType FUNGUS = new SoundType("fungus");
    public static final SoundType WEEPING_VINES = new SoundType("weeping_vines");
    public static final SoundType TWISTING_VINES = new SoundType("twisting_vines");
    public static final SoundType CHERRY_LEAVES = new SoundType("cherry_leaves");
    public static final SoundType PINK_PETALS = new SoundType("pink_petals");
    public static final SoundType LILY_PAD = new SoundType("lily_pad");
    public static final SoundType BAMBOO = new SoundType("bamboo");
    public static final SoundType BAMBOO_SAPLING = new SoundType("bamboo_sapling");
    public static final SoundType NETHER_WART = new SoundType("nether_wart");
    public static final SoundType GLOW_LICHEN = new SoundType("glow_lichen");
    public static final SoundType SHROOMLIGHT = new SoundType("shroomlight");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType MUDDY_MANGROVE_ROOTS = new SoundType("muddy_mangrove_roots");
    public static final SoundType PACKED_MUD = new SoundType("packed_mud");
    public static final SoundType SUSPICIOUS_GRAVEL = new SoundType("suspicious_gravel");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "SoundType{" + name + "}"; }
}
