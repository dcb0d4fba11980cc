package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BSMenu extends MIDlet implements CommandListener {

    // Command indices
    public final static int PLAY = 0, CONTINUE = 1, DIFFICULTY = 2, SOUND_ON = 3, SOUND_OFF = 4, VIBRATE_ON = 5, VIBRATE_OFF = 6, TOP_SCORE = 7, INSTRUCTIONS = 8, CREDITS = 9, QUIT_GAME = 10;
    public final static int NEW_GAME = 0, NEXT_LEVEL = 1, SAVE_GAME = 2, LOAD_GAME = 3;
    public final static int QUIT_SAVE = 20;

    protected Command[] commands;
    protected Command ok, cancel, next, quit;

    // Menu forms and lists
    protected Form mainMenu;
    protected List canvasMenu, difficultyList;

    protected Display display; // the display
    protected BSCanvas canvas; // the canvas
    protected int topScore, difficulty; // the top score; the difficulty
    protected Displayable previous; // displayable to go back to if user presses cancel
    protected Sound topScoreSound; // topscore sound clip
    private Form infoForm;
    private Item[][] instructionItems; // the items of each instructions page
    private String creditsText, demoText; // text for different dialogs
    private String[] difficulties; // difficulty options
    private int instructionIndex, shownInstructionIndex; // the index of the instructions screen and the index of the screen that is being shown

    protected final String[] words = new String[38]; // localized strings read from the language file
    protected int topScoreFont, pressKeyFont;

    protected BSMenu(BSCanvas canvas, boolean sound, boolean vibrate, int[] colors) {
        display = Display.getDisplay(this);
        this.canvas = canvas;
        this.canvas.setCommandListener(this);

        int days = 0;
        String arbString = "";
        String[] instructionPages = null;
        try {
            // The reads must follow the exact layout of the "/lang" resource: a skipped byte, 38
            // strings, two font codes, trial days, trial text, the difficulty names, credits, demo
            // text, instruction pages, then byte/string pairs for the canvas. Any read that fails
            // ends loading, and every later field keeps its default.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            inputStream.readByte(); // not used here
            for (int i = 0; i < words.length; i++) {
                words[i] = inputStream.readUTF();
            }
            // topScoreFont and pressKeyFont are used in drawing the top score screen
            topScoreFont = inputStream.readByte();
            pressKeyFont = inputStream.readByte();
            days = inputStream.readUnsignedByte();
            arbString = inputStream.readUTF();
            difficulties = new String[inputStream.readUnsignedByte()];
            for (int i = 0; i < difficulties.length; i++) {
                difficulties[i] = inputStream.readUTF();
            }
            creditsText = inputStream.readUTF();
            demoText = inputStream.readUTF();
            instructionPages = new String[inputStream.readUnsignedByte()];
            for (int i = 0; i < instructionPages.length; i++) {
                instructionPages[i] = inputStream.readUTF();
            }
            canvas.langFonts = new byte[inputStream.readUnsignedByte()];
            canvas.langTexts = new String[canvas.langFonts.length];
            for (int i = 0; i < canvas.langFonts.length; i++) {
                canvas.langFonts[i] = inputStream.readByte();
                canvas.langTexts[i] = inputStream.readUTF();
            }
            inputStream.close();
        } catch (Exception e) {
        }

        // Any non-empty demo text turns this build into a demo.
        if (!demoText.equals("")) {
            canvas.setDemo(true);
        }

        // The order of this array must match the index constants PLAY to QUIT_GAME, because every
        // lookup is commands[CONSTANT].
        commands = new Command[]{
            new Command(words[15], Command.BACK, 1), new Command(words[1], Command.SCREEN, 5), new Command(words[4], Command.SCREEN, 10), new Command(words[27], Command.SCREEN, 15), new Command(words[26], Command.SCREEN, 15), new Command(words[34], Command.SCREEN, 20), new Command(words[33], Command.SCREEN, 20), new Command(words[31], Command.SCREEN, 25), new Command(words[6], Command.SCREEN, 30), new Command(words[2], Command.SCREEN, 35), new Command(words[21], Command.SCREEN, 40)
        };
        ok = new Command(words[9], Command.BACK, 1);
        cancel = new Command(words[0], Command.BACK, 1);
        next = new Command(words[8], Command.BACK, 1);
        quit = new Command(words[19], Command.SCREEN, 2);

        // setup the main menu
        mainMenu = new Form(words[37]);
        try {
            mainMenu.append(new ImageItem(null, Image.createImage("/titlesm.png"), ImageItem.LAYOUT_CENTER, null));
        } catch (Exception ignored) {
        }
        // This adds both the ON and the OFF commands for sound and vibrate. The commandAction
        // calls further down remove one of each pair, so only the opposite of the current state
        // stays visible.
        for (int i = PLAY; i <= CREDITS; i++) {
            mainMenu.addCommand(commands[i]);
        }
        mainMenu.addCommand(commands[QUIT_GAME]);
        mainMenu.setCommandListener(this);

        // setup the in-game menu
        canvasMenu = new List(words[10], List.IMPLICIT, new String[]{words[12], commands[INSTRUCTIONS].getLabel(), commands[SOUND_OFF].getLabel(), commands[VIBRATE_OFF].getLabel(), words[QUIT_SAVE]}, null);
        canvasMenu.addCommand(cancel);
        canvasMenu.setCommandListener(this);

        // setup the top score sound clip
        byte[] soundArray = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 5, 96, 98, 10, 35, 4, -106, -126, -120, -80,
                0, 0};
        topScoreSound = new Sound(soundArray, 1);
        topScoreSound.init(soundArray, 1);

        // Trial protection: the first run stores the current time and the expiry time; later runs fail if the trial
        // has expired or the device clock has been set back before the last recorded run.
        int errorCode = 0; // default
        if (days > 0) {
            // The long literal makes the whole product a long. For example, 30 days gives
            // 2,592,000,000 ms, which would overflow an int.
            long millisecs = days * 1000l * 60l * 60l * 24l; // length of the trial in milliseconds
            boolean firstTime = false; // flag

            try {
                RecordStore dateStore = RecordStore.openRecordStore("Prot", true);
                if (dateStore.getNumRecords() == 0) {
                    firstTime = true;
                }

                long curTime = 0, // the current time
                        expireTime = 0; // the time the protection is set to expire by

                // get the current date/time stamp
                Calendar cal = Calendar.getInstance();
                curTime = cal.getTime().getTime();

                if (firstTime) {
                    expireTime = curTime + millisecs;
                    // An empty placeholder makes record id 1 exist, so the setRecord call below
                    // can fill it with the two timestamps.
                    dateStore.addRecord(null, 0, 0);
                } else {
                    DataInputStream datInp = new DataInputStream(new ByteArrayInputStream(dateStore.getRecord(1)));
                    long lastRunTime = (datInp.readLong());
                    expireTime = (datInp.readLong());

                    if (curTime > expireTime) {
                        errorCode = 1; // current time is after expiration time
                    }
                    // This check runs after the expiry check, so a clock that was set back wins
                    // over plain expiry.
                    if (lastRunTime > curTime) {
                        errorCode = 2; // last recorded run is after the current time, the clock was set back
                    }
                    datInp.close();
                }
                // The record is rewritten only for a valid run, so the last-run time moves forward
                // only then. Expired or set-back runs leave the stored record as it was.
                if (errorCode == 0) {
                    // update the record store
                    ByteArrayOutputStream buff = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buff);

                    out.writeLong(curTime);
                    out.writeLong(expireTime);

                    out.close();
                    dateStore.setRecord(1, buff.toByteArray(), 0, buff.toByteArray().length);
                    dateStore.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore any exceptions
            }

            // The replacement form has only a quit command, so the game cannot be reached.
            if (errorCode == 1) {
                mainMenu = new Form(words[5]);
                mainMenu.append(arbString);
                addMainMenuCommand(commands[QUIT_GAME]);
                mainMenu.setCommandListener(this);
            }

            if (errorCode == 2) {
                mainMenu = new Form(words[30]);
                mainMenu.append(words[13]);
                addMainMenuCommand(commands[QUIT_GAME]);
                mainMenu.setCommandListener(this);
            }
        }

        // there was no error code
        if (errorCode == 0) {
            // load options
            int soundCommand = SOUND_ON, vibrateCommand = VIBRATE_ON;
            try {
                // The layout is int top score, byte difficulty, boolean sound, boolean vibrate,
                // and it must match what destroyApp writes. If the store is missing or unreadable,
                // the defaults stay: score 0, difficulty 0, sound and vibrate on.
                DataInputStream inp = new DataInputStream(new ByteArrayInputStream(readRecord("Settings")));
                topScore = inp.readInt();
                difficulty = inp.readByte();
                if (!inp.readBoolean()) {
                    soundCommand = SOUND_OFF;
                }
                if (!inp.readBoolean()) {
                    vibrateCommand = VIBRATE_OFF;
                }
                inp.close();
            } catch (Exception ignored) {
            }

            if (difficulties.length == 0) {
                removeMainMenuCommand(commands[DIFFICULTY]);
            } else {
                difficultyList = new List(words[4], List.IMPLICIT, difficulties, null);
                difficultyList.addCommand(cancel);
                difficultyList.setCommandListener(this);
                // The stored difficulty must be a valid index into the loaded difficulty names.
                difficultyList.setSelectedIndex(difficulty, true);
            }

            if (!sound) {
                removeMainMenuCommand(commands[SOUND_ON]);
                removeMainMenuCommand(commands[SOUND_OFF]);
                removeInGameString(commands[SOUND_OFF].getLabel());
            } else {
                // A null displayable applies the stored setting and swaps the ON/OFF commands
                // without showing the info popup.
                commandAction(commands[soundCommand], null);
            }
            if (!vibrate) {
                removeMainMenuCommand(commands[VIBRATE_ON]);
                removeMainMenuCommand(commands[VIBRATE_OFF]);
                removeInGameString(commands[VIBRATE_OFF].getLabel());
            } else {
                commandAction(commands[vibrateCommand], null);
            }
            try { // see if there is a stored game to continue from
                // The store is opened only to test that it exists, not to create it. If it is
                // missing, the Continue command is hidden.
                RecordStore.openRecordStore("Save", false).closeRecordStore();
            } catch (Exception e) {
                removeMainMenuCommand(commands[CONTINUE]);
            }

            // setup attributes of instructions
            instructionItems = new Item[instructionPages.length][];
            for (int i = 0; i < instructionItems.length; i++) {
                instructionItems[i] = new Item[]{new StringItem(null, instructionPages[i])};
            }
        }

        // Frees the loading buffers before the splash images are decoded.
        System.gc();

        Image[] splashImages = new Image[2];
        try {
            splashImages[0] = Image.createImage("/bsg.png");
            splashImages[1] = Image.createImage("/title.png");
        } catch (Exception e) {
            try {
                splashImages[1] = Image.createImage("/titlesm.png");
            } catch (Exception ignored) {
                // no splash images, skip the splash screen
                colors = null;
            }
        }

        try {
            DeviceControl.startVibra(1, 1);
        } catch (Exception ignored) {
        }

        canvas.setLights(true);

        // show the splash screen if possible, otherwise go straight to the main menu
        if (colors == null) {
            display.setCurrent(mainMenu);
        } else {
            // Each splash frame stays on screen for 2500 ms before the next frame or the main menu
            // appears.
            display.setCurrent(new BSGeneral(splashImages, colors, 2500, mainMenu));
        }

        System.gc();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    }

    // destroy the app
    protected void destroyApp(boolean unconditional) {
        canvas.setLights(false);
        try {
            // save options
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(writer);
            // This field order must match the reads of "Settings" in the constructor.
            outputStream.writeInt(topScore);
            outputStream.writeByte(difficulty);
            outputStream.writeBoolean(canvas.getSound());
            outputStream.writeBoolean(canvas.getVibrate());
            // writeRecord deletes and recreates the store, so the settings are always the single
            // record with id 1.
            writeRecord("Settings", writer.toByteArray());
            outputStream.close();
        } catch (Exception ignored) {
        }

        notifyDestroyed();
    }

    // Read a record; a store that cannot be read is deleted.
    protected byte[] readRecord(String recordStoreName) {
        RecordStore recordStore = null;
        byte[] b = null;

        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            b = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ignored) {
                // no problem...there was a prior exception
            }
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ignored) {
            }
        }
        return b;
    }

    // Write records and return the success or failure of doing so
    protected boolean writeRecord(String recordStoreName, byte[] b) {
        RecordStore recordStore = null;

        try {
            // The store is deleted first, so the new data always lands in record 1. That is the id
            // readRecord reads.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception ignored) {
        }

        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordStore.addRecord(b, 0, b.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            try {
                // After a failed write the store is removed, so no partial record is ever read
                // back as valid.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }

    // swaps a command for another in the main menu and the in-game menu
    private void addRemCmd(int addIndex, int removeIndex) {
        removeMainMenuCommand(commands[removeIndex]);
        addMainMenuCommand(commands[addIndex]);
        int index = inGameStringIndex(commands[removeIndex].getLabel());
        removeInGameString(commands[removeIndex].getLabel());
        insertInGameString(commands[addIndex].getLabel(), index);
    }

    private void setUpInstructions() {
        // This step covers a re-display of the same page. An Item can belong to only one Form at a
        // time, so the old form must release the page items before the new form takes them.
        if (infoForm != null && instructionIndex == shownInstructionIndex) {
            while (infoForm.size() > 0) {
                infoForm.delete(0);
            }
        }

        // The page items come from instructionItems, so instructionIndex must be below its length.
        Form form = new Form(words[6], instructionItems[instructionIndex]);
        form.addCommand(quit);
        // Only the last page has no Next command, which keeps instructionIndex inside
        // instructionItems.
        if (instructionIndex < instructionItems.length - 1) {
            form.addCommand(next);
        }
        form.setCommandListener(this);

        display.setCurrent(form);

        // The previous page's form is emptied so its items are free to be shown again later.
        if (infoForm != null) {
            while (infoForm.size() > 0) {
                infoForm.delete(0);
            }
        }
        infoForm = form;

        shownInstructionIndex = instructionIndex;
    }

    /**
     * Each check compares command identity, so at most one branch matches one command. The
     * branches are independent ifs and do not return early, apart from the label loop.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Play button was pressed
        if (command == commands[PLAY]) {
            new BSGeneral(words[7], NEW_GAME);
        }
        // Continue button was pressed
        if (command == commands[CONTINUE]) {
            new BSGeneral(words[7], LOAD_GAME);
        }
        // Difficulty button was pressed
        if (command == commands[DIFFICULTY]) {
            previous = display.getCurrent();
            display.setCurrent(difficultyList);
        }
        // Sound On button was pressed
        if (command == commands[SOUND_ON]) {
            canvas.setSound(true);
            addRemCmd(SOUND_OFF, SOUND_ON);
            if (displayable != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[25])});
            }
        }
        // Sound Off button
        if (command == commands[SOUND_OFF]) {
            canvas.setSound(false);
            addRemCmd(SOUND_ON, SOUND_OFF);
            if (displayable != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[24])});
            }
        }
        // Vibrate On button
        if (command == commands[VIBRATE_ON]) {
            canvas.setVibrate(true);
            addRemCmd(VIBRATE_OFF, VIBRATE_ON);
            if (displayable != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[36])});
            }
        }
        // Vibrate Off button
        if (command == commands[VIBRATE_OFF]) {
            canvas.setVibrate(false);
            addRemCmd(VIBRATE_ON, VIBRATE_OFF);
            if (displayable != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[35])});
            }
        }
        // Top score button
        if (command == commands[TOP_SCORE]) {
            display.setCurrent(new BSGeneral());
        }
        // Instructions button
        if (command == commands[INSTRUCTIONS]) {
            // Quit on the instructions screen returns to this screen.
            previous = display.getCurrent();
            instructionIndex = 0;
            setUpInstructions();
        }
        // Credits button
        if (command == commands[CREDITS]) {
            showInfo(words[2], new Item[]{new StringItem(null, creditsText)});
        }
        // Quit Game button
        if (command == commands[QUIT_GAME]) {
            destroyApp(false);
        }
        // The game ended; show the top score screen if a new top score was reached
        if (command == BSCanvas.GAME_ENDED) {
            try {
                // A finished game can no longer be continued, so its save and the Continue command
                // go away.
                RecordStore.deleteRecordStore("Save");
                removeMainMenuCommand(commands[CONTINUE]);
            } catch (Exception ignored) {
            }
            // The top score only changes here. It is saved to the store later, by destroyApp.
            if (canvas.getScore() > topScore) {
                topScore = canvas.getScore();
                display.setCurrent(new BSGeneral());
                BSCanvas.playSound(topScoreSound);
            } else {
                display.setCurrent(mainMenu);
            }
        }
        // This is the demo version and the demo is over
        if (command == BSCanvas.DEMO_ENDED) {
            showInfo(words[3], new Item[]{new StringItem(null, demoText)});
            // Set after showInfo, because showInfo would set previous to the finished canvas; OK
            // then leads to the main menu.
            previous = mainMenu;
        }
        // Show the in-game menu
        if (command == BSCanvas.DISPLAY_MENU) {
            display.setCurrent(canvasMenu);
        }
        // Pop-up is no longer displayed, display the canvas again
        if (command == BSCanvas.DISPLAY_CANVAS) {
            display.setCurrent(canvas);
        }
        // Level(s) have been completed and moving on to the next level
        if (command == BSCanvas.LEVEL_ENDED) {
            new BSGeneral(words[7], NEXT_LEVEL);
        }
        // Cancel or ok buttons were pressed, or instructions quit button was pressed
        if (command == ok || command == cancel || command == quit) {
            // From the in-game menu, cancel goes back to the game. From every other screen it goes
            // back to the remembered previous screen.
            if (display.getCurrent() == canvasMenu) {
                display.setCurrent(canvas);
            } else {
                display.setCurrent(previous);
            }
        }
        if (command == next) {
            instructionIndex++;
            setUpInstructions();
        }
        if (command == List.SELECT_COMMAND) {
            // for all except the difficulty screen
            if (displayable != difficultyList) {
                // if the player has selected the pause button
                if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(words[12])) {
                    // pause
                    canvas.setPaused(true);
                    // return to the game screen
                    display.setCurrent(canvas);
                    // The index is taken before the insert, so the Resume label takes Pause's
                    // place. Pause is then removed from the list.
                    int index = inGameStringIndex(words[12]);
                    insertInGameString(words[22], index);
                    removeInGameString(words[12]);
                } // if the player has selected the resume button
                else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(words[22])) {
                    // un-pause
                    canvas.setPaused(false);
                    // return to the game screen
                    display.setCurrent(canvas);
                    int index = inGameStringIndex(words[22]);
                    insertInGameString(words[12], index);
                    removeInGameString(words[22]);
                }
                // if the button was for quitting, save and quit
                if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(words[QUIT_SAVE])) {
                    // save the game
                    new BSGeneral(words[23], SAVE_GAME);
                    // This is the label of the QUIT_GAME command. Selecting it and calling again
                    // makes the label loop below run commands[QUIT_GAME], which ends the app.
                    int index = inGameStringIndex(words[21]); // get the index of the quit button
                    if (index != -1) { // if the index exists
                        canvasMenu.setSelectedIndex(index, true); // have the canvas menu show that it is selected
                        commandAction(List.SELECT_COMMAND, canvas); // use this command to quit like normal
                    }
                }
                // Find and execute the command associated with the
                // command button.
                for (int i = 0; i < commands.length; i++) {
                    // A match here means the list entry was built from that command's label.
                    if (canvasMenu.getString(canvasMenu.getSelectedIndex()) == commands[i].getLabel()) {
                        commandAction(commands[i], canvas);
                        return;
                    }
                }
            } else {
                // This index is the difficulty passed to startGame and saved on exit.
                difficulty = difficultyList.getSelectedIndex();
                display.setCurrent(mainMenu);
            }
        }
    }

    protected void setInstructionsItems(Item[][] items) {
        instructionItems = items;
    }

    // Displays a general information screen for the user
    protected void showInfo(String title, Item[] contents) {
        previous = display.getCurrent();
        Displayable infoScreen = new Form(title, contents);
        infoScreen.addCommand(ok);
        infoScreen.setCommandListener(this);
        display.setCurrent(infoScreen);
    }

    // adds a command to the main menu
    protected void addMainMenuCommand(Command command) {
        mainMenu.addCommand(command);
    }

    // removes a command from the main menu
    protected void removeMainMenuCommand(Command command) {
        mainMenu.removeCommand(command);
    }

    // gets the index of a string in the in-game menu
    protected int inGameStringIndex(String string) {
        for (int i = 0; i < canvasMenu.size(); i++) {
            if (canvasMenu.getString(i).equals(string)) {
                return i;
            }
        }
        return -1;
    }

    // inserts a string at a specified index into the in-game menu
    protected void insertInGameString(String string, int index) {
        if (index != -1) {
            canvasMenu.insert(index, string, null);
        }
    }

    // removes a string from the in-game menu
    protected void removeInGameString(String string) {
        int index = inGameStringIndex(string);
        if (index != -1) {
            canvasMenu.delete(index);
        }
    }

    /**
     * This screen has three modes. A type of 0 to 3 shows a progress gauge and runs that task. A
     * non-zero delay is the timed splash screen. Zero delay with type -1 is the top score screen,
     * which closes on any key.
     */
    protected class BSGeneral extends FullCanvas implements Runnable {

        private Image[] frames; // the images to be flashed
        private int[] colors; // the array of background colors
        private int delay = 0; // the amount of time each picture is shown for
        private int frame = 0; // the current frame being shown
        private int timed = -1; // the last frame whose timer was started
        private Displayable nextScreen; // the screen to be shown after this screen is up
        private Gauge gauge; // the progress bar shown while a task runs
        private int type = -1; // the mode that is selected

        public BSGeneral(String title, int type) {
            gauge = new Gauge(title, false, 100, 0);
            this.type = type;
            display.setCurrent(new Form(words[16], new Item[]{gauge}));
            // callSerially runs the task after the gauge form has been queued for display, so the
            // progress shows while the task runs.
            display.callSerially(this);
        }

        public BSGeneral(Image[] images, int[] colors, int delay, Displayable menu) {
            frames = images;
            this.colors = colors;
            this.delay = delay;
            nextScreen = menu;
        }

        public BSGeneral() {
            // The screen is drawn once into an off-screen image, and paint only copies that image.
            Image topScoreImage = Image.createImage(getWidth(), getHeight());
            Graphics g = topScoreImage.getGraphics();
            g.setGrayScale(255); // background
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setGrayScale(0); // text color
            g.setFont(canvas.getFont(topScoreFont));
            g.drawString(words[31], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            g.drawString(words[32], getWidth() / 2, g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(topScore), getWidth() / 2, g.getFont().getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
            g.setFont(canvas.getFont(pressKeyFont));
            g.drawString(words[17], getWidth() / 2, getHeight() - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(words[18], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            frames = new Image[]{topScoreImage};
            // The single frame and zero delay mean run() is never started, and keyPressed closes
            // the screen.
            colors = new int[]{0};
            nextScreen = mainMenu;
        }

        public void run() {
            if (type == -1) {
                try {
                    Thread.sleep(delay); // show the current frame for the delay
                } catch (InterruptedException ignored) {
                }
                // Reaching the last frame hands control to nextScreen. Each earlier frame
                // repaints, and that repaint starts the next timer.
                if (frame == frames.length - 1) { // check if this is the last image
                    display.setCurrent(nextScreen); // launch next screen if that is true
                } else {
                    frame++; // otherwise show the next image
                    repaint();
                }
            } else {
                switch (type) {
                    case NEW_GAME: {
                        canvas.startGame(difficulty, gauge);
                        break;
                    }
                    case NEXT_LEVEL: {
                        canvas.nextLevel(gauge);
                        break;
                    }
                    case SAVE_GAME: {
                        // The Continue command is only offered again after the save was written
                        // completely.
                        if (writeRecord("Save", canvas.saveGame(gauge))) {
                            addMainMenuCommand(commands[CONTINUE]);
                            display.setCurrent(mainMenu);
                        } else {
                            showInfo(words[14], new Item[]{new StringItem(null, words[29])});
                            previous = mainMenu;
                        }
                        break;
                    }
                    case LOAD_GAME: {
                        try {
                            // A null or corrupt save fails here. The save is then removed so
                            // Continue does not offer it again.
                            canvas.loadGame(readRecord("Save"), gauge);
                            display.setCurrent(canvas);
                        } catch (Exception e) {
                            try {
                                RecordStore.deleteRecordStore("Save");
                            } catch (Exception ignored) {
                            }
                            removeMainMenuCommand(commands[CONTINUE]);
                            showInfo(words[14], new Item[]{new StringItem(null, words[28])});
                            previous = mainMenu;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        public void keyPressed(int n) {
            // Splash frames ignore keys and move on only when their timer runs out.
            if (delay == 0) { // if it's the top score screen
                display.setCurrent(nextScreen); // go to main menu as soon as user presses any key
            }
        }

        public void paint(Graphics g) {
            // The first paint of each splash frame starts one timer thread, and that thread
            // advances to the next frame.
            if (delay != 0 && timed != frame) { // splash screen: start the timer for the next frame
                timed = frame;
                new Thread(this).start();
            }
            g.setColor(colors[frame]);
            g.fillRect(0, 0, getWidth(), getHeight() + 1);
            if (frames[frame] != null) { // a splash image that failed to load leaves its frame blank
                g.drawImage(frames[frame], getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }
}
