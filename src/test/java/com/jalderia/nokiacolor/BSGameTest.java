package com.jalderia.nokiacolor;

import static org.junit.Assert.*;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Drives BSGame in MicroEmulator's headless mode, as the phone's keys and menus would. */
public class BSGameTest {

    /**
     * A day in milliseconds, 86,400,000; the long literal keeps products such as 31 * DAY,
     * 2,678,400,000, from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Cleared before each test, so a contains check sees only the current test's output.
     */
    private static final ByteArrayOutputStream phone = new ByteArrayOutputStream(); // what the phone did

    /**
     * Static so the static helpers and the class setup can use it; each start() replaces it with
     * the newly started MIDlet.
     */
    private static BSGame game;

    /**
     * Lets a lambda write a record's fields while throwing IOException, which java.util.function
     * types do not allow.
     */
    private interface Data {
        void write(DataOutputStream out) throws IOException;
    }

    @BeforeClass
    public static void emulator() throws Exception {
        // The override sees every byte, since FilterOutputStream's array writes go through
        // write(int); autoflush pushes each printed line through at once.
        System.setOut(new PrintStream(new FilterOutputStream(System.out) {
            public void write(int b) throws IOException {
                phone.write(b);
                super.write(b);
            }
        }, true));
        // The options ask for the system class loader, in-memory record stores and the MIDlet
        // class to start.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", BSGame.class.getName()});
        game = (BSGame) MIDletBridge.getCurrentMIDlet();
        shows(game.mainMenu); // the splash of the emulator's own start runs out before the next start
        // Each test then starts its own instance through start().
        game.destroyApp(true);
    }

    @Before
    public void freshStores() {
        // Opening with false throws when a store does not exist, so a missing store is skipped;
        // the close leaves the store shut, since MIDP refuses to delete an open record store.
        for (String name : new String[]{"Settings", "Save", "Prot"}) {
            try {
                RecordStore.openRecordStore(name, false).closeRecordStore();
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException missing) {
            }
        }
        phone.reset();
    }

    @After
    public void quit() {
        game.canvas.setPaused(true); // its clock would go on after the quit
        game.destroyApp(true);
    }

