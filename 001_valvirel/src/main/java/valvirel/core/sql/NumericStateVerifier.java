package valvirel.core.sql;

/**
 * A state machine over the characters of a numeric literal that follow its digit runs, e.g. the
 * '.', 'e', sign and the first character after the number. Digit runs are skipped by the caller.
 */
abstract class NumericStateVerifier {

	enum NumericState {
		FIRST_DIGIT(false, true),
		DECIMAL(false, true),
		EXPONENT(false, false),
		EXPONENT_SIGN(false, false),
		EXPONENT_DIGIT(false, true),
		SUFFIX(false, true),
		/** The number ended before the character just fed. */
		END(true, true),
		INVALID(true, false);

		private final boolean end;
		private final boolean complete;

		NumericState(boolean end, boolean complete) {
			this.end = end;
			this.complete = complete;
		}

		boolean isEnd() {
			return end;
		}

		/**
		 * True when the number may stop in this state, so "1." is complete and "1e" is not.
		 */
		boolean isComplete() {
			return complete;
		}

		boolean isValid() {
			return complete;
		}
	}

	protected abstract NumericState nextStateForSuffix();

	protected abstract boolean isDigit(char nextChar);

	protected abstract boolean isSuffix(char nextChar);

	NumericState verify(final NumericState state, final char nextChar) {
		switch (state) {
		case FIRST_DIGIT:
		case DECIMAL:
			if (isDigit(nextChar)) {
				return state;
			} else if (nextChar == '.' && state == NumericState.FIRST_DIGIT) {
				return NumericState.DECIMAL;
			}
			// fall through to the exponent and suffix checks
		case EXPONENT_DIGIT:
			if (isDigit(nextChar)) {
				return state;
			} else if ((nextChar == 'e' || nextChar == 'E') && state != NumericState.EXPONENT_DIGIT) {
				return NumericState.EXPONENT;
			}
			return isSuffix(nextChar) ? nextStateForSuffix() : NumericState.END;
		case EXPONENT:
			if (nextChar == '+' || nextChar == '-') {
				return NumericState.EXPONENT_SIGN;
			}
			// fall through: a digit may follow the 'e' directly
		case EXPONENT_SIGN:
			return isDigit(nextChar) ? NumericState.EXPONENT_DIGIT : NumericState.INVALID;
		case INVALID:
			return NumericState.INVALID;
		default:
			return NumericState.END;
		}
	}
}
