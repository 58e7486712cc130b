/*
	Executes 65816-style opcodes against a MemoryBus2.

	The accumulator is kept in "stack", the X and Y index
	registers in "srcIndex" and "dstIndex"; "alu" is a scratch
	register used by the read-modify-write memory opcodes.
 */

public final class Interpreter{
	private int lastOperand;
	MemoryBus2 memory;
	public int pc;
	StatusFlags flags = new StatusFlags();
	public boolean irqPending = false;
	public boolean nmiPending = false;
	private int opcode;
	private int dstPage;
	private int srcPage;							//Both of these are used for blitting.
	public int operand;
	public int spareC;
	public int nmiVector;
	public int irqVector;
	public int brkVector;
	public int copVector;
	public int interruptVector;
	public Alu stack = new Alu(flags, 0);
	Alu alu = new Alu(flags, 0);		//Used in e.g. memory-mode ROL temporarily.
	Alu srcIndex = new Alu(flags, 1);
	Alu dstIndex = new Alu(flags, 1);
	public int directPage;
	public int stackPointer;
	public int programBank;
	public int dataBank;
	public int wordAccesses;						//Counts 16-bit operand reads and writes

    /**
     * The bus is the only state set here; pc, the registers and the vectors stay at their Java
     * defaults until reset runs.
     */
    public Interpreter(MemoryBus2 bus) {
        memory = bus;
    }
    /**
     * Starts at the cartridge's reset vector with the native vectors read from bank 0, the
     * registers 8 bits wide and no interrupt pending.
     */
    public void reset() {
        // Before reset, pc, programBank and every vector hold 0, so execute would fetch its first
        // opcode from bank 0, address 0. Each vector read here uses bank 0 regardless of
        // programBank.
        pc = memory.readWord(0, 0xFFFC);
        copVector = memory.readWord(0, 0xFFE4);
        brkVector = memory.readWord(0, 0xFFE6);
        nmiVector = memory.readWord(0, 0xFFEA);
        irqVector = memory.readWord(0, 0xFFEE);
        // flags is reset before the four Alu objects; they were all built around this same
        // StatusFlags object.
        flags.reset();
        stack.reset();
        alu.reset();
        srcIndex.reset();
        dstIndex.reset();
        // The stack grows downward from 0x1FF, and push writes its first byte at exactly this
        // address.
        stackPointer = 0x1FF;
        programBank = dataBank = directPage = 0;
        irqPending = nmiPending = false;
    }
    /**
     * Writes at stackPointer and then decrements it, so stackPointer always names the next free
     * byte. Example: at 0x1FF, push(0x42) stores at 0x1FF and leaves 0x1FE. The stack is always in
     * bank 0 and stackPointer is never masked.
     */
    private void push(int i) {
        memory.write(0, stackPointer--, i);
    }
    /**
     * Mirrors push by incrementing first. Example: with stackPointer 0x1FE it moves to 0x1FF and
     * reads the byte that push left there.
     */
    private int pop() {
        return memory.read(0, ++stackPointer);
    }
    /**
     * Puts the low byte one below stackPointer and the high byte at stackPointer, then drops by
     * two, so popWord can read the pair starting at its lower address. Example: stackPointer 0x1FF
     * and word 0x1234 give 0x34 at 0x1FE, 0x12 at 0x1FF and a new stackPointer of 0x1FD.
     */
    private void pushWord(int word) {
        int address = stackPointer - 1;
        memory.write(0, address, word & 0xff);
        memory.write(0, address + 1, word >> 8);
        stackPointer -= 2;
    }
    /**
     * Undoes pushWord. Example: from 0x1FD it moves to 0x1FF and reads the word starting at 0x1FE.
     */
    private int popWord() {
        stackPointer += 2;
        return memory.readWord(0, stackPointer - 1);
    }
	
	/*
	Runs instructions until at least cycleLimit cycles have been
	used and returns how many cycles were used beyond the limit.
	*/
	
