/*
 * Builds a file tree under target/fs, registers it as the file connection root, and starts
 * SNESMIDlet in MicroEmulator's Headless runner. Later helpers find screens by polling the current
 * Displayable and act by calling the MIDlet's commandAction directly. start must run first, since
 * it sets the shared midlet every other helper uses.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Starts the MIDlet in MicroEmulator's Headless runner on a file root of test cartridges. */
abstract class Host {
	/**
	 * Null until start has run.
	 */
	static SNESMIDlet midlet;

	/** Roots c/ (cartridges, a text file and roms/) and e/ under target/fs. */
	static void start() throws Exception {
		File root = new File("target/fs");
		new File(root, "c/roms").mkdirs();
		new File(root, "e").mkdirs();
		// A one-byte non-cartridge file, which the browsing test expects the file list to leave
		// out.
		Files.write(new File(root, "c/notes.txt").toPath(), new byte[1]);
		for (String name : new String[]{"test.smc", "sram.smc", "hirom.SMC"}) {
			try (InputStream in = Host.class.getResourceAsStream(name)) {
				Files.copy(in, new File(root, "c/" + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The root is registered before Headless.main starts the MIDlet, so its file browsing sees
		// c/ and e/.
		new org.microemu.cldc.file.FileSystem().registerImplementation(
			Collections.singletonMap("fsRoot", root.getAbsolutePath()));
		// A 320x480 screen holds the frame at every scale: the host's drawRGB throws past the screen.
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
			"--resizableDevice", "320", "480", "SNESMIDlet"});
		// Taken from the bridge once Headless.main has returned.
		midlet = (SNESMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Polls for up to ten seconds. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked before any sleep, so a true condition returns at once;
		// otherwise it polls every 20 ms and fails after about ten seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	static List awaitList(String title) throws Exception {
		// Both type and title must match, because the main menu and the file browser are both
		// Lists.
		await(title, () -> current() instanceof List && title.equals(current().getTitle()));
		return (List) current();
	}

	/** Selects the entry of the current list with this text. */
	static void select(String entry) {
		List list = (List) current();
		// The first entry with matching text is chosen, and the select command is sent as if the
		// key had been pressed.
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				midlet.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry);
	}

	/** Gives the current screen's command with this label, as its soft key does. */
	static void command(String label) {
		// Searches the commands of the screen the host currently shows and fires the first one
		// whose label matches.
		for (Object ui : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				midlet.commandAction(command, current());
				return;
			}
		}
		fail("no command " + label);
	}

	/** Opens c/NAME from the main menu and waits for the canvas. */
	static EmulatorThread open(String name) throws Exception {
		awaitList("Эмулятор Snes");
		select("Открыть");
		// The list opens where it was left: at the roots, or in c/.
		if (!awaitList("Открыть").getString(0).equals("..")) {
			select("c/");
		}
		select(name);
		await("canvas", () -> current() instanceof EmulatorCanvas);
		return ((EmulatorCanvas) current()).emulator;
	}

	/** Leaves the game with Назад and waits for its thread to end. */
	static void leave(EmulatorThread emulator) throws Exception {
		command("Назад");
		// The join gives up after 5 s without failing; callers that need the thread ended check
		// isAlive themselves.
		emulator.thread.join(5000);
		awaitList("Эмулятор Snes");
	}

	/** Presses a key on the canvas; the host delivers it on its own thread. */
	static void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static int pixel(int x, int line) {
		// Frames are stored row-major at 256 pixels per line, so (8, 10) is index 2568.
		return EmulatorCanvas.pixels[(line << 8) + x];
	}
}
