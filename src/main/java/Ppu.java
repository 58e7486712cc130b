/**
 * Emulates a tile-based picture unit and a few neighbouring I/O registers, addressed by decimal
 * register offsets (8448 is 0x2100). writeRegister decodes each written byte into VRAM, OAM and
 * CGRAM contents, the four TileMap layers, the sprite and palette settings, the multiply and
 * divide units, the WRAM port and the interrupt and timer settings. readRegister returns the
 * stored results, and some reads clear state as they go. Palette colors are kept as 8-bit channels
 * plus paletteRgb, a table scaled by brightness that both renderers read. renderBgLayer and
 * renderSprites each draw one priority level of the current scanline into frameBuffer and skip
 * color 0, so the caller's order of calls decides which pixels stay on top.
 */
public final class Ppu {
   /**
    * VRAM byte address set by the last write to 8470 or 8471, used as the base for remapped data
    * writes.
    */
   private int vramLatch;
   /**
    * Count of joypad bits already read through 16406; a write to 16406 sets it back to 0.
    */
   int joypadStrobe;
   /**
    * Number of data writes since remapping was switched on by 8469, fed through the remap address
    * formula.
    */
   private int indirectIndex;
   private int indirectMask;
   private int indirectStride;
   private int indirectShift;
   /**
    * Indexed by remap mode 1-3, with entry 0 unused because mode 0 turns remapping off; each value
    * is stored minus 1, so mode 1 gives a mask of 31.
    */
   private int[] indirectMaskTable = new int[]{0, 32, 64, 128};
   private int[] indirectStrideTable = new int[]{0, 0xFF00, 0xFE00, 0xFC00};
   private int[] indirectShiftTable = new int[]{0, 5, 6, 7};
   private boolean indirectMode;
   public MemoryBus2 bus;
   int hCounter;
   /**
    * Each matrix write shifts the old value down 8 bits and puts the new byte on top, so the last
    * two bytes written form the value: 0x34 then 0x12 gives 0x1234.
    */
   int mode7A;
   int mode7B;
   int mode7C;
   int mode7D;
   int mode7CenterX;
   int mode7CenterY;
   /** 1 when the cartridge's country code is a PAL one. */
   public int pal;
   private boolean objMainEnabled;
   /**
    * Bytes of the signed product computed on each 8476 write, read back at 8500-8502.
    */
   int mulResultHigh;
   int mulResultMid;
   int mulResultLow;
   boolean pseudoHires;
   boolean overscan;
   private int wramAddrLow;
   private int wramAddrMid;
   private int wramAddrHigh;
   /**
    * 17-bit offset into the 0x7E0000 region used by port 8576; the high byte keeps only bit 0.
    */
   int wramAddr;
   private int timerHigh;
   private int timerLow;
   int irqTimer;
   /**
    * Cleared when 16913 is read.
    */
   int irqFlag;
   public Apu apu;
   private int spriteSizeIndex;
   /**
    * Byte address of the sprite tile table for tile numbers 0-255, in steps of 16384.
    */
   private int spriteTileBase;
   public int scanline;
   /**
    * First sprite of the drawing order when OAM priority rotation is on, otherwise 0.
    */
   private int oamSpriteIndex;
   /**
    * Packed RGB pixels, 256 per scanline, at scanline * 256 + x.
    */
   int[] frameBuffer;
   private int divDividend;
   /**
    * One byte per entry; a word address is doubled, so the byte written through 8473 sits at an
    * even index and the 8472 byte follows it.
    */
   public int[] vram;
   private int[] cgram;
   /**
    * 512 bytes of four bytes per sprite for 128 sprites, then 32 bytes holding 2 bits per sprite.
    */
   private int[] oam;
   public TileMap bg1;
   public TileMap bg2;
   public TileMap bg3;
   public TileMap bg4;
   /**
    * 0xRRGGBB for each of 256 colors after brightness scaling; renderSprites only reads entries
    * from 128 up.
    */
   int[] paletteRgb;
   /**
    * Unscaled 0-255 channels, kept so a brightness change can rescale the whole palette.
    */
   private int[] paletteRed;
   private int[] paletteGreen;
   private int[] paletteBlue;
   /**
    * Masks for each sprite's 2-bit field in the upper OAM table, which packs four sprites per
    * byte.
    */
   private final int[] attrMasks = new int[]{0x03, 0x0c, 0x30, 0xc0};
   /**
    * VRAM byte steps for word increments of 1, 32, 64 and 128.
    */
   private final int[] vramIncrements = new int[]{2, 64, 128, 256};
   // Settings 6 and 7 are 16x32 and 32x64 or 32x32 sprites; the table holds one side, their width.
   private final int[][] spriteSizes = new int[][]{
      {8, 16}, {8, 32}, {8, 64}, {16, 32}, {16, 64}, {32, 64}, {16, 32}, {16, 32}
   };
   /**
    * Bits per pixel of bg1-bg4 for each mode 0-7; 0 marks a layer the mode doesn't use.
    */
   private final int[][] bgTileBits;
   /**
    * Maps a 5-bit channel to 8 bits, from 0 for 0 to 255 for 31.
    */
   private final int[] colorExpand;
   private int oamAddrLow;
   /** True while the display is on: bit 7 of 8448 clear. */
   boolean displayEnabled;
   /**
    * 0 to 15; 15 gives the unscaled colors.
    */
   private int brightness;
   private int objSelect;
   /**
    * Base for tile numbers 256-511: the main base plus bits 3-4 of 8449 in steps of 8192.
    */
   private int spriteTileBaseAlt;
   private int oamAddrHigh;
   /**
    * Byte index into oam: the 9-bit word address times 2.
    */
   private int oamAddr;
   private int oamPriorityRotate;
   /**
    * Low four bits of 8453; renderBgLayer adds per-layer palette offsets only when it is 0.
    */
   int bgMode;
   int nmiControl;
   public boolean nmiEnabled;
   boolean irqEnabled;
   /**
    * CGRAM byte index, 0 to 511; two bytes per color.
    */
   private int cgramAddr;
   /**
    * True when the next 8482 write is the first byte of a color.
    */
   private boolean cgramLowPending;
   private int vramAddrLow;
   private int vramAddrHigh;
   int vramAddr;
   /**
    * Last byte written to each scroll register, combined with the next write to the same register.
    */
   private int bg1HLatch;
   private int bg1VLatch;
   private int bg2HLatch;
   private int bg2VLatch;
   private int bg3HLatch;
   private int bg3VLatch;
   private int bg4HLatch;
   private int bg4VLatch;
   /**
    * Offset of the scroll register that took a lone first write, or 0; a second write to that same
    * offset pairs with it.
    */
   private int scrollLatchPhase;
   /**
    * When set the VRAM address steps after 8473 writes, otherwise after 8472 writes.
    */
   boolean vramIncrementHigh;
   int vramIncrement;
   int nmiStatus;
   int hvbjoyStatus;
   int joypadHigh;
   int joypadLow;
   private int divDividendLow;
   private int divDividendHigh;
   int divQuotientLow;
   int divQuotientHigh;
   int mathResultLow;
   int mathResultHigh;
   private int mulOperandA;
   private int mulOperandB;
   /**
    * Bitplanes of the tile row being drawn, shared between the fetch and the pixel loop of
    * renderBgLayer; 16 bits wide for 16-pixel tiles.
    */
   private int bitplane0;
   private int bitplane1;
   private int bitplane2;
   private int bitplane3;
   private int bitplane4;
   private int bitplane5;
   private int bitplane6;
   private int bitplane7;

