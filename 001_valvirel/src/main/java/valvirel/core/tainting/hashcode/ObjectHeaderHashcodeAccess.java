/*
 * Finds which bits of an object's header word hold its identity hash code and uses that mask to
 * tell whether an object's identity hash has been computed. initialize must run first: it stores
 * the mask in a shared static field that hasIdentityHashcode reads. OpenJDK and Oracle get a fixed
 * mask chosen by word size. JRockit and IBM get none. Other JREs probe fresh objects only when the
 * header-tainting option is on.
 */
package valvirel.core.tainting.hashcode;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.env.JREInfo;
import valvirel.core.utils.UnsafeUtils;

public final class ObjectHeaderHashcodeAccess {

  private static final long OPENJDK_HASH_CODE_MASK_32BIT = 4294967168L;

  /**
   * Integer.MAX_VALUE shifted left by 8 sets bits 8 through 38.
   */
  static final long OPENJDK_HASH_CODE_MASK_64BIT = ((long) Integer.MAX_VALUE) << 8;

  static final long NO_HASH_CODE_MASK = 0L;

  private static final long BIASED_LOCK_BIT_MASK = Long.parseLong("100", 2);

  public static long hashCodeMask;

  public static void initialize(JREInfo jreInfo, FixedOptionValue<Boolean> useObjectHeaderTainting) {
    hashCodeMask = selectHashcodeMask(jreInfo, UnsafeUtils.addressSize(),
        useObjectHeaderTainting.getValue());
  }

  static long selectHashcodeMask(JREInfo jreInfo, int wordSize,
      boolean useObjectHeaderAccess) {
    if (jreInfo.isOpenJDK() || jreInfo.isOracle()) {
      return selectMaskBasedOnWordSize(wordSize);
    } else if (jreInfo.isJRockit() || jreInfo.isIBM()) {
      return NO_HASH_CODE_MASK;
    } else {
      if (!useObjectHeaderAccess) {
        return NO_HASH_CODE_MASK;
      }
      return detectHashCodeMask();
    }
  }

  private static long selectMaskBasedOnWordSize(int wordSize) {
    switch (wordSize) {
      case 8:
        return OPENJDK_HASH_CODE_MASK_64BIT;
      case 4:
        return OPENJDK_HASH_CODE_MASK_32BIT;
      default:
        return NO_HASH_CODE_MASK;
    }
  }

  public static boolean wasInitializationSuccessful() {
    // A zero mask results from an unlisted word size, JRockit or IBM, the option being off, or a
    // probe that did not match.
    return hashCodeMask != NO_HASH_CODE_MASK;
  }

  static long detectHashCodeMask() {
    // The probe is accepted only if it finds exactly the 64-bit layout; any other pattern of
    // changed bits gives zero.
    return computeHashCodeMask() == OPENJDK_HASH_CODE_MASK_64BIT ? OPENJDK_HASH_CODE_MASK_64BIT
        : NO_HASH_CODE_MASK;
  }

  // Collects the header bits touched by computing identity hash codes, ignoring the biased lock bit.
  private static long computeHashCodeMask() {
    long diffMask = 0L;
    // ORing results from 100 objects collects hash bits that one object's hash may leave
    // unchanged, for example bits that happen to be zero.
    for (int i = 0; i < 100; i++) {
      diffMask |= extractBitsChangedByIdentityHashcode();
    }
    return diffMask & ~BIASED_LOCK_BIT_MASK;
  }

  private static long extractBitsChangedByIdentityHashcode() {
    Object object = new Object();
    // Reads 8 bytes at offset 0, the header word, before and after hashing. XOR keeps only the
    // bits that changed.
    long beforeHeader = UnsafeUtils.getLong(object, 0);
    System.identityHashCode(object);
    long afterHeader = UnsafeUtils.getLong(object, 0);
    return beforeHeader ^ afterHeader;
  }

  static boolean hasIdentityHashcode(Object object) {
    if (object == null) return false;
    // Without a mask, every non-null object counts as having an identity hash.
    if (hashCodeMask == NO_HASH_CODE_MASK) return true;
    return (hashCodeMask & UnsafeUtils.getLong(object, 0)) != 0L;
  }
}
