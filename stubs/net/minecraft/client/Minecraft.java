// Stand-in for Minecraft's client singleton (net.minecraft.client): public fields the host fills in.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The partial tick is always 1 in this stub, unlike the game, whose tracker gives the fraction of
 * the current tick and changes every frame.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public GameRenderer gameRenderer = new GameRenderer();
    public Font font = new Font();
    public Options options = new Options();
    /**
     * This target stays at 854x480 and is never resized, unlike the game's main target, which
     * follows the window size.
     */
    public RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    public DeltaTracker timer = runningOnly -> 1f;
    public Window window = new Window();
    public TextureManager textureManager = new TextureManager();
    public SoundManager soundManager = new SoundManager();
    public RenderBuffers renderBuffers = new RenderBuffers();
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    public EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public LevelRenderer levelRenderer = new LevelRenderer();
    public ResourceManager resourceManager = ResourceManager.ofClasspath("assets");

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