   /**
    * Applies one byte written at offset, ignores offsets with no case and always returns -1.
    */
   public final int writeRegister(int offset, int value) {
      switch (offset) {
         case 8448:
            this.displayEnabled = (value & 128) == 0;
            this.brightness = value & 15;

            // A brightness change rescales all 256 colors; red 255 at brightness 7 gives 255 * 7 /
            // 15 = 119.
            for (int i = 0; i < 256; i++) {
               this.paletteRgb[i] = this.paletteRed[i] * this.brightness / 15 << 16
                  | this.paletteGreen[i] * this.brightness / 15 << 8
                  | this.paletteBlue[i] * this.brightness / 15;
            }
            break;
         case 8449:
            if (value != this.objSelect) {
               System.out.println("$2101: " + Integer.toHexString(value));
            }

            this.objSelect = value;
            // Bits 0-1 choose the tile base, so value 3 gives 49152.
            this.spriteTileBase = (value & 3) << 14;
            // Value 0x0B gives a main base of 49152 and an alternate base of 8192 + 49152 = 57344.
            this.spriteTileBaseAlt = ((value & 24) << 10) + this.spriteTileBase;
            this.spriteSizeIndex = (value & 224) >> 5;
            break;
         case 8450:
            this.oamAddrLow = value;
            // Word address doubled to a byte index; high 0 and low 5 give 10.
            this.oamAddr = ((this.oamAddrHigh & 1) << 8 | this.oamAddrLow) << 1;
            if (this.oamPriorityRotate == 1) {
               // With rotation on, drawing starts at sprite oamAddr / 4, so address 40 starts at
               // sprite 10.
               this.oamSpriteIndex = this.oamAddr >> 2;
            } else {
               this.oamSpriteIndex = 0;
            }
            break;
         case 8451:
            this.oamAddrHigh = value;
            this.oamAddr = ((this.oamAddrHigh & 1) << 8 | this.oamAddrLow) << 1;
            this.oamPriorityRotate = (value & 128) >> 7;
            if (this.oamPriorityRotate == 1) {
               this.oamSpriteIndex = this.oamAddr >> 2;
            } else {
               this.oamSpriteIndex = 0;
            }
            break;
         case 8452:
            this.oam[this.oamAddr] = value;
            // Wraps after the 544 bytes of both tables.
            if (++this.oamAddr == 544) {
               this.oamAddr = 0;
            }
            break;
         case 8453:
            // Bits 4-7 choose the tile size of bg1-bg4, with bg1 at bit 4.
            this.bg4.setSizeIndex((value & 128) >> 7);
            this.bg3.setSizeIndex((value & 64) >> 6);
            this.bg2.setSizeIndex((value & 32) >> 5);
            this.bg1.setSizeIndex((value & 16) >> 4);
            this.bgMode = value & 7;
            // Mode 1, for example, gives bg1 and bg2 4 bits, bg3 2 and bg4 0.
            this.bg1.bitsPerPixel = this.bgTileBits[this.bgMode][0];
            this.bg2.bitsPerPixel = this.bgTileBits[this.bgMode][1];
            this.bg3.bitsPerPixel = this.bgTileBits[this.bgMode][2];
            this.bg4.bitsPerPixel = this.bgTileBits[this.bgMode][3];
            if (this.bgMode == 7) {
               // In mode 7 bg1 gets a 65536-wide square map, so the map masks in renderBgLayer
               // don't wrap it.
               this.bg1.mapHeight = 65536;
               this.bg1.mapWidth = 65536;
            }

            // Bit 3 is kept as well, so the mode-0 palette test also needs bit 3 clear.
            this.bgMode = value & 15;
            break;
         case 8455:
            // Bits 2-6 give the map base in steps of 2048 bytes; value 0x08 gives 4096.
            this.bg1.mapBase = (value & 124) << 9;
            this.bg1.setMapSize(value & 3);
            break;
         case 8456:
            this.bg2.mapBase = (value & 124) << 9;
            this.bg2.setMapSize(value & 3);
            break;
         case 8457:
            this.bg3.mapBase = (value & 124) << 9;
            this.bg3.setMapSize(value & 3);
            break;
         case 8458:
            this.bg4.mapBase = (value & 124) << 9;
            this.bg4.setMapSize(value & 3);
            break;
         case 8459:
            // Each nibble picks a character base in steps of 8192 bytes; value 0x21 gives bg1 8192
            // and bg2 16384.
            this.bg1.charBase = (value & 15) << 13;
            this.bg2.charBase = (value & 240) << 9;
            break;
         case 8460:
            this.bg3.charBase = (value & 15) << 13;
            this.bg4.charBase = (value & 240) << 9;
            break;
         case 8461:
            // A first write sets the scroll to that byte alone; a second write to the same
            // register puts the new byte on top of the saved one, so 0x34 then 0x01 gives 0x134.
            if (this.scrollLatchPhase == 8461) {
               this.bg1.setHScroll(value << 8 | this.bg1HLatch);
               this.scrollLatchPhase = 0;
            } else {
               this.bg1.setHScroll(value);
               this.scrollLatchPhase = 8461;
            }

            // Saved on every write so the next write can pair with it.
            this.bg1HLatch = value;
            break;
         case 8462:
            if (this.scrollLatchPhase == 8462) {
               this.bg1.vScroll = value << 8 | this.bg1VLatch;
               this.scrollLatchPhase = 0;
            } else {
               this.bg1.vScroll = value;
               this.scrollLatchPhase = 8462;
            }

            this.bg1VLatch = value;
            break;
         case 8463:
            if (this.scrollLatchPhase == 8463) {
               // The high byte is cut to 3 bits here, so bg2-bg4 scrolls stay below 2048, while
               // bg1 keeps all 8.
               this.bg2.setHScroll((value & 7) << 8 | this.bg2HLatch);
               this.scrollLatchPhase = 0;
            } else {
               this.bg2.setHScroll(value);
               this.scrollLatchPhase = 8463;
            }

            this.bg2HLatch = value;
            break;
         case 8464:
            if (this.scrollLatchPhase == 8464) {
               this.bg2.vScroll = (value & 7) << 8 | this.bg2VLatch;
               this.scrollLatchPhase = 0;
            } else {
               this.bg2.vScroll = value;
               this.scrollLatchPhase = 8464;
            }

            this.bg2VLatch = value;
            break;
         case 8465:
            if (this.scrollLatchPhase == 8465) {
               this.bg3.setHScroll((value & 7) << 8 | this.bg3HLatch);
               this.scrollLatchPhase = 0;
            } else {
               this.bg3.setHScroll(value);
               this.scrollLatchPhase = 8465;
            }

            this.bg3HLatch = value;
            break;
         case 8466:
            if (this.scrollLatchPhase == 8466) {
               this.bg3.vScroll = (value & 7) << 8 | this.bg3VLatch;
               this.scrollLatchPhase = 0;
            } else {
               this.bg3.vScroll = value;
               this.scrollLatchPhase = 8466;
            }

            this.bg3VLatch = value;
            break;
         case 8467:
            if (this.scrollLatchPhase == 8467) {
               this.bg4.setHScroll((value & 7) << 8 | this.bg4HLatch);
               this.scrollLatchPhase = 0;
            } else {
               this.bg4.setHScroll(value);
               this.scrollLatchPhase = 8467;
            }

            this.bg4HLatch = value;
            break;
         case 8468:
            if (this.scrollLatchPhase == 8468) {
               this.bg4.vScroll = (value & 7) << 8 | this.bg4VLatch;
               this.scrollLatchPhase = 0;
            } else {
               this.bg4.vScroll = value;
               this.scrollLatchPhase = 8468;
            }

            this.bg4VLatch = value;
            break;
         case 8469:
            this.vramIncrementHigh = (value & 128) == 128;
            // Bits 2-3 choose address remapping; 0 means plain stepping.
            if ((value & 12) >> 2 == 0) {
               this.indirectMode = false;
               this.vramIncrement = this.vramIncrements[value & 3];
            } else {
               this.indirectMode = true;
               int remapMode = (value & 12) >> 2;
               // Mode 2, for example, gives mask 63, stride 0xFE00 and shift 6.
               this.indirectMask = this.indirectMaskTable[remapMode] - 1;
               this.indirectStride = this.indirectStrideTable[remapMode];
               this.indirectShift = this.indirectShiftTable[remapMode];
               // Only this register restarts the remap count; a new VRAM address does not.
               this.indirectIndex = 0;
               System.out.println("Fullg " + this.indirectMask);
            }

            // Bits 0-1 choose the step in both branches.
            this.vramIncrement = this.vramIncrements[value & 3];
            break;
         case 8470:
            this.vramAddrLow = value;
            // Two address bytes form a word address that is doubled and kept to 16 bits, so high
            // 0x80 and low 0 wrap to 0; the copy in vramLatch becomes the remap base.
            this.vramAddr = (this.vramAddrHigh << 8 | this.vramAddrLow) << 1;
            this.vramAddr &= 0xFFFF;
            this.vramLatch = this.vramAddr;
            break;
         case 8471:
            this.vramAddrHigh = value;
            this.vramAddr = (this.vramAddrHigh << 8 | this.vramAddrLow) << 1;
            this.vramAddr &= 0xFFFF;
            this.vramLatch = this.vramAddr;
            break;
         case 8472:
            if (!this.indirectMode) {
               // Writes the odd byte and steps only when vramIncrementHigh is clear, so a pair of
               // writes to 8473 and 8472 advances the address once.
               this.vram[this.vramAddr + 1 & 65535] = value;
               if (!this.vramIncrementHigh) {
                  this.vramAddr += this.vramIncrement;
               }
            } else {
               // address translation relative to the last written VRAM address
               int indirectAddr = this.vramLatch
                  + ((this.indirectIndex & this.indirectMask) << 4)
                  + (this.indirectIndex >> this.indirectShift << 1)
                  + ((this.indirectIndex & this.indirectStride) << 1)
                  - ((this.indirectIndex & this.indirectStride) >> 4);
               // In mode 1 with a count below 256, write 1 lands at vramLatch + 16 and write 32 at
               // vramLatch + 2, so writes run 16 bytes apart for 32 writes and then move over 2
               // bytes.
               this.vram[indirectAddr + 1 & 65535] = value;
               if (!this.vramIncrementHigh) {
                  this.indirectIndex++;
                  // The plain address still advances by one word, although remapped writes don't
                  // use it.
                  this.vramAddr += 2;
               }
            }
            break;
         case 8473:
            if (!this.indirectMode) {
               this.vram[this.vramAddr & 65535] = value;
               if (this.vramIncrementHigh) {
                  this.vramAddr += this.vramIncrement;
               }
            } else {
               // The same translation as for 8472, writing the even byte of the word.
               int indirectAddr = this.vramLatch
                  + ((this.indirectIndex & this.indirectMask) << 4)
                  + (this.indirectIndex >> this.indirectShift << 1)
                  + ((this.indirectIndex & this.indirectStride) << 1)
                  - ((this.indirectIndex & this.indirectStride) >> 4);
               this.vram[indirectAddr & 65535] = value;
               if (this.vramIncrementHigh) {
                  this.indirectIndex++;
                  this.vramAddr += 2;
               }
            }
            break;
         case 8475:
            this.mode7A = this.mode7A >> 8 | value << 8;
            break;
         case 8476:
            this.mode7B = this.mode7B >> 8 | value << 8;
            // Signed 16-bit matrix A times the signed top byte of B; A = 256 and a top byte of
            // 0xFF give -256, which is 0xFFFF00, so low 0, mid 0xFF and high 0xFF.
            int signedProduct = (short)this.mode7A * (byte)(this.mode7B >> 8);
            this.mulResultLow = signedProduct & 255;
            this.mulResultMid = signedProduct >> 8 & 255;
            this.mulResultHigh = signedProduct >> 16 & 255;
            break;
         case 8477:
            this.mode7C = this.mode7C >> 8 | value << 8;
            break;
         case 8478:
            this.mode7D = this.mode7D >> 8 | value << 8;
            break;
         case 8479:
            this.mode7CenterX = this.mode7CenterX >> 8 | value << 8;
            break;
         case 8480:
            this.mode7CenterY = this.mode7CenterY >> 8 | value << 8;
            break;
         case 8481:
            // Color number doubled to a byte index; the next 8482 write is the first byte of that
            // color.
            this.cgramAddr = value << 1;
            this.cgramLowPending = true;
            break;
         case 8482:
            // A first byte is only stored; the second byte builds the color together with the byte
            // before it.
            this.cgram[this.cgramAddr] = value;
            if (!this.cgramLowPending) {
               int paletteIndex = this.cgramAddr >> 1;
               // Red is bits 0-4 of the first byte, green is bits 5-7 of the first byte plus bits
               // 0-1 of the second, and blue is bits 2-6 of the second; bytes 0xE0 and 0x03 give
               // pure green, 31 expanded to 255.
               this.paletteRed[paletteIndex] = this.colorExpand[this.cgram[this.cgramAddr - 1] & 0x1F];
               this.paletteBlue[paletteIndex] = this.colorExpand[(this.cgram[this.cgramAddr] & 0x7C) >> 2];
               this.paletteGreen[paletteIndex] = this.colorExpand[
                  (this.cgram[this.cgramAddr] & 0x3) << 3 | (this.cgram[this.cgramAddr - 1] & 0xE0) >> 5
               ];
               // Scaled by the brightness as the writes to 8448 scale the whole palette.
               this.paletteRgb[paletteIndex] = this.paletteRed[paletteIndex] * this.brightness / 15 << 16
                  | this.paletteGreen[paletteIndex] * this.brightness / 15 << 8
                  | this.paletteBlue[paletteIndex] * this.brightness / 15;
            }

            // The pending flag toggles on every write and the address wraps after 512 bytes.
            this.cgramLowPending = !this.cgramLowPending;
            if (++this.cgramAddr == 512) {
               this.cgramAddr = 0;
            }
            break;
         case 8492:
            // Sets each layer and sprites on or off from bits 0-4; 8493 can only switch them on,
            // so writing 8492 after 8493 can clear what 8493 turned on.
            this.bg4.enabled = (value & 8) == 8;
            this.bg3.enabled = (value & 4) == 4;
            this.bg2.enabled = (value & 2) == 2;
            this.bg1.enabled = (value & 1) == 1;
            this.objMainEnabled = (value & 16) == 16;
            break;
         case 8493:
            if (!this.objMainEnabled) {
               this.objMainEnabled = (value & 16) == 16;
            }

            if (!this.bg4.enabled) {
               this.bg4.enabled = (value & 8) == 8;
            }

            if (!this.bg3.enabled) {
               this.bg3.enabled = (value & 4) == 4;
            }

            if (!this.bg2.enabled) {
               this.bg2.enabled = (value & 2) == 2;
            }

            if (!this.bg1.enabled) {
               this.bg1.enabled = (value & 1) == 1;
            }
            break;
         case 8512:
         case 8513:
         case 8514:
         case 8515:
            // The written byte isn't passed on; only the port offset reaches apu.
            this.apu.accessPort(offset);
            break;
         case 8576:
            // Writes into the bus region at 0x7E0000 and then steps the address without masking
            // it.
            this.bus.writeAddress(8257536 + this.wramAddr, value);
            this.wramAddr++;
            break;
         case 8577:
            this.wramAddrLow = value;
            this.wramAddr = this.wramAddrHigh << 16 | this.wramAddrMid << 8 | this.wramAddrLow;
            break;
         case 8578:
            this.wramAddrMid = value;
            this.wramAddr = this.wramAddrHigh << 16 | this.wramAddrMid << 8 | this.wramAddrLow;
            break;
         case 8579:
            // Only bit 0 counts, so the address stays below 131072.
            this.wramAddrHigh = value & 1;
            this.wramAddr = this.wramAddrHigh << 16 | this.wramAddrMid << 8 | this.wramAddrLow;
            break;
         case 16406:
            // Any write restarts the serial joypad read at its first bit.
            this.joypadStrobe = 0;
            break;
         case 16896:
            this.nmiControl = value;
            // Bit 7 turns on the NMI and bit 5 the IRQ.
            this.nmiEnabled = (value & 128) == 128;
            this.irqEnabled = (value & 32) == 32;
            break;
         case 16898:
            this.mulOperandA = value;
            break;
         case 16899:
            this.mulOperandB = value;
            // Unsigned 8-bit product, at most 65025, so it fits the two result bytes; 200 * 3 =
            // 600 gives low 0x58 and high 2.
            int product = this.mulOperandB * this.mulOperandA;
            this.mathResultLow = product & 0x0FF;
            this.mathResultHigh = product >> 8 & 0x0FF;
            break;
         case 16900:
            this.divDividendLow = value;
            this.divDividend = this.divDividendHigh << 8 | this.divDividendLow;
            break;
         case 16901:
            this.divDividendHigh = value;
            this.divDividend = this.divDividendHigh << 8 | this.divDividendLow;
            break;
         case 16902:
            // A zero divisor leaves all results as they were.
            if (value != 0) {
               // 1000 / 7 gives quotient 142 and remainder 6, stored in the math result bytes.
               int quotient = this.divDividend / value;
               this.divQuotientLow = quotient & 0x0FF;
               this.divQuotientHigh = quotient >> 8 & 0x0FF;
               int remainder = this.divDividend % value;
               this.mathResultLow = remainder & 0x0FF;
               this.mathResultHigh = remainder >> 8 & 0x0FF;
            }
            break;
         case 16905:
            this.timerLow = value;
            // 16-bit timer value from its two bytes, rebuilt on either write.
            this.irqTimer = this.timerHigh << 8 | this.timerLow;
            break;
         case 16906:
            this.timerHigh = value;
            this.irqTimer = this.timerHigh << 8 | this.timerLow;
            break;
         case 16912:
            this.nmiStatus = value;
      }

      return -1;
   }

