/*
 * The token kinds of the MSSQL dialect; numeric, hex, string and money values are flagged as
 * literals.
 */
package valvirel.core.sql;

enum MSSQLToken implements SQLSyntaxVerifier.Token {
	SINGLE_LINE_COMMENT(false),
	MULTI_LINE_COMMENT(false),
	NUMERIC_LITERAL(true),
	HEX_LITERAL(true),
	STRING_LITERAL(true),
	SPECIAL_IDENTIFIER(false),
	IDENTIFIER(false),
	MONEY(true),
	LENGTH_ONE_DELIMITER(false),
	LENGTH_TWO_DELIMITER(false),
	UNKNOWN_TOKEN(false);

	private final boolean literal;

	MSSQLToken(boolean literal) {
		this.literal = literal;
	}

	@Override
	public boolean isLiteral() {
		return literal;
	}
}
