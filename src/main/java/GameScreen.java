/*
 * Turns packed frame data from resources into Image objects by building a whole PNG file in memory
 * for each frame and passing it to Image.createImage. loadFrameGroup calls decodeFrame for each
 * frame. decodeFrame reads the size and raw pixels into the end of bufferA and keeps a copy in
 * backBuffer. encodePng then writes the PNG from the start of bufferA, using stored deflate
 * blocks, a CRC-32 for each chunk and an Adler-32 trailer. Flipped or turned variants are rebuilt
 * from backBuffer and encoded again, and frameFlags records them for findImageIndex. All of these
 * steps share static buffers and counters, so they must run one at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas whose frame-loading code keeps all its working state in static fields shared by
 * every method below.
 */
public final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * PNG chunk type names; writePngChunk writes each one and also includes it in the chunk's CRC.
     */
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    /**
     * Palettes of 16-bit 5-6-5 colours, indexed by a frame's colorMode; slot 0 of each palette is
     * never read from the resource.
     */
    public static short[][] paletteTable;
    public static boolean paletteLoaded = false;
    /**
     * Scratch area for one chunk's data; writePngChunk copies from its start, and a stored block
     * puts its 5-byte header at 0..4 and its data from index 5 on.
     */
    public static byte[] inflateBuffer = new byte[4096];
    /**
     * Shared work area: the PNG being built grows from index 0 while a frame's raw pixels sit at
     * its far end.
     */
    public static byte[] bufferA = new byte[9336];
    /**
     * Unchanged copy of the current frame's pixels, used as the source for every transformed
     * variant.
     */
    public static byte[] backBuffer = new byte[9336];
    /**
     * Holds the 256-entry CRC-32 table, which updateCrc builds the first time it is needed.
     */
    public static int[] pixels;
    /**
     * Running CRC of the chunk currently being written.
     */
    public static int crc;
    /**
     * Write cursor into bufferA for the PNG under construction.
     */
    public static int frameCounter;
    /**
     * Byte length of the last PNG that encodePng finished.
     */
    public static int cameraY3;
    /**
     * The value 255 means four bytes per pixel with alpha; any other value is the paletteTable
     * index for one byte per pixel.
     */
    public static int colorMode;
    /**
     * True when the current frame stores four bytes per pixel.
     */
    public static boolean hasAlpha;
    /**
     * True when the pixels in bufferA are transposed, which makes encodePng swap width and height.
     */
    public static boolean dirty;
    /**
     * Width in pixels of the current frame, as read from the resource.
     */
    public static int lineHeight;
    /**
     * Height in pixels of the current frame.
     */
    public static int cosScale;
    /**
     * Start of the current frame's pixels in bufferA.
     */
    public static int playerSpeed;
    /**
     * Distance from playerSpeed to the first pixel.
     */
    public static int dataOffset;
    /**
     * Decoded frame images: each frame's base image is followed by its transformed variants.
     */
    public static Image[] frameImages = new Image[517];
    /**
     * For each slot, the transform code of the image in the next slot, or 15 after the last
     * variant.
     */
    public static int[] frameFlags = new int[517];
    public static boolean[] resourceFlags;
    public static int currentSoundIndex;
    public static byte[][] dataBlocks;
    public static PlayerListener playerListener = new PlayerListener(){

        public final void playerUpdate(Player player, String eventString, Object obj) {
        }
    };
    public static Player musicPlayer;
    public static VolumeControl volumeControl;
    public static boolean paused = false;
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font smallFont = Font.getFont(64, 0, 0);
    public static Font boldFont2 = Font.getFont(64, 1, 16);
    public static Font smallFont2 = Font.getFont(0, 0, 8);
    public static int keyStates;
    public static int lastKey = -1;
    public static int activeSprite = -1;
    public static Graphics currentGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 220;
    public static int screenHeight = 176;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean soundOn;
    public static int gameTime;
    public static boolean braking;
    public static int cameraX5;
    public static int cameraY4;
    public static int itemCount;
    public static int averageFrameTime;
    public static int pending;
    public static int[] frameTimes = new int[4];
    public static byte[] resourceBytes;
    public static byte[] saveBytes;
    /**
     * Entries from index 35 give each group's first image slot; entries from index 44 give each
     * frame's base slot.
     */
    public static short[] frameIndexTable;
    public static int[] levelData;
    public static boolean vibrationOn;
    public static boolean musicOn;
    public static byte musicTrack;
    public static boolean resourceOpen;
    public static int resourceSize;
    /**
     * Stream opened by openResource and read by loadPalettes and decodeFrame.
     */
    public static DataInputStream dataStream;
    public static String[] strings = new String[274];
    public static int[] dirtyIds = new int[20];
    public static boolean[] dirtyFlags = new boolean[110];
    public static boolean[] keyPressed = new boolean[20];
    public static int pendingAction = 0;
    public static boolean fadeActive2;
    public static Graphics graphics;
    public static boolean gameOver = false;
    public static boolean levelCleared;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean battleActive;
    public static boolean isRunning;
    public static boolean menuActive;
    public static boolean hidden;
    public static boolean effectsOn;
    public static Device gameApp;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cameraX;
    public static Object inputLock = new Object();
    public static boolean downHeld;
    public static boolean cutsceneActive;
    public static boolean authorized;
    public static boolean upHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static int menuSelection;
    public static String statusText;
    public static int[] choiceCounts = new int[9];
    public static int[] itemAmounts = new int[9];
    public static int[] questTable = new int[30];
    public static int cameraX2;
    public static int activeIndex;
    public static int particleIndex;
    public static int activeItem;
    public static int dirX;
    public static int dirY;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int levelNumber;
    public static int stageNumber;
    public static int timeLeft;
    public static int bonusCount;
    public static int comboTimer;
    public static int energy;
    public static int health;
    public static int[] messageIds = new int[150];
    public static String[] messageTitles = new String[150];
    public static String[] messageBodies = new String[150];
    public static boolean messageVisible;
    public static int messageCount;
    public static int messageIndex;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineCount;
    public static int lineIndex;
    public static int pageIndex;
    public static int pageCount;
    public static int cursorTimer;
    public static String inputText;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static Random random;
    public static int worldX;
    public static int worldY;
    public static short[] shortTable;
    public static short[] tileMap;
    public static int currentWorld;
    public static int[] actorX;
    public static int[] actorY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int bonusPoints;
    public static int clearBottom;
    public static int clearLeft;
    public static int clearRight;
    public static int bottomMargin;
    public static int blinkTimer;
    public static int animStepA;
    public static int animStepB;
    public static int[] playerPos;
    public static int[] enemyY;
    public static int[] enemyData;
    public static int animFrame2;
    public static int angle;
    public static int bulletDirection;
    public static int bonusTotal;
    public static int bossPhase;
    public static int bossHp;
    public static int animA;
    public static int[] bossParts;
    public static int bonusMark;
    public static int animC;
    public static int camScrollLimit;
    public static int camSeedY;
    public static int animF;
    public static byte[] rleBuffer;
    public static int[] rleOffsets;
    public static byte[] paletteIndices;
    public static int paletteSize;
    public static int animH;
    public static int camTarget;
    public static boolean fadeActive3;
    public static int camSmoothX;
    public static int camSmoothY;
    public static int animFrame;
    public static int animStep;
    public static int animN;
    public static int boundMaxX;
    public static int boundMinY;
    public static int animQ;
    public static int[] scriptCode;
    public static int[] spriteDefs;
    public static int animR;
    public static int baseCursor;
    public static int animT;
    public static int[] chordTable;
    public static int animU;
    public static int animV;
    public static int animSpeed;
    public static boolean loadingLevel;
    public static int activeFlag;
    public static int[] particleData;
    public static int particleCount;
    public static boolean hitWall;
    public static boolean fadeActive;
    public static int nextX;
    public static int nextY;
    public static int inputX;
    public static int inputY;
    public static int camTargetX;
    public static int camTargetY;
    public static int inputHeld;
    public static int inputReleased;
    public static int gravity;
    public static int maxFallSpeed;
    public static int lastAirTime;
    public static int jumpHeight;
    public static int accumX;
    public static int accumY;
    public static int dragStartX;
    public static int dragStartY;
    public static short[] contactSprites;
    public static int cursorStepX;
    public static int cursorStepY;
    public static int animationFrame;
    public static int animationSpeed;
    public static int heading;
    public static int animationLoop;
    public static boolean animationReverse;
    public static int fallTimer;
    public static int lifeCount;
    public static int pushX;
    public static int pushY;
    public static int cacheCol;
    public static int cacheRow;
    public static short[] neighborTiles;
    public static int elapsedTime;
    public static boolean blinkOn;
    public static int blinkTimer2;
    public static boolean confirmPending;
    public static int dialogLine;
    public static int inputFlags;
    public static int dialogSpeed;
    public static int phaseTimer;
    public static int introTimer;
    public static int choiceIndex;
    public static int bounceTimer;
    public static int ballX;
    public static int ballY;
    public static int shopIndex;
    public static int shopPrice;
    public static int saleCount;
    public static int questStep;
    public static int cornerX;
    public static int cornerY;
    public static int eventFlag;
    public static int[] mapTiles;
    public static int bannerTop;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    public static int maxX;
    public static int maxY;
    public static int lapTime;
    public static int boostTime;
    public static int bestLap;
    public static int boundX;
    public static int chestCount;
    public static boolean doorOpen;
    public static int coinCount2;
    public static int keyCount;
    public static int speedPeak;
    public static int speedTimer;
    public static int bonusScore;
    public static boolean hasBonus;
    public static boolean dialogOpen;
    public static int dialogIcon;
    public static int dialogEnd;
    public static int comboCount;
    public static int cloudFrame;
    public static int dialogTimeout;
    public static boolean gameWon;
    public static boolean gameLost;
    public static int continueCount;
    public static int saveSlot;
    public static int loadSlot;
    public static int baseScore;
    public static int elapsedSeconds;
    public static int frameTicks;
    public static int fpsCounter;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    public static boolean finished;
    public static int debugLevel;
    public static boolean debugVisible;
    public static byte debugMode;
    public static boolean scoreChanged;
    public static int displayScore;
    public static boolean networkEnabled;
    public static boolean connectionOpen;
    public static boolean bonusEarned;
    public static boolean fastForward;
    public static int animStart;
    public static int logCount;
    public static int[] bestScores;
    public static int logSize;
    public static int logIndex;
    public static boolean logFlush;
    public static int[] actorFrames;
    public static boolean exitRequested;
    public static int animPhase;
    public static int frameDelta;
    public static int nextEventTime;
    public static int accumulator;
    public static int gameState;
    public static int savedWorldX;
    public static int cursorGridX;
    public static int ammoCount;
    public static int bombCount;
    public static int dragGridY;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridCellSize;
    public static int gridOffset;
    public static boolean gridVisible;
    public static int brushSize;
    public static int brushColor;
    public static int brushX;
    public static int brushY;
    public static int eraseMode;
    public static int scrollDirY;
    public static short fillColor;
    public static int fillCount;
    public static int fillLimit;
    public static boolean fillRunning;
    public static int fillStep;
    public static int distanceTravelled;
    public static int[] levelTable;
    public static boolean worldUnlocked;
    public static boolean stageUnlocked;
    public static int worldIndex;
    public static int stageIndex;
    public static int cellIndex;
    public static int hoverCell;
    public static int blinkOffset;
    public static int blinkTimer3;
    public static boolean allCoinsLocal;
    public static boolean allNodesOk;
    public static boolean allNodesDone;
    public static boolean allGoldOwned;
    public static boolean allSilverOwned;
    public static boolean allBronzeOwned;
    public static boolean flagD;
    public static int codeStep;
    public static boolean cheatUnlockAll;
    public static boolean initialized;
    public static int coinCount3;
    public static int coinCount4;
    public static int lastCount;
    public static int fadeFromAlpha;
    public static int fadeFromBeta;
    public static int fadeToState;
    public static int fadeTimer;
    public static int fadePrevState;

    // CRC-32 lookup table (reflected polynomial 0xEDB88320)
    private static void buildCrcTable() {
        // Fills pixels, the field updateCrc uses as its table; entry n is the CRC of the single
        // byte n after eight rounds of shifting and conditional xor.
        pixels = new int[256];
        int n = 0;
        while (n < 256) {
            int c = n;
            int k = 0;
            while (k < 8) {
                // A round shifts right and folds in the polynomial when the bit shifted out was 1;
                // the >>> shift stops the sign bit from spreading in.
                c = (c & 1) != 0 ? (int)(0xEDB88320 ^ c >>> 1) : c >>> 1;
                ++k;
            }
            GameScreen.pixels[n] = c;
            ++n;
        }
    }

    /**
     * Folds the first n bytes of data into the crc field, building the table on first use; the
     * caller must preset crc to -1 and invert it afterwards, as writePngChunk does.
     */
    private static void updateCrc(byte[] data, int n) {
        if (pixels == null) {
            GameScreen.buildCrcTable();
        }
        int i = 0;
        while (i < n) {
            // The signed byte is sign-extended in the xor, but & 255 drops those high bits, so the
            // table index always lies in 0..255.
            crc = pixels[(crc ^ data[i]) & 255] ^ crc >>> 8;
            ++i;
        }
    }

    /**
     * Writes value big-endian into inflateBuffer at offset..offset+3; for example, a width of 300
     * gives 0, 0, 1, 44.
     */
    private static void putInt(int offset, int value) {
        inflateBuffer[offset] = (byte)(value >>> 24);
        inflateBuffer[offset + 1] = (byte)(value >>> 16 & 255);
        inflateBuffer[offset + 2] = (byte)(value >>> 8 & 255);
        inflateBuffer[offset + 3] = (byte)(value & 255);
    }

    /**
     * Copies length bytes to bufferA at frameCounter and moves the cursor forward.
     */
    private static void appendBytes(byte[] data, int length) {
        int i = 0;
        while (i < length) {
            bufferA[frameCounter++] = data[i];
            ++i;
        }
    }

    /**
     * Big-endian append to the output; each byte cast keeps only the low eight bits of its shift,
     * so no masks are needed.
     */
    private static void appendInt(int value) {
        bufferA[frameCounter++] = (byte)(value >>> 24);
        bufferA[frameCounter++] = (byte)(value >>> 16);
        bufferA[frameCounter++] = (byte)(value >>> 8);
        bufferA[frameCounter++] = (byte)value;
    }

    /**
     * Emits one PNG chunk from the first length bytes of inflateBuffer: the length, the type, the
     * data, then a CRC-32 over the type and data only. The CRC starts at all ones and is inverted
     * at the end. The data is copied out at once, so inflateBuffer can be refilled for the next
     * chunk.
     */
    private static void writePngChunk(byte[] type, int length) {
        GameScreen.crc = -1;
        GameScreen.appendInt(length);
        GameScreen.appendBytes(type, 4);
        GameScreen.appendBytes(inflateBuffer, length);
        GameScreen.updateCrc(type, 4);
        GameScreen.updateCrc(inflateBuffer, length);
        GameScreen.appendInt(~crc);
    }

    // Writes the raw pixels found at the given offset of bufferA as a PNG with stored
    // (uncompressed) deflate blocks to the start of bufferA; returns the offset after the pixels.
    private static int encodePng(int offset) throws Exception {
        // Resetting the cursor means each call overwrites the previous PNG; cameraY3 later
        // receives the finished length so callers can decode bufferA[0..cameraY3).
        GameScreen.frameCounter = 0;
        // The eight-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        GameScreen.appendBytes(signature, signature.length);
        // copyWithRotation sets dirty when it transposes the pixels, so the header must then swap
        // lineHeight and cosScale.
        int width = GameScreen.dirty ? cosScale : lineHeight;
        int height = GameScreen.dirty ? lineHeight : cosScale;
        // 255 selects 32-bit pixels with alpha; any other value picks a palette for 8-bit indexed
        // pixels.
        int paletteIndex = colorMode;
        GameScreen.putInt(0, width);
        GameScreen.putInt(4, height);
        // The IHDR body holds the width, the height and bit depth 8. It then holds colour type 6
        // (RGBA) or 3 (indexed), followed by zero compression, filter and interlace methods.
        GameScreen.inflateBuffer[8] = 8;
        hasAlpha = paletteIndex == 255;
        if (hasAlpha) {
            inflateBuffer[9] = 6;
        } else {
            inflateBuffer[9] = 3;
        }
        GameScreen.inflateBuffer[10] = 0;
        GameScreen.inflateBuffer[11] = 0;
        GameScreen.inflateBuffer[12] = 0;
        GameScreen.writePngChunk(IHDR_TYPE, 13);
        // Palette entries are written from slot 1 on, which matches loadPalettes.
        if (paletteIndex != 255) {
            int p = 1;
            while (p < paletteTable[paletteIndex].length) {
                short color;
                int r = (color = paletteTable[paletteIndex][p]) >> 11 & 31;
                // Widening a 5-bit channel by shifting it left 3 and copying its top bits into the
                // low bits maps 31 to 248 + 7 = 255 and 0 to 0. Green does the same with 6 bits,
                // so 63 gives 252 + 3 = 255.
                GameScreen.inflateBuffer[p * 3] = (byte)((r << 3) + (r >> 2));
                int g = color >> 5 & 63;
                GameScreen.inflateBuffer[p * 3 + 1] = (byte)((g << 2) + (g >> 4));
                int b = color & 31;
                GameScreen.inflateBuffer[p * 3 + 2] = (byte)((b << 3) + (b >> 2));
                ++p;
            }
            // The PLTE length counts length + 1 entries of three bytes each; the one-byte tRNS
            // chunk gives an alpha value only for palette index 0.
            GameScreen.writePngChunk(PLTE_TYPE, paletteTable[paletteIndex].length * 3 + 3);
            GameScreen.writePngChunk(PNG_TRNS, 1);
        }
        // In decodeFrame and decodeWithTransform, offset equals playerSpeed here, so dataOffset
        // becomes 0.
        dataOffset = offset - playerSpeed;
        // The two-byte zlib stream header goes in its own IDAT chunk; the IDAT chunks that follow
        // continue the same zlib stream.
        GameScreen.inflateBuffer[0] = 120;
        GameScreen.inflateBuffer[1] = -38;
        GameScreen.writePngChunk(idatChunkType, 2);
        // Adler-32 running sums
        int a = 1;
        int b = 0;
        // Each row is preceded by one filter byte, so a 16 x 16 indexed image needs 17 * 16 = 272
        // bytes of scanline data.
        int remaining = (width + 1) * height;
        int rowCounter = 0;
        do {
            int chunkLen;
            // Each stored block is capped so its 5-byte header plus its data fit the 4096-byte
            // inflateBuffer: 5 + 4087 = 4092.
            if ((chunkLen = remaining) > 4087) {
                chunkLen = 4087;
            }
            // With alpha, every unit that is not a filter byte expands to four output bytes, so a
            // block holds at most 1015 units, which is at most 4060 data bytes.
            if (paletteIndex == 255 && chunkLen > 1015) {
                chunkLen = 1015;
            }
            remaining -= chunkLen;
            if (paletteIndex == 255) {
                int x = 0;
                int i = 0;
                while (i < chunkLen) {
                    int val = 0;
                    // the first byte of each row is the filter type, the others are pixels
                    if (rowCounter % (width + 1) != 0) {
                        // The first and third source bytes trade places on output, so source bytes
                        // s0 s1 s2 s3 become s2 s1 s0 s3; each value is made unsigned first so the
                        // Adler sums use 0..255.
                        int r = bufferA[offset];
                        ++offset;
                        int g = bufferA[offset];
                        ++offset;
                        int b2 = bufferA[offset];
                        ++offset;
                        int alpha = bufferA[offset];
                        ++offset;
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (b2 < 0) {
                            b2 += 256;
                        }
                        if (g < 0) {
                            g += 256;
                        }
                        if (r < 0) {
                            r += 256;
                        }
                        // Data starts at inflateBuffer index 5, after the stored-block header that
                        // is written below; x counts the bytes actually placed.
                        GameScreen.inflateBuffer[x + 5] = (byte)b2;
                        int sumA = a + b2;
                        int sumB = b + sumA;
                        // Adler-32 update for each byte: a is 1 plus the sum of the bytes, b is
                        // the sum of the a values, and both are kept below 65521.
                        a = sumA % 65521;
                        b = sumB % 65521;
                        ++x;
                        GameScreen.inflateBuffer[x + 5] = (byte)g;
                        sumA = a + g;
                        sumB = b + sumA;
                        a = sumA % 65521;
                        b = sumB % 65521;
                        ++x;
                        GameScreen.inflateBuffer[x + 5] = (byte)r;
                        sumA = a + r;
                        sumB = b + sumA;
                        a = sumA % 65521;
                        b = sumB % 65521;
                        ++x;
                        // At a filter-byte position val stays 0, so every row uses filter type
                        // None.
                        val = alpha;
                    }
                    ++rowCounter;
                    GameScreen.inflateBuffer[x + 5] = (byte)val;
                    if (val < 0) {
                        val += 256;
                    }
                    int sumA = a + val;
                    int sumB = b + sumA;
                    a = sumA % 65521;
                    b = sumB % 65521;
                    ++i;
                    ++x;
                }
                // A block's length must be its byte count, not its unit count, so chunkLen is
                // replaced by x.
                chunkLen = x;
            } else {
                int i = 0;
                while (i < chunkLen) {
                    int val = 0;
                    // Indexed pixels take one byte per unit; the position within each run of width
                    // + 1 decides between a filter byte and a pixel.
                    if (rowCounter % (width + 1) == 0) {
                        val = 0;
                    } else {
                        val = bufferA[offset];
                        ++offset;
                    }
                    ++rowCounter;
                    GameScreen.inflateBuffer[i + 5] = (byte)val;
                    int b3 = val;
                    if (val < 0) {
                        b3 += 256;
                    }
                    int sumA = a + b3;
                    int sumB = b + sumA;
                    a = sumA % 65521;
                    b = sumB % 65521;
                    ++i;
                }
            }
            // Byte 0 of a stored block holds BFINAL in bit 0 and block type 0; only the block that
            // uses up the data is marked final.
            if (remaining == 0) {
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            // LEN is followed by NLEN, both little-endian, where NLEN is 65535 - LEN; for example,
            // 4087 gives F7 0F and then 08 F0.
            GameScreen.inflateBuffer[1] = (byte)(chunkLen & 255);
            GameScreen.inflateBuffer[2] = (byte)(chunkLen >>> 8 & 255);
            GameScreen.inflateBuffer[3] = (byte)('\uffff' - chunkLen & 255);
            GameScreen.inflateBuffer[4] = (byte)('\uffff' - chunkLen >>> 8 & 255);
            GameScreen.writePngChunk(idatChunkType, 5 + chunkLen);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 of all the uncompressed bytes, with b in the high half
        // and a in the low half, written big-endian.
        GameScreen.putInt(0, (b << 16) + a);
        GameScreen.writePngChunk(idatChunkType, 4);
        // IEND carries no data; after it, frameCounter equals the file size.
        GameScreen.writePngChunk(endChunkType, 0);
        cameraY3 = frameCounter;
        // offset now points just past the last pixel read.
        return offset;
    }

    /**
     * Reads every palette from resource "p" once. The data is an unsigned count, then for each
     * palette an unsigned entry count n followed by n - 1 shorts for slots 1..n - 1, so slot 0
     * stays 0. Any exception leaves paletteLoaded false, so a later call tries again.
     */
    private static void loadPalettes() {
        if (GameScreen.paletteLoaded) {
            return;
        }
        try {
            GameScreen.openResource("p", 0L);
            int count;
            // readByte is signed, so adding 256 makes counts from 128 to 255 come out right.
            if ((count = GameScreen.dataStream.readByte()) < 0) {
                count += 256;
            }
            GameScreen.paletteTable = new short[count][];
            int i = 0;
            while (i < count) {
                int colors;
                if ((colors = GameScreen.dataStream.readByte()) < 0) {
                    colors += 256;
                }
                GameScreen.paletteTable[i] = new short[colors];
                int j = 1;
                while (j < colors) {
                    GameScreen.paletteTable[i][j] = GameScreen.dataStream.readShort();
                    ++j;
                }
                ++i;
            }
            paletteLoaded = true;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Decodes the PNG held in data[offset..offset+length); decodeFrame calls it right after
     * encodePng, before bufferA is reused.
     */
    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        Image image;
        return image = Image.createImage(data, offset, length);
    }

    /**
     * Saves length bytes of bufferA, starting at start, into backBuffer from index 0, and records
     * start in playerSpeed as the place where pixels are rebuilt. Nothing writes backBuffer while
     * variants are made, so every transform reads the original pixels.
     */
    private static void copyRegionToScratch(int start, int length) {
        GameScreen.playerSpeed = start;
        int i = 0;
        while (i < length) {
            backBuffer[i] = bufferA[i + start];
            ++i;
        }
    }

    /**
     * Copies backBuffer's pixels, mirrored as the flags ask, to bufferA at playerSpeed +
     * dataOffset, keeping the same size. The source is read in order. The destination starts at
     * the pixel that takes the first source pixel, moves by srcStep per pixel and by srcRowAdjust
     * after each row. For width 4, height 3 and flipH alone, it starts at 3, reaches -1 after a
     * row, then adds 8 to get 7, the end of the next row.
     */
    private static void copyWithFlip(boolean flipH, boolean flipV) {
        // The size does not change, so encodePng must not swap width and height.
        GameScreen.dirty = false;
        int srcStep = 1;
        int srcRowAdjust = 0;
        int dstIdx = GameScreen.playerSpeed + dataOffset;
        int srcIdx = dataOffset;
        if (flipH) {
            srcStep = -1;
            // Offsets are counted in pixels; with alpha each pixel is four bytes, hence the factor
            // 4.
            dstIdx += hasAlpha ? (lineHeight - 1) * 4 : lineHeight - 1;
            if (!flipV) {
                srcRowAdjust = lineHeight * 2;
            }
        }
        if (flipV) {
            // flipV starts at the last row. For width 4, height 3 and flipV alone, the index
            // starts at 8, reaches 12 after a row, then moves by -8 to 4, the row above. With both
            // flips the adjust is 0 and the walk runs backward through the whole image, giving a
            // half turn.
            dstIdx += hasAlpha ? lineHeight * (cosScale - 1) * 4 : lineHeight * (cosScale - 1);
            if (!flipH) {
                srcRowAdjust = -lineHeight * 2;
            }
        }
        int row = 0;
        while (row < cosScale) {
            int col = 0;
            while (col < lineHeight) {
                GameScreen.bufferA[dstIdx] = GameScreen.backBuffer[srcIdx];
                if (hasAlpha) {
                    GameScreen.bufferA[dstIdx + 1] = GameScreen.backBuffer[srcIdx + 1];
                    GameScreen.bufferA[dstIdx + 2] = GameScreen.backBuffer[srcIdx + 2];
                    GameScreen.bufferA[dstIdx + 3] = GameScreen.backBuffer[srcIdx + 3];
                    dstIdx += srcStep * 4;
                    srcIdx += 4;
                } else {
                    dstIdx += srcStep;
                    ++srcIdx;
                }
                ++col;
            }
            // srcRowAdjust is counted in pixels, so it is scaled to bytes here the same way as
            // srcStep.
            dstIdx += hasAlpha ? srcRowAdjust * 4 : srcRowAdjust;
            ++row;
        }
    }

    // Transposed copy: width and height are swapped in the header and the pixels
    private static void copyWithRotation(boolean flipH, boolean flipV) {
        // Marks the output as transposed, so encodePng writes width cosScale and height
        // lineHeight.
        GameScreen.dirty = true;
        // Copies backBuffer's first two byte pairs into bufferA at playerSpeed in swapped order.
        // On decodeFrame's path dataOffset is 0, so the pixel loop below overwrites these four
        // bytes.
        GameScreen.bufferA[playerSpeed] = backBuffer[2];
        GameScreen.bufferA[playerSpeed + 1] = backBuffer[3];
        GameScreen.bufferA[playerSpeed + 2] = backBuffer[0];
        GameScreen.bufferA[playerSpeed + 3] = backBuffer[1];
        // Without flips, each source pixel moves down one destination row of cosScale pixels, and
        // after a source row the index returns to the top one column to the right. So source (r,
        // c) lands at (c, r). With width 4 and height 3 the walk goes 0, 3, 6, 9 and reaches 12,
        // and the adjust of -11 gives 1.
        int srcStep = cosScale;
        int srcRowAdjust = -lineHeight * cosScale + 1;
        int dstIdx = GameScreen.playerSpeed + dataOffset;
        int srcIdx = dataOffset;
        // With both flags set, both walks run in reverse, giving the transpose along the other
        // diagonal.
        if (flipH && flipV) {
            srcStep = -cosScale;
            srcRowAdjust = lineHeight * cosScale - 1;
            dstIdx += hasAlpha ? (lineHeight * cosScale - 1) * 4 : lineHeight * cosScale - 1;
        } else if (flipH) {
            srcRowAdjust = -cosScale * lineHeight - 1;
            dstIdx += hasAlpha ? (cosScale - 1) * 4 : cosScale - 1;
        } else if (flipV) {
            srcRowAdjust = cosScale * lineHeight + 1;
            srcStep = -cosScale;
            dstIdx += hasAlpha ? cosScale * (lineHeight - 1) * 4 : cosScale * (lineHeight - 1);
        }
        int row = 0;
        while (row < cosScale) {
            int col = 0;
            while (col < lineHeight) {
                GameScreen.bufferA[dstIdx] = backBuffer[srcIdx];
                if (hasAlpha) {
                    GameScreen.bufferA[dstIdx + 1] = backBuffer[srcIdx + 1];
                    GameScreen.bufferA[dstIdx + 2] = backBuffer[srcIdx + 2];
                    GameScreen.bufferA[dstIdx + 3] = backBuffer[srcIdx + 3];
                    dstIdx += srcStep * 4;
                    srcIdx += 4;
                } else {
                    dstIdx += srcStep;
                    ++srcIdx;
                }
                ++col;
            }
            dstIdx += hasAlpha ? srcRowAdjust * 4 : srcRowAdjust;
            ++row;
        }
    }

    /**
     * Rebuilds one transformed copy of the frame from backBuffer at playerSpeed and encodes it,
     * overwriting the previous PNG in bufferA. Code 1 is a clockwise quarter turn, 3 a
     * counterclockwise one and 2 a half turn. Codes 4 and 5 are horizontal and vertical mirrors,
     * and 6 and 7 are diagonal transposes. Any other code only encodes again what is already in
     * bufferA.
     */
    private static void decodeWithTransform(int transform) throws Exception {
        int i = 0;
        // Copies back the dataOffset bytes that lie before the pixels; with dataOffset 0 from
        // decodeFrame this copies nothing.
        while (i < dataOffset) {
            bufferA[i + playerSpeed] = backBuffer[i];
            ++i;
        }
        switch (transform) {
            case 1: {
                GameScreen.copyWithRotation(true, false);
                break;
            }
            case 2: {
                GameScreen.copyWithFlip(true, true);
                break;
            }
            case 3: {
                GameScreen.copyWithRotation(false, true);
                break;
            }
            case 4: {
                GameScreen.copyWithFlip(true, false);
                break;
            }
            case 5: {
                GameScreen.copyWithFlip(false, true);
                break;
            }
            case 6: {
                GameScreen.copyWithRotation(false, false);
                break;
            }
            case 7: {
                GameScreen.copyWithRotation(true, true);
            }
        }
        // Passing playerSpeed keeps dataOffset at 0 and reads the rebuilt pixels.
        encodePng(playerSpeed);
    }

    // A flag value of 15 ends the list of transformed variants of a frame
    private static int findImageIndex(int frameId, int flipFlags) {
        // From entry 44 on, frameIndexTable maps frame ids to the slot of the untransformed image;
        // flipFlags 0 returns that slot.
        int index = frameIndexTable[44 + frameId];
        if (flipFlags != 0) {
            int flag;
            // frameFlags at slot k names the transform held in slot k + 1, so index moves forward
            // before the match ends the loop. With base 10 and variants 2 and 4, the flags at
            // slots 10..12 are 2, 4 and 15. Asking for 4 returns 12, and asking for 6 stops at the
            // 15 and also returns 12, the last variant.
            do {
                if ((flag = frameFlags[index]) == 15) {
                    return index;
                }
                ++index;
            } while (flag != flipFlags);
        }
        return index;
    }

    /**
     * Height of a frame's untransformed image; its group must already be loaded, otherwise the
     * slot is null.
     */
    private static int getFrameHeight(int frameId) {
        int idx = GameScreen.findImageIndex(frameId, 0);
        return frameImages[idx].getHeight();
    }

    /**
     * Width of the untransformed image for frame id ch, looked up the same way as in
     * getFrameHeight.
     */
    private static int charWidth(int ch) {
        int idx = GameScreen.findImageIndex(ch, 0);
        return frameImages[idx].getWidth();
    }

    /**
     * Loads every frame of a group from resource "g" plus the group number. The group's slots run
     * from frameIndexTable[35 + groupIndex] up to the next entry. A filled first slot counts as a
     * loaded group. decodeFrame returns the next free slot, so the loop steps over the variant
     * slots it fills. Palettes are loaded first because encodePng reads them for indexed frames.
     */
    private static void loadFrameGroup(int groupIndex) {
        int startIdx = frameIndexTable[35 + groupIndex];
        GameScreen.loadPalettes();
        if (GameScreen.frameImages[startIdx] != null) {
            return;
        }
        try {
            GameScreen.openResource(new StringBuffer("g").append(groupIndex).toString(), 0L);
            int i = startIdx;
            while (i < frameIndexTable[35 + (groupIndex + 1)]) {
                GameScreen.drawLoadingProgress(2, i);
                i = GameScreen.decodeFrame(i);
            }
            GameScreen.closeResource();
        }
        catch (Exception exception) {
            // Any failure ends loading silently; slots that were already decoded keep their
            // images.
            return;
        }
    }

    /**
     * Clears the group's slots. Because loadFrameGroup checks only the first slot, clearing it is
     * what lets the group load again.
     */
    private static void unloadFrameGroup(int groupIndex) {
        int j = frameIndexTable[35 + groupIndex];
        while (j < frameIndexTable[35 + (groupIndex + 1)]) {
            frameImages[j] = null;
            ++j;
        }
    }

    /**
     * Reads one frame record into slot imageIndex plus one more slot per transform, and returns
     * the slot after the last one filled. A record holds the width and height as unsigned shorts,
     * then the colour mode and the raw pixels. It ends with a byte whose low four bits count the
     * one-byte transform codes that follow.
     */
    private static int decodeFrame(int imageIndex) {
        try {
            int pixelBytes;
            int height;
            GameScreen.lineHeight = GameScreen.dataStream.readUnsignedShort();
            GameScreen.cosScale = GameScreen.dataStream.readUnsignedShort();
            GameScreen.colorMode = GameScreen.dataStream.readUnsignedByte();
            int width = lineHeight;
            if (colorMode == 255) {
                width *= 4;
            }
            height = cosScale;
            // The pixels sit at the end of bufferA, one byte short of it, while encodePng writes
            // from index 0. A 16 x 16 indexed frame uses 256 bytes starting at 9079; with alpha it
            // uses 1024 bytes starting at 8311.
            int startOffset = 9336 - (pixelBytes = width * height) - 1;
            GameScreen.readFully(startOffset, pixelBytes, bufferA);
            // The base image is never transposed.
            GameScreen.dirty = false;
            GameScreen.copyRegionToScratch(startOffset, pixelBytes);
            GameScreen.encodePng(startOffset);
            GameScreen.frameImages[imageIndex] = GameScreen.createImageFromBytes(bufferA, 0, cameraY3);
            int op;
            // & 15 caps the count at 15 and keeps it non-negative even when the byte is negative.
            if ((op = GameScreen.dataStream.readByte() & 15) > 0) {
                int[] ops = new int[op];
                int i = 0;
                while (i < op) {
                    ops[i] = GameScreen.dataStream.readByte();
                    ++i;
                }
                i = 0;
                while (i < op) {
                    GameScreen.decodeWithTransform(ops[i]);
                    GameScreen.frameImages[imageIndex + 1] = GameScreen.createImageFromBytes(bufferA, 0, cameraY3);
                    // The flag is stored in the slot before the new image, which is where
                    // findImageIndex looks for it.
                    GameScreen.frameFlags[imageIndex] = ops[i];
                    ++imageIndex;
                    ++i;
                }
                // 15 marks the end of this frame's variants, stored in the slot of the last one.
                frameFlags[imageIndex] = 15;
            }
        }
        catch (Exception exception) {
        }
        // After an exception the slot count still moves forward by one, so the group loop goes on
        // to the next slot.
        return imageIndex + 1;
    }

}
