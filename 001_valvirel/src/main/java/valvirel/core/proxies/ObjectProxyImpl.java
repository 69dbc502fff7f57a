package valvirel.core.proxies;

/**
 * Implemented by every generated proxy class.
 */
public interface ObjectProxyImpl
{
	ObjectProxy getProxy();
}
