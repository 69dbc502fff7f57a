/*
 * Keeps one TaintData slot for each char of a tracked string or builder, and replays each text
 * edit on that array. Each edit has two methods. A requiresX predicate says whether the array must
 * be touched: mostly when it is non-null, or when incoming taint could create one within
 * maxTaintDataLength. The matching X method returns the array to keep: the same array edited in
 * place when it is long enough, a new array sized from the capacity hint, or, in many methods,
 * null once the result would pass the limit. Callers must store the returned reference, because it
 * can differ from the argument.
 */
package valvirel.core.tainting.data;

import java.util.Arrays;

import valvirel.core.tainting.TaintData;

public class NaiveTaintDataOperations extends TaintDataOperations {
    /**
     * Upper bound on tracked length. Most edits return null instead of growing past it, and
     * makeNewTaintDataArray never allocates more slots than this.
     */
    private final int maxTaintDataLength;

    public NaiveTaintDataOperations(int maxTaintDataLength) {
        this.maxTaintDataLength = maxTaintDataLength;
    }

    /**
     * Sized by the caller's hint but capped at the limit; e.g. hint 64 with limit 32 gives 32
     * slots.
     */
    private TaintData[] makeNewTaintDataArray(int capacityHint) {
        return new TaintData[Math.min(capacityHint, maxTaintDataLength)];
    }

    @Override
    public boolean requiresClearCharAt(TaintData[] data, int charOffset) {
        // A null array carries no taint, so there is nothing to clear.
        return data != null;
    }

    @Override
    public TaintData[] clearCharAt(TaintData[] data, int charOffset) {
        // charOffset must lie inside the array; the slot is nulled in place and the same array is
        // returned.
        data[charOffset] = null;
        return data;
    }

    @Override
    public boolean requiresSetLength(TaintData[] data, int oldLength, int newLength) {
        // setLength dereferences data, so it is only requested for an existing array whose length
        // actually changes.
        return data != null && oldLength != newLength;
    }

    @Override
    public TaintData[] setLength(TaintData[] data, int oldLength, int newLength, int capacityHint) {
        // Past the limit the whole array is dropped by returning null, so the value stops being
        // tracked.
        if (newLength > maxTaintDataLength) {
            return null;
        }
        if (newLength < oldLength) {
            // Shrinking nulls the slots from newLength to oldLength, so stale taint is not picked
            // up if the text grows again; e.g. 5 to 3 clears indexes 3 and 4.
            Arrays.fill(data, newLength, oldLength, null);
            return data;
        } else {
            // Growing past capacity copies the first oldLength slots into a new array; the added
            // slots stay null, which means untainted.
            if(data.length < newLength) {
                TaintData[] result = makeNewTaintDataArray(capacityHint);
                System.arraycopy(data, 0, result, 0, oldLength);
                return result;
            } else {
                return data;
            }
        }

    }

    @Override
    public boolean requiresDelete(TaintData[] data, int oldLength, int newLength) {
    	// Deletion only matters for an existing array whose length shrinks.
    	return data != null && newLength < oldLength;
    }
    
	@Override
	public TaintData[] delete(TaintData[] data, int oldLength, int newLength, int deleteFrom) {
		// Shifts the tail left over the deleted range, then nulls the vacated end; e.g. oldLength
		// 6, newLength 4, deleteFrom 1 moves slots 3..5 to 1..3 and clears 4 and 5.
		int deletedCount = (oldLength - newLength);
    	int tailLength = newLength - deleteFrom;
        System.arraycopy(data, deleteFrom + deletedCount, data, deleteFrom, tailLength);
        Arrays.fill(data, newLength, oldLength, null);
        
        return data;
	}

