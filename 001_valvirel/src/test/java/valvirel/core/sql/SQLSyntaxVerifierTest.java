package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvirel.core.sql.SQLSyntaxVerifier.Verdict;
import valvirel.core.sql.SQLSyntaxVerifierFactory.SQLMode;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintInformationService;

class SQLSyntaxVerifierTest {

	private static final Map<String, TaintData[]> TAINT = new IdentityHashMap<>();

	private static final TaintInformationService TAINT_SERVICE = new TaintInformationService() {
		@Override
		public TaintData[] getTaintData(String string) {
			return TAINT.get(string);
		}

		@Override
		public boolean isTainted(String string) {
			return TAINT.containsKey(string);
		}
	};

	/** Verifies before + input + after, with only the input's characters tainted. */
	private static Verdict verify(DatabaseVendor vendor, String before, String input, String after, SQLMode... modes) {
		final String query = new String(before + input + after);
		final TaintData[] taint = new TaintData[query.length()];
		Arrays.fill(taint, before.length(), before.length() + input.length(), new TaintData());
		TAINT.put(query, taint);
		return SQLSyntaxVerifierFactory.create(vendor, TAINT_SERVICE, modes).verify(query);
	}

	private static void assertVerdicts(DatabaseVendor vendor, String before, String after, Object... inputsAndVerdicts) {
		for (int i = 0; i < inputsAndVerdicts.length; i += 2) {
			assertEquals(inputsAndVerdicts[i + 1], verify(vendor, before, (String) inputsAndVerdicts[i], after), (String) inputsAndVerdicts[i]);
		}
	}

	@Test
	void mySqlTaintInsideLiteralPassesAndChangedTokensAreCaught() {
		assertVerdicts(DatabaseVendor.MYSQL, "SELECT * FROM users WHERE name = '", "' AND x = 1",
				"bob", Verdict.SAFE,
				"it\\'s; -- /* #", Verdict.SAFE,
				"x' OR 'a'='a", Verdict.INJECTION,
				"bob'#", Verdict.INJECTION);
		assertVerdicts(DatabaseVendor.MARIADB, "SELECT * FROM users WHERE id = ", "",
				"42", Verdict.SAFE,
				"42 -- ", Verdict.INJECTION,
				"42 OR 1=1", Verdict.INJECTION,
				"42||1", Verdict.INJECTION);
	}

	@Test
	void transactSqlTaintInsideLiteralPassesAndChangedTokensAreCaught() {
		assertVerdicts(DatabaseVendor.MSSQL, "SELECT * FROM [users] WHERE name = N'", "'",
				"bob", Verdict.SAFE,
				"O''Brien -- ;", Verdict.SAFE,
				"x' OR 'a'='a", Verdict.INJECTION,
				"x'; DROP TABLE t--", Verdict.INJECTION);
		assertVerdicts(DatabaseVendor.MSSQL, "SELECT * FROM users WHERE id = ", " ORDER BY 1",
				"$12.50", Verdict.SAFE,
				"1--", Verdict.INJECTION,
				"1>=0", Verdict.INJECTION);
	}

	@Test
	void eachModeChangesTheVerdict() {
		final String where = "SELECT * FROM t WHERE a = ";
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, where + "\"", "abc", "\""));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, where + "\"", "abc", "\"", SQLMode.ANSI_QUOTES));

		final String escaped = "\\' OR 1=1 -- ";
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, where + "'", escaped, "'"));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, where + "'", escaped, "'", SQLMode.NO_BACKSLASH_ESCAPES));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MYSQL, where + "'", "C:\\", "'"));
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, where + "'", "C:\\", "'", SQLMode.NO_BACKSLASH_ESCAPES));

		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MSSQL, where + "\"", "abc", "\""));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MSSQL, where + "\"", "abc", "\"", SQLMode.QUOTED_IDENTIFIER));
	}

	@Test
	void malformedQueriesAreReportedNotThrown() {
		// S5-S7: a query ending in n, '.', or a space after a literal
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, "SELECT * FROM t ", "n", ""));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MYSQL, "SELECT ", "t.", ""));
		assertEquals(Verdict.SAFE, verify(DatabaseVendor.MYSQL, "SELECT '", "a", "' "));
		assertEquals(Verdict.INJECTION, verify(DatabaseVendor.MSSQL, "SELECT [a]", ".", ""));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MYSQL, "SELECT ", "'abc", ""));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MSSQL, "SELECT 1 ", "/* x", ""));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MSSQL, "", "?", " SELECT 1"));
		assertEquals(Verdict.MALFORMED, verify(DatabaseVendor.MYSQL, "SELECT ", "1e", ""));
	}
}
