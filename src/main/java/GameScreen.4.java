/*
 * Animates and draws a jointed figure with a hanging chain and a rotating polygon craft that can
 * burst into pieces, runs a clamped camera that follows a target, and loads a level's object
 * placement and script into shared arrays. All state lives in public static fields, so methods
 * pass data by writing and reading them. Per frame, updateFigure moves the joints and chain, and
 * drawPlayer turns the player's world position into screen coordinates before drawing. loadFigure
 * must run before any figure method, and loadLevel needs stageTable, levelData, tileMap and
 * playerState filled. Angles index sine and cosine tables by whole degrees 0..359 with values
 * scaled by 65536, and positions carry 10 fractional bits.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixels;
    public static int frameCounter;
    public static int camOffsetY;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static int currentSoundIndex;
    public static int textOffset;
    public static int lastKey = -1;
    public static int screenWidth = 220;
    public static int gameTime;
    public static int deltaTime;
    public static boolean blinkState;
    public static boolean braking;
    public static byte[] levelData2;
    public static int[] levelData;
    public static DataInputStream dataStream;
    public static Graphics graphics;
    public static boolean menuActive;
    public static int selectedItem;
    public static int level;
    public static int experience;
    public static int coinCount;
    public static int enemyCount;
    public static int enemyCount2;
    public static int cursorY;
    public static int hitCount;
    public static int hudTimer;
    public static int hudCount;
    public static int limit;
    public static int menuCursor;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int mapCols;
    public static int mapRows;
    public static short[] tileMap;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] playerState;
    public static int[] spriteOffsets;
    // 5 limbs of 18 values each: offsets, joint positions, angles and angular speeds
    public static int[] skeleton;
    /**
     * Counts 0..3 in updateFigure; forces are applied only on calls where it is 0.
     */
    public static int forceTick;
    /**
     * In 1/256 degree, kept in 0..92159 (360 * 256) by stepJoints.
     */
    public static int bodyAngle;
    public static int angularVelocity;
    public static int bodyX;
    public static int bodyY;
    public static int lastForceX;
    public static int lastForceY;
    // 8 links of 4 values each: x, y, vx, vy in 22.10 fixed point
    public static int[] chain;
    public static int overlayParam;
    public static int overlayPosition;
    public static int overlayStart;
    public static int overlayType;
    public static int markerTime;
    public static byte[] craftModel;
    public static int[] craftColors;
    public static byte[] craftPoints;
    public static boolean craftLoaded;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int[] script;
    // 10 values per object
    public static int[] objects;
    public static int objectCount;
    public static int scriptEnd;
    public static int scriptEntry;
    public static int[] scriptRegisters;
    public static int markerTarget;
    public static int markerCount;
    public static int aimAngle;
    public static boolean explosionDone;
    public static int explosionSeed;
    public static int cameraTime;
    public static int explosionTime;
    public static int craftState;
    public static int[] stageTable;
    public static int worldIndex;
    public static int stageIndex;
    public static int areaIndex;

    // Draws a limb segment with a one pixel outline on one or both sides
    private static void drawSegment(int x1, int y1, int x2, int y2, int angle, boolean thickBoth, int index) {
        // Sideways segments (45..134 or 225..314 degrees, where x follows the sine) get their
        // outline shifted vertically and the rest horizontally, so the outline lies beside the
        // line and not along it; for example angle 100 puts the outline one pixel below.
        int outerDx = 0;
        int outerDy = 0;
        int innerDx = 0;
        int innerDy = 0;
        if (angle < 315 && angle >= 45) {
            if (angle < 135) {
                outerDy = -1;
                innerDy = 1;
            } else if (angle < 225) {
                outerDx = -1;
                innerDx = 1;
            } else {
                outerDy = -1;
                innerDy = 1;
            }
        } else {
            outerDx = -1;
            innerDx = 1;
        }
        // Limbs 0 and 1 and the torso (passed as 0) use one colour pair and limbs 2 to 4 the
        // other; the outline is drawn first so the centre line covers it.
        graphics.setColor(index < 2 ? 10106894 : 5053447);
        if (thickBoth) {
            graphics.drawLine(x1 + outerDx, y1 + outerDy, x2 + outerDx, y2 + outerDy);
        }
        graphics.drawLine(x1 + innerDx, y1 + innerDy, x2 + innerDx, y2 + innerDy);
        graphics.setColor(index < 2 ? 16549420 : 8274710);
        graphics.drawLine(x1, y1, x2, y2);
    }

    // Computes the joint positions of every limb around the body at (x, y)
    private static void placeSkeleton(int x, int y) {
        bodyX = x;
        bodyY = y;
        // Each joint is the limb's body offset rotated by the body angle; from it, the elbow and
        // tip follow by adding sine times length to x and subtracting cosine times length from y,
        // so 0 degrees points up and 90 points right. Limb 2 has an upper length of 18 and the
        // others 11, and every lower part is 12 long.
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            int rotation = bodyAngle >> 8;
            int jointX = bodyX + (skeleton[base] * cosTable[rotation] - skeleton[base + 1] * sinTable[rotation] >> 16);
            int jointY = bodyY + (skeleton[base + 1] * cosTable[rotation] + skeleton[base] * sinTable[rotation] >> 16);
            skeleton[base + 2] = jointX;
            skeleton[base + 3] = jointY;
            int upperAngle = (rotation + (skeleton[base + 4] + skeleton[base + 6] >> 8)) % 360;
            int upperLength = limb == 2 ? 18 : 11;
            skeleton[base + 9] = jointX + (sinTable[upperAngle] * upperLength >> 16);
            skeleton[base + 10] = jointY - (cosTable[upperAngle] * upperLength >> 16);
            skeleton[base + 8] = upperAngle;
            int lowerAngle = (upperAngle + (skeleton[base + 11] + skeleton[base + 13] >> 8)) % 360;
            skeleton[base + 16] = skeleton[base + 9] + (sinTable[lowerAngle] * 12 >> 16);
            skeleton[base + 17] = skeleton[base + 10] - (cosTable[lowerAngle] * 12 >> 16);
            skeleton[base + 15] = lowerAngle;
        }
    }

    // Integrates joint swings; hitting a limit bounces back and passes momentum on
    private static void stepJoints() {
        // Each swing is kept in 0..limit. On hitting either end, the speed reverses at a quarter
        // strength, and part of it moves on: with an upper speed of 800, angularVelocity gains 50,
        // the lower speed loses 100 and the upper speed becomes -200. A lower part hitting its end
        // passes an eighth of its speed back to the upper part.
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            skeleton[base + 6] += skeleton[base + 7];
            if (skeleton[base + 6] > skeleton[base + 5]) {
                skeleton[base + 6] = skeleton[base + 5];
                angularVelocity += skeleton[base + 7] >> 4;
                skeleton[base + 14] -= skeleton[base + 7] >> 3;
                skeleton[base + 7] = -skeleton[base + 7] >> 2;
            } else if (skeleton[base + 6] < 0) {
                skeleton[base + 6] = 0;
                angularVelocity += skeleton[base + 7] >> 4;
                skeleton[base + 14] -= skeleton[base + 7] >> 3;
                skeleton[base + 7] = -skeleton[base + 7] >> 2;
            }
            skeleton[base + 13] += skeleton[base + 14];
            if (skeleton[base + 13] > skeleton[base + 12]) {
                skeleton[base + 13] = skeleton[base + 12];
                skeleton[base + 7] += skeleton[base + 14] >> 3;
                skeleton[base + 14] = -skeleton[base + 14] >> 2;
            } else if (skeleton[base + 13] < 0) {
                skeleton[base + 13] = 0;
                skeleton[base + 7] += skeleton[base + 14] >> 3;
                skeleton[base + 14] = -skeleton[base + 14] >> 2;
            }
        }
        bodyAngle += angularVelocity;
        // Damps body spin by 245/256, about 4 percent per step.
        angularVelocity = angularVelocity * 245 >> 8;
        while (bodyAngle < 0) {
            bodyAngle += 92160;
        }
        while (bodyAngle >= 92160) {
            bodyAngle -= 92160;
        }
    }

    private static void drawArm(int limb) {
        int base = limb * 18;
        drawSegment(skeleton[base + 2], skeleton[base + 3], skeleton[base + 9], skeleton[base + 10], skeleton[base + 8], false, limb);
        int upperStep;
        // The upper angle plus 215, split into 45 degree sectors, gives the frame from bits 1-2
        // and the sprite variant from bit 0.
        int upperFrame = (upperStep = (skeleton[base + 8] + 215) / 45) >> 1 & 3;
        int upperSprite = (limb > 1 ? 8 : 6) + (upperStep & 1);
        drawSegment(skeleton[base + 9], skeleton[base + 10], skeleton[base + 16], skeleton[base + 17], skeleton[base + 15], false, limb);
        drawSprite(upperSprite, skeleton[base + 9] - 3, skeleton[base + 10] - 3, 20, upperFrame);
        int lowerStep;
        // Lower angles use 22.5 degree steps: angle 70 gives (270 * 4) / 90 = 12, so frame 3,
        // sprite base plus 0, and offsets from spriteOffsets entries 40 and 41.
        int lowerFrame = (lowerStep = (skeleton[base + 15] + 200) * 4 / 90) >> 2 & 3;
        drawSprite((limb > 1 ? 22 : 10) + (lowerStep & 3), skeleton[base + 16] - spriteOffsets[16 + ((lowerStep & 0xf) << 1)],
                skeleton[base + 17] - spriteOffsets[17 + ((lowerStep & 0xf) << 1)], 20, lowerFrame);
    }

    private static void drawTorso() {
        // Uses limb 2's values (base 36) as the torso and outlines it on both sides.
        drawSegment(skeleton[38], skeleton[39], skeleton[45], skeleton[46], skeleton[44], true, 0);
        int step;
        int frame = (step = skeleton[51] * 2 / 90) >> 1 & 3;
        drawSprite(4 + (step & 1), skeleton[45] - spriteOffsets[(step & 7) << 1], skeleton[46] - spriteOffsets[((step & 7) << 1) + 1], 20, frame);
    }

    /**
     * The back pass draws only limbs 4 and 3. The front pass draws the torso, limbs 1 and 0, then
     * the body sprite in 11.25 degree steps: rotation 100 gives step 8, frame 1, sprite 14.
     */
    private static void drawFigure(boolean back) {
        if (back) {
            drawArm(4);
            drawArm(3);
            return;
        }
        drawTorso();
        drawArm(1);
        drawArm(0);
        int step;
        int frame = (step = (bodyAngle >> 8) * 8 / 90) >> 3 & 3;
        drawSprite(14 + (step & 7), bodyX, bodyY, 3, frame);
    }

    // Pushes every joint according to a force vector, scaled down by divisor
    private static void applyForce(int dx, int dy, int divisor) {
        int direction;
        // Turns the atan2 result into a 0..359 degree direction, then maps it with (630 -
        // direction) % 360 onto the angle convention the limbs use.
        if ((direction = atan2(dy, dx) * 180 / 205887) < 0) {
            direction = 360 + direction;
        }
        int facing = (630 - direction) % 360;
        int strength;
        if ((strength = magnitude(dx, dy) >> 6) < 0) {
            strength = 0;
        } else if (strength > 256) {
            strength = 256;
        }
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            int upperDiff;
            // The push grows with the square of how far the limb angle is from the force
            // direction, keeping its sign: a difference of 90 at strength 256 with divisor 2500
            // gives 8100 * 256 / 2500 + 1 = 830.
            int upperPush = (upperDiff = 180 - (skeleton[base + 8] + facing) % 360) * upperDiff * strength / divisor + 1;
            if (upperDiff < 0) {
                upperPush = -upperPush;
            }
            skeleton[base + 7] += upperPush;
            int lowerDiff;
            int lowerPush = (lowerDiff = 180 - (skeleton[base + 15] + facing) % 360) * lowerDiff * strength / divisor + 1;
            if (lowerDiff < 0) {
                lowerPush = -lowerPush;
            }
            skeleton[base + 14] += lowerPush;
        }
    }

    // Simulates the chain hanging from the torso joint with fixed link length and gravity
    private static void updateChain() {
        // Link 0 is pinned to the torso's elbow, converted to 10-bit fixed point; the other seven
        // links follow it in order.
        chain[0] = skeleton[45] << 10;
        chain[1] = skeleton[46] << 10;
        for (int link = 4; link < 32; link += 4) {
            chain[link] += chain[link + 2];
            chain[link + 1] += chain[link + 3];
            chain[link + 2] = chain[link + 2] * 255 >> 8;
            chain[link + 3] = chain[link + 3] * 255 >> 8;
            int dx = chain[link] - chain[link - 4];
            int dy = chain[link + 1] - chain[link - 3];
            int distance;
            // Each link first moves by its velocity with 255/256 damping, then is pulled back to
            // exactly 8 pixels from the previous link; below one pixel of separation the rescale
            // is skipped to avoid dividing by zero.
            if ((distance = magnitude(dx, dy) >> 10) > 0) {
                dx = dx * 8 / distance;
                dy = dy * 8 / distance;
            }
            int oldX = chain[link];
            int oldY = chain[link + 1];
            chain[link] = chain[link - 4] + dx;
            chain[link + 1] = chain[link - 3] + dy;
            // An eighth of the correction feeds back into velocity so the chain swings, and 150 is
            // added to y velocity each step as gravity.
            chain[link + 2] += chain[link] - oldX >> 3;
            chain[link + 3] += (chain[link + 1] - oldY >> 3) + 150;
        }
    }

    private static void drawChain(int x, int y) {
        graphics.setColor(5715987);
        int prevX = chain[0] >> 10;
        int prevY = chain[1] >> 10;
        // Shifts the whole chain so its first link lands on (x, y).
        int offsetX = x - prevX;
        int offsetY = y - prevY;
        for (int link = 4; link < 32; link += 4) {
            int nextX = chain[link] >> 10;
            int nextY = chain[link + 1] >> 10;
            graphics.drawLine(prevX + offsetX, prevY + offsetY, nextX + offsetX, nextY + offsetY);
            prevX = nextX;
            prevY = nextY;
        }
        int dx = prevX - skeleton[45];
        int dy = prevY - skeleton[46];
        int direction;
        // The end sprite is turned along the line from the torso joint to the last link, in 45
        // degree steps using sprites 74 and 75.
        if ((direction = atan2(dy << 16, dx << 16) * 180 / 205887) < 0) {
            direction = 360 + direction;
        }
        int step;
        int frame = (step = (direction + 180) * 2 / 90) >> 1 & 3;
        drawSprite(74 + (step & 1), prevX + offsetX - spriteOffsets[48 + ((step & 7) << 1)], prevY + offsetY - spriteOffsets[49 + ((step & 7) << 1)], 20, frame);
    }

    private static void loadFigure() {
        skeleton = readInts(0, 568, 360, (int[]) null);
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            // Only the two offset values per limb are rescaled; angles, limits and speeds stay as
            // read.
            skeleton[base] = skeleton[base] * 16 / 16;
            skeleton[base + 1] = skeleton[base + 1] * 16 / 16;
        }
        spriteOffsets = readInts(0, 928, 256, (int[]) null);
        for (int index = 0; index < spriteOffsets.length; index++) {
            spriteOffsets[index] = spriteOffsets[index] * 16 / 16;
        }
        chain = new int[32];
        for (int index = 0; index < 32; index++) {
            chain[index] = 0;
        }
    }

    /**
     * After this, loadFigure must run again before any figure method is called.
     */
    private static void unloadFigure() {
        spriteOffsets = null;
        skeleton = null;
        chain = null;
    }

    private static void updateFigure(int x, int y) {
        // Every fourth call applies two forces: the input itself, weakly with divisor 2500, and
        // its change since the last sample, more strongly with divisor 350. Going from (0, 0) to
        // (100, 0) applies (100, 0) twice.
        if (forceTick == 0) {
            applyForce(x, y, 2500);
            int previousX = lastForceX;
            lastForceX = x;
            int deltaX = previousX - lastForceX;
            int previousY = lastForceY;
            lastForceY = y;
            applyForce(-deltaX, -(previousY - lastForceY), 350);
        }
        stepJoints();
        updateChain();
        forceTick++;
        if (forceTick == 4) {
            forceTick = 0;
        }
        // Moves the overlay 1024 per call; after 65 calls it has passed 65536 below overlayStart
        // and jumps to -10240.
        overlayPosition -= 1024;
        if (overlayStart - overlayPosition > 65536) {
            overlayPosition = -10240;
        }
    }

    private static void drawPlayer(boolean back, boolean withChain) {
        // Screen position is the centring margin for the view plus the player's pixel position
        // plus the view size, minus the camera's pixel position.
        int x = (220 - viewWidth) / 2 + ((playerState[0] * 16 / 16 >> 10) + viewWidth - (cameraX >> 10));
        int y = (176 - viewHeight) / 2 + ((playerState[1] * 16 / 16 >> 10) + viewHeight - (cameraY >> 10));
        // The back pass places the skeleton, and the front pass reuses those positions, so both
        // must run in that order within a frame.
        if (back) {
            placeSkeleton(x, y);
            drawFigure(back);
            return;
        }
        drawFigure(back);
        if (withChain) {
            drawChain(skeleton[45], skeleton[46]);
        }
        if ((playerState[13] & 2) != 0 && markerCount != 0) {
            int sinceMarker;
            // For 2000 units of gameTime after markerTime the marker switches between two sprites
            // every 200 units, then stays on the plain one; variant 1 marks the player's object as
            // the current target.
            int blink = (sinceMarker = gameTime - markerTime) <= 2000 && (sinceMarker / 200 & 1) == 0 ? 3 : 0;
            int variant = 0;
            if (playerState[12] == markerTarget) {
                variant = 1;
            }
            drawSprite(blink + (variant + 45), x, y - 29 - 10, 3, 0);
        }
    }

    private static void emitExhaust() {
        // Emits a particle at the player moving opposite the aim direction, at most 1024 per step
        // (one pixel in 10-bit fixed point).
        addParticle(playerState[0], playerState[1], -sinTable[(aimAngle >> 8) % 360] >> 6, -cosTable[(aimAngle >> 8) % 360] >> 6);
    }

    private static void setOverlay(int type, int param, int position) {
        // Has no effect in world 0, stage 0.
        if (worldIndex != 0 || stageIndex != 0) {
            overlayType = type;
            overlayParam = param;
            overlayPosition = position;
            overlayStart = position;
        }
    }

    private static void loadCraftModel() {
        // Loads only once; the first two model bytes are counts and the rest are x, y pairs, so
        // craftPoints holds one transformed pair per model point.
        if (craftLoaded) {
            return;
        }
        craftModel = readBytes(0, 1184, 38, (byte[]) null);
        craftColors = readInts(0, 1222, 28, (int[]) null);
        craftPoints = new byte[craftModel.length - 2];
        craftLoaded = true;
    }

    private static void drawCraft(int x, int y, int angle, int scale, boolean withPilot) {
        y--;
        // Burst: the piece count drops by one every 64 units of explosionTime from 24. Each piece
        // gets a distance below scale (0 is replaced by 1 for the modulo), a direction within an
        // eighth of that distance around the angle, an upward drift that grows with time and a
        // weight of 512..1023, and a size up to 2.
        if (craftState == 12 && !explosionDone) {
            int pieces = 24 - (explosionTime >> 6);
            for (int piece = 0; piece < pieces; piece++) {
                if (scale == 0) {
                    scale = 1;
                }
                int distance;
                int spread;
                if ((spread = (distance = noise(angle * piece) % scale) >> 3) == 0) {
                    spread = 1;
                }
                int direction;
                for (direction = (angle + noise(piece) % spread - (spread >> 1)) % 360; direction < 0; direction += 360) {}
                int dirX = sinTable[direction] * 16 / 16;
                int dirY = cosTable[direction] * 16 / 16;
                int offsetX = (dirX >> 8) * distance >> 10;
                int offsetY = (dirY >> 8) * distance >> 10;
                int weight = 512 + (noise(piece * angle) & 0x1ff);
                int lift = -(explosionTime * weight >> 10) >> 5;
                int size;
                if ((size = (piece + (explosionTime >> 6)) * 3 / 6) > 2) {
                    size = 2;
                }
                drawSprite(1 + size, x + offsetX, y + offsetY + lift, 3, (explosionSeed + piece * 377 >> 8) + noise(piece) & 3);
            }
            return;
        }
        if (craftState == 10 || craftState == 11) {
            int sin = sinTable[angle % 360] * 16 / 16;
            int cos = cosTable[angle % 360] * 16 / 16;
            int modelPos = 0;
            int colorIndex = 0;
            int triangleCount = craftModel[modelPos++];
            int lineCount = craftModel[modelPos++];
            // rotate and scale the model points
            for (int point = 0; point < craftPoints.length; point += 2) {
                // A scale of 128 keeps the model's size, since x is multiplied by (128 + scale) /
                // 256; results are stored as bytes and so must fit in -128..127, and y is raised
                // by 3 pixels.
                int pointX = craftModel[modelPos++] * (128 + scale) >> 8;
                byte pointY = craftModel[modelPos++];
                craftPoints[point] = (byte) (pointX * sin - pointY * cos >> 16);
                craftPoints[point + 1] = (byte) ((pointX * cos + pointY * sin >> 16) - 3);
            }
            if (withPilot) {
                int step;
                int frame = (step = (360 - angle % 360 + 120) * 2 / 90) >> 1 & 3;
                int sprite = 4 + (step & 1);
                // The pilot sits on model point 10 (entries 20 and 21).
                int pilotX = x + craftPoints[20];
                int pilotY = y + craftPoints[21];
                drawSprite(sprite, pilotX - spriteOffsets[(step & 7) << 1], pilotY - spriteOffsets[((step & 7) << 1) + 1], 20, frame);
            }
            int index = 0;
            // each quad is drawn as two triangles
            for (; triangleCount > 0; triangleCount--) {
                graphics.setColor(craftColors[colorIndex++]);
                int x1 = x + craftPoints[index++];
                int y1 = y + craftPoints[index++];
                int x2 = x + craftPoints[index++];
                int y2 = y + craftPoints[index++];
                int x3 = x + craftPoints[index++];
                int y3 = y + craftPoints[index++];
                int x4 = x + craftPoints[index++];
                int y4 = y + craftPoints[index++];
                fillTriangle(x1, y1, x2, y2, x4, y4);
                fillTriangle(x2, y2, x3, y3, x4, y4);
            }
            for (; lineCount > 0; lineCount--) {
                graphics.setColor(craftColors[colorIndex++]);
                int x1 = x + craftPoints[index++];
                int y1 = y + craftPoints[index++];
                int x2 = x + craftPoints[index++];
                int y2 = y + craftPoints[index++];
                graphics.drawLine(x1, y1, x2, y2);
            }
            drawSprite(0, x, y, 10, 0);
            drawSprite(0, x - 1, y, 6, 4);
        }
    }

    private static void resetCamera() {
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraY = 0;
        cameraX = 0;
        // Bounds in 10-bit fixed point, with 16 pixels per tile. With viewWidth 200 the margin is
        // 10, so minX is 2 << 10 = 2048; 30 columns give maxX 462 << 10. A map smaller than the
        // view gets max raised to min, so the camera cannot move on that axis.
        cameraMinX = (220 - viewWidth) / 2 - 8 << 10;
        cameraMinY = (176 - viewHeight) / 2 - 8 << 10;
        cameraMaxX = mapCols * 16 - (220 - viewWidth) / 2 - 8 << 10;
        cameraMaxY = mapRows * 16 - (176 - viewHeight) / 2 - 8 << 10;
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
    }

    private static void setCameraTarget(int x, int y, boolean snap) {
        cameraTargetX = x;
        cameraTargetY = y;
        if (snap) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            clampCamera();
        }
    }

    // Moves the camera towards its target, faster the more time has passed
    private static void updateCamera() {
        int factor;
        // The catch-up factor is cameraTime * 1024 / 150, capped at full: cameraTime 30 gives 204,
        // moving about 20 percent of the remaining distance, and 150 or more jumps straight to the
        // target.
        if ((factor = cameraTime * 1024 / 150) > 1024) {
            factor = 1024;
        }
        cameraX += (cameraTargetX - cameraX) * factor >> 10;
        cameraY += (cameraTargetY - cameraY) * factor >> 10;
        clampCamera();
    }

    private static void clampCamera() {
        if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
            // Clamping the target too stops the camera pulling against the edge on later updates.
            cameraTargetX = cameraX;
        } else if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
            cameraTargetX = cameraX;
        }
        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
            cameraTargetY = cameraY;
            // Returning here skips the minimum check, which is safe to skip since resetCamera
            // keeps max at or above min.
            return;
        }
        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
            cameraTargetY = cameraY;
        }
    }

    /**
     * Returns the first index holding the marker, or -1 if absent.
     */
    private static int findScriptMarker(int marker) {
        for (int index = 0; index < script.length; index++) {
            if (script[index] == marker) {
                return index;
            }
        }
        return -1;
    }

    // Links script blocks to the objects they belong to; each block ends with -6
    private static void linkScript() {
        // Scans from after the -4 marker (from 0 if it is absent) until -3 or -5. Each block is a
        // type word, an argument word, a body and a closing -6, which must be present or the inner
        // scan runs past the end. Type 3 sets scriptEntry to the argument's position; type 1
        // stores the body start in slot 0 of object (argument - 67108864); any other type stores
        // it in slot 1 of every object whose id equals argument - 134217728.
        for (int pos = findScriptMarker(-4) + 1; script[pos] != -3 && script[pos] != -5; pos++) {
            int type = script[pos];
            pos++;
            if (type == 3) {
                scriptEntry = pos;
            } else if (type != 1) {
                for (int obj = 0; obj < objectCount; obj++) {
                    if (objects[obj * 10 + 2] == script[pos] - 134217728) {
                        objects[obj * 10 + 1] = pos + 1;
                    }
                }
            } else {
                objects[(script[pos] - 67108864) * 10] = pos + 1;
            }
            for (; script[pos] != -6; pos++) {}
        }
    }

    private static void loadLevel() {
        // Each world takes 108 stageTable values, each stage 18, and each area 3 starting at
        // offset 3; the area's first value picks a three-value levelData record from 178 that is
        // passed to readInts, and its second value opens the object stream.
        script = readInts(levelData[178 + stageTable[worldIndex * 108 + stageIndex * 18 + 3 + areaIndex * 3] * 3],
                levelData[178 + (stageTable[worldIndex * 108 + stageIndex * 18 + 3 + areaIndex * 3] * 3 + 1)],
                levelData[178 + (stageTable[worldIndex * 108 + stageIndex * 18 + 3 + areaIndex * 3] * 3 + 2)], (int[]) null);
        for (int index = 0; index < 14; index++) {
            playerState[index] = 0;
        }
        openStream(stageTable[worldIndex * 108 + stageIndex * 18 + 3 + areaIndex * 3 + 1]);
        try {
            playerState[6] = dataStream.readShort() << 10;
            playerState[7] = dataStream.readShort() << 10;
            objectCount = dataStream.readShort();
            objects = new int[objectCount * 10];
            int tile = -1;
            for (int obj = 0; obj < objectCount; obj++) {
                // tile gap to the next object, one or two bytes
                int skip;
                // A negative first byte carries the high 7 bits: bytes 0x81 0x05 give (1 << 8) + 5
                // = 261.
                if ((skip = dataStream.readByte()) < 0) {
                    skip = ((skip & 0x7f) << 8) + (dataStream.readByte() & 0xff);
                }
                // tile starts at -1, so a gap of 0 places the first object on tile 0.
                tile += skip + 1;
                // Keeps bit 15 of the tile, then stores bit 14 with the object index in the bits
                // below it.
                tileMap[tile] &= 0x8000;
                tileMap[tile] |= (short) (16384 + obj);
                objects[obj * 10 + 2] = dataStream.readByte();
                objects[obj * 10 + 5] = dataStream.readByte();
                objects[obj * 10 + 8] = objects[obj * 10 + 5];
                objects[obj * 10 + 9] = tile;
            }
        } catch (Exception e) {}
        closeStream();
        scriptRegisters = new int[7];
        // Reset before linking, so it stays -1 when the script has no type 3 block.
        scriptEntry = -1;
        linkScript();
        scriptEnd = findScriptMarker(-5);
        // The player starts on the spawn point read from the stream.
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void unloadLevel() {
        script = null;
        objects = null;
        scriptRegisters = null;
    }
}
