/**
 * 65816 opcode tables, indexed by opcode: addressing mode, base cycle count and mnemonic.
 * The mode numbers are the cases of Interpreter.decodeOperand:
 *  0 implied, 1 accumulator, 2 one raw byte (WDM, REP, SEP), 3 stack,
 *  4 a, 5 (a,X), 6 a,X, 7 a,Y, 8 (a), 9 al, 10 al,X,
 *  11 d, 12 d,Y, 13 d,X, 14 (d), 15 [d], 16 (d,X), 17 (d),Y, 18 [d],Y,
 *  19 8-bit branch, 20 16-bit branch, 21 block move (reads its own bank bytes),
 *  22 d,S, 23 (d,S),Y, 24 BRK and COP (step pc themselves), 25 [a],
 *  26 immediate as wide as the accumulator, 27 immediate as wide as the index registers.
 */
public final class Opcodes
{
	/** Addressing mode of each opcode. */
	public static final int[] addressModes = {
		24, 16, 24, 22, 11, 11, 11, 15,  3, 26,  1,  3,  4,  4,  4,  9,	// 0x
		19, 17, 14, 23, 11, 13, 13, 18,  0,  7,  1,  0,  4,  6,  6, 10,	// 1x
		 4, 16,  9, 22, 11, 11, 11, 15,  3, 26,  1,  3,  4,  4,  4,  9,	// 2x
		19, 17, 14, 23, 13, 13, 13, 18,  0,  7,  1,  0,  6,  6,  6, 10,	// 3x
		 3, 16,  2, 22, 21, 11, 11, 15,  3, 26,  1,  3,  4,  4,  4,  9,	// 4x
		19, 17, 14, 23, 21, 13, 13, 18,  0,  7,  3,  0,  9,  6,  6, 10,	// 5x
		 3, 16,  4, 22, 11, 11, 11, 15,  3, 26,  1,  3,  8,  4,  4,  9,	// 6x
		19, 17, 14, 23, 13, 13, 13, 18,  0,  7,  3,  0,  5,  6,  6, 10,	// 7x
		19, 16, 20, 22, 11, 11, 11, 15,  0, 26,  0,  3,  4,  4,  4,  9,	// 8x
		19, 17, 14, 23, 13, 13, 12, 18,  0,  7,  0,  0,  4,  6,  6, 10,	// 9x
		27, 16, 27, 22, 11, 11, 11, 15,  0, 26,  0,  3,  4,  4,  4,  9,	// Ax
		19, 17, 14, 23, 13, 13, 12, 18,  0,  7,  0,  0,  6,  6,  7, 10,	// Bx
		27, 16,  2, 22, 11, 11, 11, 15,  0, 26,  0,  0,  4,  4,  4,  9,	// Cx
		19, 17, 14, 23, 14, 13, 13, 18,  0,  7,  3,  0, 25,  6,  6, 10,	// Dx
		27, 16,  2, 22, 11, 11, 11, 15,  0, 26,  0,  0,  4,  4,  4,  9,	// Ex
		19, 17, 14, 23,  4, 13, 13, 18,  0,  7,  3,  0,  5,  6,  6, 10	// Fx
	};

	/** Base cycles of each opcode, with 8-bit registers. */
	public static final int[] cycles = {
		8, 6, 8, 4, 5, 3, 5, 6, 3, 2, 2, 4, 6, 4, 6, 5,	// 0x
		2, 5, 5, 7, 5, 4, 6, 6, 2, 4, 2, 2, 6, 4, 7, 5,	// 1x
		6, 6, 8, 4, 3, 3, 5, 6, 4, 2, 2, 5, 4, 4, 6, 5,	// 2x
		2, 5, 5, 7, 4, 4, 6, 6, 2, 4, 2, 2, 4, 4, 7, 5,	// 3x
		7, 6, 2, 4, 7, 3, 5, 6, 3, 2, 2, 3, 3, 4, 6, 5,	// 4x
		2, 5, 5, 7, 7, 4, 6, 6, 2, 4, 3, 2, 4, 4, 7, 5,	// 5x
		6, 6, 6, 4, 3, 3, 5, 6, 4, 2, 2, 6, 5, 4, 6, 5,	// 6x
		2, 5, 5, 7, 4, 4, 6, 6, 2, 4, 4, 2, 6, 4, 7, 5,	// 7x
		3, 6, 4, 4, 3, 3, 3, 6, 2, 2, 2, 3, 4, 4, 4, 5,	// 8x
		2, 6, 5, 7, 4, 4, 4, 6, 2, 5, 2, 2, 4, 5, 5, 5,	// 9x
		2, 6, 2, 4, 3, 3, 3, 6, 2, 2, 2, 4, 4, 4, 4, 5,	// Ax
		2, 5, 5, 7, 4, 4, 4, 6, 2, 4, 2, 2, 4, 4, 4, 5,	// Bx
		2, 6, 3, 4, 3, 3, 5, 6, 2, 2, 2, 3, 4, 4, 6, 5,	// Cx
		2, 5, 5, 7, 6, 4, 6, 6, 2, 4, 3, 3, 6, 4, 7, 5,	// Dx
		2, 6, 3, 4, 3, 3, 5, 6, 2, 2, 2, 3, 4, 4, 6, 5,	// Ex
		2, 5, 5, 7, 5, 4, 6, 6, 2, 4, 4, 2, 8, 4, 7, 5	// Fx
	};

