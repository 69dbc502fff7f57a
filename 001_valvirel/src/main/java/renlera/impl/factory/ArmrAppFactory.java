/*
 * Parses rule text in a single recursive-descent pass over one string, keeping its place in pos.
 * apps reads each app header and its entries and collects the raw patch and marshal blocks. app
 * then turns them into an ArmrAppImpl: patches are built directly, and marshal blocks go through
 * the validator for the app's version. The low-level readers all call skip before reading, so
 * blanks, commas and comments may appear between any two tokens.
 */
package renlera.impl.factory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrAppImpl;
import renlera.impl.core.ArmrPatchImpl;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.builder.ArmrMarshalBuilder;

/**
 * Reads ARMR apps from rule text. A file holds apps; an app holds its "version" and its rules:
 *
 * <pre>
 * # comment
 * app "demo" {
 *   version: 2.12
 *   patch "name" {
 *     location: "a/b/C.m(Ljava/lang/String;)V"
 *     imports: ["java.util.Locale"]   checksums: ["1a2b3c4d"]   occurrences: [1]
 *     code: ``` public void patch(JavaFrame frame) { ... } ```
 *   }
 *   marshal "name" { action: protect  xxe: [uri: ["http://x/"], reference: [limit: 10, expansion: 100]] }
 * }
 * </pre>
 *
 * Values are "strings", integers, bare words, ```code``` and [lists] whose items may be named
 * ("name: value"); entries may be separated by commas. Bad text throws InvalidArmrSyntaxError, bad
 * content InvalidArmrAppException, both with the file's path.
 */
public final class ArmrAppFactory {
	private final String text;
	private final String path;
	/**
	 * Index of the next unread character, shared and advanced by every reader method, so one
	 * factory instance parses one text once.
	 */
	private int pos;

	private ArmrAppFactory(final String text, final String path) {
		this.text = text;
		this.path = path;
	}

