// Stand-in for NeoForge's Dist (net.neoforged.api.distmarker): the physical side.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
