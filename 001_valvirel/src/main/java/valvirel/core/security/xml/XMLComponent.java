/*
 * Holds the token constants shared by the parser, plus helpers for entity values. One helper
 * counts the distinct references in a value; the other strips surrounding quotes.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class XMLComponent {

   static final String OPEN_PROLOG		    = "<?";
   static final String OPEN_DOCTYPE      = "<!DOCTYPE";
   static final String OPEN_DEFINITION   = "[";
   static final String CLOSE_DEFINITION   = "]";
   static final String OPEN_ENTITY		    = "<!ENTITY";
   static final String CLOSE_TAG							= ">";
   static final String OPEN_INTERN_REF		= "%";
   static final String OPEN_EXTERN_REF		= "&";
   static final String CLOSE_REF			    = ";";
   static final char   SINGLE_QUOTE_CHAR	= '\'';
   static final char DOUBLE_QUOTE_CHAR	  = '"';
   static final String SPACE					      = " ";
   static final char	SPACE_CHAR		   = ' ';

   static final String EXTERNAL_SYSTEM   = "SYSTEM";
   static final String EXTERNAL_PUBLIC   = "PUBLIC";
   static final String EMPTY_STRING      = "";
   static final int    NOT_FOUND			   = -1;

   private XMLComponent() { }

   /**
    * Parses an entity value to return a list of references,
    * one per distinct reference with its number of occurrences.
    *
    * @param value An entity value
    * @return the references found in the value, possibly empty
    */
   static List<Reference> getReferences(String value) {
      // Keys are the whole matched text, prefix included. "&a;%a;&a;" therefore yields "&a;" with
      // count 2 and "%a;" with count 1.
      Map<String, Integer> refs = new HashMap<>();
      Matcher matcher = XMLLexer.REFERENCE_PATTERN.matcher(value);
      while(matcher.find()) {
         String refName = matcher.group();
         if(refs.containsKey(refName)) {
            refs.put(refName, refs.get(refName) + 1);
         }
         else {
            refs.put(refName, 1);
         }
      }

      // Follows HashMap iteration order, so the order of the references is unspecified.
      ArrayList<Reference>  references = new ArrayList<>(refs.size());
      for(Map.Entry<String, Integer> entry : refs.entrySet()) {
         references.add(Reference.create(entry.getKey(), entry.getValue()));
      }
      return references;
   }

   /**
    * Trims whitespace and treats null or blank input as "". It then removes a leading quote and a
    * trailing quote without requiring them to match, so 'abc" becomes abc and a lone " becomes "".
    */
   static String trimQuotes(String value) {
      if (value == null) {
         return EMPTY_STRING;
      }
      value = value.trim();
      if (StringUtils.isBlank(value)) return EMPTY_STRING;
      if (value.length() > 1
            && (value.startsWith("\"") || value.startsWith("'"))
            && (value.endsWith("\"") || value.endsWith("'"))) {
         return value.substring(1, value.length() - 1);
      }
      if (value.startsWith("\"") || value.startsWith("'")) {
         return value.substring(1);
      }
      if (value.endsWith("\"") || value.endsWith("'")) {
         return value.substring(0, value.length() - 1);
      }
      return value;
   }

}
