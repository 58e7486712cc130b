/**
 * DMA channels.
 */
public final class DmaChannels
{
    /**
     * Each array holds state for eight channels, indexed 0 to 7.
     */
    int hdmaIndirectAddress[] = new int[8];
    int hdmaIndirectBank[] = new int[8];
    int hdmaTableAddress[] = new int[8];

    boolean hdmaActive = false;
    boolean hdmaDoTransfer[] = new boolean[8];
    int hdmaNextLine[] = new int[8];
    
    /** General-purpose dma */
    int control[] = new int[8];
    int destAddress[] = new int[8];
    int srcAddress[] = new int[8];
    int destBank[] = new int[8];
    int srcBank[] = new int[8];
    int channelIndex;
    int byteCount[] = new int[8];
    int hdmaLineCount[] = new int[8];

    int currentLine = 0;

    /** Reference to the memory bus. */
    public MemoryBus2 bus;

    /**
     * Initialize a new set of eight channels.
     * @param bus Reference to main memory bus.
     */
    public DmaChannels(MemoryBus2 bus) {
        this.bus = bus;
    }

    /**
     * Writes $420B (start DMA), $420C (enable HDMA) or a channel register $43x0-$43x7.
     */
    void write(int address, int value) {
        channelIndex = (address >> 4) & 7;
        switch (address & 0xFF0F) {
        case 0x420B:
            for (int i = 0; i < 8; i++) {
                if ((value & (1 << i)) != 0)
                    transfer(i);
            }
            break;
        case 0x420C:
            for (int i = 0; i < 8; i++)
                hdmaDoTransfer[i] = (value & (1 << i)) != 0;
            hdmaActive = value != 0;
            break;
        case 0x4300: control[channelIndex] = value; break;
        // The B-bus register, $2100 plus this byte, in bank 0.
        case 0x4301: destAddress[channelIndex] = 0x2100 | value; break;
        case 0x4302: srcAddress[channelIndex] = (srcAddress[channelIndex] & 0xFF00) | value; break;
        case 0x4303: srcAddress[channelIndex] = (srcAddress[channelIndex] & 0xFF) | (value << 8); break;
        case 0x4304: srcBank[channelIndex] = value; break;
        case 0x4305: byteCount[channelIndex] = (byteCount[channelIndex] & 0xFF00) | value; break;
        case 0x4306: byteCount[channelIndex] = (byteCount[channelIndex] & 0xFF) | (value << 8); break;
        case 0x4307: hdmaIndirectBank[channelIndex] = value; break;
        default:
        }
    }

    /**
     * Reads a channel register back; $420B, $420C and unused addresses read 0.
     */
    int read(int address) {
        channelIndex = (address >> 4) & 7;
        switch (address & 0xFF0F) {
        case 0x4300: return control[channelIndex];
        case 0x4301: return destAddress[channelIndex] & 0xFF;
        case 0x4302: return srcAddress[channelIndex] & 0xFF;
        case 0x4303: return (srcAddress[channelIndex] >> 8) & 0xFF;
        case 0x4304: return srcBank[channelIndex];
        case 0x4305: return byteCount[channelIndex] & 0xFF;
        case 0x4306: return (byteCount[channelIndex] >> 8) & 0xFF;
        case 0x4307: return hdmaIndirectBank[channelIndex];
        default: return 0;
        }
    }

    /**
     * Performs the DMA transfer for the specified channel.
     */
    void transfer(int channelIndex) {
        // Reverse direction: swap source and destination.
        if ((control[channelIndex] & 0x80) == 0x80) {
            // srcBank moves to destBank and srcBank becomes 0. After the swap back at the end,
            // srcBank is restored but destBank is always left at 0.
            int temp = destAddress[channelIndex];
            destAddress[channelIndex] = srcAddress[channelIndex];
            srcAddress[channelIndex] = temp;
            destBank[channelIndex] = srcBank[channelIndex];
            srcBank[channelIndex] = 0;
        }

        // Address step: fixed, decrement or increment.
        int factor;
        // Bit 3 keeps the address fixed. Otherwise bit 4 selects decrement, so the step is 0, -1
        // or +1.
        if ((control[channelIndex] & 0x08) == 0x08) {
            factor = 0;
        } else {
            factor = (control[channelIndex] & 0x10) == 0x10 ? -1 : 1;
        }
        // A count of 0 means 0x10000 bytes.
        if (byteCount[channelIndex] == 0)
            byteCount[channelIndex] = 0x10000;

        // The low three bits pick the pattern. Modes 0 and 2 move one byte per step, and mode 1
        // moves pairs through the B-bus register and the one after it. Only the address that
        // started as the source is stepped.
        switch (control[channelIndex] & 0x07) {
        case 0x00:
        case 0x02:
            for (int x = 0; x < byteCount[channelIndex]; x++) {
                int value;
                // Addresses are masked to 16 bits and the bank never changes. For example, address
                // 0xFFFF stepped by +1 continues at 0x0000 of the same bank.
                value = bus.read(srcBank[channelIndex],
                        srcAddress[channelIndex] & 0xFFFF);
                bus.write(destBank[channelIndex],
                        destAddress[channelIndex] & 0xFFFF, value);

                if ((control[channelIndex] & 0x80) == 0x80) {
                    // Addresses are swapped, so step the destination.
                    destAddress[channelIndex] += factor;
                } else {
                    srcAddress[channelIndex] += factor;
                }
            }
            break;
        case 0x01:
            // Each pass moves two bytes, so an odd count moves one extra byte. For example, a
            // count of 3 moves 4 bytes.
            for (int x = 0; x < byteCount[channelIndex]; x += 2) {
                int value;
                value = bus.read(srcBank[channelIndex],
                        srcAddress[channelIndex] & 0xFFFF);
                bus.write(destBank[channelIndex],
                        destAddress[channelIndex] & 0xFFFF, value);

                if ((control[channelIndex] & 0x80) == 0x80) {
                    // Addresses are swapped, so step the destination.
                    destAddress[channelIndex] += factor;
                } else {
                    srcAddress[channelIndex] += factor;
                }

                // The second register is the destination's, or in reverse the source's: there the
                // destination has been stepped already.
                int next = (control[channelIndex] & 0x80) >> 7;
                value = bus.read(srcBank[channelIndex],
                        (srcAddress[channelIndex] + next) & 0xFFFF);
                bus.write(destBank[channelIndex],
                        (destAddress[channelIndex] + 1 - next) & 0xFFFF, value);

                if ((control[channelIndex] & 0x80) == 0x80) {
                    // Addresses are swapped, so step the destination.
                    destAddress[channelIndex] += factor;
                } else {
                    srcAddress[channelIndex] += factor;
                }
            }
            break;
        default:
            // Other modes move nothing, but the count is still cleared below.
            System.out.println("DMA Transfer not implemented.");
        }

        // The count always reads 0 afterwards, including for unsupported modes.
        byteCount[channelIndex] = 0;
        
        // Swap the addresses back for reverse transfers.
        if ((control[channelIndex] & 0x80) == 0x80) {
            int temp = destAddress[channelIndex];
            destAddress[channelIndex] = srcAddress[channelIndex];
            srcAddress[channelIndex] = temp;
            srcBank[channelIndex] = destBank[channelIndex];
            destBank[channelIndex] = 0;
        }
    }
}
