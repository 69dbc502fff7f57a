/*
 * Parses and holds a document type declaration: its raw text, root name, source and the entities
 * declared in its internal subset. Building the nested stack first marks every entity that reaches
 * itself through references, or that references such an entity. It then computes and caches two
 * figures per entity: how many reference-free entities its full expansion yields, and how many
 * characters that expansion holds. Callers can therefore bound entity expansion without expanding
 * anything. Circular entities get Integer.MAX_VALUE for both figures, and arithmetic that
 * overflows long saturates at Long.MAX_VALUE.
 */
package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DTD implements Externable {

   /**
    * Shared instance for input with no DOCTYPE; XMLParser.parseDTD returns it, and the empty XML
    * document uses it.
    */
   static final DTD EMPTY = new DTD();

   /**
    * Passed to every stack built in this class; if false, no scan would run and isCircular would
    * always answer false.
    */
   private static final boolean     TRACK_CIRCULAR_REFS  = true;
   @SuppressWarnings("unused")
   private static final boolean     IGNORE_CIRCULAR_REFS = false;

   private final String                  dtd;
   private final String                  name;
   private final Source                  source;
   private final EntityReferenceStack    entityReferenceStack;

   private DTD() {
      this.dtd = "";
      this.name = "";
      this.source = Source.EMPTY;
      this.entityReferenceStack = EntityReferenceStack.EMPTY;
   }

   DTD(String dtd, String name, Source source, List<Entity> entities) {
      this.dtd = dtd;
      this.name = name;
      this.source = source;
      // The stack does all scanning and size computation here, so the list must already be
      // complete; the stack stores the list as given rather than copying it.
      this.entityReferenceStack = new EntityReferenceStack(entities, TRACK_CIRCULAR_REFS);
   }


   public List<Entity> getEntities() { return this.entityReferenceStack.getEntities(); }

   public boolean isCircularEntity(Entity entity) { return this.entityReferenceStack.isCircular(entity); }

   /**
    * Looks the entity up by name, so any Entity with a matching name gets the same figure, and a
    * name this DTD does not declare gives 0.
    */
   public long getActualEntityReferenceCount(Entity entity) { return this.entityReferenceStack.getActualEntityReferenceCount(entity.getName()); }

   public long getActualEntityStringLength(Entity entity) { return this.entityReferenceStack.getActualEntityValueLength(entity.getName()); }


   public String getName() { return this.name; }

   @Override
   public String getType() { return "DTD"; }

   @Override
   public Source getSource() { return this.source; }

   public boolean isExternal() { return this.source.isExternal(); }

   @Override
   public String toString() { return this.dtd; }


   /**
    * Computes the circularity set and both size maps in its constructor; every later call is a
    * read, apart from the linear name lookup.
    */
   private static class EntityReferenceStack {

      /**
       * Built from an empty list, so the constructor returns before scanning and every lookup
       * gives 0.
       */
      static final EntityReferenceStack EMPTY = new EntityReferenceStack(new ArrayList<>(), DTD.TRACK_CIRCULAR_REFS);

      /**
       * Weighted count of reference-free entities in the full expansion: b with no references
       * counts 1, and a with two occurrences of &b; counts 0 + 1 * 2 = 2.
       */
      private final Map<Entity, Long>   entityReferenceCounts      = new HashMap<>();
      /**
       * Expanded length: the entity's own text plus each referenced entity's length times its
       * occurrences. If a has 1 character of its own and uses a 3-character b twice, the result is
       * 1 + 3 * 2 = 7.
       */
      private final Map<Entity, Long>   entityValueExpansionSizes  = new HashMap<>();
      private final boolean             shouldTrackCircularReferences;
      private final Set<Entity>         circularEntities           = new HashSet<>();
      private final List<Entity>        entities;

      private EntityReferenceStack(List<Entity> entities, boolean shouldTrackCircularReferences) {
         this.shouldTrackCircularReferences = shouldTrackCircularReferences;
         this.entities = entities;

         if(entities.isEmpty()) return;

         // Must run before the size loop, because the memoised recursion in referenceCountOf and
         // valueLengthOf never terminates on a cycle; circular entities are never recursed into.
         this.scanForCircularReference();

         for(Entity entity : entities) {
            if(this.isCircular(entity)) {
               // Integer.MAX_VALUE, widened to long, is the value reported for circular entities.
               entityReferenceCounts.put(entity, (long) Integer.MAX_VALUE);
               entityValueExpansionSizes.put(entity, (long) Integer.MAX_VALUE);
            }
            else {
               // The recursion may cache referenced entities before the loop reaches them; later
               // iterations then find those entries already present.
               this.referenceCountOf(entity);
               this.valueLengthOf(entity);
            }
         }
      }


      private List<Entity> getEntities() { return this.entities; }

      private boolean isCircular(Entity entity) {
         if(!this.shouldTrackCircularReferences) return false;
         return this.circularEntities.contains(entity);
      }

      private long getActualEntityReferenceCount(String entityName) {
         Entity entity = this.forName(entityName);
         if(entity == null) return 0;
         Long length = this.entityReferenceCounts.get(entity);
         return (length == null) ? 0 : length;
      }

      private long getActualEntityValueLength(String entityName) {
         Entity entity = this.forName(entityName);
         if(entity == null) return 0;
         Long length = this.entityValueExpansionSizes.get(entity);
         return (length == null) ? 0 : length;
      }

      /**
       * Linear scan in which the first entity with a matching name wins; returns null when none
       * matches.
       */
      private Entity forName(String entityName) {
         for(Entity entity : this.entities) {
            if(entityName.equals(entity.getName())) return entity;
         }
         return null;
      }

      private long expandEntityReferenceCount(Entity entity) {
         long                 actualRefCount = 0;
         List<Reference>      refs = entity.getReferences();
         // An entity with no references counts as one expansion of itself.
         if(refs.isEmpty()) return 1L;

         for(Reference ref : refs) {
            Entity   refEntity = this.forName(ref.getEntityName());
            // References to names this DTD does not declare contribute nothing.
            if(refEntity == null) continue;

            if(this.isCircular(refEntity)) {
               actualRefCount = Integer.MAX_VALUE;
            }
            else {
               actualRefCount = saturatedAdd(actualRefCount, this.referenceCountOf(refEntity), ref.getCount());
            }
         }

         return actualRefCount;
      }

      /**
       * Memoised wrapper: each entity is expanded at most once, and other entities reuse its
       * cached figure.
       */
      private long referenceCountOf(Entity entity) {
         Long count = this.entityReferenceCounts.get(entity);
         if(count == null) {
            count = this.expandEntityReferenceCount(entity);
            this.entityReferenceCounts.put(entity, count);
         }
         return count;
      }

      private long valueLengthOf(Entity entity) {
         Long length = this.entityValueExpansionSizes.get(entity);
         if(length == null) {
            length = this.expandEntityValueLength(entity);
            this.entityValueExpansionSizes.put(entity, length);
         }
         return length;
      }

      /**
       * Returns total + value * count, or Long.MAX_VALUE if either the product or the sum
       * overflows; value 2^40 with count 2^30 overflows and gives Long.MAX_VALUE.
       */
      private static long saturatedAdd(long total, long value, long count) {
         try {
            return Math.addExact(total, Math.multiplyExact(value, count));
         }
         catch(ArithmeticException e) {
            return Long.MAX_VALUE;
         }
      }

      private long expandEntityValueLength(Entity entity) {
         // Starts from the entity's text with reference names removed, so referenced text is not
         // counted twice.
         long                 actualValueLength = entity.getFormattedValue().length();
         List<Reference>      refs = entity.getReferences();
         if(refs.isEmpty()) return actualValueLength;

         for(Reference ref : refs) {
            Entity   refEntity = this.forName(ref.getEntityName());
            if(refEntity == null) continue;

            if(this.isCircular(refEntity)) {
               actualValueLength = Integer.MAX_VALUE;
            }
            else {
               actualValueLength = saturatedAdd(actualValueLength, this.valueLengthOf(refEntity), ref.getCount());
            }
         }

         return actualValueLength;
      }

      /**
       * Runs in two phases. The first marks entities that reach themselves. The second repeats
       * passes that mark any entity referencing a marked one. For a→b, b→c, c→b, phase one marks b
       * and c; a never reaches a, so only phase two marks it.
       */
      private void scanForCircularReference() {
         if(!this.shouldTrackCircularReferences) return;

         for(Entity entity : this.entities) {
            for(Reference ref : entity.getReferences()) {
               if(this.checkForCircularReference(entity, ref)) {
                  this.circularEntities.add(entity);
                  break;
               }
            }
         }

         boolean changed = true;
         // Terminates because every pass that sets changed adds at least one entity, and the set
         // can hold no more entities than the list.
         while(changed) {
            changed = false;
            for(Entity entity : this.entities) {
               if(this.circularEntities.contains(entity)) continue;
               for(Reference ref : entity.getReferences()) {
                  Entity   referenced = this.forName(ref.getEntityName());
                  if(referenced != null && this.circularEntities.contains(referenced)) {
                     this.circularEntities.add(entity);
                     changed = true;
                     break;
                  }
               }
            }
         }
      }

      private boolean checkForCircularReference(Entity entity, Reference reference) {
         // A fresh visited set for each starting reference keeps exploration from one reference
         // from blocking another.
         return this.reachesEntity(entity, reference, new HashSet<>());
      }

      /**
       * Depth-first search that returns true once a reference names the starting entity. The
       * visited set ends cycles that do not pass through the start, and undeclared names end a
       * branch.
       */
      private boolean reachesEntity(Entity entity, Reference reference, Set<Entity> visited) {
         String   refEntityName = reference.getEntityName();
         if(entity.getName().equals(refEntityName)) return true;
         Entity   referenced = this.forName(refEntityName);
         if(referenced == null || !visited.add(referenced)) return false;
         for(Reference ref : referenced.getReferences()) {
            if(this.reachesEntity(entity, ref, visited)) return true;
         }
         return false;
      }

   }

}
