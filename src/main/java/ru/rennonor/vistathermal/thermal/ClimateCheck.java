/*
 * Once the server has started, checks the bundled climate and material configs against the
 * server's registries and writes one summary log line for each. The climate pass walks every biome
 * id and then every dimension id, keeping local counts of matches, problems and skipped ids and
 * building a report that lists each problem. It then calls checkMaterials, which runs the same
 * parse, skip and look-up steps against the block registry. Both passes use isNamespaceLoaded to
 * decide what gets skipped, and neither keeps any state between runs.
 */
package ru.rennonor.vistathermal.thermal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import ru.rennonor.vistathermal.CameraMod;

/** Startup validation of the bundled thermal climate and material configs against the
 *  live registries, once the server has started. Unknown ids are logged with the
 *  offending id; ids whose namespace belongs to an absent mod are skipped and counted. */
@EventBusSubscriber(modid = "vista_thermal_camera")
public final class ClimateCheck {

    private ClimateCheck() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // A null config means the file is missing from the jar or failed to parse, and
        // ClimateConfig has already logged the parse error; the early return also skips the
        // material check.
        ClimateConfig cfg = ClimateConfig.loadBundled();
        if (cfg == null) {
            CameraMod.LOG.warn("[vista_thermal_camera] Thermal climate: {} not found in the jar",
                    ClimateConfig.PATH);
            return;
        }
        MinecraftServer server = event.getServer();
        Registry<Biome> biomes = server.registryAccess()
                .registryOrThrow(Registries.BIOME);
        // Every biome id adds to exactly one of these three counts. A dimension adds to ok or
        // skipped, or to neither when its level is absent.
        int ok = 0, problems = 0, skipped = 0;
        StringBuilder report = new StringBuilder();

        // Biomes: exact "ns:path" or "#ns:tag" (biome tags)
        for (ClimateConfig.BiomeEntry entry : cfg.biomes) {
            for (String raw : entry.biomes()) {
                // The leading '#' is removed before parsing, so "#somemod:hot" becomes tag id
                // somemod:hot, and the tag flag picks which look-up runs below.
                boolean tag = raw.startsWith("#");
                ResourceLocation id = ResourceLocation.tryParse(
                        tag ? raw.substring(1) : raw);
                // tryParse returns null for text that is not a valid resource location, so that id
                // is reported as invalid instead of throwing.
                if (id == null) {
                    problems++;
                    report.append("\n    invalid id: ").append(raw);
                    continue;
                }
                // Ids from mods that are not installed are counted as skipped, not as problems, so
                // optional compat entries cause no warning.
                if (!isNamespaceLoaded(id.getNamespace())) { skipped++; continue; }
                // A tag is found if the biome registry knows it, even when the tag is empty; a
                // plain id must be a registered biome.
                boolean found = tag
                        ? biomes.getTag(TagKey.create(Registries.BIOME, id)).isPresent()
                        : biomes.containsKey(id);
                if (found) ok++;
                else {
                    problems++;
                    report.append("\n    ").append(tag ? "biome tag" : "biome")
                            .append(" not found: ").append(raw);
                }
            }
        }

        // Dimensions: checked against the server's level keys; a missing one is only
        // logged at INFO and not counted as a problem.
        for (ClimateConfig.DimensionEntry entry : cfg.dimensions) {
            // This is already a parsed ResourceLocation because ClimateConfig drops malformed
            // dimension ids while parsing, so no invalid-id branch is needed here.
            ResourceLocation id = entry.dimension();
            if (!isNamespaceLoaded(id.getNamespace())) { skipped++; continue; }
            if (server.levelKeys().contains(
                    ResourceKey.create(Registries.DIMENSION, id))) {
                ok++;
            } else {
                CameraMod.LOG.info("[vista_thermal_camera] Thermal climate: dimension {} is not loaded"
                        + " on this server", id);
            }
        }

        // Each report line starts with a newline and an indent, so the warning shows one problem
        // per line after the colon.
        if (problems == 0) {
            CameraMod.LOG.info("[vista_thermal_camera] Thermal climate: {} ids OK, {} ids of absent"
                    + " mods skipped", ok, skipped);
        } else {
            CameraMod.LOG.warn("[vista_thermal_camera] Thermal climate: {} ids OK, {} problems, {} ids"
                    + " of absent mods skipped:{}", ok, problems,
                    skipped, report);
        }

        // The material pass runs whatever the climate result was, as long as the climate file
        // loaded.
        checkMaterials();
    }

    /** Block-id lint of the material table: exact "ns:path" or "#ns:tag" ids
     *  against the block registry, with the same skip rule as the climate lint above. */
    private static void checkMaterials() {
        MaterialConfig cfg = MaterialConfig.loadBundled();
        if (cfg == null) {
            CameraMod.LOG.warn("[vista_thermal_camera] Thermal materials: {} not found in the jar",
                    MaterialConfig.PATH);
            return;
        }
        int ok = 0, problems = 0, skipped = 0;
        StringBuilder report = new StringBuilder();
        for (MaterialConfig.BlockEntry entry : cfg.blocks) {
            for (String raw : entry.blocks()) {
                boolean tag = raw.startsWith("#");
                ResourceLocation id = ResourceLocation.tryParse(
                        tag ? raw.substring(1) : raw);
                if (id == null) {
                    problems++;
                    report.append("\n    invalid id: ").append(raw);
                    continue;
                }
                if (!isNamespaceLoaded(id.getNamespace())) { skipped++; continue; }
                // Blocks come from the static built-in registry, unlike biomes, which come from
                // the server's dynamic registry access.
                boolean found = tag
                        ? BuiltInRegistries.BLOCK.getTag(
                                TagKey.create(Registries.BLOCK, id)).isPresent()
                        : BuiltInRegistries.BLOCK.containsKey(id);
                if (found) ok++;
                else {
                    problems++;
                    report.append("\n    ").append(tag ? "block tag" : "block")
                            .append(" not found: ").append(raw);
                }
            }
        }
        if (problems == 0) {
            CameraMod.LOG.info("[vista_thermal_camera] Thermal materials: {} ids OK, {} ids of absent"
                    + " mods skipped", ok, skipped);
        } else {
            CameraMod.LOG.warn("[vista_thermal_camera] Thermal materials: {} ids OK, {} problems, {}"
                    + " ids of absent mods skipped:{}", ok, problems,
                    skipped, report);
        }
    }

    /** The "minecraft" and "c" namespaces always count as loaded; everything else
     *  follows the mod list. */
    private static boolean isNamespaceLoaded(String namespace) {
        // These two namespaces are never looked up in the mod list, so their ids are always
        // checked against the registries.
        return "minecraft".equals(namespace) || "c".equals(namespace)
                || ModList.get().isLoaded(namespace);
    }
}
