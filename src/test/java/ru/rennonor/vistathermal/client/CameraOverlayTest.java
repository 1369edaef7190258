/*
 * Places a view finder on a client host and makes a 256x100 feed texture for its broadcast id. It
 * turns on the reticle and a two-line text in the camera's attachment state, then renders the
 * feed. It checks that the font recorded both lines, that the last uploaded mesh is the black
 * reticle within the expected bounds, and that the game's framebuffer is bound again. The test
 * then clears both settings and renders once more. It expects no new mesh upload and no text.
 */
package ru.rennonor.vistathermal.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.List;
import java.util.UUID;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import ru.rennonor.vistathermal.example.GameHost;
import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraState;

/** Job 14: the reticle and the text overlay are drawn onto a feed after Vista renders it. */
class CameraOverlayTest {

    @Test
    void reticleAndTextAreDrawnIntoTheFeedOnlyWhenSet() {
        GameHost host = GameHost.start(true, GameHost.ALL_OPTIONAL);
        BlockPos pos = new BlockPos(40, 65, -40);
        host.setBlockEntity(pos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        ViewFinderBlockEntity vf = (ViewFinderBlockEntity) host.clientBlockEntity(pos);
        UUID id = vf.getBroadcastUUID();
        PerspectiveTexture feed = new PerspectiveTexture(ResourceLocation.parse("vista:feed/test"), 256, 100, id);
        CameraState state = vf.getData(CameraAttachments.STATE.get());
        state.reticle = true;
        // The newline splits the text into two drawn lines, which are checked in order below.
        state.overlayText = "CAM 1\nTRK";
        // The font stub collects every drawn string, so it is emptied before each render.
        host.mc.font.drawn.clear();
        host.renderFeed(feed, vf);

        assertEquals(List.of("CAM 1", "TRK"), host.mc.font.drawn);
        MeshData reticle = BufferUploader.lastDrawn();
        // 32 vertices, in 8 groups of 4.
        assertEquals(8 * 4, reticle.vertices().size());
        // The bounding box of all reticle vertices starts from extreme values, so the first vertex
        // replaces them.
        float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f;
        for (MeshData.Vertex v : reticle.vertices()) {
            assertEquals(0xFF000000, v.color);
            minX = Math.min(minX, v.x); maxX = Math.max(maxX, v.x); minY = Math.min(minY, v.y); maxY = Math.max(maxY, v.y);
        }
        // centred on the 256x100 feed: ticks reach 0.34 of its height sideways and 0.20 up and down
        assertArrayEquals(new float[] {128 - 34, 128 + 34, 50 - 20, 50 + 20}, new float[] {minX, maxX, minY, maxY}, 1e-3f);
        assertEquals(host.mc.getMainRenderTarget().frameBufferId, GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING),
                "the game's target is bound again");

        state.reticle = false;
        state.overlayText = "";
        host.mc.font.drawn.clear();
        host.renderFeed(feed, vf);
        // The same mesh object is still the last upload, so the second render drew no reticle.
        assertSame(reticle, BufferUploader.lastDrawn());
        assertTrue(host.mc.font.drawn.isEmpty());
    }
}
