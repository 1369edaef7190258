package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.vertex.MeshData;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.rennonor.vistathermal.example.GameHost;

/** A thermal view finder (tinted glass lens) on the client and its live feed, rendered as Vista does. */
final class Feed {
    final GameHost host;
    final ViewFinderBlockEntity camera;
    final LiveFeedTexture texture;
    ThermalFrame frame;

    Feed(BlockPos pos) {
        this(GameHost.start(true, GameHost.ALL_OPTIONAL), pos);
    }

    Feed(GameHost host, BlockPos pos) {
        this.host = host;
        host.setBlockEntity(pos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        camera = (ViewFinderBlockEntity) host.clientBlockEntity(pos);
        camera.setDisplayedItem(new ItemStack(Items.TINTED_GLASS));
        texture = new LiveFeedTexture(ResourceLocation.parse("vista:feed/" + camera.getBroadcastUUID()), 128, 128,
                camera.getBroadcastUUID());
    }

    /** One frame of the feed; keeps the thermal frame the level pass ran under. */
    ThermalFrame render() {
        return render(() -> {});
    }

    /** One frame of the feed, running {@code inside} after the level is drawn into it. */
    ThermalFrame render(Runnable inside) {
        Runnable pass = VistaLevelRenderer.levelPass;
        VistaLevelRenderer.levelPass = () -> {
            frame = ThermalFeed.frame();
            inside.run();
            pass.run();
        };
        try {
            host.renderFeed(texture, camera);
        } finally {
            VistaLevelRenderer.levelPass = pass;
        }
        return frame;
    }

    /** Client ticks, each {@code gap} game ticks after the last, with the feed running in between. */
    ThermalFrame ticks(int n, int gap) {
        for (int i = 0; i < n; i++) {
            render();
            host.clientLevel.setGameTime(host.clientLevel.getGameTime() + gap - 1);
            host.tickClient();
        }
        return render();
    }

    /** The temperature a packed light's slot carries in the last frame, read as thermal_entity.vsh does. */
    float kelvinOf(int light) {
        return frame.temps[(light & 0xF) | (light >> 16 & 0xF) << 4];
    }

    /** The temperature a shell vertex's colour carries: 16 bits over 0..2000 K in red and green. */
    static float kelvinOf(MeshData.Vertex v) {
        return ((v.color >> 16 & 255) << 8 | (v.color >> 8 & 255)) / 65535f * 2000f;
    }

    /** Ticks until world heat tracks these sources (their chunks scanned). */
    ThermalFrame untilTracked(BlockPos... sources) {
        for (int i = 0; i < 500 && java.util.Arrays.stream(sources).anyMatch(p -> Float.isNaN(WorldHeat.kelvinAt(p, render()))); i++) {
            ticks(1, 1);
        }
        return frame;
    }
}
