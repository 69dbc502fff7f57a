/*
 * Splits a MySQL query into tokens and checks the syntax of each one, as a subclass of
 * SQLSyntaxVerifier that passes the TaintInformationService to its parent. identifyNextToken picks
 * a token type for a position by running lookahead tests in a fixed order. verifyNextToken then
 * scans that token and returns the index just past it, or a negated index when the token is
 * malformed. Two flags set at construction change the scanning: one turns off backslash escapes in
 * strings, and the other makes double quotes enclose identifiers rather than strings.
 */
package valvirel.core.sql;

import java.util.Arrays;

import valvirel.core.tainting.TaintInformationService;

final class MySQLSyntaxVerifier extends SQLSyntaxVerifier<MySQLToken> {

	private static final char ESCAPE_CHAR = '\\';

	private static final char[] ESCAPE_SEQ = {'0', '\'', '"', 'b', 'n', 'r', 't', 'Z', '\\', '%', '_'};

	/**
	 * When true, a backslash inside a string literal is an ordinary character rather than an
	 * escape.
	 */
	private final boolean noBackslashEscapeMode;

	/**
	 * When true, '"' encloses an identifier like '`'; when false, it encloses a string like '\''.
	 */
	private final boolean ansiQuotesMode;

	/**
	 * Holds every operator and punctuation delimiter, up to three characters long; it is static,
	 * so all instances share it.
	 */
	private static final PrefixTree PREFIX_TREE = new PrefixTree();
	static {
		PREFIX_TREE.addAll(Arrays.asList("||", "&&", "!", "<=>", "=", ">=", ">", "<=", "<", "<>", "!=", "|", "&", "<<", ">>", "+", "-", "*", "/", "%", "^", "~", "(", ")", "{", "}", ",", ";"));
	}

	/**
	 * MySQL numbers take no type suffix, so isSuffix never accepts a character, and
	 * nextStateForSuffix throws if the SUFFIX state is requested anyway.
	 */
	private final NumericStateVerifier numericStateVerifier =  new NumericStateVerifier() {
		@Override
		protected NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state for MySQLSyntaxVerifier");
		}

		@Override
		protected boolean isDigit(char nextChar) {
			return DIGIT_CHECKER.matches(nextChar);
		}

