/**
 * Arithmetic logic unit.
 */
public final class Alu
{
    /** Status flags. */
    private StatusFlags flags;
    
    /** Inner value of the a/b which the ALU is operating on. */
    public int value;
    /**
     * Holds bits 8 to 15 while in 8-bit mode, so get() can rebuild the 16-bit value.
     */
    private int highBits;

    /** Mode for selecting between 8-bit and 16-bit operation. */
    private boolean eightBit;

    /** When non-zero, the high byte is cleared on switching to 8-bit mode. */
    private int mode;
    /**
     * For 8 bits these are 0xFF and 0x80. For 16 bits they are 0xFFFF and 0x8000.
     */
    private int mask, signMask;

    /**
     * Initialize a new ALU with the given flags and mode.
     */
    public Alu(StatusFlags flags, int mode)
    {
        // reset touches no flags, so it can run before flags is assigned.
        reset();
        this.flags = flags;
        this.mode = mode;
    }

    /**
     * Reset all locals back to default.
     */
    public final void reset()
    {
        value = 0;
        highBits = 0;

        mask = 255;
        signMask = 128;
        eightBit = true;
    }

    /**
     * Enables or disables 8-bit mode.
     */
    public final void setEightBit(boolean status)
    {
        // Only a real change of width acts, so repeated calls do not overwrite highBits.
        if (status != eightBit) {
            eightBit = status;
            if (eightBit) {
                // Mode 0 keeps the high byte and other modes drop it. For example, 0x1234 narrowed
                // and widened again gives 0x1234 in mode 0 and 0x0034 otherwise.
                if (mode == 0) {
                    highBits = value & 0xFF00;
                } else {
                    highBits = 0;
                }
                value &= 0xFF;
                mask = 255;
                signMask = 128;           					
            } else {
                value |= highBits;
                mask = 65535;
                signMask = 32768;
            }
        }
    }

    /**
     * Add the operand.
     */
    public final void add(int operand)
    {
        // In binary mode, carry is anything above the mask. For example, in 8 bits 0xF0 + 0x20 + 0
        // gives 0x110, so carry is set and the value is 0x10.
        int origValue = value;
        if (!flags.decimal) {
            value += operand + (flags.carry ? 1 : 0);
            flags.carry = value > mask;
            value &= mask;
	    } else {
	        // Decimal mode adds packed BCD digit by digit. For example, 0x19 + 0x28 gives 9 + 8 =
	        // 17, which becomes 7 carry 1, for 0x47. The width here follows flags.memory, not
	        // eightBit.
	        int vlsn1 = value & 0x000F;
	        int vmsn1 = (value >> 4) & 0x000F;
	        int vlsn2 = operand & 0x000F;
	        int vmsn2 = (operand >> 4) & 0x000F;
		
	        int vlsn3 = vlsn1 + vlsn2 + (flags.carry ? 1 : 0);
	        int vmsn3 = vmsn1 + vmsn2;

	        if (vlsn3 > 0x9) {
		        vlsn3 -= 0x000A;
		        vmsn3++;
	        }
	        if (vmsn3 > 0x9) {
		        vmsn3 -= 0x000A;
		        flags.carry = true;
	        } else {
		        flags.carry = false;
	        }
	        // 8-bit mode
	        if (flags.memory) {
		        value = (vmsn3 << 4) | vlsn3;
	        // 16-bit mode
	        } else {
        		// The high byte's digits start with the carry from the low byte.
        		int vlsn4 = (value >> 8) & 0x000F;
        		int vmsn4 = (value >> 12) & 0x000F;
        		int vlsn5 = (operand >> 8) & 0x000F;
        		int vmsn5 = (operand >> 12) & 0x000F;
        		
        		int vlsn6 = vlsn4 + vlsn5 + (flags.carry ? 1 : 0);
        		int vmsn6 = vmsn4 + vmsn5;

		        if (vlsn6 > 0x9) {
            			vlsn6 -= 0x000A;
            			vmsn6++;
		        }
		        if (vmsn6 > 0x9) {
            			vmsn6 -= 0x000A;
            			flags.carry = true;
		        } else {
            			flags.carry = false;
		        }
		        value = (vmsn6 << 12) | (vlsn6 << 8) | (vmsn3 << 4) | vlsn3;
            }
        }

        // Update negative, zero, and overflow flags.
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
        // Overflow means both operands share a sign and the result's sign differs. For example, in
        // 8 bits 0x50 + 0x50 = 0xA0 sets it.
        flags.overflow = 
            (((origValue ^ operand) & signMask) != signMask) &&
            (((origValue ^ value) & signMask) == signMask);
    }

