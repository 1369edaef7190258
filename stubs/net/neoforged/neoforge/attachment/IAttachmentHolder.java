// Stand-in for NeoForge's IAttachmentHolder (net.neoforged.neoforge.attachment): an object that keeps data attachments.
package net.neoforged.neoforge.attachment;

import org.jetbrains.annotations.Nullable;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    <T> T getData(AttachmentType<T> type);

    @Nullable
    <T> T setData(AttachmentType<T> type, T data);
}
