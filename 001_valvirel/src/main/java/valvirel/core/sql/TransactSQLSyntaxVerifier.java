/*
 * Splits Transact-SQL query text into MSSQLToken kinds and checks each token for the base
 * SQLSyntaxVerifier. identifyNextToken picks a kind by testing predicates in a fixed order against
 * the characters at a position. verifyNextToken then scans that kind and returns the position just
 * past it, or a negated position for a malformed token. The quotedIdentifierMode flag decides
 * whether a double quote opens a string literal or a delimited identifier. Static CharChecker sets
 * and an operator PrefixTree are shared by all instances, and numeric literals are stepped through
 * a NumericStateVerifier state machine.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.tainting.TaintInformationService;

final class TransactSQLSyntaxVerifier extends SQLSyntaxVerifier<MSSQLToken> {
	
	/**
	 * When true, a '"' is accepted by isDelimitedIdentifier; when false, by isStringLiteral. For
	 * any one mode, at most one of the two predicates takes it.
	 */
	private final boolean quotedIdentifierMode;
	
	private static final PrefixTree PREFIX_TREE;
	private static final CharChecker REGULAR_IDENTIFIER_CHECKER;
	private static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER;
	private static final CharChecker CURRENCY_SYMBOL_CHECKER;
	private static final CharChecker DELIMITED_IDENTIFIER_CHECKER;
	
	static {
		// Holds the one- and two-character operators and punctuation. getDelimiterLength asks for
		// the longest match, so at ">=5" the tree yields 2 rather than the 1 for ">".
		PREFIX_TREE = new PrefixTree();
		PREFIX_TREE.addAll(Arrays.asList("+","-","*","/","%","&","|","^","~","=",
										 ">","<",">=","<=","<>","!<","!=","!>",
										 "(",")",";",",",":"));
		
		REGULAR_IDENTIFIER_CHECKER = new CharChecker() {
			@Override
			public boolean matches(char c) {
				// Characters allowed after the first one of a regular identifier. '$' and digits
				// may appear here but cannot start one.
				return c == '@' || c == '$' || c == '_' || c == '#' || LETTER_OR_DIGIT_CHECKER.matches(c);
			}
		};

		REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {
			@Override
			public boolean matches(char c) {
				// '.' may lead so a following part of a multipart name is taken as an identifier;
				// for "a..b", the part starting at the second '.' is verified here and the whole
				// name ends at 4. Because of the order in identifyNextToken, ".5" has already
				// become a number and ".[x]" a delimited identifier before this is consulted.
				return c == '.' || c == '@' || c == '_' || c == '#' || LETTER_CHECKER.matches(c);
			}
		};

		CURRENCY_SYMBOL_CHECKER = new CharChecker() {
			
			// Built once per checker instance by an instance initializer. Lookups are then
			// constant-time set membership.
			private Set<Character> ALLOWED_CHARS = new HashSet<Character>(){{
				addAll(Arrays.asList('$','\u00A2','\u20AC','\u00A3','\u00A4','\u00A5','\u0E3F',
									 '\u20A0','\u20A1','\u20A2','\u20A3','\u20A4','\u20A5',
									 '\u20A6','\u20A7','\u20A8','\u20A9','\u20AA','\u20AB',
									 '\u20AC','\u20AD','\u20AE','\u20AF','\u20B0','\u20B1',
									 '\uFDFC','\uFE69','\uFF04','\uFFE0','\uFFE1','\uFFE5',
									 '\uFFE6','\u09F2','\u09F3','\u17DB'));
			}};

			@Override
			public boolean matches(char c){
				return ALLOWED_CHARS.contains(c);
			}
		};
		
		DELIMITED_IDENTIFIER_CHECKER = new CharChecker(){
			
			private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {{
				addAll(Arrays.asList('~','-','!','{','%','}','^','\'','&','.','(','\\',')','`'));
			}};
			
			@Override
			public boolean matches(char c) {
				// Characters allowed between the delimiters of a delimited identifier. Any other
				// character, such as ';' inside "[a;b]", makes verifyDelimitedIdentifier fail.
				return Character.isWhitespace(c) || REGULAR_IDENTIFIER_CHECKER.matches(c) || ALLOWED_CHARS.contains(c);
			}
		};
	}
	
	/**
	 * The mode is fixed for the life of the verifier; the taint service goes to the base class.
	 */
	TransactSQLSyntaxVerifier(final boolean quotedIdentifierMode, final TaintInformationService taintInfoService){
		super(taintInfoService);
		this.quotedIdentifierMode = quotedIdentifierMode;
	}

	/**
	 * Transact-SQL numbers take no type suffix, so isSuffix always answers false and digits are
	 * judged by DIGIT_CHECKER alone; nextStateForSuffix throws if it is ever reached.
	 */
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier(){
		
		@Override
		protected NumericState nextStateForSuffix(){
			throw new IllegalStateException("SUFFIX is not a valid state for TransactSQLCodec");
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
	
	@Override
	protected MSSQLToken getUnknownToken()	{return MSSQLToken.UNKNOWN_TOKEN;}
	
	@Override
	protected MSSQLToken getLengthOneDelimiterToken()	{return MSSQLToken.LENGTH_ONE_DELIMITER;}
	
	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.MSSQL;
	}

	@Override
	protected MSSQLToken identifyNextToken(final String query, final int startingPosition){

		if(isSingleLineComment(query, startingPosition)) return MSSQLToken.SINGLE_LINE_COMMENT;
		if(isMultiLineComment(query, startingPosition)) return MSSQLToken.MULTI_LINE_COMMENT;
		if(isHexadecimalLiteral(query, startingPosition)) return MSSQLToken.HEX_LITERAL;
		if(isNumericLiteral(query, startingPosition))   return MSSQLToken.NUMERIC_LITERAL;
		if(isStringLiteral(query, startingPosition))    return MSSQLToken.STRING_LITERAL;
		if(isDelimitedIdentifier(query, startingPosition)) return MSSQLToken.SPECIAL_IDENTIFIER;
		if(isIdentifier(query, startingPosition)) 		return MSSQLToken.IDENTIFIER;
		if(isMoneyLiteral(query, startingPosition)) return MSSQLToken.MONEY;

		// Only operators remain at this point. A one- or two-character match maps to its delimiter
		// kind, and any other length maps to UNKNOWN_TOKEN.
		switch(getDelimiterLength(query, startingPosition)){
		case 1:  return MSSQLToken.LENGTH_ONE_DELIMITER;
		case 2:  return MSSQLToken.LENGTH_TWO_DELIMITER;
		default: return MSSQLToken.UNKNOWN_TOKEN;
		}
	}
	
	/**
	 * Verifies that there is a token of type nextToken beginning at startingPosition and returns
	 * the position of the character following the end of the token.  If negative then the start of
	 * the malformed token is the absolute value of the returned position.
	 */
	@Override
	protected int verifyNextToken(final MSSQLToken nextToken, final String query, final int startingPosition){
		// Delimiters need no scan, because identifyNextToken already measured them. Any kind
		// without a case here, such as UNKNOWN_TOKEN, reports the start negated.
		switch(nextToken){
		case LENGTH_ONE_DELIMITER: return startingPosition + 1;
		case LENGTH_TWO_DELIMITER: return startingPosition + 2;
		case SINGLE_LINE_COMMENT : return verifySingleLineComment(query, startingPosition);
		case MULTI_LINE_COMMENT  : return verifyMultiLineComment(query, startingPosition);
		case STRING_LITERAL      : return verifyStringLiteral(query, startingPosition);
		case NUMERIC_LITERAL     : return verifyNumericLiteral(query, startingPosition);
		case IDENTIFIER          : return verifyIdentifier(query, startingPosition);
		case SPECIAL_IDENTIFIER  : return verifyDelimitedIdentifier(query, startingPosition);
		case HEX_LITERAL		 : return verifyHexadecimalLiteral(query, startingPosition);
		case MONEY				 : return verifyMoneyLiteral(query, startingPosition);
		default: 				   return startingPosition * -1;
		}
	}

	static int getDelimiterLength(final String query, final int startingPosition){
		return PREFIX_TREE.getLongestPrefixLength(query, startingPosition);
	}

	/**
	 * An 'N' prefix marks a Unicode string: "N'abc'" is accepted. A lone 'N' at the end of the
	 * query is not, and neither is 'N' before anything other than a quote.
	 */
	boolean isStringLiteral(final String query, final int startingPosition){
		int currentPosition = startingPosition;
		char currentChar = query.charAt(currentPosition);
		if(currentChar == 'N'){
			if(++currentPosition >= query.length()) return false;
			currentChar = query.charAt(currentPosition);
		}
		return currentChar == '\'' || (currentChar == '"' && quotedIdentifierMode == false);
	}

	/**
	 * An optional leading '.' is looked past. After it, '[' always opens an identifier, and '"'
	 * opens one only in quoted mode.
	 */
	boolean isDelimitedIdentifier(final String query, final int startingPosition){
		char currentChar = query.charAt(startingPosition);
		if(currentChar == '.' && startingPosition + 1 < query.length()) currentChar = query.charAt(startingPosition + 1);
		return (currentChar == '"' && quotedIdentifierMode == true) || currentChar == '[' ;
	}
	
	static boolean isIdentifier(final String query, final int startingPosition){
		char currentChar = query.charAt(startingPosition);
		return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(currentChar);
	}

	/**
	 * A sign or '.' counts only when a digit follows it: "-5" and ".5" are accepted, while "-x",
	 * "-.5" and a trailing '+' are not.
	 */
	static boolean isNumericLiteral(final String query, final int startingPosition){

		int currentPosition = startingPosition;
		char currentChar = query.charAt(currentPosition);
		if(currentChar == '-' || currentChar == '+' || currentChar == '.'){
			if((currentPosition + 1) >= query.length()) return false;
			currentChar = query.charAt(++currentPosition);
		}

		return DIGIT_CHECKER.matches(currentChar);
	}

	@Override
	protected boolean isComment(MSSQLToken commentType, String query, int startingPosition){
		// Only the two comment kinds are recognised; every other token kind answers false.
		if(commentType == MSSQLToken.SINGLE_LINE_COMMENT)
			return isSingleLineComment(query, startingPosition);
		else if(commentType == MSSQLToken.MULTI_LINE_COMMENT)
			return isMultiLineComment(query, startingPosition);
		else
			return false;
	}

	static boolean isSingleLineComment(final String query, final int startingPosition){
		return query.startsWith("--", startingPosition);
	}

	static boolean isMultiLineComment(final String query, final int startingPosition){
		return query.startsWith("/*", startingPosition);
	}

	static int verifySingleLineComment(final String query, final int startingPosition){

		/* A single line comment is terminated by a new line, a carriage return (optionally
		 * followed by a new line), or the end of the query.
		 */

		final int queryLength = query.length();
		// The scan starts at the second '-', which cannot be a line break. For "--x\r\ny" the '\r'
		// is at 3 and the '\n' at 4, so the result is 5. A comment running to the end of the query
		// ends at its length.
		int currentPosition = startingPosition + 1;
		while(currentPosition < queryLength){
			char currentChar = query.charAt(currentPosition);
			if(currentChar == '\n'){
				return currentPosition + 1;
			}
			else if(currentChar == '\r'){
				if(++currentPosition < queryLength && query.charAt(currentPosition) == '\n') currentPosition++;
				return currentPosition;
			}
			currentPosition++;
		}

		return queryLength;
	}

	static int verifyMultiLineComment(final String query, final int startingPosition){

		int foundIndex = query.indexOf("*/", startingPosition + 2);
		if(foundIndex >= 0) foundIndex += 2;
		return foundIndex;
	}

	static int verifyStringLiteral(final String query, final int startingPosition){

		int currentPosition = startingPosition;
		char currentChar = query.charAt(currentPosition);
		if(currentChar == 'N') currentPosition++;
		final int queryLength = query.length();
		// The opening quote, whichever of ' or " it was, is also the closing one.
		final char terminalChar = query.charAt(currentPosition++);

		while(currentPosition < queryLength){
			currentChar = query.charAt(currentPosition);
			if(currentChar == terminalChar){
				currentPosition++;
				// A doubled closing quote is an escape and the scan continues. For "'it''s'" the
				// pair at 3 and 4 is passed over and the result is 7.
				if(currentPosition >= queryLength || query.charAt(currentPosition) != terminalChar){
					return currentPosition;
				}
			}
			currentPosition++;
		}

		// An unterminated string reports the query length negated.
		return queryLength * -1;
	}
	
	/**
	 * Helper method that verifies a delimited identifier, optionally preceded by a '.', and
	 * any further parts of a multipart identifier that follow it.
	 */
	int verifyDelimitedIdentifier(final String query, final int startingPosition){
		
		int currentPosition = startingPosition;
		char terminalChar = query.charAt(currentPosition);
		if(terminalChar == '.'){
			currentPosition++;
		}
		
		terminalChar = query.charAt(currentPosition);
		if(terminalChar == '['){
			// A '"' opener keeps '"' as its closer. Unlike string literals, the first closer
			// always ends the part, so a doubled closer is not an escape.
			terminalChar = ']';	
		}
					
		final int queryLength = query.length();
		char currentChar;
		currentPosition++;
		while(currentPosition < queryLength){
			currentChar = query.charAt(currentPosition);
			if(currentChar == terminalChar){
				currentPosition++;
				
				/* Transact SQL allows for multipart identifiers that are delimited and
				 * comprised of delimited parts.  A further part follows if the
				 * identifier is followed by a '.'.
				 */
				
				if(currentPosition >= queryLength){
					return currentPosition;
				}
				else if(isMultiPartIdentifier(query, currentPosition)){
					// A '.' after the closer starts another part. For "[a b].[c]" the first part
					// closes at 4, the '.' is at 5, the next part is verified from 6, and the
					// result is 9.
					return verifyMultiPartIdentifier(query, currentPosition + 1);
				}
				else{
					return currentPosition;
				}
			}
			else if(DELIMITED_IDENTIFIER_CHECKER.matches(currentChar)){
				currentPosition++;
			}
			else{
				// A disallowed character fails with the query length negated, not with its own
				// position.
				return queryLength * -1;
			}	
		}

		return queryLength * -1;
	}
	
	/**
	 * Helper method that determines whether the character at the current position is a '.'
	 * indicating that another part of a multipart identifier follows.
	 */
	private static boolean isMultiPartIdentifier(final String query, final int currentPosition){
		// A '.' ending the query starts no further part.
		if(currentPosition + 1 < query.length()){
			// A '.' that is the last character of the query starts no part, so the identifier ends
			// before it.
			char nextChar = query.charAt(currentPosition);
			
			return nextChar == '.';
		}
		else{
			return false;
		}	
	}
	
	/**
	 * A following part may be delimited or regular; anything else fails at the start of that part.
	 * Parts can chain without limit, because each one recurses back here.
	 */
	private int verifyMultiPartIdentifier(final String query, final int startingPosition){
		if(isDelimitedIdentifier(query, startingPosition)){
			return verifyDelimitedIdentifier(query, startingPosition);
		}
		else if(isIdentifier(query, startingPosition)){
			return verifyIdentifier(query, startingPosition);
		}
		else{
			return startingPosition * -1;
		}
	}

	/**
	 * Helper method that also assume that the startingPosition corresponds to a valid
	 * start of an identifier.  The remaining characters are letters, digits or _,@,$,#.
	 */
	int verifyIdentifier(final String query, final int startingPosition){

		char currentChar;
		final int queryLength = query.length();
		// The first character was accepted by isIdentifier, so the scan begins after it. A '.'
		// with a character after it hands off to the next part.
		int currentPosition = startingPosition + 1;
		while(currentPosition < query.length()){
			currentChar = query.charAt(currentPosition);
			if(REGULAR_IDENTIFIER_CHECKER.matches(currentChar)){
				currentPosition++;
			}
			else if(isMultiPartIdentifier(query, currentPosition)){
				return verifyMultiPartIdentifier(query, currentPosition + 1);
			}
			else {
				return currentPosition;
			}
		}

		return queryLength;
	}

	/**
	 * Verifies whether the numeric literal is valid, value n is positive and correspond to 
	 * one past the character that terminates the numeric literal.  If -n then there is an error
	 * in the query starting at position n, not including -.
	 * 
	 * This method should properly handle all rational, scientific and floating point
	 */
	int verifyNumericLiteral(final String query, final int startingPosition){

		// Assumes isNumericLiteral accepted this start, so a character follows any sign and the
		// first digit exists. A leading '.' starts the state machine in DECIMAL instead of
		// FIRST_DIGIT.
		int currentPosition = startingPosition;
		char currentChar = query.charAt(currentPosition);
		if(currentChar == '+' || currentChar == '-'){
			currentChar = query.charAt(++currentPosition);
		}

		NumericStateVerifier.NumericState currentState = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if(currentChar == '.'){
			currentState = NumericStateVerifier.NumericState.DECIMAL;
			currentChar = query.charAt(++currentPosition);
		}
		if(numericStateVerifier.isDigit(currentChar) == false){
			return currentPosition * -1;
		}

		int previousPosition = currentPosition;
		final int queryLength = query.length();
		// Each pass feeds the character at the position skipDigits returns to the state machine.
		// When the result is EXPONENT, and then EXPONENT_SIGN, the next character is fed at once
		// without skipping, while one remains.
		while((previousPosition = skipDigits(query, currentPosition, queryLength)) < queryLength){

			currentState = numericStateVerifier.verify(currentState, query.charAt(previousPosition));

			if(currentState == NumericStateVerifier.NumericState.EXPONENT && previousPosition + 1 < queryLength){
				
				/* Advance to the next character because currentState indicates that
				 * we can accept another character pending verification
				 */
				previousPosition++;
				currentState = numericStateVerifier.verify(currentState, query.charAt(previousPosition));
			}
			if(currentState == NumericStateVerifier.NumericState.EXPONENT_SIGN && previousPosition + 1 < queryLength){
				
				/* Advance to the next character because currentState indicates that
				 * we can accept another character pending verification
				 */
				previousPosition++;
				currentState = numericStateVerifier.verify(currentState, query.charAt(previousPosition));
			}
			
			// An end state stops the scan. previousPosition then holds the position reported for
			// the literal.
			if(currentState.isEnd()){
				break;
			}

			currentPosition = previousPosition + 1;
		}

		// An incomplete state gets one more character at currentPosition, so the final state
		// decides whether the literal is valid.
		if(!currentState.isComplete() && currentPosition < queryLength){
			currentState = numericStateVerifier.verify(currentState, query.charAt(currentPosition));
		}

		return currentState.isValid() ? previousPosition : previousPosition * -1;
	}

	static boolean isHexadecimalLiteral(final String query, final int startingPosition){
		// Only a lowercase "0x" prefix is recognised; "0X" falls through to the numeric check.
		return query.startsWith("0x", startingPosition);
	}

	static int verifyHexadecimalLiteral(final String query, final int startingPosition){
		// Consumes hex digits after the prefix. "0x" with no digits returns startingPosition + 2.
		return verifyLiteralUsingChecker(query, startingPosition + 2, HEX_CHECKER);
	}

	private static int verifyLiteralUsingChecker(final String query, final int startingPosition, final CharChecker checker){

		// Returns the first non-matching position, or the query length; this helper never reports
		// an error.
		int currentPosition = startingPosition;
		while(currentPosition < query.length()){
			char currentChar = query.charAt(currentPosition);
			if(checker.matches(currentChar)){
				currentPosition++;
			}
			else{
				return currentPosition;
			}
		}

		return currentPosition;	
	}

	static boolean isMoneyLiteral(final String query, final int startingPosition){

		int currentPosition = startingPosition;
		char currentChar = query.charAt(currentPosition);
		if(currentChar == '+' || currentChar == '-'){
			if(++currentPosition >= query.length()) return false;
			currentChar = query.charAt(currentPosition);
		}

		return CURRENCY_SYMBOL_CHECKER.matches(currentChar);
	}

	static int verifyMoneyLiteral(final String query, final int startingPosition){

		int currentPosition = startingPosition;
		char currentChar = query.charAt(currentPosition);
		if(currentChar == '+' || currentChar == '-'){
			currentPosition++;
		}
		// Steps over the currency symbol checked by isMoneyLiteral.
		currentPosition++;

		boolean haveSeenDot = false;
		while(currentPosition < query.length()){
			currentChar = query.charAt(currentPosition);
			if(currentChar == '.'){
				// At most one '.' belongs to the amount. For "$1.2.3" the second '.' at 4 ends the
				// token, and a bare "$" returns 1.
				if(haveSeenDot) 
					return currentPosition;
				else 
					haveSeenDot = true;
			}
			else if(DIGIT_CHECKER.matches(currentChar) == false){
				return currentPosition;
			}

			currentPosition++;
		}

		return currentPosition;
	}
}