   /**
    * Clears bit 7 of hvbjoyStatus and the whole NMI status; reading 16912 calls it after taking
    * the value.
    */
   public final void acknowledgeNmi() {
      this.hvbjoyStatus &= 127;
      this.nmiStatus = 0;
   }

   /**
    * Answers the registers whose values are kept here, with offsets as in writeRegister. Any other
    * offset reads 0.
    */
   public final int readRegister(int offset) {
      switch (offset) {
         case 8500:
            return this.mulResultLow;
         case 8501:
            return this.mulResultMid;
         case 8502:
            return this.mulResultHigh;
         case 8508:
            // Only the low byte of each counter is visible.
            return this.hCounter & 255;
         case 8509:
            return this.scanline & 255;
         case 8511:
            // Bit 4 is set on PAL consoles.
            return this.pal << 4;
         case 8512:
         case 8513:
         case 8514:
         case 8515:
            return this.apu.accessPort(offset);
         case 8576:
            // Reads step the address as writes do.
            return this.bus.readAddress(8257536 + this.wramAddr++);
         case 16406:
            // One joypad bit per read in bit 0: B first, then Y, Select, Start, the pad, A, X, L, R.
            return (this.joypadHigh << 8 | this.joypadLow) << this.joypadStrobe++ >> 15 & 1;
         case 16912:
            // Returns the status from before the read, then clears it.
            int status = this.nmiStatus;
            this.acknowledgeNmi();
            return status;
         case 16913:
            // Read and clear: a second read returns 0 until irqFlag is set again.
            int latch = this.irqFlag;
            this.irqFlag = 0;
            return latch;
         case 16914:
            return this.hvbjoyStatus;
         case 16916:
            return this.divQuotientLow;
         case 16917:
            return this.divQuotientHigh;
         case 16918:
            return this.mathResultLow;
         case 16919:
            return this.mathResultHigh;
         case 16920:
            return this.joypadLow;
         case 16921:
            return this.joypadHigh;
         default:
            return 0;
      }
   }

