package ru.rennonor.vistathermal.state;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Per-view-finder camera state stored as a serializable NeoForge data attachment,
 *  so the persisted part of the state survives a world save/load. */
public final class CameraAttachments {

    private CameraAttachments() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "vista_thermal_camera");

    /**
     * Registered lazily; the supplier resolves only after ATTACHMENT_TYPES has been hooked onto
     * the mod bus by init, so reading it earlier fails.
     */
    public static final Supplier<AttachmentType<CameraState>> STATE =
            ATTACHMENT_TYPES.register("camera_state", () -> AttachmentType
                    .<CameraState>serializable(CameraState::new)
                    .build());

    /**
     * Must run during mod construction, before registries freeze, or the camera_state attachment
     * type never exists.
     */
    public static void init(IEventBus modBus) {
        ATTACHMENT_TYPES.register(modBus);
    }
}
