package valvirel.core.trampolines;

import java.net.URI;
import java.util.regex.Matcher;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * Static entry points for hooked JDK and library methods that forward to the one registered
 * subclass instance, so taint follows values through copies, encoders, decoders and path handling.
 */
public abstract class TaintPropagationTrampoline extends BootstrapTrampoline {

	/**
	 * Set once by the first subclass constructed. Every static hook below reads it, and nothing
	 * here resets it.
	 */
	private static TaintPropagationTrampoline impl;

	protected TaintPropagationTrampoline(boolean shouldVerifyClassLoadingHierarchy) {
		super(shouldVerifyClassLoadingHierarchy);

		// First instance wins: constructing a second subclass does not redirect the hooks, which
		// keep using the earlier instance.
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract Object normalizeUnixPath(String str);

	protected abstract Object normalizeWinNTPath(String str);

	protected abstract Object resolveWinNTPath(String str1, String str2);

	/**
	 * Registered only on AIX, Linux and Solaris. The Windows file system gets its own pair of
	 * hooks below.
	 */
	@EnterHookFor(method = "java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;",
			os = {"AIX", "LINUX", "SOLARIS"})
	public static Object normalizeUnix(Object tag, Object ufs, String str) {
		// This hook and those that follow it without a null check dereference impl directly, so
		// they need a registered subclass before the hooked method first runs.
		return impl.normalizeUnixPath(str);
	}

	@EnterHookFor(method = "java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;",
			os = "WINDOWS")
	public static Object normalizeWinNT(Object tag, Object wfs, String str) {
		return impl.normalizeWinNTPath(str);
	}
	
	@EnterHookFor(method = "java/io/WinNTFileSystem.resolve(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
			os = "WINDOWS") 
	public static Object resolveWinNT(Object tag, Object wfs, String str1, String str2) {
		return impl.resolveWinNTPath(str1,str2);
	}

	/**
	 * Propagates taint for a range that {@link System#arraycopy} has already copied
	 * from <code>src</code> to <code>dest</code>.
	 */
	protected abstract void arraycopyImpl(Object src,  int srcPos,
			Object dest, int destPos,
			int length);

	@InvokeHookFor(method = "java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V")
	public static void arraycopy(Object src, int srcPos,
								 Object dest, int destPos,
								 int length) {
		// The copy runs before taint propagation because arraycopyImpl expects the range to be in
		// dest already. If the copy throws, propagation is skipped and the exception reaches the
		// caller.
		System.arraycopy(src, srcPos, dest, destPos, length);
		// Taint is propagated only when object header tracing is on and at least one array may be
		// tainted. In all other cases the plain copy is the whole effect.
		if ( TaintTrampoline.IS_USING_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(src,dest) ) {
			// This reads impl without a null check, so a subclass must be constructed before a
			// call can pass the guard.
			impl.arraycopyImpl(src, srcPos, dest, destPos, length);
		}
	}

	protected abstract byte[] copyOfImpl (byte[] original, int newLength);

	protected abstract char[] copyOfImpl (char[] original, int newLength);

	protected abstract byte[] copyOfRangeImpl (byte[] original, int from, int to);

	protected abstract char[] copyOfRangeImpl (char[] original, int from, int to);

	@InvokeHookFor(method = "java/util/Arrays.copyOf([BI)[B")
	public static byte[] copyOf (byte[] original, int newLength) {
		// The array returned here is what the caller receives, so copyOfImpl must perform the copy
		// itself as well as carry taint.
		return impl.copyOfImpl(original, newLength);
	}

	@InvokeHookFor(method = "java/util/Arrays.copyOf([CI)[C")
	public static char[] copyOf (char[] original, int newLength) {
		return impl.copyOfImpl(original, newLength);
	}

	@InvokeHookFor(method = "java/util/Arrays.copyOfRange([BII)[B")
	public static byte[] copyOfRange (byte[] original, int from, int to) {
		return impl.copyOfRangeImpl(original, from, to);
	}

	@InvokeHookFor(method = "java/util/Arrays.copyOfRange([CII)[C")
	public static char[] copyOf(char[] original, int from, int to) {
		return impl.copyOfRangeImpl(original, from, to);
	}

	protected abstract String stringJoiner_toStringImpl(Object stringJoiner, String result);

	/**
	 * Limited to JREs 9 and later. The result string comes in last and the impl's return value
	 * replaces it.
	 */
	@ExitHookFor(method="java/util/StringJoiner.toString()Ljava/lang/String;",jre={"ANY_9_PLUS"})
	public static String stringJoiner_toString(Object tag, Object stringJoiner, String result) {
		return impl.stringJoiner_toStringImpl(stringJoiner,result);
	}

	protected abstract Object appendReplacementImpl(Matcher match, StringBuffer buf, String replacement);
	protected abstract Object appendReplacementImpl(Matcher match, StringBuilder buf, String replacement);
	protected abstract Object quoteReplacementImplAction(String strReplacement);

	/**
	 * The Matcher is passed first, ahead of the call's own arguments.
	 */
	@InvokeHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuffer;Ljava/lang/String;)Ljava/util/regex/Matcher;", appliesToSelf = true)
	public static Object Matcher_appendReplacement(Matcher match, StringBuffer buf, String replacement) {
		return impl.appendReplacementImpl(match,buf,replacement);
	}

