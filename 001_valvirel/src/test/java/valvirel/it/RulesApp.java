package valvirel.it;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Application for RulesIT: greets a name, replaces its rules file (args[0]) with args[1], then
 * greets until the new rules give an answer holding args[2] (at most 20 s).
 */
public final class RulesApp
{
    static String greet(final String name)
    {
        return "hello " + name;
    }

    private static String call(final String name)
    {
        try
        {
            return greet(name);
        }
        catch (final Throwable t)
        {
            return "refused: " + t;
        }
    }

    public static void main(final String[] args) throws Exception
    {
        final String first = call("<b>");
        System.out.println("first: " + first);
        System.out.println("plain: " + call("bob"));
        Files.write(Paths.get(args[0]), args[1].getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 100; i++)
        {
            final String next = call("<b>");
            if (next.contains(args[2]))
            {
                System.out.println("changed: " + next);
                return;
            }
            Thread.sleep(200);
        }
        System.out.println("unchanged");
    }
}
