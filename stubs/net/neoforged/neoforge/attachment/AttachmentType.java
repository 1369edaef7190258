// Stand-in for NeoForge's AttachmentType (net.neoforged.neoforge.attachment): default-value factory of a data attachment.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Keeps only the default supplier; NeoForge's serializable also sets an NBT serializer for
     * saving.
     */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        return new Builder<>(defaultValue);
    }

    T createDefault(IAttachmentHolder holder) { return defaultValue.get(); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue); }
    }
}
