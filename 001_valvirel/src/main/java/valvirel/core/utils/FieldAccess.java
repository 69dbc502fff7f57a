/*
 * Finds a field from its symbol on first use and keeps it, made accessible. Every typed getter and
 * setter goes through that lookup, so an absent class or field is reported through the self-test
 * category on each access rather than at construction, and isSupported turns that report into
 * false. Reflection errors during a get or set, such as a wrong receiver or value type, are
 * wrapped in an UnsupportedOperationException naming the symbol.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Reflective access to a field named by its symbol in JVM internal notation, for example
 * "java/util/StringJoiner.size". The field is looked up lazily among those the class declares.
 *
 * @param <V> type of the field
 */
public class FieldAccess<V> extends TypeAccess {
    private Field field;
    private boolean initialized;

    /**
     * Uses the REFLECTION self-test category.
     */
    public FieldAccess(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
    }

    public FieldAccess(BuiltInSelfTest bist, String symbol) {
        super(bist, symbol);
    }

    /**
     * The loader is where the symbol's class is looked up.
     */
    public FieldAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
        super(bist, loader, symbol);
    }

    /**
     * Only fields the class itself declares are searched, so an inherited field such as
     * AbstractStringBuilder.value must be named on its declaring class, not on StringBuilder.
     */
    private Field field() {
        if (!initialized) {
            Class<?> clazz = getClass(classLoader, getClassNameFromSymbol(symbol));
            try {
                field = clazz == null ? null : clazz.getDeclaredField(getFieldNameFromSymbol(symbol));
                if (field != null) field.setAccessible(true);
            } catch (NoSuchFieldException missing) {
                field = null;
            } catch (Exception failed) {
                // Other failures, such as a refused setAccessible, leave initialized false, so the
                // next call searches again.
                throw bistType.failWithThrow(failed);
            }
            initialized = true;
        }
        // This check runs on every call, not only the first, so each access to an unsupported
        // field is reported.
        if (field == null) {
            throw bistType.failIfEnabledWithThrow("FieldAccess unsupported '" + symbol + "'");
        }
        return field;
    }

    /**
     * Forces the lookup, so calling it early also moves the cost of finding the field out of the
     * first get or set.
     */
    @Override
    public boolean isSupported() {
        try {
            return field() != null;
        } catch (UnsupportedOperationException unsupported) {
            return false;
        }
    }

    /**
     * Builds the exception every accessor throws, passing the cause and symbol to the self-test
     * category.
     */
    private RuntimeException failed(Exception cause) {
        return bistType.failIfEnabledWithThrow(new UnsupportedOperationException("FieldAccess failure '" + symbol + "'", cause));
    }

    /**
     * Primitive getters widen as Field does: getLong on an int field works, but getInt on a long
     * field throws IllegalArgumentException and goes to failed. For a static field o is ignored
     * and may be null.
     */
    public boolean getBoolean(Object o) { try { return field().getBoolean(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public byte getByte(Object o) { try { return field().getByte(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public char getChar(Object o) { try { return field().getChar(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public short getShort(Object o) { try { return field().getShort(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public int getInt(Object o) { try { return field().getInt(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public long getLong(Object o) { try { return field().getLong(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public float getFloat(Object o) { try { return field().getFloat(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public double getDouble(Object o) { try { return field().getDouble(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    /**
     * The cast to V is unchecked, so a wrong V shows up only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    public V getObject(Object o) { try { return (V) field().get(o); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    /**
     * A value that is not a String is caught as ClassCastException and reported like the other
     * failures.
     */
    public String getString(Object o) { try { return (String) field().get(o); } catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) { throw failed(e); } }

    /**
     * Setters widen too, so setInt on a long field works; setting a static final field throws
     * IllegalAccessException, which goes to failed.
     */
    public void setBoolean(Object o, boolean v) { try { field().setBoolean(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setByte(Object o, byte v) { try { field().setByte(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setChar(Object o, char v) { try { field().setChar(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setShort(Object o, short v) { try { field().setShort(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setInt(Object o, int v) { try { field().setInt(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setLong(Object o, long v) { try { field().setLong(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setFloat(Object o, float v) { try { field().setFloat(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setDouble(Object o, double v) { try { field().setDouble(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    public void setObject(Object o, V v) { try { field().set(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
    /**
     * The value is stored through set, so this also works on a field of any type a String can be
     * assigned to, such as Object or CharSequence.
     */
    public void setString(Object o, String v) { try { field().set(o, v); } catch (IllegalAccessException | IllegalArgumentException e) { throw failed(e); } }
}
