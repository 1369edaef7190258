// Stand-in for Minecraft's MapColor (net.minecraft.world.level.material): the map colours the mod classifies by (identity only).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, "none");
    public static final MapColor STONE = new MapColor(1, "stone");
    public static final MapColor PLANT = new MapColor(2, "plant");
    public static final MapColor GRASS = new MapColor(3, "grass");
    public static final MapColor WOOD = new MapColor(4, "wood");
    public static final MapColor SAND = new MapColor(5, "sand");
    public static final MapColor DIRT = new MapColor(6, "dirt");
    public static final MapColor ICE = new MapColor(7, "ice");
    public static final MapColor SNOW = new MapColor(8, "snow");
    public static final MapColor METAL = new MapColor(9, "metal");
    public static final MapColor WOOL = new MapColor(10, "wool");
    public static final MapColor WATER = new MapColor(11, "water");
    public static final MapColor FIRE = new MapColor(12, "fire");

    /**
     * Ids here follow this list's order, not Minecraft's numbering, and no colour value is kept.
     */
    public final int id;
    private final String name;

    private MapColor(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() { return "MapColor{" + name + "}"; }
}
