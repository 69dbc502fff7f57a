package renlera.java;

/**
 * The frame of the patched method, as patch code sees it at the method's entry.
 */
public interface JavaFrame {
	/**
	 * The patched method in JVM internal notation, e.g. "a/b/C.m(I)V".
	 */
	String getMethod();

	/**
	 * The receiver, or null in a static method.
	 */
	Object getThis();

	int getArgumentCount();

	/**
	 * Argument by 0-based index; primitives come boxed.
	 */
	Object getArgument(int index);

	/**
	 * Makes the patched method throw the given exception once the patch returns.
	 */
	void raiseException(Throwable exception);
}
