package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.InvalidPathException;
import java.util.Base64;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.trampolines.TaintPropagationTrampoline;

/**
 * Per-character taint through the trampolines' hooks, as rewritten code calls them, with the store
 * and operations the agent's start creates. Taint is shown as '#' (tainted) and '.' per character.
 */
class TaintTrackingTest {

    private static TaintingService service;

    @BeforeAll
    static void start() {
        TaintingService.initialize(JREInfo.getHostInfo(), new AgentOptions(new HashMap<String, String>()), false);
        service = TaintingService.getInstance();
    }

    /** A new string of text tainted where marks has '#'. */
    private static String taint(String text, String marks) {
        final TaintData[] data = new TaintData[text.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = marks.charAt(i) == '#' ? new TaintData() : null;
        }
        return service.newTaintedString(text, data);
    }

    private static String marks(TaintData[] data, int length) {
        if (data == null) {
            return "untainted";
        }
        final StringBuilder marks = new StringBuilder();
        for (int i = 0; i < length; i++) {
            marks.append(i < data.length && data[i] != null ? '#' : '.');
        }
        return marks.toString();
    }

    private static String marks(String s) {
        return marks(service.getTaintData(s), s.length());
    }

    @Test
    void stringOperationsKeepTaintOnTheirCharacters() {
        final String s = taint("abcdef", "..##..");
        assertEquals(".##", marks(StringTrampoline.substring(s, 1, 4)));
        assertEquals("..##....", marks(StringTrampoline.concat(s, "xy")));
        assertEquals("..##..", marks(StringTrampoline.toUpperCase(s)));
        assertEquals("..#...", marks(StringTrampoline.replace(s, 'd', 'z')));
        assertEquals("##", marks(StringTrampoline.trim(taint("  ab  ", "..##.."))));
        final String[] parts = StringTrampoline.split(taint("ab,cd", "#...#"), ",");
        assertEquals("#.", marks(parts[0]));
        assertEquals(".#", marks(parts[1]));
        assertEquals("untainted", marks(StringTrampoline.substring("abcdef", 1, 4)));
    }

    @Test
    void replaceMarksEachInsertedReplacementAndKeepsAnUnchangedReceiver() {
        // An empty pattern puts the replacement before every char and at the end: "XaXbX".
        assertEquals(".#.#.", marks(StringTrampoline.replace_CharSequence(taint("ab", "##"), "", "X")));
        // A builder's taint is sized to its capacity, not its length.
        final StringBuilder replacement = new StringBuilder();
        StringBuilderTrampoline.append_String(replacement, taint("X", "#"));
        assertEquals(".#.", marks(StringTrampoline.replace_CharSequence("a.b", ".", replacement)));
        // Replacing a char by itself gives back the receiver, whose taint must stay.
        final String s = taint("abc", "###");
        assertSame(s, StringTrampoline.replace(s, 'b', 'b'));
        assertEquals("###", marks(s));
    }

    @Test
    void builderAndBufferOperationsKeepTaintOnTheirCharacters() {
        final StringBuilder sb = new StringBuilder("xy");
        StringBuilderTrampoline.append_String(sb, taint("ab", "#."));
        StringBuilderTrampoline.insert_CharSequence(sb, 0, new StringBuilder(taint("cd", ".#")));
        StringBuilderTrampoline.deleteCharAt(sb, 1);
        assertEquals("cxyab", sb.toString());
        assertEquals("...#.", marks(StringBuilderTrampoline.toString(sb)));
        StringBuilderTrampoline.reverse(sb);
        assertEquals(".#...", marks(StringBuilderTrampoline.toString(sb)));
        assertEquals("untainted", marks(StringBuilderTrampoline.toString(new StringBuilder("plain").append(1))));

        final StringBuffer buffer = new StringBuffer("xy");
        StringBufferTrampoline.append_String(buffer, taint("ab", "#."));
        assertEquals("..#.", marks(StringBufferTrampoline.toString(buffer)));
        StringBufferTrampoline.reverse(buffer);
        // The reverse writes the buffer's array directly: its cached toString must not survive.
        assertEquals("bayx", StringBufferTrampoline.toString(buffer));
        assertEquals(".#..", marks(StringBufferTrampoline.substring(buffer, 0, 4)));
    }

    @Test
    void arraysCarryTaint() {
        final char[] chars = StringTrampoline.toCharArray(taint("abcd", ".##."));
        final char[] dest = new char[6];
        TaintPropagationTrampoline.arraycopy(chars, 1, dest, 0, 3);
        assertEquals("##....", marks(service.getTaintData(dest), 6));
        assertEquals(".##...", marks(service.getTaintData(TaintPropagationTrampoline.copyOf(chars, 6)), 6));
        assertEquals("#.", marks(service.getTaintData(TaintPropagationTrampoline.copyOf(chars, 2, 4)), 2));
        // A changed element loses its taint.
        dest[0] = 'z';
        assertEquals(".#....", marks(service.getTaintData(dest), 6));
        assertEquals("##", marks(StringTrampoline.valueOf(chars, 1, 2)));
    }

    @Test
    void encodersCarryTaint() throws Exception {
        final String plain = taint("a b/é", "...##");
        final String encoded = TaintPropagationTrampoline.encode(null, null, plain, "UTF-8", URLEncoder.encode(plain, "UTF-8"));
        assertEquals("a+b%2F%C3%A9", encoded);
        assertEquals("...#########", marks(encoded));
        final String decoded = TaintPropagationTrampoline.decode(null, null, encoded, "UTF-8", URLDecoder.decode(encoded, "UTF-8"));
        assertEquals("...##", marks(decoded));

        final byte[] bytes = StringTrampoline.getBytes(taint("abcdef", "#....."));
        final String base64 = TaintPropagationTrampoline.JavaBase64_encodeToString(null, null, bytes, Base64.getEncoder().encodeToString(bytes));
        assertEquals("##......", marks(base64));
        final byte[] back = TaintPropagationTrampoline.JavaBase64_decode(null, null, base64, Base64.getDecoder().decode(base64));
        assertEquals("##....", marks(service.getTaintData(back), 6));
        assertNull(service.getTaintData(Base64.getDecoder().decode("YWJj")));
    }

    @Test
    void pathNormalizationKeepsTaint() {
        assertSame(Action.NOP, TaintPropagationTrampoline.normalizeUnix(null, null, "/a//b/"));
        final Object normalized = TaintPropagationTrampoline.normalizeUnix(null, null, taint("/a//b/", "..##.#"));
        assertEquals("/a/b", ((ReturnAction) normalized).get());
        assertEquals("..#.", marks((String) ((ReturnAction) normalized).get()));
        final Object win = TaintPropagationTrampoline.normalizeWinNT(null, null, taint("c:/x//y", "###...#"));
        assertEquals("c:\\x\\y", ((ReturnAction) win).get());
        assertEquals("###..#", marks((String) ((ReturnAction) win).get()));
        assertThrows(InvalidPathException.class,
                () -> TaintPropagationTrampoline.UnixPath_normalizeAndCheck(null, null, taint("/a\u0000b", "####")));
        assertNull(TaintPropagationTrampoline.Util_toString(null, null, new byte[0], null));
    }
}
