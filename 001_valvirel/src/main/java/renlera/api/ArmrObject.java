package renlera.api;

/**
 * Common type of every value an ARMR rule holds: strings, integers, constants, lists and named values.
 */
public interface ArmrObject {
}
