/*
 * Gives each test a cartridge whose code only branches to itself, with data at $8100 and the byte
 * 2 at $FFD9, loaded but never run. The tests write and read I/O registers through bus at bank 0,
 * or set PPU fields directly. They then check the results in RAM, VRAM, the palette or the frame
 * buffer.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The I/O registers as the CPU reaches them through the bus. */
public class RegistersTest {
	/**
	 * JUnit creates a new instance for each test, so every test starts from a freshly loaded and
	 * reset emulator.
	 */
	final EmulatorThread emulator = new Cart(0x80, 0xFE)
		.at(0x8100, 1, 2, 3, 4, 0x1F, 0x00, 0x00, 0x7C)
		.at(0xFFD9, 2)  // a PAL cartridge
		.load();
	final MemoryBus2 bus = emulator.bus;

	/** Writes the values to consecutive registers. */
	void write(int address, int... values) {
		for (int value : values) {
			// Each value goes to the next address, so write(0x4202, 12, 10) sets $4202 to 12 and
			// $4203 to 10.
			bus.write(0, address++, value);
		}
	}

	int read(int address) {
		return bus.read(0, address);
	}

	@Test
	public void mathUnitMultipliesAndDivides() {
		// 12 × 10 = 120, which fits in the low byte of the product at $4216, leaving $4217 at 0.
		write(0x4202, 12, 10);
		assertEquals(120, read(0x4216));
		assertEquals(0, read(0x4217));
		// The dividend is $03E8 (1000), taken low byte first. The quotient 142 lands in
		// $4214/$4215 and the remainder 6 in $4216/$4217.
		write(0x4204, 0xE8, 0x03, 7);  // 1000 / 7
		assertArrayEquals(new int[]{142, 0, 6, 0}, new int[]{read(0x4214), read(0x4215), read(0x4216), read(0x4217)});
		write(0x4206, 0);  // dividing by zero keeps the results
		assertEquals(142, read(0x4214));
		// Two writes to $211B form the 16-bit value $0100. Multiplied by $FF as -1, this gives
		// -256, read low byte first as $00, $FF, $FF.
		write(0x211B, 0x00);
		write(0x211B, 0x01);  // 256
		write(0x211C, 0xFF);  // times -1
		assertArrayEquals(new int[]{0x00, 0xFF, 0xFF}, new int[]{read(0x2134), read(0x2135), read(0x2136)});
	}

	@Test
	public void workRamPortStepsOnWritesAndReads() {
		// Sets the 17-bit port address to $1_0010, which the asserts place at $7F:0010. Each port
		// access then advances it by one.
		write(0x2181, 0x10, 0x00, 0x01);
		write(0x2180, 0xAB);
		write(0x2180, 0xCD);
		assertEquals(0xAB, bus.read(0x7F, 0x10));
		assertEquals(0xCD, bus.read(0x7F, 0x11));
		// Rewriting only the low byte returns the address to $7F:0010, while the higher bytes keep
		// their values.
		write(0x2181, 0x10);
		assertEquals(0xAB, read(0x2180));
		assertEquals(0xCD, read(0x2180));
	}

	@Test
	public void statusRegistersClearAsTheyAreRead() {
		Ppu ppu = emulator.ppu;
		ppu.nmiStatus = 0x80;
		ppu.hvbjoyStatus = 0x81;
		ppu.irqFlag = 0x80;
		assertEquals(0x80, read(0x4210));
		// A second read gives 0, showing that the first read cleared the flag.
		assertEquals(0, read(0x4210));
		assertEquals(0x01, read(0x4212));
		assertEquals(0x80, read(0x4211));
		assertEquals(0, read(0x4211));
		assertEquals(0x10, read(0x213F));
	}