	/**
	 * This needs a separate hook from the StringBuffer version because the two overloads have
	 * different descriptors.
	 */
	@InvokeHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;", appliesToSelf = true)
	public static Object Matcher_appendReplacement(Matcher match, StringBuilder buf, String replacement) {
		return impl.appendReplacementImpl(match,buf,replacement);
	}

	@EnterHookFor(method = "java/util/regex/Matcher.quoteReplacement(Ljava/lang/String;)Ljava/lang/String;")
	public static Object Matcher_quoteReplacement(Object tag, Class<?> matcherClass, String strReplacement) {
		return impl.quoteReplacementImplAction(strReplacement);
	}

	protected abstract String URLEncoder_encodeImpl(String src, String encodingType, String encodedStr);

	protected abstract String URLDecoder_decodeImpl(String src, String encodingType, String decodedStr);

	protected abstract String ParseUtil_encodePathImpl(String path, boolean flag, String encodedStr);

	protected abstract String ParseUtil_decodeImpl(String path, String decodedStr);

	protected abstract byte[] ApacheBase64_encodeBase64Impl(byte[] source, byte[] encodedBase64Data);

	protected abstract byte[] ApacheBase64_decodeBase64Impl(byte[] source, byte[] decodedContent);

	protected abstract byte[] JavaBase64_encodeImpl(byte[] source, byte[] fromEncoder);

	protected abstract String JavaBase64_encodeToStringImpl(byte[] source, String fromEncoder);

	protected abstract byte[] JavaBase64_decodeImpl(byte[] source, byte[] fromDecoder);

	protected abstract byte[] JavaBase64_decodeImpl(String source, byte[] fromDecoder);

	protected abstract String JavaBASE64Encoder_encodeImpl(Object base64Encoder, byte[] source, String fromEncoder);

	protected abstract String JavaBASE64Encoder_encodeBufferImpl(Object base64Encoder, byte[] source, String fromEncoder);

	protected abstract byte[] JavaBASE64Decoder_decodeBufferImpl(Object base64Decoder, String source, byte[] fromDecoder);

	protected abstract String DefaultEncoder_encodeForSQLImpl(String input, String encodedInput);

