/*
 * Parses XML text with XML.create and checks it against the external-entity settings of one
 * marshal rule read from ARMR text. That rule allows one DTD URI, a reference limit of 10 and an
 * expansion limit of 100. ExternalEntityCheck.check returns null when the document passes, and
 * otherwise a message about the breach it found. The tests also check how the DTD model counts
 * entity references and expanded length. They also check how the parser handles a truncated
 * doctype, and a doctype that follows trivia spread over several lines.
 */
package valvirel.core.security.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.factory.ArmrAppFactory;

class ExternalEntityCheckTest {

   /**
    * The rule text has one app with one marshal, so both get(0) calls pick the only one.
    */
   private static final ExternalXmlEntityConfig RULE = ArmrAppFactory.readApps(
         "app \"a\" {\n version: 2.12\n marshal \"m\" { action: protect\n"
               + " xxe: [uri: [\"http://localhost/ok.dtd\"], reference: [limit: 10, expansion: 100]] }\n}",
         "rules.armr").get(0).getMarshals().get(0).getExternalXmlEntityConfig();

   private static String check(String xml) {
      return ExternalEntityCheck.check(XML.create(xml), RULE);
   }

   @Test
   void externalDtdAndEntitiesAreCheckedAgainstTheRuleUris() {
      XML xml = XML.create("<?xml version=\"1.0\"?><!DOCTYPE r SYSTEM \"http://localhost/evil.dtd\"><r/>");
      assertTrue(xml.isExternal());
      assertEquals("External DTD not allowed: http://localhost/evil.dtd", ExternalEntityCheck.check(xml, RULE));
      // A PUBLIC doctype is checked by its system URI, which here is the allowed one.
      assertNull(check("<!DOCTYPE r PUBLIC \"-//x//EN\" \"http://localhost/ok.dtd\"><r/>"));

      xml = XML.create("<!DOCTYPE r [<!ENTITY xxe SYSTEM \"file:///etc/passwd\">]><r>&xxe;</r>");
      assertTrue(xml.isExternal());
      // The document counts as external because of an entity alone, since the DTD has no external
      // subset.
      assertFalse(xml.getDTD().isExternal());
      assertEquals("External entity xxe not allowed: file:///etc/passwd", ExternalEntityCheck.check(xml, RULE));
   }

   @Test
   void entityExpansionIsCountedAgainstTheRuleLimits() {
      StringBuilder laughs = new StringBuilder("<!DOCTYPE lolz [<!ENTITY lol0 \"lol\">");
      for (int i = 1; i < 10; i++) {
         // Each lolN holds ten references to lolN-1. So lol9 expands to 10^9 references and, at
         // three chars per lol, to 3 * 10^9 chars, which is beyond int range.
         laughs.append("<!ENTITY lol").append(i).append(" \"").append(String.format("&lol%d;", i - 1).repeat(10)).append("\">");
      }
      XML bomb = XML.create(laughs.append("]><lolz>&lol9;</lolz>").toString());
      Entity lol9 = bomb.getDTD().getEntities().get(9);
      assertEquals(1_000_000_000L, bomb.getDTD().getActualEntityReferenceCount(lol9));
      assertEquals(3_000_000_000L, bomb.getDTD().getActualEntityStringLength(lol9));
      assertFalse(bomb.isExternal());
      // lol1 has 10 references, which is still within the limit. lol2 has 100 and is the first
      // entity named, so the message names it rather than lol9.
      assertEquals("Entity lol2 exceeds the reference limit 10", ExternalEntityCheck.check(bomb, RULE));

      assertEquals("Entity b exceeds the expansion limit 100",
            check("<!DOCTYPE r [<!ENTITY a \"" + "x".repeat(60) + "\"><!ENTITY b \"&a;&a;\">]><r/>"));
      // Here b expands to three chars through three references, so both limits hold.
      assertNull(check("<!DOCTYPE r [<!ELEMENT r ANY><!ENTITY a \"x\"><!ENTITY b \"&a;&a;&a;\">]><r>&b;</r>"));
      XML quoted = XML.create("<!DOCTYPE r [<!ENTITY q \"'ab'\">]><r/>");
      // The single quotes inside the value are counted, so 'ab' is four long.
      assertEquals(4, quoted.getDTD().getActualEntityStringLength(quoted.getDTD().getEntities().get(0)));
   }

   @Test
   void unterminatedDoctypeReturnsAndDoctypeAfterMultiLineTriviaIsSeen() {
      // The timeout makes a parser that loops forever on a truncated doctype fail instead of
      // hanging the test.
      Assertions.assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
         assertEquals("<!DOCTYPE a \"", XML.create("<!DOCTYPE a \"").getDTD().toString());
         assertEquals("x", XML.create("<!DOCTYPE a [<!ENTITY x \"abc").getDTD().getEntities().get(0).getName());
      });
      XML xml = XML.create("<?xml version=\"1.0\"\n encoding=\"UTF-8\"?>\n<!-- a\n comment -->\n"
            + "<!DOCTYPE r SYSTEM \"http://localhost/evil.dtd\"><r/>");
      assertTrue(xml.isExternal());
      // The body starts right after the doctype, so the declaration and comment spanning several
      // lines did not hide the doctype.
      assertEquals("<r/>", xml.getBody().toString());
   }
}
