/*
 * Feeds ARMR rule text and a file path to ArmrAppFactory.readApps, then checks the apps, patches
 * and marshal rules it builds and the exceptions it throws for bad syntax or bad content. The
 * marshal and invalidMarshal helpers wrap entries in a one-marshal app of a chosen version, so the
 * xxe rules can be compared across versions. Each error check matches only a fragment of the
 * message.
 */
package renlera.impl.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.api.patch.ArmrPatch;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.builder.ArmrMarshalBuilder;

class ArmrAppFactoryTest {

	/**
	 * The resource must be on the test class path; if it is missing the stream is null and
	 * readAllBytes fails.
	 */
	private static String read(String resource) throws Exception {
		try (InputStream in = ArmrAppFactoryTest.class.getResourceAsStream(resource)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void readsTheShippedExampleFile() throws Exception {
		List<ArmrApp> apps = ArmrAppFactory.readApps(read("/armr/example.armr"), "example.armr");
		assertEquals(1, apps.size());
		ArmrApp app = apps.get(0);
		assertEquals("example", app.getName());
		assertEquals("2.12", app.getVersion().toString());
		// The second argument of readApps comes back unchanged as the app's file path.
		assertEquals("example.armr", app.getFilePath().toString());

		ArmrPatch patch = app.getPatches().get(0);
		assertEquals("no-markup-in-greetings", patch.getName());
		assertEquals("com/example/Greeter.greet(Ljava/lang/String;)V", patch.getLocation());
		assertArrayEquals(new String[] {"java.util.Locale"}, patch.getImports());
		assertTrue(patch.getCode().contains("frame.raiseException(new SecurityException(\"markup refused\"));"));
		// A patch with no checksums or occurrences entries gets an empty list and an empty array,
		// not null.
		assertTrue(patch.getChecksums().isEmpty());
		assertEquals(0, patch.getOccurrences().length);

		ArmrMarshalBuilder marshal = app.getMarshals().get(0);
		assertEquals(ArmrActionType.PROTECT, marshal.getActionType());
		ExternalXmlEntityConfig xxe = marshal.getExternalXmlEntityConfig();
		assertEquals("[\"http://localhost/dtd/\"]", xxe.getUris().toString());
		// Limits are compared through parseInt of their text, so only the number matters, not the
		// type returned.
		assertEquals(100, Integer.parseInt(xxe.getReferenceLimit().toString()));
		assertEquals(10000, Integer.parseInt(xxe.getReferenceExpansionLimit().toString()));
	}

	@Test
	void readsChecksumsOccurrencesAndSeveralApps() {
		// Two apps in one text; the triple-backtick block holds a lone closing brace that must be
		// read as code, not as the end of the patch.
		List<ArmrApp> apps = ArmrAppFactory.readApps("app \"a\" { version: 2.2 }\n"
				+ "app \"b\" { version: 2.12, patch \"p\" { location: \"x/Y.m()V\", code: ```}```, "
				+ "checksums: [\"0A1B2C3D\"], occurrences: [1, 3] } }", "r.armr");
		assertEquals(2, apps.size());
		ArmrPatch patch = apps.get(1).getPatches().get(0);
		assertEquals("}", patch.getCode());
		assertEquals(List.of("0A1B2C3D"), patch.getChecksums());
		assertArrayEquals(new int[] {1, 3}, patch.getOccurrences());
	}

	@Test
	void reportsMalformedFilesWithTheirPath() {
		InvalidArmrSyntaxError syntax = assertThrows(InvalidArmrSyntaxError.class,
				() -> ArmrAppFactory.readApps("app \"a\" {\n  version: 2.12\n  patch \"p\" { location \"x\" } }", "/rules/bad.armr"));
		assertEquals("/rules/bad.armr", syntax.getFilePath());
		assertTrue(syntax.getMessage().startsWith("line 3: expected ':'"), syntax.getMessage());

		// An unterminated triple-backtick block also ends in a syntax error that carries the file
		// path.
		assertEquals("/rules/code.armr", assertThrows(InvalidArmrSyntaxError.class,
				() -> ArmrAppFactory.readApps("app \"a\" { version: 2.12 patch \"p\" { code: ``` x } }", "/rules/code.armr")).getFilePath());

		// Well-formed text with missing content throws InvalidArmrAppException instead: first an
		// app without version, then a patch without location.
		InvalidArmrAppException noVersion = assertThrows(InvalidArmrAppException.class,
				() -> ArmrAppFactory.readApps("app \"a\" { }", "/rules/app.armr"));
		assertEquals("/rules/app.armr", noVersion.getFilePath().toString());

		InvalidArmrAppException noLocation = assertThrows(InvalidArmrAppException.class,
				() -> ArmrAppFactory.readApps("app \"a\" { version: 2.12 patch \"p\" { code: ```x``` } }", "/rules/patch.armr"));
		assertTrue(noLocation.getMessage().contains("\"location\""), noLocation.getMessage());
	}

	/**
	 * Builds one app of the given version holding one marshal named m whose body is entries, and
	 * returns that marshal.
	 */
	private static ArmrMarshalBuilder marshal(String version, String entries) {
		return ArmrAppFactory.readApps("app \"a\" { version: " + version + " marshal \"m\" { " + entries + " } }", "m.armr")
				.get(0).getMarshals().get(0);
	}

	/**
	 * Returns the message of the InvalidArmrAppException that the same text must throw.
	 */
	private static String invalidMarshal(String version, String entries) {
		return assertThrows(InvalidArmrAppException.class, () -> marshal(version, entries)).getMessage();
	}

	@Test
	void validatesTheXxeBlockByVersion() {
		// At 2.12 both reference limits are read: limit 5 and expansion 50.
		String limits = "action: allow, xxe: [uri: [\"http://h/\"], reference: [limit: 5, expansion: 50]]";
		ExternalXmlEntityConfig v212 = marshal("2.12", limits).getExternalXmlEntityConfig();
		assertEquals("5", v212.getReferenceLimit().toString());
		assertEquals("50", v212.getReferenceExpansionLimit().toString());

		// An empty xxe block gets the default limits of 1000 and 64000; with no xxe entry at all,
		// the config is null.
		ExternalXmlEntityConfig empty = marshal("2.12", "action: allow, xxe: []").getExternalXmlEntityConfig();
		assertEquals("1000", empty.getReferenceLimit().toString());
		assertEquals("64000", empty.getReferenceExpansionLimit().toString());
		assertNull(marshal("2.12", "action: detect").getExternalXmlEntityConfig());

		// 2.6 to 2.11 read only the URIs; 2.2 to 2.5 have no xxe block; before 2.2 no marshal rules
		assertEquals("[\"http://h/\"]", marshal("2.6", "action: allow, xxe: [uri: [\"http://h/\"]]")
				.getExternalXmlEntityConfig().getUris().toString());
		// The same limits text is refused at 2.11, the xxe entry as a whole at 2.5, and any
		// marshal at 2.1.
		assertTrue(invalidMarshal("2.11", limits).contains("before ARMR 2.12"));
		assertTrue(invalidMarshal("2.5", limits).contains("\"xxe\" is not a recognized marshal parameter"));
		assertTrue(invalidMarshal("2.1", "action: allow").contains("not supported by ARMR 2.1"));

		// Checks inside xxe: URIs must be strings, limit must be an integer, unknown keys are
		// named in the message, and action stays required.
		assertTrue(invalidMarshal("2.12", "action: allow, xxe: [uri: [5]]").contains("string value"));
		assertTrue(invalidMarshal("2.12", "action: allow, xxe: [reference: [limit: \"x\"]]").contains("integer value for \"limit\""));
		assertTrue(invalidMarshal("2.12", "action: allow, xxe: [depth: 3]").contains("\"depth\" is not a recognized \"xxe\" parameter"));
		assertTrue(invalidMarshal("2.12", "xxe: []").contains("needs one \"action\""));
	}
}
