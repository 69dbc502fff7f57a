package valvirel.core.security.xml;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.marshal.ExternalXmlEntityConfig;

/**
 * Compares a document's DTD with the "xxe" block of a marshal rule: external DTDs and entities
 * must name one of the rule's URIs, and no entity may expand to more references or characters
 * than the rule's limits.
 */
public final class ExternalEntityCheck {

   private ExternalEntityCheck() { }

   /**
    * @return what breaks the rule, the first found, or null when the document keeps to it
    */
   public static String check(XML xml, ExternalXmlEntityConfig config) {
      DTD dtd = xml.getDTD();
      if(dtd.isExternal() && !isAllowed(dtd, config)) return "External DTD not allowed: " + dtd.getSource().getUri();
      for(Entity entity : dtd.getEntities()) {
         if(entity.isExternal() && !isAllowed(entity, config))
            return "External entity " + entity.getName() + " not allowed: " + entity.getSource().getUri();
         if(dtd.getActualEntityReferenceCount(entity) > config.getReferenceLimit().intValue())
            return "Entity " + entity.getName() + " exceeds the reference limit " + config.getReferenceLimit();
         if(dtd.getActualEntityStringLength(entity) > config.getReferenceExpansionLimit().intValue())
            return "Entity " + entity.getName() + " exceeds the expansion limit " + config.getReferenceExpansionLimit();
      }
      return null;
   }

   private static boolean isAllowed(Externable externable, ExternalXmlEntityConfig config) {
      String uri = externable.getSource().getUri();
      for(ArmrObjectIterator uris = config.getUris().getObjectIterator(); uris.hasNext() == ArmrBoolean.TRUE; ) {
         if(uri.equals(uris.next().toString())) return true;
      }
      return false;
   }

}
