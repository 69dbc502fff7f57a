package renlera.java;

/**
 * The frame of the patched method, as patch code sees it at the method's entry.
 */
public interface JavaFrame {
	/**
	 * The receiver, or null in a static method.
	 */
	Object getThis();

	/**
	 * Argument by 0-based index; primitives come boxed.
	 */
	Object getArgument(int index);

	/**
	 * Makes the patched method throw the given exception once the patch returns.
	 */
	void raiseException(Throwable exception);
}
