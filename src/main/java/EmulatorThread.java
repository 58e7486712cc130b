/**
 * Runs whole frames of 262 scanlines, interleaving CPU time, HDMA and rendering.
 */
public final class EmulatorThread
	implements Runnable
{
	/** Is the system running? */
	public volatile boolean running;
	/** Number of extra frames emulated per cycle, only the last is rendered. */
	public static int speedFactor;
	
	/** PPU */
	public Ppu ppu;
	/** Memory bus. */
	public MemoryBus2 bus;
	/** Instruction interpreter, the CPU. */
	public Interpreter cpu;
	/** Screen. */
	public EmulatorCanvas screen;
	
	/** APU Chip. */
	private Apu apu;
	
	/** Thread of emulation. */
	public Thread thread;
	
	/**
	 * The order matters: the bus needs the PPU, the interpreter needs the bus, the APU needs the
	 * interpreter, and then the PPU is linked back to both.
	 */
	public EmulatorThread()
	{
		this.running = false;
		this.ppu = null;
		this.bus = null;
		this.cpu = null;
		this.screen = null;
		this.apu = null;
		this.thread = null;
		
		// Setup the PPU chip.
		this.ppu = new Ppu();
		this.bus = new MemoryBus2(this.ppu);
		this.cpu = new Interpreter(this.bus);
		
		// Set APU up.
		this.apu = new Apu(this.cpu);
		this.ppu.apu = this.apu;
		this.ppu.bus = this.bus;
	}
	
	public final void run()
	{
		int framesum = 0;
		long lastfpstime = System.currentTimeMillis();
		while (running)
		{
			// Run at higher? Render only last frame.
			int rmax = speedFactor;
			// speedFactor 2 emulates three frames and draws only the third.
			while (rmax >= 0)
			{
				// Render
				boolean renderit = rmax == 0;
				for (int line = 0; line < 262; line++)
				{
					this.ppu.scanline = line;
					
					// Set when the IRQ scanline is reached.
					int triggers = 0;
					
					// Execute instructions.
					this.cpu.execute(100);
					
					// Set HBlank.
					this.ppu.hvbjoyStatus |= 0x40;
					this.ppu.hCounter = 256;
					
					// Execute instructions.
					this.cpu.execute(20);
					
					// HBlank ended.
					this.ppu.hvbjoyStatus &= 0xBF;
					this.ppu.hCounter = 0;
					
					// Check for the IRQ scanline.
					if (this.ppu.irqEnabled && this.ppu.scanline == this.ppu.irqTimer)
					{
						this.ppu.irqFlag = 0x80;
						triggers = 1;
					}
					
					// Raise the interrupt?
					if (triggers != 0)
					{
						this.cpu.irqPending = true;
						this.cpu.interruptVector = this.cpu.irqVector;
					}
					
					// Perform HDMA.
					DmaChannels hdma = this.bus.dma;
					// Current scanline for HDMA.
					hdma.currentLine = line;
					
					// Process HDMA
					if (hdma.hdmaActive)
					{
						for (int i = 0; i < 8; i++)
						{
							// Not used.
							if (!hdma.hdmaDoTransfer[i])
								continue;
							
							// Fresh start?
							if (line == 0)
							{
								// Setup values
								hdma.hdmaNextLine[i] = 0;
								hdma.hdmaTableAddress[i] = hdma.srcAddress[i] & 0xFFFF;
								hdma.hdmaLineCount[i] = 0;
							}
							
							// No repeat yet.
							if (line != hdma.hdmaNextLine[i])
								continue;
							
							// Setup repeat, if no indirect is already active.
							// This only reads if indirect needs to be read.
							// Indirect only needs to be fetch when one src
							// read completes (self-decrementing).
							int execute;
							// hdmaLineCount counts the remaining lines of a repeat run. A new
							// count byte is read only once that count reaches zero.
							if (hdma.hdmaLineCount[i] <= 0)
							{
								// Line count is immediately after.
								execute = hdma.bus.read(hdma.srcBank[i],
									(hdma.hdmaTableAddress[i]++));
								
								// Repeat mode?
								if (execute > 127)
								{
									// Repeat for this many lines...
									hdma.hdmaLineCount[i] = execute & 0x7F;
							
									// Load 2-byte line address?
									if ((hdma.control[i] & 0x40) == 0x40)
									{
										// Line address...
										hdma.hdmaIndirectAddress[i] =
											hdma.bus.readWord(hdma.srcBank[i],
											hdma.hdmaTableAddress[i]);
										// The indirect address sits after the count byte, so the
										// table pointer has to advance past it.
										hdma.hdmaTableAddress[i] += 2;
									}
								
									// Force execute...
									execute = 1;
								}
							}
							else
								execute = 1;
							
							// End of table?
							if (execute == 0)
							{
								hdma.hdmaNextLine[i] = 0;
								hdma.hdmaTableAddress[i] = hdma.srcAddress[i] & 0xFFFF;
								hdma.hdmaLineCount[i] = 0;
								continue;
							}
							
							// The next scanline to repeat to.
							hdma.hdmaNextLine[i] += execute;
							// Keeps the target line within 0-255.
							hdma.hdmaNextLine[i] &= 0xFF;
							
							// Select actual destination and bank where
							// data is fetch from. When indirect is used
							// data comes from the indirect table, otherwise
							// from the source.
							int actualBank, actualAddress;
							// Bit 0x40 selects indirect mode: the data comes from an address taken
							// from the table, not from the table itself.
							if ((hdma.control[i] & 0x40) == 0x40)
							{
								// There are more or no data lines?
								if (hdma.hdmaLineCount[i] > 0)
									actualAddress = hdma.hdmaIndirectAddress[i];
								else
								{
									// Read address where to read the data
									// from.
									actualAddress = hdma.bus.readWord(
										hdma.srcBank[i], 
										hdma.hdmaTableAddress[i]);
									hdma.hdmaTableAddress[i] += 2;
								}
								
								// Fetch, and write to destination.
								actualBank = hdma.hdmaIndirectBank[i];
							}
							else
							{
								actualAddress = hdma.hdmaTableAddress[i];
								actualBank = hdma.srcBank[i];
							}
							
							// Fetch address mode and bank.
							int fetchBank = actualBank;
							int fetchAddress = actualAddress;
							
							// Address step: 0 when fixed, else +1 or -1.
							final int incr = (hdma.control[i] & 0x08) !=
								0x08 ? ((hdma.control[i] & 0x10) != 0x10 ? 1 :
								-1) : 0;
							
							// Handle mode to write to destination
							switch (hdma.control[i] & 0x07)
							{
									// Two writes to one register (falls through)
								case 0x02:
									int v2 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i],
										v2);
									fetchAddress += incr;
									
									// One write to one register
								case 0x00:
									int v = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i],
										v);
									fetchAddress += incr;
									break;
									
									// One write to each of two registers
								case 0x01:
									int v1 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i],
										v1);
									fetchAddress += incr;
									
									v2 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i] + 1,
										v2);
									fetchAddress += incr;
									break;
									
									// Two writes to each of two registers
								case 0x03:
									v = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i],
										v);
									fetchAddress += incr;

									v2 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i],
										v2);
									fetchAddress += incr;
									
									v1 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i] + 1,
										v1);
									fetchAddress += incr;
	
									v2 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i] + 1,
										v2);
									fetchAddress += incr;
									break;
									
									// One write to each of four registers
								case 0x04:
									v = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i],
										v);
									fetchAddress += incr;
									
									v2 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i] + 1,
										v2);
									fetchAddress += incr;
									
									v1 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i] + 2,
										v1);
									fetchAddress += incr;

									v2 = hdma.bus.read(fetchBank, 
										fetchAddress);
									hdma.bus.writeAddress(
										hdma.destAddress[i] + 3,
										v2);
									fetchAddress += incr;
									break;
									
									// Unknown
								default:
									System.out.println("HDMA Transfer not implemented.");
									break;
							}
							
							// Update DMA counters?
							if ((hdma.control[i] & 0x40) == 0)
								hdma.hdmaTableAddress[i] = fetchAddress & 0xFFFF;
							else if (hdma.hdmaLineCount[i] > 0)
								hdma.hdmaIndirectAddress[i] = fetchAddress & 0xFFFF;
							
							// Count down for indirect mode
							if (hdma.hdmaLineCount[i] > 0)
								hdma.hdmaLineCount[i]--;	
						}
					}
					
					// Render?
					if (renderit)
					{
						// Only render if we actually need to.
						if (line < 225)
						{
							// Render
							if (this.ppu.displayEnabled)
							{
								// Clear the line to the backdrop colour.
								this.ppu.scanline = line;
								for (int px = 0; px < 256; px++)
									this.ppu.frameBuffer[(line << 8) + px] =
										this.ppu.paletteRgb[0];
								
								switch (this.ppu.bgMode)
								{
									// Layers are painted back to front, so later calls overwrite
									// earlier pixels. Sprite priorities 0-3 go between the layer
									// passes.
									case 0:
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
										this.ppu.renderBgLayer(this.ppu.bg4, 0);
										this.ppu.renderBgLayer(this.ppu.bg3, 0);
										this.ppu.renderSprites(0);
										this.ppu.renderBgLayer(this.ppu.bg4, 1);
										this.ppu.renderBgLayer(this.ppu.bg3, 1);
										this.ppu.renderSprites(1);
										this.ppu.renderBgLayer(this.ppu.bg2, 0);
										this.ppu.renderBgLayer(this.ppu.bg1, 0);
										this.ppu.renderSprites(2);
										this.ppu.renderBgLayer(this.ppu.bg2, 1);
										this.ppu.renderBgLayer(this.ppu.bg1, 1);
										this.ppu.renderSprites(3);
										break;
									
									case 7:
										// Actual mode seven
										if (ppu.bg1.enabled)
										{
											// Raster from top to bottom
											int fbase = (ppu.scanline << 8);
											// Shifting left by 19 and back sign-extends 13 bits:
											// 0x1FFF becomes -1.
											int dx = (ppu.bg1.hScroll << 19) >>
												19;
											int dy = (ppu.bg1.vScroll << 19) >>
												19;
											int cx = (ppu.mode7CenterX << 19) >>
												19;
											int cy = (ppu.mode7CenterY << 19) >>
												19;
											int hdd = Ppu.signExtend13(dx - cx);
											int vdd = ppu.scanline + Ppu.signExtend13(dy - cy);
											// The matrix entries are signed 16-bit values with 8
											// fractional bits, and the >> 8 below drops the
											// fraction.
											int hom = ((((short)ppu.mode7B) *
												vdd) + (cx << 8));
											int vom = ((((short)ppu.mode7D) *
												vdd) + (cy << 8));
											int sx = (((short)ppu.mode7A) *
												hdd);
											int sy = (((short)ppu.mode7C) *
												hdd);
											
											// Draw from left to right
											for (int px = 0; px < 256; px++)
											{
												// Map position.
												int mx = (sx + hom) >> 8;
												int my = (sy + vom) >> 8;
												
												// Wrap over.
												mx &= 0x3FF;
												my &= 0x3FF;
												
												// Get character from name
												// table, each character is 2
												// bytes albeit one is ignored.
												// 128x128 characters.
												int ch = (((mx >> 3) << 1) +
													((my >> 3) << 8)) + 1;
												// Each character is 8x8 pixels at 2 bytes per pixel:
												// x * 2 + y * 16 within a 128-byte block.
												int chi = (ppu.vram[ch] << 7) +
													((mx & 0x7) << 1) +
													((my & 0x7) << 4);
												ppu.frameBuffer[fbase++] =
													ppu.paletteRgb[
													ppu.vram[chi]];
												
												// Next pixel
												sx += ((short)ppu.mode7A);
												sy += ((short)ppu.mode7C);
											}
										}
										
										// Make sure OAM is used.
										this.ppu.renderSprites(0);
										this.ppu.renderSprites(1);
										this.ppu.renderSprites(2);
										this.ppu.renderSprites(3);
										break;
									
									case 9:
										this.ppu.renderBgLayer(this.ppu.bg4, 0);
										this.ppu.renderBgLayer(this.ppu.bg3, 0);
										this.ppu.renderSprites(0);
										this.ppu.renderBgLayer(this.ppu.bg4, 1);
										this.ppu.renderSprites(1);
										this.ppu.renderBgLayer(this.ppu.bg2, 0);
										this.ppu.renderBgLayer(this.ppu.bg1, 0);
										this.ppu.renderSprites(2);
										this.ppu.renderBgLayer(this.ppu.bg2, 1);
										this.ppu.renderBgLayer(this.ppu.bg1, 1);
										this.ppu.renderSprites(3);
										this.ppu.renderBgLayer(this.ppu.bg3, 1);
										break;
									
									default:
										break;
								}
							}
							else
							{
								// Clear the line to the backdrop colour.
								this.ppu.scanline = line;
								for (int px = 0; px < 256; px++)
									this.ppu.frameBuffer[(line << 8) + px] =
										this.ppu.paletteRgb[0];
							}
						}
					}
					
					// Scanline 224 is vertical blank, set status register
					if (line == 224)
					{
						// Enable both flags.
						this.ppu.hvbjoyStatus |= 0x80 | 0x1;
						this.ppu.nmiStatus = 0x80;
						
						// Render
						if (renderit)
							this.screen.render();
						
						// Render NMI on next instruction.
						if (this.ppu.nmiEnabled)
						{
							// The NMI is taken whatever the I flag, through nmiVector.
							this.cpu.nmiPending = true;
							this.cpu.interruptVector = this.cpu.nmiVector;
						}
					}
					
					// Clear Vblank flag.
					else if (line == 227)
					{
						// Clear flags
						this.ppu.hvbjoyStatus &= 0xFE;
					}
				}
				
				// Calculate frame rate now.
				if (++framesum == 60)
				{
					// Determine time taken
					long now = System.currentTimeMillis();
					int taken = (int)(now - lastfpstime);
					lastfpstime = now;
					
					// Update values
					EmulatorCanvas.fps = 60000 / taken;
					
					// Reset
					framesum = 0;
				}
				
				// Decrease
				rmax--;
			}
		}
	}
	
	/**
	 * Stops the system and waits for the frames in progress, so that nothing is drawn or written
	 * after it returns.
	 */
	public final synchronized void stop()
	{
		this.running = false;
		try
		{
			this.thread.join();
		}
		catch (InterruptedException e)
		{
		}
	}
	
	/**
	 * Halts the thread.
	 */
	public final synchronized void halt()
	{
		this.running = false;
	}
}
