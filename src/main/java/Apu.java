/**
 * Stand-in for the sound processor (SPC700 and DSP), which is not emulated: no sound is made.
 * It only answers the CPU's reads of the ports $2140-$2143 so that games pass their upload
 * handshakes. Each answer comes from a different source in turn: the ready word $BBAA that the
 * sound processor's boot code shows, then the CPU's A, X and Y, so that a wait for the ready word
 * or for the echo of a value written from A, X or Y ends after a few reads.
 */
public final class Apu
{
	/** The CPU whose registers are echoed. */
	private Interpreter cpu;
	/** Source of the current answer: 0 the ready word, 1 A, 2 X, 3 Y. */
	private int source;

	public Apu(Interpreter aCpu)
	{
		this.cpu = aCpu;
		// Starting at 0 means the first low access moves to source 1, so answers run 1, 2, 3, then
		// the ready word on every fourth low access.
		this.source = 0;
	}

	/**
	 * Called on each read and write of a port. The ready word gives $AA on $2140/$2142 and $BB on
	 * $2141/$2143. A register gives its low byte for $2140/$2142 and, with a 16-bit accumulator,
	 * its high byte for $2141/$2143; the second byte of a 16-bit access comes from the same source
	 * as the first.
	 */
	public final int accessPort(int aOffset)
	{
		// High is true only for the odd ports $2141/$2143, and only while cpu.memoryFlag() is
		// false; such a read keeps the current source so both bytes of a pair come from one
		// register.
		boolean high = (aOffset & 1) == 1 && !this.cpu.memoryFlag();
		if (!high)
			this.source = (this.source + 1) & 3;
		switch (this.source)
		{
			case 0:
				// The ready word answers even when high is false, so an odd port still gives $BB
				// on an 8-bit read.
				return (aOffset & 1) == 1 ? 0xBB : 0xAA;
			case 1:
				return high ? this.cpu.stackHighByte() : this.cpu.stackLowByte();
			case 2:
				return high ? this.cpu.srcHighByte() : this.cpu.srcLowByte();
			default:
				return high ? this.cpu.dstHighByte() : this.cpu.dstLowByte();
		}
	}
}
