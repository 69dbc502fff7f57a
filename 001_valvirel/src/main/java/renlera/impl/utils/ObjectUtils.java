/*
 * Null-tolerant hashing and equality helpers. The varargs hash starts at 1 and folds each element
 * in as hash * 31 + elementHash.
 */
package renlera.impl.utils;

public final class ObjectUtils {

    public static int hash (Object o) {
        return o == null ? 0 : o.hashCode ();
    }

    public static int hash (Object... o) {
        int hash = 1;

        // A null array returns the starting value 1.
        if (o != null) {
            for (Object obj : o) {
                hash = hash * 31 + hash (obj);
            }
        }

        return hash;
    }

    public static boolean equals(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

}
