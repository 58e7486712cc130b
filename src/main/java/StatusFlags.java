/**
 * Container for the 6502 status flag register
 */
public final class StatusFlags
{
    /** The emulation flag E, swapped with carry by XCE. */
    public boolean emulationMode;
    
    /* The flags for the 6502 and 65C816. */
    public boolean carry, zero, irqDisable, overflow, negative, decimal, index, memory;
    
    /**
     * A new register starts in the reset state.
     */
    public StatusFlags() {
	reset();
    }

    /**
     * Returns the processor back to the default status.
     */
    public final void reset() {
        // Reset state: emulation mode, interrupts disabled, and M and X set for 8-bit registers.
        // All other flags are clear.
        emulationMode = true;
        carry = false;
        zero = false;
        irqDisable = true;
        decimal = false;
        index = true;
        memory = true;
        overflow = false;
        negative = false;
    }

    /**
     * Set flags from a byte.
     */
    public final void set(int data) {
        // Bit order from bit 7 to bit 0 is N V M X D I Z C. For example, 0x34 sets M, X and I. The
        // emulation flag is not part of the byte and is left unchanged.
        negative = (data & 0x80) == 0x80;
        overflow = (data & 0x40) == 0x40;
        memory = (data & 0x20) == 0x20;
        index = (data & 0x10) == 0x10;
        decimal = (data & 0x08) == 0x08;
        irqDisable = (data & 0x04) == 0x04;
        zero = (data & 0x02) == 0x02;
        carry = (data & 0x01) == 0x01;
    }

    /**
     * Returns a byte-representation of the flags.
     */
    public final int toByte() {
        // Inverse of set. Emulation is not encoded, so a round trip keeps every flag except
        // emulation.
        return (negative   ? 0x80 : 0) | (overflow ? 0x40 : 0) |
            (memory     ? 0x20 : 0) | (index    ? 0x10 : 0) |
            (decimal    ? 0x08 : 0) |
            (irqDisable ? 0x04 : 0) | (zero     ? 0x02 : 0) | 
            (carry      ? 0x01 : 0);
    }

    /**
     * Only flags whose bit is 1 in data become true. All others keep their current value.
     */
    public final void setBits(int data) {
        if ((data & 0x01) == 0x01) carry = true;	
        if ((data & 0x02) == 0x02) zero = true;
        if ((data & 0x04) == 0x04) irqDisable = true;
        if ((data & 0x08) == 0x08) decimal = true;
        if ((data & 0x10) == 0x10) index = true;
        if ((data & 0x20) == 0x20) memory = true;
        if ((data & 0x40) == 0x40) overflow = true;
        if ((data & 0x80) == 0x80) negative = true;
    }

    /**
     * Only flags whose bit is 1 in data become false. All others keep their current value.
     */
    public final void clearBits(int data) {
        if ((data & 0x01) == 0x01) carry = false;
        if ((data & 0x02) == 0x02) zero = false;
        if ((data & 0x04) == 0x04) irqDisable = false;
        if ((data & 0x08) == 0x08) decimal = false;
        if ((data & 0x10) == 0x10) index = false;
        if ((data & 0x20) == 0x20) memory = false;
        if ((data & 0x40) == 0x40) overflow = false;
        if ((data & 0x80) == 0x80) negative = false;
    }

    /**
     * Uppercase means set. Emulation comes first, then N V M X D I Z C.
     */
    public final String toString() {
        return 
        (emulationMode ? "E" : "e") +
            (negative ? "N" : "n") +
            (overflow ? "V" : "v") +
            (memory ? "M" : "m") +
            (index ? "X" : "x") +
            (decimal ? "D" : "d") +
            (irqDisable ? "I" : "i") +
            (zero ? "Z" : "z") +
            (carry ? "C" : "c");
    }

}
