package oceanic.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The comma separated items, trimmed, empty ones left out; an empty list for null. */
    public static List<String> csvToList(final String csv) {
        final List<String> items = new ArrayList<>();
        if (csv != null)
            for (final String item : csv.split(","))
                if (!isBlank(item))
                    items.add(item.trim());
        return items;
    }
}
