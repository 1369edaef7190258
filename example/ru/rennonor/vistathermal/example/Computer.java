// Host side of CC:Tweaked: a computer a peripheral attaches to, calling its @LuaFunction methods with Lua values as CC's dispatch does.
package ru.rennonor.vistathermal.example;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

public final class Computer implements IComputerAccess {
    /**
     * Calls {@code peripheral.method(args)}; Lua numbers are Doubles, strings Strings, booleans Booleans, nil null.
     * Returns the Lua results (none for a void method); a wrong argument or an error raised by the method is a LuaException.
     */
    public Object[] call(IPeripheral peripheral, String method, Object... args) throws LuaException {
        // The lookup runs before any argument is converted, so an unknown method name fails with
        // the Lua "nil value" message even when the arguments are also wrong.
        Method m = find(peripheral.getClass(), method);
        Type[] types = m.getGenericParameterTypes();
        Object[] javaArgs = new Object[types.length];
        // Each declared parameter gets one argument; a missing one becomes null (nil), and
        // arguments beyond the parameter count are dropped. Lua numbers its arguments from 1,
        // hence i + 1 in error messages.
        for (int i = 0; i < types.length; i++) {
            javaArgs[i] = convert(types[i], i < args.length ? args[i] : null, i + 1);
        }
        try {
            Object result = m.invoke(peripheral, javaArgs);
            // Checked before wrapping, since a void method's invoke result is null and would
            // otherwise come back as one nil result.
            if (m.getReturnType() == void.class) return new Object[0];
            // An Object[] result is spread into several Lua results; any other value, null
            // included, is a single result.
            return result instanceof Object[] many ? many : new Object[] {result};
        } catch (InvocationTargetException e) {
            // A LuaException raised by the peripheral is passed on as is, so the caller sees the
            // method's own message; any other exception is reported as a host-side failure
            // instead.
            if (e.getCause() instanceof LuaException lua) throw lua;
            throw new IllegalStateException("Java exception in " + method, e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method find(Class<?> type, String name) throws LuaException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(LuaFunction.class)) return m;
        }
        throw new LuaException("attempt to call field '" + name + "' (a nil value)");
    }

    private static Object convert(Type type, Object value, int index) throws LuaException {
        // Optional<T> parameters accept nil as Optional.empty(); otherwise the inner type is
        // converted with the same argument index.
        if (type instanceof ParameterizedType p && p.getRawType() == Optional.class) {
            return value == null ? Optional.empty() : Optional.of(convert(p.getActualTypeArguments()[0], value, index));
        }
        // Any Number is accepted, so an Integer passed from Java converts as well as a Double.
        if (type == double.class || type == Double.class) return number(value, index);
        if (type == int.class || type == Integer.class) {
            double d = number(value, index);
            // Example: 2.5 has floor 2.0, so it fails; NaN fails because NaN never equals itself;
            // infinity equals its own floor, which is why isInfinite is checked separately.
            if (d != Math.floor(d) || Double.isInfinite(d)) throw bad(index, "number has no integer representation");
            return (int) d;
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean b) return b;
            throw bad(index, "boolean expected, got " + luaType(value));
        }
        if (type == String.class) {
            if (value instanceof String s) return s;
            // A number given for a string parameter becomes its Double.toString text, e.g. 3.0
            // gives "3.0".
            if (value instanceof Double d) return d.toString();
            throw bad(index, "string expected, got " + luaType(value));
        }
        // A parameter type with no branch here is a host-side gap, not a bad Lua argument, so it
        // is not a LuaException.
        throw new IllegalStateException("parameter type not handled: " + type);
    }

    private static double number(Object value, int index) throws LuaException {
        if (value instanceof Number n) return n.doubleValue();
        throw bad(index, "number expected, got " + luaType(value));
    }

    private static LuaException bad(int index, String what) {
        return new LuaException("bad argument #" + index + " (" + what + ")");
    }

    private static String luaType(Object v) {
        // Any value that is not nil, a string, a boolean or a Number is reported as "table".
        return v == null ? "nil" : v instanceof String ? "string" : v instanceof Boolean ? "boolean"
                : v instanceof Number ? "number" : "table";
    }
}
