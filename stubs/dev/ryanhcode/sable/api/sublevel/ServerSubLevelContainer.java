// Stand-in for Sable's server-side sub-level container.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class ServerSubLevelContainer extends SubLevelContainer<ServerSubLevel> {
}
