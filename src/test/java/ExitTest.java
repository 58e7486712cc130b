/*
 * Starts the MIDlet and opens sram.smc, then chooses the fourth main-menu entry. It checks that
 * the emulator thread has ended and the host has left the MIDlet. Finally it checks that the
 * record store holds the SRAM byte the game last wrote.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends Host {
	@Test
	public void exitStopsTheGameWritesItsSramAndEnds() throws Exception {
		start();
		List menu = awaitList("Эмулятор Snes");
		EmulatorThread emulator = open("sram.smc");
		await("the NMI storing its counter", () -> emulator.bus.read(0x70, 0) != 0);
		menu.setSelectedIndex(3, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		assertFalse(emulator.thread.isAlive());
		await("the host leaving the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		RecordStore store = RecordStore.openRecordStore("SRAM TEST            ", false);
		assertEquals(emulator.bus.read(0x70, 0), store.enumerateRecords(null, null, false).nextRecord()[0] & 0xFF);
		store.closeRecordStore();
	}
}