		@Override
		protected boolean isSuffix(char nextChar) {
			return false;
		}
	};

	private final DatabaseVendor vendor;

	MySQLSyntaxVerifier(boolean noBackslashEscapeMode, boolean ansiQuotesMode, DatabaseVendor vendor, TaintInformationService taintInfoService) {
		super(taintInfoService);
		this.noBackslashEscapeMode = noBackslashEscapeMode;
		this.ansiQuotesMode = ansiQuotesMode;
		this.vendor = vendor;
	}

	/**
	 * The order of tests matters: hex and bit literals come before numerics because "0x" and "0b"
	 * start with a digit. Numerics and strings come before identifiers because isIdentifier also
	 * accepts digits, '.' and the 'n' or '_' charset prefixes. A position no test claims falls
	 * back to the delimiter table, where a match longer than three characters, or no match,
	 * becomes UNKNOWN_TOKEN.
	 */
	@Override
	protected MySQLToken identifyNextToken(final String query, final int start) {
		if (isSingleLineComment(query, start)) {
			return MySQLToken.SINGLE_LINE_COMMENT;
		} else if (isMultiLineComment(query, start)) {
			return MySQLToken.MULTI_LINE_COMMENT;
		} else if (isHexadecimalLiteral(query, start)) {
			return MySQLToken.HEX_LITERAL;
		} else if (isBitLiteral(query, start)) {
			return MySQLToken.BIT_LITERAL;
		} else if (isNumericLiteral(query, start)) {
			return MySQLToken.NUMERIC_LITERAL;
		} else if (isStringLiteral(query, start)) {
			return MySQLToken.STRING_LITERAL;
		} else if (isQuotedIdentifier(query, start)) {
			return MySQLToken.QUOTED_IDENTIFIER;
		} else if (isUserDefinedVariable(query, start)) {
			return MySQLToken.USER_DEFINED_VARIABLE;
		} else if (isIdentifier(query, start)) {
			return MySQLToken.IDENTIFIER;
		}

		final int delimiterLength = getDelimiterLength(query, start);
		switch (delimiterLength) {
		case 1: return MySQLToken.LENGTH_ONE_DELIMITER;
		case 2: return MySQLToken.LENGTH_TWO_DELIMITER;
		case 3: return MySQLToken.LENGTH_THREE_DELIMITER;
		default: return MySQLToken.UNKNOWN_TOKEN;
		}
	}

	@Override
	protected int verifyNextToken(final MySQLToken nextToken, final String query, final int start) {
		switch (nextToken) {
		case LENGTH_ONE_DELIMITER: return start + 1;
		case LENGTH_TWO_DELIMITER: return start + 2;
		case LENGTH_THREE_DELIMITER: return start + 3;
		case SINGLE_LINE_COMMENT: return verifySingleLineComment(query, start);
		case MULTI_LINE_COMMENT: return verifyMultiLineComment(query, start);
		case STRING_LITERAL: return verifyStringLiteral(query, start);
		case NUMERIC_LITERAL: return verifyNumericLiteral(query, start);
		case IDENTIFIER: return verifyIdentifier(query, start);
		case QUOTED_IDENTIFIER: return verifyQuotedIdentifier(query, start);
		case HEX_LITERAL: return verifyHexadecimalLiteral(query, start);
		case BIT_LITERAL: return verifyBitLiteral(query, start);
		case USER_DEFINED_VARIABLE: return verifyUserDefinedVariable(query, start);
		default: return start * -1;
		}
	}

	static int getDelimiterLength(final String query, final int start) {
		return PREFIX_TREE.getLongestPrefixLength(query, start);
	}

	boolean isStringLiteral(final String query, int start) {
		// Looks past an optional N or _charset introducer, so "N'x'" and "_utf8'x'" are both seen
		// as strings.
		start = firstCharacterPositionAfterCharSet(query, start);
		final char c = query.charAt(start);
		return c == '\'' || c == '"' && !ansiQuotesMode;
	}

	private int firstCharacterPositionAfterCharSet(String query, int start) {
		// An 'n' or 'N' followed by any character always moves the check one position on; for
		// "name" the next character 'a' is not a quote, so isStringLiteral rejects it.
		char c = query.charAt(start);

		if ((c == 'n' || c == 'N') && start + 1 < query.length()) {
			return start + 1;
		} else if (c != '_') {
			return start;
		}

		// For '_', the scan runs over letters, digits and underscores; "_latin1'x'" returns 7, the
		// quote's index, while "_abc " returns start unchanged.
		for (int i = start; i < query.length(); ++i) {
			c = query.charAt(i);

			if (c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c)) {
				continue;
			}

			if (c == '\'' || c == '"' && !ansiQuotesMode) {
				return i;
			}

			break;
		}
		return start;
	}

	boolean isQuotedIdentifier(final String query, final int start) {
		char c = query.charAt(start);
		if (c == '.' && start + 1 < query.length()) {
			  // Quoted identifier may be preceded by a dot
			c = query.charAt(start + 1);
		}

		// A '"' counts only in ANSI mode, which keeps this test disjoint from isStringLiteral.
		return c == '`' || c == '"' && ansiQuotesMode;
	}

	static boolean isIdentifier(final String query, final int start) {
		final int c = query.charAt(start);
		final boolean isValidAscii = c == '.' || c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches((char) c);
		// Because a char never exceeds 65535, any character at or above 128 is accepted as an
		// identifier character.
		final boolean isValidUnicode = c >= 128 && c <= 65535;

		return isValidAscii || isValidUnicode;
	}

	static boolean isNumericLiteral(final String query, int start) {
		char c = query.charAt(start);
		final int queryLength = query.length();

		// A sign is allowed before a digit, as in "-5", but "-- " starts a comment, so it is
		// rejected here.
		if (c == '-' || c == '+') {
			// Numeric literal cannot start with a sign if it's part of a single line comment
			if (isSingleLineComment(query, start) || start + 1 >= queryLength) {
				return false;
			}

			c = query.charAt(++start);
		}

		// A leading decimal point is allowed, so "-.5" and ".5" pass, but "+a" and "." alone fail.
		if (c == '.') {
			if (start + 1 >= queryLength) {
				return false;
			}

			c = query.charAt(++start);
		}

		return DIGIT_CHECKER.matches(c);
	}

	@Override
	protected boolean isComment(final MySQLToken commentType, final String query, final int offset) {
		if (commentType == MySQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, offset);
		} else if (commentType == MySQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, offset);
		} else {
			return false;
		}
	}

	static boolean isSingleLineComment(final String query, final int start) {
		// A double dash starts a comment only when a space follows it, so "--5" is scanned as
		// operators and a number.
		return query.charAt(start) == '#' || query.startsWith("-- ", start);
	}

	static boolean isMultiLineComment(final String query, final int start) {
		return query.startsWith("/*", start);
	}

	static int verifySingleLineComment(final String query, int startIndex) {
		final int queryLength = query.length();

		// The result is the index after the first newline, or the query length if no newline
		// follows.
		for (startIndex++ /* skip first comment character */; startIndex < queryLength; ++startIndex) {
			final char c = query.charAt(startIndex);
			if (c == '\n') {
				return startIndex + 1;
			}
		}

		return queryLength;
	}

	static int verifyMultiLineComment(final String query, final int start) {
		final int foundIndex = query.indexOf("*/", start + 2);
		return foundIndex >= 0 ? foundIndex + 2 : foundIndex;
	}

	int verifyStringLiteral(final String query, int startIndex) {
		final int queryLength = query.length();
		startIndex = firstCharacterPositionAfterCharSet(query, startIndex);
		// The opening quote, found after any charset introducer, is the only character that can
		// close this literal.
		final char terminalChar = query.charAt(startIndex++);
		
		for (; startIndex < queryLength; ++startIndex){
			final char c = query.charAt(startIndex);

			// A backslash consumes the next character, so "\'" does not close the literal; a
			// trailing lone backslash makes the literal unterminated.
			if (!noBackslashEscapeMode && c == ESCAPE_CHAR) {
				++startIndex;
				if (startIndex == queryLength) {
					// Invalid, no terminating quote
					return queryLength * -1;
				}

				for (char escapedChar : ESCAPE_SEQ) {
					if (query.charAt(startIndex) == escapedChar) {
						break;
					}
				}
			} else if (c == '\'' && terminalChar == '\'' || c == '"' && terminalChar == '"' && !ansiQuotesMode) {
				if (++startIndex == queryLength) {
					return queryLength;
				}

				// After a closing quote, whitespace is skipped; if the same quote follows,
				// scanning continues. This joins doubled quotes ('it''s') and adjacent literals
				// ('a' 'b') into one token.
				startIndex = skipWhitespace(query, startIndex, queryLength);

				// If the next character is also a quote, then treat as a two-quote string. Otherwise we're done with the string
				if (startIndex == queryLength || query.charAt(startIndex) != terminalChar) {
					// Otherwise the returned end lies after any skipped whitespace, not directly
					// after the quote.
					return startIndex;
				}
			}
		}

		return queryLength * -1; // Invalid, no terminating quote
	}

	int verifyQuotedIdentifier(final String query, int startIndex) {
		if (query.charAt(startIndex) == '.') {
			 // Skip dot if preceding quoted identifier
			++startIndex;
		}

		final char terminalChar = query.charAt(startIndex);
		final int queryLength = query.length();
		
		for (startIndex++; startIndex < queryLength; ++startIndex) {
			int c = query.charAt(startIndex);

			// Only the NUL character fails here, since a char cannot exceed 65535.
			final boolean isOutsideValidRange = c < 1 || c > 65535;
			if (isOutsideValidRange) {
				return queryLength * -1;
			}

			if (c == '`' && terminalChar == '`' || c == '"' && terminalChar == '"' && ansiQuotesMode) {
				if (++startIndex >= queryLength) {
					// End of input
					return startIndex;
				}

				c = query.charAt(startIndex);
				// A doubled closing quote, as in `a``b`, stays inside the identifier; any other
				// character ends it.
				if ((c != '`' || terminalChar != '`') && (c != '"' || terminalChar != '"' || !ansiQuotesMode)) {
					// A following dot with a character after it continues a qualified name, so
					// `db`.`tbl` becomes one token.
					if (isMultiPartIdentifier(query, startIndex)) {
						return verifyMultiPartIdentifier(query, startIndex + 1 /* skip dot */);
					}

					return startIndex;
				}
			}
		}

		return queryLength * -1; // Invalid, no terminating quote
	}

	static boolean isMultiPartIdentifier(final String query, final int index) {
		// A '.' ending the query starts no further part.
		if (index + 1 < query.length()) {
			final char nextChar = query.charAt(index);

			return nextChar == '.';
		}

		return false;
	}

	private int verifyMultiPartIdentifier(final String query, final int index) {
		 // index points right after the dot

		if (isQuotedIdentifier(query, index)) {
			return verifyQuotedIdentifier(query, index);
		} else if (isIdentifier(query, index)) {
			return verifyIdentifier(query, index);
		} else {
			// The part after the dot is neither quoted nor plain, so the name is invalid at that
			// position.
			return index * -1;
		}
	}

	int verifyIdentifier(final String query, int startIndex) {
		final int queryLength = query.length();

		// The first character was already accepted by isIdentifier, so the scan starts one
		// position later. A dot is not a continuation character; instead it is checked as a
		// name-part separator, so "db.tbl x" returns 6.
		for (startIndex++; startIndex < queryLength; ++startIndex) {
			final char c = query.charAt(startIndex);
			final boolean isValidAscii = c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c);
			final boolean isValidUnicode = c >= 128 && c <= 65535;

			if (!isValidAscii && !isValidUnicode) {
				if (isMultiPartIdentifier(query, startIndex)) {
					return verifyMultiPartIdentifier(query, startIndex + 1 /* skip dot */);
				}

				return startIndex;
			}
		}

		return queryLength;
	}

	int verifyNumericLiteral(final String query, final int startIndex) {
		int prevIndex = startIndex;
		char prevChar = query.charAt(prevIndex);

		if (prevChar == '+' || prevChar == '-') {
			prevChar = query.charAt(++prevIndex);
		}

		NumericStateVerifier.NumericState prevState = NumericStateVerifier.NumericState.FIRST_DIGIT;

		// A leading point puts the state machine directly in DECIMAL, skipping the integer part.
		if (prevChar == '.') {
			prevState = NumericStateVerifier.NumericState.DECIMAL;
			prevChar = query.charAt(++prevIndex);
		}

		if (!numericStateVerifier.isDigit(prevChar)) {
			return prevIndex * -1;
		}

		int currIndex = prevIndex;
		final int queryLength = query.length();

		// Each pass skips a run of digits and feeds the first non-digit to the state machine. An
		// exponent marker and its optional sign each get one extra character of lookahead, so
		// "1e-5" is read without returning to skipDigits.
		while ((currIndex = skipDigits(query, prevIndex, queryLength)) < queryLength) {
			prevState = numericStateVerifier.verify(prevState, query.charAt(currIndex));

			if (prevState == NumericStateVerifier.NumericState.EXPONENT && currIndex + 1 < queryLength) {
				prevState = numericStateVerifier.verify(prevState, query.charAt(++currIndex));
			}

			if (prevState == NumericStateVerifier.NumericState.EXPONENT_SIGN && currIndex + 1 < queryLength) {
				prevState = numericStateVerifier.verify(prevState, query.charAt(++currIndex));
			}

			if (prevState.isEnd()) {
				break;
			}

			prevIndex = currIndex + 1;
		}

		// If the loop ended mid-number, one more character is fed so that the final state reflects
		// it.
		if (!prevState.isComplete() && prevIndex < queryLength) {
			prevState = numericStateVerifier.verify(prevState, query.charAt(prevIndex));
		}

		return prevState.isValid() ? currIndex : currIndex * -1;
	}

	static boolean isHexadecimalLiteral(final String query, final int start) {
		if (start + 1 >= query.length()) {
			return false;
		}

		// At least two characters are required; the accepted forms are X'..', x'..' and 0x..
		return query.startsWith("X'", start) || query.startsWith("x'", start) || query.startsWith("0x", start);
	}

	static int verifyHexadecimalLiteral(final String query, final int start) {
		return verifySingleQuotedOrUnquotedLiteralUsingChecker(query, start, HEX_CHECKER);
	}

	static boolean isBitLiteral(final String query, final int start) {
		if (start + 1 >= query.length()) {
			return false;
		}

		// The accepted forms are b'..' and 0b..; at least two characters are required.
		return query.startsWith("b'", start) || query.startsWith("0b", start);
	}

	static int verifyBitLiteral(final String query, final int start) {
		return verifySingleQuotedOrUnquotedLiteralUsingChecker(query, start, BINARY_CHECKER);
	}

	private static int verifySingleQuotedOrUnquotedLiteralUsingChecker(final String query, final int start, final CharChecker checker) {
		// The scan starts after both prefix characters. For "x'1F'", index 4 is the closing quote,
		// so the result is 5; for the unquoted "0x1Fz", the scan stops at 'z' and returns 4.
		int index = start + 2; // b| or 0b| or x| or 0x| -- skip 2 chars
		final boolean isQuoted = query.charAt(start + 1) == '\'';
		
		for (; index < query.length(); ++index) {
			final char c = query.charAt(index);

			if (checker.matches(c)) {
				continue;
			}

			if (c == '\'' && isQuoted) {
				return index + 1;
			}

			break;
		}

		// A quoted literal that reaches a non-matching character or the end without its quote is
		// invalid at that index.
		return isQuoted ? index * -1 : index; // If quoted, invalid because terminating quote is missing
	}

	static boolean isUserDefinedVariable(final String query, final int start) {
		if (start + 1 < query.length() && query.charAt(start) == '@') {
			final int secondCharIndex = start + 1;
			final char secondChar = query.charAt(secondCharIndex);

			// After '@', a quote or a name character is required, so a bare "@" or "@ " falls
			// through to the delimiter table.
			return isUserDefinedQuotedIdentifier(query, secondCharIndex) || secondChar == '$' || secondChar == '_' || secondChar == '.' || LETTER_OR_DIGIT_CHECKER.matches(secondChar);
		}

		return false;
	} 
	private static boolean isUserDefinedQuotedIdentifier(final String query, final int index) {
		final char c = query.charAt(index);

		return c == '\'' || c == '`' || c == '"';
	}

	static int verifyUserDefinedVariable(final String query, int startIndex) {
		final int queryLength = query.length();

		startIndex++;
		// A quoted name after '@' ends at its closing quote; without one the token is invalid.
		if (isUserDefinedQuotedIdentifier(query, startIndex)) {
			// The closing quote is simply the next identical character, with no escape handling;
			// "@'a b'" returns 6, and a missing close is invalid at the query length.
			final int closingQuote = query.indexOf(query.charAt(startIndex), startIndex + 1);
			return closingQuote >= 0 ? closingQuote + 1 : queryLength * -1;
		} else {
			// An unquoted name runs over letters, digits, '$', '_' and '.', ending at the first
			// other character or at the end of the query.
			for (; startIndex < queryLength; startIndex++) {
				final char c = query.charAt(startIndex);

				if (c != '$' && c != '_' && c != '.' && !LETTER_OR_DIGIT_CHECKER.matches(c)) {
					return startIndex;
				}
			}

			return startIndex;
		}
	}

	@Override
	protected MySQLToken getUnknownToken() {
		return MySQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected MySQLToken getLengthOneDelimiterToken() {
		return MySQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return this.vendor;
	}
}
