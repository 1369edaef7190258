// Stand-in for the mod loader's transforming class loader: defines classes from class directories itself, with the mixins applied.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Meant as the JVM's system class loader ({@code -Djava.system.class.loader=<this class>}). Classes
 * found in a class directory (the mod, the stand-ins, tests, the example) are defined here, after
 * Mixin has transformed them; the JDK, Mixin, MixinExtras, ASM, this package and every class from
 * a jar come from the parent. Mixin starts when the first class of ours is defined.
 */
public class MixinTransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "com.llamalad7.", "org.objectweb.asm.", "net.neoforged.fml.loading.mixin."};

    static {
        registerAsParallelCapable();
    }

    static MixinTransformingClassLoader instance;

    public MixinTransformingClassLoader(ClassLoader parent) {
        super("mixin", parent);
        instance = this;
    }

    /**
     * Optional mods' packages and ids: a mod that is not installed has no classes. Once the host
     * has declared the mod list (it names "minecraft"), these are served only while it names the
     * mod; before that (e.g. classes linked before the host starts) nothing is decided yet. A class
     * loaded once stays reachable (the JVM answers from its own cache): one JVM, one mod list.
     */
    private static final String[][] OPTIONAL_MODS = {{"dev.ryanhcode.sable.", "sable"},
            {"com.seibel.distanthorizons.", "distanthorizons"}, {"dev.engine_room.flywheel.", "flywheel"},
            {"com.simibubi.create.", "create"}};

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!installed(name)) throw new ClassNotFoundException(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = parentFirst(name) ? null : getParent().getResource(name.replace('.', '/') + ".class");
                c = url != null && "file".equals(url.getProtocol()) ? define(name, url) : getParent().loadClass(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private boolean installed(String name) throws ClassNotFoundException {
        for (String[] mod : OPTIONAL_MODS) {
            if (!name.startsWith(mod[0])) continue;
            try {
                Class<?> modList = loadClass("net.neoforged.fml.ModList", false);
                Object mods = modList.getMethod("get").invoke(null);
                Method isLoaded = modList.getMethod("isLoaded", String.class);
                return !(Boolean) isLoaded.invoke(mods, "minecraft") || (Boolean) isLoaded.invoke(mods, mod[1]);
            } catch (ReflectiveOperationException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return true;
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        MixinLaunchService.start();
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = MixinLaunchService.transform(name, in.readAllBytes());
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
