// Stand-in for Vista's ViewFinderBlockEntity: keeps its lens item, orientation, zoom, FOV, lock, broadcast UUID and reference frame.
package net.mehvahdjukaar.vista.common.view_finder;

import java.util.UUID;

import net.mehvahdjukaar.vista.VistaMod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class ViewFinderBlockEntity extends BlockEntity {
    private ItemStack displayedItem = ItemStack.EMPTY;
    private final Quaternionf localOrientation = new Quaternionf();
    private ReferenceFrame referenceFrame = partialTicks -> new Quaternionf();
    private int zoomLevel = 1;
    private float fov = 70f;
    private boolean locked;
    private UUID broadcastUUID = UUID.randomUUID();

    public ViewFinderBlockEntity(BlockPos pos, BlockState state) {
        super(VistaMod.VIEWFINDER_TILE.get(), pos, state);
    }

    /** The lens in the single slot (empty stack when none). */
    public ItemStack getDisplayedItem() {
        return displayedItem;
    }

    public void setDisplayedItem(ItemStack stack) {
        displayedItem = stack;
        setChanged();
    }

    public boolean isEmpty() {
        return displayedItem.isEmpty();
    }

    /** Vista's own lens items are not part of the stand-in, so nothing is accepted here. */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return false;
    }

    /** Rotation of the camera relative to its reference frame; a copy. */
    public Quaternionf getLocalOrientation(float partialTicks) {
        return new Quaternionf(localOrientation);
    }

    public void setLocalOrientation(Quaternionf rotation) {
        localOrientation.set(rotation);
        setChanged();
    }

    public ReferenceFrame getReferenceFrame() {
        return referenceFrame;
    }

    public void setReferenceFrame(ReferenceFrame frame) {
        referenceFrame = frame;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoom) {
        zoomLevel = zoom;
        setChanged();
    }

    /** Full vertical field of view, degrees. */
    public float getFOV() {
        return fov;
    }

    public void setFOV(float degrees) {
        fov = degrees;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Orientation, zoom and lock as sent by the server, applied without checks. */
    public void setTrustedInternalAttributes(Quaternionf localRot, int zoom, boolean locked) {
        localOrientation.set(localRot);
        zoomLevel = zoom;
        this.locked = locked;
    }

    public UUID getBroadcastUUID() {
        return broadcastUUID;
    }

    public void setBroadcastUUID(UUID id) {
        broadcastUUID = id;
    }

    /** The lens position in the world: the block's centre. */
    public Vec3 getGlobalPosition(float partialTicks) {
        return Vec3.atCenterOf(getBlockPos());
    }

    public boolean isInWorld() {
        return level != null && !isRemoved();
    }
}
