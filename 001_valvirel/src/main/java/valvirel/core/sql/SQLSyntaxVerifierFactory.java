package valvirel.core.sql;

import java.util.Arrays;
import java.util.List;

import valvirel.core.tainting.TaintInformationService;

/**
 * Creates the verifier for a database vendor and the SQL modes its session runs with.
 */
public final class SQLSyntaxVerifierFactory {

	public enum SQLMode {
		/** MySQL: '"' quotes identifiers, not strings. */
		ANSI_QUOTES,
		/** MySQL: '\' is an ordinary character in strings. */
		NO_BACKSLASH_ESCAPES,
		/** Transact-SQL SET QUOTED_IDENTIFIER ON: '"' quotes identifiers, not strings. */
		QUOTED_IDENTIFIER
	}

	private SQLSyntaxVerifierFactory() {
	}

	public static SQLSyntaxVerifier<?> create(final DatabaseVendor vendor,
			final TaintInformationService taintInfoService, final SQLMode... modes) {
		final List<SQLMode> modeList = Arrays.asList(modes);
		if (vendor == DatabaseVendor.MSSQL) {
			return new TransactSQLSyntaxVerifier(modeList.contains(SQLMode.QUOTED_IDENTIFIER), taintInfoService);
		}
		return new MySQLSyntaxVerifier(modeList.contains(SQLMode.NO_BACKSLASH_ESCAPES),
				modeList.contains(SQLMode.ANSI_QUOTES), vendor, taintInfoService);
	}
}
