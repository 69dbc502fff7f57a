package valvirel.core.sql;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintInformationService;

/**
 * Tainted lexical analysis of one SQL dialect. A query is walked token by token, and its tainted
 * characters are accepted only inside literal tokens and never on a literal's quotes, so input that
 * closes a literal, or adds a comment, operator or keyword, changes the query's tokens.
 */
public abstract class SQLSyntaxVerifier<T extends SQLSyntaxVerifier.Token> {

	/**
	 * A token type of a dialect. Only literals may hold tainted characters.
	 */
	interface Token {
		boolean isLiteral();
	}

	public enum Verdict {
		/** No tainted character changes the query's tokens. */
		SAFE,
		/** Tainted characters change the query's tokens. */
		INJECTION,
		/** The tainted query cannot be split into tokens. */
		MALFORMED
	}

	static final CharChecker DIGIT_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return c >= '0' && c <= '9';
		}
	};

	static final CharChecker LETTER_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return Character.isLetter(c);
		}
	};

	static final CharChecker LETTER_OR_DIGIT_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return DIGIT_CHECKER.matches(c) || Character.isLetter(c);
		}
	};

	static final CharChecker HEX_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return DIGIT_CHECKER.matches(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
		}
	};

	static final CharChecker BINARY_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return c == '0' || c == '1';
		}
	};

	private final TaintInformationService taintInfoService;

	protected SQLSyntaxVerifier(final TaintInformationService taintInfoService) {
		this.taintInfoService = taintInfoService;
	}

	protected abstract T identifyNextToken(String query, int start);

	/**
	 * Returns the index just past the token, or a negative value when it is malformed.
	 */
	protected abstract int verifyNextToken(T nextToken, String query, int start);

	protected abstract boolean isComment(T commentType, String query, int offset);

	protected abstract T getUnknownToken();

	protected abstract T getLengthOneDelimiterToken();

	public abstract DatabaseVendor getDatabaseVendor();

	/**
	 * Walks the query token by token. An untainted query is not tokenized and gives SAFE.
	 */
	public Verdict verify(final String query) {
		final TaintData[] taint = query == null ? null : taintInfoService.getTaintData(query);
		if (taint == null) {
			return Verdict.SAFE;
		}
		final int length = query.length();
		int start;
		for (int end = 0; (start = skipWhitespace(query, end, length)) < length; ) {
			final T token = identifyNextToken(query, start);
			end = verifyNextToken(token, query, start);
			// A zero-length token (the negated start 0) counts as malformed too.
			if (end <= start) {
				return Verdict.MALFORMED;
			}
			if (isTainted(taint, start, end) && (!token.isLiteral() || isTaintedQuote(query, taint, start)
					|| isTaintedQuote(query, taint, lastNonWhitespace(query, start, end)))) {
				return Verdict.INJECTION;
			}
		}
		return Verdict.SAFE;
	}

	private static boolean isTainted(final TaintData[] taint, final int from, final int to) {
		for (int i = from; i < to && i < taint.length; ++i) {
			if (taint[i] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A tainted quote opening or closing a literal, such as the ' of "x' OR 'a'='a", ends the
	 * literal where the application did not.
	 */
	private static boolean isTaintedQuote(final String query, final TaintData[] taint, final int index) {
		final char c = query.charAt(index);
		return (c == '\'' || c == '"') && isTainted(taint, index, index + 1);
	}

	private static int lastNonWhitespace(final String query, final int start, int end) {
		while (--end > start && Character.isWhitespace(query.charAt(end))) {
			// trailing whitespace belongs to MySQL string literals
		}
		return end;
	}

	int skipDigits(final String query, int from, final int length) {
		while (from < length && DIGIT_CHECKER.matches(query.charAt(from))) {
			++from;
		}
		return from;
	}

	int skipWhitespace(final String query, int from, final int length) {
		while (from < length && Character.isWhitespace(query.charAt(from))) {
			++from;
		}
		return from;
	}
}
