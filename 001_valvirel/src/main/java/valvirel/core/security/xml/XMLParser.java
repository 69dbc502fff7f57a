/*
 * Reads a document's prolog by moving a single cursor forward through the string, each private
 * step consuming input. parseXML skips leading whitespace, comments and processing instructions,
 * reads an optional DOCTYPE with its entity declarations, and treats the rest as the body. Parsing
 * is lenient: a missing name or string becomes "", and other markup in the internal subset is
 * skipped up to its '>'.
 */
package valvirel.core.security.xml;

import java.util.ArrayList;

public class XMLParser {

  private final String xml;
  /**
   * Each step advances this cursor and nothing resets it, so every parse call continues where the
   * previous one stopped.
   */
  private int pos;

  XMLParser(String xml) {
    this(xml, 0);
  }

  XMLParser(String xml, int pos) {
    this.xml = xml;
    this.pos = pos;
  }

  XML parseXML() {
    skipTrivia();
    DTD dtd = parseDTD();
    skipTrivia();
    Body body = new Body(xml.substring(pos));
    return new XML(xml, dtd, body);
  }

  DTD parseDTD() {
    // The DOCTYPE must start exactly at the cursor after trivia; otherwise there is no DTD and
    // everything remaining becomes the body.
    if (!xml.startsWith(XMLComponent.OPEN_DOCTYPE, pos)) {
      return DTD.EMPTY;
    }

    int dtdStart = pos;
    pos += XMLComponent.OPEN_DOCTYPE.length();

    skipWhitespace();
    String name = parseName();
    skipWhitespace();
    Source source = parseSource();
    skipWhitespace();

    ArrayList<Entity> entities = new ArrayList<>();
    if (xml.startsWith(XMLComponent.OPEN_DEFINITION, pos)) {
      ++pos;
      skipTrivia();

      // Each branch advances pos by at least one character, so the loop ends at ']' or at the end
      // of input.
      while (pos < xml.length() && xml.charAt(pos) != XMLComponent.CLOSE_DEFINITION.charAt(0)) {
        if (xml.startsWith(XMLComponent.OPEN_ENTITY, pos)) {
          Entity entity = parseEntity();
          if (entity != null) {
            entities.add(entity);
          }
        } else {
          skipToTagEnd();
        }
        skipTrivia();
      }
    }

    // Skips the ']' and anything else up to the DOCTYPE's '>', so the stored DTD text runs from
    // <!DOCTYPE through that '>'.
    skipToTagEnd();
    return new DTD(xml.substring(dtdStart, pos), name, source, entities);
  }

  private Source parseSource() {
    if (xml.startsWith(XMLComponent.EXTERNAL_PUBLIC, pos)) {
      pos += XMLComponent.EXTERNAL_PUBLIC.length();
      skipWhitespace();
      skipString(); // Ignore the required public id
      skipWhitespace();
      // For PUBLIC, the second quoted string is the system identifier and becomes the URI.
      String systemId = parseQuotedString();
      return new Source(Source.Domain.PUBLIC, systemId);
    }
    if (xml.startsWith(XMLComponent.EXTERNAL_SYSTEM, pos)) {
      pos += XMLComponent.EXTERNAL_SYSTEM.length();
      skipWhitespace();
      String systemId = parseQuotedString();
      return new Source(Source.Domain.SYSTEM, systemId);
    }
    return new Source(Source.Domain.INTERNAL, XMLComponent.EMPTY_STRING);
  }

  private Entity parseEntity() {
    if (!xml.startsWith(XMLComponent.OPEN_ENTITY, pos)) {
      return null;
    }

    int entityStart = pos;
    pos += XMLComponent.OPEN_ENTITY.length();
    skipWhitespace();

    // The '%' of a parameter entity is consumed, and the resulting Entity does not record it.
    if (pos < xml.length() && xml.charAt(pos) == XMLComponent.OPEN_INTERN_REF.charAt(0)) {
      ++pos;
      skipWhitespace();
    }
    String name = parseName();
    skipWhitespace();

    if (pos >= xml.length()) {
      return null;
    } else if (XMLLexer.isStringStart(xml.charAt(pos))) {
      String value = parseQuotedString();
      skipToTagEnd();
      return new Entity(xml.substring(entityStart, pos),
          name, Source.INTERNAL, value);
    } else if (xml.startsWith(XMLComponent.EXTERNAL_PUBLIC, pos)
        || xml.startsWith(XMLComponent.EXTERNAL_SYSTEM, pos)) {
      Source source = parseSource();
      skipToTagEnd();
      // An external entity's value is its URI, so DTD derives that entity's references and length
      // from the URI text.
      return new Entity(xml.substring(entityStart, pos),
          name, source, source.getUri());
    }

    // Declarations that are neither quoted nor PUBLIC/SYSTEM are skipped past their '>' and
    // dropped.
    skipToTagEnd();
    return null;
  }

  private String parseQuotedString() {
    int start = pos;
    skipString();
    if (start == pos) {
      return XMLComponent.EMPTY_STRING;
    }
    // The cursor now sits past the closing quote; dropping the first and last characters turns
    // 'abc' into abc.
    return xml.substring(start + 1, pos - 1);
  }

  private String parseName() {
    int start = pos;
    pos = XMLLexer.skipName(xml, pos);
    if (start == pos) {
      return XMLComponent.EMPTY_STRING;
    }
    return xml.substring(start, pos);
  }

  private void skipString() {
    pos = XMLLexer.skipString(xml, pos);
  }

  private void skipWhitespace() {
    pos = XMLLexer.skipWhitespace(xml, pos);
  }

  private void skipTrivia() {
    pos = XMLLexer.skipTrivia(xml, pos);
  }

  private void skipToTagEnd() {
    pos = XMLLexer.skipToTagEnd(xml, pos);
  }
}