   /**
    * Draws the current scanline of one layer, only the map entries whose priority bit matches
    * priority, walking entries from bg.row up to bg.tileCount; it relies on the scroll-derived
    * TileMap fields row, column, offset, bitMask and halfSize, and it skips color 0 so earlier
    * pixels show through.
    */
   void renderBgLayer(TileMap bg, int priority) {
      if (bg.enabled) {
         int lineOffset = this.scanline << 8;
         int tileSize = bg.tileSize;
         int tileShift = bg.tileShift;
         int column = bg.column;
         int mapWidth = bg.mapWidth;
         int row = bg.row;
         int bitMask = bg.bitMask;
         int halfSize = bg.halfSize;
         int minBit = 0;
         int baseAddr = bg.charBase;
         int pixelX = 0;
         // 9 for 16-pixel tiles and 8 for 8-pixel tiles, which picks the pixel span of one
         // 32-entry screen.
         int shiftX = tileSize != 8 ? 9 : 8;
         int shiftY = tileSize != 8 ? 9 : 8;
         // Map row in pixels, wrapped by mapHeight - 1, which wraps only when mapHeight is a power
         // of two; scanline 10 with vScroll 250 and height 256 gives 4.
         int tileIndex = this.scanline + bg.vScroll & bg.mapHeight - 1;
         // 64 bytes per row of 32 two-byte entries, 2 bytes per column and 2048 bytes per lower
         // 32x32 screen.
         int tileAddr = bg.mapBase + (tileIndex >> tileShift << 6) + ((row & 511) << 1) + (tileIndex >> shiftY << 11);
         if (bg.offset >> shiftX == 1) {
            tileAddr += 1984;
         }

         // Row inside the tile; y 13 with 8-pixel tiles gives 5.
         int fineY = tileIndex & tileSize - 1;
         int bitsPerPixel = bg.bitsPerPixel;

         for (int tile = row; tile < bg.tileCount; tile++) {
            // Bit 5 of the attribute byte, at the even address, is the tile's priority.
            if (priority == (this.vram[tileAddr] & 32) >> 5) {
               // Attribute bits 2-4 choose a palette scaled by the depth: palette 3 at 4 bits is
               // 48, and at 8 bits the mask leaves 0, the whole table.
               int palBase = (this.vram[tileAddr] & 28) >> 2 << bitsPerPixel & 255;
               if (this.bgMode == 0) {
                  // Mode 0 gives each layer its own 32 colors; bg3 (index 2) with palette 1 uses
                  // 64 + 4 = 68.
                  palBase += bg.index << 5;
               }

               // 10-bit character number: the low 8 bits from the odd byte and bits 0-1 of the
               // attribute.
               int charIndex = this.vram[tileAddr + 1] | (this.vram[tileAddr] & 3) << 8;
               int flipV = (this.vram[tileAddr] & 128) == 128 ? 1 : 0;
               int flipH = (this.vram[tileAddr] & 64) == 64 ? 1 : 0;
               int rowInTile;
               if (flipV != 0) {
                  rowInTile = tileSize - 1 - fineY;
               } else {
                  rowInTile = fineY;
               }

               // A flipped tile is drawn right to left: pixelX jumps to the tile's right end, is
               // clamped at 255 with the cut-off bits dropped, and on the first tile minBit stops
               // before the columns scrolled off the left.
               if (flipH != 0) {
                  pixelX += tileSize - 1 - column;
                  if (pixelX > 255) {
                     pixelX = 255;
                     bitMask >>= tileSize - bg.column;
                  } else if (tile == row) {
                     minBit = halfSize >> tileSize - bg.column;
                     bitMask = halfSize;
                  }
               }

               // Character size is 8 bytes per bit of depth. (bitsPerPixel+16)/4 gives shifts 4, 5
               // and 6, which are 16, 32 and 64 bytes. Rows 8-15 of a 16-pixel tile come from 16
               // characters further on: shifts 8, 9 and 10.
               int dataIndex = baseAddr + (charIndex << (bitsPerPixel + 16) / 4) + ((rowInTile & 7) << 1) + (rowInTile >> 3 << (bitsPerPixel + 32) / 4);
               if (dataIndex < this.vram.length) {
                  switch (bitsPerPixel) {
                     // Two bytes per row; for 16-pixel tiles the next character, 16 bytes on,
                     // fills the low 8 bits so one mask covers 16 pixels.
                     case 2:
                              this.bitplane0 = this.vram[dataIndex];
                              this.bitplane1 = this.vram[dataIndex + 1];
                        if (tileSize == 16) {
                           this.bitplane0 = this.bitplane0 << 8 | this.vram[dataIndex + 16];
                           this.bitplane1 = this.bitplane1 << 8 | this.vram[dataIndex + 17];
                        }
                        break;
                     // Planes 2-3 sit 16 bytes after planes 0-1; the next character is 32 bytes
                     // on.
                     case 4:
                              this.bitplane0 = this.vram[dataIndex];
                              this.bitplane1 = this.vram[dataIndex + 1];
                              this.bitplane2 = this.vram[dataIndex + 16];
                              this.bitplane3 = this.vram[dataIndex + 17];
                        if (tileSize == 16) {
                           this.bitplane0 = this.bitplane0 << 8 | this.vram[dataIndex + 32];
                           this.bitplane1 = this.bitplane1 << 8 | this.vram[dataIndex + 33];
                           this.bitplane2 = this.bitplane2 << 8 | this.vram[dataIndex + 48];
                           this.bitplane3 = this.bitplane3 << 8 | this.vram[dataIndex + 49];
                        }
                        break;
                     // Planes 4-5 and 6-7 sit at +32 and +48; the next character is 64 bytes on.
                     case 8:
                              this.bitplane0 = this.vram[dataIndex];
                              this.bitplane1 = this.vram[dataIndex + 1];
                              this.bitplane2 = this.vram[dataIndex + 16];
                              this.bitplane3 = this.vram[dataIndex + 17];
                              this.bitplane4 = this.vram[dataIndex + 32];
                              this.bitplane5 = this.vram[dataIndex + 33];
                              this.bitplane6 = this.vram[dataIndex + 48];
                              this.bitplane7 = this.vram[dataIndex + 49];
                        if (tileSize == 16) {
                           this.bitplane0 = this.bitplane0 << 8 | this.vram[dataIndex + 64];
                           this.bitplane1 = this.bitplane1 << 8 | this.vram[dataIndex + 65];
                           this.bitplane2 = this.bitplane2 << 8 | this.vram[dataIndex + 80];
                           this.bitplane3 = this.bitplane3 << 8 | this.vram[dataIndex + 81];
                           this.bitplane4 = this.bitplane4 << 8 | this.vram[dataIndex + 96];
                           this.bitplane5 = this.bitplane5 << 8 | this.vram[dataIndex + 97];
                           this.bitplane6 = this.bitplane6 << 8 | this.vram[dataIndex + 112];
                           this.bitplane7 = this.bitplane7 << 8 | this.vram[dataIndex + 113];
                        }
                  }

                  // Steps the bit from bitMask down to just above minBit, one pixel per step, and
                  // stops past pixel 255.
                  for (int bit = bitMask; bit > minBit && pixelX <= 255; pixelX += flipH != 0 ? -1 : 1) {
                     int colorIndex = 0;
                     // deeper modes fall through to collect the lower bitplanes too
                     switch (bitsPerPixel) {
                        case 8:
                                    // Plane weights are 32, 16, 128 and 64 for planes 4-7, 8 and 4
                                    // for planes 2-3, and 2 and 1 for planes 0-1; a pixel set only
                                    // in planes 1 and 2 gives 9.
                                    colorIndex = ((this.bitplane4 & bit) != 0 ? 32 : 0) | ((this.bitplane5 & bit) != 0 ? 16 : 0) | ((this.bitplane6 & bit) != 0 ? 128 : 0) | ((this.bitplane7 & bit) != 0 ? 64 : 0);
                        case 4:
                                    colorIndex |= ((this.bitplane2 & bit) != 0 ? 8 : 0) | ((this.bitplane3 & bit) != 0 ? 4 : 0);
                        case 2:
                                    colorIndex |= ((this.bitplane0 & bit) != 0 ? 2 : 0) | ((this.bitplane1 & bit) != 0 ? 1 : 0);
                     }

                     // Color 0 is transparent and leaves the pixel as it was.
                     if (colorIndex != 0) {
                        this.frameBuffer[lineOffset + pixelX] = this.paletteRgb[palBase + colorIndex];
                     }

                     bit >>= 1;
                  }

                  if (flipH != 0) {
                     // Moves past the tile as an unflipped tile would: with 8-pixel tiles, column
                     // 0 and a start of 16, drawing runs 23 down to 16, ends at 15, and adding 9
                     // gives 24.
                     pixelX += tileSize + 1 - column;
                     minBit = 0;
                  }
               }
            } else {
               // Tiles of the other priority just advance by their visible width.
               pixelX += tileSize - column;
            }

            if (tile == 31) {
               // After column 31 a wide map moves on to the right-hand screen: the 62 bytes
               // already stepped plus 1984 plus the 2 below make 2048; otherwise -64 plus 2 wraps
               // to the row start.
               if (mapWidth > 256 && tileSize == 8 || mapWidth > 512) {
                  tileAddr += 1984;
               } else {
                  tileAddr -= 64;
               }
            }

            if (tile == 63) {
               // After column 63, -2112 plus 2 undoes the 2048 + 62 bytes and goes back to the
               // left screen's row start.
               tileAddr -= 2112;
            }

            tileAddr += 2;
            // Only the first tile can be partial; later tiles start with the full mask at column
            // 0.
            bitMask = halfSize;
            column = 0;
         }
      }
   }

