// Stand-in for Minecraft's EntityType (net.minecraft.world.entity): registered entity kinds (the ones the mod names).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");
    /**
     * Typed as plain Entity here, whereas Minecraft gives each type its own entity class, such as
     * EntityType<Frog>.
     */
    public static final EntityType<Entity> FROG = register("frog");
    public static final EntityType<Entity> TADPOLE = register("tadpole");
    public static final EntityType<Entity> TURTLE = register("turtle");
    public static final EntityType<Entity> AXOLOTL = register("axolotl");
    public static final EntityType<Entity> SILVERFISH = register("silverfish");
    public static final EntityType<Entity> ENDERMITE = register("endermite");
    public static final EntityType<Entity> SPIDER = register("spider");
    public static final EntityType<Entity> CAVE_SPIDER = register("cave_spider");
    public static final EntityType<Entity> BEE = register("bee");
    public static final EntityType<Entity> SLIME = register("slime");
    public static final EntityType<Entity> SHULKER = register("shulker");
    public static final EntityType<Entity> CREEPER = register("creeper");
    public static final EntityType<Entity> ALLAY = register("allay");
    public static final EntityType<Entity> VEX = register("vex");
    public static final EntityType<Entity> SNIFFER = register("sniffer");
    public static final EntityType<Entity> BLAZE = register("blaze");
    public static final EntityType<Entity> MAGMA_CUBE = register("magma_cube");
    public static final EntityType<Entity> STRIDER = register("strider");
    public static final EntityType<Entity> ENDER_DRAGON = register("ender_dragon");
    public static final EntityType<Entity> END_CRYSTAL = register("end_crystal");
    public static final EntityType<Entity> SNOW_GOLEM = register("snow_golem");
    public static final EntityType<Entity> BREEZE = register("breeze");
    public static final EntityType<Entity> ENDERMAN = register("enderman");
    public static final EntityType<Entity> IRON_GOLEM = register("iron_golem");

    /**
     * Registers a bare type with no size, category or factory, whereas Minecraft builds each type
     * with those from a builder.
     */
    private static <T extends Entity> EntityType<T> register(String name) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), new EntityType<>());
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    @Override
    public String toString() {
        ResourceLocation id = getKey(this);
        return "EntityType{" + (id == null ? "unregistered" : id.toString()) + "}";
    }
}
