import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Each 32 KB ROM chunk goes in the upper half of a 64 KB bank, and bank n is the same array as
 * bank n+0x80. When SRAM is present it answers banks 0x70 to 0x7D and 0xF0 to 0xFF.
 */
public final class LoRomMemory implements MemoryBus
{	
    /** SRAM size in bytes. */
    private int sramSize = 0;

    /** Array of rom/hardware banks. */
    private byte[][] banks = new byte[0x100][];

    private byte[] sram;

    /**
     * Returns a zeroed array of sramSize bytes when the store is empty or fails. Otherwise it
     * returns the first record, whose length may differ.
     */
    private byte[] loadSram(String storeName)
    {
        byte[] data = new byte[sramSize];
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                data = re.nextRecord();
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println("load sram error: " + ex);
        }
        return data;
    }

    /**
     * Replaces the one record of the store named after the header title with the SRAM.
     */
    public final void saveSram()
    {
        if (sramSize > 0) {
            try {
                RecordStore rs = RecordStore.openRecordStore(new String(banks[0], 0xFFC0, 21), true);
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), sram, 0, sram.length);
                } else {
                    rs.addRecord(sram, 0, sram.length);
                }
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
                System.out.println("save sram error: " + ex);
            }
        }
    }

    /**
     * Writes a byte to the bus.
     */
    public final void write(int bank, int address, int value)
    {
        // sramSize is 1024 shifted left, so it is a power of two and the mask mirrors addresses.
        // For example, 2048 masks with 0x7FF. Writes outside SRAM are only logged.
        if (sramSize > 0 && ((bank > 0x6f && bank < 0x7e) || (bank > 0xef && bank < 0x100))) {
            sram[address & (sramSize - 1)] = (byte)value;
        } else {
            System.out.println("[ERROR] Writing to LoROM address $" + Integer.toHexString(bank) + ":" +
		                            Integer.toHexString(address) + " <- " + Integer.toHexString(value));
        }
    }

    /**
     * Returns a byte from the specified bank and address.
     */
    public final int read(int bank, int address)
    {
        if (sramSize > 0 && ((bank > 0x6f && bank < 0x7e) || (bank > 0xef && bank < 0x100))) {
            return 0xff & sram[address & (sramSize - 1)];
        }
        return 0xff & banks[bank][address];
    }
    
    /**
     * Load cartridge data directly into memory. LoROM is stored across
     * 32K banks with a mirror of the lower 32K across the rest of each
     * 64K bank.
     */
    public final void load(byte[] data)
    {
        // Banks 0 and 0x80 share one array, so writes to one are seen in both.
        banks[0x80] = banks[0] = new byte[65536];
        int currentBank = 0;
        int index = 0;

        for (int x = 0; x < data.length; x++) {
            // Upper half of the bank holds the ROM data.
            banks[currentBank][index + 32768] = data[x];

            // Fill the lower half.
            if (x >= 32768) {
                // Bank 0's lower half repeats its own chunk. Every later bank's lower half holds
                // the previous 32 KB chunk.
                banks[currentBank][index] = data[x - 32768];
            } else {
                banks[currentBank][index] = data[x];
            }

            index++;
            if (index > 32767) {
                currentBank++;
                // Stops at 128 banks, which is 4 MB. Any ROM data past that is ignored.
                if (currentBank == 128) {
                    break;
                }
                // The pair is allocated as soon as a bank fills, even if no data follows.
                banks[currentBank + 128] = banks[currentBank] = new byte[65536];
                index = 0;
            }
        }

        // Header byte at ROM offset 0x7FD8, in the upper half of bank 0. Java bytes are signed, so
        // values of 0x80 and above leave SRAM off. For example, 3 gives 1024 << 3 = 8192 bytes,
        // shown as 64 Kbits.
        int encoded = banks[0][0xFFD8];
        if (encoded > 0) {
            // Decode the size of the sram.
            sramSize = 1024 << encoded;
            System.out.println("SRAM size: " + sramSize / 128 + " Kbits");
            sram = loadSram(new String(banks[0], 0xFFC0, 21));
        }
        
    }

}
