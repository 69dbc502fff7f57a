package valvirel.core.accessors;

import valvirel.core.utils.ClassName;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccess;

/**
 * The ServletInputStream methods that InputStream lacks, for the javax or jakarta servlet API. Each
 * method is resolved in the class loader of the stream it is invoked on.
 */
public final class ServletInputStreamAccessor {

	private final MethodAccess<Integer> readLine;
	private final MethodAccess<Boolean> isFinished;
	private final MethodAccess<Boolean> isReady;
	private final MethodAccess<Void> setReadListener;

	/**
	 * @param servletInputStream javax.servlet.ServletInputStream or jakarta.servlet.ServletInputStream
	 */
	public ServletInputStreamAccessor(final ClassName servletInputStream) {
		final String owner = servletInputStream.getSlashName();
		final String servletPackage = owner.substring(0, owner.lastIndexOf('/') + 1);
		readLine = new MegamorphicMethod<Integer>(owner + ".readLine([BII)I");
		isFinished = new MegamorphicMethod<Boolean>(owner + ".isFinished()Z");
		isReady = new MegamorphicMethod<Boolean>(owner + ".isReady()Z");
		setReadListener = new MegamorphicMethod<Void>(owner + ".setReadListener(L" + servletPackage + "ReadListener;)V");
	}

	public MethodAccess<Integer> getServletInputStream_readLine() {
		return readLine;
	}

	public MethodAccess<Boolean> getServletInputStream_isFinished() {
		return isFinished;
	}

	public MethodAccess<Boolean> getServletInputStream_isReady() {
		return isReady;
	}

	public MethodAccess<Void> getServletInputStream_setReadListener() {
		return setReadListener;
	}
}
