// Stand-in for Vista's ReferenceFrame: the rotation a view finder's local orientation is relative to.
package net.mehvahdjukaar.vista.common.view_finder;

import org.joml.Quaternionf;

public interface ReferenceFrame {

    Quaternionf getRotation(float partialTicks);
}
