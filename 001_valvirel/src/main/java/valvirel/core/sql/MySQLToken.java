/*
 * The token kinds of the MySQL and MariaDB dialect; numeric, hex, bit and string values are
 * flagged as literals, but quoted identifiers and variables are not.
 */
package valvirel.core.sql;

enum MySQLToken implements SQLSyntaxVerifier.Token {
	SINGLE_LINE_COMMENT(false),
	MULTI_LINE_COMMENT(false),
	NUMERIC_LITERAL(true),
	HEX_LITERAL(true),
	BIT_LITERAL(true),
	STRING_LITERAL(true),
	QUOTED_IDENTIFIER(false),
	USER_DEFINED_VARIABLE(false),
	IDENTIFIER(false),
	LENGTH_ONE_DELIMITER(false),
	LENGTH_TWO_DELIMITER(false),
	LENGTH_THREE_DELIMITER(false),
	UNKNOWN_TOKEN(false);

	private final boolean literal;

	MySQLToken(boolean literal) {
		this.literal = literal;
	}

	@Override
	public boolean isLiteral() {
		return literal;
	}
}
