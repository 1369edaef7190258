// Stand-in for Minecraft's StreamMemberEncoder (net.minecraft.network.codec): writes a value into a buffer (value first).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