   /**
    * Draws the sprites of one priority on the current scanline, visiting sprites 127 down to 0
    * counted from oamSpriteIndex, so lower-numbered sprites are drawn last and cover the others;
    * tiles are 4 bits per pixel and colors come from entries 128-255.
    */
   void renderSprites(int priority) {
      if (this.objMainEnabled) {
         int outOfRange = 0;

         for (int spriteIdx = 127; spriteIdx >= 0; spriteIdx--) {
            // Wraps around the 128 sprites starting from oamSpriteIndex, 4 bytes each.
            int oamBase = (this.oamSpriteIndex + spriteIdx & 127) << 2;
            // Priority is bits 4-5 of the sprite's fourth byte.
            if ((this.oam[oamBase + 3] & 48) >> 4 == priority) {
               // Wrapped to 0-255, so a sprite at Y 250 on scanline 5 has row 11 and shows across
               // the top edge.
               int rowInSprite = this.scanline - this.oam[oamBase + 1] & 255;
               int spriteNum = oamBase >> 2;
               // Upper table starting at byte 512, four sprites per byte; sprite 6 uses byte 513
               // at shift 4, where bit 0 is X bit 8 and bit 1 picks the large size.
               int upperIdx = 512 + (spriteNum >> 2);
               int pairIdx = spriteNum & 3;
               int shift = pairIdx << 1;
               int size = (this.oam[upperIdx] & this.attrMasks[pairIdx]) >> shift;
               int spriteSize = this.spriteSizes[this.spriteSizeIndex][(size & 2) >> 1];
               // 9-bit signed X position
               int spriteX = ((size & 1) << 8 | this.oam[oamBase]) << 23 >> 23;
               // X byte 0xF0 with bit 8 set gives -16, so a 16-pixel sprite there still passes
               // because -16 + 16 >= 0.
               if (rowInSprite >= 0 && rowInSprite < spriteSize && spriteX + spriteSize >= 0 && spriteX <= 255) {
                  int lineBase = this.scanline << 8;
                  int tileNum = (this.oam[oamBase + 3] & 1) << 8 | this.oam[oamBase + 2];
                  int tileBase;
                  // Tile numbers 256-511 come from the second tile table.
                  if (tileNum > 255) {
                     tileBase = this.spriteTileBaseAlt;
                  } else {
                     tileBase = this.spriteTileBase;
                  }

                  int flipV = this.oam[oamBase + 3] & 128;
                  int flipH = this.oam[oamBase + 3] & 64;
                  // Palette bits 1-3 times 16 plus 128; palette 2 gives 160.
                  int paletteBase = (this.oam[oamBase + 3] & 14) << 3;
                  paletteBase |= 128;
                  rowInSprite = flipV == 128 ? spriteSize - rowInSprite - 1 : rowInSprite;
                  // A flipped sprite starts at its right edge and steps left.
                  spriteX += flipH == 64 ? spriteSize - 1 : 0;
                  // 32 bytes per character; rows 8 and up come from one row of 16 characters
                  // further on, so row 10 adds 4 + 512.
                  int tileAddr = tileBase + (tileNum << 5) + ((rowInSprite & 7) << 1) + (rowInSprite >> 3 << 9);

                  // One 8-pixel character per column, each 32 bytes after the last.
                  for (int col = 0; col < spriteSize >> 3; col++) {
                     if (tileAddr < this.vram.length) {
                        int plane0 = this.vram[tileAddr];
                        int plane1 = this.vram[tileAddr + 1];
                        int plane2 = this.vram[tileAddr + 16];
                        int plane3 = this.vram[tileAddr + 17];

                        for (int bit = 128; bit > 0; bit >>= 1) {
                           int colorIdx = 0;
                           colorIdx |= (plane0 & bit) != 0 ? 2 : 0;
                           colorIdx |= (plane1 & bit) != 0 ? 1 : 0;
                           colorIdx |= (plane2 & bit) != 0 ? 8 : 0;
                           colorIdx |= (plane3 & bit) != 0 ? 4 : 0;
                           // Skips transparent pixels and columns off the screen.
                           if (colorIdx != 0 && spriteX >= 0 && spriteX < 256) {
                              this.frameBuffer[lineBase + spriteX] = this.paletteRgb[paletteBase + colorIdx];
                           }

                           if (flipH == 64) {
                              spriteX--;
                           } else {
                              // Unflipped sprites stop at the right edge, ending only this
                              // sprite's columns; flipped ones rely on the range test instead.
                              if (++spriteX > 255) {
                                 outOfRange = 1;
                                 break;
                              }
                           }
                        }

                        if (outOfRange != 0) {
                           break;
                        }

                        tileAddr += 32;
                     }
                  }
               }
            }

            // Cleared so the next sprite is drawn normally.
            outOfRange = 0;
         }
      }
   }

