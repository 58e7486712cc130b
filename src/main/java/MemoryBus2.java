import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Maps a ROM and provides methods for dealing with memory.
 */
public final class MemoryBus2 {
	/**
	 * The register decode: DMA_PAGE is the page of the DMA channel registers, and PAGE_MASK
	 * selects an address's page. BANK_MIRROR_MASK folds banks 0x80-0xFF onto 0x00-0x7F.
	 */
	private static final int DMA_PAGE = 0x4300;
	private static final int PAGE_MASK = 0xFF00;
	private static final int BANK_MIRROR_MASK = 0x7F;

	/**	 Work RAM (WRAM), 128 KiB */
	private byte[] ram = new byte[131072];

	/**	 Mapper for ROM access */
	private MemoryBus mapper = null;

	/**	 PPU and I/O registers */
	private Ppu registers;

	/**	 DMA and HDMA channels */
	public DmaChannels dma;

	/**
	 * Creates a memory bus that forwards register accesses to the given PPU.
	 * 
	 * @param s the PPU and I/O registers
	 */
	public MemoryBus2(final Ppu s) {
		// Must be created before reset(), which writes into the channel arrays.
		dma = new DmaChannels(this);
		registers = s;
		reset();
	}

	/**
	 * Resets the DMA channels and fills the work RAM.
	 */
	public final void reset() {
		int i;
		
		dma.hdmaActive = false;
		for (i = 0; i < 8; i++) {
			dma.hdmaIndirectBank[i] = 0;
			dma.hdmaTableAddress[i] = 0;
			dma.hdmaDoTransfer[i] = false;
			dma.hdmaNextLine[i] = 0;
			dma.control[i] = 0;
			dma.destAddress[i] = 0;
			dma.srcAddress[i] = 0;
			dma.destBank[i] = 0;
			dma.srcBank[i] = 0;
			dma.byteCount[i] = 0;
			dma.hdmaLineCount[i] = 0;
			dma.hdmaIndirectAddress[i] = 0;
		}
		
		// Every byte of the 128 KiB starts as 'U' (0x55) rather than zero.
		for (i = 0; i < ram.length; i++) {
			ram[i] = (byte)'U';
		}
	}