	@Override
	public boolean requiresInsert(TaintData[] data, int oldLength, int newLength, TaintData[] from) {
        // An unchanged length means nothing was inserted.
        if (oldLength == newLength) {
        	return false;
        } else {        
            // Incoming taint needs handling even with no array yet, except when the result would
            // pass the limit, where insert would return null anyway.
            if (from != null) {
                // As in insert, a newLength equal to the limit still fits.
                if (data == null && newLength > maxTaintDataLength) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // Untainted inserted text only shifts an existing array; with no array there is
                // nothing to shift.
                return data != null;
            }
        }
	}

    @Override
    public TaintData[] insert(TaintData[] data, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart, int capacityHint) {
        if (newLength > maxTaintDataLength) {
            return null;
        }

        // insertCount is the number of new slots; e.g. oldLength 4, newLength 6, insertOffset 1
        // moves slots 1..3 to 3..5 and fills 1..2.
        int insertCount = newLength - oldLength;
        if (data != null && newLength <= data.length) {
            // we don't need a new array because there's enough space left
        	
            System.arraycopy(data, insertOffset, data, insertOffset + insertCount, oldLength - insertOffset);
            // The gap is filled only after the tail has moved out of it. Without source taint the
            // gap is nulled explicitly, because it still holds copies of the moved slots.
            if (from != null) {
                System.arraycopy(from, fromStart, data, insertOffset, insertCount);
            } else {
                Arrays.fill(data, insertOffset, insertOffset + insertCount, null);
            }

            return data;
        } else {
            // No room, or no array yet: the head and the shifted tail go into a new array around a
            // gap at insertOffset.
            TaintData[] result = makeNewTaintDataArray(capacityHint);

            if (data != null) {
                System.arraycopy(data, 0, result, 0, insertOffset);
                System.arraycopy(data, insertOffset, result, insertOffset + insertCount, oldLength - insertOffset);
            }

            // Without source taint the gap stays null, as the new array already is.
            if (from != null) {
                System.arraycopy(from, fromStart, result, insertOffset, insertCount);
            }

            return result;
        }
    }

    @Override
    public boolean requiresGrowAt(TaintData[] data, int oldLength, int newLength) {
        // growAt dereferences data, so it is only requested for an existing array that gets
        // longer.
        return data != null && oldLength < newLength;
    }

    @Override
    public TaintData[] growAt(TaintData[] data, int oldLength, int newLength, int growOffset, int capacityHint) {
        if (newLength > maxTaintDataLength) {
            return null;
        }

        // Opens growSize untainted slots at growOffset; e.g. length 3 to 5 at offset 1 moves slots
        // 1..2 to 3..4 and nulls 1..2.
        int growSize = newLength - oldLength;
        if (newLength <= data.length) {
            // we don't need a new array because there's enough space left
        	
            System.arraycopy(data, growOffset, data, growOffset + growSize, oldLength - growOffset);
            Arrays.fill(data, growOffset, growOffset + growSize, null);

            return data;
        } else {
            // The gap slots are left null in the new array.
            TaintData[] result = makeNewTaintDataArray(capacityHint);

            System.arraycopy(data, 0, result, 0, growOffset);
            System.arraycopy(data, growOffset, result, growOffset + growSize, oldLength - growOffset);

            return result;
        }
    }

    @Override
    public boolean requiresAppend(TaintData[] into, int oldLength, int newLength, TaintData[] from) {
    	// Same decision as requiresInsert, with the gap at the end.
    	if (oldLength == newLength) {
    		return false;
    	} else {
	        if (from != null) {
	            if (into == null && newLength > maxTaintDataLength) {
	                return false;
	            } else {
	                return true;
	            }
	        } else {
	            return into != null;
	        }
    	}
    }