   /**
    * Returns the low 10 bits, minus 1024 when bit 13 (8192) is set, and ignores bits 10-12; 0x2005
    * gives 5 - 1024 = -1019.
    */
   static int signExtend13(int value) {
      return (value & 1023) + ((value & 8192 ^ 8192) - 8192 >> 3);
   }

   /**
    * Clears the three memories, latches and counters and resets the layers; the palette tables and
    * frameBuffer aren't touched, and cgramLowPending is set so the next 8482 write starts a new
    * color.
    */
   public final void reset() {
      this.nmiEnabled = false;
      this.pseudoHires = false;
      this.overscan = false;
      this.hCounter = 0;
      this.indirectIndex = 0;
      this.indirectMode = false;
      this.joypadStrobe = 0;
      this.scanline = 0;
      this.divDividend = 0;

      for (int i = 0; i < this.vram.length; i++) {
         this.vram[i] = 0;
      }

      for (int i = 0; i < this.oam.length; i++) {
         this.oam[i] = 0;
      }

      for (int i = 0; i < this.cgram.length; i++) {
         this.cgram[i] = 0;
      }

      this.displayEnabled = false;
      this.cgramLowPending = true;
      this.scrollLatchPhase = 0;
      this.oamSpriteIndex = 0;
      this.bg1.reset();
      this.bg2.reset();
      this.bg3.reset();
      this.bg4.reset();
   }

