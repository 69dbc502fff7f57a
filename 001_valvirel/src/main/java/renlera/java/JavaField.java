/*
 * Gives callers reflective read and write access to a single Java field, resolved either from a
 * field symbol or from a class plus field name. Both load paths return the shared NO_ACCESS stub
 * for null input, for targets that Packages.isAgentPackage accepts, and for the string-like
 * classes blocked by JavaMethod; otherwise they cache one JavaFieldImpl per key. JavaFieldImpl
 * forwards to a FieldAccess and turns exceptions from its getters and setters into a default value
 * or a false write result.
 */
package renlera.java;

import valvirel.core.Packages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.JvmInternalNotation;

/**
 * Interface used by ARMR apps to interact with fields in Java classes.
 */
public abstract class JavaField {

	/**
	 * Shared by both load overloads: symbol lookups are keyed by the symbol, class lookups by the
	 * Class and field name. A NO_ACCESS result stored for a missing loader is cached too, so later
	 * loads of that symbol return it without looking for a loader again.
	 */
	private static CachedMembers<JavaField> cachedFields = new CachedMembers<>();

	/**
	 * Resolves a field symbol against the current code loader; null or blocked symbols return
	 * NO_ACCESS before any cache or reflection work.
	 */
	public static JavaField load(String symbol) {
		if( symbol == null) return NO_ACCESS;
		// Runs before the dot lookup below: if a symbol without a dot reached substring, indexOf
		// would give -1 and substring(0, -1) would throw.
		JvmInternalNotation.validateFieldSymbol(symbol);

		int dotIndex = symbol.indexOf('.');
		// The owner is the text before the first dot, so "java/lang/StringBuilder.count" is
		// checked as "java/lang/StringBuilder" against the blocked string-like classes; the
		// agent-package test looks at the whole symbol.
		if( Packages.isAgentPackage(symbol) || JavaMethod.TAINTED_CLASS_NAMES.containsSlashName(symbol.substring(0, dotIndex))) {
			return NO_ACCESS;
		}

		// On a miss the loader comes from JavaMethod.getClassLoader, which prefers the current
		// code implementation loader and falls back to the caller's loader; when that is null too,
		// including a caller defined by the bootstrap loader, NO_ACCESS is stored.
		JavaField access = cachedFields.findMember(symbol);
		if (access == null) {
			ClassLoader loader = JavaMethod.getClassLoader();
			access = loader == null ? NO_ACCESS : new JavaFieldImpl(JavaMethod.getClassLoader(), symbol);
			cachedFields.saveMember(symbol, access);
		}

		return access;
	}

	/**
	 * Class-based lookup skips symbol validation and the loader search, resolving the field
	 * through clazz's own class loader. Blocking compares the Class object itself against the
	 * string-like set, while the agent test uses the class name.
	 */
	public static JavaField load(Class<?> clazz, String fieldName) {
		if( clazz == null || fieldName == null || Packages.isAgentPackage( clazz.getName()) ||
			JavaMethod.TAINTED_CLASSES.contains( clazz))
			return NO_ACCESS;

		JavaField access = cachedFields.findMember(clazz, fieldName);
		if(access == null) {
			access = new JavaFieldImpl(clazz, fieldName);
			cachedFields.saveMember(clazz, fieldName, access);
		}

		return access;
	}

	/**
	 * Field access backed by a FieldAccess; failed reads return the default value and failed
	 * writes return false.
	 */
	private static class JavaFieldImpl extends JavaField {

		/**
		 * Performs the reflective access; every read and write below goes through it only after an
		 * isSupported check.
		 */
		private FieldAccess fieldAccess;

		/**
		 * The symbol is passed unchanged and resolved in the supplied loader.
		 */
		private JavaFieldImpl(ClassLoader loader, String symbol) {
			this.fieldAccess = new FieldAccess<>(BuiltInSelfTest.ARMR, loader, symbol);
		}

		/**
		 * Builds a symbol from the converted class name, a dot and the field name, then resolves
		 * it in clazz's own class loader rather than the current code loader.
		 */
		private JavaFieldImpl(Class clazz, String field) {
			this.fieldAccess = new FieldAccess<>(BuiltInSelfTest.ARMR, clazz.getClassLoader(),
				ClassSlashName.convert(clazz) + "." + field);
		}

