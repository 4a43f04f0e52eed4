/*
 * Runs a MIDP game canvas's shared services as static state: it reads packed resource files
 * through one shared DataInputStream, keeps a loading box animating while they load, plays sounds
 * from preloaded byte blocks, draws clipped frames, text and filled triangles, smooths frame
 * timing and queues key events. loadIndex must fill soundTypes, frameIndexTable and offsetTable
 * first, because the sound, string and block loaders take their counts, ranges and file offsets
 * from those tables. Every open goes through openResource, which closes the previous stream first,
 * so only one resource is read at a time. Options persist as one record in the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

  /**
   * Nearly all state lives in static fields; the single instance is used to inject keys and to
   * locate resources through its class.
   */
  public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixels;
    public static int imageWidth;
    public static int imageHeight;
    public static boolean hasAlpha;
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] spritem;
    public static boolean verseload = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] bufferB = new byte[9336];
    public static boolean inflateDone;
    public static int inflatePosition;
    public static byte[] bufferC = new byte[9336];
    public static Image[] fami = new Image[517];
    /**
     * One flag per sound group (three groups), set once that group's sound data is in dataBlocks.
     */
    public static boolean[] soundGroupLoaded;
    /**
     * Index of the sound last started by playTrack, or -1 when none; stopSound tests it to decide
     * whether there is a player to stop.
     */
    public static int currentSoundIndex;
    /**
     * Raw sound data, indexed by the slot that frameIndexTable[448 + sound] assigns to each sound.
     */
    public static byte[][] dataBlocks;
    /**
     * Registered on each media player; it ignores every event.
     */
    public static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object data)
        {
        }
    };
    public static Player musicPlayer;
    public static VolumeControl volumeControl;
    /**
     * Set true by initSound; loadSound, unloadSound and stopSound test it as the sign that sound
     * state has been set up.
     */
    public static boolean paused = false;
    /**
     * Font.getFont(face, style, size) with MIDP constants: proportional, bold, small size;
     * returned for style 0.
     */
    public static Font boldFont = Font.getFont(64, 1, 8);
    /**
     * Proportional, plain, medium size; returned for style 1.
     */
    public static Font smallFont = Font.getFont(64, 0, 0);
    /**
     * Proportional, bold, large size; returned for style 2.
     */
    public static Font boldFont2 = Font.getFont(64, 1, 16);
    /**
     * System face, plain, small size; returned for style 16.
     */
    public static Font smallFont2 = Font.getFont(0, 0, 8);
    /**
     * Used as the colour of text shadows and outlines in drawText.
     */
    public static int textOffset;
    /**
     * lastKey, activeSprite and currentGraphics cache the style, frame count and target of the
     * last setFont call.
     */
    public static int lastKey = -1;
    public static int activeSprite = -1;
    public static Graphics currentGraphics = null;
    /**
     * clipX, clipY, screenWidth and screenHeight hold the saved clip that applyClip restores and
     * intersectClip narrows; they start as the full 220 by 176 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 220;
    public static int screenHeight = 176;
    /**
     * Frame counter advanced by updateTimer; it also invalidates setFont's cache each frame.
     */
    public static int baseHeight;
    public static int frameTime;
    public static int gameTime;
    public static int deltaTime;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean braking;
    public static int cameraX5;
    public static int cameraY4;
    public static int itemCount;
    public static int averageFrameTime;
    /**
     * System time, truncated to int, taken by startTimer; every timer value is measured from it.
     */
    public static int pending;
    /**
     * Raw elapsed times of the last four frames, oldest first.
     */
    public static int[] frameTimes = new int[4];
    /**
     * 94 persistent setting bytes: byte 0 enables sound, byte 1 enables vibration, byte 2 is the
     * volume passed to setVolume.
     */
    public static byte[] options;
    public static byte[] soundTypes;
    public static short[] frameIndexTable;
    public static int[] offsetTable;
    public static byte musicTrack;
    public static boolean dirty2;
    public static int dataPosition;
    public static DataInputStream dataStream;
    public static String[] strings = new String[274];
    /**
     * dirtyIds and keyPressed form a queue of key events (shifted code, press or release) filled
     * up to pendingAction.
     */
    public static int[] dirtyIds = new int[20];
    public static boolean[] dirtyFlags = new boolean[110];
    public static boolean[] keyPressed = new boolean[20];
    public static int pendingAction = 0;
    public static boolean fadeActive2;
    public static Graphics graphics;
    public static boolean isRunning;
    public static boolean loading;
    public static boolean hidden;
    public static boolean effectsOn;
    public static GameScreen instance;
    public static int cameraX;
    /**
     * Notified on every key press so a thread waiting on it wakes.
     */
    public static Object inputLock = new Object();
    public static boolean autoKeyEnabled;
    public static boolean autoKeyDone;
    public static int animStepA;
    public static int animStepB;
    public static int animStep;
    public static int animFrame;

    /**
     * Draws a width by height window of frame, anchored at x,y, showing the frame shifted up-left
     * by offsetX,offsetY; offsetX 16 with width 16 shows the frame's second 16-pixel column.
     * Windows wholly off the fixed 220 by 176 screen are skipped before any clip change, and the
     * clip is reset to the saved one afterwards so callers keep theirs.
     */
    private static void drawSpriteAt(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY)
    {
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        if(left >= 220 || top >= 176 || left + width < 0 || top + height < 0) {
            return;
        }
        intersectClip(left, top, width, height);
        drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
        applyClip();
    }

    /**
     * Width and height are swapped for transform codes 1, 3, 6 and 7 before anchoring, so the
     * anchor applies to the image as drawn; drawImage then gets anchor 0 because the offset is
     * already applied.
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform)
    {
        int width = charWidth(frame);
        int height = getFrameHeight(frame);
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int index = findImageIndex(frame, transform);
        graphics.drawImage(fami[index], left, top, 0);
    }

    /**
     * Maps a 0–64 volume to the player's 0–100 level: 32 becomes 3200 >> 6 = 50, and the ×256 >> 8
     * step leaves 50; 64 gives 100 and larger values clamp at 100. Does nothing without a player.
     */
    private static void setVolume(int volume)
    {
        if(musicPlayer != null) {
            volume = (volume * 100) >> 6;
            volume = (volume * 256) >> 8;
            if(volume > 100) {
                volume = 100;
            } else
            if(volume < 0) {
                volume = 0;
            }
            volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    /**
     * Sets up sound state on first use: no player, nothing current, three unloaded groups and nine
     * empty data slots; paused is set last so later calls skip this.
     */
    private static void initSound()
    {
        musicPlayer = null;
        currentSoundIndex = -1;
        soundGroupLoaded = new boolean[3];
        dataBlocks = new byte[9][];
        for(int group = 0; group < 3; group++) {
            soundGroupLoaded[group] = false;
        }
        paused = true;
    }

    /**
     * Reads one sound group from resource "s" into dataBlocks, once. Group g holds
     * frameIndexTable[442+g] sounds starting at index frameIndexTable[445+g]; reading starts at
     * offsetTable[4+first] and each sound takes offsetTable[13+sound] bytes, so sounds lie back to
     * back. Types 1, 4 and 11 are kept and all others are skipped by size to stay aligned. On a
     * read error the group stays unmarked and can be retried.
     */
    private static void loadSound(int group)
    {
        if(!paused) {
            initSound();
        }
        if(soundGroupLoaded[group]) {
            return;
        }
        short first = frameIndexTable[445 + group];
        short count = frameIndexTable[442 + group];
        int offset = offsetTable[4 + first];
        openResource("s", offset);
        try {
               for(int sound = first; sound < first + count; sound++) {
                   // Keeps the timer and loading display moving between sounds.
                   tickResource(3, sound);
                   byte type = soundTypes[sound];
                   int size = offsetTable[13 + sound];
                   switch(type) {
                       case 5: // '\005'
                       case 6: // '\006'
                       case 7: // '\007'
                       case 8: // '\b'
                       case 9: // '\t'
                       case 10: // '\n'
                       default:
                           skipResourceBytes(size);
                           break;

                       case 1: // '\001'
                       case 4: // '\004'
                       case 11: // '\013'
                           int slot = frameIndexTable[448 + sound];
                           dataBlocks[slot] = new byte[size];
                           readFully(0, size, dataBlocks[slot]);
                           break;
                   }
               }
               soundGroupLoaded[group] = true;
        }
            catch(Exception ignored) {
        }
    }

    /**
     * Stops the group's sound if one is current, nulls the slots of its type 1 and 4 sounds and
     * marks it unloaded; does nothing before initSound has run.
     */
    private static void unloadSound(int group)
    {
        if(!paused) {
            return;
        }
        stopIfPlaying(group);
        if(soundGroupLoaded[group]) {
            short first = frameIndexTable[445 + group];
            short count = frameIndexTable[442 + group];
            for(int sound = first; sound < first + count; sound++) {
                switch(soundTypes[sound]) {
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    default:
                        break;

                    case 1: // '\001'
                    case 4: // '\004'
                        int slot = frameIndexTable[448 + sound];
                        dataBlocks[slot] = null;
                        break;
                }
            }
            soundGroupLoaded[group] = false;
        }
    }

    /**
     * Replaces the current player with one streaming dataBlocks[slot] as contentType. loops 1
     * keeps the default single play, 0 becomes -1 for endless looping, and other counts pass
     * through. Any failure leaves playback silent.
     */
    private static void playMedia(int slot, String contentType, int loops)
    {
        stopSound();
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(dataBlocks[slot]), contentType);
            musicPlayer.prefetch();
            musicPlayer.addPlayerListener(playerListener);
            setVolume(options[2]);
            if(loops != 1) {
                if(loops == 0) {
                    loops = -1;
                }
                musicPlayer.setLoopCount(loops);
            }
            musicPlayer.start();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * The tone player must be realized before its ToneControl can be fetched and given the
     * sequence in dataBlocks[slot].
     */
    private static void playTone(int slot)
    {
        stopSound();
        try {
            musicPlayer = Manager.createPlayer("device://tone");
            musicPlayer.realize();
            ToneControl tonecontrol = (ToneControl)musicPlayer.getControl("ToneControl");
            tonecontrol.setSequence(dataBlocks[slot]);
            setVolume(options[2]);
            musicPlayer.start();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Plays sound by index only when options[0] enables sound and the sound's type is non-zero:
     * type 1 as MIDI, 4 as AMR, 11 as a tone sequence, other types play nothing. Its group must be
     * loaded by loadSound, or there is no data to play.
     */
    private static void playTrack(int sound, int loops)
    {
        byte type = soundTypes[sound];
        if(options[0] == 0 || type == 0) {
            return;
        }
        stopSound();
        int slot = frameIndexTable[448 + sound];
        switch(type) {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            default:
                break;

            case 1: // '\001'
                playMedia(slot, "audio/midi", loops);
                break;

            case 4: // '\004'
                playMedia(slot, "audio/amr", loops);
                break;

            case 11: // '\013'
                playTone(slot);
                break;
        }
        // Set even if the player failed to start, so stopSound still treats the sound as current.
        currentSoundIndex = sound;
    }

    /**
     * Stops playback only when the current sound lies in [first, first + count); with first 3 and
     * count 2, sounds 3 and 4 qualify.
     */
    private static void stopIfPlaying(int group)
    {
        if(soundGroupLoaded[group]) {
            short first = frameIndexTable[445 + group];
            short count = frameIndexTable[442 + group];
            if(first <= currentSoundIndex && first + count > currentSoundIndex) {
                stopSound();
            }
        }
    }

    /**
     * Stop and close share one catch so a failing player is still dropped and the current index
     * cleared.
     */
    private static void stopSound()
    {
        if(currentSoundIndex != -1 && paused) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
            }
            catch(Exception ignored) {
            }
            musicPlayer = null;
            currentSoundIndex = -1;
        }
    }

    /**
     * Uses MIDP Graphics anchor bits: HCENTER (1) gives half the width, RIGHT (8) the full width,
     * anything else 0; width 31 with HCENTER gives 15.
     */
    private static int anchorOffsetX(int anchor, int width)
    {
        if((anchor & 1) != 0) {
            return width >> 1;
        } else {
            return (anchor & 8) == 0 ? 0 : width;
        }
    }

    /**
     * VCENTER (2) gives half the height, BOTTOM (0x20) the full height, anything else 0.
     */
    private static int anchorOffsetY(int anchor, int height)
    {
        if((anchor & 2) != 0) {
            return height >> 1;
        } else {
            return (anchor & 0x20) == 0 ? 0 : height;
        }
    }

    /**
     * The low 7 style bits choose the font. Bit 0x200 adds a shadow one pixel left and down, bit
     * 0x400 a four-direction outline, both in colour textOffset; these go first so the main text
     * lands on top, and the caller's colour is restored before it.
     */
    private static void drawText(int style, String text, int x, int y, int anchor)
    {
        setFont(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(textOffset);
        if((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int style, String text)
    {
        Font font = getFont(style);
        return font.stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 map to fonts; any other value returns null.
     */
    private static Font getFont(int style)
    {
        style &= 0x7f;
        switch(style) {
            case 2: // '\002'
                return boldFont2;

            case 0: // '\0'
                return boldFont;

            case 16: // '\020'
                return smallFont2;

            case 1: // '\001'
                return smallFont;
        }
        return null;
    }

    /**
     * Calls g.setFont only when target, style or frame differs from the last call; since
     * baseHeight changes each frame, the font is reapplied at least once per frame.
     */
    private static void setFont(Graphics g, int style)
    {
        style &= 0x7f;
        if(currentGraphics == g && activeSprite == baseHeight && lastKey == style) {
            return;
        } else {
            currentGraphics = g;
            activeSprite = baseHeight;
            lastKey = style;
            g.setFont(getFont(style));
            return;
        }
    }

    /**
     * Returns -1 for a style with no font.
     */
    private static int getFontHeight(int style)
    {
        style &= 0x7f;
        switch(style) {
            case 2: // '\002'
                return boldFont2.getHeight();

            case 0: // '\0'
                return boldFont.getHeight();

            case 16: // '\020'
                return smallFont2.getHeight();

            case 1: // '\001'
                return smallFont.getHeight();
        }
        return -1;
    }

    /**
     * Stores a new saved clip and applies it at once.
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        screenWidth = w;
        screenHeight = h;
        applyClip();
    }

    private static void applyClip()
    {
        graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    /**
     * Sets the live clip to the overlap of the rectangle and the saved clip without touching the
     * saved values, so applyClip undoes it; saved 0,0,220,176 and rectangle 200,10,40,20 give
     * 200,10,20,20.
     */
    private static void intersectClip(int x, int y, int w, int h) {
        int minX = clipX;
        int minY = clipY;
        int maxX = minX + screenWidth;
        int maxY = minY + screenHeight;

        int x1 = Math.max(x, minX);
        int y1 = Math.max(y, minY);
        int x2 = Math.min(x + w, maxX);
        int y2 = Math.min(y + h, maxY);

        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Fills from the smaller x up to but not including the larger; equal ends draw nothing.
     */
    private static void drawHLine(int x1, int y, int x2)
    {
        if(x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Scan-converts rows y1 to y3 - 1, so the bottom row is never drawn.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // Sort the corners by y so that y1 <= y2 <= y3
        if(y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if(y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if(y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Skips triangles wholly above row 0 or below row 176.
        if(y3 >= 0 && y1 <= 176) {
            int dy12 = y2 - y1;
            int dy13 = y3 - y1;
            int dy23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            // Edge slopes in 8.8 fixed point
            if(dy12 != 0) {
                slope12 = (x2 - x1 << 8) / dy12;
            }
            if(dy13 != 0) {
                slope13 = (x3 - x1 << 8) / dy13;
            }
            if(dy23 != 0) {
                slope23 = (x3 - x2 << 8) / dy23;
            }
            // Offsets accumulate 8.8 slopes and >> 8 takes whole pixels; for (0,0),(10,10),(0,20),
            // slope12 is 256 and slope13 0, so row 5 spans x 0 to 5.
            int offset12 = 0;
            int offset13 = 0;
            // Upper part between edges 1–2 and 1–3; a flat top (y1 == y2) skips it.
            for(int row = y1; row < y2; row++) {
                drawHLine(x1 + (offset12 >> 8), row, x1 + (offset13 >> 8));
                offset12 += slope12;
                offset13 += slope13;
            }
            int offset23 = 0;
            // Lower part between edge 2–3 and edge 1–3, whose offset carries on from the upper
            // loop.
            for(int row = y2; row < y3; row++) {
                drawHLine(x2 + (offset23 >> 8), row, x1 + (offset13 >> 8));
                offset23 += slope23;
                offset13 += slope13;
            }
        }
    }

    /**
     * Records the base time and clears the smoothing state so time starts near zero.
     */
    private static void startTimer()
    {
        pending = (int)System.currentTimeMillis();
        frameTime = 0;
        cameraX5 = 0;
        cameraY4 = 0;
        resetTimer();
    }

    /**
     * Clears counter, samples, game time and blink state while resyncing frameTime to real elapsed
     * time, so the next update uses no stale samples.
     */
    private static void resetTimer()
    {
        baseHeight = 0;
        itemCount = 0;
        deltaTime = 0;
        gameTime = 0;
        braking = false;
        frameTime = (int)System.currentTimeMillis() - pending;
        for(int sample = 0; sample < 4; sample++) {
            frameTimes[sample] = 0;
        }
        blinkState = true;
        lastBlinkTime = 0;
    }

    /**
     * Called once per frame. The last four raw times give an average frame length; frameTime is
     * predicted forward by it, then pulled a quarter of the way to the raw time. Example: smoothed
     * 100, samples 40, 73, 106, 140 give average 33, prediction 133, plus (140 - 133) >> 2 = 1, so
     * frameTime 134 and deltaTime 34.
     */
    private static void updateTimer()
    {
        baseHeight++;
        cameraY4 = frameTime;
        cameraX5 = (int)System.currentTimeMillis() - pending;
        // Raw time minus the previous smoothed time, used to spot clock leaps.
        int jump = cameraX5 - cameraY4;
        for(int sample = 0; sample < 3; sample++) {
            frameTimes[sample] = frameTimes[sample + 1];
        }
        frameTimes[3] = cameraX5;
        if(itemCount < 4) {
            itemCount++;
        }
        if(itemCount > 1) {
            // With n samples the oldest valid one sits at index 4 - n, spanning n - 1 intervals.
            averageFrameTime = (cameraX5 - frameTimes[4 - itemCount]) / (itemCount - 1);
        } else {
            averageFrameTime = 0;
        }
        deltaTime = frameTime;
        frameTime += averageFrameTime;
        // Parsed as (cameraX5 - frameTime) >> 2, since shift binds looser than subtraction.
        frameTime += cameraX5 - frameTime >> 2;
        deltaTime = frameTime - deltaTime;
        // A clock jump of more than a second counts as a short frame
        if(jump < -1000 || jump > 1000) {
            deltaTime = 10;
        }
        // The smoothed clock can step back, but game time never does.
        if(deltaTime < 0) {
            deltaTime = 0;
        }
        if(isRunning && !braking) {
            gameTime += deltaTime;
        }
        // Toggles blinkState roughly every 300 ms of smoothed time.
        if(frameTime - lastBlinkTime > 300) {
            blinkState = !blinkState;
            lastBlinkTime = frameTime;
        }
    }

    /**
     * Falls back to defaults when the record is missing or not 94 bytes. The stored byte 2 moves
     * into musicTrack and byte 2 is zeroed, so setVolume starts from 0.
     */
    private static void loadOptions()
    {
        options = readRecord("ropt");
        if(options == null || options.length != 94) {
            options = new byte[94];
            for(int index = 0; index < 94; index++) {
                options[index] = 0;
            }
            // Sound on, vibration on, volume 0
            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }
        musicTrack = options[2];
        options[2] = 0;
    }

    private static void saveOptions()
    {
        writeRecord("ropt", options);
    }

    /**
     * Reads resource "i" in order: 9 sound type bytes, 891 big-endian shorts, 646 big-endian ints.
     * A read error leaves later tables partly filled or null.
     */
    private static void loadIndex()
    {
        try {
            openResource("i", 0L);
            soundTypes = new byte[9];
            readFully(0, 9, soundTypes);
            frameIndexTable = new short[891];
            for(int index = 0; index < 891; index++) {
                frameIndexTable[index] = dataStream.readShort();
            }
            offsetTable = new int[646];
            for(int index = 0; index < 646; index++) {
                offsetTable[index] = dataStream.readInt();
            }
            closeResource();
        }
        catch(IOException ignored) {
        }
    }

    /**
     * Paints the loading box when loading with dirty2 set, other loading output while loading, the
     * menu when not running, otherwise the game.
     */
    private static void paintScreen()
    {
        if(loading) {
            if(dirty2) {
                String text = strings[19];
                // Appends 1, 2 or 3 dots in turn: dataPosition 0 gives one, 5 gives three.
                for(int dot = 0; dot < 1 + dataPosition % 3; dot++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                dataPosition++;
                // Sized from strings[19] plus three dots so the box stays put as dots change; it
                // is a quarter wider than that text and two lines tall.
                int textW = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
                int boxWidth = textW + (textW >> 2);
                int height = boldFont.getHeight();
                // Centres on (110, 88), the middle of the 220 by 176 screen; text uses anchor 36
                // (BOTTOM | LEFT).
                int boxY = 88 - (height >> 1) - height;
                graphics.setColor(0);
                // A copy one left and two down forms the box's shadow.
                graphics.fillRect(110 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(9633798);
                graphics.fillRect(110 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(110 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawText(0, text, 110 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 88, 36);
                // Cleared so the box draws once per showLoading request.
                dirty2 = false;
                return;
            }
            paintLoading();
            return;
        }
        if(!isRunning) {
            paintMenu();
            return;
        }
        paintGame();
    }

    /**
     * stage and step are ignored; each call advances the timer and refreshes the loading display.
     */
    private static void tickResource(int stage, int step)
    {
        updateTimer();
        refreshLoading();
    }

    /**
     * Flags the loading box and flushes it to the screen immediately.
     */
    private static void showLoading()
    {
        dirty2 = true;
        flushScreen();
    }

    /**
     * Sends the configured automatic key if still pending, stops sound and resets the menu if the
     * game runs. The - 50 cancels keyPressed's shift, so the queued code equals
     * frameIndexTable[17].
     */
    public final void hideNotify()
    {
        if(autoKeyEnabled && !autoKeyDone) {
            instance.keyPressed(frameIndexTable[17] - 50);
        }
        stopSound();
        if(isRunning) {
            resetMenu();
        }
        hidden = true;
    }

    /**
     * Clears queued keys, turns effects on and sends the automatic key if still pending.
     */
    public final void showNotify()
    {
        resetKeys();
        effectsOn = true;
        if(autoKeyEnabled && !autoKeyDone) {
            instance.keyPressed(frameIndexTable[17] - 50);
        }
        hidden = false;
    }

    /**
     * Returns record 1 of the store, or null when the store is absent or the read fails; closing
     * is attempted either way.
     */
    private static byte[] readRecord(String name)
    {
        RecordStore recordstore = null;
        byte[] data = null;
        try {
            recordstore = RecordStore.openRecordStore(name, false);
            data = recordstore.getRecord(1);
        }
        catch(Exception ignored) {
        }
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        }
        catch(Exception ignored) {
        }
        return data;
    }

    /**
     * Adds the data as record 1 in an empty store, otherwise replaces record 1. Returns false on
     * any failure, null data included; closing is attempted either way.
     */
    private static boolean writeRecord(String name, byte[] data)
    {
        RecordStore recordstore = null;
        boolean success = true;
        try {
            recordstore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bytearrayoutputstream.write(data, 0, data.length);
            data = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
        }
        catch(Exception ignored) {
            success = false;
        }
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        }
        catch(Exception ignored) {
        }
        return success;
    }

    /**
     * Errors, such as a missing store, are ignored.
     */
    private static void deleteRecord(String name)
    {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception ignored) {
        }
    }

    private static void closeResource()
    {
        if(dataStream != null) {
            try {
                dataStream.close();
            }
            catch(Exception ignored) {
            }
            dataStream = null;
        }
    }

    /**
     * Opens "/" + name as the shared stream, skip bytes in, after closing the old one; any failure
     * leaves dataStream null. skip can skip less than asked, hence the loop.
     */
    private static void openResource(String name, long skip)
    {
        try {
            tickResource(4, (int)skip);
            closeResource();
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/".concat(String.valueOf(String.valueOf(name)))));
            while(skip > 0L) {
                skip -= datainputstream.skip(skip);
            }
            dataStream = datainputstream;
            return;
        }
        catch(Exception ignored)  {
        }
    }

    /**
     * Loops because read can return fewer bytes than requested.
     */
    private static void readFully(int offset, int length, byte[] buffer)
        throws IOException
        {
        while(length > 0) {
            int read = dataStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    /**
     * File "b" plus frameIndexTable[457 + block], starting at offsetTable[22 + block].
     */
    private static void openBlock(int block)
    {
        openResource("b".concat(String.valueOf(String.valueOf(frameIndexTable[457 + block]))), offsetTable[22 + block]);
    }

    private static void skipResourceBytes(long count)
        throws IOException
        {
        for(; count > 0L; count -= dataStream.skip(count));
    }

    /**
     * Reads size bytes of file "b" + block from offset. buffer is reused when large enough, else
     * replaced, so callers must use the returned array.
     */
    private static byte[] readByteBlock(int block, int offset, int size, byte[] buffer)
        {
        if(buffer == null || buffer.length < size) {
            buffer = new byte[size];
        }
        try {
            openResource("b".concat(String.valueOf(String.valueOf(block))), offset);
            readFully(0, size, buffer);
            closeResource();
        }
        catch(IOException ignored) {
        }
        return buffer;
    }

    /**
     * Reads size >> 2 ints, so size 10 yields 2 ints and 2 bytes go unread; same reuse rule as
     * readByteBlock.
     */
    private static int[] readIntBlock(int block, int offset, int size, int[] values)
    {
        if(values == null || values.length < size >> 2) {
            values = new int[size >> 2];
        }
        try {
            openResource("b".concat(String.valueOf(String.valueOf(block))), offset);
            for(int index = 0; index < size >> 2; index++) {
                values[index] = dataStream.readInt();
            }

            closeResource();
        }
        catch(IOException ignored) {
        }
        return values;
    }

    /**
     * As readIntBlock, for size >> 1 shorts.
     */
    private static short[] readShortBlock(int block, int offset, int size, short[] values)
    {
        if(values == null || values.length < size >> 1) {
            values = new short[size >> 1];
        }
        try {
            openResource("b".concat(String.valueOf(String.valueOf(block))), offset);
            for(int index = 0; index < size >> 1; index++) {
                values[index] = dataStream.readShort();
            }
            closeResource();
        }
        catch(Exception ignored) {
        }
        return values;
    }

    /**
     * Vibrates only when options[1] enables it.
     */
    private static void vibrate(int duration)
    {
        if(options[1] != 0) {
            Device.vibrator.vibrate(duration);
        }
    }

    /**
     * A group's strings run from frameIndexTable[30 + group] up to but not including
     * frameIndexTable[31 + group].
     */
    private static void unloadStrings(int group)
    {
        for(int index = frameIndexTable[30 + group]; index < frameIndexTable[30 + (group + 1)]; index++) {
            strings[index] = null;
        }
    }

    /**
     * Reads the group's strings from resource "l" at offsetTable[group]; a non-null first string
     * marks the group as loaded, so repeat calls return at once.
     */
    private static void loadStrings(int group)
    {
        if(strings[frameIndexTable[30 + group]] != null) {
            return;
        }
        try {
            openResource("l", offsetTable[group]);
            for(int index = frameIndexTable[30 + group]; index < frameIndexTable[30 + (group + 1)]; index++) {
                strings[index] = dataStream.readUTF();
            }
            closeResource();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Replaces the first "%" + param with value, removing exactly two characters, so param must be
     * one digit: "Lap %1 of %2", "3", 1 gives "Lap 3 of %2".
     */
    private static String replaceParam(String text, String value, int param)
    {
        int pos = text.indexOf("%".concat(String.valueOf(String.valueOf(param))));
        if(pos == -1) {
            return text;
        } else {
            return new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2, text.length())).toString();
        }
    }

    /**
     * Only the count resets; old dirtyIds and keyPressed entries stay in place.
     */
    private static void resetKeys()
    {
        pendingAction = 0;
        for(int key = 0; key < 110; key++) {
            dirtyFlags[key] = false;
        }
    }

    // Key codes are shifted by 50 so that negative device codes fit the tables
    public final void keyPressed(int keyCode)
    {
        // Time and wakeup are recorded before the range check, so any key counts as activity.
        cameraX = (int)System.currentTimeMillis();
        synchronized(inputLock) {
            inputLock.notifyAll();
        }
        // Accepts device codes -50 to 59, which become 0 to 109 after the shift.
        if(!(keyCode + 50 < 110 & keyCode >= -50)) {
            return;
        }
        fadeActive2 = true;
        // At 19 queued events the queue is emptied, keeping pendingAction inside the 20-entry
        // arrays.
        if(pendingAction >= 19) {
            resetKeys();
        }
        keyCode += 50;
        dirtyIds[pendingAction] = keyCode;
        keyPressed[pendingAction] = true;
        pendingAction++;
    }

    /**
     * Queues a release with the same range check and overflow rule as keyPressed, but sets no time
     * and wakes nothing.
     */
    public final void keyReleased(int keyCode)
    {
        if(!(keyCode + 50 < 110 & keyCode >= -50)) {
            return;
        }
        fadeActive2 = true;
        if(pendingAction >= 19) {
            resetKeys();
        }
        keyCode += 50;
        dirtyIds[pendingAction] = keyCode;
        keyPressed[pendingAction] = false;
        pendingAction++;
    }
}
