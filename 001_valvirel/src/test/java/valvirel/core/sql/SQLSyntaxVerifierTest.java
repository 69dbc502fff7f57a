/*
 * Builds each query from a fixed prefix, a tainted input and a fixed suffix. The verifier built
 * for a vendor and a set of SQL modes then gives its verdict. The tests expect SAFE when the
 * tainted characters stay inside one literal or number, INJECTION when they change the tokens of
 * the query, and MALFORMED when the query can't be tokenized. The tainting service is set up once
 * for the class, and only if no instance exists yet. The cases cover the MySQL and Transact-SQL
 * literal rules and how each mode changes quoting and escaping.
 */
package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.env.JREInfo;
import valvirel.core.sql.SQLSyntaxVerifier.Verdict;
import valvirel.core.sql.SQLSyntaxVerifierFactory.SQLMode;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;

class SQLSyntaxVerifierTest {

	private static TaintingService taintService;

	@BeforeAll
	static void startTainting() {
		if (TaintingService.getInstance() == null) {
			TaintingService.initialize(JREInfo.getHostInfo(), new AgentOptions(new HashMap<String, String>()), false);
		}
		taintService = TaintingService.getInstance();
	}

	/** Verifies before + input + after, with only the input's characters tainted. */
	private static Verdict verify(DatabaseVendor vendor, String before, String input, String after, SQLMode... modes) {
		final String query = before + input + after;
		// Slots left null are untainted, and only the input's indexes share one TaintData.
		final TaintData[] taint = new TaintData[query.length()];
		Arrays.fill(taint, before.length(), before.length() + input.length(), new TaintData());
		return SQLSyntaxVerifierFactory.create(vendor, taintService, modes).verify(taintService.newTaintedString(query, taint));
	}

	private static void assertVerdicts(DatabaseVendor vendor, String before, String after, Object... inputsAndVerdicts) {
		// The arguments alternate between input and expected verdict, so an odd count would fail
		// on i + 1. Each input is also the failure message.
		for (int i = 0; i < inputsAndVerdicts.length; i += 2) {
			assertEquals(inputsAndVerdicts[i + 1], verify(vendor, before, (String) inputsAndVerdicts[i], after), (String) inputsAndVerdicts[i]);
		}
	}

	@Test
	void mySqlTaintInsideLiteralPassesAndChangedTokensAreCaught() {
		// The prefix opens a literal. MySQL's backslash keeps the quote of it\'s inside it, along
		// with the comment marks. A bare quote closes the literal, letting OR or # become tokens.
		assertVerdicts(DatabaseVendor.MYSQL, "SELECT * FROM users WHERE name = '", "' AND x = 1",
				"bob", Verdict.SAFE,
				"it\\'s; -- /* #", Verdict.SAFE,
				"x' OR 'a'='a", Verdict.INJECTION,
				"bob'#", Verdict.INJECTION);
		// A hex or binary number is one token, so it passes until new keywords follow it.
		assertVerdicts(DatabaseVendor.MYSQL, "SELECT * FROM t WHERE id = ", "",
				"0x1F", Verdict.SAFE,
				"0b101", Verdict.SAFE,
				"0x1F OR 1=1", Verdict.INJECTION);
		// A quoted user variable's name ends at its closing quote.
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, "SET @'my var' = '", "bob", "'"));
	}

	@Test
	void transactSqlTaintInsideLiteralPassesAndChangedTokensAreCaught() {
		// Transact-SQL doubles the quote, so O''Brien stays inside the N'...' literal together
		// with the comment mark.
		assertVerdicts(DatabaseVendor.MSSQL, "SELECT * FROM [users] WHERE name = N'", "'",
				"bob", Verdict.SAFE,
				"O''Brien -- ;", Verdict.SAFE,
				"x' OR 'a'='a", Verdict.INJECTION,
				"x'; DROP TABLE t--", Verdict.INJECTION);
		// $12.50 is one money token. Adding the comment 1-- or the comparison 1>=0 changes the
		// token list.
		assertVerdicts(DatabaseVendor.MSSQL, "SELECT * FROM users WHERE id = ", " ORDER BY 1",
				"$12.50", Verdict.SAFE,
				"0x1F", Verdict.SAFE,
				"0x1F OR 1=1", Verdict.INJECTION,
				"1--", Verdict.INJECTION,
				"1>=0", Verdict.INJECTION);
	}

	@Test
	void eachModeChangesTheVerdict() {
		final String where = "SELECT * FROM t WHERE a = ";
		// Without ANSI_QUOTES MySQL reads "abc" as a string. With the mode set, the tainted text
		// becomes a quoted identifier.
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, where + "\"", "abc", "\""));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, where + "\"", "abc", "\"", SQLMode.ANSI_QUOTES));

		final String escaped = "\\' OR 1=1 -- ";
		// By default the backslash keeps the quote inside the literal. Under NO_BACKSLASH_ESCAPES
		// the quote closes the literal and exposes OR 1=1.
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, where + "'", escaped, "'"));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, where + "'", escaped, "'", SQLMode.NO_BACKSLASH_ESCAPES));
		// By default C:\ escapes the closing quote and leaves the literal open.
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MYSQL, where + "'", "C:\\", "'"));
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, where + "'", "C:\\", "'", SQLMode.NO_BACKSLASH_ESCAPES));

		// QUOTED_IDENTIFIER does the same for double quotes in Transact-SQL.
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MSSQL, where + "\"", "abc", "\""));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MSSQL, where + "\"", "abc", "\"", SQLMode.QUOTED_IDENTIFIER));
	}

	@Test
	void malformedQueriesAreReportedNotThrown() {
		// A query ending in a tainted word, in '.', or in a space after a literal is judged, not thrown
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, "SELECT * FROM t ", "n", ""));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, "SELECT ", "t.", ""));
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, "SELECT '", "a", "' "));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MSSQL, "SELECT [a]", ".", ""));
		// An unclosed literal, an unclosed block comment, a leading ? and 1e with no exponent
		// digits all leave the query impossible to tokenize.
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MYSQL, "SELECT ", "'abc", ""));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MSSQL, "SELECT 1 ", "/* x", ""));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MSSQL, "", "?", " SELECT 1"));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MYSQL, "SELECT ", "1e", ""));
	}
}
