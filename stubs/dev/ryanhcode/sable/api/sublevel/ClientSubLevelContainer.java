// Stand-in for Sable's client-side sub-level container.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

public class ClientSubLevelContainer extends SubLevelContainer<ClientSubLevel> {
}
