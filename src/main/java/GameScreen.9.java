/*
 * Runs the end-of-level results screen of a GameCanvas game and keeps the best score for each
 * level in a record store. initLevelState adds every bonus to the stored total in playerPos[10] at
 * once. loadSlot starts from the old total and is raised bit by bit by runStep, a state machine
 * indexed by saveSlot whose phase for drawing is kept in debugMode. updateSequence calls runStep
 * each time the wait in elapsedSeconds has passed since continueCount, onKeyPressed can skip ahead
 * through runUntilState, and paintScreen2 draws the panel from the same shared statics. Best
 * scores live in a flat 90-entry array indexed world*30 + stage*5 + cell, read from and written to
 * the "tchs" record in the order levelTable gives.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] intTable;
  public static int mainMode;
  public static int subMode;
  public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static short[][] shortTables;
  public static byte[] ioBuffer = new byte[4096];
  public static int auxCounter;
  public static boolean[] keyFlags;
  public static int loopIndex;
  public static Player player;
  public static Font font = Font.getFont(0, 0, 8);
  public static int textOffset;
  public static int frameTime;
  public static int gameTime;
  public static int deltaTime;
  public static int cursorY;
  public static int scrollPos;
  public static byte[] levelData2;
  public static int menuIndex;
  public static String[] strings = new String[274];
  public static int menuSelection = 0;
  public static Graphics graphics;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataIn;
  public static int frameIndex;
  public static int loadStep;
  public static int pauseTimer;
  public static String[] messages = new String[150];
  public static int waitTimer;
  public static int actionCode;
  public static short[] tileInfo;
  public static int[] auxTable;
  public static int[] playerPos;
  public static int workValue;
  public static int workOffset;
  public static int workLimit;
  public static int workStep;
  public static int workCount;
  public static int workIndex;
  public static int workTotal;
  public static int workFlags;
  public static int keyState;
  public static int animT;
  public static int activeItem;
  public static int activeFlag;
  public static int fallTimer;
  public static boolean confirmPending;
  public static boolean gameLost;
  /**
   * gameTime at which the last step ran; both the step timer and the blink timing in paintScreen2
   * measure from it.
   */
  public static int continueCount;
  /**
   * Index of the case runStep runs next; some cases skip ahead by adding 2, and a value past 10
   * matches no case, so further steps do nothing.
   */
  public static int saveSlot;
  /**
   * Score shown on the results panel as it is counted up; initLevelState seeds it with the total
   * from before this level's bonuses.
   */
  public static int loadSlot;
  /**
   * Score held at the start of the time bonus, so case 5 can set loadSlot outright instead of
   * adding to it each frame.
   */
  public static int baseScore;
  /**
   * Wait, in gameTime units, that updateSequence keeps between two runStep calls; each step sets
   * it for the step after.
   */
  public static int elapsedSeconds;
  public static int elapsedMinutes;
  public static int elapsedHours;
  /**
   * Counter that each phase animates: items counted, bonus left, bar fill, or the best score being
   * raised.
   */
  public static int frameTicks;
  public static int fpsCounter;
  public static int difficulty;
  /**
   * Set once the sequence has no more steps; updateSequence then stops calling runStep.
   */
  public static boolean finished;
  /**
   * Best score recorded for the current level, read when its results start.
   */
  public static int debugLevel;
  public static boolean debugEnabled;
  /**
   * Phase shown by paintScreen2 and tested by onKeyPressed: below 7 the tally is still running, 7
   * and 8 show the final score, 9 the extra screen.
   */
  public static byte debugMode;
  public static boolean networkEnabled;
  public static int displayScore;
  public static boolean connectionOpen;
  public static boolean bonus3;
  public static boolean authorized;
  /**
   * True while runUntilState drives steps in a loop, so the steps skip the logCount throttle.
   */
  public static boolean fastForward;
  /**
   * gameTime from which the score slide and the best/current alternation are timed.
   */
  public static int animStart;
  public static int logCount;
  /**
   * 3 worlds of 30 slots each: up to 6 stages of 5 cells.
   */
  public static int[] bestScores;
  public static int[] actorFrames;
  public static int animPhase;
  public static int frameDelta;
  public static int accumulator;
  public static int[] levelTable;
  public static boolean exitRequested2;
  public static int worldIndex;
  public static int stageIndex;
  public static int cellIndex;

  private static void initLevelState() {
    // Per-level bytes: 30 entries per world, 5 per stage, offset by 4
    int index = 4 + worldIndex * 30 + stageIndex * 5 + cellIndex;
    difficulty = fpsCounter = levelData2[index];
    
    // Taken before the bonuses below are added to playerPos[10], so the screen starts from the old
    // total and counts up to the new one.
    loadSlot = playerPos[10];
    baseScore = 0;
    debugLevel = getBestScore(worldIndex, stageIndex, cellIndex);

    gameLost = true;
    finished = connectionOpen = authorized = fastForward = false;
    bonus3 = false;
    int extra = 0;
    if (fpsCounter < 1) {
      extra = 1;
    }

    // All items collected: the 1000-point bonus is added now, matching the 1000 counted out by
    // runStep cases 2 and 3, which run only under the same test.
    if (activeItem == playerPos[12]) {
      playerPos[10] += 1000;
      if (fpsCounter < 2) {
        ++extra;
      }

      int slot = pickSlot();
      bonus3 = countNewUnlocks(slot, extra + slot) != 0;
    }

    if (activeFlag > 0) {
      // activeFlag is paid at 10 points per whole 40, e.g. 400 gives 100; runStep cases 6 and 7
      // count the same amount in steps of 50.
      playerPos[10] += activeFlag / 40 * 10;
    }

    // fallTimer is scaled so that 17000 is worth 1000, then clamped to 0..1000, e.g. 8500 gives
    // 500; runStep case 4 repeats this formula for display.
    int timeBonus = 1000 * fallTimer / 17000;
    if (timeBonus < 0) {
      timeBonus = 0;
    } else if (timeBonus > 1000) {
      timeBonus = 1000;
    }

    playerPos[10] += timeBonus * 1000 / 1000;
    if (fpsCounter == 0) {
      fpsCounter = 1;
    }

    // The first step waits 1000 gameTime units after the screen opens, and saveSlot 0 starts the
    // sequence at runStep case 0.
    elapsedSeconds = 1000;
    saveSlot = 0;
    debugMode = 1;
    continueCount = gameTime;
    networkEnabled = false;
    displayScore = 0;
    debugEnabled = false;
    if (difficulty == 0) {
      debugEnabled = true;
    }

    logCount = 0;
  }

  private static void onKeyPressed(int keyCode) {
    // While the tally is below phase 7, this key finishes it at once; after that it opens the
    // extra screen once if bonus3 is set, and otherwise leaves the results.
    if (isKeyPressed(keyCode, 196616)) {
      if (debugMode < 7) {
        runUntilState(7);
      } else if (bonus3) {
        debugMode = 9;
        bonus3 = false;
      } else {
        checkSaveChanged();
        confirmPending = false;
        exitRequested2 = true;
        gameLost = false;
      }
    } else if (isKeyPressed(keyCode, 43) && debugMode >= 7) {
      changeScene(5);
      gameLost = false;
    }

  }

  /**
   * Runs steps back to back with no wait until debugMode reaches targetMode; the finished test
   * ends the loop if the sequence stops before the target, as when case 8 finds no new best.
   */
  private static void runUntilState(int targetMode) {
    fastForward = true;
    if (debugMode < targetMode) {
      while(debugMode < targetMode && (!finished)) {
        runStep();
      }
    }

    fastForward = false;
  }

  private static void updateSequence() {
    // displayScore mirrors loadSlot on every call for drawing. The step runs only once
    // elapsedSeconds units have passed since continueCount, and the timestamp is reset first so
    // the wait the step sets is measured from now.
    displayScore = loadSlot;
    if (!finished) {
      int sinceLast = gameTime - continueCount;
      if (elapsedSeconds > sinceLast) {
        return;
      }

      if (!networkEnabled || displayScore == loadSlot) {
        continueCount = gameTime;
        elapsedSeconds = 0;
        runStep();
      }
    }
  }

  /**
   * Executes one step of the current scoring / reward sequence.
   */
  private static void runStep() {
    // Cases 0-1 count collected items, 2-3 count out the 1000-point bonus, 4-5 the time bonus, 6-7
    // the activeFlag bonus; 8 compares with the best score, and 9-10 raise the best-score display
    // to the new total.
    switch (saveSlot) {
      case 0:
        debugMode = 2;
        frameTicks = 0;
        elapsedMinutes = playerPos[12];
        elapsedHours = activeItem;
        elapsedSeconds = 500;
        networkEnabled = true;
        debugEnabled = false;
        if (fpsCounter < 1) {
          fpsCounter = 1;
          debugEnabled = true;
        }
        ++saveSlot;
        break;

      case 1:
        if (frameTicks < elapsedMinutes) {
          ++frameTicks;
          elapsedSeconds = 100;
          networkEnabled = true;
        } else {
          ++saveSlot;
          elapsedSeconds = 500;
          networkEnabled = true;
          // When the counts differ, saveSlot becomes 4, skipping the 1000-point bonus of cases
          // 2-3, the same test initLevelState used.
          if (elapsedMinutes != elapsedHours) {
            saveSlot += 2;
          }
        }
        break;

      case 2:
        debugMode = 3;
        frameTicks = 1000;
        elapsedHours = 1000;
        elapsedMinutes = 1;
        elapsedSeconds = 500;
        networkEnabled = true;
        fpsCounter = 2;
        ++saveSlot;
        break;

      case 3:
        if (frameTicks > 0) {
          // Each call moves by deltaTime but at least 15, so the count keeps moving when deltaTime
          // is small.
          int frameStep = deltaTime;
          if (frameStep < 15) {
            frameStep = 15;
          }

          frameTicks -= frameStep;
          loadSlot += frameStep;
          // Overshoot is taken back: with 10 left, a step of 15 adds 15 and then -5, netting 10.
          if (frameTicks < 0) {
            loadSlot += frameTicks;
            frameTicks = 0;
          }

          // frameStep is at least 15, so this wait is always 0 and the next step runs on the next
          // update.
          elapsedSeconds = frameStep <= 15 ? 15 - frameStep : 0;
          // logCount is pushed 150 frameTime units ahead, so this branch runs at most once per 150
          // while not fast-forwarding.
          if (!fastForward && frameTime > logCount) {
            logCount = frameTime + 150;
          }
        } else {
          ++saveSlot;
          elapsedSeconds = 1000;
          networkEnabled = true;
          stopSound();
        }
        break;

      case 4:
        debugMode = 6;
        // The same clamped time bonus initLevelState added; elapsedHours keeps the full amount
        // while frameTicks counts down.
        frameTicks = 1000 * fallTimer / 17000;
        if (frameTicks < 0) {
          frameTicks = 0;
        } else if (frameTicks > 1000) {
          frameTicks = 1000;
        }

        elapsedHours = frameTicks;
        elapsedSeconds = 500;
        baseScore = loadSlot;
        ++saveSlot;
        break;

      case 5:
        if (frameTicks > 0) {
          int frameStep = deltaTime;
          if (frameStep < 15) {
            frameStep = 15;
          }

          frameTicks -= frameStep;
          if (frameTicks < 0) {
            frameTicks = 0;
          }

          // Set from baseScore plus the part already counted, so it can't drift from the total: a
          // 500 bonus with 200 left gives baseScore + 300.
          loadSlot = baseScore + (elapsedHours - frameTicks) * 1000 / 1000;
          elapsedSeconds = frameStep <= 15 ? 15 - frameStep : 0;
          if (!fastForward && frameTime > logCount) {
            logCount = frameTime + 150;
          }
        } else {
          ++saveSlot;
          elapsedSeconds = 500;
          loadSlot = baseScore + elapsedHours * 1000 / 1000;
          networkEnabled = true;
          stopSound();
        }
        break;

      case 6:
        debugMode = 4;
        // Counts activeFlag in units of 40; each step below pays 5 units as 50 points.
        frameTicks = activeFlag / 40;
        elapsedSeconds = 700;
        ++saveSlot;
        break;

      case 7:
        if (frameTicks > 0) {
          frameTicks -= 5;
          loadSlot += 50;
          // Refunds the overshoot at 10 points per unit: with 3 units left, it adds 50 and then
          // -20, netting 30.
          if (frameTicks < 0) {
            loadSlot += frameTicks * 10;
            frameTicks = 0;
          }

          elapsedSeconds = 100;
          if (!fastForward && frameTime > logCount) {
            logCount = frameTime + 150;
          }
        } else {
          ++saveSlot;
          elapsedSeconds = 500;
          networkEnabled = true;
        }
        break;

      case 8:
        debugMode = 7;
        frameTicks = 0;
        elapsedSeconds = 500;
        ++saveSlot;
        // On a new best, the steps move at once into case 9, and animStart is set 10000 ahead so
        // the score stays on its lower row until case 10 resets it. Otherwise saveSlot lands on
        // 11, which no case matches, and the sequence ends.
        if (loadSlot > debugLevel) {
          animStart = gameTime + 10000;
          runUntilState(8);
        } else {
          elapsedSeconds = 1000;
          saveSlot += 2;
          animStart = gameTime + 100;
          finished = true;
        }
        break;

      case 9:
        debugMode = 8;
        // Starts from the old best and climbs to loadSlot in case 10.
        frameTicks = debugLevel;
        elapsedSeconds = 500;
        ++saveSlot;
        authorized = true;
        break;

      case 10:
        // While set, paintScreen2 blinks the score line.
        connectionOpen = true;
        if (frameTicks < loadSlot) {
          int frameStep = deltaTime;
          if (frameStep < 15) {
            frameStep = 15;
          }

          frameTicks += frameStep;
          if (frameTicks > loadSlot) {
            frameTicks = loadSlot;
          }

          elapsedSeconds = frameStep <= 15 ? 15 - frameStep : 0;
          if (!fastForward && frameTime > logCount) {
            logCount = frameTime + 150;
          }
        } else {
          ++saveSlot;
          elapsedSeconds = 500;
          networkEnabled = true;
          connectionOpen = false;
          stopSound();
          animStart = gameTime;
          finished = true;
        }
    }

  }

  private static void drawPanel(boolean withLines) {
    // Band and border run from 46 above to 46 below (175 - font height)/2; the optional lines sit
    // 23 above and 22 below that point.
    drawGradientBand(8, (175 - getFontHeight(0)) / 2 - 20 - 26, 204, 92, 15121244, 16575417, 12, 0);
    if (withLines) {
      graphics.setColor(16575417);
      graphics.drawLine(8, (175 - getFontHeight(0)) / 2 - 20 - 3, 211, (175 - getFontHeight(0)) / 2 - 20 - 3);
      graphics.setColor(15121244);
      graphics.drawLine(8, (175 - getFontHeight(0)) / 2 + 22, 211, (175 - getFontHeight(0)) / 2 + 22);
    }

    graphics.setColor(8216064);
    graphics.drawRect(8, (175 - getFontHeight(0)) / 2 - 26 - 20, 204, 92);
  }

  private static void paintScreen2() {
    int elapsed;
    // Time since the last step, clamped to 0.
    if ((elapsed = gameTime - continueCount) < 0) {
      elapsed = 0;
    }

    boolean blinkOn = true;
    // For 1000 units after a step, blinkOn is false in every odd 200-unit slot.
    if (elapsed <= 1000 && (elapsed / 200 & 1) != 0) {
      blinkOn = false;
    }

    boolean showCurrent = true;
    // In phase 7, from 1500 units after animStart, the score alternates every 1000 units between
    // the current and the best score.
    if (debugMode == 7 && gameTime - animStart >= 1500 && ((gameTime - animStart - 1500) / 1000 & 1) != 0) {
      showCurrent = false;
    }

    drawPanel(true);
    textOffset = 0;
    // Phase 9 shows two message lines framed by rows of tiles; in world 1 the frames alternate
    // every 500 units, out of step between the top and bottom rows.
    if (debugMode == 9) {
      drawText(0, strings[156], 110, (175 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2 - 2, 17);
      drawText(0, strings[157], 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2 - getFontHeight(0) / 2 + 2, 17);
      if (worldIndex == 1) {
        short tile = tileInfo[104];
        int spare = 0;
        int x = 22;

        for(int i = 0; i < 4; ++i) {
          int phase = elapsed / 500;
          drawFrame(tile + ((phase + i & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile + ((phase + i + 1 & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          // x steps by 16 and then 32, so the pairs start 48 apart: 22, 70, 118, 166.
          x += 16;
          drawFrame(tile + 4 + ((phase + i & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile + 4 + ((phase + i + 1 & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          x += 32;
        }
      } else {
        short tile = tileInfo[224];
        int spare = 0;
        int x = 22;

        for(int i = 0; i < 4; ++i) {
          drawFrame(tile, x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile, x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          x += 16;
          drawFrame(tile + 1, x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile + 1, x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          x += 32;
        }
      }
    } else {
      int titleY = (175 - getFontHeight(0)) / 2 - 24 - 10;
      int titleX = 10 - getFontHeight(1024) / 2;
      if (titleX < 1) {
        titleX = 1;
      }

      // Once the item count is complete with fpsCounter 1, the icon blinks between frames 48 and
      // 49; otherwise it shows frame 47 + fpsCounter.
      if (debugMode == 2 && fpsCounter == 1 && frameTicks == elapsedHours) {
        if ((gameTime / 200 & 1) == 0) {
          drawFrame(49, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
        } else {
          drawFrame(48, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
        }
      } else if (debugEnabled && !blinkOn) {
        drawFrame(47 + fpsCounter - 1, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
      } else {
        drawFrame(47 + fpsCounter, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
      }

      graphics.setColor(16777215);
      drawText(1024, strings[35 + worldIndex * 6 + stageIndex] + " " + (cellIndex + 1), 10 + titleX, titleY - getFontHeight(1024) / 2, 20);
      graphics.setColor(6702131);
      if (debugMode == 1) {
        drawText(0, strings[148] + " " + (cellIndex + 1), 110, (175 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2, 17);
        drawText(0, strings[149], 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2 - getFontHeight(0) / 2, 17);
      } else {
        String message = null;
        String text;
        switch(debugMode) {
          case 2:
            if (frameTicks == elapsedHours) {
              if ((gameTime / 200 & 1) == 0) {
                message = strings[150];
              }
            } else {
              message = strings[153 + worldIndex];
            }
            break;

          case 3:
            message = strings[150];
            break;

          case 4:
            message = strings[151];
            break;

          case 6:
            message = strings[152];
            break;

          case 7:
            if (showCurrent) {
              message = strings[145];
            } else {
              message = strings[146];
            }
            break;

          case 8:
            if (blinkOn) {
              message = strings[147];
            }
            break;
        }
        if (message != null) {
          drawText(0, message, 110, (175 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2, 17);
        }

        int iconId;
        int posX;
        int fillX;
        switch(debugMode) {
          case 2:
            text = frameTicks + "/" + elapsedHours;
            iconId = 27 + worldIndex;
            posX = 110 - (charWidth(iconId) + 2 + measureText(text)) / 2;
            drawFrame(iconId, posX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 0);
            drawLabel(text, posX + charWidth(iconId) + 2, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6);
            break;

          case 3:
            drawLabel("" + frameTicks, 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 3);
            break;

          case 4:
            text = frameTicks + "";
            posX = 110 - (13 + 2 + measureText(text)) / 2;
            drawFrame(43, posX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 0);
            drawLabel(text, posX + 13 + 2, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6);
            break;

          case 6:
            posX = 14;
            int spare = 0;

            // 19 segments 10 pixels wide leave posX at 204; the end caps are drawn over the first
            // and last.
            for(int segment = 19; segment > 0; --segment) {
              drawFrame(84, posX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 0);
              posX += 10;
            }

            drawFrame(85, 15, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 10, 0);
            drawFrame(85, posX - 1, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 4);
            // Black fill covers the part of the bar not yet reached: frameTicks 500 gives fillX =
            // 14 + 500*190/1000 = 109, masking 109 to 204.
            fillX = 14 + frameTicks * (posX - 14) / 1000;
            graphics.setColor(0);
            graphics.fillRect(fillX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2 - 7 + 5, posX - fillX, 6);
            break;

          case 8:
            drawLabel("" + frameTicks, 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 3);
        }

        // The score line is hidden in odd 200-unit slots while case 10 raises the best score.
        if (!(connectionOpen && (gameTime / 200 & 1) != 0)) {
          String scoreText;
          if (showCurrent) {
            scoreText = "" + displayScore;
          } else {
            scoreText = "" + debugLevel;
          }

          int rise = 0;
          if (debugMode == 7 || debugMode == 8) {
            // rise goes from 0 to the 24-pixel gap between the lower and middle rows over 500
            // units from animStart, e.g. 250 units gives 12; before animStart it clamps to 0.
            rise = ((175 - getFontHeight(0)) / 2 + 24 + 10) - ((175 - getFontHeight(0)) / 2 + 2 + 10 - 2);
            rise = rise * (gameTime - animStart) / 500;
          }

          if (rise > (175 - getFontHeight(0)) / 2 + 24 + 10 - ((175 - getFontHeight(0)) / 2 + 2 + 10 - 2)) {
            rise = (175 - getFontHeight(0)) / 2 + 24 + 10 - ((175 - getFontHeight(0)) / 2 + 2 + 10 - 2);
          } else if (rise < 0) {
            rise = 0;
          }

          // Centres the score text near x 110, with a 13-pixel icon slot to its left.
          posX = (220 - (2 + -1 + measureText(scoreText))) / 2 - 12;
          if (authorized) {
            drawFrame(50, posX, (175 - getFontHeight(0)) / 2 + 24 + 10 - rise, 6, 0);
          }

          posX += 13;
          drawLabel(scoreText, posX, (175 - getFontHeight(0)) / 2 + 24 + 10 - rise, 6);
        }
      }
    }

    int leftKey;
    int rightKey;
    // Soft-key ids depend on the phase and the step reached.
    if (debugMode < 7) {
      leftKey = 140;
      rightKey = -1;
    } else if (saveSlot >= 7) {
      leftKey = 53;
      rightKey = 141;
    } else {
      leftKey = 53;
      rightKey = -1;
    }

    drawSoftKeys(leftKey, rightKey);
  }

  private static void loadBestScores() {
    bestScores = new int[90];
    byte[] data;
    if ((data = readRecord("tchs")) != null) {
      // Values are read in the same nested order saveBestScores writes. A short or unreadable
      // record ends the reads silently, and entries not yet read stay 0 because the array is new.
      try {
        byteIn = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(byteIn);

        for(int world = 0; world < 3; ++world) {
          // World 0 has 6 stages and the others 5; the cell count of each stage comes from
          // levelTable, where a world takes 108 ints and a stage 18.
          for(int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage) {
            for(int cell = 0; cell < levelTable[world * 108 + stage * 18 + 1]; ++cell) {
              bestScores[world * 6 * 5 + stage * 5 + cell] = dataIn.readInt();
            }
          }
        }

        byteIn = null;
        dataIn = null;
      } catch (Exception e) {
      }

    } else {
      // No saved record: use the default scores from the level table
      for(int world = 0; world < 3; ++world) {
        for(int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage) {
          for(int cell = 0; cell < levelTable[world * 108 + stage * 18 + 1]; ++cell) {
            // Each cell uses 3 ints starting at offset 3 of its stage block; the third holds the
            // default best score.
            int defaultScore = levelTable[world * 108 + stage * 18 + 3 + cell * 3 + 2];
            bestScores[world * 6 * 5 + stage * 5 + cell] = defaultScore;
          }
        }
      }

    }
  }

  private static void updateBestScore(int world, int stage, int cell, int score) {
    // Strictly greater, so a tie leaves the stored best unchanged.
    if (score > bestScores[world * 6 * 5 + stage * 5 + cell]) {
      bestScores[world * 6 * 5 + stage * 5 + cell] = score;
    }

  }

  private static int getBestScore(int world, int stage, int cell) {
    return bestScores[world * 6 * 5 + stage * 5 + cell];
  }

  /**
   * Writes in the same order loadBestScores reads; if the stream throws, the exception is
   * swallowed and writeRecord is not reached.
   */
  private static void saveBestScores() {
    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);

      for(int world = 0; world < 3; ++world) {
        for(int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage) {
          for(int cell = 0; cell < levelTable[world * 108 + stage * 18 + 1]; ++cell) {
            dataOut.writeInt(bestScores[world * 6 * 5 + stage * 5 + cell]);
          }
        }
      }

      byte[] data = byteOut.toByteArray();
      byteOut = null;
      dataOut = null;
      writeRecord("tchs", data);
    } catch (Exception e) {
    }

  }

  private static void clearSavedScores() {
    deleteRecord("tchs");
  }

  private static void initGame() {
    animPhase = frameDelta = 0;
    loadFrameGroup(4);
    loadSound(2);
    // initLevelState reads playerPos at indices 10 and 12, so this must be allocated before any
    // level ends.
    playerPos = new int[14];
    loadTables();
    allocTables();
    allocParticles();
    changeWorld(1);

    loadLevel(5);

    updateAnimationTimes();
    initCameraBounds();

    actorFrames = readIntBlock(0, 5382, 288, (int[]) null);
    accumulator = 0;
    animT = -1;
    loadScene(0);
    // At initLevelState's rate, 144000 is worth 144000/40*10 = 36000 points.
    activeFlag = 144000;

    playTrack(2, 1);
  }
}
