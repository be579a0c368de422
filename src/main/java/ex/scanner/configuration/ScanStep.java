/*
 * Models one scan step as one SubStep per slot index, each made of a packed 32-bit Header word
 * followed by that slot's data words, which is exactly what encode returns. Subclasses fill the
 * data from a switch bit set, from a single DMM configuration index, or leave it empty for a
 * measurement read. Step-wide methods apply the same header edit to every slot, and dataIs
 * compares one slot's stored data. Magic and MagicMap produce a 4-bit sequence per slot, the same
 * width as the header's magic field.
 */
package ex.scanner.configuration;

import ex.Slot;
import ex.spec.DmmConstants;
import ex.util.IntegerBitSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ScanStep {	
	/**
	 * Keyed by slot index and created lazily by getSteps, so always reach it through that method.
	 */
	private Map<Integer,SubStep> steps = null;
	private String description = "";
	private String measuredChannel = null;
	
	
	public static final int MAGIC_INIT = 0xf;
	public static class Magic {
		public int value = MAGIC_INIT;
		public int next() {
			// Works as a 4-bit shift register: it shifts left and keeps the low nibble, then bit 0
			// becomes bit3 xor bit2 of the old value, so starting from 0xf it runs 0xf, 0xe, 0xc,
			// 0x8, 0x1.
			value = ((value << 1) & 0xf) |
				((((value >> 3) ^
					(value >> 2)) & 0x1)); // (value >> 3, value >> 2 are xor'ed and stored at bit 0)
			return value;
		}
	}
	
	public static class MagicMap {
		private Map<Integer, Magic> map = new HashMap<Integer, Magic>();
		/**
		 * The first call for a slot returns the starting value 0xf without advancing; each later
		 * call advances that slot's own register, so each slot runs its own sequence.
		 */
		public int next(int slot) {
			if (!map.containsKey(slot)) {
				map.put(slot, new Magic());
				return map.get(slot).value;
			}
			return map.get(slot).next();
		}
	}
	
	public static class SubStep {
		public Header h;
		public int[] data;
		
		public SubStep() { h = new Header(); data = new int[0]; }
		public SubStep(Header h, int[] data) {
			this.h = h;
			if (data == null)
				this.data = new int[0];
			else
				this.data = data;
		}
		
		/**
		 * Puts the header word first, then the data words in order; the header's length field is
		 * not checked against data.length here.
		 */
		public int[] encode() {
			int[] ret = new int[data.length+1];
			ret[0] = h.asInt();
			int i = 1;
			for (int d : data) { ret[i++] = d; }
			return ret;
		}
	}
	
	
	public static class SwitchSubStep extends SubStep {
		
		public SwitchSubStep(Header h, IntegerBitSet ibs) {
			this.h = h;
			this.data = ibs.toArray();
		}
		
		public SwitchSubStep(IntegerBitSet ibs) {
			h = new Header();
			setBitSet(ibs);
		}
		
		public IntegerBitSet getBitSet() { return new IntegerBitSet(data); }
		/**
		 * Keeps the header length in step with the data, though asInt packs only its low 8 bits.
		 */
		public void setBitSet(IntegerBitSet ibs) {
			this.data = ibs.toArray();
			h.length = data.length;
		}
		
		/**
		 * A positive offset from diffOffset trims the set with subset and records the offset in
		 * offset_repeat. A negative offset empties the set, giving length 0. A zero offset or a
		 * null argument leaves everything unchanged.
		 */
		public void offsetBitSet(IntegerBitSet bitSet) {
			if (bitSet == null) return;
			int offset = getBitSet().diffOffset(bitSet);
			if (offset > 0)  {
				setBitSet(getBitSet().subset(offset));
				h.offset_repeat = offset;
			} else if (offset < 0) {
				setBitSet(new IntegerBitSet());
			}
		}
		
	}
	
	public static class DmmConfigSubStep extends SubStep {
		
		public DmmConfigSubStep(Header h, int configIndex) {
			this.h = h;
			data = new int[] { configIndex };
		}
		public DmmConfigSubStep(int configIndex) {
			h = new Header();
			h.length = 1;
			data = new int[] { configIndex };
		}
		
		/**
		 * Returns -1 whenever data does not hold exactly one element.
		 */
		public int getConfigIndex() {
			if (data.length == 1) return data[0];
			else return -1;
		}
		
	}
	
	public static class DmmMeasureSubStep extends SubStep {
		
		public DmmMeasureSubStep(Header h) {
			this.h = h;
			this.data = new int[0];
		}
		/**
		 * The implicit SubStep() call has already created the header and the empty data, which
		 * this then marks as a one-word read.
		 */
		public DmmMeasureSubStep() {
			h.length = 1;
			h.read = true;
		}
	}
	
	// Substep Header 
	public static class Header {
		/**
		 * Packed layout in asInt: magic in bits 31:28, offset_repeat in 23:16, length in 15:8 and
		 * the flags in 7:0, with bits 27:24 always zero.
		 */
		public int magic = MAGIC_INIT; // 4-bit magic
		public int offset_repeat; // 7:0
		public int length;  // 7:0
		// 8 bits: more, read, abort, delay, stoe, stie, ptoe, ptie
		public boolean more; 
		public boolean read;
		public boolean abort;
		public boolean delay;
		public boolean stoe;
		public boolean stie;
		public boolean ptoe;
		public boolean ptie;
		
		public Header() {
			this.offset_repeat = 0;
			this.length = 0;
			
			this.more = false;
			this.read = false;
			this.abort = false;
			this.delay = false;
			
			this.stoe = false;
			this.stie = false;
			// The default flags are only ptoe and ptie, which pack to 0x3 in the low byte, the
			// exact pattern skippable looks for.
			this.ptoe = true;
			this.ptie = true;
		}
		public Header(int offset_repeat, int length, 
				boolean more, boolean read, boolean abort, boolean delay, 
				boolean stoe, boolean stie, boolean ptoe, boolean ptie) {
			this.offset_repeat = offset_repeat;
			this.length = length;
			
			this.more = more;
			this.read = read;
			this.abort = abort;
			this.delay = delay;
			
			this.stoe = stoe;
			this.stie = stie;
			this.ptoe = ptoe;
			this.ptie = ptie;
		}
		
		public Header(int fromint) throws IOException {
			// Exact inverse of asInt for the fields it packs; bits 27:24 of the input are ignored.
			magic = (fromint >> 28) & 0xf;
			offset_repeat = (fromint>>16) & 0xff;
			length = (fromint>>8) & 0xff;
			more  = ((fromint>>7) & 0x1) != 0;
			read  = ((fromint>>6) & 0x1) != 0;
			abort = ((fromint>>5) & 0x1) != 0;
			delay = ((fromint>>4) & 0x1) != 0;
			stoe = ((fromint>>3) & 0x1) != 0;
			stie = ((fromint>>2) & 0x1) != 0;
			ptoe = ((fromint>>1) & 0x1) != 0;
			ptie = ((fromint) & 0x1) != 0;
		}
		
		private static int bit(boolean b, int shift) {
			return b ? (1 << shift) : 0;
		}
		
		public int asInt() {
			int ret =
				(magic & 0xf) << 28 |
				(offset_repeat & 0xff) << 16  |
				(length & 0xff) << 8  |
				bit(more,7) |
				bit(read,6) |
				bit(abort,5) |
				bit(delay,4) |
				bit(stoe,3) |
				bit(stie,2) |
				bit(ptoe,1) |
				bit(ptie,0);
			return ret;
		}
		
		/**
		 * Clears the ptie/ptoe pair and sets stie, stoe and delay, so a header changed here is no
		 * longer skippable.
		 */
		public void setTrigWait() {
			stie = true; stoe  = true;
			ptie = false; ptoe = false;
			delay = true;
		}
		
		/**
		 * The mask keeps bits 27:24 and 15:0 and drops magic and offset_repeat, so this is true
		 * only for length 0 with exactly ptoe and ptie set. For example, a default header packs to
		 * 0xf0000003, which masks to 0x3, so it is skippable.
		 */
		public boolean skippable() { return (asInt() & 0xf00ffff) == 0x3; }
		
		public void setDone() {
			setTrigWait();
			abort = true;
		}
	}

	
	
	// Scan step
	public ScanStep(String desc, Collection<Slot> slots) {
		description = desc;
		for (Slot s : slots) {
			// Each slot starts with a default, empty, skippable substep; if two slots share an
			// index, only the last one is kept.
			getSteps().put(s.getIndex(), new SubStep(new Header(), null));
		}
	}
	
	public void setDescription(String desc) { description = desc; }
	public String describe() { return description; }
	
	public void setMeasuredChannel(String chan) { measuredChannel = chan; }
	public String getMeasuredChannel() { return measuredChannel; }
	
	private DmmConstants.VTEXDmmFunctionEnum func = null;
	public void setFunction(DmmConstants.VTEXDmmFunctionEnum f) {func = f;}
	public DmmConstants.VTEXDmmFunctionEnum getFunction() { return func; }
	
	
	public Map<Integer, SubStep> getSteps() {
		if (steps == null)
			steps = new HashMap<Integer, SubStep>();
		return steps;
	}
	
	public void setTrigWait() {
		for (SubStep step :  getSteps().values()) {
			step.h.setTrigWait();
		}
	}
	/**
	 * True when every substep is skippable, which includes the case where there are none.
	 */
	public boolean skippable() {
		boolean ret = true;
		for (SubStep step :  getSteps().values()) {
			if (!step.h.skippable()) {
				ret = false;
			}
		}
		return ret;
	}
	public void setDone() {
		for (SubStep step :  getSteps().values()) {
			step.h.setDone();
		}
	}
	
	public static class NoDataException extends IOException {
		private static final long serialVersionUID = -1L;
		public NoDataException(String msg) { super(msg); }
	}
	
	/**
	 * Throws rather than returning false when the slot is missing or has no data, so callers can
	 * tell no data apart from different data.
	 */
	public boolean dataIs(int slot, int[] data) throws NoDataException {
		if (!getSteps().containsKey(slot))
			throw new ScanStep.NoDataException(
					String.format("No such slot: %d",slot));
		SubStep s = getSteps().get(slot);
		if (s.data.length == 0)
			throw new ScanStep.NoDataException(
					String.format("No data for slot: %d",slot));
		return Arrays.equals(data, s.data);
	}
}
