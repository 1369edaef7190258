// Stand-in for CC:Tweaked's IPeripheral (dan200.computercraft.api.peripheral): a peripheral a computer attaches to.
package dan200.computercraft.api.peripheral;

import org.jetbrains.annotations.Nullable;

public interface IPeripheral {
    String getType();

    boolean equals(@Nullable IPeripheral other);

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }
}
