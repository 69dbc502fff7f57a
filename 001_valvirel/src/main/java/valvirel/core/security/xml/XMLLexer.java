/*
 * Position-based scanning helpers. Each takes the input and a start index and returns the index
 * just past what it skipped, or the same index when nothing matched, so callers detect a miss by
 * comparing positions. Pattern helpers match only at the start index. The character searches step
 * over quoted strings, so delimiters inside quotes are never taken as targets.
 */
package valvirel.core.security.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLLexer {

  private static final Pattern WHITESPACE_PATTERN = Pattern.compile(
      "[ \\t\\n\\r]+");
  /**
   * Any run of whitespace, comments and processing instructions, the XML declaration included.
   * DOTALL lets a comment or instruction span line breaks.
   */
  private static final Pattern TRIVIA_PATTERN = Pattern.compile(
      "(?:[ \\t\\n\\r]+|<!--.*?-->|<\\?.*?\\?>)*", Pattern.DOTALL);
  /**
   * Has no escapes: a quoted string ends at the first quote of the same kind.
   */
  private static final Pattern STRING_PATTERN = Pattern.compile(
      "'(?:[^'])*'|\"(?:[^\"])*\"");
  private static final Pattern XML_DECL_PATTERN = Pattern.compile(
      "<\\?xml.*?\\?>", Pattern.DOTALL);
  private static final Pattern NAME_PATTERN = Pattern.compile(
      "[A-Za-z_:][A-Za-z0-9._:-]*");

  /**
   * Group 1 is the bare name, but getReferences keys on the whole match, including the & or % and
   * the ;.
   */
  static final Pattern REFERENCE_PATTERN = Pattern.compile(
      "[&%]([A-Za-z_:][A-Za-z0-9._:-]*);");

  static int skipWhitespace(String str, int pos) {
    return skipPattern(str, pos, WHITESPACE_PATTERN);
  }

  static int skipTrivia(String str, int pos) {
    return skipPattern(str, pos, TRIVIA_PATTERN);
  }

  static int skipName(String str, int pos) {
    return skipPattern(str, pos, NAME_PATTERN);
  }

  static int skipString(String str, int pos) {
    return skipPattern(str, pos, STRING_PATTERN);
  }

  static int skipXMLDecl(String str, int pos) {
    return skipPattern(str, pos, XML_DECL_PATTERN);
  }

  static int skipToInternalSubsetStart(String str, int pos) {
    return skipToChar(str, pos, '[', '>');
  }

  /**
   * Moves one past the '>' if it is found; otherwise returns the input length.
   */
  static int skipToTagEnd(String str, int pos) {
    pos = skipToChar(str, pos, '>');
    if (pos < str.length()) {
      ++pos;
    }
    return pos;
  }

  /**
   * The region plus lookingAt anchors the match at pos without copying the string; a pos at or
   * past the end is returned unchanged.
   */
  private static int skipPattern(String str, int pos, Pattern pattern) {
    if (pos >= str.length()) {
      return pos;
    }

    Matcher matcher = pattern.matcher(str);
    matcher.region(pos, str.length());
    if (matcher.lookingAt()) {
      return matcher.end();
    }
    return pos;
  }

  /**
   * An unterminated quoted string runs to the end of input.
   */
  private static int skipToChar(String str, int pos, char target) {
    while (pos < str.length() && str.charAt(pos) != target) {
      if (isStringStart(str.charAt(pos))) {
        int end = skipString(str, pos);
        pos = end > pos ? end : str.length();
      } else {
        ++pos;
      }
    }
    return pos;
  }

  /**
   * Stops at whichever target comes first outside quotes: in SYSTEM 'a>b' [ it stops at '[', not
   * at the quoted '>'.
   */
  private static int skipToChar(String str, int pos, char target1, char target2) {
    while (pos < str.length() && str.charAt(pos) != target1 && str.charAt(pos) != target2) {
      if (isStringStart(str.charAt(pos))) {
        int end = skipString(str, pos);
        pos = end > pos ? end : str.length();
      } else {
        ++pos;
      }
    }
    return pos;
  }

  static boolean isStringStart(char x) {
    return x == '\'' || x == '"';
  }
}