    @Override
    public TaintData[] append(TaintData[] data, int oldLength, int newLength, TaintData[] from, int fromStart, int capacityHint) {
        if (newLength > maxTaintDataLength) {
            return null;
        }

        // In place, the appended slots start at oldLength; with no source taint nothing is written
        // to them.
        if (data != null && newLength <= data.length) {
            // we don't need a new array because there's enough space left
            if (from != null) {
                int appendLength = newLength - oldLength;
                System.arraycopy(from, fromStart, data, oldLength, appendLength);
            }
            return data;
        } else {
            TaintData[] result = makeNewTaintDataArray(capacityHint);

            if (data != null) {
                System.arraycopy(data, 0, result, 0, oldLength);
            }
        	
            if (from != null) {
                // e.g. oldLength 3, newLength 5 copies two slots starting at from[fromStart] into
                // result[3..4].
                int appendLength = newLength - oldLength;
                System.arraycopy(from, fromStart, result, oldLength, appendLength);
            }
            return result;
        }
    }

    @Override
    public boolean requiresGrowAtEnd(TaintData[] data, int oldLength, int newLength) {
        // Any length change of an existing array is passed on, even a shrink, which growAtEnd
        // returns unchanged because it fits.
        return data != null && oldLength != newLength;
    }

    @Override
    public TaintData[] growAtEnd(TaintData[] data, int oldLength, int newLength, int capacityHint) {
        if (newLength > maxTaintDataLength) {
            return null;
        }
        // The same array is returned and its slots past oldLength are not rewritten.
        if (newLength <= data.length) {
            // we don't need a new array because there's enough space left
            return data;
        } else {
            TaintData[] result = makeNewTaintDataArray(capacityHint);
            System.arraycopy(data, 0, result, 0, oldLength);
            return result;
        }
    }

    @Override
    public boolean requiresTrim(TaintData[] data, int length, int oldCapacity, int newCapacity) {
        // Reallocation only when the array is not already newCapacity long and the capacity really
        // changes.
        return data != null && data.length != newCapacity && oldCapacity != newCapacity;
    }

