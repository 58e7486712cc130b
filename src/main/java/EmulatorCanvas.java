import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that draws the emulated screen and maps keypad input.
 */
public final class EmulatorCanvas extends GameCanvas {

	private static int baseHeight;

	private static int baseWidth;

	public Graphics graphics;

	/**
	 * Emulated frame, 256 x 225 pixels.
	 */
	public static int[] pixels;

	private static int[] scaledPixels;

	public EmulatorThread emulator;

	public static int scaledWidth;

	public static int scaledHeight;

	public static int screenHeight;

	public static int screenWidth;

	/**
	 * Scale between the screen-fitted size (0) and the native size (100).
	 */
	public static int scalePercent;

	public static int fps;

	public EmulatorCanvas() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		screenWidth = getWidth();
		screenHeight = getHeight();
		baseWidth = screenWidth;
		// Keeps the 256:225 aspect at screen width; a 240-pixel screen gives 210.
		baseHeight = 225 * baseWidth / 256;
		// Needs baseWidth and baseHeight set first; scalePercent is still 0 here, so the frame
		// starts screen-fitted.
		updateScale();
		pixels = new int[256 * 225];
	}

	public final void render() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Held while the frame is scaled and drawn, so keyPressed on the host's thread cannot
		// change the scale in between. flushGraphics waits for that thread, so it stays outside.
		synchronized (this) {
			int[] toRender = pixels;
			// At 100 the scaled size is exactly 256 x 225, so pixels is drawn directly with a 256
			// stride.
			if (scalePercent != 100) {
				for (int y = 0; y < scaledHeight; y++) {
					// Nearest-neighbour sampling; x < scaledWidth keeps oldX below 256, e.g. 239 * 256
					// / 240 = 254.
					int oldY = y * 225 / scaledHeight;
					for (int x = 0; x < scaledWidth; x++) {
						int oldX = (x << 8) / scaledWidth;
						scaledPixels[x + y * scaledWidth] = pixels[oldX + oldY * 256];
					}
				}
				toRender = scaledPixels;
			}

			// Centres the frame on the screen.
			graphics.drawRGB(toRender, 0, scaledWidth, (screenWidth - scaledWidth) / 2, (screenHeight - scaledHeight) / 2, scaledWidth, scaledHeight, false);
		}
		graphics.setColor(0x00FFFFFF); //white
		graphics.drawString(fps + " fps Scale: " + scalePercent, 1, 1, 0);
		flushGraphics();
	}

	private static void updateScale() {
		scaledHeight = baseHeight + ((225 - baseHeight) * scalePercent / 100);
		scaledWidth = baseWidth + ((256 - baseWidth) * scalePercent / 100);
		scaledPixels = new int[scaledWidth * scaledHeight];
	}

	public final synchronized void keyPressed(final int keyCode) {
		switch (keyCode) {
			case '#':
				// Each bit set here must match the bit cleared for the same key in keyReleased.
				emulator.ppu.joypadLow |= 0x10;
				break;
			case '*':
				emulator.ppu.joypadLow |= 0x40;
				break;
			case '0':
				emulator.ppu.joypadHigh |= 0x20;
				break;
			case '1':
				emulator.ppu.joypadHigh |= 0x80;
				break;
			case '2':
				emulator.ppu.joypadHigh |= 0x08;
				break;
			case '3':
				emulator.ppu.joypadLow |= 0x80;
				break;
			case '4':
				emulator.ppu.joypadHigh |= 0x02;
				break;
			case '5':
				emulator.ppu.joypadHigh |= 0x10;
				break;
			case '6':
				emulator.ppu.joypadHigh |= 0x01;
				break;
			case '7':
				emulator.ppu.joypadHigh |= 0x40;
				break;
			case '8':
				emulator.ppu.joypadHigh |= 0x04;
				break;
			case '9':
				emulator.ppu.joypadLow |= 0x20;
				break;
			default:
				// Key codes -3 and -4 step the scale down and up
				// Scale moves in steps of 10 and stays within 0..100.
				if ((scalePercent > 0) && (keyCode == -3)) {
					scalePercent -= 10;
					updateScale();
				}
				if ((scalePercent <= 90) && (keyCode == -4)) {
					scalePercent += 10;
					updateScale();
				}
				break;
		}
	}

	/**
	 * Clears the joypad bit of the released key.
	 *
	 * @param keyCode the released key
	 */
	public final void keyReleased(final int keyCode) {
		switch (keyCode) {
			case '#':
				// 0xFF - 0x10 is 0xEF, clearing that bit and keeping the other seven bits of the
				// low byte.
				emulator.ppu.joypadLow &= 0xFF - 0x10;
				break;
			case '*':
				emulator.ppu.joypadLow &= 0xFF - 0x40;
				break;
			case '0':
				emulator.ppu.joypadHigh &= 0xFF - 0x20;
				break;
			case '1':
				emulator.ppu.joypadHigh &= 0xFF - 0x80;
				break;
			case '2':
				emulator.ppu.joypadHigh &= 0xFF - 0x08;
				break;
			case '3':
				emulator.ppu.joypadLow &= 0xFF - 0x80;
				break;
			case '4':
				emulator.ppu.joypadHigh &= 0xFF - 0x02;
				break;
			case '5':
				emulator.ppu.joypadHigh &= 0xFF - 0x10;
				break;
			case '6':
				emulator.ppu.joypadHigh &= 0xFF - 0x01;
				break;
			case '7':
				emulator.ppu.joypadHigh &= 0xFF - 0x40;
				break;
			case '8':
				emulator.ppu.joypadHigh &= 0xFF - 0x04;
				break;
			case '9':
				emulator.ppu.joypadLow &= 0xFF - 0x20;
				break;
			default:
				break;
		}
	}
}