		/**
		 * Read and write support come from the same isSupported flag, so a field that reports
		 * writable can still refuse a write; that only shows up as a false result from the write
		 * methods.
		 */
		public boolean isReadSupported() {
			return fieldAccess.isSupported();
		}

		public boolean isWriteSupported() {
			return fieldAccess.isSupported();
		}

		/**
		 * Each no-argument read passes a null object reference to its one-argument form.
		 */
		public boolean readBoolean() {
			return readBoolean(null);
		}

		public boolean readBoolean(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getBoolean(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			// A failure falls back to the type's zero value, so a false return can also be the
			// field's stored value; check isReadSupported to rule out an unresolved field.
			return false;
		}

		public byte readByte() {
			return readByte(null);
		}

		public byte readByte(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getByte(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0;
		}

		public double readDouble() {
			return readDouble(null);
		}

		public double readDouble(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getDouble(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0;
		}

		public char readChar() {
			return readChar(null);
		}

		public char readChar(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getChar(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0;
		}

		public short readShort() {
			return readShort(null);
		}

		public short readShort(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getShort(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0;
		}

		public int readInt() {
			return readInt(null);
		}

		public int readInt(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getInt(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0;
		}

		public float readFloat() {
			return readFloat(null);
		}

		public float readFloat(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getFloat(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0;
		}

		public long readLong() {
			return readLong(null);
		}

		public long readLong(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getLong(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return 0L;
		}

		public Object readObject() {
			return readObject(null);
		}

		/**
		 * Returns null both for a failed read and for a field that holds null.
		 */
		public Object readObject(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getObject(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist, security etc
				}
			}
			return null;
		}

		public String readString() {
			return readString(null);
		}

		/**
		 * String reads go through FieldAccess.getString and return null on any caught Exception.
		 */
		public String readString(Object objectRef) {
			if( isReadSupported()) {
				try {
					return fieldAccess.getString(objectRef);
				} catch (Exception e) {
					// Wrong class, field does not exist etc
				}
			}
			return null;
		}

		/**
		 * The write forms without a target pass null as the object reference.
		 */
		public boolean writeBoolean(boolean val) {
			return writeBoolean(null, val);
		}

		/**
		 * Returns true only when the setter returns normally; unsupported access or any caught
		 * Exception returns false.
		 */
		public boolean writeBoolean(Object objectRef, boolean val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setBoolean(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeByte(byte val) {
			return writeByte(null, val);
		}

		public boolean writeByte(Object objectRef, byte val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setByte(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeChar(char val) {
			return writeChar(null, val);
		}

		public boolean writeChar(Object objectRef, char val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setChar(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeShort(short val) {
			return writeShort(null, val);
		}

		public boolean writeShort(Object objectRef, short val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setShort(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeInt(int val) {
			return writeInt(null, val);
		}

		public boolean writeInt(Object objectRef, int val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setInt(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeFloat(float val) {
			return writeFloat(null, val);
		}

		public boolean writeFloat(Object objectRef, float val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setFloat(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeLong(long val) {
			return writeLong(null, val);
		}

		public boolean writeLong(Object objectRef, long val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setLong(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeDouble(double val) {
			return writeDouble(null, val);
		}

		public boolean writeDouble(Object objectRef, double val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setDouble(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		public boolean writeObject(Object val) {
			return writeObject(null, val);
		}

		/**
		 * The value is passed to setObject without a type check here, so a value of the wrong type
		 * is left to FieldAccess and shows up as false if the setter throws.
		 */
		public boolean writeObject(Object objectRef, Object val) {
			if( isWriteSupported()) {
				try {
					fieldAccess.setObject(objectRef, val);
					return true;
				} catch (Exception e) {
					// Wrong class, field does not exist, field is final, etc
				}
			}
			return false;
		}

		/**
		 * String writes reuse the object setter rather than a string-specific one, so they follow
		 * the same success and failure rules as writeObject.
		 */
		public boolean writeString(String val) {
			return writeObject(val);
		}

		public boolean writeString(Object objectRef, String val) {
			return writeObject(objectRef, val);
		}
	}

	/**
	 * Stateless shared stub returned for each blocked or unresolvable load: reads yield false,
	 * zero or null, and writes report false without touching anything.
	 */
	private static final JavaField NO_ACCESS = new JavaField() {
		public boolean isReadSupported() { return false; }
		public boolean isWriteSupported() { return false; }
		public boolean readBoolean() { return false; }
		public boolean readBoolean(Object objRef) { return false; }
		public byte readByte() { return 0; }
		public byte readByte(Object objRef) { return 0; }
		public double readDouble() { return 0; }
		public double readDouble(Object objRef) { return 0; }
		public char readChar() { return 0; }
		public char readChar(Object objRef) { return 0; }
		public short readShort() { return 0; }
		public short readShort(Object objRef) { return 0; }
		public int readInt() { return 0; }
		public int readInt(Object objRef) { return 0; }
		public float readFloat() { return 0; }
		public float readFloat(Object objRef) { return 0; }
		public long readLong() { return 0; }
		public long readLong(Object objRef) { return 0; }
		public Object readObject() { return null; }
		public Object readObject(Object objRef) { return null; }
		public String readString() { return null; }
		public String readString(Object objRef) { return null; }
		public boolean writeBoolean(boolean val) { return false; }
		public boolean writeBoolean(Object objRef, boolean val) { return false; }
		public boolean writeByte(byte val) { return false; }
		public boolean writeByte(Object objRef, byte val) { return false; }
		public boolean writeChar(char val) { return false; }
		public boolean writeChar(Object objRef, char val) { return false; }
		public boolean writeShort(short val) { return false; }
		public boolean writeShort(Object objRef, short val) { return false; }
		public boolean writeInt(int val) { return false; }
		public boolean writeInt(Object objRef, int val) { return false; }
		public boolean writeFloat(float val) { return false; }
		public boolean writeFloat(Object objRef, float val) { return false; }
		public boolean writeLong(long val) { return false; }
		public boolean writeLong(Object objRef, long val) { return false; }
		public boolean writeDouble(double val) { return false; }
		public boolean writeDouble(Object objRef, double val) { return false; }
		public boolean writeObject(Object val) { return false; }
		public boolean writeObject(Object objRef, Object val) { return false; }
		public boolean writeString(String val) { return false; }
		public boolean writeString(Object objRef, String val) { return false; }
	};

	/**
	 * Both implementations here keep this contract: no method below throws from a caught access
	 * failure; reads return the type's default and writes return false.
	 */
	public abstract boolean isReadSupported();
	public abstract boolean isWriteSupported();

	public abstract boolean readBoolean();
	public abstract boolean readBoolean(Object objRef);
	public abstract byte readByte();
	public abstract byte readByte(Object objRef);
	public abstract double readDouble();
	public abstract double readDouble(Object objRef);
	public abstract char readChar();
	public abstract char readChar(Object objRef);
	public abstract short readShort();
	public abstract short readShort(Object objRef);
	public abstract int readInt();
	public abstract int readInt(Object objRef);
	public abstract float readFloat();
	public abstract float readFloat(Object objRef);
	public abstract long readLong();
	public abstract long readLong(Object objRef);
	public abstract Object readObject();
	public abstract Object readObject(Object objRef);
	public abstract String readString();
	public abstract String readString(Object objRef);

	/**
	 * Write methods report success as a boolean; false covers unsupported access, a blocked field
	 * and a setter exception alike.
	 */
	public abstract boolean writeBoolean(boolean val);
	public abstract boolean writeBoolean(Object objRef, boolean val);
	public abstract boolean writeByte(byte val);
	public abstract boolean writeByte(Object objRef, byte val);
	public abstract boolean writeChar(char val);
	public abstract boolean writeChar(Object objRef, char val);
	public abstract boolean writeShort(short val);
	public abstract boolean writeShort(Object objRef, short val);
	public abstract boolean writeInt(int val);
	public abstract boolean writeInt(Object objRef, int val);
	public abstract boolean writeFloat(float val);
	public abstract boolean writeFloat(Object objRef, float val);
	public abstract boolean writeLong(long val);
	public abstract boolean writeLong(Object objRef, long val);
	public abstract boolean writeDouble(double val);
	public abstract boolean writeDouble(Object objRef, double val);
	public abstract boolean writeObject(Object val);
	public abstract boolean writeObject(Object objRef, Object val);
	public abstract boolean writeString(String val);
	public abstract boolean writeString(Object objRef, String val);
}
