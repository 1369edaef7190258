// Stand-in for Minecraft's PostChain (net.minecraft.client.renderer): a post effect chain read from its JSON (targets, passes); process runs the passes in order.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain {
    private final ResourceLocation id;
    private final Map<String, RenderTarget> targets = new HashMap<>();
    private final List<PostPass> passes = new ArrayList<>();

    /** Reads the chain; "minecraft:main" is the screen target, a named target without a size takes the screen's. */
    public PostChain(ResourceProvider provider, RenderTarget screenTarget, ResourceLocation id) throws IOException {
        this.id = id;
        targets.put("minecraft:main", screenTarget);
        JsonObject json;
        try (Reader reader = provider.openAsReader(id)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement t : json.getAsJsonArray("targets")) {
            if (t.isJsonPrimitive()) {
                targets.put(t.getAsString(), new RenderTarget(screenTarget.width, screenTarget.height));
            } else {
                JsonObject o = t.getAsJsonObject();
                // This needs width and height, while the game gives an object target that lacks
                // them the screen's size.
                targets.put(o.get("name").getAsString(), new RenderTarget(o.get("width").getAsInt(), o.get("height").getAsInt()));
            }
        }
        for (JsonElement p : json.getAsJsonArray("passes")) {
            JsonObject o = p.getAsJsonObject();
            PostPass pass = new PostPass(provider, o.get("name").getAsString(), target(o.get("intarget").getAsString()), target(o.get("outtarget").getAsString()));
            // Aux targets are sampled under their name; "<target>:depth" is that target's depth texture.
            for (JsonElement a : o.has("auxtargets") ? o.getAsJsonArray("auxtargets") : new JsonArray()) {
                String aux = a.getAsJsonObject().get("id").getAsString();
                boolean depth = aux.endsWith(":depth");
                RenderTarget t = target(depth ? aux.substring(0, aux.length() - 6) : aux);
                pass.addAuxAsset(a.getAsJsonObject().get("name").getAsString(), depth ? t::getDepthTextureId : t::getColorTextureId);
            }
            passes.add(pass);
        }
    }

    private RenderTarget target(String name) throws IOException {
        RenderTarget t = targets.get(name);
        if (t == null) throw new IOException("unknown target " + name + " in " + id);
        return t;
    }

    public String getName() {
        return id.toString();
    }

    public void process(float partialTick) {
        // Each pass gets the partial tick itself as its time, while the game passes a running time
        // that wraps at 20 ticks and is divided by 20.
        for (PostPass pass : passes) pass.process(partialTick);
    }
}
