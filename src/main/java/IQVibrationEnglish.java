/*
 * A vibration MIDlet whose startup reads a trial and registration state from a record store. Each
 * start spends one trial use, and a used-up trial opens the registration form. The main form's
 * commands start a Timer whose task vibrates the device, optionally flashes the backlight and
 * calls back into increaseTime. That callback counts ticks and, for an unregistered copy, stops
 * vibrating after TRIAL_VIB_NO ticks. Settings live in the static pubKey, leftUses and
 * isRegistered fields, are stored as one delimited UTF string, and are written back on exit or
 * after a successful registration.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Constantele si variabilele globale
public class IQVibrationEnglish extends MIDlet implements CommandListener {

    public static final String APPLICATION_NAME = "IQ Vibration";
    public static final String SEMICOLUMN = ";";
    public static final String STRING_SITENAME = "www.vibration-shop.example";
    public static final String LANGUAGE = "en";
    /**
     * The one store holding the settings record; readSettings and writeSettings both open it by
     * this name and create it if absent.
     */
    public static final String RECORDSTORE_NAME = "IQV0000";
    /**
     * Id of the settings record, set by enumeration in readSettings and writeSettings;
     * VALUE_UNKNOWN here makes writeSettings add a new record instead of overwriting one.
     */
    public static int recId = -1;
    /**
     * Marks a setting not yet loaded or generated; writeSettings replaces each such value with its
     * default before saving.
     */
    public static int VALUE_UNKNOWN = -1;
    // diverse coduri
    public static final int TRIAL_NUMBER_OF_USES = 5;
    /**
     * Timer ticks an unregistered copy may run in one session before vibration is refused or
     * stopped.
     */
    public static final int TRIAL_VIB_NO = 7;
    // label-uri butoane
    public static final String LABEL_EXIT = "Exit", LABEL_UNLOCK = "Unlock", LABEL_APPLY = "Apply", LABEL_RESET = "Reset";
    public static final String LABEL_PUBLIC_CODE = "Request code:", LABEL_PRIVATE_CODE = "Personal code:";
    // mesagele
    public static final String MSG_TRIAL_OVER = "Trial period Over! Please go to " + STRING_SITENAME + " and purchase the registration code!";
    public static final String MSG_SUGGEST_REG = "This evaluation version allows only a limited number of vibrations! For removing the restriction, please go to " + STRING_SITENAME + " and purchase the registration code!";
    public static final String MSG_REG_OK = "Thank you for registering this application! We hope you enjoy it!";
    public static final String TITLE_REG_OK = "Registration Successful";
    public static final String MSG_REG_NOT_OK = "Incorrect data, please go to " + STRING_SITENAME + " and purchase the registration code!";
    public static final String MAIN_BK_FILENAME = "/logo.png";
    public static final String LABEL_VibON = "Start Vibrate", LABEL_VibOFF = "Stop Vibrate", LABEL_PulseVib = "Pulse Vibrate",
            LABEL_FlashDisplayON = "Flash Display: ON", LABEL_FlashDisplayOFF = "Flash Display: OFF",
            LABEL_PassedTime = "Vibs Passed:";
    // obiecte grafice
    private Display myDisplay;
    private Form fMain;
    private Image myImage;
    private ImageItem myImageItem;
    private Command cmdExit;
    /**
     * Form number last shown by showForm (1 main, 3 registration); commandAction uses it to decide
     * whether Exit goes back or quits.
     */
    private int activeForm = 0;
    private Command cmdUnlock, cmdPulseVibOn, cmdVibOn, cmdVibOff, cmdFlashDisp;
    private Command cmdReset, cmdApply;
    private TextField txtKeyPub, txtKeyPrv;
    /**
     * isRegistered is 1 when unlocked, 0 when not; these three values are what is saved in the
     * settings record.
     */
    private static int isRegistered = VALUE_UNKNOWN,
            leftUses = VALUE_UNKNOWN,
            pubKey = VALUE_UNKNOWN;
    /**
     * Set once the trial is used up, so that Exit on the registration form quits instead of
     * returning to the main form.
     */
    private static boolean trialOver = false;
    /**
     * Keeps readSettings to the first startApp call, since the platform may call startApp again
     * after a pause.
     */
    private boolean applicationStarted = false;
    private RecordStore recordStore = null;
    private RecordEnumeration re = null;
    private Timer myTimer;
    private myTimerTask myTask;
    private StringItem totalTimeS;
    /**
     * Timer ticks counted by increaseTime; it is never saved, so the vibration limit applies per
     * session.
     */
    private int totalTime = 0;
    // time between vib start and vib stop, in miliseconds
    int vibLength = 1000;
    // flash backlight 0/1
    public boolean shouldFlashDisplay = false;

    /**
     * Builds the commands, the tick counter item and the logo item that showForm reuses. If the
     * image fails to load, the stack trace is printed and the item is built with whatever myImage
     * holds.
     */
    private void createObjects() {
        cmdExit = new Command(LABEL_EXIT, Command.EXIT, 1);
        cmdUnlock = new Command(LABEL_UNLOCK, Command.OK, 6);
        cmdPulseVibOn = new Command(LABEL_PulseVib, Command.OK, 2);
        cmdVibOn = new Command(LABEL_VibON, Command.OK, 3);
        cmdVibOff = new Command(LABEL_VibOFF, Command.OK, 4);
        cmdFlashDisp = new Command(LABEL_FlashDisplayOFF, Command.OK, 5);
        totalTimeS = new StringItem(LABEL_PassedTime, "0", Item.PLAIN);
        try {

            myImage = Image.createImage(MAIN_BK_FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //imagine mica de dupa orice formular
        myImageItem = new ImageItem("", myImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);
    }

    private void showForm(int formNo) {
        // Clears the previous form before a fresh one replaces it; an exception, such as fMain
        // still being null on the first call, is ignored.
        try { // cand reincarca formul
            fMain.deleteAll();
        } catch (Exception e) {
        }
        fMain = null;
        fMain = new Form(APPLICATION_NAME);
        fMain.append(myImageItem);//imagine mica de dupa orice formular
        activeForm = formNo;
        switch (formNo) {
            case 1: // form de baza
                fMain.addCommand(cmdVibOn);
                fMain.addCommand(cmdVibOff);
                fMain.addCommand(cmdPulseVibOn);
                fMain.append(totalTimeS);
                fMain.addCommand(cmdFlashDisp);
                // The Unlock command is offered only while the copy is not registered.
                if (isRegistered != 1) {
                    fMain.addCommand(cmdUnlock);
                }
                break;
            case 3: // form de inregistrare
                cmdReset = new Command(LABEL_RESET, Command.OK, 3);
                cmdApply = new Command(LABEL_UNLOCK, Command.OK, 2);
                // The request code field is prefilled with pubKey, which is what the personal code
                // in register is derived from.
                txtKeyPub = new TextField(LABEL_PUBLIC_CODE, Integer.toString(pubKey), 10, TextField.ANY);
                txtKeyPrv = new TextField(LABEL_PRIVATE_CODE, "", 10, TextField.DECIMAL);
                fMain.append(txtKeyPub);
                fMain.append(txtKeyPrv);
                fMain.addCommand(cmdReset);
                fMain.addCommand(cmdApply);
                break;
        }
        // Exit is added for every form number, and the listener is attached last so commands from
        // the new form reach commandAction.
        fMain.addCommand(cmdExit); //comanda de exit pusa intotdeauna
        myDisplay.setCurrent(fMain); //pune in ecran
        fMain.setCommandListener(this); //declara un ascultator pentru comenzile din formular
    }

    /**
     * The alert stays up until the user dismisses it, then the display returns to fMain, so
     * callers show the target form before the alert.
     */
    private void showAlert(String alertText) {
        Alert alert = new Alert(APPLICATION_NAME, alertText, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        myDisplay.setCurrent(alert, fMain);
    }

    /**
     * Seeds with the current time to produce the request code stored with the settings.
     */
    public static void genPubKey() {
        Random randomGenerator = new Random(System.currentTimeMillis());
        pubKey = Math.abs(1 + randomGenerator.nextInt());
    }

    /**
     * Saves the three settings, first filling any VALUE_UNKNOWN with a default: a new request
     * code, TRIAL_NUMBER_OF_USES uses left, and unregistered. Any store error is swallowed, so a
     * failed save leaves only the in-memory values.
     */
    void writeSettings() {
        if (pubKey == VALUE_UNKNOWN) {
            genPubKey();
        }
        if (leftUses == VALUE_UNKNOWN) {
            leftUses = TRIAL_NUMBER_OF_USES;
        }
        if (isRegistered == VALUE_UNKNOWN) {
            isRegistered = 0;
        }
        // Record layout is three integers each followed by a semicolon, for example "123456;4;0;",
        // which readSettings parses back.
        String sAux = "" + pubKey + SEMICOLUMN + leftUses + SEMICOLUMN + isRegistered + SEMICOLUMN;
        try {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            outputStream.writeUTF(sAux);
            byte[] data = baos.toByteArray();

            // On an empty store nextRecordId throws, so the exception path is what selects
            // addRecord for the first save.
            try {
                re = recordStore.enumerateRecords(null, null, false);
                recId = re.nextRecordId();
            } catch (Exception e) {
                recId = VALUE_UNKNOWN;
            }
            if (recId != VALUE_UNKNOWN) {
                recordStore.setRecord(recId, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // end of writeSettings()
    }

    /**
     * Loads the three settings from the single record. An empty store, a parse failure or any
     * other exception falls through to writeSettings, which stores the current values or their
     * defaults.
     */
    void readSettings() {
        boolean success = false;
        String sAux = "";
        try {
            //deschide si initializeaza baza de date
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // More than one record is treated as corruption: the store is deleted and rebuilt from
            // the values already in memory.
            if (recordStore.getNumRecords() > 1) {
                //sterge database daca are mai multe record-uri (in caz de corupere)
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(RECORDSTORE_NAME);
                writeSettings();
            } else {
                re = recordStore.enumerateRecords(null, null, false);
                recId = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recId));
                DataInputStream inputStream = new DataInputStream(bais);
                try {
                    sAux = inputStream.readUTF();
                    success = true;
                } catch (EOFException eofe) {
                    recordStore.closeRecordStore();
                }
                if (success) {
                    System.out.println("String din bd: " + sAux);
                    // Splits on the first three semicolons in order; with "123456;4;0;" this
                    // yields pubKey 123456, leftUses 4 and isRegistered 0.
                    int start = 0, stop = sAux.indexOf(SEMICOLUMN);
                    String pK = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String rU = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String iR = sAux.substring(start, stop);
                    pubKey = Integer.parseInt(pK);
                    leftUses = Integer.parseInt(rU);
                    isRegistered = Integer.parseInt(iR);
                }
            }
        } catch (Exception e) {
            writeSettings();
        }
        // end of readSettings
    }

    // verifica codul personal si inregistreaza aplicatia
    void register() {
        // The expected personal code is a shift combination of pubKey. For pubKey 1024 it is 64 -
        // 16 + 4 = 52, and the entered text must equal "52" exactly.
        int keyPrvCalc = (pubKey >> 4) - (pubKey >> 6) + (pubKey >> 8);
        // On a match the registered flag is saved at once and the main form is rebuilt, so Unlock
        // disappears before the thank-you alert shows.
        if (Integer.toString(keyPrvCalc).compareTo(txtKeyPrv.getString()) == 0) { //daca keyPrvCalc == txtKeyPrv atunci compareTo = 0
            isRegistered = 1;
            writeSettings();
            showForm(1);
            showAlert(MSG_REG_OK);
        } else {
            showAlert(MSG_REG_NOT_OK);
        }
    }

    /**
     * Spends one trial use per call and returns true once none are left, after switching to the
     * registration form. Registered copies skip the count entirely.
     */
    private boolean trialOver() {
        if (isRegistered == 1) {
            return false;
        }
        if (leftUses == -1) {
            leftUses = TRIAL_NUMBER_OF_USES;
        }
        // With the default of 5, calls one to five bring leftUses from 5 to 0, and the sixth call
        // lands here. The decrement is only in memory until writeSettings runs on exit.
        if (leftUses == 0) {
            showForm(3);
            trialOver = true;
            showAlert(MSG_TRIAL_OVER);
            return true;
        }
        leftUses--;
        return false;
    }

    /*  ---------------------------------------  Evenimentele  ---------------------------------------  */
    /* apelata la pornirea aplicatiei */
    public void startApp() {
        // Settings are read only once, but trialOver below runs on every startApp call, so each
        // resume also spends a use.
        if (!applicationStarted) {  //testeaza daca aplicatia s-a inceput inainte
            readSettings();                   //obtine din baza de date
            applicationStarted = true;
        }
        // The display must be fetched before createObjects and showForm, which both use it.
        myDisplay = Display.getDisplay(this); //ne referim mereu la obiectul midlet
        createObjects();
        System.gc();
        // When the trial is over, trialOver has already shown the registration form, so the main
        // form is shown only otherwise.
        if (!trialOver()) {
            showForm(1);
        }
    }//end startApp

    public void pauseApp() {
    }//end pauseApp

    /**
     * Stops any running timer and saves settings, which persists the leftUses decrement made at
     * startup.
     */
    public void exitApp() {
        VibOff(); // in caz ca e pornit vibratorul
        writeSettings();
        destroyApp(true);
        notifyDestroyed();
    }//end exitApp

    public void destroyApp(boolean unconditional) {
    }//end destroyApp()

    private void VibOn() {
        // oprim orice vib avem
        VibOff();
        // rulam in continuu
        if (totalTime >= TRIAL_VIB_NO && isRegistered != 1) {
            showAlert(MSG_SUGGEST_REG);// daca nu e inregistrat
        } else {
            myTask = new myTimerTask(this, myDisplay, vibLength);
            // Any earlier timer was cancelled by VibOff above. The period is vibLength - 1 ms, so
            // each new vibration starts just before the previous one ends, giving continuous
            // vibration.
            myTimer = new Timer();
            // repeat interval is (interval -1) ms
            myTimer.scheduleAtFixedRate(myTask, 0, (vibLength - 1));
        }
    }

    // increase counter of total vibrations, called by myTimerTask
    public void increaseTime() {
        // Runs on the Timer thread once per tick and updates the on-screen counter.
        totalTime++;
        totalTimeS.setText(String.valueOf(totalTime));
        // After the seventh tick an unregistered copy stops its timer and shows the purchase
        // message.
        if (totalTime >= TRIAL_VIB_NO && isRegistered != 1) {
            VibOff();
            showAlert(MSG_SUGGEST_REG);
        }
    }

    /**
     * Cancelling the Timer ends all its pending runs; a cancelled Timer cannot be reused, so VibOn
     * and PulseVibOn always create a new one.
     */
    private void VibOff() {
        if (myTimer != null) {
            myTimer.cancel();
        }
        // A zero duration turns off any backlight flashing a task started.
        myDisplay.flashBacklight(0);
    }
    // rulam intermitent

    private void PulseVibOn() {
        // oprim orice vibrator 
        VibOff();
        if (totalTime >= TRIAL_VIB_NO && isRegistered != 1) {
            showAlert(MSG_SUGGEST_REG);// daca nu e inregistrat
        } else {
            myTask = new myTimerTask(this, myDisplay, vibLength);
            // The period is twice vibLength, so with 1000 ms the device vibrates for one second,
            // then rests for one second.
            myTimer = new Timer();
            // repeat interval is twice the vibration length
            myTimer.scheduleAtFixedRate(myTask, 0, 2 * vibLength);
        }
    }

    /* ---------------------------  Progetarea evenimentelor-comenzilor executate --------------------------- */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == cmdExit) {// Exit
            // Exit from the registration form returns to the main form, except when the trial is
            // over or the main form is already showing, where it quits.
            if (activeForm != 1 && !trialOver) {
                // merge la form-ul de baza
                showForm(1);
            } else {
                exitApp();
            }
            return;
        }
        if (cmd == cmdVibOn) {// Start Vibrator continuu
            VibOn();
            return;
        }
        if (cmd == cmdVibOff) {// Stop Vibrator ul
            VibOff();
            return;
        }
        if (cmd == cmdPulseVibOn) {// Start Vibrator inermitent
            PulseVibOn();
            return;
        }
        if (cmd == cmdUnlock) {
            showForm(3);
            return;
        }
        if (cmd == cmdApply) { //datele despre inregistrare
            register();
            return;
        }
        if (cmd == cmdReset) {
            txtKeyPrv.setString("");
            return;
        }
        if (cmd == cmdFlashDisp) {
            shouldFlashDisplay = !shouldFlashDisplay;
            // A Command's label cannot be changed, so the toggle swaps in a new command with the
            // matching label at the same priority.
            fMain.removeCommand(cmdFlashDisp);
            cmdFlashDisp = null;
            if (shouldFlashDisplay) {
                cmdFlashDisp = new Command(LABEL_FlashDisplayON, Command.OK, 5);
            } else {
                cmdFlashDisp = new Command(LABEL_FlashDisplayOFF, Command.OK, 5);
            }
            fMain.addCommand(cmdFlashDisp);
        }
    }//END commandAction
    /* ---------------------------------------- TIMER SYNC ---------------------------------------- */

    static class myTimerTask extends TimerTask {

        Display display;
        IQVibrationEnglish caller;
        int vibLength;

        public myTimerTask(IQVibrationEnglish caller, Display display, int vibLength) {
            this.display = display;
            this.caller = caller;
            this.vibLength = vibLength;
        }

        /**
         * Called once per timer period: it vibrates for vibLength ms, flashes the backlight if the
         * caller asks for it, then reports the tick.
         */
        public void run() {

            display.vibrate(vibLength);
            // flash if apropriate
            if (caller.shouldFlashDisplay) {
                // flash or turn on 
                display.flashBacklight(100);
            }
            // The callback may cancel this task's own timer when the trial limit is reached; no
            // further runs follow that.
            caller.increaseTime();
        }
    }
}
