/*
 * At server start, checks the bundled heat-source config against the running game and logs one
 * report per mod named in it. HeatSourceConfig.loadBundled supplies the entries. For each entry of
 * a loaded mod, the block IDs, active_when properties and values, gun group and running sounds are
 * looked up; then each gun sound is checked against the sound registry and its groups against
 * gun_groups. Results collect in a per-mod ModReport kept in first-seen order, and a final pass
 * logs an OK line or a warning with the problem list for each mod, plus one totals line.
 */
package ru.rennonor.vistathermal.thermal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import ru.rennonor.vistathermal.CameraMod;

/**
 * Логирует, какие моды из {@code thermal/heat_sources.json} установлены и все ли их ID
 * нашлись и выглядят целыми.
 *
 * <p>Конфиг собран под конкретные версии других модов, и при их обновлении ID могут
 * исчезнуть или переехать; отчёт по каждому моду виден в обычном логе.
 */
@EventBusSubscriber(modid = "vista_thermal_camera")
public final class HeatSourceCheck {

    /**
     * Not meant to be instantiated; the event bus calls the static handler.
     */
    private HeatSourceCheck() {
    }

    /**
     * Runs after the server has started, by which point the block and sound registries queried
     * below are populated.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // loadBundled returns null both when the resource is absent and when reading or parsing
        // throws (it logs that error itself), so the warning below says "not found" in either
        // case.
        HeatSourceConfig cfg = HeatSourceConfig.loadBundled();
        if (cfg == null) {
            CameraMod.LOG.warn("[vista_thermal_camera] thermal heat sources: {} not found in the jar",
                    HeatSourceConfig.PATH);
            return;
        }

        Map<String, ModReport> reports = new LinkedHashMap<>();
        for (HeatSourceConfig.Entry e : cfg.entries) {
            // An entry of a mod that isn't loaded still gets an empty report, so the final pass
            // can count it as not installed; nothing in it is checked.
            if (!ModList.get().isLoaded(e.mod())) {
                reports.computeIfAbsent(e.mod(), m -> new ModReport());
                continue;
            }
            // Several entries may name the same mod; computeIfAbsent lets them share one report,
            // so counts add up across entries.
            ModReport r = reports.computeIfAbsent(e.mod(), m -> new ModReport());
            for (ResourceLocation id : e.blocks()) {
                // getOptional is empty when the ID isn't registered; such a block counts as one
                // problem and its active_when is not checked.
                Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
                if (block.isEmpty()) {
                    r.missing++;
                    r.problems.append("\n    block not found: ").append(id);
                    continue;
                }
                // Каждое свойство и каждое значение из active_when должны быть у блока.
                boolean good = true;
                // Each block counts once: good turns false on any missing property or value. A
                // block with two bad values adds one to missing but two lines to problems.
                for (Map.Entry<String, String> w : e.activeWhen().entrySet()) {
                    Property<?> prop = block.get().getStateDefinition().getProperty(w.getKey());
                    // getProperty gives null for an unknown name; the values under that key then
                    // can't be checked, so the loop moves to the next key.
                    if (prop == null) {
                        good = false;
                        r.problems.append("\n    ").append(id)
                                .append(": no blockstate property '").append(w.getKey())
                                .append("' (block will count as always running)");
                        continue;
                    }
                    // A value may list alternatives separated by '|'; "true|false" is checked as
                    // "true" and "false", each trimmed. prop.getValue parses the string into the
                    // property's value type and is empty when it isn't one.
                    for (String v : w.getValue().split("\\|")) {
                        if (prop.getValue(v.trim()).isEmpty()) {
                            good = false;
                            r.problems.append("\n    ").append(id)
                                    .append(": property '").append(w.getKey())
                                    .append("' has no value '").append(v.trim()).append("'");
                        }
                    }
                }
                if (good) {
                    r.ok++;
                } else {
                    r.missing++;
                }
            }
            // A null group means the shared shot_* values and is not a problem. A named group must
            // be a key of gun_groups, and an unknown one adds one problem per entry, not per
            // block.
            if (e.group() != null && !cfg.gunGroups.containsKey(e.group())) {
                r.missing++;
                r.problems.append("\n    unknown gun group '").append(e.group())
                        .append("' (the global shot values are used)");
            }
            // Running sounds count in ok and missing just like blocks, so the "ids OK" figure
            // mixes blocks and sounds.
            for (ResourceLocation sound : e.sounds()) {
                if (BuiltInRegistries.SOUND_EVENT.containsKey(sound)) {
                    r.ok++;
                } else {
                    r.missing++;
                    r.problems.append("\n    running sound not found: ").append(sound);
                }
            }
        }

        // Звуки выстрелов и их группы оружия; отчёт идёт в мод, к которому относится звук.
        for (ResourceLocation sound : cfg.gunSounds) {
            // The mod comes from the gun_sounds object that listed the sound, with the sound's
            // namespace as fallback; a sound x:shot with no mapping would report under x.
            String mod = cfg.gunSoundMods.getOrDefault(sound, sound.getNamespace());
            // Unlike entries, gun sounds of a mod that isn't loaded are skipped without creating a
            // report, so they add nothing to the not-installed count.
            if (!ModList.get().isLoaded(mod)) {
                continue;
            }
            ModReport r = reports.computeIfAbsent(mod, m -> new ModReport());
            if (BuiltInRegistries.SOUND_EVENT.containsKey(sound)) {
                r.ok++;
            } else {
                r.missing++;
                r.problems.append("\n    gun sound not found: ").append(sound);
            }
            // Every group named for the sound must exist in gun_groups; each unknown name is one
            // more problem, even when the sound itself was found.
            for (String group : cfg.gunSoundGroups.getOrDefault(sound, List.of())) {
                if (!cfg.gunGroups.containsKey(group)) {
                    r.missing++;
                    r.problems.append("\n    gun sound ").append(sound)
                            .append(": unknown gun group '").append(group).append("'");
                }
            }
        }

        int okTotal = 0;
        int missingTotal = 0;
        int absent = 0;
        // Reports come out in LinkedHashMap order: mods in the order of their first entry, then
        // mods met only through gun sounds.
        for (Map.Entry<String, ModReport> m : reports.entrySet()) {
            Optional<? extends ModContainer> mod = ModList.get().getModContainerById(m.getKey());
            ModReport r = m.getValue();
            // A mod without a container is logged as skipped and kept out of both totals; these
            // are the reports created empty for unloaded mods above.
            if (mod.isEmpty()) {
                absent++;
                CameraMod.LOG.info("[vista_thermal_camera] thermal heat sources: {} not installed, skipped",
                        m.getKey());
                continue;
            }
            String version = mod.get().getModInfo().getVersion().toString();
            okTotal += r.ok;
            missingTotal += r.missing;
            if (r.missing == 0) {
                CameraMod.LOG.info("[vista_thermal_camera] thermal heat sources: {} {} — {} ids OK",
                        m.getKey(), version, r.ok);
            } else {
                CameraMod.LOG.warn("[vista_thermal_camera] thermal heat sources: {} {} — {} OK, {} problems (mod updated?):{}",
                        m.getKey(), version, r.ok, r.missing, r.problems);
            }
        }
        CameraMod.LOG.info("[vista_thermal_camera] thermal heat sources: {} ids OK, {} problems, {} mods not installed",
                okTotal, missingTotal, absent);
    }

    /**
     * ok counts found blocks that passed their active_when checks plus found sounds; missing
     * counts each failed block or sound and each unknown group reference; problems holds one
     * indented line per issue, so it can list more lines than missing counts.
     */
    private static final class ModReport {
        int ok;
        int missing;
        final StringBuilder problems = new StringBuilder();
    }
}
