package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A patch rule of the rules file, compiled by the system compiler (UseSystemCompiler; the
 * other tests' patches take the default), runs at the patched method and raises an event; a change
 * of the file while the application runs changes the behaviour (the new patch reads through JavaMethod
 * and JavaField); a malformed rule file of the rules folder is reported with its path
 * while the rest applies.
 */
class RulesIT
{
    private static String rules(final String code)
    {
        return "app \"it\" {\n version: 2.12\n patch \"guard\" {\n"
                + "  location: \"valvirel/it/RulesApp.greet(Ljava/lang/String;)Ljava/lang/String;\"\n"
                + "  code: ```\n public void patch(JavaFrame frame) {\n String name = (String) frame.getArgument(0);\n"
                + code + "\n }\n ```\n }\n}\n";
    }

    @Test
    void patchRunsAndFollowsTheRulesFile(@TempDir final Path dir) throws Exception
    {
        final Path rulesFile = dir.resolve("rules.armr");
        Files.write(rulesFile, rules("if (name.indexOf('<') >= 0) {\n ArmrEvent event = ArmrEvent.load(\"markup in greeting\", 7);\n"
                + " event.addExtension(\"input\", name);\n event.commit();\n"
                + " frame.raiseException(new SecurityException(\"markup refused\"));\n }").getBytes(StandardCharsets.UTF_8));
        final Path ruleDir = Files.createDirectory(dir.resolve("rules"));
        final Path bad = Files.write(ruleDir.resolve("bad.armr"), "app \"bad\" {\n version 2.12\n}\n".getBytes(StandardCharsets.UTF_8));
        final Path log = dir.resolve("events.log");

        final AgentRun run = AgentRun.run(RulesApp.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                "-Doceanic.rules.local=" + rulesFile, "-Doceanic.rules.dir=" + ruleDir, "-Doceanic.rules.poll=1",
                "-Doceanic.log.file=" + log, "-Doceanic.UseSystemCompiler=true"), rulesFile.toString(), rules("frame.raiseException(new IllegalStateException(\"v2 \" + JavaMethod.load("
                        + "\"java/lang/Integer.toHexString(I)Ljava/lang/String;\").call(null, 255) + JavaField.load(\"java/io/File.separator\").readString()));"), "v2");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("first: refused: java.lang.SecurityException: markup refused"), run.toString());
        assertTrue(run.output.contains("plain: hello bob"), run.toString());
        assertTrue(run.output.contains("changed: refused: java.lang.IllegalStateException: v2 ff" + File.separator), run.toString());
        assertTrue(run.output.contains("Invalid ARMR syntax in " + bad + ", line 2: expected ':'"), run.toString());
        final String events = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(events.contains("markup in greeting") && events.contains("input=<b>"), events + run);
    }
}
