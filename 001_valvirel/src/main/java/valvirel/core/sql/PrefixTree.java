package valvirel.core.sql;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A character trie of operators. Filled once in a static initializer and only read afterwards.
 */
final class PrefixTree {

	private final Map<Character, PrefixTree> children = new HashMap<Character, PrefixTree>();

	private boolean isWord;

	void addAll(final Collection<String> words) {
		for (String word : words) {
			PrefixTree node = this;
			for (int i = 0; i < word.length(); ++i) {
				PrefixTree child = node.children.get(word.charAt(i));
				if (child == null) {
					child = new PrefixTree();
					node.children.put(word.charAt(i), child);
				}
				node = child;
			}
			node.isWord = true;
		}
	}

	/**
	 * Returns the length of the longest word that starts at start, or 0 when none does.
	 */
	int getLongestPrefixLength(final String text, final int start) {
		int longest = 0;
		PrefixTree node = this;
		for (int i = start; i < text.length() && (node = node.children.get(text.charAt(i))) != null; ++i) {
			if (node.isWord) {
				longest = i - start + 1;
			}
		}
		return longest;
	}
}
