/** Memory bus. */
public interface MemoryBus {

    /**
     * Returns a byte from the bus.
     */
    public int read(int bank, int address);

    /**
     * Writes a byte to the bus.
     */
    public void write(int bank, int address, int value);

    /**
     * Loads a cartridge into memory.
     */
    public void load(byte[] data);

    /**
     * Writes the battery RAM, if the cartridge has any, to its record store.
     */
    public void saveSram();

}
