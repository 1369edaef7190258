// Stand-in for CC:Tweaked's IComputerAccess (dan200.computercraft.api.peripheral): the computer a peripheral is attached to.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
}
