// Stand-in for Minecraft's PostChain (net.minecraft.client.renderer): a post effect chain read from its JSON (targets, passes); process runs the passes in order.
package net.minecraft.client.renderer;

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
                targets.put(o.get("name").getAsString(), new RenderTarget(o.get("width").getAsInt(), o.get("height").getAsInt()));
            }
        }
        for (JsonElement p : json.getAsJsonArray("passes")) {
            JsonObject o = p.getAsJsonObject();
            passes.add(new PostPass(provider, o.get("name").getAsString(), target(o, "intarget"), target(o, "outtarget")));
        }
    }

    private RenderTarget target(JsonObject pass, String key) throws IOException {
        RenderTarget t = targets.get(pass.get(key).getAsString());
        if (t == null) throw new IOException("unknown target " + pass.get(key) + " in " + id);
        return t;
    }

    public String getName() {
        return id.toString();
    }

    public void process(float partialTick) {
        for (PostPass pass : passes) pass.process(partialTick);
    }
}
