/*
 * Represents one entity declaration: raw text, name, source and value. The constructor also
 * derives the references found in the value and the value with those references removed. Both
 * derived fields are fixed at construction, and DTD reads them for its expansion counts and
 * lengths.
 */
package valvirel.core.security.xml;

import java.util.List;

public final class Entity implements Externable {

   private final String        entity;
   private final String        name;
   private final Source        source;
   private final String        value;
   private final List<Reference> references;
   private final String        formattedValue;

   Entity(String entity, String name, Source source, String value) {
      this.entity = entity;
      this.name = name;
      this.source = source;
      this.value = value;
      // Must be computed before formattedValue, which removes exactly these references from the
      // value.
      this.references = XMLComponent.getReferences(value);
      this.formattedValue = formattedValue(value, this.references);
   }


   public String getName() { return this.name; }

   @Override
   public String getType() { return "ENTITY"; }

   @Override
   public Source getSource() { return this.source; }

   String getValue() { return this.value; }

   public List<Reference> getReferences() { return this.references; }

   String getFormattedValue() { return this.formattedValue; }

   public boolean isExternal() { return this.source.isExternal(); }

   @Override
   public String toString() { return this.entity; }

   /**
    * Removes each reference's name from the value, whose outer quotes the parser has already
    * taken off. What remains is the entity's own text, which counts toward expansion lengths.
    */
   private static String formattedValue(String value, List<Reference> refs) {
      if(!refs.isEmpty()) {
         for(Reference ref : refs) {
            value = value.replaceAll(ref.getName(), "");
         }
      }
      return value;
   }

}