    // starts BSGame anew the way the emulator does and waits for its main menu
    private void start() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The emulator made a new instance, so the field must be fetched again.
        game = (BSGame) MIDletBridge.getCurrentMIDlet();
        // The main menu follows the splash frames, which take at least five seconds.
        shows(game.mainMenu);
    }

    /**
     * Polls every 20 ms for up to 10 s and returns the first matching screen; a null current
     * screen counts as not yet shown, and on timeout the assertion names what was showing.
     */
    private static Displayable until(Predicate<Displayable> shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Displayable current = game.display.getCurrent();
        while (current == null || !shown.test(current)) {
            assertTrue("still showing " + current, System.currentTimeMillis() < end);
            Thread.sleep(20);
            current = game.display.getCurrent();
        }
        return current;
    }

    private static void shows(Displayable screen) throws InterruptedException {
        // Matches by identity, not by type or title.
        until(d -> d == screen);
    }

    private Form form(String title) throws InterruptedException {
        // Forms are told apart by title; calling equals on the expected title keeps an untitled
        // screen from throwing.
        return (Form) until(d -> d instanceof Form && title.equals(d.getTitle()));
    }

    private String text(Form form) {
        // The forms checked here carry their text as the first item.
        return ((StringItem) form.get(0)).getText();
    }

    private void menu(int command) {
        // The index is one of BSMenu's command constants, sent as if the main menu raised it.
        game.commandAction(game.commands[command], game.mainMenu);
    }

    private void choose(String entry) throws InterruptedException {
        shows(game.canvasMenu);
        // The entry is found by its text, because the in-game menu's labels change with pause,
        // sound and vibrate.
        game.canvasMenu.setSelectedIndex(game.inGameStringIndex(entry), true);
        game.commandAction(List.SELECT_COMMAND, game.canvasMenu);
    }

    private boolean offers(Displayable screen, Command command) throws Exception {
        // MIDP has no public way to list a screen's commands, so the emulator's getCommands is
        // called by reflection with access forced.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector<?>) commands.invoke(screen)).contains(command);
    }

    private boolean offers(int command) throws Exception {
        return offers(game.mainMenu, game.commands[command]);
    }

    private void play() throws Exception {
        menu(BSMenu.PLAY);
        shows(game.canvas);
    }

    private void press(boolean hit) {
        // A miss presses the next cell's key, wrapping with modulo 9: a lit cell 8 gives (8 + 1) %
        // 9 = 0, which is KEY_NUM1. MIDP's number key codes are consecutive, so adding the cell to
        // KEY_NUM1 gives its key.
        game.canvas.keyPressed(Canvas.KEY_NUM1 + (game.canvas.cell + (hit ? 0 : 1)) % 9);
    }

    private void finishLevel() throws InterruptedException {
        // The test thread may re-enter the canvas's synchronized keyPressed while the clock's tick
        // and the next level's synchronized nextLevel must wait, so no life is lost between
        // presses.
        synchronized (game.canvas) { // holds the next level back while the gauge shows
            // Starts from the hits already made, so a partly played level ends after exactly the
            // remaining presses.
            for (int i = game.canvas.hits; i < BSCanvas.HITS_PER_LEVEL; i++) {
                press(true);
            }
            form(game.words[16]);
        }
    }

    private static void store(String name, Data data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.write(new DataOutputStream(bytes));
        // Goes through the current game's writeRecord, which may be an instance already destroyed,
        // so a store can be seeded before start().
        game.writeRecord(name, bytes.toByteArray());
    }

    private static DataInputStream read(String name) {
        return new DataInputStream(new ByteArrayInputStream(game.readRecord(name)));
    }

    private static boolean exists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (RecordStoreException missing) {
            return false;
        }
    }

    /**
     * The field order here, an int, a byte and two booleans, is the order the quit test reads
     * back.
     */
    private static void settings(int topScore, int difficulty, boolean sound, boolean vibrate) throws Exception {
        store("Settings", out -> {
            out.writeInt(topScore);
            out.writeByte(difficulty);
            out.writeBoolean(sound);
            out.writeBoolean(vibrate);
        });
    }

    @Test
    public void startShowsTwoSplashFramesThenTheMainMenuWithTheLightsOn() throws Exception {
        long started = System.currentTimeMillis();
        start();
        // Both splash frames have shown before the main menu, which takes at least five seconds.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        assertTrue(game.mainMenu.get(0) instanceof ImageItem);
        assertTrue(phone.toString().contains("light 0 at level 100"));
    }

    @Test
    public void aMissingFirstSplashImageLeavesItsFrameBlank() throws Exception {
        File bsg = new File(BSGameTest.class.getResource("/bsg.png").toURI());
        File hidden = new File(bsg.getPath() + ".hidden");
        // Moving the image aside on the test class path makes the MIDlet's load of it fail.
        assertTrue(bsg.renameTo(hidden));
        try {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } finally {
            // Runs even if the start throws, so later tests find the image again.
            assertTrue(hidden.renameTo(bsg));
        }
        game = (BSGame) MIDletBridge.getCurrentMIDlet();
        Displayable splash = until(d -> d instanceof BSMenu.BSGeneral);
        ((BSMenu.BSGeneral) splash).paint(Image.createImage(splash.getWidth(), splash.getHeight()).getGraphics());
        shows(game.mainMenu);
    }

    @Test
    public void everyTextComesFromTheLangFile() throws Exception {
        start();
        for (String word : game.words) {
            assertNotNull(word);
        }
        assertEquals("Nine Lights", game.mainMenu.getTitle());
        assertEquals("Hard", game.difficultyList.getString(2));
        assertArrayEquals(new String[]{"Score: ", "Level: ", "Lives: "}, game.canvas.langTexts);
    }

    @Test
    public void playShowsTheGaugeThenANewGame() throws Exception {
        start();
        // Holding the canvas's lock keeps nextLevel waiting, so the gauge form can be seen before
        // the game shows.
        synchronized (game.canvas) { // holds the game back while the gauge shows
            menu(BSMenu.PLAY);
            form(game.words[16]);
        }
        shows(game.canvas);
        assertEquals(1, game.canvas.level);
        assertEquals(BSCanvas.LIVES, game.canvas.lives);
        assertEquals(0, game.canvas.getScore());
    }

    @Test
    public void hitsScoreMissesCostLivesAndAFinishedLevelLeadsToTheNext() throws Exception {
        start();
        play();
        press(true);
        // No Settings record exists, so difficulty is 0 and one hit on level 1 scores 10 * 1 * (0
        // + 1) = 10.
        assertEquals(10, game.canvas.getScore());
        press(false);
        assertEquals(BSCanvas.LIVES - 1, game.canvas.lives);
        assertTrue(phone.toString().contains("vibrate at 50"));
        finishLevel();
        shows(game.canvas);
        assertEquals(2, game.canvas.level);
    }

    @Test
    public void gameOverDropsTheSaveAndANewTopScoreShowsItsScreenAndTune() throws Exception {
        // One byte is enough to make the main menu offer Continue; the loss must remove it.
        store("Save", out -> out.writeByte(0));
        start();
        assertTrue(offers(BSMenu.CONTINUE));
        play();
        press(true);
        // After one hit, three misses end the game with a score of 10, above the missing top
        // score.
        for (int i = 0; i < BSCanvas.LIVES; i++) {
            press(false);
        }
        until(d -> d instanceof BSMenu.BSGeneral);
        assertEquals(10, game.topScore);
        assertTrue(phone.toString().contains("Sound: play"));
        assertFalse(exists("Save"));
        assertFalse(offers(BSMenu.CONTINUE));
    }

    @Test
    public void gameOverBelowTheTopScoreGoesBackToTheMainMenu() throws Exception {
        // A top score of 1000 is out of reach of a game lost with no hits.
        settings(1000, 0, true, true);
        start();
        play();
        for (int i = 0; i < BSCanvas.LIVES; i++) {
            press(false);
        }
        shows(game.mainMenu);
        assertEquals(1000, game.topScore);
        assertFalse(phone.toString().contains("Sound: play"));
    }

    @Test
    public void inGameMenuOffersItsEntriesCancelsAndSavesAndLeaves() throws Exception {
        start();
        play();
        // Both soft keys open the in-game menu; this test tries one, then the other.
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY2);
        shows(game.canvasMenu);
        assertEquals(5, game.canvasMenu.size());
        assertEquals("Pause", game.canvasMenu.getString(0));
        game.commandAction(game.cancel, game.canvasMenu);
        shows(game.canvas);
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        choose("Save and leave");
        shows(game.mainMenu);
        assertTrue(exists("Save"));
        assertTrue(offers(BSMenu.CONTINUE));
    }

    @Test
    public void pauseStopsTheClockAndTheKeysAndResumeRestartsThem() throws Exception {
        start();
        play();
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        choose("Pause");
        shows(game.canvas);
        int timeLeft = game.canvas.timeLeft;
        // Five ticks pass while paused; the time and the lives must stay the same and the wrong
        // key must be ignored.
        Thread.sleep(5 * BSCanvas.TICK);
        press(false);
        assertEquals(timeLeft, game.canvas.timeLeft);
        assertEquals(BSCanvas.LIVES, game.canvas.lives);
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        choose("Resume");
        shows(game.canvas);
        assertEquals("Pause", game.canvasMenu.getString(0));
        // The clock is checked by polling the time left; the shown screen is ignored.
        until(d -> game.canvas.timeLeft < timeLeft);
    }

    @Test
    public void continueBringsTheSavedGameBack() throws Exception {
        start();
        play();
        press(true);
        press(false);
        // Saved after one hit and one miss, so the restored game must show score 10, two lives,
        // level 1 and the same lit cell.
        int cell = game.canvas.cell;
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        choose("Save and leave");
        shows(game.mainMenu);
        menu(BSMenu.QUIT_GAME);
        start();
        menu(BSMenu.CONTINUE);
        shows(game.canvas);
        assertEquals(10, game.canvas.getScore());
        assertEquals(BSCanvas.LIVES - 1, game.canvas.lives);
        assertEquals(1, game.canvas.level);
        assertEquals(cell, game.canvas.cell);
    }

    @Test
    public void aCorruptSaveShowsTheErrorAndIsDeleted() throws Exception {
        // A single byte is too short for the saved fields, so loading it fails.
        store("Save", out -> out.writeByte(1));
        start();
        menu(BSMenu.CONTINUE);
        Form error = form(game.words[14]);
        assertEquals(game.words[28], text(error));
        assertFalse(exists("Save"));
        assertFalse(offers(BSMenu.CONTINUE));
        game.commandAction(game.ok, error);
        shows(game.mainMenu);
    }

    @Test
    public void theChosenDifficultyIsPlayedAndKept() throws Exception {
        start();
        menu(BSMenu.DIFFICULTY);
        shows(game.difficultyList);
        game.difficultyList.setSelectedIndex(2, true);
        // Selecting in the list is what stores the difficulty; quitting must keep it for the next
        // start.
        game.commandAction(List.SELECT_COMMAND, game.difficultyList);
        shows(game.mainMenu);
        play();
        assertEquals(2, game.canvas.difficulty);
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        choose("Save and leave");
        shows(game.mainMenu);
        menu(BSMenu.QUIT_GAME);
        start();
        assertEquals(2, game.difficultyList.getSelectedIndex());
    }

    @Test
    public void soundAndVibrateOffFromTheMainMenuSwapBothMenusAndTakeEffect() throws Exception {
        start();
        menu(BSMenu.SOUND_OFF);
        Form message = form(game.words[11]);
        assertEquals("Sound is off", text(message));
        game.commandAction(game.ok, message);
        shows(game.mainMenu);
        menu(BSMenu.VIBRATE_OFF);
        game.commandAction(game.ok, form(game.words[11]));
        shows(game.mainMenu);
        assertTrue(offers(BSMenu.SOUND_ON) && offers(BSMenu.VIBRATE_ON));
        assertFalse(offers(BSMenu.SOUND_OFF) || offers(BSMenu.VIBRATE_OFF));
        assertEquals("Sound on", game.canvasMenu.getString(2));
        assertEquals("Vibrate on", game.canvasMenu.getString(3));
        play();
        // Score 10 still beats the empty top score, so the top score screen shows, yet no tune and
        // no vibration may be printed.
        press(true);
        for (int i = 0; i < BSCanvas.LIVES; i++) {
            press(false);
        }
        until(d -> d instanceof BSMenu.BSGeneral);
        assertFalse(phone.toString().contains("vibrate at 50"));
        assertFalse(phone.toString().contains("Sound: play"));
    }

    @Test
    public void quitSavesTheSettingsChangedInTheInGameMenuAndTheNextStartRestoresThem() throws Exception {
        // The top score of 77 and difficulty 1 must pass through a quit unchanged while sound and
        // vibrate are switched off.
        settings(77, 1, true, true);
        start();
        play();
        game.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        choose("Sound off");
        game.commandAction(game.ok, form(game.words[11]));
        choose("Vibrate off");
        game.commandAction(game.ok, form(game.words[11]));
        assertTrue(offers(BSMenu.SOUND_ON) && offers(BSMenu.VIBRATE_ON));
        choose("Save and leave");
        shows(game.mainMenu);
        menu(BSMenu.QUIT_GAME);
        // Quitting switches the lights off.
        assertTrue(phone.toString().contains("light 0 at level 0"));
        DataInputStream saved = read("Settings");
        assertEquals(77, saved.readInt());
        assertEquals(1, saved.readByte());
        assertFalse(saved.readBoolean());
        assertFalse(saved.readBoolean());
        start();
        assertEquals(77, game.topScore);
        assertEquals(1, game.difficultyList.getSelectedIndex());
        assertFalse(game.canvas.getSound() || game.canvas.getVibrate());
        assertTrue(offers(BSMenu.SOUND_ON) && offers(BSMenu.VIBRATE_ON));
        assertEquals("Sound on", game.canvasMenu.getString(2));
        assertEquals("Vibrate on", game.canvasMenu.getString(3));
    }

    @Test
    public void topScoreScreenReturnsOnAnyKey() throws Exception {
        settings(1234, 0, true, true);
        start();
        menu(BSMenu.TOP_SCORE);
        BSMenu.BSGeneral screen = (BSMenu.BSGeneral) until(d -> d instanceof BSMenu.BSGeneral);
        assertEquals(1234, game.topScore);
        // Key 5 is an arbitrary key; any key returns.
        screen.keyPressed(Canvas.KEY_NUM5);
        shows(game.mainMenu);
    }

    @Test
    public void instructionsShowOnePageAScreenUntilTheLast() throws Exception {
        start();
        menu(BSMenu.INSTRUCTIONS);
        Form page = form(game.words[6]);
        assertTrue(text(page).startsWith("Keys 1 to 9"));
        game.commandAction(game.next, page);
        // The second page has the same title, so it is told apart from the first by identity.
        Form last = (Form) until(d -> d != page && game.words[6].equals(d.getTitle()));
        assertTrue(text(last).startsWith("A wrong key"));
        assertFalse(offers(last, game.next));
        game.commandAction(game.quit, last);
        shows(game.mainMenu);
    }

    @Test
    public void creditsShowTheCreditsText() throws Exception {
        start();
        menu(BSMenu.CREDITS);
        Form credits = form(game.words[2]);
        assertTrue(text(credits).startsWith("Nine Lights"));
        game.commandAction(game.ok, credits);
        shows(game.mainMenu);
    }

    @Test
    public void theFirstRunRecordsTheTrial() throws Exception {
        long before = System.currentTimeMillis();
        start();
        DataInputStream trial = read("Prot");
        long lastRun = trial.readLong();
        assertTrue(lastRun >= before);
        // The record holds the last run, then the trial's end thirty days later.
        assertEquals(lastRun + 30 * DAY, trial.readLong());
        assertTrue(offers(BSMenu.PLAY));
    }

    @Test
    public void anExpiredTrialOrAClockSetBackLeaveOnlyQuit() throws Exception {
        long now = System.currentTimeMillis();
        store("Prot", out -> {
            // Last run 31 days ago with the trial ended yesterday: the trial is over.
            out.writeLong(now - 31 * DAY);
            out.writeLong(now - DAY);
        });
        start();
        assertEquals("Trial over", game.mainMenu.getTitle());
        assertTrue(offers(BSMenu.QUIT_GAME));
        assertFalse(offers(BSMenu.PLAY));
        menu(BSMenu.QUIT_GAME);
        // Called by hand to clear the stores before the second case.
        freshStores();
        store("Prot", out -> {
            // A last run recorded a day ahead of now means the clock was set back; the record's
            // last run must stay as it was.
            out.writeLong(now + DAY);
            out.writeLong(now + 29 * DAY);
        });
        start();
        assertEquals("Clock error", game.mainMenu.getTitle());
        assertFalse(offers(BSMenu.PLAY));
        assertEquals(now + DAY, read("Prot").readLong());
    }

    @Test
    public void theDemoEndsAfterItsLastLevel() throws Exception {
        start();
        play();
        // Level 1 ends normally; only the end of level 2, DEMO_LEVELS, ends the demo.
        finishLevel();
        shows(game.canvas);
        for (int i = 0; i < BSCanvas.HITS_PER_LEVEL; i++) {
            press(true);
        }
        Form over = form(game.words[3]);
        assertTrue(text(over).startsWith("This is the demo"));
        game.commandAction(game.ok, over);
        shows(game.mainMenu);
    }
}