    /**
     * Decrements the value by one.
     */
    public final void decrement()
    {
        // Wraps within the width, so 0x00 becomes 0xFF in 8 bits and sets negative. Carry is
        // unchanged.
        value = (value - 1) & mask;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    /**
     * Increments the value by one.
     */
    public final void increment()
    {
        // bit wise and
        value = (value + 1) & mask;
        // 0xFF becomes 0x00 in 8 bits and sets zero. Carry is unchanged.
        flags.negative = (value & signMask) == signMask;
        flags.zero     = value == 0;
    }

    /**
     * Performs a bitwise exclusive or with the specified operand.
     */
    public final void xor(int operand)
    {
        // No masking is done, so the operand must already fit the current width.
        value ^= operand;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    /**
     * Subtract the operand.
     */
    public final void subtract(int operand)
    {
        int origValue = value;
        if (!flags.decimal) {
            // Carry clear acts as a borrow of 1. For example, 0x10 - 0x01 with carry set gives
            // 0x0F and carry stays set, meaning no borrow.
            value -= operand + (flags.carry ? 0 : 1);
            flags.carry = value >= 0;
            value &= mask;
	    } else {
	        // Decimal BCD subtraction. For example, 0x42 - 0x15 with carry set: 2 - 5 = -3 becomes
	        // 7 with a borrow, and 4 - 1 - 1 = 2, giving 0x27.
	        int vlsn1 = value & 0x000F;
	        int vmsn1 = (value >> 4) & 0x000F;
	        int vlsn2 = operand & 0x000F;
	        int vmsn2 = (operand >> 4) & 0x000F;

	        int vlsn3 = vlsn1 - vlsn2 - (flags.carry ? 0 : 1);
	        int vmsn3 = vmsn1 - vmsn2;

	        if (vlsn3 < 0) {
		        vlsn3 += 0x000A;
		        vmsn3--;
    	    }
	        if (vmsn3 < 0) {
		        vmsn3 += 0x000A;
		        flags.carry = false;
	        } else {
		        flags.carry = true;
	        }
	
	        // 8-bit mode
	        if (flags.memory) {
	    	    value = (vmsn3 << 4) | vlsn3;
	        // 16-bit mode
	        } else {
        		int vlsn4 = (value >> 8) & 0x000F;
        		int vmsn4 = (value >> 12) & 0x000F;
        		int vlsn5 = (operand >> 8) & 0x000F;
        		int vmsn5 = (operand >> 12) & 0x000F;

        		int vlsn6 = vlsn4 - vlsn5 - (flags.carry ? 0 : 1);
        		int vmsn6 = vmsn4 - vmsn5;

        		if (vlsn6 < 0) {
		            vlsn6 += 0x000A;
		            vmsn6--;
        		}
		        if (vmsn6 < 0) {
        		    vmsn6 += 0x000A;
		            flags.carry = false;
		        } else {
		            flags.carry = true;
        		}
		        value = (vmsn6 << 12) | (vlsn6 << 8) | (vmsn3 << 4) | vlsn3;
            }
        }

        // Update negative, zero, and overflow flags.
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
        // Overflow means the operands' signs differ and the result's sign differs from the
        // original. For example, 0x80 - 0x01 = 0x7F with carry set sets it.
        flags.overflow = 
            (((origValue ^ operand) & signMask) == signMask) &&
            (((origValue ^ value) & signMask) == signMask);
    }

    /**
     * Performs a bitwise and with the operand.
     */
    public final void and(int operand)
    {
        value &= operand;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    /**
     * Shifts the bits of the ALU over left.
     */
    public final void shiftLeft()
    {
        // The bit pushed past the mask becomes carry.
        value <<= 1;
        flags.carry = value > mask;
        value &= mask;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    /**
     * Performs a bitwise or with the operand.
     */
    public final void or(int operand)
    {
        value |= operand;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    public final void compare(int operand) {
        int result = (value - operand) & mask;
        // Unsigned comparison. For example, 0x10 against 0x20 leaves carry clear and gives result
        // 0xF0, which sets negative.
        flags.carry = value >= operand;
        flags.negative = (result & signMask) == signMask;
        flags.zero     = result == 0;
    }

    /**
     * Rotates the bits of the ALU to the left.
     */
    public final void rotateLeft() {
        // Transfer the MSB to the carry, and shift everything over one place.
        int origValue = value;
        // The old carry enters bit 0 and the old sign bit leaves into carry.
        value <<= 1;
        value |= flags.carry ? 1 : 0;
        value &= mask;
        flags.carry = (origValue & signMask) == signMask;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    /**
     * Rotates the bits of the ALU to the right.
     */
    public final void rotateRight()
    {
        int origValue = value;
        // The old carry enters the sign bit of the current width, and bit 0 leaves into carry.
        value >>= 1;
        value |= flags.carry ? signMask : 0;
        flags.carry = (origValue & 1) == 1;
        flags.negative = (value & signMask) == signMask;
        flags.zero = value == 0;
    }

    /**
     * Exchanges the low and high bytes.
     */
    public final void swapBytes()
    {
        // In 8-bit mode the two bytes are value and highBits. For example, 0x34 and 0x1200 become
        // 0x12 and 0x3400. Flags always come from the low byte, whatever the width.
        if (mask == 0xFF) {
            int origValue = value;
            value = highBits >> 8;
            highBits = origValue << 8;
        } else {
            value = (value & 0xFF) << 8 | (value >> 8) & 0xFF;
        }
        flags.negative = (value & 0x80) == 0x80;
        flags.zero = (value & 0xFF) == 0;
    }

    /**
     * Shifts the bits of the ALU over right.
     */
    public final void shiftRight()
    {
        // A zero enters the top bit, so negative is always cleared.
        flags.carry = (value & 0x01) == 0x01;
        value >>= 1;
        flags.negative = false;
        flags.zero = value == 0;
    }

    /**  Returns the complement of the ALU. */
    public final int complement()
    {
        // Ones' complement within the width, for example 0x0F becomes 0xF0 in 8 bits. The value
        // itself is not changed.
        return ~value & mask;
    }

    /** 
     * Directly load a value into the ALU and set the status flags.
     */
    public final void load(int startvalue)
    {
        // Stored unmasked, so the caller keeps it within the current width.
        value = startvalue;

        flags.zero = value == 0;
        flags.negative = (value & signMask) == signMask;
    }
    
    /**
     * Get the full 16-bit value of the ALU.
     */
    public final int get() {
        // In 8-bit mode the kept high byte is merged back. For example, 0x34 with 0x1200 gives
        // 0x1234.
        int result = value;
        if (eightBit)
            result |= highBits;
        return result;
    }

    /**
     * Various operations will set values directly on the ALU and then update the flags.
     */
    public final void updateFlags() {
        // Update negative flag.
        flags.negative = (value & signMask) == signMask;
        // Update the overflow flag.
        flags.overflow = (value & (signMask >> 1)) == (signMask >> 1);
    }

    /** 
     * Set the full 16-bit value of the ALU.
     */
    public final void set(int value) {
        // In 8-bit mode the value is split into the low byte and the kept high byte. In 16-bit
        // mode it is stored as given.
        if (eightBit) {
            this.value = value & 0xFF;
            highBits = value & 0xFF00;
        } else {
            this.value = value;
        }
    }

}