	/** Mnemonic of each opcode. */
	public static final String[] mnemonics = {
		"BRK", "ORA", "COP", "ORA", "TSB", "ORA", "ASL", "ORA", "PHP", "ORA", "ASL", "PHD", "TSB", "ORA", "ASL", "ORA",	// 0x
		"BPL", "ORA", "ORA", "ORA", "TRB", "ORA", "ASL", "ORA", "CLC", "ORA", "INC", "TCS", "TRB", "ORA", "ASL", "ORA",	// 1x
		"JSR", "AND", "JSL", "AND", "BIT", "AND", "ROL", "AND", "PLP", "AND", "ROL", "PLD", "BIT", "AND", "ROL", "AND",	// 2x
		"BMI", "AND", "AND", "AND", "BIT", "AND", "ROL", "AND", "SEC", "AND", "DEC", "TSC", "BIT", "AND", "ROL", "AND",	// 3x
		"RTI", "EOR", "WDM", "EOR", "MVP", "EOR", "LSR", "EOR", "PHA", "EOR", "LSR", "PHK", "JMP", "EOR", "LSR", "EOR",	// 4x
		"BVC", "EOR", "EOR", "EOR", "MVN", "EOR", "LSR", "EOR", "CLI", "EOR", "PHY", "TCD", "JML", "EOR", "LSR", "EOR",	// 5x
		"RTS", "ADC", "PER", "ADC", "STZ", "ADC", "ROR", "ADC", "PLA", "ADC", "ROR", "RTL", "JMP", "ADC", "ROR", "ADC",	// 6x
		"BVS", "ADC", "ADC", "ADC", "STZ", "ADC", "ROR", "ADC", "SEI", "ADC", "PLY", "TDC", "JMP", "ADC", "ROR", "ADC",	// 7x
		"BRA", "STA", "BRL", "STA", "STY", "STA", "STX", "STA", "DEY", "BIT", "TXA", "PHB", "STY", "STA", "STX", "STA",	// 8x
		"BCC", "STA", "STA", "STA", "STY", "STA", "STX", "STA", "TYA", "STA", "TXS", "TXY", "STZ", "STA", "STZ", "STA",	// 9x
		"LDY", "LDA", "LDX", "LDA", "LDY", "LDA", "LDX", "LDA", "TAY", "LDA", "TAX", "PLB", "LDY", "LDA", "LDX", "LDA",	// Ax
		"BCS", "LDA", "LDA", "LDA", "LDY", "LDA", "LDX", "LDA", "CLV", "LDA", "TSX", "TYX", "LDY", "LDA", "LDX", "LDA",	// Bx
		"CPY", "CMP", "REP", "CMP", "CPY", "CMP", "DEC", "CMP", "INY", "CMP", "DEX", "WAI", "CPY", "CMP", "DEC", "CMP",	// Cx
		"BNE", "CMP", "CMP", "CMP", "PEI", "CMP", "DEC", "CMP", "CLD", "CMP", "PHX", "STP", "JML", "CMP", "DEC", "CMP",	// Dx
		"CPX", "SBC", "SEP", "SBC", "CPX", "SBC", "INC", "SBC", "INX", "SBC", "NOP", "XBA", "CPX", "SBC", "INC", "SBC",	// Ex
		"BEQ", "SBC", "SBC", "SBC", "PEA", "SBC", "INC", "SBC", "SED", "SBC", "PLX", "XCE", "JSR", "SBC", "INC", "SBC"	// Fx
	};
}
