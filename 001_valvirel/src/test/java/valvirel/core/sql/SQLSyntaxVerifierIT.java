package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valvirel.it.AgentRun;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;

/** Job 13 under the agent: input tainted by the agent's taint service, built into a query. */
class SQLSyntaxVerifierIT {

	public static final class App {
		public static void main(String[] args) {
			final TaintingService taint = TaintingService.getInstance();
			for (String arg : args) {
				final TaintData[] data = new TaintData[arg.length()];
				Arrays.fill(data, new TaintData());
				final String input = taint.newTaintedString(new String(arg), data);
				final String mysql = new StringBuilder("SELECT * FROM t WHERE a = '").append(input).append("'").toString();
				final String tsql = new StringBuilder("SELECT * FROM t WHERE a = N'").append(input).append("'").toString();
				System.out.println(arg + " " + SQLSyntaxVerifierFactory.create(DatabaseVendor.MYSQL, taint).verify(mysql)
						+ " " + SQLSyntaxVerifierFactory.create(DatabaseVendor.MSSQL, taint).verify(tsql));
			}
		}
	}

	@Test
	void taintFromTheAgentDecidesTheVerdict() throws Exception {
		final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false"), "bob", "x' OR 'a'='a");
		assertEquals(0, run.exitCode, run.toString());
		final String nl = System.lineSeparator();
		assertTrue(run.output.contains("bob SAFE SAFE" + nl + "x' OR 'a'='a INJECTION INJECTION" + nl), run.toString());
	}
}