	/**
	 * Loads a ROM, auto-detects its type, then maps it.
	 *
	 * @param stream the ROM data
	 *
	 * @return <CODE>true</CODE> if successful.
	 */
	public final boolean loadRom(InputStream stream) {
		byte[] rom = null;
		int length = 0;
		int checksum = 0;
		int checksum2 = 0;
		int lorom = 0;
		int hirom = 0;
		try {
			//	 Read to the end: available() may be an estimate, and a read may stop short
			ByteArrayOutputStream data = new ByteArrayOutputStream(stream.available());
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1; ) {
				data.write(buffer, 0, n);
			}
			stream.close();
			rom = data.toByteArray();
			length = rom.length;
			//	 Skip a 512-byte header when the size is not a multiple of 32 KiB
			if ((length & 32767) != 0) {
				length -= 512;
				byte[] image = rom;
				rom = new byte[length];
				System.arraycopy(image, 512, rom, 0, length);
				System.out.println("Skip");
			}
			System.out.println("Romsize: " + (length >> 10) + "k");

			//	 Score the LoROM header: checksum pair, title and map mode

			// Each word is little-endian, high byte at the higher offset. A valid pair XORs to
			// 0xFFFF, e.g. 0x1234 ^ 0xEDCB.
			checksum = 0xFF & rom[0x7FDD];
			checksum = (checksum << 8) | (0xFF & rom[0x7FDC]);
			checksum2 = 0xFF & rom[0x7FDF];
			checksum2 = (checksum2 << 8) | (0xFF & rom[0x7FDE]);
			if (0 == (checksum ^ checksum2 ^ 0xFFFF)) {
				lorom++;
			}
			
			if (hasPrintableTitle(rom, 32704)) {
				lorom++;
			}
			System.out.println(Integer.toHexString(checksum) + " " + Integer.toHexString(checksum2) + " lorom: " + length);
			// A low nibble of zero in this byte scores LoROM; the HiROM test at 0xFFD5 wants one.
			if ((rom[0x7FD5] & 0x0F) == 0) {
			lorom++;
			}
			System.out.println(" lorom: " + lorom);
			
			// The HiROM header lies at 65472..65503, so a ROM of 64 KiB or less keeps hirom at 0
			// and maps as LoROM.
			if (rom.length > 0xFFFF) {
				//	 Score the HiROM header the same way
				checksum = 0xFF & rom[0xFFDD];
				checksum = (checksum << 8) | (0xFF & rom[0xFFDC]);
				checksum2 = 0xFF & rom[0xFFDF];
				checksum2 = (checksum2 << 8) | (0xFF & rom[0xFFDE]);
				if ((checksum ^ checksum2) == 0xFFFF) {
					hirom++;
				}
				System.out.println(Integer.toHexString(checksum) + " " + Integer.toHexString(checksum2) + " hirom: " + hirom);
				if ((rom[0xFFD5] & 0x0F) == 1) {
				hirom++;
				}
				System.out.println(" hirom: " + hirom);
				if (hasPrintableTitle(rom, 65472)) {
					hirom++;
				}
			}

			// A tie maps as LoROM.
			boolean loRom = lorom >= hirom;

			System.out.println(loRom ? "LoROM" : "HiROM");

			if (loRom) {
				mapper = new LoRomMemory();
			} else {
				mapper = new SramMemory();
			}

			mapper.load(rom);
			// Read through the new mapper, so it must come after load().
			if (mapper.read(0, 0xFFD9) < 2) {
				registers.pal = 0;
			} else {
				registers.pal = 1;
			}

		} catch (Exception exception) {
			System.out.println("Error loading ROM");
			System.out.println(exception.getMessage());

			return false;
		}
		return true;
	}

	/**
	 * Checks whether the six bytes at the given offset are printable characters.
	 *
	 * @param rom the ROM data
	 * @param offset start of the header title
	 *
	 * @return <CODE>true</CODE> if all six bytes lie in the range 32..125.
	 */
	private static boolean hasPrintableTitle(final byte[] rom, final int offset) {
		// Reads offset..offset+5, so the array must hold at least offset + 6 bytes.
		for (int i = 0; i < 6; i++) {
			if ((0xFF & rom[offset + i]) < 32 || (0xFF & rom[offset + i]) > 125) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the cartridge's battery RAM back to its record store.
	 */
	public final void saveSram() {
		mapper.saveSram();
	}

	/**
	 * Reads a byte in the mapped address space.
	 *
	 * @param bank the bank
	 * @param address the address within the bank
	 *
	 * @return the byte read
	 */
	public final int read(final int bank, final int address) {
		// Banks 0x00-0x3F and 0x80-0xBF share this layout, and their first 8 KiB reads the start
		// of work RAM.
		if((bank & BANK_MIRROR_MASK) < 64) {
			if (address < 0x2000) {
				return 0xFF & ram[address];
			} else if (address < 0x6000) {
				// PPU and DMA registers
				if (address == 16907
					|| address == 16908
					|| (address & PAGE_MASK) == DMA_PAGE )
				{
					return dma.read(address);
				} else {
					return registers.readRegister(address);
				}
			} else {
				return mapper.read(bank, address);
			}
		} else if(bank == 0x7e || bank == 0x7f) {
			// Equals address + ((bank - 0x7E) << 16), so banks 0x7E and 0x7F cover all 128 KiB;
			// bank 0x7F, address 0x0010 gives index 0x10010.
			return 0xFF & ram[address - 0x7E0000 + (bank << 16)];
		} else {
				return mapper.read(bank, address);
		}
	}

	/**
	 * Writes a byte to the mapped address space. No bounds-checking is
	 * performed.
	 *
	 * @param bank the bank
	 * @param address the address within the bank
	 * @param data the byte to write
	 */
	public final void write(final int bank, final int address, final int data) {
		if ((bank & BANK_MIRROR_MASK) < 64) {
			if (address < 0x2000) {
				ram[address] = (byte) data;
			} else if (address < 0x6000) {
				if (address == 16907
					|| address == 16908
					|| (address & PAGE_MASK) == DMA_PAGE )
				{
					dma.write(address, data);
				} else {
					registers.writeRegister(address, data);
				}
			
			} else {
				mapper.write(bank, address, data);
			}
		} else if(bank == 0x7e || bank == 0x7f) {
			ram[address - 0x7E0000 + (bank << 16)] = (byte) data;
		} else {
			mapper.write(bank, address, data);
		}
	}

	/**
   * Reads a little-endian 16-bit value.
   *
   * @param bank the bank
   * @param address the address within the bank
   *
   * @return the value read
   */
	public final int readWord(final int bank, final int address) {
		return read(bank, address) | (read(bank, address + 1) << 8);
	}

	/**
   * Reads a little-endian 24-bit value.
   *
   * @param bank the bank
   * @param address the address within the bank
   *
   * @return the value read
   */
	public final int readLong(final int bank, final int address) {
		return read(bank, address) | (read(bank, address + 1) << 8) | (read(bank, address + 2) << 16);
	}
	
	/**
	 * Reads a byte at a 24-bit address (bank in the upper byte).
	 *
	 * @param address the full address
	 *
	 * @return the byte read
	 */
	public final int readAddress(final int address) {
		// The cast keeps the low 16 bits: 0x7E1234 reads bank 0x7E, address 0x1234.
		return read(address >> 16, (char) address);
	}

	/**
	 * Writes a byte at a 24-bit address (bank in the upper byte).
	 *
	 * @param address the full address
	 * @param data the byte to write
	 */
	public final void writeAddress(final int address, final int data) {
		write(address >> 16, (char) address, data);
	}
}
