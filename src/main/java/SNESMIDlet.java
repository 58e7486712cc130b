/*
 * Runs the phone-side front end: a main menu leads to a file browser, a settings form for the
 * speedFactor value, an info form and exit. The constructor makes one canvas and one emulator and
 * hands the canvas's pixel array to the emulator's ppu as its frame buffer, so both work on the
 * same array. commandAction dispatches on the screen and the command that raised the event.
 * Picking a file loads it, resets cpu, ppu and bus, and starts a new emulator thread only when
 * loading succeeded. The back command and destroyApp stop a running game and save its SRAM first.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class SNESMIDlet extends MIDlet implements CommandListener
{

    /**
     * Holds "/" while the storage roots are listed; otherwise selected directory names, which end
     * in '/', are appended to it, and the ".." handling relies on that trailing slash.
     */
    private String        currentPath = "/";
    private EmulatorThread    emulator;
    private FileConnection      fileConnection;
    /**
     * Static, yet created anew by each constructor call.
     */
    private static Command backCommand, saveCommand;
    private Enumeration entries;
    private Display display;
    private EmulatorCanvas gameCanvas;
    private List          mainMenu, fileList;
    private Form          infoForm, settingsForm;
    private TextField     skipField;
    

    public SNESMIDlet() {
        // Defaults set before the canvas and emulator are built.
        EmulatorThread.speedFactor = 4;
        EmulatorCanvas.scalePercent = 0;
        
        gameCanvas = new EmulatorCanvas();        
        backCommand = new Command("Назад", Command.SCREEN, 2);
        saveCommand = new Command("Сохранить", Command.BACK, 2);
       
        display = Display.getDisplay(this);
        gameCanvas.addCommand(backCommand);
        gameCanvas.setCommandListener(this);
        
        fileList = new List("Открыть", List.IMPLICIT);
        fileList.addCommand(backCommand);
        fileList.setCommandListener(this);
        
        emulator = new EmulatorThread();
        emulator.screen = gameCanvas;
        // Sharing the array means whatever the ppu draws lands in the canvas, and blanking it in
        // saveSram blanks the picture.
        emulator.ppu.frameBuffer = gameCanvas.pixels;
        gameCanvas.emulator = emulator;
    }
    
    /**
     * Stops a running game, writes its SRAM back and blanks the shared frame buffer. Does nothing
     * when no game is running.
     */
    private void saveSram() {
        // Only a running game is stopped and saved, so calling this from the menu or on exit is
        // harmless.
        if (emulator.running) {
            emulator.stop();
            emulator.bus.saveSram();
        
            for (int x = 0; x < gameCanvas.pixels.length; x++) {
                gameCanvas.pixels[x] = 0;
            }
        }
    }

    public void startApp() {
        showMainMenu();
    }

    public void pauseApp() { }

    /**
     * Reached also from the menu's exit entry, so a running game's SRAM is written before the app
     * ends.
     */
    public void destroyApp(boolean unconditional) {
        saveSram();
        notifyDestroyed();
    }

    private void showMainMenu() {
        if (mainMenu == null) {
            mainMenu = new List("Эмулятор Snes", List.IMPLICIT);
            mainMenu.append("Открыть", null);
            mainMenu.append("Установить", null);
            mainMenu.append("Инфо", null);
            mainMenu.append("Выход", null);
            mainMenu.setCommandListener(this);
        }
        display.setCurrent(mainMenu);
    }

    public void commandAction(Command command, Displayable screen) {
        if (screen == mainMenu) {
            // The cases follow the order in which the four entries were appended.
            switch (mainMenu.getSelectedIndex()) {
            case 0:
                this.refreshFileList();
            	display.setCurrent(fileList);                
                
                break;
            case 1:
                this.settingsForm = new Form("Установить");
                // A maximum size of 1 limits the field to a single digit.
                this.skipField = new TextField("Пропуск:", Integer.toString(EmulatorThread.speedFactor), 1, TextField.NUMERIC);
                this.settingsForm.append(this.skipField);//skip frame
                this.settingsForm.addCommand(this.backCommand);
                this.settingsForm.addCommand(this.saveCommand);
                this.settingsForm.setCommandListener(this);
                this.display.setCurrent(this.settingsForm);
                
                break;
            case 2:
            	if (infoForm == null) {
            		infoForm = new Form("Инфо");
            		infoForm.append("Эмулятор SNES V1.1");
            		infoForm.append("Эмулятор Super Nintendo игр, SNES.");
            		infoForm.append("");
            		infoForm.append("");
            		infoForm.append("Vi\u00ea\u0323t ho\u0301a MINH TUAN");
            		infoForm.addCommand(backCommand);
            		infoForm.setCommandListener(this);
            	}

            	display.setCurrent(infoForm);

            	break;
            case 3:
                destroyApp(true);
                break;
			default:
			}
        } 

        // The screen and command checks are independent ifs, so a back command on the file list
        // takes the else branch below and then the back handling as well.
        if (screen == fileList) {
        	if (command == List.SELECT_COMMAND) {
        		int index = fileList.getSelectedIndex();
        		String filename = fileList.getString(index);

				// Directory entries end in '/'; anything else reaching the list is a cartridge
				// file.
				if (!filename.endsWith("/") && !filename.equals("..")) {
					loadCartridge(currentPath, filename);
				} else {
	                if (currentPath.equals("/")) {
	                    // At the root the chosen root name itself becomes the path.
	                    currentPath = filename;
	                } else if (filename.equals("..")) {
                        // Searching from length - 2 skips the trailing slash: for "E:/roms/" it
                        // finds index 2 and yields "E:/"; for "E:/" it finds none and returns to
                        // "/".
                        int slashIndex = currentPath.lastIndexOf('/', currentPath.length() - 2);
	                    if (slashIndex != -1) {
	                        currentPath = currentPath.substring(0, slashIndex + 1);
	                    } else {
	                        currentPath = "/";
	                    }
	                } else {
	                    // For example "E:/" plus "roms/" gives "E:/roms/".
	                    currentPath += filename;
	                }
                    refreshFileList();
				}
        	} else {
        		showMainMenu();
        	}
        }

        if (command == backCommand) {
            saveSram();
            showMainMenu();
        }

        if (command == saveCommand) {
            // The field can hold only digits; an empty one leaves the setting as it was.
            try {
                EmulatorThread.speedFactor = Integer.parseInt(skipField.getString());
            } catch (NumberFormatException e) {
            }
            showMainMenu();
        }
    }

    private void refreshFileList() {
        try {
            fileList.deleteAll();
            // The root listing has no ".." entry; every deeper listing starts with one.
            if ("/".equals(currentPath)) {
                entries = FileSystemRegistry.listRoots();
            } else {
                fileConnection = (FileConnection)Connector.open("file:///" + currentPath);
                entries = fileConnection.list();
                fileList.append("..", null);
            }
            while (entries.hasMoreElements()) {
                String entryName = (String)entries.nextElement();
                // Keeps directories and names ending in "smc" in any case, such as "Game.SMC".
                if (entryName.endsWith("/") || entryName.toLowerCase().endsWith("smc")) {
                    fileList.append(entryName, null);
                }
            }
            if (fileConnection != null) {
                fileConnection.close();
            }
        } catch(IOException exception) {
        }
    }

    private void loadCartridge(String path, String file) {
        // A running game is halted before its state is replaced.
        if (emulator.running) {
            emulator.halt();
        }
    	try {    		
            FileConnection fc = (FileConnection)Connector.open("file:///" + path + file, Connector.READ_WRITE);

            // Load/reset the contents of the cartridge.
            boolean loaded = emulator.bus.loadRom(fc.openInputStream()); 
        	// The resets run whether or not loadRom reported success.
        	emulator.cpu.reset();
        	emulator.ppu.reset();
        	emulator.bus.reset();
            if (loaded) {
                emulator.running = true;
                // Each load starts a fresh thread on the same emulator object.
                emulator.thread = new Thread(emulator);
                emulator.thread.start();
            }

            fc.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("load fs error:" + e);
        }
        // The canvas is shown even when loading failed.
        display.setCurrent(gameCanvas);
    }
    
}
