/*
 * Starts a child JVM with the current java command, the same classpath and the same system class
 * loader class, and runs the given class's main in it. Standard output and standard error are
 * merged into a temporary log. The method waits up to 120 seconds and kills the child if it has
 * not ended. It then reads and deletes the log and asserts that the child ended with exit code 0.
 * The log text becomes the failure message, or the return value when the check passes.
 */
package ru.rennonor.vistathermal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs {@code main} as a game of its own (one mod list per JVM) under the same class loader; returns its output. */
public final class SecondGame {

    private SecondGame() {}

    public static String run(Class<?> main, String... jvmArgs) throws Exception {
        Path log = Files.createTempFile("second-game", ".log");
        // Falls back to plain "java" when the current process's command is not known.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-Xshare:off",
                "-Djava.system.class.loader=" + ClassLoader.getSystemClassLoader().getClass().getName()));
        cmd.addAll(List.of(jvmArgs));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A hung child is killed, but its log is still read, so the failed assertion shows what it
        // printed.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly();
        String out = Files.readString(log);
        Files.delete(log);
        assertTrue(ended && p.exitValue() == 0, out);
        return out;
    }
}
