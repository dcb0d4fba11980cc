package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen. Keys 1 to 9 are a 3x3 grid with one cell lit at a time: its key pressed
 * before its time runs out scores, a wrong key or the time running out costs a life.
 */
public class BSCanvas extends FullCanvas implements Runnable {

    // Events handed to the listener; BSMenu compares them by identity
    public static final Command GAME_ENDED = new Command("", Command.SCREEN, 1), LEVEL_ENDED = new Command("", Command.SCREEN, 1), DEMO_ENDED = new Command("", Command.SCREEN, 1), DISPLAY_MENU = new Command("", Command.SCREEN, 1), DISPLAY_CANVAS = new Command("", Command.SCREEN, 1);
    /**
     * TICK is the clock's step in milliseconds, and timeLeft counts these steps.
     */
    public final static int LIVES = 3, HITS_PER_LEVEL = 5, DEMO_LEVELS = 2, TICK = 100;

    private static boolean sound; // static, as playSound is

    byte[] langFonts; // font codes of the canvas's texts
    String[] langTexts; // the canvas's texts: score, level, lives

    private CommandListener listener;
    private boolean vibrate, demo, paused, playing;
    int difficulty, level, score, lives, hits;
    int cell, timeLeft; // the lit cell, 0 to 8; the ticks it stays lit
    private volatile Thread clock; // ticks while the canvas is shown
    private final Random random = new Random();

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    // a code packs MIDP's face, style and size constants, which do not overlap
    public Font getFont(int code) {
        // For example, code 0x41 gives FACE_PROPORTIONAL, STYLE_BOLD and SIZE_MEDIUM, as
        // SIZE_MEDIUM is 0.
        return Font.getFont(code & 0x60, code & 0x07, code & 0x18);
    }

    public static void playSound(Sound clip) {
        if (sound) {
            clip.play(1);
        }
    }

    public boolean getSound() {
        return sound;
    }

    public void setSound(boolean on) {
        sound = on;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean on) {
        vibrate = on;
    }

    public void setDemo(boolean on) {
        demo = on;
    }

    public void setPaused(boolean on) {
        paused = on;
    }

    public int getScore() {
        return score;
    }

    public void setLights(boolean on) {
        DeviceControl.setLights(0, on ? 100 : 0);
    }

    // a new game at this difficulty from level 1
    public synchronized void startGame(int difficulty, Gauge gauge) {
        this.difficulty = difficulty;
        level = 0;
        score = 0;
        lives = LIVES;
        nextLevel(gauge);
    }

    /**
     * Synchronized: while a thread holds the canvas's lock, the next level cannot start.
     */
    public synchronized void nextLevel(Gauge gauge) {
        level++;
        hits = 0;
        newCell();
        playing = true;
        gauge.setValue(gauge.getMaxValue());
        listener.commandAction(DISPLAY_CANVAS, this);
    }

    /**
     * Sixteen bytes: byte difficulty, int level, int score, byte lives, hits and cell, then int
     * timeLeft. loadGame reads them back in this order.
     */
    public synchronized byte[] saveGame(Gauge gauge) {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buff);
        try {
            out.writeByte(difficulty);
            out.writeInt(level);
            out.writeInt(score);
            out.writeByte(lives);
            out.writeByte(hits);
            out.writeByte(cell);
            out.writeInt(timeLeft);
            out.close();
        } catch (IOException e) {
            return null; // BSMenu's writeRecord fails on it and shows the save error
        }
        gauge.setValue(gauge.getMaxValue());
        return buff.toByteArray();
    }

    // null or short data throws, and the caller drops the save
    public synchronized void loadGame(byte[] data, Gauge gauge) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        difficulty = in.readByte();
        level = in.readInt();
        score = in.readInt();
        lives = in.readByte();
        hits = in.readByte();
        cell = in.readByte();
        timeLeft = in.readInt();
        in.close();
        playing = true;
        gauge.setValue(gauge.getMaxValue());
    }

    private void newCell() {
        cell = random.nextInt(9);
        // Never under 5 ticks, half a second. Difficulty 0 at level 1 gives 27 ticks, and
        // difficulty 2 at level 5 gives 30 - 10 - 15 = 5.
        timeLeft = Math.max(5, 30 - 5 * difficulty - 3 * level);
    }

    private void hit() {
        // Level 2 at difficulty 1 scores 10 * 2 * 2 = 40 a hit.
        score += 10 * level * (difficulty + 1);
        if (++hits < HITS_PER_LEVEL) {
            newCell();
        } else {
            playing = false;
            // In the demo, finishing level DEMO_LEVELS ends the demo instead of leading to the
            // next level.
            listener.commandAction(demo && level >= DEMO_LEVELS ? DEMO_ENDED : LEVEL_ENDED, this);
        }
    }

    private void miss() {
        if (vibrate) {
            DeviceControl.startVibra(50, 200);
        }
        if (--lives > 0) {
            newCell();
        } else {
            playing = false;
            listener.commandAction(GAME_ENDED, this);
        }
    }

    protected synchronized void keyPressed(int key) {
        if (key == KEY_SOFTKEY1 || key == KEY_SOFTKEY2) {
            listener.commandAction(DISPLAY_MENU, this);
        } else if (playing && !paused && key >= KEY_NUM1 && key <= KEY_NUM9) {
            // MIDP's KEY_NUM1 to KEY_NUM9 are consecutive, so key 1 is cell 0 at the top left and
            // key 9 is cell 8.
            if (key - KEY_NUM1 == cell) {
                hit();
            } else {
                miss();
            }
            repaint();
        }
    }

    protected void showNotify() {
        // A new thread for each show. One left from an earlier show sees clock no longer pointing
        // at it and stops.
        clock = new Thread(this);
        clock.start();
    }

    protected void hideNotify() {
        clock = null;
    }

    // the clock: counts the lit cell's time down while shown, playing and not paused
    public void run() {
        Thread thisClock = Thread.currentThread();
        while (clock == thisClock) {
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException ignored) {
            }
            synchronized (this) {
                // clock is checked again under the lock, since the canvas may have been hidden
                // during the sleep.
                if (clock == thisClock && playing && !paused && --timeLeft <= 0) {
                    miss();
                    repaint();
                }
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int[] values = {score, level, lives};
        int y = 0;
        for (int i = 0; i < langTexts.length; i++) {
            g.setFont(getFont(langFonts[i]));
            g.drawString(langTexts[i] + values[i], 0, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();
        }
        // Square cells under the texts. On a 176x208 screen with 45 pixels of text, min(176, 163)
        // / 3 gives 54-pixel cells, 7 pixels from the left.
        int size = Math.min(getWidth(), getHeight() - y) / 3;
        int left = (getWidth() - 3 * size) / 2;
        for (int i = 0; i < 9; i++) {
            int x = left + i % 3 * size, top = y + i / 3 * size;
            if (playing && i == cell) {
                g.setColor(0xFF0000);
                g.fillRect(x + 2, top + 2, size - 4, size - 4);
                g.setColor(0);
            }
            g.drawRect(x + 2, top + 2, size - 4, size - 4);
        }
    }
}
