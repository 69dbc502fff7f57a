package valvirel.it;

/** A tiny application run under the agent; what it prints must be the same with or without it. */
public final class SampleApp
{
    public static void main(final String[] args)
    {
        final StringBuilder text = new StringBuilder("sample");
        for (final String arg : args)
            text.append(' ').append(arg.toUpperCase());
        System.out.println(text);
        System.out.println(String.join(",", "a", "b", "c").replace(',', ';') + " " + text.length());
    }
}
