/*
 * Drives a canvas intro sequence and draws the loading screen, the in-game HUD and a message
 * dialog, all through static fields shared with the rest of the class. updatePhysics adds
 * deltaTime to several timers, steps a phase state machine, and runs the ball in fixed 50-unit
 * sub-steps. renderFrame2 then draws the same state. Positions are in 1/1024 pixel on a 220 by 176
 * screen, so 110<<10 and 88<<10 mark the centre. showDialog sets up a message box, handleKeyInput2
 * pages through it or closes it, and drawTransitionPanel paints it. graphics, cosTable, eventData
 * (20 slots) and playerPos (13 or more slots) must be set before any draw or update runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixels;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * The PNG chunk type names for the end marker and for image data, as byte arrays.
     */
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static int chunkLength;
    public static int chunkPos;
    public static byte[] backBuffer = new byte[9336];
    public static boolean[] keyStates;
    public static Player musicPlayer;
    /**
     * MIDP font constants: 64 is the proportional face; the plain style and medium size are 0, the
     * bold style is 1 and the large size is 16.
     */
    public static Font smallFont = Font.getFont(64, 0, 0);
    public static Font boldFont2 = Font.getFont(64, 1, 16);
    public static int textOffset;
    public static int lastKey = -1;
    public static int screenHeight = 176;
    public static int startTime;
    public static int frameTime;
    public static int tickCount;
    public static int deltaTime;
    public static int pauseTime;
    public static int lastTime;
    public static int frameDelay;
    public static short[] configData;
    public static boolean initDone;
    public static String[] strings = new String[274];
    public static int pendingAction = 0;
    public static Graphics graphics;
    public static boolean menuActive;
    public static GameScreen instance;
    public static int limit;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuPage;
    public static int cameraX3;
    public static int textStartX;
    public static int textStartY;
    public static int textBoxWidth;
    public static int dropX;
    public static int scrollOffset;
    public static int[] cosTable;
    public static int currentCharacter;
    public static int levelWidth;
    public static int levelHeight;
    public static int tileCount;
    public static int enemyCount;
    public static int itemCount;
    public static int[] playerPos;
    public static int spawnX;
    public static int spawnY;
    public static boolean spritesLoaded;
    public static int savedChecksum;
    public static int activeItem;
    public static int activeFlag;
    /**
     * Bar value in the range 0..17000, which drawHud maps onto 114 pixels.
     */
    public static int fallTimer;
    public static boolean confirmPending;
    public static int inputFlags;
    public static int introPhase;
    public static int phaseTimer;
    public static int introTimer;
    public static int choiceIndex;
    public static int bounceTimer;
    /**
     * Ball position in 1/1024 pixel; shopIndex and shopPrice hold its x and y velocity per 50-unit
     * sub-step.
     */
    public static int ballX;
    public static int ballY;
    public static int shopIndex;
    public static int shopPrice;
    public static int saleCount;
    public static int questStep;
    public static int cornerX;
    public static int cornerY;
    public static int eventFlag;
    public static int[] eventData;
    public static int bannerTop;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    public static int maxX;
    public static int maxY;
    public static int batteryLevel;
    public static int animIndex;
    /**
     * boundX and bestLap are the camera targets; batteryLevel and animIndex ease toward them and
     * centre the button pad.
     */
    public static int boundX;
    public static int bestLap;
    public static int activeCount;
    public static boolean logoLoaded;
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
    public static int animPhase;
    public static int nextEventTime;
    public static int gameState;
    public static int bombCount;
    public static boolean exitRequested;
    public static int worldIndex;
    public static int stageIndex;

    /** Advance the intro animation and its ball physics */
    private static void updatePhysics() {
        // choiceIndex is the debt of sub-steps still to run, and bounceTimer is the debt of
        // 25-unit updateFrame steps, which only starts growing at phase 2.
        introTimer += deltaTime;
        phaseTimer += deltaTime;
        choiceIndex += deltaTime;

        if (introPhase >= 2) {
            bounceTimer += deltaTime;
        }

        nextEventTime = phaseTimer;
        animPhase = nextEventTime;

        // Camera targets follow the ball
        if (ballX >= 0 && ballX < 225280) {
            // Exaggerates the ball's offset from the centre by 1.5. For example, ballX of 100 px
            // (102400) gives 112640 - 10240*3/2 = 97280, which is 95 px.
            boundX = 112640 - (112640 - ballX) * 3 / 2;
        }
        if (ballY >= 0 && ballY < 180224) {
            bestLap = 90112 - (90112 - ballY) * 3 / 2;
        }
        // From phase 6 on, once phaseTimer passes 1366 the camera target locks to the centre;
        // before phase 11 the vertical target locks too.
        if (introPhase >= 6 && phaseTimer > 1366) {
            boundX = 112640;
            if (introPhase < 11) {
                bestLap = 90112;
            }
        }

        // Moves deltaTime/150 of the remaining gap per frame. With deltaTime 30 that is a fifth of
        // the gap.
        batteryLevel += (boundX - batteryLevel) * deltaTime / 150;
        animIndex += (bestLap - animIndex) * deltaTime / 150;

        // Phase state machine
        switch (introPhase) {
            case -1:
                // Waits until introTimer, which may have been set negative elsewhere, reaches
                // zero.
                if (introTimer >= 0) {
                    introPhase++;
                }
                break;

            case 0:
                if (introTimer > 500) {
                    playTrack(0, 1);
                    introPhase++;
                }
                break;

            case 1: // ball launch
                if (introTimer > 2900) {
                    introPhase++;
                    // Launches the ball from 30 px left of the screen at mid-height, moving right
                    // and upward. Resetting choiceIndex means sub-steps start fresh.
                    ballX = -30720;
                    ballY = 90112;
                    shopIndex = 18000;
                    shopPrice = -3600;
                    choiceIndex = 0;
                }
                break;

            case 5:
                if (phaseTimer > 800) {
                    introPhase++;
                    // Starting at 1025 makes phase 6 last about 1025 units instead of the 2050
                    // used by phases 7 to 11.
                    phaseTimer = 1025;
                }
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (phaseTimer > 2050) {
                    introPhase++;
                    // Leaving phase 11 hands over to gameState 12. Phases 7 to 10 start with
                    // initLevelParams. Phase 11 drops the ball from 88 px above the centre at
                    // rest.
                    if (introPhase == 12) {
                        phaseTimer = 0;
                        nextEventTime = 0;
                        gameState = 12;
                    } else {
                        phaseTimer = 0;
                        if (introPhase < 11) {
                            initLevelParams();
                        } else {
                            ballX = 110 << 10;
                            ballY = -88 << 10;
                            shopIndex = 0;
                            shopPrice = 0;
                        }
                    }
                }
                break;

            case 12:
                if (phaseTimer > 3000) {
                    // Auto-advance by simulating a key press
                    instance.keyPressed(configData[17] - 50);
                }
                break;
        }

        // Ball physics sub-steps
        if (introPhase >= 2) {
            // Each pass uses 50 units, so sub-steps round up and the overshoot carries into the
            // next frame. With choiceIndex at 120, three steps run and -30 is left.
            while (choiceIndex > 0) {
                ballX += shopIndex;
                ballY += shopPrice;

                if (introPhase == 3) {
                    // shopIndex is negative here, so saleCount grows. saleCount and questStep
                    // place frame 51, which renderFrame2 draws during phases 3 and below.
                    saleCount -= shopIndex << 1;
                    questStep += shopPrice;
                    cornerY += 2000;
                    if (cornerY > 12288) {
                        cornerY = 12288;
                        // shopPrice is zeroed before the phase 4 block runs in the same pass, so
                        // cornerX first moves on the next step, by (400<<4) = 6400.
                        introPhase = 4;
                        shopPrice = 0;
                    }
                }

                if (introPhase == 4) {
                    cornerX += shopPrice << 4;
                    if (cornerX > 90112) {
                        cornerX = 90112;
                        introPhase = 5;
                        phaseTimer = 0;
                    }
                }

                // Gravity of 400 per step; from phase 6 on, another 800 is added unless the phase
                // is 11.
                shopPrice += 400;
                if (introPhase == 2) {
                    if (ballX > 112640) {
                        ballX = 112640;
                        // Unary minus binds before the shift, so 18000 becomes -2250: the ball
                        // rebounds at one eighth of its speed.
                        shopIndex = -shopIndex >> 3;
                        introPhase = 3;
                    }
                } else if (introPhase >= 6) {
                    // Bounce off the left and right screen edges
                    if (shopIndex < 0 && ballX < 0
                            || shopIndex > 0 && ballX > (110 + 110) * 1024) {
                        // Reflects and keeps 160/256 of the speed, so -18000 becomes 11250. The
                        // beam starts at the wall that was hit and points in the new direction.
                        shopIndex = -shopIndex * 160 >> 8;
                        spawnBeam(shopIndex > 0 ? 0 : 220, ballY >> 10, shopIndex < 0 ? -1 : 1);
                    }
                    if (introPhase != 11) {
                        shopPrice += 800;
                    }
                }
                if (introPhase >= 6 && introPhase < 12) {
                    updateParticles();
                }
                choiceIndex -= 50;
            }
        }

        // Star banner spin
        if (introPhase >= 0 && introPhase <= 1) {
            // Grows linearly from 0 at introTimer 500 to 280 at introTimer 1000. Negative values
            // are clamped in computeStarPoints.
            bannerTop = (-500 + introTimer) * 280 / 500;
            computeStarPoints(introTimer >> 4);
        }
    }

    /** Rotate a 5-point star's outer and inner tip positions.  */
    private static void computeStarPoints(int angle) {
        // The bounding box starts at zero, so it always contains the centre. It is later shrunk by
        // 2 px on each side and used as the clip rectangle in renderFrame2.
        mapWidthTiles = 0;
        mapHeightTiles = 0;
        maxY = 0;
        maxX = 0;
        if (bannerTop < 0) {
            bannerTop = 0;
        }
        for (int i = 0; i < 5; i++) {
            // cosTable is indexed by whole degrees modulo 360. The outer tips lie 72 degrees
            // apart, and y uses the angle shifted by 90 degrees to get the perpendicular
            // component.
            int x = (cosTable[(angle + i * 360 / 5) % 360] * 256 >> 10) * bannerTop >> 16;
            int y = (cosTable[(angle + i * 360 / 5 + 90) % 360] * 256 >> 10) * bannerTop >> 16;
            // Inner points sit 36 degrees between the tips. Shifting by 17 instead of 16 halves
            // the radius, and the *200>>8 below scales it by about 0.78 more.
            eventData[10 + (i << 1)] = (cosTable[(angle + i * 360 / 5 + 36) % 360] * 256 >> 10)
                    * bannerTop >> 17;
            eventData[10 + (i << 1) + 1] = (cosTable[(angle + i * 360 / 5 + 90 + 36) % 360] * 256 >> 10)
                    * bannerTop >> 17;
            eventData[10 + (i << 1)] = eventData[10 + (i << 1)] * 200 >> 8;
            eventData[10 + (i << 1) + 1] = eventData[10 + (i << 1) + 1] * 200 >> 8;
            if (x < mapWidthTiles) {
                mapWidthTiles = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < mapHeightTiles) {
                mapHeightTiles = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            // eventData[0..9] hold the outer tip x,y pairs and eventData[10..19] the inner points,
            // all relative to the screen centre.
            eventData[i << 1] = x;
            eventData[(i << 1) + 1] = y;
        }
        mapWidthTiles += 2;
        mapHeightTiles += 2;
        maxX -= 2;
        maxY -= 2;
    }

    /** Draw the intro frame: star, button pad, stages, ball and particles */
    private static void renderFrame2() {
        eventFlag++;
        int shake = 0;
        if (introPhase == 5) {
            // Alternates sign every frame using eventFlag parity, with a size that decays as
            // phaseTimer grows: 800*176>>14 = 8 px at phaseTimer 0, and 0 at 800. The black fill
            // covers the strip the shifted background leaves bare.
            shake = (((eventFlag & 1) << 1) - 1) * (800 - phaseTimer) * 176 >> 14;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 220, 176);
        }
        graphics.setColor(8323072);
        graphics.fillRect(0, shake, 220, 176);

        if (introPhase >= 2 && introPhase <= 11) {
            drawButtonPad(batteryLevel >> 10, (animIndex >> 10) + shake);
        }
        if (introPhase == -1) {
            drawFrame(52, 110, 88, 3, 0);
            return;
        }
        // Frame 51 is clipped to the star's bounding box, so it shows only inside the growing
        // star.
        int clipX = 110 + mapWidthTiles;
        int clipY = 88 + mapHeightTiles;
        int right = maxX;
        int bottom = maxY;
        setClipRect(clipX, clipY, right - mapWidthTiles, bottom - mapHeightTiles);
        if (introPhase <= 3) {
            drawFrame(51, saleCount >> 10, questStep >> 10, 3, 0);
        }
        setClipRect(0, 0, 220, 176);
        if (introPhase == 11) {
            // In phase 11, frame 26 is drawn as two pieces that move apart horizontally by half of
            // phaseTimer.
            drawSpriteAt(26, 110 - (phaseTimer >> 1), (cornerX >> 10) - 25, 33, 123, 25, 0, 0);
            drawSpriteAt(26, 110 + (phaseTimer >> 1), (cornerX >> 10), 33, 123, 25, 0, 25);
        } else if (introPhase >= 4 && introPhase < 11) {
            drawFrame(26, 110, ((cornerX >> 10) + shake), 33, 0);
        }
        if (introPhase <= 1) {
            drawStarLines(true);
        }
        if (introPhase >= 3) {
            int grownSize;
            // Grows from 75 and stops at 200. For example, phaseTimer 100 gives 125.
            if ((grownSize = 75 + (phaseTimer >> 1)) > 200) {
                grownSize = 200;
            }
            int stageX = cornerY >> 10;
            int stageY = 176 - getFontHeight(1024) - 19 + shake;
            // The left stage grows in phases 7 and 9 and is flagged in phases 6 and 8. The right
            // stage mirrors this: it grows in phases 8 and 10 and is flagged in phases 7 and 9.
            int stageSize = introPhase >= 6 && introPhase < 11 && (introPhase & 1) == 1 ? grownSize : 200;
            boolean flag = false;
            if (introPhase >= 6 && (introPhase & 1) == 0 && introPhase < 10) {
                flag = true;
            }
            drawStage(stageX, stageY, 135, stageSize, flag);

            stageX = 220 - (cornerY >> 10);
            stageY = 176 - getFontHeight(1024) - 19 + shake;
            stageSize = introPhase >= 7 && introPhase < 11 && (introPhase & 1) == 0 ? grownSize : 200;
            flag = false;
            if (introPhase >= 6 && (introPhase & 1) == 1 && introPhase < 11) {
                flag = true;
            }
            drawStage(stageX, stageY, 225, stageSize, flag);
        }

        if (introPhase >= 11) {
            for (int n = 8; n < 8 + 12; n++) {
                // The jitter seeds change each time frameTime crosses a 128-unit step. Each of the
                // 12 sprites is stacked 11 px (176>>4) higher than the one before.
                int jitterX = hashSeed((n * 420) + ((frameTime + (n * 482)) >> 7)) % (n << 1);
                int jitterY = hashSeed((n * 3141) + ((frameTime + (n * 571)) >> 7)) % (n << 1);
                int row = n - 8;
                drawFrame(46, (ballX >> 10) - (jitterX >> 1) + jitterX,
                        (ballY >> 10) - jitterY - ((row * 176) >> 4), 3, 0);
            }
        }

        if (introPhase >= 2) {
            renderScene(ballX >> 10, ballY >> 10);
        }
        if (introPhase >= 6 && introPhase < 12) {
            drawParticles();
        }
    }

    /** Draw connecting star lines (filled triangles + dotted inner lines) */
    private static void drawStarLines(boolean solid) {
        int i;
        if (solid) {
            graphics.setColor(8323072);
            for (i = 0; i < 5; i++) {
                // Each wedge spans two neighbouring tips and the inner point between them. The
                // second triangle pushes that inner point out five times as far. The %10 wraps tip
                // 4 back to tip 0.
                fillTriangle(110 + eventData[i * 2], 88 + eventData[i * 2 + 1],
                        110 + eventData[(i * 2 + 2) % 10], 88 + eventData[(i * 2 + 3) % 10],
                        110 + eventData[i * 2 + 10], 88 + eventData[i * 2 + 11]);
                fillTriangle(110 + eventData[i * 2], 88 + eventData[i * 2 + 1],
                        110 + eventData[(i * 2 + 2) % 10], 88 + eventData[(i * 2 + 3) % 10],
                        110 + eventData[i * 2 + 10] * 5, 88 + eventData[i * 2 + 11] * 5);
            }
        }
        for (i = 0; i < 5; i++) {
            // Joins each tip to the tip two places on, which traces the pentagram.
            drawDottedLine(110 + eventData[i * 2], 88 + eventData[i * 2 + 1],
                    110 + eventData[(i * 2 + 4) % 10], 88 + eventData[(i * 2 + 5) % 10]);
        }
    }

    /** Draw a dotted line of 12 steps, leaving a gap in the middle */
    private static void drawDottedLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps in 1/256 pixel. A 120 px span gives 30720/12 = 2560, which is 10 px per dot.
        int stepX = (dx << 8) / 12;
        int stepY = (dy << 8) / 12;
        int px = x1 << 8;
        int py = y1 << 8;
        for (int i = 0; i < 12; i++) {
            // Skips positions 5 to 7, so nine dots are drawn. The last dot sits at 11/12 of the
            // span, never on the end point.
            if(i < 5 || i > 7) {
                drawFrame(46, px >> 8, py >> 8, 3, 0);
            }
            px += stepX;
            py += stepY;
        }
    }

    /** Draw the intro button pad around the given centre */
    private static void drawButtonPad(int centX, int centY) {
        drawFrame(53, centX, centY - 45 - 19, 20, 0);
        drawFrame(53, (centX - 45), centY - 45 - 19, 20, 4);
        drawFrame(53, centX, centY + 45, 20, 5);
        drawFrame(53, (centX - 45), centY + 45, 20, 2);
        drawFrame(53, centX + 45, (centY - 45), 20, 7);
        drawFrame(53, centX + 45, centY, 20, 1);
        drawFrame(53, centX - 45 - 19, (centY - 45), 20, 3);
        drawFrame(53, (centX - 45 - 19), centY, 20, 6);
        graphics.setColor(11803656);
        graphics.fillRect(centX - 45, centY - 45, 90, 90);
    }

    /** Place the player relative to the screen centre, step it and draw it */
    private static void renderScene(int x, int y) {
        // The *16/16 cancels for values that do not overflow, so this is the offset from the
        // screen centre in 1/1024 pixel.
        playerPos[0] = (((x - 110) << 10) * 16) / 16;
        playerPos[1] = (((y - 88) << 10) * 16) / 16;
        // updateFrame runs once for each 25 units gathered in bounceTimer, and the leftover is
        // kept for the next frame.
        while (bounceTimer >= 25) {
            updateFrame(shopIndex, shopPrice);
            bounceTimer -= 25;
        }
        drawPlayerLayer(true, false);
        drawPlayerLayer(false, false);
    }

    /** Call waitForPaint at most once every 100 time units */
    private static void updateDialogTimer() {
        // If frameTime has gone back below the last stamp, the stamp is reset so the 100-unit wait
        // can still end.
        if (activeCount > frameTime) {
            activeCount = 0;
        }
        if (frameTime - activeCount > 100) {
            waitForPaint();
            activeCount = frameTime;
        }
    }

    /** Draw the loading screen: the badge once graphics are ready,
     * the status text with animated dots, or a moving progress block */
    private static void drawLoadingText() {
        boolean flag = true;
        // Callees read gameState, so it is forced to 0, and to 10 while the badge is drawn, then
        // restored at the end.
        int savedState = gameState;
        gameState = 0;
        drawBackdrop(700, 0, 0, 0, true);
        int barHeight = getFontHeight(1024);
        if (initDone && spritesLoaded && logoLoaded) {
            int angle;
            // Folds the angle into 0..180 so it swings back and forth, then shifts it into
            // 90..270.
            if ((angle = (frameTime >> 4) % 360) > 180) {
                angle = 360 - angle;
            }
            angle += 90;
            gameState = 10;
            drawStage(110, (88 - barHeight), angle, 200, false);
            flag = false;
        }
        if (strings[19] != null) {
            graphics.setColor(16777215);
            textOffset = 0;
            int textW = textWidth(1024, strings[19]);
            // Cycles through one to three dots, changing every 512 units of frameTime.
            int dotCount = 1 + (frameTime >> 9) % 3;
            int dotW = textWidth(1024, ".");
            int textX = 110 - (dotW >> 1);
            drawText(1024, strings[19], textX, (88 - (barHeight >> 2)), 17);
            for (int i = 0; i < dotCount; i++) {
                drawText(1024, ".", (textX + (textW >> 1)) + (dotW * i), (88 - (barHeight >> 2)), 20);
            }
            flag = false;
        }
        // The sliding block is drawn only when neither the badge nor the status text was drawn. It
        // crosses 102 px every 1632 units.
        if (flag) {
            graphics.setColor(0);
            graphics.fillRect(55, 84, 110, 10);
            graphics.setColor(16777215);
            graphics.fillRect(57 + (frameTime >> 4) % 102, 86, 7, 7);
            graphics.drawRect(55, 84, 110, 10);
        }
        gameState = savedState;
    }

    /** Draw the in-game HUD: the bar, character icon, counters and timer */
    private static void drawHud() {
        if (gameState != 11 && gameState != 10 && gameState != 25
                && (inputFlags & 16) != 0
                && (gameState != 29 || (tickCount / 200 & 1) == 0)) {
            // Maps 0..17000 onto 0..114 px; fallTimer 8500 gives 57. The black rectangle covers
            // the empty part of the bar to the right.
            int barFill = fallTimer * 114 / 17000;
            int lossWidth = speedPeak * 114 / 17000;
            for (int x = 6; x <= 108; x += 10) {
                drawFrame(84, x, 174, 36, 0);
            }

            graphics.setColor(0);
            graphics.fillRect(3 + barFill, 165, 114 - barFill, 6);

            speedTimer += deltaTime;
            // coinCount2 holds last frame's value. A rise stores its size in speedPeak and
            // restarts speedTimer; a fall clears speedPeak.
            if (fallTimer - coinCount2 > 0) {
                speedPeak = fallTimer - coinCount2;
                speedTimer = 0;
            } else if (fallTimer - coinCount2 < 0) {
                speedPeak = 0;
            }
            // The last lossWidth pixels of the bar blink every 300 units until speedTimer passes
            // 1500 with no new rise.
            if (speedPeak > 0 && (frameTime / 300 & 1) == 0) {
                graphics.setColor(16515072);
                graphics.fillRect((3 + barFill) - lossWidth, 165, lossWidth, 4);
                graphics.setColor(13173767);
                graphics.fillRect((3 + barFill) - lossWidth, 169, lossWidth, 2);
            }

            drawFrame(85, 3, 174, 36, 0);
            drawFrame(85, 115, 174, 36, 4);

            if (speedTimer > 1500) {
                speedPeak = 0;
            }
            // keyCount adds up each change and decays toward zero by 10 per time unit. The marker
            // is offset by this amount, and it wobbles more the larger the amount is.
            keyCount += fallTimer - coinCount2;
            if (keyCount < 0) {
                keyCount += deltaTime * 10;
                if (keyCount > 0) {
                    keyCount = 0;
                }
            } else if (keyCount > 0) {
                keyCount -= deltaTime * 10;
                if (keyCount < 0) {
                    keyCount = 0;
                }
            }

            int offset = keyCount * 114 / 17000;
            int angle = frameTime >> 2;
            int amplitude = absValue(keyCount) * 10 / 17000;
            int wobble = (cosTable[angle % 360] * amplitude) >> 14;
            drawFrame(86, ((2 + barFill) + wobble) - offset, 160, 3, 0);

            drawFrame(86, ((2 + barFill) + wobble) - offset, 174, 3, 5);
            // Must run after every comparison above, because it becomes the previous value for the
            // next frame.
            coinCount2 = fallTimer;
        }
        if (gameState == 12 || gameState == 10) {
            int textX = 2;
            switch (currentCharacter) {
                case  1:
                    drawFrame(27, 2, 2, 20, 0);
                    textX += 16;
                    break;
                case  2:
                    drawFrame(29, 2, 2, 20, 0);
                    textX += 16;
                    break;
                case  3:
                    drawFrame(28, 2, 2, 20, 0);
                    textX += 14;
                    break;
            }
            // Characters other than 1 to 3 get no icon, and the text stays at x 2.
            drawString(playerPos[12] + "/" + activeItem, textX, 2, 20);
            if (worldIndex != 0 || stageIndex != 0) {
                String s = bonusScore + "";
                int scoreX = 218 - measureText(s);
                drawString(s, scoreX, 2, 20);
                if (hasBonus) {
                    drawFrame(50, scoreX, 2, 24, 0);
                }
            }
        }
        if (gameState != 11) {
            // The value shown is timeLeft/40, so 800 shows 20. At 400 and below it blinks in
            // 20-unit windows, but it stays visible at 0. World 0, stage 0 shows no timer.
            int timeLeft = activeFlag - 39;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            if ((worldIndex != 0 || stageIndex != 0) && (timeLeft > 400 || (timeLeft / 20 & 1) == 0 || timeLeft == 0)) {
                int seconds = timeLeft / 40;
                String s1 = seconds + "";
                int timerX = 110 - ((measureText(s1) + 13) >> 1);
                drawFrame(43, timerX, 2, 20, 0);
                drawString(s1, timerX + 14, 2, 20);
            }
        }
        if (gameState == 11) {
            // The absolute cosine makes the four icons move in and out together, by up to 1/8 of
            // the screen width and height from each edge.
            int dx = (cosTable[(tickCount >> 2) % 360] >> 8) * 220 * (20 - 14) >> 14;
            int dy = (cosTable[(tickCount >> 2) % 360] >> 8) * 176 * (20 - 14) >> 14;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            graphics.setColor(16768256);
            textOffset = 0;
            drawIconByIndex(1, 110, ((0 - 1 + dy) - 4));
            drawIconByIndex(4, ((220 - dx) + 3), 88);
            drawIconByIndex(6, 110, ((176 + 1 - dy) + 4));
            drawIconByIndex(3, dx - 3, 88);
        }
    }

    private static void showDialog(String text, int icon) {
        layoutTextBox(0, text, 39, 44, 169, 121 - getFontHeight(1024), 0, 0, 4, true);
        dialogOpen = true;
        dialogIcon = icon;
        // The portrait animates for 50 ticks per character, so 40 characters give 2000. For the
        // first 1900 ticks, gameWon blocks both input and drawing.
        dialogEnd = tickCount + text.length() * 50;
        comboCount = 0;
        dialogTimeout = tickCount + 1900;
    }

    /** Handle key input during a message dialog (page turn, close, confirm) */
    private static void handleKeyInput2(int key) {
        if (gameWon && tickCount < dialogTimeout) {
            return;
        }
        if (isKeyPressed(key, 196616)) {
            // When scrollPage returns false the dialog closes. A dialogIcon of -2 passes the -1
            // test, so changeScene(-2) also runs before the save check and exit.
            if (!scrollPage(1)) {
                dialogOpen = false;
                if (gameState == 29) {
                    nextEventTime = tickCount + 2500;
                }
                if (dialogIcon != -1) {
                    if (gameState == 26) {
                        bombCount = 1;
                    }
                    changeScene(dialogIcon);
                }
                if (dialogIcon == -2) {
                    checkSaveChanged();
                    exitRequested = true;
                }
            }
            confirmPending = false;
        }
        // In state 26 this key returns to gameState 12 and skips the remaining checks.
        if (gameState == 22 && isKeyPressed(key, 43)) {
            dialogOpen = false;
            checkSaveChanged();
            confirmPending = false;
            exitRequested = true;
        } else if (gameState == 26 && isKeyPressed(key, 43)) {
            dialogOpen = false;
            gameState = 12;
            return;
        }
        if (isKeyPressed(key, 131074)) {
            scrollPage(1);
        }
        if (isKeyPressed(key, 131072)) {
            scrollPage(3);
        }
        if (confirmPending && isKeyPressed(key, 131092)) {
            resetMenu();
            resetKeys();
        }
    }

    /** Draw the message dialog panel: body, borders, text, portrait,
     * scroll arrows and soft-key labels */
    private static void drawTransitionPanel() {
        if (gameWon && tickCount < dialogTimeout) {
            return;
        }
        gameWon = false;

        // Fill the panel interior
        graphics.setColor(16777215);
        // menuCursor, menuScroll, menuPage and cameraX3 act as the panel's x, y, width and height.
        graphics.fillRect(menuCursor, menuScroll, menuPage, cameraX3);

        // Corner decorations
        drawFrame(82, menuCursor, (menuScroll + cameraX3), 24, 0);
        drawFrame(82, menuCursor, menuScroll, 40, 1);
        drawFrame(82, (menuCursor + menuPage), menuScroll, 36, 2);
        drawFrame(82, (menuCursor + menuPage), (menuScroll + cameraX3), 20, 3);

        // Top/bottom edge segments
        setClipRect(menuCursor, 0, menuPage, 176);
        for (int x = menuCursor; x < menuCursor + menuPage; x += 6) {
            drawFrame(81, x, menuScroll, 36, 2);
            drawFrame(81, x, (menuScroll + cameraX3), 20, 0);
        }

        // Left/right edge segments
        setClipRect(0, menuScroll, 220, cameraX3);
        for (int y = menuScroll; y < menuScroll + cameraX3; y += 6) {
            drawFrame(81, menuCursor, y, 24, 1);
            drawFrame(81, (menuCursor + menuPage), y, 20, 3);
        }

        // Bottom bar
        setClipRect(0, 0, 220, 176);
        graphics.setColor(11403264);
        graphics.fillRect(0, (176 - getFontHeight(1024)), 220, getFontHeight(1024));
        graphics.setColor(16711680);
        graphics.fillRect(0, (176 - getFontHeight(1024)), 220, 1);

        graphics.setColor(0);
        textOffset = 16777215;
        drawCentredText(dropX, textStartX, textStartY, scrollOffset);

        if (tickCount < dialogEnd && frameTime > comboCount) {
            // While speech lasts, the portrait frame changes after 60 to 256 units. It picks frame
            // 3 or 0 once speech ends.
            comboCount = frameTime + (nextPositiveRandom() % 15) * (nextPositiveRandom() % 15) + 60;
            cloudFrame = nextPositiveRandom() % 4;
        } else if (tickCount >= dialogEnd) {
            if (gameState == 21 || gameState == 28) {
                cloudFrame = 3;
            } else {
                cloudFrame = 0;
            }
        }
        drawFrame(76 + cloudFrame, 0, (176 - getFontHeight(1024)), 36, 0);

        // Icon
        if (gameState == 20 || worldIndex == 0 && gameState == 12 && dialogIcon != 22) {
            drawFrame(80, (0 + 44), (176 - getFontHeight(1024)), 36, 0);
        }

        boolean leftOk = false;
        // Arrows show only when there are pages before or after the current one, judged from
        // scrollOffset against limit.
        if (scrollOffset > 0) {
            leftOk = true;
        }
        boolean rightOk = false;
        if (scrollOffset < limit) {
            rightOk = true;
        }
        drawArrows(leftOk, rightOk);

        if (gameState == 22 || gameState == 26) {
            drawSoftKeys(131, 132);
        } else {
            drawSoftKeys(53, 139);
        }
    }
}
