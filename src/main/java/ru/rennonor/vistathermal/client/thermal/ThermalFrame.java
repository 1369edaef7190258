package ru.rennonor.vistathermal.client.thermal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Per-frame camera and thermal state, filled by capture and read by the thermal render passes.
 */
public final class ThermalFrame {

    // camera
    public boolean captured;
    public double camX, camY, camZ;
    public float partialTick;
    public final Matrix4f projection = new Matrix4f();
    public final Matrix4f invProjection = new Matrix4f();
    public final Matrix4f viewToWorld = new Matrix4f();
    public float fogEnd = 64f;
    public int submerged;

    public final ThermalEnvironment env = new ThermalEnvironment();

    public boolean autoGain;
    public float gainLow = 263.0f;
    public float gainHigh = 313.0f;
    public float gainAdapt = 1f;

    @Nullable public UUID cameraId;
    public int levelRequest;

    // Temperatures are keyed in quarter-kelvin steps; slot 0 is never handed out.
    public final float[] temps = new float[256];
    private final Map<Integer, Integer> slotByKey = new HashMap<>();
    private int nextSlot = 1;

    void capture(Camera camera, Matrix4f projectionMatrix, Matrix4f modelViewMatrix) {
        Vec3 pos = camera.getPosition();
        camX = pos.x;
        camY = pos.y;
        camZ = pos.z;
        var mc = Minecraft.getInstance();
        partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
        // Matrix4f.set copies the source instead of aliasing it
        projection.set(projectionMatrix);
        projection.invert(invProjection);
        viewToWorld.set(modelViewMatrix).setTranslation(0f, 0f, 0f).invert();
        // Fog distance never drops below 16, so range-based culling keeps a minimum reach.
        fogEnd = Math.max(16f, mc.gameRenderer.getRenderDistance());
        var fluid = camera.getFluidInCamera();
        // 0 is dry, 1 water, 2 lava; any other fluid counts as dry.
        submerged = fluid == FogType.WATER ? 1
                : fluid == FogType.LAVA ? 2 : 0;
        var level = mc.level;
        if (level != null) {
            env.compute(level, camX, camY, camZ, partialTick);
        }
        captured = true;
    }

    // A slot is usable when the low two bits of either of its nibbles are set.
    private static boolean usable(int s) {
        // Bytes 1..255 only, and each nibble's low two bits are tested on their own; for example
        // 0x44 is rejected while 0x41 and 0x10 pass.
        return s > 0 && s < 256 && ((s & 3) != 0 || (s >> 4 & 3) != 0);
    }

    public int slotFor(float kelvin) {
        // Rounding to quarter kelvin means 300.0 K and 300.1 K share key 1200 and one slot.
        int key = Math.round(kelvin * 4f);
        Integer slot = slotByKey.get(key);
        if (slot != null) {
            return slot;
        }
        // The cursor only moves forward, so slots are never reused while the map is kept.
        while (nextSlot < temps.length && !usable(nextSlot)) {
            nextSlot++;
        }
        if (nextSlot < temps.length) {
            int s = nextSlot++;
            temps[s] = kelvin;
            slotByKey.put(key, s);
            return s;
        }
        // Once every usable slot is taken, the closest stored temperature is reused and the new
        // one is not recorded.
        int best = 1;
        float bestD = Float.MAX_VALUE;
        for (int i = 1; i < temps.length; i++) {
            if (usable(i)) {
                float d = Math.abs(temps[i] - kelvin);
                if (d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Replaces the low nibble of each 16-bit half of the light value with one slot nibble; slot
     * 0x2B puts 0xB in bits 0-3 and 0x2 in bits 16-19.
     */
    public static int encodeLight(int packedLight, int slot) {
        return (packedLight & ~0xF000F) | (slot & 0xF) | ((slot >> 4 & 0xF) << 16);
    }
}
