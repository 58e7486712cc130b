/*
 * Builds a 32 KiB ROM image whose reset vector points at $8000, where the given code is placed.
 * load hands the image to a fresh EmulatorThread and resets CPU, PPU and bus in that order. run
 * also executes a cycle budget.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

/** A 32 KiB LoROM test cartridge: the reset vector names $8000, where the code starts. */
final class Cart {
	final byte[] rom = new byte[0x8000];

	Cart(int... code) {
		at(0x8000, code);
		// Little-endian bytes $00, $80 give $8000.
		at(0xFFFC, 0x00, 0x80);
	}

	/** Puts bytes at a bank 0 address from $8000 up. */
	Cart at(int address, int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// $8000 maps to index 0, so only addresses $8000-$FFFF fit.
			rom[address - 0x8000 + i] = (byte) bytes[i];
		}
		return this;
	}

	/** Loads and resets as SNESMIDlet.loadCartridge does. */
	EmulatorThread load() {
		EmulatorThread emulator = new EmulatorThread();
		assertTrue(emulator.bus.loadRom(new ByteArrayInputStream(rom)));
		emulator.cpu.reset();
		emulator.ppu.reset();
		emulator.bus.reset();
		return emulator;
	}

	EmulatorThread run(int cycles) {
		EmulatorThread emulator = load();
		emulator.cpu.execute(cycles);
		return emulator;
	}
}
