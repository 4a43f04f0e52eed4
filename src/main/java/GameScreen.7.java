/*
 * Draws parallax backgrounds and handles key input for a game canvas, with all state in static
 * fields shared by every method. World positions are 22.10 fixed point (pixel value shifted left
 * by 10), and the smoothed camera is camSmoothX/camSmoothY. toScreenX/toScreenY project a world
 * point onto the 220x176 screen at a depth, where 128 moves with the camera 1:1 and smaller depths
 * move less. The min/max helpers give the world range visible at a depth, and the row, column and
 * scatter painters use that range to tile sprites over the screen. drawSceneByMode picks a scene
 * by currentWorld. Drawing needs graphics to be set, and the night scene also reads cosTable.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intBuffer;
    public static int frameCounter;
    public static int cursor;
    /**
     * ASCII chunk type names from the PNG format, kept as raw bytes for matching against image
     * data.
     */
    public static final byte[] PLTE_TAG = "PLTE".getBytes();
    public static final byte[] IEND_TAG = "IEND".getBytes();
    /**
     * Same length as tileBackBuffer, so one can be copied over the other whole.
     */
    public static byte[] tileBuffer = new byte[9336];
    public static int lineSpacing;
    public static byte[] tileBackBuffer = new byte[9336];
    public static Image[] frameImages = new Image[517];
    public static boolean[] frameFlags;
    /**
     * Camera and object positions in this class are 22.10 fixed point unless they are screen
     * pixels.
     */
    public static int cameraX5;
    /**
     * In MIDP, 64 is FACE_PROPORTIONAL, and the zeros are STYLE_PLAIN and SIZE_MEDIUM.
     */
    public static Font font = Font.getFont(64, 0, 0);
    public static int viewHeight = 176;
    public static int frameTime;
    public static int deltaTime;
    public static int itemCount;
    public static int averageFrameTime;
    public static int auxCounter;
    public static byte[] levelData2;
    public static boolean dirty2;
    public static int stateCounter = 0;
    public static boolean fadeActive2;
    public static Graphics graphics;
    public static boolean menuActive;
    public static boolean hidden;
    public static boolean effectsOn;
    public static boolean downHeld;
    public static boolean autoKeyEnabled;
    public static boolean optionFlag;
    public static int defense;
    public static int coinCount;
    public static String[] messages = new String[150];
    public static int menuPage;
    /**
     * Read by the night scene with indices taken modulo 360, so it is indexed in whole degrees.
     */
    public static int[] cosTable;
    public static int[] cosTable2;
    public static int mapCols;
    public static int mapRows;
    public static int currentWorld;
    public static int[] gradientTable;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int bonusPoints;
    public static int clearBottom;
    public static int clearLeft;
    public static int clearRight;
    public static int[] playerPos;
    public static int angle;
    public static int bulletDirection;
    public static int camTarget;
    public static int camSmoothX;
    public static int camSmoothY;
    public static int animFrame;
    public static int animStep;
    public static int maxFallSpeed;
    /**
     * An angle in 1/256 degree units; wrapHeading keeps it in [0, 360*256), so 90 degrees is
     * 23040.
     */
    public static int heading;
    public static int animationLoop;
    public static boolean blinkOn;
    public static boolean confirmPending;
    public static int dialogLine;
    /**
     * Bit mask tested in key handling: 1 allows the switch to scene 12, 2 allows heading rotation,
     * 4 allows the animationLoop adjustment, 8 allows the switch to scene 11, and 16 allows
     * direction picking in state 12.
     */
    public static int inputFlags;
    public static int dialogSpeed;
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
    public static int[] eventData;
    public static int bannerTop;
    public static int lapTime;
    public static int boostTime;
    public static int bestLap;
    public static int boundX;
    public static boolean doorOpen;
    public static boolean dialogOpen;
    public static boolean gameLost;
    public static int gameTime;
    public static int frameDelta;
    public static int gameState;
    public static boolean gridVisible;
    public static short cueId;
    public static int worldIndex;
    public static int stageIndex;
    public static int cellIndex;
    /**
     * Position in the key sequence in handleKeyInput; a negative value turns the sequence off.
     */
    public static int codeStep;

    /**
     * Fills a vertical gradient band from colorTop to colorBottom (0xRRGGBB) on the
     * 220x176 screen, blended over the given number of steps.
     * Bit 0 of flags also fills the screen above the band with colorTop,
     * bit 1 fills the screen below it with colorBottom.
     */
    private static void drawGradientBand(int xPos, int yPos, int w, int h,
                                         int colorTop, int colorBottom, int steps, int flags) {
        // A band wholly left or right of the screen, or of zero size, draws nothing, not even the
        // flagged fills.
        if (xPos >= 220 || xPos + w < 0 || w <= 0 || h <= 0) {
            return;
        } else if (yPos >= 176) {
            if ((flags & 1) != 0) {
                graphics.setColor(colorTop);
                graphics.fillRect(xPos, 0, w, 176);
            }
        } else if (yPos + h < 0) {
            if ((flags & 2) != 0) {
                graphics.setColor(colorBottom);
                graphics.fillRect(xPos, 0, w, 176);
            }
        } else {
            // The strip height is 8.8 fixed point. For h=120 and steps=12, stepY is 2560 (10 px)
            // and drawH is 11; the extra row hides gaps that fractional rounding would leave
            // between strips.
            int stepY = (h << 8) / steps;
            int drawH = (stepY >> 8) + 1;
            int rT = (colorTop >> 16) & 0xFF;
            int gT = (colorTop >> 8) & 0xFF;
            int bT = colorTop & 0xFF;
            // These are signed differences, so the per-step colour change in the next lines can be
            // negative when a channel gets darker.
            int rB = ((colorBottom >> 16) & 0xFF) - rT;
            int gB = ((colorBottom >> 8) & 0xFF) - gT;
            int bB = (colorBottom & 0xFF) - bT;
            int rS = (rB << 8) / steps;
            int gS = (gB << 8) / steps;
            int bS = (bB << 8) / steps;
            int yCur = yPos << 8;
            int rCur = rT << 8;
            int gCur = gT << 8;
            int bCur = bT << 8;
            if (yPos < 0) {
                // band starts above the screen: skip the hidden steps
                int h2 = (((-yPos << 8) / drawH) >> 8);
                yCur += stepY * h2;
                rCur += rS * h2;
                gCur += gS * h2;
                bCur += bS * h2;
            } else if ((flags & 1) != 0) {
                graphics.setColor(colorTop);
                graphics.fillRect(xPos, 0, w, yPos);
            }
            int drawHActual = drawH;
            // Strips are drawn until the band's bottom row or the screen bottom, whichever comes
            // first.
            while (yCur < ((yPos + h) << 8) + 1 && (yCur >> 8) < 176) {
                // Each channel is 8.8. (rCur<<8)&0xFF0000 puts red's whole part in the red byte,
                // gCur&0xFF00 is already in the green byte, and bCur>>8 gives blue. For example,
                // rCur=0x5D80 gives 0x5D0000.
                int color = ((((rCur << 8) & 0xFF0000) | (gCur & 0xFF00))
                        | ((bCur >> 8) & 0xFF));
                graphics.setColor(color);
                // Trims the last strip so it does not spill past yPos+h. The trimmed height is
                // kept for the bottom fill below.
                if ((yCur >> 8) + drawH > yPos + h) {
                    drawHActual = (yPos + h) - (yCur >> 8);
                }
                graphics.fillRect(xPos, yCur >> 8, w, drawHActual);
                rCur += rS;
                gCur += gS;
                bCur += bS;
                yCur += stepY;
            }
            // After the loop, yCur is one step past the last strip, so (yCur>>8)-drawH is taken as
            // that strip's start.
            if ((flags & 2) != 0 && (yCur >> 8) - drawH < 176) {
                graphics.setColor(colorBottom);
                // last band may be truncated — start fill after the drawn rows
                int bottomStart = (yCur >> 8) - drawH + drawHActual;
                graphics.fillRect(xPos, bottomStart, w, 176 - bottomStart);
            }
        }
    }
    
    /**
     * Screen x = 110 + (world px - camera px) * depth / 128. For an offset of 64 px at depth 64,
     * that is 110 + 32 = 142.
     */
    private static int toScreenX(int x, int layerDepth) {
        return 110 + (((x >> 10) - (camSmoothX >> 10)) * layerDepth >> 7);
    }
    
    private static int toScreenY(int y, int layerDepth) {
        return 88 + (((y >> 10) - (camSmoothY >> 10)) * layerDepth >> 7);
    }
    
    /**
     * Scales a length by depth/128, turning a world length into its screen length at that depth.
     */
    private static int scaleProduct(int y, int layerDepth) {
        return (y * layerDepth) >> 7;
    }

    /**
     * The inverse of scaleProduct. For example, divideFixed(32, 20) is 204, so 32 screen px at
     * depth 20 spans 204 world units; callers shift the result left by 10 to get fixed point.
     */
    private static int divideFixed(int y, int layerDepth) {
        return (y << 7) / layerDepth;
    }

    private static int minWorldX(int layerDepth) {
        int anchor = camSmoothX + 220;
        // Shift binds looser than + and -, so the whole sum is shifted by 7 bits. The result is
        // about camSmoothX - 110 px * 128 / depth: at depth 64, the left edge is about 220 world
        // px left of the camera.
        return (-112640 + camSmoothX - anchor << 7) / layerDepth + anchor;
    }

    private static int maxWorldX(int layerDepth) {
        int anchor = camSmoothX + 220;
        return (112640 + camSmoothX - anchor << 7) / layerDepth + anchor;
    }

    private static int minWorldY(int layerDepth) {
        int anchor = camSmoothY + 176;
        // 90112 is 88 << 10, half the screen height in fixed point; this gives the top of the
        // visible world band at this depth.
        return (-90112 + camSmoothY - anchor << 7) / layerDepth + anchor;
    }

    private static int originWorldY(int layerDepth) {
        int anchor = camSmoothY + 176;
        // Equals anchor * (1 - 128 / depth), so at depth 128 the result is 0.
        return (-anchor << 7) / layerDepth + anchor;
    }

    private static int maxWorldY(int layerDepth) {
        int anchor = camSmoothY + 176;
        return (90112 + camSmoothY - anchor << 7) / layerDepth + anchor;
    }

    /**
     * Draws a sprite repeated across the screen width on a parallax layer.
     */
    private static void drawColumnRepeat(int y, int layerDepth, int camChange, int spriteId, int rotation) {
        // One sprite width on screen, turned into fixed-point world units at this depth.
        int span = divideFixed(charWidth(spriteId), layerDepth) << 10;
        int minX = minWorldX(layerDepth) + camChange;
        // Aligns the left edge down to a multiple of span and backs off one more span, so the
        // first copy starts left of the screen and no gap shows at x=0.
        int firstX = minX - minX % span - span;
        int sy = toScreenY(y, layerDepth);
        // The loop steps in screen pixels by the sprite width, so copies butt up against each
        // other until the right edge at 220.
        for (int sx = toScreenX(firstX - camChange, layerDepth); sx < 220; sx += charWidth(spriteId)) {
            drawFrame(spriteId, sx, sy, rotation, 0);
        }
    }

    private static void drawTiledRow(int y, int baseDepth, int camChange, int depthJitter, int posJitterX, int spacing, int spriteId, int rotation) {
        int minX = minWorldX(baseDepth) + camChange;
        int firstX = minX - minX % spacing - spacing;
        int maxX = maxWorldX(baseDepth) + posJitterX;
        for (int x = firstX; x < maxX + spacing; x += spacing) {
            // Depth and x jitter come from hashes of the tile's world x, not of time, so each tile
            // keeps its offsets as the camera moves. A jitter of 1 always gives a remainder of 0,
            // which makes a plain evenly spaced row; a jitter of 0 would divide by zero.
            int layerDepth = baseDepth + hashSeed(x + baseDepth) % depthJitter;
            int sy = toScreenY(y, layerDepth);
            int sx = toScreenX(x - hashSeed(x) % posJitterX - camChange, layerDepth);
            drawFrame(spriteId, sx, sy, rotation, 0);
        }
    }

    private static void drawSprite(int x, int y, int layerDepth, int spriteId, int rotation) {
        drawFrame(spriteId, toScreenX(x, layerDepth), toScreenY(y, layerDepth), rotation, 0);
    }

    /**
     * Star-like tile scatter background (parallax layer with per-tile jitter)
     */
    private static void drawScatter(int maxY, int layerDepth, int spriteId) {
        // Grows with frameTime, so the whole layer drifts sideways over time even while the camera
        // is still.
        int camChange = frameTime << 5;
        int minX = minWorldX(layerDepth) + camChange;
        int maxX = maxWorldX(layerDepth) + camChange;
        int minY = minWorldY(layerDepth);

        int bottom = maxWorldY(layerDepth);
        if (bottom > maxY) {
            bottom = maxY;
        }
        // One cell is 35 px in fixed point, and span is a 560 px grid cell for one sprite.
        int cell = 35840;
        int span = cell * 16;
        // Starting two spans plus one sprite size before the visible edge means sprites jittered
        // in from off screen still get drawn. Rows stop at maxY as well as at the visible bottom.
        for (int y = minY - (divideFixed(getFrameHeight(spriteId), layerDepth) << 10) - span * 2 - minY % span; y < bottom; y += span) {
            for (int x = minX - (divideFixed(charWidth(spriteId), layerDepth) << 10) - span * 2 - minX % span; x < maxX + span; x += span) {
                // x & y seeds each grid cell, with salts 1 and 2 for the x and y offsets. The x
                // offset can reach up to two spans, the reason for the wider start margin.
                int ny = y + hashSeed((x & y) * 4 + 2) % span;
                drawSprite(x + hashSeed((x & y) * 4 + 1) % (span << 1) - camChange, ny, layerDepth, spriteId, 3);
            }
        }
    }

    private static void drawSkyScene() {
        int unit = 51200;
        // The top of the last map row in fixed point, with tiles 16 px high. topY below always
        // works out to 0.
        int groundY = mapRows * 16 - 16 << 10;
        int topY = groundY - groundY;
        int upperTop = 0xDBF5FB;
        int upperBottom = 0x5DE1FF;
        int lowerTop = 0x26B2F1;
        int lowerBottom = 0x0590CE;
        int upperStart = toScreenY(topY, 50);
        int upperHeight = scaleProduct(groundY, 50) >> 10;
        int lowerStart = toScreenY(groundY, 50);
        int lowerEnd = toScreenY(groundY, 100);
        // Sky from world y 0 to the ground at depth 50. Flag 1 fills the screen above it with the
        // top colour.
        drawGradientBand(0, upperStart, 220, upperHeight + 1, upperTop, upperBottom, 12, 1);
        // Passing maxY 0 keeps the scatter to world y below 0, above the sky band's start.
        drawScatter(0, 20, 291);
        drawScatter(0, 40, 292);
        // Flag 2 fills below the lower band with its bottom colour. The layers after it are drawn
        // in rising depth, so nearer ones paint over farther ones.
        drawGradientBand(0, lowerStart, 220, lowerEnd - lowerStart, lowerTop, lowerBottom, 12, 2);
        drawColumnRepeat(groundY, 50, 0, 293, 36);
        // mapCols*16<<9 is half the map width in fixed point, so this sprite sits at the
        // horizontal centre of the map.
        drawSprite(mapCols * 16 << 9, groundY, 60, 298, 0x21);
        // unit is 50 px in fixed point: tiles are 250 px apart, jittered up to 50 px in x and 4 in
        // depth.
        drawTiledRow(groundY, 71, 0, 4, unit, unit * 5, 295, 0x21);
        drawColumnRepeat(groundY, 75, 0, 297, 36);
        drawTiledRow(groundY, 75, unit * 3 - 25600, 4, unit, unit * 5, 295, 0x21);
        drawTiledRow(groundY, 110, unit * 3, 6, unit, unit * 5, 294, 0x21);
        drawTiledRow(groundY, 110, 0, 6, unit * 2, unit * 6, 296, 0x21);
    }

    /**
     * Scatters sprites 195-197 along one row over a range of parallax depths.
     */
    private static void drawStarField(int y, int minDepth, int maxDepth) {
        int unit = 51200;
        int span = unit * 25;
        int count = 0;
        for (int depth = minDepth; depth < maxDepth; depth += 5) {
            int minX = minWorldX(depth);
            int maxX = maxWorldX(depth);
            // Because of precedence, x & y - count*9 means x & (y - count*9). count goes up for
            // every sprite, so each depth layer hashes differently.
            for (int x = minX - (divideFixed(charWidth(195), depth) << 10) - span * 2 - minX % span; x < maxX + span; x += span) {
                int spriteId = 195 + hashSeed(x & y - count * 9) % 3;
                // Each sprite gets an x offset of up to two spans and a depth bump from hashSeed %
                // 10, both taken from hashes of x, y and count.
                drawSprite(x + hashSeed(23423 + (x + 345 & y + 2342 + (count >> 3)) * 5 + 1) % (span << 1), y,
                        depth + hashSeed((x & y + (count << 1)) * 4 + 2) % 10, spriteId, 3);
                count++;
            }
        }
    }

    private static void drawNightScene() {
        int groundY = mapRows * 16 - 16 << 10;
        // Three stacked bands at depth 14 cover world y from -groundY to the ground. Only the top
        // band fills above and only the last fills below, so the bands join with no overlap.
        int skyTop = toScreenY(-groundY, 14);
        int skyMid = toScreenY(groundY >> 1, 14);
        int skyBottom = toScreenY(groundY, 14);
        int floorBottom = toScreenY(groundY, 94);
        drawGradientBand(0, skyTop, 220, skyMid - skyTop, 0x0810, 0x243E, 12, 1);
        drawGradientBand(0, skyMid, 220, skyBottom - skyMid, 0x243E, 0x2846, 12, 0);
        drawGradientBand(0, skyBottom, 220, floorBottom - skyBottom, 0x2846, 0x2544, 12, 2);
        int midX = toScreenX(mapCols * 16 << 9, 16);
        int midY = toScreenY(groundY, 16);
        int backX = toScreenX(mapCols * 16 << 8, 7);
        int backY = toScreenY(groundY - 1310720, 7);
        // The same sprite is drawn four times at one anchor, with a different fourth and fifth
        // argument each time.
        drawFrame(191, backX, backY, 40, 0);
        drawFrame(191, backX, backY, 36, 4);
        drawFrame(191, backX, backY, 24, 5);
        drawFrame(191, backX, backY, 20, 2);
        // The frameTime<<7 offset makes this column scroll on its own over time.
        drawColumnRepeat(groundY - 1474560, 9, frameTime << 7, 189, 20);
        int span = divideFixed(193, 6) << 9;
        drawTiledRow(groundY, 6, 0, 1, 1, span, 193, 36);
        // Half a span of offset places the 194 tiles midway between the 193 tiles in the same row.
        drawTiledRow(groundY, 6, span >> 1, 1, 1, span, 194, 36);
        drawFrame(190, midX, midY, 36, 0);
        drawFrame(190, midX + 1, midY, 40, 4);
        drawStarField(groundY, 14, 54);
        drawColumnRepeat(groundY, 94, 0, 192, 36);
        int rowY = toScreenY(groundY, 94) - 21;
        int width = divideFixed(mapCols * 16, 94) << 10;
        // x counts down from width at frameTime<<6 per tick and wraps after width*1.25, so the
        // sprite crosses and leaves the layer before starting again from the right.
        drawFrame(188, toScreenX(width - (frameTime << 6) % (width + (width >> 2)), 94), rowY, 36, 0);
        for (int n = 0; n < 2; n++) {
            // Switches between sprites 186 and 187 every 256 frameTime units. The two objects are
            // 180 phase units apart in that cycle.
            int spriteId = 186 + ((frameTime >> 8) + n) % 2;
            int phase = (frameTime >> 6) + (n << 6);
            // Each position adds one cos term and half of another at a different speed, which
            // gives a wandering loop around the map's centre x and 800 px above the ground. n<<6
            // puts the second object 64 degrees behind the first.
            drawSprite(((cosTable[phase % 360] + (cosTable[(phase / 2 + 42) % 360] >> 1)) * 16 * 3 >> 3) + (mapCols * 16 << 8),
                    ((cosTable[(phase + 90) % 360] + (cosTable[(phase * 2 + 74) % 360] >> 1)) * 16 * 3 >> 3) + (groundY - 819200), 14, spriteId, 3);
        }
    }

    private static void drawRoadScene() {
        int groundY = mapRows * 16 - 16 << 10;
        int stripeTopA = 0x131135;
        int stripeBottomA = 0x262269;
        int stripeTopB = 0x1A183C;
        int stripeBottomB = 0x332F77;
        int floorTopColor = 0x18144A;
        int floorBottomColor = 0x7A5269;
        int nearY = groundY;
        // 20 screen px at depth 22 turned into world units, so this layer sits that far above the
        // ground on screen.
        int midY = groundY - divideFixed(20480, 22);
        int farY = midY - divideFixed(11264, 20);
        int skyTop = toScreenY(-groundY, 24);
        int skyBottom = toScreenY(farY, 24);
        int floorTop = toScreenY(groundY, 24);
        int floorBottom = toScreenY(groundY, 104);
        // One 32 px stripe pair at depth 20, in world units. The screen loop below steps 32 px and
        // draws two 16 px gradient columns per step.
        int stripe = divideFixed(32, 20) << 10;
        int minX = minWorldX(20);
        for (int sx = toScreenX(minX - minX % stripe - stripe, 20); sx < 220; sx += 32) {
            drawGradientBand(sx, skyTop, 16, skyBottom - skyTop, stripeTopA, stripeBottomA, 12, 1);
            drawGradientBand(sx + 16, skyTop, 16, skyBottom - skyTop, stripeTopB, stripeBottomB, 12, 1);
        }
        drawGradientBand(0, floorTop, 220, floorBottom - floorTop, floorTopColor, floorBottomColor, 12, 2);
        drawColumnRepeat(farY, 20, 0, 392, 36);
        drawColumnRepeat(midY, 22, 0, 394, 36);
        drawColumnRepeat(nearY, 24, 0, 393, 36);
        drawColumnRepeat(nearY, 26, 0, 395, 36);
        // 145408 is 142 << 10, so the 1 px line lies 142 screen px above the ground at depth 44.
        int lineY = groundY - divideFixed(145408, 44);
        graphics.setColor(0x262269);
        graphics.fillRect(0, toScreenY(lineY, 44), 220, 1);
        // 225280 is 220 << 10, so these tiles are one screen width apart at depth 44.
        drawTiledRow(groundY, 44, 0, 1, 1, divideFixed(225280, 44), 397, 36);
        drawColumnRepeat(originWorldY(104), 104, 0, 396, 6);
    }

    private static void drawSceneByMode() {
        // Any currentWorld other than 1 to 3 draws no background.
        switch (currentWorld) {
            case 3:
                drawSkyScene();
                return;
            case 2:
                drawNightScene();
                return;
            case 1:
                drawRoadScene();
                return;
        }
    }

    private static void handleKeyInput(int keyStates) {
        confirmPending = true;
        // The key codes to press in turn. Only the first nine entries can be reached, and the
        // matching only runs in state 11.
        int[] codeKeys = new int[]{0x5C, 0x5C, 0x55, 0x5C, 0x55, 0x55, 0x55, 0x55, 0x55};
        if (gameState == 11) {
            // A key that does not match resets the sequence. At steps 7 and 8 a cell byte is set,
            // and at 9 the best score is raised, the scene changes and the sequence starts over.
            if (codeStep >= 0 && isKeyPressed(keyStates, codeKeys[codeStep])) {
                codeStep++;
                if (codeStep == 7) {
                    // Level data has a 4-byte header, then 30 bytes per world (6 stages of 5
                    // cells). For world 1, stage 2, cell 3 the index is 4+30+10+3 = 47.
                    levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = 1;
                    setCameraPosition(animStep, animFrame, false);
                } else if (codeStep == 8) {
                    levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = 2;
                    setCameraPosition(animStep, animFrame, false);
                } else if (codeStep == 9) {
                    updateBestScore(worldIndex, stageIndex, cellIndex, getBestScore(worldIndex, stageIndex, cellIndex) + 1);
                    changeScene(20);
                    codeStep = 0;
                }
            } else {
                codeStep = 0;
            }
        }
        // Precedence runs grid view, then game lost, then open dialog, then the per-state handling
        // below; only one of them handles the keys.
        if (gridVisible) {
            if (isKeyPressed(keyStates, 0x30008)) {
                // Moves the camera onto the player, rounded down to a whole pixel by clearing the
                // low 10 bits.
                setCameraPosition(playerPos[0] * 16 / 16 >> 10 << 10, playerPos[1] * 16 / 16 >> 10 << 10, false);
                gridVisible = false;
            } else if (confirmPending && isKeyPressed(keyStates, 0x20014)) {
                resetMenu();
                resetKeys();
            }
        } else if (gameLost) {
            onKeyPressed(keyStates);
        } else if (dialogOpen) {
            handleKeyInput2(keyStates);
        } else {
            switch (gameState) {
                case 21:
                case 22:
                case 20:
                case 5:
                    handleKeyInput2(keyStates);
                    return;
                case 10:
                    if ((inputFlags & 1) != 0 && isKeyPressed(keyStates, 0x2000B)) {
                        changeScene(12);
                    }
                    if (isKeyPressed(keyStates, 44)) {
                        if ((inputFlags & 8) != 0) {
                            changeScene(11);
                        }
                        return;
                    } else if ((inputFlags & 2) != 0) {
                        // Each press turns by one degree (256 units). dialogLine records when the
                        // press began, and updateCameraInput uses it for its hold-to-repeat delay.
                        if (isDirty(0x20006)) {
                            heading -= 256;
                            wrapHeading();
                        }
                        if (isDirty(0x20004)) {
                            heading += 256;
                            wrapHeading();
                        }
                        camTarget = heading;
                        dialogLine = gameTime;
                    }
                    break;
                case 11:
                    if (isKeyPressed(keyStates, 44) || isKeyPressed(keyStates, 0x2000B)) {
                        changeScene(10);
                        return;
                    }
                    break;
                case 12:
                    if ((inputFlags & 16) != 0) {
                        // The first direction key sets one of eight headings 45 degrees apart.
                        // Once blinkOn is set, a second key turns a cardinal heading into the
                        // diagonal between the two; for example, 270 plus the 0x20002 key gives
                        // 315.
                        if (!blinkOn) {
                            if (isKeyPressed(keyStates, 0x20002)) {
                                heading = 0;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 0x20006)) {
                                heading = 256 * 90;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 0x20000)) {
                                heading = 256 * 180;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 0x20004)) {
                                heading = 256 * 270;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 107)) {
                                heading = 256 * 45;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 101)) {
                                heading = 256 * 135;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 99)) {
                                heading = 256 * 225;
                                blinkOn = true;
                            } else if (isKeyPressed(keyStates, 105)) {
                                heading = 256 * 315;
                                blinkOn = true;
                            }
                        } else if (isKeyPressed(keyStates, 0x20002)) {
                            if (heading == 256 * 270) {
                                heading = 256 * 315;
                            } else if (heading == 256 * 90) {
                                heading = 256 * 45;
                            }
                        } else if (isKeyPressed(keyStates, 0x20006)) {
                            if (heading == 256 * 180) {
                                heading = 256 * 135;
                            } else if (heading == 256 * 0) {
                                heading = 256 * 45;
                            }
                        } else if (isKeyPressed(keyStates, 0x20000)) {
                            if (heading == 256 * 270) {
                                heading = 256 * 225;
                            } else if (heading == 256 * 90) {
                                heading = 256 * 135;
                            }
                        } else if (isKeyPressed(keyStates, 0x20004)) {
                            if (heading == 256 * 180) {
                                heading = 256 * 225;
                            } else if (heading == 256 * 0) {
                                heading = 256 * 315;
                            }
                        }
                    }
                    if (isKeyPressed(keyStates, 44)) {
                        changeScene(26);
                        return;
                    }
                    break;
                case 27:
                    // cueId holds one bit per allowed direction. An allowed key switches to state
                    // 12 and runs the handler again, so the same press is used as the direction
                    // choice there.
                    if (isKeyPressed(keyStates, 0x20004) && (cueId & 8) != 0 || isKeyPressed(keyStates, 0x20006) && (cueId & 16) != 0 || isKeyPressed(keyStates, 0x20000) && (cueId & 2) != 0 || isKeyPressed(keyStates, 0x20002) && (cueId & 64) != 0 || isKeyPressed(keyStates, 99) && (cueId & 1) != 0 || isKeyPressed(keyStates, 101) && (cueId & 4) != 0 || isKeyPressed(keyStates, 105) && (cueId & 32) != 0 || isKeyPressed(keyStates, 107) && (cueId & 128) != 0) {
                        gameState = 12;
                        handleKeyInput(keyStates);
                        break;
                    }
                    break;
                case 29:
                    // Returns early, so state 29 never reaches the confirm check at the end.
                    return;
                default:
                    if (isKeyPressed(keyStates, 0x2000B)) {
                        changeScene(10);
                    }
                    break;
            }
            if (confirmPending && isKeyPressed(keyStates, 0x20014)) {
                resetMenu();
                resetKeys();
            }
        }
    }

    private static void wrapHeading() {
        // Adds or subtracts whole turns until heading is in [0, 360*256). It loops rather than
        // using %, which works for any size of overshoot.
        for (; heading < 0; heading += 360 * 256) ;
        for (; heading >= 360 * 256; heading -= 360 * 256) ;
    }

    private static void updateCameraInput() {
        if (gameState == 10) {
            if ((inputFlags & 2) != 0) {
                boolean increase = isDirty(0x20004);
                boolean decrease = isDirty(0x20006);
                int held;
                // Rotation only repeats after the key has been held at least 50 time units since
                // the press was recorded.
                if ((increase || decrease) && (held = gameTime - dialogLine) >= 50) {
                    int delta = frameDelta;
                    if (delta > 100) {
                        delta = 100;
                    }
                    held -= 50;
                    if (held > 1000) {
                        held = 1000;
                    }
                    // The rate ramps from 1 to 180 degrees per second over the first 1000 units of
                    // holding, then is scaled by the frame delta. For held 550 and delta 20: 90
                    // deg/s, 90<<8 = 23040, times 20/1000 gives 460 units, about 1.8 degrees.
                    int step = (1 + 179 * held / 1000 << 8) * delta / 1000;
                    if (step > 40 * 250) {
                        step = 40 * 250;
                    }
                    if (increase) {
                        heading += step;
                    } else {
                        heading -= step;
                    }
                    wrapHeading();
                    camTarget = heading;
                }
            }
            if ((inputFlags & 4) != 0) {
                int delta = frameDelta;
                if (delta > 100) {
                    delta = 100;
                }
                // Up and down move animationLoop by 8 per unit of delta within [3072, 10240]. The
                // frame delta is capped at 100, so a long stall cannot jump far.
                if (isDirty(0x20000) && animationLoop < 10240) {
                    animationLoop += delta << 3;
                    if (animationLoop > 10240) {
                        animationLoop = 10240;
                    }
                }
                if (isDirty(0x20002) && animationLoop > 3072) {
                    animationLoop -= delta << 3;
                    if (animationLoop < 3072) {
                        animationLoop = 3072;
                    }
                }
            }
        }
        if (gameState == 11) {
            int dx = 0;
            int dy = 0;
            // Diagonal keys count for both axes. A later check overrides an earlier one, so if
            // both sides are held, left wins over right and down wins over up.
            if (isDirty(0x20006) || isDirty(101) || isDirty(107)) {
                dx = deltaTime * 256;
            }
            if (isDirty(0x20004) || isDirty(99) || isDirty(105)) {
                dx = -deltaTime * 256;
            }
            if (isDirty(0x20000) || isDirty(101) || isDirty(99)) {
                dy = -deltaTime * 256;
            }
            if (isDirty(0x20002) || isDirty(107) || isDirty(105)) {
                dy = deltaTime * 256;
            }
            // Pans by deltaTime*256 fixed-point units per call, a quarter pixel per unit of
            // deltaTime.
            setCameraPosition(animFrame + dx, animStep + dy, false);
        }
    }

    private static void initGameState() {
        doorOpen = true;
        playerPos = new int[14];
        // The helper loading comes before the camera and event resets. The game then starts in
        // state 10 with every inputFlags feature off.
        loadTables();
        initPlayerState();
        allocParticles();
        camSmoothY = 0;
        camSmoothX = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        bannerTop = 0;
        eventData = new int[20];
        dialogSpeed = -1;
        introTimer = -2000;
        choiceIndex = 0;
        bounceTimer = 0;
        // 112640 and 90112 are 110<<10 and 88<<10, the screen centre in fixed point. 180224 is
        // 176<<10.
        saleCount = 112640;
        questStep = 90112;
        cornerX = 0;
        cornerY = -51200;
        bestLap = 0;
        lapTime = 0;
        boundX = 180224;
        boostTime = 180224;
        angle = 0;
        bulletDirection = 10;
        maxFallSpeed = 800;
        gameState = 10;
        inputFlags = 0;
    }
    
    private static void initLevelParams() {
        ballX = 27648;
        // When dialogSpeed is even, ballX is mirrored across the 220 px width. With the -1 set in
        // initGameState it stays at 27 px.
        if ((dialogSpeed & 1) == 0) {
            ballX = 225280 - ballX;
        }
        // The shift binds last, so the whole pixel expression becomes fixed point.
        ballY = 176 - getFontHeight(1024) - 57 << 10;
        // The magnitude is 4500 plus 0 to 2047 from the masked random value, then times 4; the
        // sign is negative when dialogSpeed is even. For a masked value of 100 and even parity,
        // the result is -4600<<2 = -18400.
        shopIndex = ((dialogSpeed & 1) == 0 ? -4500 - (nextPositiveRandom() & 0x7FF) : 4500 + (nextPositiveRandom() & 0x7FF)) << 2;
        shopPrice = -14000;
    }
}
