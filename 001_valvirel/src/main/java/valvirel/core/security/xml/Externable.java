package valvirel.core.security.xml;

/**
 * A DOCTYPE or entity, which may name an external SYSTEM or PUBLIC resource.
 */
public interface Externable {

   String getType();

   Source getSource();

   boolean isExternal();

}