	/**
	 * Decodes the whole file as UTF-8. A read failure becomes an InvalidArmrAppException carrying
	 * the path, so I/O problems are reported the same way as bad content.
	 */
	public static List<ArmrApp> readApps(final File file) {
		try {
			return readApps(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), file.getPath());
		} catch (IOException e) {
			throw new InvalidArmrAppException(new ArmrString(file.getPath()), "cannot read the file: " + e, e);
		}
	}

	/**
	 * Uses a new factory on every call, because the parsing state lives in the instance.
	 */
	public static List<ArmrApp> readApps(final String text, final String path) {
		return new ArmrAppFactory(text, path).apps();
	}

	private List<ArmrApp> apps() {
		final List<ArmrApp> apps = new ArrayList<>();
		// When skip returns the length, only blanks, commas or comments remain, and the loop ends;
		// an empty text yields an empty list.
		while (skip() < text.length()) {
			word("app");
			final String name = string();
			final Map<String, Object> entries = new LinkedHashMap<>();
			// Rules are kept as {kind, name, block} triples and built only after the closing
			// brace. Their validation needs the version, which may be written after them.
			final List<Object[]> rules = new ArrayList<>();
			expect('{');
			// Stops at '}' or at the end of the text; at the end of the text, the expect below
			// throws the syntax error.
			while (skip() < text.length() && text.charAt(pos) != '}') {
				final String key = word(null);
				if (key.equals("patch") || key.equals("marshal")) {
					rules.add(new Object[] {key, string(), block()});
				} else {
					expect(':');
					// Here a repeated key keeps its last value, whereas block rejects repeats.
					entries.put(key, value());
				}
			}
			expect('}');
			apps.add(app(name, entries, rules));
		}
		return apps;
	}

	private ArmrApp app(final String name, final Map<String, Object> entries, final List<Object[]> rules) {
		// version is taken out first, so whatever is left in entries is an unknown key and is
		// rejected.
		final Object version = entries.remove("version");
		if (version == null || !entries.isEmpty()) {
			throw invalid("app \"" + name + "\" needs a \"version\" and nothing else besides its rules; found " + entries.keySet());
		}
		final ArmrVersion armrVersion;
		try {
			// toString works both for a bare word such as 2.12, which value reads as a constant
			// because of its dot, and for a quoted string.
			armrVersion = ArmrVersionImpl.parse(version.toString());
		} catch (IllegalArgumentException e) {
			throw invalid(e.getMessage() + " in app \"" + name + "\"");
		}
		final ArmrAppImpl app = new ArmrAppImpl(name, armrVersion, new ArmrString(path));
		for (final Object[] rule : rules) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> block = (Map<String, Object>) rule[2];
			final String ruleName = (String) rule[1];
			// Each remove takes one known key out of the block, so any entry left afterwards is
			// unknown. location and code are required; a missing imports, checksums or occurrences
			// entry gives an empty result through items.
			if (rule[0].equals("patch")) {
				app.getPatches().add(new ArmrPatchImpl(ruleName, app, text(block.remove("location"), ruleName, "location"),
						text(block.remove("code"), ruleName, "code"), strings(block.remove("imports"), ruleName).toArray(new String[0]),
						strings(block.remove("checksums"), ruleName), ints(block.remove("occurrences"), ruleName)));
				if (!block.isEmpty()) {
					throw invalid("unknown entries " + block.keySet() + " in patch \"" + ruleName + "\"");
				}
			} else {
				app.getMarshals().add(marshal(app, ruleName, block));
			}
		}
		return app;
	}

	/**
	 * Validates the rule with the marshal validator of the app's version; each entry becomes a list.
	 */
	private ArmrMarshalBuilder marshal(final ArmrApp app, final String name, final Map<String, Object> block) {
		// The validators expect every entry to be a list, so a single value such as action:
		// protect becomes a one-item list. A code block, which value returns as a String, becomes
		// an ArmrString.
		final Map<String, ArmrList> symbols = new LinkedHashMap<>();
		for (final Map.Entry<String, Object> entry : block.entrySet()) {
			final Object value = entry.getValue();
			symbols.put(entry.getKey(), value instanceof ArmrList ? (ArmrList) value
					: new ArmrList(Collections.singletonList(value instanceof ArmrObject ? (ArmrObject) value : new ArmrString(value.toString()))));
		}
		final Validatable<ArmrMarshalBuilder, InvalidArmrRuleException> validator = ArmrMarshalValidatorFactory.createValidator(app.getVersion(), symbols);
		if (validator == null) {
			throw invalid("marshal rules are not supported by ARMR " + app.getVersion() + " (marshal \"" + name + "\")");
		}
		try {
			// setRule attaches the rule's name and app to the built result. A validation failure
			// is rethrown with the file path and the rule name.
			return validator.validate().setRule(name, app);
		} catch (InvalidArmrRuleException e) {
			throw new InvalidArmrAppException(new ArmrString(path), "marshal \"" + name + "\": " + e.getMessage(), e);
		}
	}

	private String text(final Object value, final String rule, final String key) {
		// Accepts both a code block, which arrives as a plain String, and a quoted ArmrString; a
		// bare word or a number is rejected.
		if (value instanceof String || value instanceof ArmrString) {
			return value.toString();
		}
		throw invalid("patch \"" + rule + "\" needs a \"" + key + "\" string");
	}

	private List<String> strings(final Object value, final String rule) {
		final List<String> result = new ArrayList<>();
		for (final ArmrObject item : items(value, rule)) {
			// Each list item must itself be a string; the key passed here describes the expected
			// shape, not the entry's name.
			result.add(text(item, rule, "list of strings"));
		}
		return result;
	}

	private int[] ints(final Object value, final String rule) {
		final List<ArmrObject> items = items(value, rule);
		final int[] result = new int[items.size()];
		for (int i = 0; i < result.length; i++) {
			// Named values, strings and words in occurrences are rejected. A number arrives as an
			// ArmrInteger only when it has at most nine digits.
			if (!(items.get(i) instanceof ArmrInteger)) {
				throw invalid("patch \"" + rule + "\" needs a list of integers for \"occurrences\"");
			}
			result[i] = ((ArmrInteger) items.get(i)).intValue();
		}
		return result;
	}

	private List<ArmrObject> items(final Object value, final String rule) {
		final List<ArmrObject> items = new ArrayList<>();
		// An absent optional entry counts as an empty list.
		if (value == null) {
			return items;
		} else if (!(value instanceof ArmrList)) {
			throw invalid("patch \"" + rule + "\" needs a [list] for " + value);
		}
		final ArmrObjectIterator itr = ((ArmrList) value).getObjectIterator();
		while (itr.hasNext() == ArmrBoolean.TRUE) {
			items.add(itr.next());
		}
		return items;
	}

	private Map<String, Object> block() {
		final Map<String, Object> block = new LinkedHashMap<>();
		expect('{');
		while (skip() < text.length() && text.charAt(pos) != '}') {
			final String key = word(null);
			expect(':');
			// put returns the previous value, and value never returns null, so a non-null result
			// means the key already appeared in this block.
			if (block.put(key, value()) != null) {
				throw syntax("\"" + key + "\" given twice");
			}
		}
		expect('}');
		return block;
	}

	/**
	 * A code block is returned as a String, every other value as an ArmrObject.
	 */
	private Object value() {
		skip();
		// A code block is taken verbatim up to the next three backticks, with no escapes, so the
		// code itself cannot contain three backticks in a row.
		if (text.startsWith("```", pos)) {
			final int end = text.indexOf("```", pos + 3);
			if (end < 0) {
				throw syntax("unterminated ``` code block");
			}
			final String code = text.substring(pos + 3, end);
			pos = end + 3;
			return code;
		} else if (pos < text.length() && text.charAt(pos) == '"') {
			return new ArmrString(string());
		} else if (pos < text.length() && text.charAt(pos) == '[') {
			pos++;
			final List<ArmrObject> items = new ArrayList<>();
			// Items are read by calling value recursively, so lists can nest, e.g. xxe: [uri:
			// ["a"], reference: [limit: 10]].
			while (skip() < text.length() && text.charAt(pos) != ']') {
				final int start = pos;
				final Object item = value();
				// A bare word followed by ':' becomes a named value, e.g. limit: 10 gives the name
				// limit and the ArmrInteger 10. A quoted string or a number before ':' is not
				// taken as a name.
				if (item instanceof ArmrConstant && skip() < text.length() && text.charAt(pos) == ':') {
					pos++;
					final Object named = value();
					items.add(new ArmrNamedValue((ArmrConstant) item, (ArmrObject) named));
				} else if (item instanceof ArmrObject) {
					items.add((ArmrObject) item);
				} else {
					// Moves back to the start of the code block so that the error reports its
					// line.
					pos = start;
					throw syntax("a code block cannot be a list item");
				}
			}
			expect(']');
			return new ArmrList(items);
		}
		final String word = word(null);
		// An optional minus and up to nine digits always fit in an int, so parseInt cannot
		// overflow. Longer digit runs such as 10000000000 stay constants, as do words like 2.12.
		return word.matches("-?\\d{1,9}") ? new ArmrInteger(Integer.parseInt(word)) : new ArmrConstant(word);
	}

	private String string() {
		expect('"');
		final StringBuilder builder = new StringBuilder();
		// Reads up to the closing quote, turning backslash-n and backslash-t into a newline and a
		// tab; any other escaped character, such as a quote or a backslash, is taken literally. A
		// raw newline ends the loop early.
		for (char c; pos < text.length() && (c = text.charAt(pos++)) != '"';) {
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			} else if (c == '\n') {
				break;
			}
			builder.append(c);
		}
		// Checks the last consumed character: after a raw newline, or when the text is cut off, it
		// is usually not a quote, and the string is reported as unterminated.
		if (text.charAt(pos - 1) != '"') {
			throw syntax("unterminated string");
		}
		return builder.toString();
	}

	private String word(final String expected) {
		skip();
		final int start = pos;
		// Names may hold letters, digits and the characters _ - . / $, so paths, version numbers
		// and negative numbers each read as one word.
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-./$".indexOf(text.charAt(pos)) >= 0)) {
			pos++;
		}
		final String word = text.substring(start, pos);
		// On failure, pos is moved back to the word's start so that the error shows the offending
		// character.
		if (word.isEmpty() || (expected != null && !expected.equals(word))) {
			pos = start;
			throw syntax("expected " + (expected == null ? "a name" : "\"" + expected + "\""));
		}
		return word;
	}

	private void expect(final char c) {
		// skip runs first, so the expected character may follow blanks, commas or comments.
		if (skip() >= text.length() || text.charAt(pos) != c) {
			throw syntax("expected '" + c + "'");
		}
		pos++;
	}

	/**
	 * Skips blanks, commas and # comments; returns the new position.
	 */
	private int skip() {
		while (pos < text.length()) {
			final char c = text.charAt(pos);
			// A comment runs to the end of its line, and the newline is then skipped as
			// whitespace. A # inside a quoted string never reaches here, because string reads its
			// own characters.
			if (c == '#') {
				while (pos < text.length() && text.charAt(pos) != '\n') {
					pos++;
				}
			} else if (Character.isWhitespace(c) || c == ',') {
				pos++;
			} else {
				break;
			}
		}
		return pos;
	}

	private InvalidArmrSyntaxError syntax(final String message) {
		int line = 1;
		// The line number is 1 plus the count of newlines before pos; the min keeps the index
		// within the text.
		for (int i = 0; i < Math.min(pos, text.length()); i++) {
			line += text.charAt(i) == '\n' ? 1 : 0;
		}
		final String found = pos < text.length() ? "'" + text.charAt(pos) + "'" : "end of file";
		return new InvalidArmrSyntaxError("line " + line + ": " + message + ", found " + found, path);
	}

	private InvalidArmrAppException invalid(final String message) {
		return new InvalidArmrAppException(new ArmrString(path), message);
	}
}