   public Ppu() {
      this.bgTileBits = new int[][]{{2, 2, 2, 2}, {4, 4, 2, 0}, {4, 4, 0, 0}, {8, 4, 0, 0}, {8, 2, 0, 0}, {4, 2, 0, 0}, {4, 0, 0, 0}, {8, 0, 0, 0}};
      this.colorExpand = new int[]{
         0, 8, 16, 25, 33, 41, 49, 58, 66, 74, 82, 90, 99, 107, 115, 123, 132, 140, 148, 156, 165, 173, 181, 189, 197, 206, 214, 222, 230, 239,
         247, 255
      };
      this.mulResultHigh = 100;
      this.mulResultMid = 100;
      this.mulResultLow = 85;
      // Until apu is assigned, reads and writes of 8512-8515 fail with a NullPointerException.
      this.apu = null;
      this.vram = new int[65536];
      this.cgram = new int[512];
      this.oam = new int[544];
      this.bg1 = new TileMap(0);
      this.bg2 = new TileMap(1);
      this.bg3 = new TileMap(2);
      this.bg4 = new TileMap(3);
      this.paletteRgb = new int[256];
      this.paletteRed = new int[256];
      this.paletteGreen = new int[256];
      this.paletteBlue = new int[256];
      this.hvbjoyStatus = 0;
      this.nmiStatus = 0;
      this.joypadHigh = 0;
      this.joypadLow = 0;
      // Runs last because it clears the arrays and resets the layers created above.
      this.reset();
   }
}