	@Test
	public void joypadReadsInParallelAndSerially() {
		emulator.ppu.joypadHigh = 0x88;  // B and Up
		emulator.ppu.joypadLow = 0x80;    // A
		assertEquals(0x80, read(0x4218));
		assertEquals(0x88, read(0x4219));
		// Writing 1 to $4016 latches the buttons for the serial reads.
		write(0x4016, 1);
		int[] bits = new int[16];
		for (int i = 0; i < 16; i++) {
			bits[i] = read(0x4016);
		}
		// Bits come out high byte first, from bit 7 down. Bits 7 and 3 of $88 show at reads 0 and
		// 4, and bit 7 of joypadLow at read 8.
		assertArrayEquals(new int[]{1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, bits);
	}

	@Test
	public void romArrivingInPiecesLoadsWhole() {
		byte[] rom = new Cart(0x80, 0xFE).rom;
		MemoryBus2 pieces = new MemoryBus2(new Ppu());
		// Two 16 KiB streams in sequence, so loadRom must keep reading past the first piece to
		// reach the reset vector at $FFFD.
		assertTrue(pieces.loadRom(new SequenceInputStream(new ByteArrayInputStream(rom, 0, 0x4000),
			new ByteArrayInputStream(rom, 0x4000, 0x4000))));
		assertEquals(0x80, pieces.read(0, 0xFFFD));
	}

	@Test
	public void spritesDrawAtSizeSettingSix() {
		write(0x2100, 0x0F);
		write(0x2115, 0x80);
		write(0x2116, 0x00, 0x00);
		write(0x2119, 0xFF);  // plane 0 of character 0, row 0
		write(0x2116, 0x10, 0x00);
		write(0x2119, 0xFF);  // and of character 1, its right half
		write(0x2121, 130);
		write(0x2122, 0x1F);
		write(0x2122, 0x00);
		write(0x212C, 0x10);
		write(0x2101, 0xC0);  // 16 pixels wide
		// renderSprites draws into frameBuffer, so a buffer is supplied before the call.
		emulator.ppu.frameBuffer = new int[256 * 225];
		emulator.ppu.renderSprites(0);
		// A 16-pixel sprite covers x 0-15. Colour 130 was set to $001F, which the DMA test shows
		// is red, so x 15 is red and x 16 empty.
		assertEquals(0xFF0000, emulator.ppu.frameBuffer[15]);
		assertEquals(0, emulator.ppu.frameBuffer[16]);
	}

	@Test
	public void dmaSendsRomToVramAndPaletteAndReadsBack() {
		write(0x2100, 0x0F);  // full brightness
		write(0x2115, 0x80);  // step after $2119
		write(0x2116, 0x00, 0x00);
		write(0x4300, 0x01, 0x18, 0x00, 0x81, 0x00, 0x04, 0x00);  // mode 1 to $2118, $00:8100, 4 bytes
		write(0x2121, 0x00);
		write(0x4310, 0x00, 0x22, 0x04, 0x81, 0x00, 0x04, 0x00);  // mode 0 to $2122, $00:8104, 4 bytes
		// Bits 0 and 1 start channels 0 and 1 together.
		write(0x420B, 0x03);
		// The expected VRAM order swaps each byte pair of the source 1, 2, 3, 4.
		assertArrayEquals(new int[]{2, 1, 4, 3}, Arrays.copyOf(emulator.ppu.vram, 4));
		assertEquals(0xFF0000, emulator.ppu.paletteRgb[0]);
		assertEquals(0x0000FF, emulator.ppu.paletteRgb[1]);
		int[] channel1 = new int[7];
		for (int i = 0; i < 7; i++) {
			channel1[i] = read(0x4310 + i);
		}
		// After the transfer, channel 1's address has advanced by four to $8108 and its count has
		// reached zero.
		assertArrayEquals(new int[]{0x00, 0x22, 0x08, 0x81, 0x00, 0x00, 0x00}, channel1);
		write(0x211B, 0x02);
		write(0x211B, 0x01);
		write(0x211C, 3);  // $2134, $2135 = $06, $03
		// Bit 7 of $81 reverses the direction, reading $2134/$2135 into $7E:0100. $0102 × 3 =
		// $0306 gives bytes $06, $03.
		write(0x4320, 0x81, 0x34, 0x00, 0x01, 0x7E, 0x04, 0x00);  // mode 1 reversed to $7E:0100
		write(0x420B, 0x04);
		// The fifth byte is expected to hold $55, which shows the transfer stopped after four
		// bytes.
		assertArrayEquals(new int[]{0x06, 0x03, 0x06, 0x03, 0x55},
			new int[]{bus.read(0x7E, 0x100), bus.read(0x7E, 0x101), bus.read(0x7E, 0x102), bus.read(0x7E, 0x103), bus.read(0x7E, 0x104)});
	}
}