    @Override
    public TaintData[] trim(TaintData[] data, int length, int oldCapacity, int newCapacity) {
        // Copies the live length into an array of newCapacity slots, capped at the limit.
        TaintData[] result = makeNewTaintDataArray(newCapacity);
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    @Override
    public boolean requiresCopy(TaintData[] data, int length) {
        // A zero length has no taint to copy.
        return data != null && length > 0;
    }

    @Override
    public TaintData[] copy(TaintData[] data, int length, int capacity) {
        // A length above the limit drops the taint for the copy instead of allocating.
        if (length > maxTaintDataLength) {
            return null;
        }
        TaintData[] result = makeNewTaintDataArray(capacity);
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    @Override
    public boolean requiresCopy(TaintData[] data) {
        return data != null;
    }

    @Override
    public TaintData[] copy(TaintData[] data) {
        // Array clone is shallow: both arrays share the TaintData objects, but later slot writes
        // to one do not show in the other.
        return data.clone();
    }

    @Override
    public boolean requiresFuzzyCopy(TaintData[] data, int targetLength) {
        // The target length must lie between 1 and the limit.
        return data != null && targetLength > 0 && targetLength <= maxTaintDataLength;
    }

    @Override
    public TaintData[] fuzzyCopy(TaintData[] data, int requiredLength) {
        // Stretches or shrinks the array to requiredLength by mapping each target slot to a source
        // slot at the same relative position; equal lengths just clone.
        if (requiredLength < 1 || data == null || data.length < 1) {
            return null;
        } else {
            if (data.length == requiredLength) {
                return data.clone();
            } else {
                TaintData[] result = new TaintData[requiredLength];
                // long keeps i * data.length from overflowing int for large arrays.
                long dataLength = data.length;
                for (int i = 0; i < requiredLength; i++) {
                    //                     example: if data is 3 and required length is two, i.e. abc -> ab:  i * data.length / requiredLength = 0 * 3 / 2 = 0; 1 * 3 / 2 = 1
                    //                              if data is 3 and required length is 5, i.e.  abc => aabbc:  1 * 3 / 5 = 0, 2 * 3 / 5 = 1, 3 * 3 / 5 = 1, 4 * 3 / 5 = 2
                    int index = (int) (i * dataLength / requiredLength);
                    result[i] = data[index];
                }
                return result;
            }
        }
    }
    
    @Override
    public boolean requiresTranslateEscapes(String string, TaintData[] data, int resultLength) {
        // Needs a non-empty string, an existing array and a result within the limit.
        return string != null && string.length() > 0 && data != null && resultLength <= maxTaintDataLength;
    }

    @Override
    public TaintData[] translateEscapes(String string, TaintData[] data, int resultLength) {
        if (string == null || string.isEmpty() || data == null) {
            return null;
        } else {
            // One pass over the escaped source writes one slot for each char the translation
            // emits. Each emitted char takes the taint of the source char where it began, which
            // for an escape is the backslash. e.g. the four chars a, backslash, n, b with taint
            // [A,B,C,D] give [A,B,D].
            char[] chars = string.toCharArray();
            int length = chars.length;
            int from = 0, to = 0;
            char ch;
            TaintData[] after = new TaintData[resultLength];
            while (from < length) {
                ch = chars[from++];
                // Saved before the escape is consumed, so the emitted char gets the backslash's
                // taint.
                final int escapeStart = from - 1;
                if (ch == '\\') {
                    // A lone trailing backslash reads as 0, matches no case and still emits one
                    // slot.
                    ch = (from < length) ? chars[from++] : 0;
                    switch (ch) {
                        case 'b':
                            ch = 0x8;
                            break;
                        case 'f':                           // form feed
                            ch = 0xc;
                            break;
                        case 'n':                           // new line
                            ch = 0xa;
                            break;
                        case 't':                           // horizontal tab
                            ch = 0x9;
                            break;
                        case 'r':                           // carriage return
                            ch = 0xd;
                            break;
                        case 's':
                            ch = ' ';
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            // octal characters
                            final int limit = Math.min(from + ((ch <= '3') ? 2 : 1), length);
                            int code = ch - '0';
                            while (from < limit) {
                                ch = chars[from];
                                if ('0' <= ch && ch <= '7') {
                                    ++from;
                                    code = (code << 3) | (ch - '0');
                                } else {
                                    break;
                                }
                            }
                            ch = (char) code;
                            break;
                        case 0xa:  // line continuation, nothing is emitted
                            continue;
                        case 0xd:  // line continuation, a following '\n' is consumed as well
                            if (from < length && chars[from] == 0xa) {
                                ++from;
                            }
                            continue;
                    }
                    // A slot is filled only while after has room and the source index is inside
                    // data; to still advances, so later chars keep their positions.
                    if (to < after.length) {
                        if (escapeStart < data.length) {
                            after[to] = data[escapeStart];
                        }
                        ++to;
                    }
                } else {
                    if (to < after.length) {
                        if (from - 1 < data.length) {
                            after[to] = data[from - 1];
                        }
                        ++to;
                    }
                }
            }
            return after;
        }
    }
    
    @Override
    public boolean requiresSlice(TaintData[] data, int fromStart, int fromEnd) {
		// An empty or reversed range needs no slice.
		return data != null && fromEnd > fromStart;
	}
	
	@Override
	public TaintData[] slice(TaintData[] data, int fromStart, int fromEnd) {
    	// Copies data[fromStart, fromEnd) into a new array of exactly that length, with no limit
    	// check.
    	TaintData[] result = new TaintData[fromEnd - fromStart];
    	System.arraycopy(data, fromStart, result, 0, result.length);
    	return result;
	}

	@Override
	public boolean requiresReplace(TaintData[] data, int newLength, TaintData[] from) {
        // Same decision as requiresInsert, without the unchanged-length shortcut.
        if (from != null) {
            if (data == null && newLength > maxTaintDataLength) {
                return false;
            } else {
                return true;
            }
        } else {
            return data != null;
        }
	}
	
	@Override
	public TaintData[] replace(TaintData[] data, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart, int capacityHint) {
        if (newLength > maxTaintDataLength) {
            return null;
        }

        // Replaces slots [intoStart, intoEnd) with lengthChange + removedCount slots. E.g.
        // oldLength 6, newLength 8, range 1..3: lengthChange 2, the tail 3..5 moves to 5..7, and
        // four source slots fill 1..4.
        if (data != null && newLength <= data.length) {
            // we don't need a new array because there's enough space left
            int lengthChange = newLength - oldLength;
            // The tail moves first; on a shrink, the freed end is then nulled so no stale taint
            // remains past newLength.
            System.arraycopy(data, intoEnd, data, intoEnd + lengthChange, oldLength - intoEnd);
            if (newLength < oldLength) {
                Arrays.fill(data, newLength, oldLength, null);
            }
            if (from != null) {
                int removedCount = intoEnd - intoStart;
                System.arraycopy(from, fromStart, data, intoStart, lengthChange + removedCount);
            } else {
                // Without source taint the replaced range becomes untainted; intoEnd +
                // lengthChange is its end after the shift.
                Arrays.fill(data, intoStart, intoEnd + lengthChange, null);
            }
            return data;
        } else {
            // New array: head and shifted tail are copied, and the replaced range stays null
            // unless from supplies it.
            TaintData[] result = makeNewTaintDataArray(capacityHint);
        	
            if (data != null) {
                int lengthChange = newLength - oldLength;
                System.arraycopy(data, 0, result, 0, intoStart);
                System.arraycopy(data, intoEnd, result, intoEnd + lengthChange, oldLength - intoEnd);
            }
            if (from != null) {
            	int lengthChange = newLength - oldLength;
            	int removedCount = intoEnd - intoStart;
     			System.arraycopy(from, fromStart, result, intoStart, lengthChange + removedCount);
            }
            return result;
        }
	}
	
	@Override
	public boolean requiresRepeat(int oldLength, int count, int newLength, TaintData[] from) {
		// Zero or one repetition, or an empty source, leaves nothing to build.
		return from != null && from.length > 0 && count > 1 && newLength < maxTaintDataLength;
	}
	
	@Override
	public TaintData[] repeat(int oldLength, int count, int newLength, TaintData[] from) {
		TaintData[] result = new TaintData[newLength];
		// Copy i lands at i * oldLength, so oldLength is the length of one repetition; e.g.
		// oldLength 2 and count 3 fill 0..1, 2..3 and 4..5.
		for(int i=0; i<count; i++) {
			System.arraycopy(from, 0, result, i * oldLength, oldLength);
		}
		return result;
	}

	@Override
	public boolean requiresReplaceCharSequence(TaintData[] sourceTaint, TaintData[] replacementTaint, int resultLength) {
		// Either side being tainted is enough, since the result mixes both.
		return resultLength <= maxTaintDataLength && (sourceTaint != null || replacementTaint != null);
	}
	
	@Override
	public TaintData[] replaceCharSequence(String source, TaintData[] sourceTaint, String stringPattern, int replacementLength, TaintData[] replacementTaint, int resultLength) {
		if(stringPattern.length() == 0) {
			// Empty pattern: the replacement taint is placed before each char of the source taint and at the end
			if(replacementLength == 0) {
				// Empty pattern and empty replacement leave the text unchanged, so the source
				// array is returned as is.
				return sourceTaint;
			} else if(source.length() == 0) {
				// An empty source yields the replacement once.
				return replacementTaint;
			} else {
				// The replacement goes before every source char and after the last one:
				// "ab".replace("", "X") is "XaXbX".
				TaintData[] result = new TaintData[resultLength];
				// at is the start of each block of replacementLength replacement slots plus one
				// source slot; e.g. replacement length 2 and source length 2 give blocks at 0, 3
				// and 6, source slots 2 and 5, and resultLength 8.
				for(int i = 0, at = 0; i <= source.length(); i++, at += replacementLength + 1) {
					if(replacementTaint != null) {
						System.arraycopy(replacementTaint, 0, result, at, replacementLength);
					}
					if(sourceTaint != null && i < source.length()) {
						result[at + replacementLength] = sourceTaint[i];
					}
				}
				return result;
			}
	    } else {
	    	TaintData result[] = new TaintData[resultLength];
	    	int sourcePtr = 0;
			int resultPtr = 0;
	        // Matches are found left to right: the unmatched stretch is copied, then the
	        // replacement taint. resultPtr advances even when an array is null, so positions stay
	        // aligned.
	        while(sourcePtr < source.length()) {
				final int nextEntryStart = source.indexOf(stringPattern, sourcePtr);
				// After the last match, the rest of the source is copied and the result is
				// returned.
				if (nextEntryStart < 0) {
					if(sourceTaint != null) {
						System.arraycopy(sourceTaint, sourcePtr, result, resultPtr, source.length() - sourcePtr);
					}
					return result;
				} else {
					final int sourceCopyLength = nextEntryStart - sourcePtr;
					if(sourceTaint != null) {
						System.arraycopy(sourceTaint, sourcePtr, result, resultPtr, sourceCopyLength);
					}
					sourcePtr = nextEntryStart + stringPattern.length();
					resultPtr += sourceCopyLength;
					if(replacementTaint != null) {
						System.arraycopy(replacementTaint, 0, result, resultPtr, replacementLength);
					}
					resultPtr += replacementLength;
				}
			}
	        // Reached when the source ends right at a match.
	        return result;
	    }
	}

	@Override
	public boolean requiresBuilderRepeat(int oldLength, TaintData[] previousTaintData, int csLength, TaintData[] csTaintData, int count) {
		// Nothing to build for zero repeats or when neither part is tainted.
		return (count > 0) && (previousTaintData != null || csTaintData != null);
	}
	
	@Override
	public TaintData[] builderRepeat(int oldLength, TaintData[] previousTaintData, int csLength, TaintData[] csTaintData, int count) {
		// Computed in long, so a large count times csLength cannot overflow before the limit
		// check; e.g. 2 + 3 * 4 = 14 slots.
		long resultLength = oldLength + (long) count * csLength;
		if(resultLength > maxTaintDataLength) {
			return null;
		} else {
			TaintData[] result = new TaintData[(int) resultLength];
			if(previousTaintData != null) {
				System.arraycopy(previousTaintData, 0, result, 0, oldLength);
			}
			if(csTaintData != null) {
				for(int i=0; i<count; i++) {
					// Repetition i starts at oldLength + i * csLength.
					System.arraycopy(csTaintData, 0, result, oldLength + (i * csLength), csLength);
				}
			}
			return result;
		}
	}
	
	@Override
	public boolean requiresConcat(TaintData[] data1, TaintData[] data2, int resultLength) {
		// Either input being tainted is enough, as long as the result fits the limit.
		return resultLength <= maxTaintDataLength && (data1 != null || data2 != null);
	}
	
	@Override
	public TaintData[] concat(TaintData[] data1, int data1Length, TaintData[] data2, int data2Length) {
		// A null side leaves its range of the result untainted.
		TaintData[] result = new TaintData[data1Length + data2Length];
		if(data1 != null) {
			System.arraycopy(data1, 0, result, 0, data1Length);
		}
		if(data2 != null) {
			System.arraycopy(data2, 0, result, data1Length, data2Length);
		}
		return result;
	}

	@Override
	public boolean requiresConcat(TaintData[][] datas, CharSequence[] parts, int resultLength) {
		// Only the result length is checked; a result with all parts untainted is still allocated.
		return resultLength <= maxTaintDataLength;
	}

	@Override
	public TaintData[] concat(TaintData[][] datas, CharSequence[] parts, int resultLength) {
		TaintData[] result = new TaintData[resultLength];
		int offset = 0;
		for(int i=0; i<datas.length; i++) {
			// A null part counts as length 0, and offset advances by each part's length even when
			// its taint is null, so later parts stay aligned; e.g. lengths 2, 0, 3 place taint at
			// 0 and 2.
			int partLength = parts[i] != null ? parts[i].length() : 0;
			if(partLength > 0 && datas[i] != null) {
				System.arraycopy(datas[i], 0, result, offset, partLength);
			}
			offset += partLength;
		}
		
		return result;
	}

	@Override
	public boolean requiresCloneForReverse(TaintData[] data) {
		// Never asks for a clone; cloneForReverse hands back its argument.
		return false;
	}

	@Override
	public TaintData[] cloneForReverse(TaintData[] data) {
		// No clone is made, the array is returned as is
		return data;
	}

	@Override
	public boolean requiresExpandForMatcherQuoteReplacement(TaintData[] data, int length) {
		// Needs an existing array and a length within the limit.
		return data != null && length <= maxTaintDataLength;
	}

	@Override
	public boolean shouldPropagateRegexReplacementTaint(int resultLength) {
		// Only the result length decides whether replacement taint is tracked.
		return resultLength <= maxTaintDataLength;
	}

	@Override
	public TaintData[] allocatePropagateRegexReplacementTaint(int resultLength, int capacityHint) {
		// Returns an empty array sized by the hint and capped at the limit; resultLength plays no
		// part in the size.
		return makeNewTaintDataArray(capacityHint);
	}
	
	@Override
	public boolean requiresCloneForBase64Encoding(TaintData[] data, int targetLength) {
		return data != null && targetLength <= maxTaintDataLength;
	}

	@Override
	public TaintData[] clonesForBase64Encoding(TaintData[] data, int targetLength) {
		// Every three source chars map to a segment of four encoded chars
		TaintData result[] = makeNewTaintDataArray(targetLength);
		// Source char source is at position source % 3 of 3-char group source / 3. Its taint goes
		// to encoded positions 4 * group + position and the one after, the two output chars built
		// from its bits. e.g. source 4 (group 1, position 1) marks 5 and 6.
		for(int source = 0; source<data.length; source++) {
			TaintData td = data[source];
			if(td != null) {
				int sourceOffset = source % 3;
				int targetSegment = source / 3;
				
				result[4 * targetSegment + sourceOffset] = td;
				result[4 * targetSegment + sourceOffset + 1] = td;				
			}
		}
		return result;
	}
	
	@Override
	public boolean requiresCloneForBase64Decoding(TaintData[] data, int targetLength) {
		return data != null && targetLength <= maxTaintDataLength;
	}

	@Override
	public TaintData[] clonesForBase64Decoding(TaintData[] data, int targetLength) {
		TaintData result[] = makeNewTaintDataArray(targetLength);
		// For each position in a 4-char encoded group, the first and second byte of its 3-byte
		// decoded segment that it contributes to. Char 0 feeds byte 0, char 1 bytes 0 and 1, char
		// 2 bytes 1 and 2, char 3 byte 2.
		final int[] targetOffset1 = {0, 0, 1, 2};
		final int[] targetOffset2 = {0, 1, 2, 2};
		for(int source = 0; source<data.length; source++) {
			TaintData td = data[source];
			if(td != null) {
				int sourceOffset = source % 4;
				int targetSegment = source / 4;
				
				int indexWithOffset1 = 3 * targetSegment + targetOffset1[sourceOffset];
				// Target indexes never decrease as source grows, so the first index at or past
				// targetLength ends the loop instead of writing out of range.
				if(indexWithOffset1 >= targetLength) {
					break;
				}
				result[indexWithOffset1] = td;
				int indexWithOffset2 = 3 * targetSegment + targetOffset2[sourceOffset];
				if(indexWithOffset2 >= targetLength) {
					break;
				}
				result[indexWithOffset2] = td;
			}
		}
		return result;
	}
}
