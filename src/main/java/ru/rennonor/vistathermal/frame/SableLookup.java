/*
 * Maps Sable sub-levels on a server level to and from their UUID strings (sids) and wraps live
 * ones in SableStructure. containingSid turns a block position into the sid of the sub-level
 * holding it, bySid scans the level's container for one sid, and all lists every live sub-level
 * except an optional one. An empty string stands for "no sub-level" here.
 */
package ru.rennonor.vistathermal.frame;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class SableLookup {

    private SableLookup() {}

    /**
     * Returns "" when nothing contains the position, when the result is not a server sub-level,
     * when it has been removed, or when it has no UUID.
     */
    public static String containingSid(ServerLevel level, BlockPos rawPos) {
        SubLevel sl = Sable.HELPER.getContaining(level, rawPos);
        if (sl instanceof ServerSubLevel ssl && !ssl.isRemoved()) {
            UUID id = ssl.getUniqueId();
            return id != null ? id.toString() : "";
        }
        return "";
    }

    @Nullable
    public static SableStructure bySid(ServerLevel level, String sid) {
        // A null, empty or unparseable sid gives null rather than an exception, so callers can
        // pass stored sids without checking them first.
        if (sid == null || sid.isEmpty()) return null;
        UUID id;
        try {
            id = UUID.fromString(sid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        List<ServerSubLevel> subs = container.getAllSubLevels();
        if (subs == null) return null;
        // Linear scan over every sub-level. Removed entries are skipped, so a sid whose sub-level
        // was removed resolves to null.
        for (ServerSubLevel sl : subs) {
            if (sl == null || sl.isRemoved()) continue;
            // The parsed UUID is on the left, so a sub-level with a null UUID simply fails to
            // match.
            if (id.equals(sl.getUniqueId())) return new SableStructure(sl);
        }
        return null;
    }

    public static List<SableStructure> all(ServerLevel level, @Nullable String excludeSid) {
        List<SableStructure> out = new ArrayList<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return out;
        List<ServerSubLevel> subs = container.getAllSubLevels();
        if (subs == null) return out;
        for (ServerSubLevel sl : subs) {
            if (sl == null || sl.isRemoved()) continue;
            UUID id = sl.getUniqueId();
            // Exclusion applies only to a non-empty excludeSid. Sub-levels with a null UUID are
            // never excluded.
            if (excludeSid != null && !excludeSid.isEmpty() && id != null
                    && excludeSid.equals(id.toString())) continue;
            out.add(new SableStructure(sl));
        }
        return out;
    }
}
