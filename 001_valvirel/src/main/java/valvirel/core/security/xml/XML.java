/*
 * Entry point that turns a string into a parsed document made of a DTD and the remaining body.
 * Blank input returns a shared empty document without parsing. isExternal reports whether the DTD
 * or any of its entities declares a non-internal source.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

public final class XML {

   private static final XML      EMPTY = new XML("", DTD.EMPTY, Body.EMPTY);

   public static XML create(String xmlStr) {

      if(StringUtils.isBlank(xmlStr)) return EMPTY;

      // Parses from the start of the string; see XMLParser.parseXML.
      return new XMLParser(xmlStr).parseXML();
   }


   private final String  xmlString;
   private final DTD dtd;
   private final Body body;

   XML(String xmlString, DTD dtd, Body body) {
      this.xmlString =  xmlString;
      this.dtd = dtd;
      this.body =  body;
   }


   public boolean isExternal() {
      if(this.dtd.isExternal()) return true;
      for(Entity entity : this.dtd.getEntities())
         if(entity.isExternal()) return true;
      return false;
   }

   public DTD getDTD() { return this.dtd; }

   public Body getBody() { return this.body; }

   @Override
   public String toString() { return this.xmlString; }

}
