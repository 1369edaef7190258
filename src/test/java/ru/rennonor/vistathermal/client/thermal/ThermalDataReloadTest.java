/*
 * Checks that the thermal data can be emptied and restored. The three loaders are first fed an
 * empty object each, which leaves the furnace with no heat source. The host's full resource reload
 * then brings back the bundled heat sources, gun sounds, material classes, and biome and dimension
 * climate. Finally a client tag packet bumps the material classification generation.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.example.GameHost;
import ru.rennonor.vistathermal.thermal.MaterialClass;

/** Job 12: the client's resource reload loads materials, heat sources and climate; a tags packet reclassifies. */
class ThermalDataReloadTest {

    @Test
    void resourceReloadLoadsTheBundledDataAndTagPacketsReclassify() {
        GameHost host = GameHost.start(true, GameHost.ALL_OPTIONAL);
        ThermalData.reload(HeatSources::onRegisterReloadListeners, "{}");
        ThermalData.reload(MaterialClasses::onRegisterReloadListeners, "{}");
        ThermalData.reload(ClimateProfiles::onRegisterReloadListeners, "{}");
        assertNull(HeatSources.entry(GameHost.state("furnace")));

        // The full reload replaces the empty data; the queue replay after it lets anything the
        // reload deferred land before the checks.
        host.reloadResources();
        RenderSystem.replayQueue();
        assertNotNull(HeatSources.entry(GameHost.state("furnace")));
        assertTrue(HeatSources.isGunSound(GameHost.id("block.dispenser.launch")));
        assertEquals(MaterialClass.MAGMA.ordinal(), MaterialClasses.classOf(GameHost.state("magma_block")));
        var biomes = host.server.registryAccess().registryOrThrow(Registries.BIOME);
        assertEquals(299f, ClimateProfiles.biome(biomes.wrapAsHolder(biomes.get(GameHost.id("warm_ocean")))).airTemp());
        assertEquals(318f, ClimateProfiles.dimension(host.server.getLevel(Level.NETHER)).airTemp());

        int generation = MaterialClasses.generation();
        // Posting the event as a client packet must reclassify exactly once, which shows as the
        // generation rising by one.
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        RenderSystem.replayQueue();
        assertEquals(generation + 1, MaterialClasses.generation());
    }
}