	public final int execute(int cycleLimit){
		// Each pass fetches an opcode, lets decodeOperand consume its operand bytes and compute
		// operand, runs the case, adds the table cost and then checks for interrupts. Extra costs
		// (taken branches, 16-bit pushes and pulls, 7 per block-move byte) are added inside the
		// cases.
		int cycles = 0;
		while (cycles < cycleLimit){
			// Opcodes are always fetched from programBank; pc is a 16-bit offset inside it.
			opcode = memory.read(programBank, pc++);
			decodeOperand(opcode);
			switch (opcode){
			 	case 0x00: brkInterrupt();
			 		 break;
			 	case 0x01: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x02: copInterrupt();
			 		 break;
			 	case 0x03: stack.or(readOperand(flags.memory));
			 		 break;
			 	// Writes memory OR accumulator back at the decoded address. The zero flag comes
			 	// from accumulator AND the old memory value, and the other flags are left alone.
			 	case 0x04: alu.value = readOperand(flags.memory); writeOperand(alu.value|stack.value, flags.memory); flags.zero = ((stack.value&alu.value) == 0);
			 		 break;
			 	case 0x05: stack.or(readOperand(flags.memory));
			 		 break;
				// Memory-mode shifts load the value into the scratch alu so its flag logic and
				// width apply, then write the result back at the same address and width. The same
				// read, operate, write pattern is used by every later alu case.
				case 0x06: alu.value = readOperand(flags.memory); alu.shiftLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x07: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x08: push(flags.toByte());
			 		 break;
			 	case 0x09: stack.or(operand);
			 		 break;
			 	case 0x0A: stack.shiftLeft();
					 break;
			 	case 0x0B: pushWord(directPage);
					 break;
			 	case 0x0C: alu.value = readOperand(flags.memory); writeOperand(alu.value|stack.value, flags.memory); flags.zero = ((stack.value&alu.value) == 0);
			 		 break;
			 	case 0x0D: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x0E: alu.value = readOperand(flags.memory); alu.shiftLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x0F: stack.or(readOperand(flags.memory));
			 		 break;
			 	// Conditional branches test one flag. When taken they add one cycle and jump to
			 	// the target decodeOperand already made relative to pc; programBank is not
			 	// changed. When not taken, pc already points past the operand.
			 	case 0x10: if (!flags.negative){
				 		 cycles++;
				 		 pc = operand;
			 			 }
			 			 break;
			 	case 0x11: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x12: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x13: stack.or(readOperand(flags.memory));
			 		 break;
			 	// Clears in memory the bits that are set in the accumulator, by ANDing the value
			 	// with stack.complement(). The zero flag is tested on the original memory value.
			 	case 0x14: alu.value = readOperand(flags.memory); writeOperand(alu.value&stack.complement(), flags.memory);flags.zero = ((stack.value & alu.value) == 0);
			 		 break;
			 	case 0x15: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x16: alu.value = readOperand(flags.memory); alu.shiftLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x17: stack.or(readOperand(flags.memory));
			 		 break;
			 	case 0x18: flags.carry = false;
				 		 break;
			 	case 0x19: stack.or(readOperand(flags.memory));
			 		 break;
				case 0x1A: stack.increment();
				 		 break;
			 	// Copies stack.get() into stackPointer with no flag change.
			 	case 0x1B: stackPointer = stack.get();
				 		 break;
			 	case 0x1C: alu.value = readOperand(flags.memory); writeOperand(alu.value&stack.complement(), flags.memory);flags.zero = ((stack.value & alu.value) == 0);
			 		 break;
			 	case 0x1D: stack.or(readOperand(flags.memory));
			 		 break;
				case 0x1E: alu.value = readOperand(flags.memory); alu.shiftLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
				case 0x1F: stack.or(readOperand(flags.memory));
    			 		 break;
				// Pushes the address of the last operand byte, not of the next instruction; 0x60
				// pops it and adds one. Example: opcode at 0x8000 with a two-byte operand leaves
				// pc at 0x8003, so 0x8002 is pushed and 0x60 returns to 0x8003.
				case 0x20: pushWord(--pc);
					 pc = operand & 0xffff;
			 		 break;
			 	case 0x21: stack.and(readOperand(flags.memory));
			 		 break;
			 	// Pushes the bank before the word so that 0x6B, which pops the word first and the
			 	// bank last, restores them in reverse order.
			 	case 0x22: push(programBank);
			 		 pushWord(--pc);
			 		 pc = operand & 0xffff;
			 		 programBank = operand >> 16 & 0xff;
				 		 break;
			 	case 0x23: stack.and(readOperand(flags.memory));
			 		 break;
			 	// Only zero is set from the AND here; the other flags come from alu.updateFlags
			 	// on the memory value alone.
			 	case 0x24: alu.value = readOperand(flags.memory); alu.updateFlags(); flags.zero = ((stack.value & alu.value) == 0);
     		 break;
			 	case 0x25: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x26: alu.value = readOperand(flags.memory); alu.rotateLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x27: stack.and(readOperand(flags.memory));
			 		 break;
			 	// flags.set may change the memory and index bits, so the four setEightBit calls
			 	// copy the new widths into the registers. The accumulator and alu follow
			 	// flags.memory, and both index registers follow flags.index. Each case that
			 	// changes those bits (0x28, 0x40, 0xC2, 0xE2, 0xFB) ends with the same four calls.
			 	case 0x28: flags.set(pop());
			 		 dstIndex.setEightBit(flags.index);
			 		 srcIndex.setEightBit(flags.index);
			 		 stack.setEightBit(flags.memory);
			 		 alu.setEightBit(flags.memory);
    					 break;
				case 0x29: stack.and(operand);
			 		 break;
			 	case 0x2A: stack.rotateLeft();
					 break;
            // Zero and negative are computed here from the full 16-bit value (bit 15), not through
            // an Alu, because directPage is a plain int.
            case 0x2B: directPage = popWord(); flags.zero = (directPage == 0); flags.negative = ((directPage & 0x8000) == 0x8000);
        		     break;
           case 0x2C: alu.value = readOperand(flags.memory); alu.updateFlags(); flags.zero = ((stack.value & alu.value) == 0);
             		 break;
			 	case 0x2D: stack.and(readOperand(flags.memory));
			 		 break;
            case 0x2E: alu.value = readOperand(flags.memory); alu.rotateLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x2F: stack.and(readOperand(flags.memory));
    			    	 break;
			 	case 0x30: if (flags.negative){
				 		 	cycles++;
				 		 	pc = operand;
			 			}
				 		break;
			 	case 0x31: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x32: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x33: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x34: alu.value = readOperand(flags.memory); alu.updateFlags(); flags.zero = ((stack.value & alu.value) == 0);
			 		 break;
			 	case 0x35: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x36: alu.value = readOperand(flags.memory); alu.rotateLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x37: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x38: flags.carry = true;
				 		 break;
			 	case 0x39: stack.and(readOperand(flags.memory));
			 		 break;
			 	case 0x3A: stack.decrement();
    					 break;
				// The accumulator receives stackPointer, and the flags are derived from
				// stackPointer itself, not from the Alu.
				case 0x3B: stack.set(stackPointer);flags.zero = (stackPointer == 0); flags.negative = ((stackPointer & 0x8000) == 0x8000);
				         break;
			 	case 0x3C: alu.value = readOperand(flags.memory); alu.updateFlags(); flags.zero = ((stack.value & alu.value) == 0);
			 	         break;
			 	case 0x3D: stack.and(readOperand(flags.memory));
			 		 break;
                case 0x3E: alu.value = readOperand(flags.memory); alu.rotateLeft(); writeOperand(alu.value, flags.memory);
			 		 break;
                case 0x3F: stack.and(readOperand(flags.memory));
    			            break;
                // Pops in the reverse of the interrupt push order: flags byte, then the pc word,
                // then programBank. The widths are resynced as soon as the flags are restored.
                case 0x40: flags.set(pop());
    			    	 	 dstIndex.setEightBit(flags.index);
    			    	 	 srcIndex.setEightBit(flags.index);
    			    	 	 stack.setEightBit(flags.memory);
    			    	 	 alu.setEightBit(flags.memory);
    			    		 pc = popWord();
    			    		 programBank = pop();
    						break;
				case 0x41: stack.xor(readOperand(flags.memory));
					 		 break;
			 	// Only prints; any operand bytes are handled by decodeOperand from the opcode
			 	// tables.
			 	case 0x42: System.out.println("WDM!!!!!");
			 		 		break;
			 	case 0x43: stack.xor(readOperand(flags.memory));
			 		 break;
			 	case 0x44: {
			 			 // The two bank bytes are read here directly from programBank:pc:
			 			 // destination first, then source. The destination bank also becomes
			 			 // dataBank.
			 			 dataBank = dstPage = memory.read(programBank, pc++);
			 			 srcPage = memory.read(programBank, pc++);
			 			 int count = stack.get();
		 	// Copies count+1 bytes because the loop runs while count is at least 0. Example: an
		 	// accumulator of 2 moves 3 bytes and costs 21 extra cycles. Both indices walk
		 	// downward; when one passes 0 it wraps to 65535 and its bank drops by one. The whole
		 	// move happens in one instruction, so execute can overrun cycleLimit by many cycles.
		 	while (count >= 0){
		 		memory.write(dstPage, dstIndex.value, memory.read(srcPage, srcIndex.value));
		 		cycles += 7;
		 		count--;
		 		srcIndex.value--;
		 		if (srcIndex.value < 0){
		 			srcIndex.value = 65535;
		 			srcPage--;
		 		}
		 		dstIndex.value--;
		 		if (dstIndex.value < 0){
		 			dstIndex.value = 65535;
		 			dstPage--;
		 		}
		 	}
		 	// The accumulator is left at 65535, the value count reaches once the loop has run out.
		 	stack.set(65535);
		 	break;
			 	}
			 	case 0x45: stack.xor(readOperand(flags.memory));
			 		 break;
			 	case 0x46: alu.value = readOperand(flags.memory); alu.shiftRight(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x47: stack.xor(readOperand(flags.memory));
			 		 break;
			 	// The push width follows flags.memory. A 16-bit push costs one more cycle and ends
			 	// the case early, so push is reached only in 8-bit mode.
			 	case 0x48: if (!flags.memory){pushWord(stack.value); cycles++; break;}
			 		 push(stack.value);
					 break;
			 	case 0x49: stack.xor(operand);
			 		 break;
			 	case 0x4A: stack.shiftRight();
						 break;
			 	case 0x4B: push(programBank);
					 break;
			 	// Jumps within the current bank; only the low 16 bits of operand are used, so a
			 	// dataBank part that decodeOperand added is dropped.
			 	case 0x4C: pc = operand & 0xffff;
					 break;
			 	case 0x4D: stack.xor(readOperand(flags.memory));
			 		 break;
			 	case 0x4E: alu.value = readOperand(flags.memory); alu.shiftRight(); writeOperand(alu.value, flags.memory);
			 		 break;
			 	case 0x4F: stack.xor(readOperand(flags.memory));
    			 	        break;
				case 0x50: if (!flags.overflow){
					 	 	 	cycles++;
					 	 	 	pc = operand;
			 		}
				 		 break;
			 	case 0x51: stack.xor(readOperand(flags.memory));
				 		 break;
			 	case 0x52: stack.xor(readOperand(flags.memory));
				 		 break;
			 	case 0x53: stack.xor(readOperand(flags.memory));
				 		 break;
				case 0x54: {
				 		 dataBank = dstPage = memory.read(programBank, pc++);
				 		 srcPage = memory.read(programBank, pc++);
				 		 int count = stack.get();
			 	// Same as 0x44 but the indices walk upward; when one passes 65535 it wraps to 0
			 	// and its bank rises by one.
			 	while (count >= 0){
					memory.write(dstPage, dstIndex.value, memory.read(srcPage, srcIndex.value));
					cycles += 7;
					count--;
					srcIndex.value++;
					if (srcIndex.value > 65535){
						srcIndex.value = 0;
						srcPage++;
					}
					dstIndex.value++;
					if (dstIndex.value > 65535){
						dstIndex.value = 0;
						dstPage++;
					}
			 	}
			 	stack.set(65535);
			 	break;
				}
			 	case 0x55: stack.xor(readOperand(flags.memory));
				 	break;	
                case 0x56: alu.value = readOperand(flags.memory); alu.shiftRight(); writeOperand(alu.value, flags.memory);
				 		 break; 
                case 0x57: stack.xor(readOperand(flags.memory));
			 		 break;
			 	case 0x58: flags.irqDisable = false;
				 	break;	
			 	case 0x59: stack.xor(readOperand(flags.memory));
				 	break;	
			 	// Same width rule as 0x48 but for the Y register, keyed on flags.index.
			 	case 0x5A: if (!flags.index){pushWord(dstIndex.value); cycles++; break;}
			 		 push(dstIndex.value);
            	 break;
            	// The accumulator goes to directPage, which moves the base of every direct-page
            	// address decodeOperand builds afterwards.
            	case 0x5B: directPage = stack.get();flags.zero = (directPage == 0); flags.negative = ((directPage & 0x8000) == 0x8000);
        		 break;
			 	// Long jump: the low 16 bits of operand become pc and bits 16 to 23 become
			 	// programBank.
			 	case 0x5C: pc = operand & 0xffff;
			 		 programBank = operand >> 16 & 0xff;
				 	break;	
                case 0x5D: stack.xor(readOperand(flags.memory));
				 	break;
                case 0x5E: alu.value = readOperand(flags.memory); alu.shiftRight(); writeOperand(alu.value, flags.memory);
				 	break;
                case 0x5F: stack.xor(readOperand(flags.memory));
    			    break;
				// Adds one to the popped address because 0x20 and 0xFC push the address of their
				// last operand byte.
				case 0x60: pc = popWord(); pc++;
    			    break;
				case 0x61: stack.add(readOperand(flags.memory));
					 break;
             // Java binds + tighter than &, so this pushes (pc + operand) & 0xffff.
             case 0x62: pushWord(pc + operand & 0xffff);
		 		 break;
			 	case 0x63: stack.add(readOperand(flags.memory));
				 	break;	
                case 0x64: writeOperand(0, flags.memory); //STZ d
				 	break; 
			 	case 0x65: stack.add(readOperand(flags.memory));//ADC d	
                	break;		
			 	case 0x66: alu.value = readOperand(flags.memory); alu.rotateRight(); writeOperand(alu.value, flags.memory);//ROR d
				 	break;
			 	case 0x67: stack.add(readOperand(flags.memory));
                	break;
			 	// A 16-bit pull costs one extra cycle and uses popWord; in 8-bit mode a single
			 	// byte is popped. The pulls for X and Y at 0xFA and 0x7A follow flags.index the
			 	// same way.
			 	case 0x68: if (!flags.memory){stack.load(popWord());cycles++; break;}
			 		 stack.load(pop());
					break;
            case 0x69: stack.add(operand);//ADC #
	            break;
				case 0x6A: stack.rotateRight();
				 	break; 
			 	// Pops the word before the bank, the reverse of 0x22.
			 	case 0x6B: pc = popWord(); pc++; programBank = pop(); //RTL
				 	break; 
			 	case 0x6C: pc = operand & 0xffff;
				 	break; 
			 	case 0x6D: stack.add(readOperand(flags.memory));//ADC a
                	break;	
			 	case 0x6E: alu.value = readOperand(flags.memory); alu.rotateRight(); writeOperand(alu.value, flags.memory);//ROR a
				 	break; 
			 	case 0x6F: stack.add(readOperand(flags.memory));//ADC al	
                	break;		
			 	case 0x70: if (flags.overflow){
				 	 	cycles++;
				 	 	pc = operand;
				 	}
			 	break;
			 	case 0x71: stack.add(readOperand(flags.memory));
			 		 break;
			 	case 0x72: stack.add(readOperand(flags.memory));
			 		 break;
			 	case 0x73: stack.add(readOperand(flags.memory));
			 		 break;
			 	case 0x74: writeOperand(0, flags.memory);
			 		 break; 
			 	case 0x75: stack.add(readOperand(flags.memory));
				 	break;	
			 	case 0x76: alu.value = readOperand(flags.memory); alu.rotateRight(); writeOperand(alu.value, flags.memory);
				 		 break;
			 	case 0x77: stack.add(readOperand(flags.memory));
			 		 break;
			 	case 0x78: flags.irqDisable = true;
				 	break;	
			 	case 0x79: stack.add(readOperand(flags.memory));
			 		 break;
			 	case 0x7A: if (!flags.index){
				 	 	dstIndex.load(popWord());cycles++;
				 	 	break;
				 	 		}
				 	 dstIndex.load(pop());
			 		 break;
			 	// Copies directPage into the accumulator and sets the flags from its bit 15 and
			 	// zero test.
			 	case 0x7B: stack.set(directPage);flags.zero = (directPage == 0); flags.negative = ((directPage & 0x8000) == 0x8000);
		 			    break;
			 	case 0x7C: pc = operand & 0xffff;
				 		  break;
			 	case 0x7D: stack.add(readOperand(flags.memory));
				 	break;	
                case 0x7E: alu.value = readOperand(flags.memory); alu.rotateRight(); writeOperand(alu.value, flags.memory);
				 	break; 
			 	case 0x7F: stack.add(readOperand(flags.memory));
                	break;	
			 	// Unconditional jumps to the target decodeOperand computed, with no extra cycle
			 	// and no flag test.
			 	case 0x80: pc = operand;
				 	break; 
			 	case 0x81: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x82: pc = operand;
        			break; 
			 	case 0x83: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x84: writeOperand(dstIndex.value, flags.index); //STY d
				     	break; 
				case 0x85: writeOperand(stack.value, flags.memory); //STA d
				     	break; 
                case 0x86: writeOperand(srcIndex.value, flags.index); //STX d
				 	break; 
			 	case 0x87: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x88: dstIndex.decrement();
				 	break; 
			 	// Immediate form: only the zero flag changes, from accumulator AND operand.
			 	// Negative and overflow are left alone, unlike 0x24.
			 	case 0x89: flags.zero = ((stack.value & operand) == 0);//BIT #
				 	break; 
			 	// If either the accumulator or the index registers are 8 bits wide, only the low
			 	// byte of X is copied. Only with both 16 bits wide is all of X loaded.
			 	case 0x8A: if (flags.memory){stack.load(srcIndex.value & 0xff); break;}
			 		 if (flags.index){stack.load(srcIndex.value & 0xff); break;}
			 		 stack.load(srcIndex.value);
				 	break;
			 	case 0x8B: push(dataBank);
				 	break;
			 	case 0x8C: writeOperand(dstIndex.value, flags.index); //STY a
				     	break; 
			 	case 0x8D: writeOperand(stack.value, flags.memory); //STA a
				 	break; 
			 	case 0x8E: writeOperand(srcIndex.value, flags.index); //STX a
				 	break; 
			 	case 0x8F: writeOperand(stack.value, flags.memory); //STA al
				 	break; 
			 	case 0x90: if (!flags.carry){
				 		 cycles++;
				 		 pc = operand;
			 	}
			 	break;
			 	case 0x91: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x92: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x93: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x94: writeOperand(dstIndex.value, flags.index); //STY d,X
				     	break; 
			 	case 0x95: writeOperand(stack.value, flags.memory); //STA d,X
				 	break; 
                case 0x96: writeOperand(srcIndex.value, flags.index); //STX d,Y
				 	break; 
			 	case 0x97: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0x98: if (flags.memory){stack.load(dstIndex.value & 0xff); break;}
			 		 if (flags.index){stack.load(dstIndex.value & 0xff); break;}
			 		 stack.load(dstIndex.value);//TYA
				 	break;
			 	case 0x99: writeOperand(stack.value, flags.memory); //STA a,Y
				 	break; 
			 	// stackPointer takes X as it is, and the flags are computed from the result's bit
			 	// 15 and zero test, not by an Alu.
			 	case 0x9A: stackPointer = srcIndex.value;//TXS
			 		 flags.zero = (stackPointer == 0); flags.negative = ((stackPointer & 0x8000) == 0x8000);
				 	break;
			 	case 0x9B: dstIndex.load(srcIndex.value);
				 	break;
			 	case 0x9C: writeOperand(0, flags.memory); //STZ a
				 	break; 
				case 0x9D: writeOperand(stack.value, flags.memory); //STA a,X
				     	break; 
                case 0x9E: writeOperand(0, flags.memory); //STZ a, X
				 	break; 
			 	case 0x9F: writeOperand(stack.value, flags.memory);
				 	break; 
			 	case 0xA0: dstIndex.load(operand);
				 	break; 
			 	case 0xA1: stack.load(readOperand(flags.memory));
				 	break; 
			 	case 0xA2: srcIndex.load(operand);
				 	break; 
			 	case 0xA3: stack.load(readOperand(flags.memory));
				 	break; 
			 	case 0xA4: dstIndex.load(readOperand(flags.index)); //LDY d
				     	break; 
				case 0xA5: stack.load(readOperand(flags.memory)); //LDA d
				     	break; 
                case 0xA6: srcIndex.load(readOperand(flags.index)); //LDX d
				 	break; 
			 	case 0xA7: stack.load(readOperand(flags.memory));
				 	break; 
			 	// Three cases: both widths 8 bits copies stack.value; an 8-bit accumulator with
			 	// 16-bit indices copies stack.get(); a 16-bit accumulator with 8-bit indices
			 	// copies only the low byte. Both 16 bits wide copies the whole value. 0xAA follows
			 	// the same rule for X.
			 	case 0xA8: if (flags.memory){
			 			 if (flags.index){dstIndex.load(stack.value); break;}
			 			 dstIndex.load(stack.get());
			 			 break;
			 		 }
			 		 if (flags.index){dstIndex.load(stack.value & 0xff); break;}
			 		 dstIndex.load(stack.value);//TAY
				 	break;
			 	case 0xA9: stack.load(operand);
				 	break;
			 	case 0xAA: if (flags.memory){
			 			 if (flags.index){srcIndex.load(stack.value); break;}
			 			 srcIndex.load(stack.get());
			 			 break;
			 		 }
			 		 if (flags.index){srcIndex.load(stack.value & 0xff); break;}
			 		 srcIndex.load(stack.value);//TAX
				 	break;
			 	// dataBank is one byte, so negative is taken from bit 7 here, not bit 15.
			 	case 0xAB: dataBank = pop(); flags.zero = (dataBank == 0); flags.negative = ((dataBank & 0x80) == 0x80);
	 			    break;   
			 	case 0xAC: dstIndex.load(readOperand(flags.index)); //LDY a
				     	break; 
			 	case 0xAD: stack.load(readOperand(flags.memory)); //LDA a
				 	break; 
			 	case 0xAE: srcIndex.load(readOperand(flags.index)); //LDX a
				 	break; 
			 	case 0xAF: stack.load(readOperand(flags.memory)); //LDA al
				 	break; 
			 	case 0xB0: if (flags.carry){
				 		 cycles++;
				 		 pc = operand;
			 	}
			 	break;
			 	case 0xB1: stack.load(readOperand(flags.memory));
				 	break; 
			 	case 0xB2: stack.load(readOperand(flags.memory));
				 	break; 
			 	case 0xB3: stack.load(readOperand(flags.memory));
				 	break; 
			 	case 0xB4: dstIndex.load(readOperand(flags.index)); //LDY d,X
				     	break; 
			 	case 0xB5: stack.load(readOperand(flags.memory));
				 	break; 
                case 0xB6: srcIndex.load(readOperand(flags.index)); //LDX d,Y
				 	break; 
			 	case 0xB7: stack.load(readOperand(flags.memory));
				 	break; 
			 	case 0xB8: flags.overflow = false; 
				 	break;
			 	case 0xB9: stack.load(readOperand(flags.memory)); //LDA a,Y
				 	break; 
			 	// X receives stackPointer through load, so the Alu sets the flags.
			 	case 0xBA: srcIndex.load(stackPointer);//TSX
				 	break;
			 	case 0xBB: srcIndex.load(dstIndex.value);
				    break;
			 	case 0xBC: dstIndex.load(readOperand(flags.index)); //LDY a,X
				     	break; 
			 	case 0xBD: stack.load(readOperand(flags.memory)); //LDA a,X
				 	break; 
			 	case 0xBE: srcIndex.load(readOperand(flags.index)); //LDX a,Y
				 	break; 
			 	case 0xBF: stack.load(readOperand(flags.memory)); //LDA al,X
				 	break; 
			 	case 0xC0: dstIndex.compare(operand);
				 	break;
			 	case 0xC1: stack.compare(readOperand(flags.memory));
				 	break; 
			 	// Clears the flag bits that are set in the operand byte, then resyncs register
			 	// widths. 0xE2 is the same but sets them instead.
			 	case 0xC2: flags.clearBits(operand);
			 		 dstIndex.setEightBit(flags.index);
			 		 srcIndex.setEightBit(flags.index);
			 		 stack.setEightBit(flags.memory);
			 		 alu.setEightBit(flags.memory);
					 break;
			 	case 0xC3: stack.compare(readOperand(flags.memory));
			 	 	break;
	    		case 0xC4: dstIndex.compare(readOperand(flags.index)); //CPY d
				     	break; 
				case 0xC5: stack.compare(readOperand(flags.memory));//CMP d
				     	break;  
    			case 0xC6: alu.value = readOperand(flags.memory); alu.decrement(); writeOperand(alu.value, flags.memory);//DEC d
				 		 break;
			 	case 0xC7: stack.compare(readOperand(flags.memory));
				 	break;  
			 	case 0xC8: dstIndex.increment();
							break;
		    	case 0xC9: stack.compare(operand);
					 	break;   
    			case 0xCA: srcIndex.decrement();
					 	break;   
                // Moves pc back onto this opcode, so it is fetched again on every pass. Only a
                // serviced interrupt, which loads pc from interruptVector, leaves the loop.
                case 0xCB: pc--; 
				 	break;   
                case 0xCC: dstIndex.compare(readOperand(flags.index)); //CPY a
				     	break; 
                case 0xCD: stack.compare(readOperand(flags.memory));//CMP a
             	 	break;
                case 0xCE: alu.value = readOperand(flags.memory); alu.decrement(); writeOperand(alu.value, flags.memory);//DEC a
				 	break; 
			 	case 0xCF: stack.compare(readOperand(flags.memory));//CMP al
				 	break;
			 	case 0xD0: if (!flags.zero){
				 		 cycles++;
				 		 pc = operand;
			 	}
			 	break;
			 	case 0xD1: stack.compare(readOperand(flags.memory));
				 	break;
			 	case 0xD2: stack.compare(readOperand(flags.memory));
				 	break;
			 	case 0xD3: stack.compare(readOperand(flags.memory));
				 	break;
			 	// Pushes the low 16 bits of the decoded operand, the effective address the
			 	// operand's mode built.
			 	case 0xD4: pushWord(operand & 0xffff);//PEI
				 	 break;
			 	case 0xD5: stack.compare(readOperand(flags.memory));//CMP d,X
			    	break;
			 	case 0xD6: alu.value = readOperand(flags.memory); alu.decrement(); writeOperand(alu.value, flags.memory);
				 		 break;
			 	case 0xD7: stack.compare(readOperand(flags.memory));
				 	break;   
			 	case 0xD8: flags.decimal = false;
				 	break;   
	    		case 0xD9: stack.compare(readOperand(flags.memory));//CMP a,Y
				    break;   
    			case 0xDA: if (!flags.index){
				 	 	pushWord(srcIndex.value);
				 	 	cycles++;
				 	 	break;
			 	 		}
					push(srcIndex.value);
							break;
             // Only prints; pc continues with the next instruction.
             case 0xDB: System.out.println("STP!!!!!");
				 	break;   
                case 0xDC: pc = operand & 0xffff;
                	 programBank = operand >> 16 & 0xff;
					 break;   
                case 0xDD: stack.compare(readOperand(flags.memory));//CMP a,X
             	 	break;
                case 0xDE: alu.value = readOperand(flags.memory); alu.decrement(); writeOperand(alu.value, flags.memory);
				 	break; 
			 	case 0xDF: stack.compare(readOperand(flags.memory));//CMP al,X
				 	break;
			 	case 0xE0: srcIndex.compare(operand);
				 	break;  
			 	case 0xE1: stack.subtract(readOperand(flags.memory));
				 	break;
			 	case 0xE2: flags.setBits(operand);
			 		 dstIndex.setEightBit(flags.index);
			 		 srcIndex.setEightBit(flags.index);
			 		 stack.setEightBit(flags.memory);
			 		 alu.setEightBit(flags.memory);
					 break;
			 	case 0xE3: stack.subtract(readOperand(flags.memory));
			 	 	break;
	    		case 0xE4: srcIndex.compare(readOperand(flags.index)); //CPX d
				     break; 
				case 0xE5: stack.subtract(readOperand(flags.memory));//SBC d
			 	 break;
    			case 0xE6: alu.value = readOperand(flags.memory); alu.increment(); writeOperand(alu.value, flags.memory);//INC d
				 		 break;
			 	case 0xE7: stack.subtract(readOperand(flags.memory));
				 	break;
			 	case 0xE8: srcIndex.increment();
  				     break;
			 	case 0xE9: stack.subtract(operand);// SBC #
		 		 break;
			 	case 0xEA: //NOP
		 		 break;
			 	// The accumulator's bytes are exchanged by the Alu; this case sets no flag
			 	// directly.
			 	case 0xEB: stack.swapBytes();
		 		 break;
                case 0xEC: srcIndex.compare(readOperand(flags.index)); //CPX a
				 break; 
                case 0xED: stack.subtract(readOperand(flags.memory));//SBC a
			 	 break;
                case 0xEE: alu.value = readOperand(flags.memory); alu.increment(); writeOperand(alu.value, flags.memory);//INC a
				 	break; 
			 	case 0xEF: stack.subtract(readOperand(flags.memory));//SBC al
				 	break;
			 	case 0xF0: if (flags.zero){
			 		 cycles++;
			 		 pc = operand;
			 	}
			 	break;
			 	case 0xF1: stack.subtract(readOperand(flags.memory));
				 	break;
			 	case 0xF2: stack.subtract(readOperand(flags.memory));
				 	break;
			 	case 0xF3: stack.subtract(readOperand(flags.memory));
				 	break;     
			 	// Pushes lastOperand, the raw operand word, instead of operand, so any dataBank
			 	// bits decodeOperand ORed in are not pushed.
			 	case 0xF4: pushWord(lastOperand);//PEA
				 	 break;
			 	case 0xF5: stack.subtract(readOperand(flags.memory));//SBC d,X
			    	break;
			 	case 0xF6: alu.value = readOperand(flags.memory); alu.increment(); writeOperand(alu.value, flags.memory);
				 		 break;
			 	case 0xF7: stack.subtract(readOperand(flags.memory));
				 	break;   
			 	case 0xF8: flags.decimal = true;
				 	break;   
			 	case 0xF9: stack.subtract(readOperand(flags.memory));//SBC a,Y
				    break;
			 	case 0xFA: if (!flags.index){srcIndex.load(popWord());cycles++; break;}
				 	 srcIndex.load(pop());
				break;   
    			// Swaps carry with emulationMode and forces memory and index set, and the widths
    			// with them.
    			case 0xFB: {
    					// The carry and emulation flags are swapped through a temporary so neither
    					// is lost.
    					boolean temp = flags.emulationMode;
    					flags.emulationMode = flags.carry;
    					flags.carry = temp;
					 	flags.memory = true;
					 	flags.index = true;
					 	dstIndex.setEightBit(flags.index);
					 	srcIndex.setEightBit(flags.index);
					 	stack.setEightBit(flags.memory);
					 	alu.setEightBit(flags.memory);
					 	System.out.println("XCE!!!!!");
					 	break;
    			}
				// Same push and jump as 0x20, but operand comes from this opcode's own addressing
				// mode.
				case 0xFC: pushWord(--pc);
				 	pc = operand & 0xffff;
				 	break;
				case 0xFD: stack.subtract(readOperand(flags.memory));//SBC a,X
                	break;
			 	case 0xFE: alu.value = readOperand(flags.memory); alu.increment(); writeOperand(alu.value, flags.memory);//INC a,X
				 		 break;
			 	case 0xFF: stack.subtract(readOperand(flags.memory));//SBC al,X
				 	break;
                // An opcode not handled above prints it in hex, and System.exit ends the whole
                // JVM.
                default: System.out.println("Unknown opcode: " + Integer.toHexString(opcode));
                         System.exit(0);
                         break;
        	}
        	// The table cost is added after any extras from the case, so a taken branch costs its
        	// table cycles plus one.
        	cycles += Opcodes.cycles[opcode];
			//Service a pending interrupt request or a forced break.
			if ((irqPending && !flags.irqDisable) || nmiPending){
				push(programBank);
		        // When the opcode's mnemonic is WAI, pc moves forward before the push, so the
		        // return address is past that opcode instead of on it.
		        if (Opcodes.mnemonics[opcode].equals("WAI")) pc++;
		        // Same push order as brkInterrupt and copInterrupt (bank, pc word, flags), which
		        // 0x40 pops in reverse.
		        pushWord(pc);
		        push(flags.toByte());
				programBank = 0;
				// The target is whatever interruptVector holds; reset loads nmiVector and
				// irqVector but never assigns this field.
				pc = interruptVector;
		        irqPending = false;
		        nmiPending = false;
		        flags.irqDisable = true;
		        flags.decimal = false;
			}
		}
		// Reports the overrun, for example 4 when the limit is 100 and the last instruction ends
		// the count at 104. It is never negative, because the loop only stops once cycles reaches
		// the limit.
		return cycles - cycleLimit;
	}

	//Reads the operand bytes for the addressing mode of the given opcode.
	private void decodeOperand(int code){
		// Each mode reads its operand bytes from programBank:pc, leaves pc at the next instruction
		// (except mode 20), stores the raw bytes in lastOperand and stores the value or address
		// the opcode uses in operand.
		switch (Opcodes.addressModes[code]){
			case 0:
			case 1:
			case 3:
			case 21:
			case 24:
				// Modes with no operand set both fields to -1 and read nothing.
				lastOperand = -1;
				operand = -1;
				return;
			case 2:
				// Single raw byte, used as is without a base.
				operand = lastOperand = memory.read(programBank, pc++);
				return;
			// In modes 6 and 7 the index is added to the bank and address, so a carry past 16 bits
			// moves on to the next bank.
			case 4:
				// readWord consumes two bytes, but pc++ only steps one, so the second pc++ below
				// finishes the advance. Every two-byte mode uses this pattern.
				lastOperand = memory.readWord(programBank, pc++);
				operand = dataBank << 16 | lastOperand;
				pc++;
				return;
			// Indexed pointer: X is added to the operand word, and the target word is read from
			// programBank, not bank 0.
			case 5:
				lastOperand = memory.readWord(programBank, pc++);
				operand = memory.readWord(programBank, lastOperand + srcIndex.value);
				pc++;
				return;
			case 6:
				lastOperand = memory.readWord(programBank, pc++);
				pc++;
				operand = (dataBank << 16) + lastOperand + srcIndex.value & 0xFFFFFF;
				return;
			case 7:
				lastOperand = memory.readWord(programBank, pc++);
				pc++;
				operand = (dataBank << 16) + lastOperand + dstIndex.value & 0xFFFFFF;
				return;
			case 8:
				// The operand word names a pointer in bank 0, and the word stored there becomes
				// operand.
				lastOperand = memory.readWord(programBank, pc++);
				operand = memory.readWord(0, lastOperand);
				pc++;
				return;
			case 9:
				// Three operand bytes form a full 24-bit address, so pc moves by three in total.
				operand = lastOperand = memory.readLong(programBank, pc++);
				pc += 2;
				return;
			case 10:
				lastOperand = memory.readLong(programBank, pc++);
				pc += 2;
				operand = lastOperand + srcIndex.value;
				return;
			// Modes 11 to 18 and 23 use directPage as a base, which 0x5B and 0x2B set. Changing
			// it moves every address these modes build.
			case 11:
				lastOperand = memory.read(programBank, pc++);
				operand = directPage + lastOperand;
				return;
			case 12:
				lastOperand = memory.read(programBank, pc++);
				operand = directPage + lastOperand + dstIndex.value;
				return;
			case 13:
				lastOperand = memory.read(programBank, pc++);
				operand = directPage + lastOperand + srcIndex.value;
				return;
			case 14:
				lastOperand = memory.read(programBank, pc++);
				// A 16-bit pointer is read from bank 0 at directPage plus the offset and then
				// combined with dataBank. Example: dataBank 0x7E and pointer 0x1234 give 0x7E1234.
				operand = dataBank << 16 | memory.readWord(0, directPage + lastOperand);
				return;
			case 15:
				lastOperand = memory.read(programBank, pc++);
				operand = memory.readLong(0, directPage + lastOperand);
				return;
			case 16:
				lastOperand = memory.read(programBank, pc++);
				// X is added before the pointer is fetched, so it selects which pointer is read,
				// not the final address.
				operand = dataBank << 16 | memory.readWord(0, directPage + lastOperand + srcIndex.value);
				return;
			case 17:
				lastOperand = memory.read(programBank, pc++);
				// Y is added after the bank is ORed in, so a carry crosses into the next bank.
				// Example: dataBank 0x7E, pointer 0xFFFF and Y of 1 give 0x7F0000.
				operand = (dataBank << 16 | memory.readWord(0, directPage + lastOperand)) + dstIndex.value;
				return;
			case 18:
				lastOperand = memory.read(programBank, pc++);
				// Same as mode 15, with Y added to the 24-bit pointer.
				operand = memory.readLong(0, directPage + lastOperand) + dstIndex.value;
				return;
			case 19:
				lastOperand = memory.read(programBank, pc++);
				// The offset byte is sign-extended and added to pc, which already points past it.
				// Example: pc 0x8010 and byte 0xFE (-2) give 0x800E. The result stays within 16
				// bits.
				operand = pc + (byte) lastOperand & 0xffff;
				return;
			case 20:
				lastOperand = memory.readWord(programBank, pc++);
				// pc has stepped past only the first of the two offset bytes, so +1 makes the base
				// the address after the instruction. Example: operand at 0x8001 leaves pc at
				// 0x8002, and an offset of 0x0010 targets 0x8013.
				operand = pc + (short) lastOperand + 1 & 0xffff;
				return;
			case 22:
				lastOperand = memory.read(programBank, pc++);
				// Stack-relative: the offset byte is added to stackPointer, and the address lies
				// in whatever bank the bus pairs with a plain int.
				operand = stackPointer + lastOperand;
				return;
			case 23:
				lastOperand = memory.read(programBank, pc++);
				operand = (dataBank << 16 | memory.readWord(0, stackPointer + lastOperand)) + dstIndex.value;
				// Uses break rather than return, with the same effect because nothing follows the
				// switch.
				break;
			case 25:
				lastOperand = memory.readWord(programBank, pc++);
				operand = memory.readLong(0, lastOperand);
				pc++;
				return;
			case 26:
				// The immediate operand's width follows flags.memory: two bytes when the
				// accumulator is 16 bits wide, one byte otherwise. Mode 27 does the same with
				// flags.index.
				if (!flags.memory){
					lastOperand = memory.readWord(programBank, pc++);
					pc++;
				} else {
					lastOperand = memory.read(programBank, pc++);
				}
				operand = lastOperand;
				return;
			case 27:
				if (!flags.index){
					lastOperand = memory.readWord(programBank, pc++);
					pc++;
				} else {
					lastOperand = memory.read(programBank, pc++);
				}
				operand = lastOperand;
				return;
			// Any other mode reads nothing and leaves operand and lastOperand as the previous
			// instruction set them.
			default:
				break;
		}
	}
	
	/**
	 * Byte accessors for code outside this class. Each masks to 0–255; low bytes come from value
	 * and high bytes from get().
	 */
	public final int stackLowByte(){
		return stack.value & 0xff;
	}
	public final int stackHighByte(){
		return (stack.get() >> 8) & 0xff;
	}
	public final int srcLowByte(){
		return srcIndex.value & 0xff;
	}
	public final int srcHighByte(){
		return (srcIndex.get() >> 8) & 0xff;
	}
	public final int dstLowByte(){
		return dstIndex.value & 0xff;
	}
	public final int dstHighByte(){
		return (dstIndex.get() >> 8) & 0xff;
	}
	/**
	 * isMem true means 8 bits, matching how setEightBit takes flags.memory and flags.index. A
	 * 16-bit read joins two single-byte reads, low first, and counts once in wordAccesses. operand
	 * + 1 is plain addition, so 0x7EFFFF reads its high byte from 0x7F0000.
	 */
	private int readOperand(boolean isMem) {
		int value;
		if (isMem) {
			value = memory.readAddress(operand);
		} else {
			value = memory.readAddress(operand) | (memory.readAddress(operand + 1) << 8);
			wordAccesses++;
		}
		return value;
	}
	/**
	 * Mirrors readOperand: one byte in 8-bit mode, or the low byte at operand and the high byte at
	 * operand + 1. Each 16-bit write counts once in wordAccesses.
	 */
	private void writeOperand(int value, boolean isMem) {
		if (isMem) {
			memory.writeAddress(operand, value);
			return;
		}
		memory.writeAddress(operand, value & 0xff);
		memory.writeAddress(operand + 1, value >> 8);
		wordAccesses++;
	}
	/**
	 * Pushes the bank, then pc advanced by one more byte, then the flags. 0x40 pops them in
	 * reverse and so resumes one byte past where decodeOperand left pc. The bank is then forced to
	 * 0, decimal is cleared and irqDisable is set.
	 */
	private void copInterrupt(){
        push(programBank);
        pc++;
        pushWord(pc);
        push(flags.toByte());
        programBank = 0;
        pc = copVector;
        flags.decimal = false;
        flags.irqDisable = true;
	}
	/**
	 * Same sequence as copInterrupt except that pc is loaded from brkVector.
	 */
	private void brkInterrupt(){
        push(programBank);
        pc++;
        pushWord(pc);
        push(flags.toByte());
        programBank = 0;
        pc = brkVector;
        flags.decimal = false;
        flags.irqDisable = true; 
	}
	/**
	 * true means the accumulator and alu are 8 bits wide.
	 */
	public final boolean memoryFlag(){
		return flags.memory;
	}
}
