/*
 * Drives the IQVibrationEnglish MIDlet end to end and checks its screens, command labels,
 * vibration counter and the one settings record it keeps. Each test first empties the home
 * directory, then launches the MIDlet and fires commands through press, which finds a label among
 * the current screen's command UIs and hands the matching Command to the display. Screens change
 * asynchronously, so a press that opens a new screen is followed by waitFor, which polls the
 * current Displayable until it matches. settings reads the record store directly, asserts it holds
 * exactly one record and returns that record's UTF string for pattern checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Starts the MIDlet in MicroEmulator (headless, record stores in files under target/home)
// and works the current screen through its commands, as the soft keys do.
public class IQVibrationEnglishTest {

    /**
     * Resolved to an absolute path once, so the user.home property and the deletion in emptyHome
     * name the same directory.
     */
    private static final File HOME = new File("target/home").getAbsoluteFile();

    @Before
    public void emptyHome() {
        // Set before any launch, so the emulator host runs without a window and keeps its record
        // store files under HOME.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
        // Wiping the home removes record stores left by earlier tests, so every test begins with
        // no settings record, as on a first run.
        delete(HOME);
    }

    @Test
    public void startShowsMainFormAndWritesSettings() throws Exception {
        Form main = start();
        assertNotNull(((ImageItem) main.get(0)).getImage());
        assertEquals("0", vibs(main).getText());
        // Vector.toString lists the labels in the order of the screen's command UI list.
        assertEquals("[Exit, Pulse Vibrate, Start Vibrate, Stop Vibrate, Flash Display: OFF, Unlock]", commands().toString());
        // The settings string is three semicolon-terminated fields; after one start the second
        // field is expected to be 5 and the third 0.
        assertTrue(settings().matches("\\d+;5;0;"));
    }

    @Test
    public void startVibrateCountsUntilStoppedAndPulseCountsSlower() throws Exception {
        StringItem vibs = vibs(start());
        press(IQVibrationEnglish.LABEL_VibON);
        Thread.sleep(1500);
        press(IQVibrationEnglish.LABEL_VibOFF);
        int stopped = Integer.parseInt(vibs.getText());
        // At least 2 counts in about 1.5 s of continuous vibration; the sleep after stopping must
        // leave the count unchanged.
        assertTrue(stopped >= 2);
        Thread.sleep(1500);
        assertEquals(stopped, Integer.parseInt(vibs.getText()));

        press(IQVibrationEnglish.LABEL_PulseVib);
        Thread.sleep(2500);
        press(IQVibrationEnglish.LABEL_VibOFF);
        int pulsed = Integer.parseInt(vibs.getText()) - stopped;
        // Pulsing for 2.5 s may add only 1 or 2 counts, which is fewer than continuous vibration
        // gives in less time.
        assertTrue(pulsed >= 1 && pulsed <= 2);
    }

    @Test
    public void flashDisplayFlipsItsLabel() throws Exception {
        start();
        // Pressing the OFF label replaces it with the ON label and back again.
        press(IQVibrationEnglish.LABEL_FlashDisplayOFF);
        assertTrue(commands().contains(IQVibrationEnglish.LABEL_FlashDisplayON));
        assertFalse(commands().contains(IQVibrationEnglish.LABEL_FlashDisplayOFF));
        press(IQVibrationEnglish.LABEL_FlashDisplayON);
        assertTrue(commands().contains(IQVibrationEnglish.LABEL_FlashDisplayOFF));
    }

    @Test
    public void seventhVibrationStopsWithSuggestionAndNoMoreStart() throws Exception {
        StringItem vibs = vibs(start());
        press(IQVibrationEnglish.LABEL_VibON);
        waitFor(IQVibrationEnglish.MSG_SUGGEST_REG);
        // Continuous vibration runs on by itself until the suggestion alert appears, with the
        // counter stopped at exactly 7.
        assertEquals("7", vibs.getText());
        press("OK");
        waitFor(IQVibrationEnglish.LABEL_PassedTime);
        press(IQVibrationEnglish.LABEL_VibON);
        waitFor(IQVibrationEnglish.MSG_SUGGEST_REG);
        // After OK returns to the main form, a new start shows the suggestion again without
        // advancing the counter.
        assertEquals("7", vibs.getText());
    }

    @Test
    public void registrationFormResetsAndRefusesWrongCode() throws Exception {
        start();
        press(IQVibrationEnglish.LABEL_UNLOCK);
        Form reg = (Form) waitFor(IQVibrationEnglish.LABEL_PRIVATE_CODE);
        // The public code shown on the form equals the first field of the settings record, up to
        // its first semicolon.
        assertTrue(settings().startsWith(((TextField) item(reg, IQVibrationEnglish.LABEL_PUBLIC_CODE)).getString() + ";"));
        TextField personal = (TextField) item(reg, IQVibrationEnglish.LABEL_PRIVATE_CODE);
        personal.setString("1");
        press(IQVibrationEnglish.LABEL_RESET);
        assertEquals("", personal.getString());
        press(IQVibrationEnglish.LABEL_UNLOCK);
        // Unlock with the emptied personal code brings the refusal alert; OK returns to the form,
        // and its EXIT goes back to the main form.
        waitFor(IQVibrationEnglish.MSG_REG_NOT_OK);
        press("OK");
        waitFor(IQVibrationEnglish.LABEL_PRIVATE_CODE);
        press(IQVibrationEnglish.LABEL_EXIT);
        waitFor(IQVibrationEnglish.LABEL_PassedTime);
    }

    @Test
    public void exitStopsVibratingClosesAndSavesSettings() throws Exception {
        StringItem vibs = vibs(start());
        press(IQVibrationEnglish.LABEL_VibON);
        press(IQVibrationEnglish.LABEL_EXIT);
        waitForExit();
        String count = vibs.getText();
        // The counter text must stay frozen for 1.2 s after the exit, and the saved second field
        // drops to 4.
        Thread.sleep(1200);
        assertEquals(count, vibs.getText());
        assertTrue(settings().matches("\\d+;4;0;"));
    }

    @Test
    public void sixthStartOpensRegistrationFormWhoseExitCloses() throws Exception {
        // Runs TRIAL_NUMBER_OF_USES full start and exit cycles, so the next launch lands on the
        // registration form instead of the main form.
        for (int i = 0; i < IQVibrationEnglish.TRIAL_NUMBER_OF_USES; i++) {
            start();
            press(IQVibrationEnglish.LABEL_EXIT);
            waitForExit();
        }
        launch();
        // the form is queued by the host, so the trial alert may come before or after it
        Displayable shown = waitFor(IQVibrationEnglish.LABEL_PRIVATE_CODE, IQVibrationEnglish.MSG_TRIAL_OVER);
        if (shown instanceof Alert) {
            // The alert is dismissed through Alert.DISMISS_COMMAND directly instead of a labelled
            // command.
            display().commandAction(Alert.DISMISS_COMMAND, shown);
            waitFor(IQVibrationEnglish.LABEL_PRIVATE_CODE);
        }
        press(IQVibrationEnglish.LABEL_EXIT);
        waitForExit();
        // After the trial runs out, the second field is saved as 0.
        assertTrue(settings().matches("\\d+;0;0;"));
    }

    @Test
    public void corruptStoreIsWrittenAnewWithOneRecord() throws Exception {
        start();
        press(IQVibrationEnglish.LABEL_EXIT);
        waitForExit();
        RecordStore store = RecordStore.openRecordStore(IQVibrationEnglish.RECORDSTORE_NAME, false);
        // Appending a one-byte record leaves the store with two records; after the restart
        // settings must find exactly one again, with fresh values.
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        start();
        assertTrue(settings().matches("\\d+;5;0;"));
    }

    private static void launch() {
        // The options choose file-backed record stores; the last argument names the MIDlet class
        // to run.
        Headless.main(new String[] {"--rms", "file", "IQVibrationEnglish"});
    }

    private static Form start() throws InterruptedException {
        launch();
        // The main form is recognised by its item labelled LABEL_PassedTime, the counter that vibs
        // also reads.
        return (Form) waitFor(IQVibrationEnglish.LABEL_PassedTime);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Vector commands() {
        Vector commands = new Vector();
        Vector ui = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            // press relies on this order matching the command UI list, so the index found here
            // picks the same CommandUI.
            commands.addElement(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
        }
        return commands;
    }

    // the soft key: the current screen's command with that label
    private static void press(String label) {
        int i = commands().indexOf(label);
        assertTrue("no command " + label + " in " + commands(), i >= 0);
        Command cmd = ((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(i)).getCommand();
        // Passing the current Displayable runs the MIDlet's command listener just as a soft key
        // would.
        display().commandAction(cmd, display().getCurrent());
    }

    // waits for an alert with one of these texts, or a form with an item of that label
    private static Displayable waitFor(String... texts) throws InterruptedException {
        // 200 tries of 50 ms give about 10 s before the test fails.
        for (int i = 0; i < 200; i++) {
            Displayable current = display().getCurrent();
            for (String text : texts) {
                // An Alert matches only on its exact text, a Form when any item carries the label;
                // other screens never match.
                if (current instanceof Alert ? text.equals(((Alert) current).getString())
                        : current instanceof Form && item((Form) current, text) != null) {
                    return current;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + java.util.Arrays.asList(texts));
    }

    private static void waitForExit() throws InterruptedException {
        // Polls for up to 5 s (100 tries of 50 ms) until the bridge's current MIDlet is no longer
        // this class.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IQVibrationEnglish"); i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IQVibrationEnglish"));
    }

    private static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // Returns the first item with an equal label; items without a label never match, as
            // equals is called on the argument.
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        return null;
    }

    private static StringItem vibs(Form main) {
        return (StringItem) item(main, IQVibrationEnglish.LABEL_PassedTime);
    }

    // the settings record, the only one in the store
    private static String settings() throws Exception {
        // With false, a missing store throws instead of being created, so a test fails if nothing
        // was ever saved.
        RecordStore store = RecordStore.openRecordStore(IQVibrationEnglish.RECORDSTORE_NAME, false);
        try {
            assertEquals(1, store.getNumRecords());
            // The record's bytes are read back as a single writeUTF string, a two-byte length
            // followed by the text.
            return new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord())).readUTF();
        } finally {
            // Closed in finally so the store is released even when the record count assertion
            // fails.
            store.closeRecordStore();
        }
    }

    private static void delete(File file) {
        // Children go first because a directory must be empty to delete; listFiles gives null for
        // a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
