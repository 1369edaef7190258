package ru.rennonor.vistathermal.client.thermal;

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
    final GameHost host = GameHost.start(true, GameHost.ALL_OPTIONAL);
    final ViewFinderBlockEntity camera;
    final LiveFeedTexture texture;
    ThermalFrame frame;

    Feed(BlockPos pos) {
        host.setBlockEntity(pos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        camera = (ViewFinderBlockEntity) host.clientBlockEntity(pos);
        camera.setDisplayedItem(new ItemStack(Items.TINTED_GLASS));
        texture = new LiveFeedTexture(ResourceLocation.parse("vista:feed/" + camera.getBroadcastUUID()), 128, 128,
                camera.getBroadcastUUID());
    }

    /** One frame of the feed; keeps the thermal frame the level pass ran under. */
    ThermalFrame render() {
        Runnable pass = VistaLevelRenderer.levelPass;
        VistaLevelRenderer.levelPass = () -> {
            frame = ThermalFeed.frame();
            pass.run();
        };
        try {
            host.renderFeed(texture, camera);
        } finally {
            VistaLevelRenderer.levelPass = pass;
        }
        return frame;
    }
}
