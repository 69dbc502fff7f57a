package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Under the agent, the loaded JDK classes and the application's classes are recompiled (written
 * out by the recompiler's dump option), a hooked call of the application reaches its trampoline,
 * and the application prints what it prints without the agent; by redefining and by retransforming.
 * The recompiler's debug log lists the recompilations.
 */
class RecompileIT
{
    public static final class App
    {
        public static void main(final String[] args)
        {
            final Object probe = new Object()
            {
                @Override
                public String toString()
                {
                    for (final StackTraceElement frame : new Throwable().getStackTrace())
                        if (frame.getClassName().startsWith("valvirel.core.trampolines."))
                            return "hooked";
                    return "plain";
                }
            };
            System.out.println(String.valueOf(probe));
            System.out.println(" abc ".trim().substring(1) + new StringBuilder("x").append(1) + new String(new char[] {'y'}));
            System.out.println(new File("/a//b/").getPath() + " " + Base64.getEncoder().encodeToString("hi".getBytes()));
        }
    }

    @Test
    void classesRecompiledAndHooksReached() throws Exception
    {
        for (final String retransform : new String[] {"false", "true"})
        {
            final File dump = Files.createTempDirectory("recompiled").toFile();
            final File vmLog = new File(dump, "vm.log");
            final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                    "-Doceanic.recompiler.PreferRetransform=" + retransform, "-Doceanic.debug.recompiler.dir=" + dump,
                    "-Doceanic.debug.recompiler=true", "-Doceanic.debug.log=" + vmLog));
            assertEquals(0, run.exitCode, run.toString());
            assertTrue(run.output.contains("hooked\nbcx1y\n/a/b aGk=\n"), run.toString());
            // loaded before the start: recompiled by the reload of the loaded classes, with its enter hook
            final File jdkClass = new File(dump, "java/io/UnixFileSystem.class");
            assertTrue(new String(Files.readAllBytes(jdkClass.toPath()), "ISO-8859-1").contains("valvirel/core/trampolines/TaintPropagationTrampoline"), retransform);
            assertTrue(new File(dump, "valvirel/it/RecompileIT$App.class").isFile(), retransform);
            // the VM log, written while the transformer logs through it, has the recompilations
            assertTrue(new String(Files.readAllBytes(vmLog.toPath()), "UTF-8").contains("Start class=valvirel.it.RecompileIT$App "), retransform);
        }
    }
}
