import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Cartridge memory: 64 KiB ROM banks plus optional battery RAM that is kept in a record store.
 */
public final class SramMemory
	implements MemoryBus
{
	/** ROM banks. */
	private byte[][] banks;
	/** SRAM contents, if the cartridge has any. */
	private byte[] sram;
	/** Size of SRAM if it exists. */
	private int sramSize;
	
	public SramMemory()
	{
		this.sramSize = 0;
		this.banks = new byte[256][];
	}
	
	/**
	 * Load sram.
	 * 
	 * @return Loaded sram.
	 */
	private byte[] loadSram(String aName)
	{
		// Load additional SRAM, if it is there!
		byte[] rv = new byte[this.sramSize];
		try
		{
			RecordStore rs = RecordStore.openRecordStore(aName, 
				true);
			if (rs.getNumRecords() > 0)
			{
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				rv = re.nextRecord();
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException rse)
		{
			System.out.println("load sram error: " + rse);
		}
		return rv;
	}
	
	/**
	 * Save sram to the store named after the header title, as its one record.
	 */
	public final void saveSram()
	{
		if (this.sramSize > 0)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore(
					new String(this.banks[0], 0xFFC0, 21), true);
				if (rs.getNumRecords() > 0)
				{
					rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(),
						this.sram, 0, this.sram.length);
				}
				else
				{
					rs.addRecord(this.sram, 0, this.sram.length);
				}
				rs.closeRecordStore();
			}
			catch (RecordStoreException rse)
			{
				System.out.println("save sram error: " + rse);
			}
		}
	}
	
	public final void write(int aBank, int aAddr, int aValue)
	{
		// Write bank value to memory.
		// Write to SRAM if using HiROM and enabled.
		if (this.sramSize > 0 && aAddr < 0x8000 &&
			((aBank > 0x1F && aBank < 0x40) || (aBank > 0x9F && aBank < 0xC0)))
		{
			// Subtracting 0x6000 and then masking wraps the window. With 2 KiB, 0x7FFF maps to
			// 0x7FF.
			this.sram[(aAddr - 0x6000) & (this.sramSize - 1)] = (byte)aValue;
		}
		else
		{
			System.out.println("[ERROR] Writing to HiROM address $" +
				Integer.toHexString(aBank) + ":" +
				Integer.toHexString(aAddr) + " <- " + 
				Integer.toHexString(aValue));
		}
	}
	
	public final int read(int aBank, int aAddr)
	{
		// Read bank value from memory.
		// HiROM address?
		if (aAddr < 0x8000 && ((aBank > 0x1F && aBank < 0x40) ||
			(aBank > 0x9F && aBank < 0xC0)))
		{
			// SRAM
			if (this.sramSize > 0)
			{
				return 0xFF & this.sram[(aAddr - 0x6000) &
					(this.sramSize - 1)];
			}
			else
			{
				// With no SRAM, reads from the window return 0.
				return 0;
			}
		}
		
		// Other RAM or ROM
		return 0xFF & this.banks[aBank][aAddr];
	}
	
	/**
	 * A ROM longer than 64 banks (4 MiB) runs bn + 0xC0 past 255 and throws.
	 */
	public final void load(byte[] aRom)
	{
		// Set banks up as if it were ROM.
		// The bank is mirrored in all four regions.
		this.banks[0] = this.banks[0x40] = this.banks[0x80] = this.banks[0xC0] =
			new byte[65536];
		
		// Copy the ROM into consecutive banks.
		int bn = 0;
		int bo = 0;
		for (int i = 0; i < aRom.length;)
		{
			// Next bank?
			if (bo > 65535)
			{
				bn++;
				
				// Initialize new bank, mirrored in all four regions.
				this.banks[bn] = this.banks[bn + 0x40] = this.banks[bn + 0x80] = 
					this.banks[bn + 0xC0] = new byte[65536];
				
				// Reset offset
				bo = 0;
			}
				
			// Write byte
			this.banks[bn][bo++] = aRom[i++];
		}
		
		// Sram size?
		byte readSramsize = this.banks[0][0xFFD8];
		// The header byte is signed, so a value of 0x80 or more, or a ROM too short to reach it
		// (left as zero), means no SRAM.
		if (readSramsize > 0)
		{
			// A header value of 3 gives 8192 bytes, which is printed as 64 Kbits.
			this.sramSize = 1024 << readSramsize;
			System.out.println("SRAM size: " + (this.sramSize / 128) + "Kbits");
			this.sram = loadSram(new String(this.banks[0], 0xFFC0, 21));
		}
	}
}