	@ExitHookFor(method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String encode(Object tag, Class ignore, String src, String charsetName, String encodedStr) {
		// Exit hooks from here on fall back to the last argument unchanged when no subclass has
		// registered, so the hooked call behaves as if untouched.
		if (impl != null) {
			return impl.URLEncoder_encodeImpl(src, charsetName, encodedStr);
		}

		return encodedStr;
	}

	@ExitHookFor(method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String decode(Object tag, Class ignore, String src, String charsetName, String decodedStr) {
		if (impl != null) {
			return impl.URLDecoder_decodeImpl(src,charsetName,decodedStr);
		}

		return decodedStr;
	}

	@ExitHookFor(method = "sun/net/www/ParseUtil.encodePath(Ljava/lang/String;Z)Ljava/lang/String;")
	public static String ParseUtil_encodePath(Object tag, Class ignore, String path, boolean flag, String encodedPath) {
		if (impl != null) {
			return impl.ParseUtil_encodePathImpl(path,flag,encodedPath);
		}

		return encodedPath;
	}

	@ExitHookFor(method = "sun/net/www/ParseUtil.decode(Ljava/lang/String;)Ljava/lang/String;")
	public static String ParseUtil_decode(Object tag, Class ignore, String path, String decodedPath) {
		if (impl != null) {
			return impl.ParseUtil_decodeImpl(path,decodedPath);
		}

		return decodedPath;
	}

	@ExitHookFor(method = "org/apache/commons/codec/binary/Base64.encodeBase64([B)[B")
	public static byte[] ApacheBase64_encodeBase64(Object tag, Class ignore, byte[] source, byte[] encodedBase64Data) {
		if (impl != null) {
			return impl.ApacheBase64_encodeBase64Impl(source,encodedBase64Data);
		}

		return encodedBase64Data;
	}

	@ExitHookFor(method = "org/apache/commons/codec/binary/Base64.decodeBase64([B)[B")
	public static byte[] ApacheBase64_decodeBase64(Object tag, Class ignore, byte[] source, byte[] decodedContent) {
		if (impl != null) {
			return impl.ApacheBase64_decodeBase64Impl(source,decodedContent);
		}

		return decodedContent;
	}

	@ExitHookFor(method = "java/util/Base64$Encoder.encode([B)[B")
	public static byte[] JavaBase64_encode(Object tag, Object encoder, byte[] source, byte[] fromEncoder) {
		if (impl != null) {
			return impl.JavaBase64_encodeImpl(source,fromEncoder);
		}

		return fromEncoder;
	}

	@ExitHookFor(method = "java/util/Base64$Encoder.encodeToString([B)Ljava/lang/String;")
	public static String JavaBase64_encodeToString(Object tag, Object encoder, byte[] source, String fromEncoder) {
		if (impl != null) {
			return impl.JavaBase64_encodeToStringImpl(source,fromEncoder);
		}

		return fromEncoder;
	}

	@ExitHookFor(method = "java/util/Base64$Decoder.decode([B)[B")
	public static byte[] JavaBase64_decode(Object tag, Object decoder, byte[] source, byte[] fromDecoder) {
		if (impl != null) {
			return impl.JavaBase64_decodeImpl(source,fromDecoder);
		}

		return fromDecoder;
	}

	/**
	 * The String-input overload of decode needs its own hook. The byte[] overload above does not
	 * cover it.
	 */
	@ExitHookFor(method = "java/util/Base64$Decoder.decode(Ljava/lang/String;)[B")
	public static byte[] JavaBase64_decode(Object tag, Object decoder, String source, byte[] fromDecoder) {
		if (impl != null) {
			return impl.JavaBase64_decodeImpl(source,fromDecoder);
		}

		return fromDecoder;
	}

	@ExitHookFor(method = "sun/misc/CharacterEncoder.encode([B)Ljava/lang/String;")
	public static String JavaBASE64Encoder_encode(Object tag, Object encoder , byte[] source, String fromEncoder) {
		if (impl != null) {
			return impl.JavaBASE64Encoder_encodeImpl(encoder,source,fromEncoder);
		}

		return fromEncoder;
	}

	@ExitHookFor(method = "sun/misc/CharacterEncoder.encodeBuffer([B)Ljava/lang/String;")
	public static String JavaBASE64Encoder_encodeBuffer(Object tag, Object encoder , byte[] source, String fromEncoder) {
		if (impl != null) {
			return impl.JavaBASE64Encoder_encodeBufferImpl(encoder,source,fromEncoder);
		}

		return fromEncoder;
	}

	@ExitHookFor(method = "sun/misc/CharacterDecoder.decodeBuffer(Ljava/lang/String;)[B")
	public static byte[] JavaBASE64Decoder_decodeBuffer(Object tag, Object decoder, String source, byte[] fromDecoder) {
		if (impl != null) {
			return impl.JavaBASE64Decoder_decodeBufferImpl(decoder,source,fromDecoder);
		}

		return fromDecoder;
	}

	/**
	 * Only the input string and the encoded output reach the impl. The encoder and codec objects
	 * are dropped.
	 */
	@ExitHookFor(method = "org/owasp/esapi/reference/DefaultEncoder.encodeForSQL(Lorg/owasp/esapi/codecs/Codec;Ljava/lang/String;)Ljava/lang/String;")
	public static String DefaultEncoder_encodeForSQL(Object tag, Object encoder, Object codec, String input, String encodedInput) {
		if (impl != null) {
			return impl.DefaultEncoder_encodeForSQLImpl(input,encodedInput);
		}

		return encodedInput;
	}

	/**
	 * Limited to Unix-like systems on JRE 7 and later. This shares normalizeUnixPath with the
	 * java.io normalize hook.
	 */
	@EnterHookFor(method = "sun/nio/fs/UnixPath.normalizeAndCheck(Ljava/lang/String;)Ljava/lang/String;",
			os = {"AIX", "LINUX", "SOLARIS"},
			jre = "ANY_7_PLUS")
	public static Object UnixPath_normalizeAndCheck(Object tag, Object unixPathClazz, String input) {
		// normalizeUnixPath keeps java.io's rules, which allow NUL; this method rejects it.
		if (input.indexOf('\u0000') >= 0) {
			throw new java.nio.file.InvalidPathException(input, "Nul character not allowed");
		}
		return impl.normalizeUnixPath(input);
	}

	protected abstract void UnixPath_encode(String input, byte[] taintedResult);

	@ExitHookFor(method = "sun/nio/fs/UnixPath.encode(Lsun/nio/fs/UnixFileSystem;Ljava/lang/String;)[B")
	public static byte[] UnixPath_encode(Object tag, Object unixPathClazz, Object unixFsObj, String input, byte[] taintedResult) {
		// The impl returns void, so it can only mark the existing array. The original array object
		// is always what the caller gets back.
		impl.UnixPath_encode(input,taintedResult);
		return taintedResult;
	}

	protected abstract String Util_toString (byte[] input, String taintedResult);

	@ExitHookFor(method = "sun/nio/fs/Util.toString([B)Ljava/lang/String;")
	public static String Util_toString(Object tag, Object utilClazz, byte[] input, String taintedResult) {
		return impl.Util_toString(input,taintedResult);
	}

	protected abstract void UnixUriUtils_toUri(Object unixPath, URI uri);

	@ExitHookFor(method = "sun/nio/fs/UnixUriUtils.toUri(Lsun/nio/fs/UnixPath;)Ljava/net/URI;")
	public static URI UnixUriUtils_toUri(Object tag, Object unixUriUtilsClazz, Object unixPath, URI taintedResult) {
		// Same rule as the encode hook: the URI built by the hooked method is returned as-is after
		// the impl has seen it.
		impl.UnixUriUtils_toUri(unixPath,taintedResult);
		return taintedResult;
	}

	protected abstract void UnixUriUtils_fromUri(URI uri, Object unixPath);

	@ExitHookFor(method = "sun/nio/fs/UnixUriUtils.fromUri(Lsun/nio/fs/UnixFileSystem;Ljava/net/URI;)Ljava/nio/file/Path;")
	public static Object UnixUriUtils_fromUri(Object tag, Object unixUriUtilsClazz, Object unixFileSystem, URI uri, Object unixPath) {
		// The Path produced by the hooked method is passed through unchanged. The impl sees both
		// the source URI and that result.
		impl.UnixUriUtils_fromUri(uri,unixPath);
		return unixPath;
	}

	protected abstract String springStringUtils_uriDecode(String source, Object encoding, String result);

	@ExitHookFor(method = "org/springframework/util/StringUtils.uriDecode(Ljava/lang/String;Ljava/nio/charset/Charset;)Ljava/lang/String;")
	public static String springStringUtils_uriDecode(Object tag, Object springStringUtilsClazz, String source, Object encoding, String result) {
		return impl.springStringUtils_uriDecode(source, encoding, result);
	}

	protected abstract String springStringUtils_deleteAny(String inString, String charsToDelete, String taintedResult);

	@ExitHookFor(method = "org/springframework/util/StringUtils.deleteAny(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String springStringUtils_deleteAny(Object tag, Object springStringUtilsClazz, String inString, String charsToDelete, String taintedResult) {
		return impl.springStringUtils_deleteAny(inString,charsToDelete,taintedResult);
	}

	protected abstract CharSequence springStringUtils_trimAllWhitespace(CharSequence charSequence, CharSequence taintedResult);

	@ExitHookFor(method = "org/springframework/util/StringUtils.trimAllWhitespace(Ljava/lang/CharSequence;)Ljava/lang/CharSequence;")
	public static CharSequence springStringUtils_trimAllWhitespace(Object tag, Object springStringUtilsClazz, CharSequence charSequence, CharSequence taintedResult) {
		return impl.springStringUtils_trimAllWhitespace(charSequence,taintedResult);
	}

}
