// Stand-in for NeoForge's IAttachmentHolder (net.neoforged.neoforge.attachment): an object that keeps data attachments.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    <T> T getData(AttachmentType<T> type);
}
