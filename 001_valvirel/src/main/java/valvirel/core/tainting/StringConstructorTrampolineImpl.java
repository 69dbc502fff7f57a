/*
 * Copies per-character taint from a constructor argument onto a newly built String, StringBuilder
 * or StringBuffer. Each initImpl override reads the argument's TaintData array from the
 * TaintingService. It then asks TaintDataOperations whether a copy or slice is needed, and stores
 * the result on the new object only when one is. String targets go through three private helpers:
 * a whole copy, a range slice, or a slice of a buffer's first length() entries. Byte-array sources
 * propagate only when the decoded string has exactly one char per byte. Builder and buffer targets
 * get an array sized to their own capacity.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringConstructorTrampoline;

public class StringConstructorTrampolineImpl extends StringConstructorTrampoline
{
	private final TaintingService taintingService;
	private final TaintDataOperations taintDataOps;

	public StringConstructorTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps)
	{
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
	}

	@Override
	protected final void initImpl(String newString, String param)
	{
		propagateTaintExact(newString, taintingService.getTaintData(param));
	}

	@Override
	protected final void initImpl(String newString, StringBuilder param)
	{
		// A builder's taint array is sized to its capacity, not its content, so only the first
		// newString.length() entries are sliced out rather than the whole array being copied.
		propagateTaintFromBuffer(newString, taintingService.getTaintData(param));
	}

	@Override
	protected final void initImpl(String newString, StringBuffer param)
	{
		propagateTaintFromBuffer(newString, taintingService.getTaintData(param));
	}

	@Override
	protected void initImpl(String newString, char param[])
	{
		// An empty array yields an empty string with no characters to taint, so the lookup is
		// skipped.
		if (param.length > 0) {
			propagateTaintExact(newString, taintingService.getTaintData(param));
		}
	}

	@Override
	protected void initImpl(String newString, char param[], int offset, int count)
	{
		if (count > 0) {
			TaintData[] data = taintingService.getTaintData(param);
			// The end index is exclusive, e.g. offset 2 and count 3 slice taint entries 2, 3 and
			// 4.
			int end = offset + count;
			if (taintDataOps.requiresSlice(data, offset, end)) {
				taintingService.setTaintDataDeprecated(newString,
						taintDataOps.slice(data, offset, end));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initImpl(String newString, byte[] param)
	{
		if (param.length > 0) {
			// Byte taint maps onto chars only when decoding kept one char per byte; e.g. 5 UTF-8
			// bytes that decode to 3 chars leave the new string untainted.
			if (param.length == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initImpl(String newString, byte param[], int hibyte)
	{
		if (param.length > 0) {
			if (param.length == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initImpl(String newString, byte param[], byte coder)
	{
		if (param.length > 0) {
			if (param.length == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initImpl(String newString, byte param[], int offset, int count)
	{
		if (count > 0) {
			// Only the range is decoded, so count rather than param.length is compared; e.g.
			// offset 4 and count 6 take taint entries 4 through 9.
			if (count == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param), offset, offset + count);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initImpl(String newString, byte param[], int hibyte, int offset, int count)
	{
		if (count > 0) {
			if (count == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param), offset, offset + count);
			}
		}
	}

	@Override
	protected void initImpl(String newString, byte param[], String charsetName)
	{
		if (param.length > 0) {
			if (param.length == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param));
			}
		}
	}

	@Override
	protected void initImpl(String newString, byte param[], Charset charset)
	{
		if (param.length > 0) {
			if (param.length == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param));
			}
		}
	}

	@Override
	protected void initImpl(String newString, byte param[], int offset, int count, String charsetName)
	{
		if (count > 0) {
			if (count == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param), offset, offset + count);
			}
		}
	}

	@Override
	protected void initImpl(String newString, byte param[], int offset, int count, Charset charset)
	{
		if (count > 0) {
			if (count == newString.length()) {
				propagateTaintExact(newString, taintingService.getTaintData(param), offset, offset + count);
			}
		}
	}

	/**
	 * Copies the whole taint array onto the new string when TaintDataOperations says a copy is
	 * needed; otherwise the new string is left as it is.
	 */
	private void propagateTaintExact(String newString, TaintData[] data)
	{
		if (taintDataOps.requiresCopy(data)) {
			taintingService.setTaintDataDeprecated(newString, taintDataOps.copy(data));
		}
	}

	private void propagateTaintExact(String newString, TaintData[] data, int start, int end)
	{
		if (taintDataOps.requiresSlice(data, start, end)) {
			taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(data, start, end));
		}
	}

	/**
	 * Slices from 0 to the new string's length so that trailing capacity entries of the source
	 * buffer are never attached.
	 */
	private void propagateTaintFromBuffer(String newString, TaintData[] data)
	{
		if (taintDataOps.requiresSlice(data, 0, newString.length())) {
			taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(data, 0, newString.length()));
		}
	}

	//
	// Constructors for StringBuilder and StringBuffer
	//

	@Override
	protected final void initImpl(StringBuilder newBuilder, String param)
	{
		// The copy holds taint for the first paramLength chars in an array as long as the new
		// builder's capacity; e.g. a 3-char string gives a builder of capacity 19, with taint
		// taken for indexes 0 to 2.
		TaintData[] data = taintingService.getTaintData(param);
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuilder, null,
					taintDataOps.copy(data, paramLength, newBuilder.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuilder newBuilder, StringBuilder param)
	{
		TaintData[] data = taintingService.getTaintData(param);
		if (data == null) {  // No need to update if the param has no taint
			return;
		}
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuilder, null,
					taintDataOps.copy(data, paramLength, newBuilder.capacity()));
		}
	}

	/**
	 * The concrete CharSequence type is not known here, so TaintDataUtils resolves which taint
	 * lookup applies to it.
	 */
	protected final void initImpl(StringBuilder newBuilder, CharSequence param)
	{
		TaintData[] data = TaintDataUtils.getCharSequenceTaintData(taintingService, param);
		if (data == null) {  // No need to update if the param has no taint
			return;
		}
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuilder, null,
					taintDataOps.copy(data, paramLength, newBuilder.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuilder newBuilder, StringBuffer param)
	{
		TaintData[] data = taintingService.getTaintData(param);
		// Same copy rule as the StringBuilder target, but the array is sized to the new
		// StringBuffer's capacity.
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuilder, null,
					taintDataOps.copy(data, paramLength, newBuilder.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuffer newBuffer, String param)
	{
		TaintData[] data = taintingService.getTaintData(param);
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuffer, null,
					taintDataOps.copy(data, paramLength, newBuffer.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuffer newBuffer, StringBuilder param)
	{
		TaintData[] data = taintingService.getTaintData(param);
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuffer, null,
					taintDataOps.copy(data, paramLength, newBuffer.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuffer newBuffer, StringBuffer param)
	{
		TaintData[] data = taintingService.getTaintData(param);
		int paramLength = param.length();
		if (taintDataOps.requiresCopy(data, paramLength)) {
			taintingService.updateTaintData(newBuffer, null,
					taintDataOps.copy(data, paramLength, newBuffer.capacity()));
		}
	}
}
