// Stand-in for CC:Tweaked's LuaFunction (dan200.computercraft.api.lua): marks a method callable from Lua.
package dan200.computercraft.api.lua;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    boolean mainThread() default false;
}
