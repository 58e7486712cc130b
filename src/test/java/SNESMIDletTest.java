/*
 * Starts one MIDlet for the whole class and writes an HDMA test cartridge into its file tree. Each
 * test then drives menus, keys and commands through the Host helpers. The tests check the canvas
 * pixels, emulated memory, settings and the record store. After each test, backToMenu returns to
 * the main menu, so no test depends on where another one finished.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SNESMIDletTest extends Host {
	/**
	 * Pixel values as the canvas's pixel array holds them.
	 */
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// start creates target/fs/c, which must exist before hdma.smc is written there.
		start();
		// HDMA channel 0 direct and channel 1 indirect, both mode 3 to $2121/$2122 (backdrop colour).
		Cart hdma = new Cart(
			0x78, 0x18, 0xFB, 0xE2, 0x20, 0xC2, 0x10,  // sei; clc; xce; sep #$20; rep #$10
			0xA9, 0x0F, 0x8D, 0x00, 0x21,              // screen on
			0xA9, 0x03, 0x8D, 0x00, 0x43, 0xA9, 0x21, 0x8D, 0x01, 0x43,
			0xA2, 0x00, 0x81, 0x8E, 0x02, 0x43, 0x9C, 0x04, 0x43,  // table $00:8100
			0xA9, 0x43, 0x8D, 0x10, 0x43, 0xA9, 0x21, 0x8D, 0x11, 0x43,
			0xA2, 0x20, 0x81, 0x8E, 0x12, 0x43, 0x9C, 0x14, 0x43, 0x9C, 0x17, 0x43,  // table $00:8120
			0xA9, 0x03, 0x8D, 0x0C, 0x42,              // HDMA on channels 0 and 1
			0x80, 0xFE)
			.at(0x8100, 0x20, 0, 0, 0x1F, 0x00, 0x40, 0, 0, 0xE0, 0x03, 0x00)  // 32 lines red, then green
			.at(0x8120, 0x60, 0x40, 0x81, 0x20, 0x44, 0x81, 0x00)  // 96 lines from $8140, then $8144
			.at(0x8140, 0, 0, 0x1F, 0x00, 0, 0, 0x00, 0x7C);       // red, blue
		Files.write(new File("target/fs/c/hdma.smc").toPath(), hdma.rom);
	}

	@After
	public void backToMenu() throws Exception {
		if (!(current() instanceof List && "Эмулятор Snes".equals(current().getTitle()))) {
			// One Назад is expected to return to the menu; if it does not, awaitList fails after
			// its ten-second wait.
			command("Назад");
		}
		awaitList("Эмулятор Snes");
	}

	static String[] entries(List list) {
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		return entries;
	}

	@Test
	public void mainMenuListsItsFourEntries() throws Exception {
		List menu = awaitList("Эмулятор Snes");
		assertArrayEquals(new String[]{"Открыть", "Установить", "Инфо", "Выход"}, entries(menu));
	}

	@Test
	public void browsingListsRootsFoldersAndCartridgesOnly() throws Exception {
		awaitList("Эмулятор Snes");
		select("Открыть");
		List files = awaitList("Открыть");
		// The browser reopens in the last folder, so it climbs to the roots before listing them.
		if (files.getString(0).equals("..")) {
			select("..");
		}
		// The comparison ignores order.
		assertEquals(new HashSet<>(Arrays.asList("c/", "e/")), new HashSet<>(Arrays.asList(entries(files))));
		select("c/");
		assertEquals("..", files.getString(0));
		// notes.txt is missing from the expected set, while hirom.SMC with its upper-case
		// extension is listed.
		assertEquals(new HashSet<>(Arrays.asList("..", "roms/", "test.smc", "sram.smc", "hirom.SMC", "hdma.smc")),
			new HashSet<>(Arrays.asList(entries(files))));
		select("roms/");
		// roms/ is empty, so only the way up is shown.
		assertArrayEquals(new String[]{".."}, entries(files));
		select("..");
		assertTrue(Arrays.asList(entries(files)).contains("roms/"));
		select("..");
		assertTrue(Arrays.asList(entries(files)).contains("e/"));
		command("Назад");
		awaitList("Эмулятор Snes");
	}

	@Test
	public void cartridgeRunsAndShowsItsFrames() throws Exception {
		EmulatorThread emulator = open("test.smc");
		// The counter is read before the waits, so the later await sees it change.
		int frames = emulator.bus.read(0x7E, 0x10);
		await("red rows on blue", () -> pixel(8, 10) == RED && pixel(8, 31) == RED && pixel(8, 32) == BLUE && pixel(200, 100) == BLUE);
		await("the NMI counting frames", () -> emulator.bus.read(0x7E, 0x10) != frames);
		await("the fps figure", () -> EmulatorCanvas.fps > 0);
		leave(emulator);
	}

	@Test
	public void keysReachTheJoypadRegisters() throws Exception {
		EmulatorThread emulator = open("test.smc");
		await("first frame", () -> pixel(8, 10) == RED);
		press('2');
		// Key '2' acts as Up, as this wait names it.
		await("green backdrop while Up is held", () -> pixel(8, 100) == GREEN);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('2');
		await("blue backdrop again", () -> pixel(8, 100) == BLUE);
		press('1');
		await("rows 64 lines lower while B is held", () -> pixel(8, 10) == BLUE && pixel(8, 70) == RED);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('1');
		await("rows back at the top", () -> pixel(8, 10) == RED);
		leave(emulator);
	}

	@Test
	public void hdmaWritesItsTablesOnTheLinesTheyName() throws Exception {
		EmulatorThread emulator = open("hdma.smc");
		await("red, then green from the direct table, then blue from the indirect one",
			() -> pixel(8, 10) == RED && pixel(8, 31) == RED && pixel(8, 32) == GREEN && pixel(8, 95) == GREEN
				&& pixel(8, 96) == BLUE && pixel(8, 200) == BLUE);
		leave(emulator);
	}

	@Test
	public void scaleStepsByTenBetweenFittedAndNative() throws Exception {
		EmulatorThread emulator = open("test.smc");
		// -4 raises the scale by ten and -3 lowers it. Eleven raises are enough to reach 100, and
		// ten lowerings from 90 end at 0, the fitted scale.
		press(-3);
		for (int i = 1; i <= 11; i++) {
			press(-4);
		}
		await("native scale", () -> EmulatorCanvas.scalePercent == 100 && EmulatorCanvas.scaledWidth == 256);
		press(-3);
		await("one step down", () -> EmulatorCanvas.scalePercent == 90);
		for (int i = 0; i < 10; i++) {
			press(-3);
		}
		await("fitted scale", () -> EmulatorCanvas.scalePercent == 0
			&& EmulatorCanvas.scaledWidth == EmulatorCanvas.screenWidth);
		// The thread must still be alive after every scale change has been drawn.
		Thread.sleep(100);
		assertTrue(emulator.thread.isAlive());
		leave(emulator);
	}

	@Test
	public void leavingStopsTheGameAndBlanksTheFrame() throws Exception {
		EmulatorThread emulator = open("test.smc");
		await("first frame", () -> pixel(8, 10) == RED);
		leave(emulator);
		assertFalse(emulator.running);
		assertFalse(emulator.thread.isAlive());
		// Every pixel must be zero once the game has stopped.
		for (int p : EmulatorCanvas.pixels) {
			assertEquals(0, p);
		}
	}

	/** Opens Установить, which shows the frame skip, types the text and leaves with the command. */
	static void editSkip(String text, String label) throws Exception {
		select("Установить");
		await("settings", () -> current() instanceof Form);
		TextField skip = (TextField) ((Form) current()).get(0);
		// The field opens showing the current speedFactor.
		assertEquals(Integer.toString(EmulatorThread.speedFactor), skip.getString());
		skip.setString(text);
		command(label);
		awaitList("Эмулятор Snes");
	}

	@Test
	public void settingsSaveSetsFrameSkipAndBackKeepsIt() throws Exception {
		awaitList("Эмулятор Snes");
		editSkip("2", "Сохранить");
		assertEquals(2, EmulatorThread.speedFactor);
		// Назад throws away the typed 7.
		editSkip("7", "Назад");
		assertEquals(2, EmulatorThread.speedFactor);
		// Empty text leaves the value at 2.
		editSkip("", "Сохранить");
		assertEquals(2, EmulatorThread.speedFactor);
	}

	@Test
	public void infoShowsTheAboutForm() throws Exception {
		awaitList("Эмулятор Snes");
		select("Инфо");
		await("info", () -> current() instanceof Form && "Инфо".equals(current().getTitle()));
		command("Назад");
	}

	@Test
	public void sramIsRestoredOnLoadAndWrittenBackOnLeaving() throws Exception {
		// A 2048-byte record with $34 at index 1 is stored before the game loads.
		RecordStore store = RecordStore.openRecordStore("SRAM TEST            ", true);
		byte[] saved = new byte[2048];
		saved[1] = 0x34;
		store.addRecord(saved, 0, saved.length);
		store.closeRecordStore();

		EmulatorThread emulator = open("sram.smc");
		// The saved byte appears at $70:0001 as soon as the game opens.
		assertEquals(0x34, emulator.bus.read(0x70, 1));
		await("the NMI storing its counter", () -> emulator.bus.read(0x70, 0) != 0);
		leave(emulator);
		store = RecordStore.openRecordStore("SRAM TEST            ", false);
		// Writing back must leave one record in the store, not add a second.
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		assertEquals(emulator.bus.read(0x70, 0), record[0] & 0xFF);
		assertEquals(0x34, record[1]);
	}

	@Test
	public void hiromCartridgeMapsItsSramAtBank30() throws Exception {
		EmulatorThread emulator = open("hirom.SMC");
		await("first frame", () -> pixel(8, 10) == RED);
		// This cartridge's SRAM counter is at $30:6000.
		await("the NMI storing its counter", () -> emulator.bus.read(0x30, 0x6000) != 0);
		leave(emulator);
		RecordStore store = RecordStore.openRecordStore("HIROM TEST           ", false);
		assertEquals(emulator.bus.read(0x30, 0x6000), store.enumerateRecords(null, null, false).nextRecord()[0] & 0xFF);
		store.closeRecordStore();
	}
}
