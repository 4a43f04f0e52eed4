/*
 * Holds the game's shared state in static fields and draws and drives several menu screens: the
 * main menu, the stage-cell picker and the info pages. Key handling and screen entry select their
 * behaviour by the screen id read from choiceCounts[cameraX2]. drawMenuBackground runs each frame
 * and eases an animated backdrop between styles, using deltaTime to count its fade down. Per-cell
 * progress lives in levelData2 and per-stage layout in stageTable, both indexed by world, stage
 * and cell. Positions assume a 220 by 176 area centred on x 110.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static int[]               workTable;
  public static int                 workIndex;
  public static int                 workCount;

  public static final byte[]        IDAT_CHUNK = "IDAT".getBytes();

  public static byte[]              inflateBuffer = new byte[4096];
  public static int                 dataPosition;
  public static boolean[]           flagTable;
  public static Player              musicPlayer;

  /**
   * Font.getFont(64, 1, 16) requests the proportional face, bold style and large size.
   */
  public static Font                boldFont = Font.getFont(64, 1, 16);
  public static int                 screenHeight = 176;

  public static int                 frameTime;
  public static int                 gameTime;
  public static int                 deltaTime;
  public static int                 screenOffset;

  public static byte[]              levelData2;
  public static int                 selectedOption;
  public static String[]            strings = new String[274];
  public static int[]               boxIds = new int[20];
  public static Graphics            graphics;

  public static boolean             battleActive;
  public static boolean             overlayShown;
  public static Device              gameApp;
  public static Thread              gameThread;
  public static GameScreen          instance;
  public static int                 cursorIndex;
  public static boolean             redrawWaves;
  public static boolean             introMode;

  // screen stack; cameraX2 is the index of the current screen
  public static int[]               choiceCounts = new int[9];
  public static int                 cameraX2;
  public static int                 activeIndex;
  public static int                 attackPower;
  public static int                 defense;
  public static int                 headerId;
  public static int                 cursorY;

  public static String[]            textLines = new String[150];
  public static int[]               sineTable;
  public static short[]             shortData;

  public static int                 introTimer;
  public static int                 menuTimer;
  public static int                 effectTimer;
  public static int                 blinkTimer;
  public static int                 scrollTimer;
  public static int                 messageTimer;
  public static int                 animTimer;
  public static int                 animFrame;
  public static int                 animStep;
  public static int                 animDelay;
  public static int                 waveHeight;
  public static int[]               tempBuffer;
  public static int                 pendingMode;
  public static int[]               stageTable;

  public static int                 worldIndex;
  public static int                 stageIndex;
  public static int                 cellIndex;
  public static int                 flashCell;
  public static int                 flashValue;
  public static int                 flashTimer;

  public static boolean             bonusUnlocked;
  public static boolean             extraUnlocked;
  public static boolean             secretUnlocked;
  public static boolean             soundDisabled;
  public static int                 cheatProgress;
  public static boolean             cheatEnabled;

  public static int                 perfectCount;
  public static int                 displayCount;
  public static int                 textRow;

  // backdrop transition state
  public static int                 fadeFromAlpha;
  public static int                 fadeFromOffset;
  public static int                 backdropStyle;
  public static int                 backdropFade;
  public static int                 shownStyle;


  private static void drawStageSelect() {
    // Top of the content area: 57 when defense is not 1, otherwise 12 plus the height of font 0;
    // drawMenuBackground repeats the same test for its cursor arrows.
    int y = 4 + (defense != 1 ? 53 : 8 + getFontHeight(0));
    // Each world spans 108 ints of stageTable and each stage 18; slot 1 holds the cell count, so
    // world 1 stage 2 reads index 108 + 36 + 1 = 145.
    int cellCount = stageTable[worldIndex * 108 + stageIndex * 18 + 1];
    int totalWidth = 14;
    for (int i = 0; i < cellCount; i++) {
      totalWidth += getFrameWidth(32 + i);
    }
    int gap;
    // The spare width is split into six gaps and the row is that many gaps wide plus one per cell;
    // e.g. three cells of width 20 give totalWidth 74, gap 22 and rowWidth 22 * 4 + 74 = 162, so
    // the row starts at 110 - 81 = 29.
    int rowWidth = (gap = (208 - totalWidth) / 6) * (cellCount + 1) + totalWidth;
    // True for alternate 500-unit spans of frameTime, so the end frames and any flashing value
    // toggle together.
    boolean blink = (frameTime / 500 & 1) == 0;

    if (blink) {
      drawFrame(54, 110 - (rowWidth >> 1), y, 17, 4);
    }

    int x = 7 + gap;
    int selectedX = 0;

    // The flash ends once flashTimer, counted down by deltaTime, reaches zero; flashValue is then
    // cleared so later flashes start from 0.
    if (flashTimer > 0) {
      flashTimer -= deltaTime;
      if (flashTimer <= 0) {
        flashValue = 0;
      }
    }

    for (int i = 0; i < cellCount; i++) {
      if (i == cellIndex) {
        graphics.setColor(16777215);
        // The outline starts half a gap left of the cell, so it sits centred on the gap before it.
        graphics.drawRect(110 - (rowWidth >> 1) + x - (gap >> 1), y - 2, gap, 18);
      }
      drawFrame(32 + i, 110 - (rowWidth >> 1) + x, y, 17, 0);
      if (i != cellIndex) {
        if (i == flashCell && flashTimer > 0 && (frameTime / 500 & 1) == 0) {
          // While a flash runs, the flashing cell alternates between the flash value and its
          // stored value from levelData2.
          drawFrame(44 + flashValue, 110 - (rowWidth >> 1) + x, y + 14 + 5, 17, 0);
        } else {
          // levelData2 keeps one byte per cell from offset 4: 30 per world and 5 per stage; world
          // 1 stage 2 cell 3 is 4 + 30 + 10 + 3 = 47.
          drawFrame(44 + levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + i], 110 - (rowWidth >> 1) + x, y + 14 + 5, 17, 0);
        }
      } else {
        // The selected cell draws no value icon in the row; its x is kept so the larger icon below
        // lines up under it.
        selectedX = 110 - (rowWidth >> 1) + x;
      }
      x += getFrameWidth(32 + i) + gap;
    }

    if (blink) {
      drawFrame(54, 110 - (rowWidth >> 1) + x, y, 17, 0);
    }

    y += 19;
    if (cellIndex == flashCell && flashTimer > 0 && (frameTime / 500 & 1) == 0) {
      drawFrame(47 + flashValue, selectedX, y, 17, 0);
    } else {
      drawFrame(47 + levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex], selectedX, y, 17, 0);
    }

    // No score line for the first stage of the first world.
    if (worldIndex != 0 || stageIndex != 0) {
      y += 41;
      String scoreText = new StringBuffer().append(getCellScore(worldIndex, stageIndex, cellIndex)).toString();
      int textWidth = getTextWidth(scoreText);
      // mark the score when it beats the stage's target
      if (getCellScore(worldIndex, stageIndex, cellIndex) > stageTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 2]) {
        // Widening by 13 makes room for the mark at the left edge while the text ends at the right
        // edge, keeping the pair centred on 110.
        textWidth += 13;
        drawFrame(50, 110 - (textWidth >> 1), y, 20, 0);
      }
      drawText(scoreText, 110 + (textWidth >> 1), y, 24);
    }
    drawSoftKeys(5, 6);
  }

  /**
   * Only screens 5, 10, 16, 17 and 18 draw anything; other ids leave the frame as it is.
   */
  private static void drawScreen(int screen) {
    switch (screen) {
      case 5:
        drawMenuBackground();
        drawMainMenu();
        drawSoftKeys(53, 6);
        return;
      case 10:
        drawMenuBackground();
        drawStageSelect();
        return;
      case 16:
      case 17:
        drawMenuBackground();
        drawInfoScreen();
        drawSoftKeys(-1, 6);
        break;
      case 18:
        drawTransitionScreen();
        return;
      default:
        break;
    }
  }

  private static void handleScreenKey(int key, int screen) {
    // Six key codes that must arrive in order on the main menu; cheatProgress counts how many have
    // matched.
    int[] cheatCode = {100, 101, 106, 102, 101, 105};
    boolean allowScroll = false;
    switch (screen) {
      case 5:
        if (isKeyPressed(key, 196625)) {
          switchScreen(15, 1);
        } else if (isKeyPressed(key, 43)) {
          switchScreen(11, 1);
        } else if (cheatProgress >= 0 && isKeyPressed(key, cheatCode[cheatProgress])) {
          if (++cheatProgress == 6) {
            cheatProgress = -frameTime;
            cheatEnabled = true;
          }
        } else {
          cheatProgress = 0;
        }
        allowScroll = true;
        break;
      case 10:
        if (isKeyPressed(key, 196625)) {
          switchScreen(20, 1);
        } else if (isKeyPressed(key, 43)) {
          switchScreen(11, 1);
        }
        // Moving left from cell 0 wraps to the last cell and moving right from the last wraps to
        // 0, using the stage's cell count from stageTable.
        if (isKeyPressed(key, 131076)) {
          cellIndex--;
          if (cellIndex < 0) {
            cellIndex = stageTable[worldIndex * 108 + stageIndex * 18 + 1] - 1;
          }
        }
        if (isKeyPressed(key, 131078)) {
          cellIndex++;
          if (cellIndex > stageTable[worldIndex * 108 + stageIndex * 18 + 1] - 1) {
            cellIndex = 0;
          }
        }
        break;
      case 16:
      case 17:
        if (isKeyPressed(key, 43)) {
          switchScreen(11, 1);
        }
        allowScroll = true;
        break;
      case 18:
        if (isKeyPressed(key, 43)) {
          prepareScreenChange();
          switchScreen(11, 1);
        }
        // Once pendingMode is 99 this screen only scrolls; before that, the confirm key calls
        // prepareScreenChange and then sets pendingMode to 99.
        if (pendingMode == 99) {
          allowScroll = true;
          break;
        }
        if (isKeyPressed(key, 196625)) {
          prepareScreenChange();
          setPendingMode(99);
        }
        break;
      default:
        break;
    }
    // Page scrolling is enabled only on screens 5, 16, 17, and 18 after its mode change.
    if (allowScroll) {
      if (isKeyPressed(key, 131074)) {
        scrollPage(1);
      }
      if (isKeyPressed(key, 131072)) {
        scrollPage(3);
      }
    }
  }

  private static void enterScreen(int screen) {
    if (screen == 5) {
      perfectCount = 0;
      displayCount = 0;
      // Walks all 3 * 6 * 5 = 90 cell bytes; value 1 counts into displayCount and value 2 into
      // perfectCount, other values are ignored.
      for (int worldIdx = 0; worldIdx < 3; ++worldIdx) {
        for (int stageIdx = 0; stageIdx < 6; ++stageIdx) {
          for (int cellIdx = 0; cellIdx < 5; ++cellIdx) {
            byte cellVal;
            if ((cellVal = levelData2[4 + worldIdx * 6 * 5 + stageIdx * 5 + cellIdx]) == 1) {
              ++displayCount;
            } else if (cellVal == 2) {
              ++perfectCount;
            }
          }
        }
      }

      textRow = 0;
      // A perfect cell weighs twice a value-1 cell, so 3 perfect and 4 others give 10 before
      // getLevelIndex picks which string from 70 is laid out.
      layoutTextBox(1024, strings[70 + getLevelIndex(perfectCount * 2 + displayCount)], 6, 68, 208, 175 - getFontHeight(0) - 66 + 2, 0, 0, 8, true);

      if (!soundDisabled) {
        playTrack(1, 1);
      }
      return;
    }
    if (screen == 17) {
      showInfoText(90);
      return;
    }
    if (screen == 16) {
      showInfoText(89);
    }
  }

  /**
   * Linear blend: current 0 gives start, current range gives end; e.g. (0, 100, 250, 1000) gives
   * 25. range must not be 0.
   */
  private static int lerpValue(int start, int end, int current, int range) {
    return (start * (range - current) + current * end) / range;
  }

  // smoothstep in 1/32768 fixed point, scaled to max
  private static int easeCurve(int start, int end, int value, int max) {
    int t;
    if ((t = (value - start << 15) / (end - start)) < 0) {
      t = 0;
    }
    if (t > 32768) {
      t = 32768;
    }
    // With s = t / 32768 this computes 3s² - 2s³ scaled back to 32768, then scales it to max; t
    // 16384 gives 16384 and t 32768 gives 32768, i.e. max. The final multiply stays within int
    // only for max up to 65535.
    return (((49152 - t) * t >> 14) * t >> 15) * max >> 15;
  }

  private static int easeValue(int start, int end, int value, int max) {
    // Maps value onto the eased curve over 0..max and then blends start to end by that eased
    // amount.
    return lerpValue(start, end, easeCurve(0, max, value, max), max);
  }

  private static void drawBackdrop(int scale, int offset, int alpha, int style, boolean reduced) {
    // Styles other than 1 and 2 leave both colours 0.
    int[] palette = new int[2];

    switch (style) {
      case 1:
        palette[0] = 12586253;
        palette[1] = 10783884;
        break;
      case 2:
        {
          int paletteIndex = 0;
          // When the shown style is not 2 the palette stays at index 0; otherwise screen 6 picks
          // by activeIndex and other screens by worldIndex.
          if (choiceCounts[cameraX2] == 6 && shownStyle == 2) {
            paletteIndex = activeIndex;
          } else if (shownStyle == 2) {
            paletteIndex = worldIndex;
          }

          switch (paletteIndex) {
            case 0:
              palette[0] = 1123254;
              palette[1] = 4508;
              break;
            case 1:
              palette[0] = 36320;
              palette[1] = 26039;
              break;
            case 2:
              palette[0] = 27243;
              palette[1] = 20814;
              break;
            default:
              break;
          }
          break;
        }
      default:
        break;
    }

    // Horizon height: with alpha 0 and scale 512 it is 176, the full height; alpha 255 gives 0.
    int base = (255 - alpha) * scale * 176 / 255 / 512;
    int spread = offset * scale * 110 / 255 / 512;
    // Stripe width tracks scale, e.g. 27 * 500 / 512 = 26.
    int stripeWidth = 27 * scale / 512;

    if (style != 0) {
      int edgeBase;
      if (style == 2) {
        // Style 2 puts the stripe body at a quarter of base, style 1 slightly lower at base/4 +
        // base/32; the top half of that band gets a gradient from a darkened colour.
        edgeBase = (base >> 3) + (base >> 3);
      } else {
        edgeBase = (base >> 2) + (base >> 5);
      }

      int halfEdge = edgeBase >> 1;

      int stripeIndex = 0;
      // Stripes run outward from the centre gap of 2 * spread, alternating colours; the right side
      // starts on the other colour so the two halves mirror.
      for (int left = 110 - spread; left > 0; left -= stripeWidth) {
        fillGradientRect(left - stripeWidth, halfEdge, stripeWidth, edgeBase - halfEdge, blendColor(palette[stripeIndex & 1], 0, 200), palette[stripeIndex & 1], 3, 1);
        graphics.setColor(palette[stripeIndex & 1]);
        graphics.fillRect(left - stripeWidth, edgeBase, stripeWidth, 176 - edgeBase);
        ++stripeIndex;
      }

      int rightIndex = 1;
      for (int left = 110 + spread; left < 220; left += stripeWidth) {
        fillGradientRect(left, halfEdge, stripeWidth, edgeBase - halfEdge, blendColor(palette[rightIndex & 1], 0, 200), palette[rightIndex & 1], 3, 1);
        graphics.setColor(palette[rightIndex & 1]);
        graphics.fillRect(left, edgeBase, stripeWidth, 176 - edgeBase);
        ++rightIndex;
      }
    } else if (alpha != 255) {
      fillGradientRect(0, base - 88 - 88 * scale / 255, 220, 88 * scale / 255 + 88, 16, 16711680, 12, 1);
    }

    if (style == 0 && (overlayShown || !battleActive) && !reduced) {
      int edge;
      // edge is base * 48 / 255, so a higher base pushes the chain of frame 73 and the two end
      // caps of frame 72 further out past both screen sides.
      for (int i = -(edge = lerpValue(0, 48, base, 255)) + 48; i < 220 + edge - 48; i += 8) {
        drawFrame(73, i, base, 20, 0);
      }

      drawFrame(72, -edge, base, 20, 0);
      drawFrame(72, 220 + edge, base, 24, 4);
    }
  }

  private static void drawMenuBackground() {
    // Screen 18 keeps its backdrop undrawn until its mode change sets pendingMode to 99.
    if (choiceCounts[cameraX2] == 18 && pendingMode != 99) {
      return;
    }
    int style;
    switch (choiceCounts[cameraX2]) {
      case 0:
        style = 0;
        break;
      case 1:
      case 4:
      case 15:
        style = 1;
        break;
      case 2:
        style = 1;
        // Screen 2 snaps straight to style 1 with no fade.
        backdropStyle = 1;
        backdropFade = 0;
        break;
      case 5:
        style = 3;
        break;
      case 6:
        style = 2;
        break;
      case 7:
      case 8:
      case 9:
        style = 2;
        break;
      case 10:
        style = 2;
        break;
      case 16:
      case 17:
      case 18:
        style = 2;
        break;
      default:
        style = 0;
        break;
    }
    if (introMode && choiceCounts[cameraX2] != 0) {
      style = 1;
    }

    // Targets come from the style currently fading in; when the style changes below, they become
    // the new fade start.
    int targetAlpha = 0;
    int targetOffset = 0;
    switch (backdropStyle) {
      case 0:
        targetAlpha = 0;
        targetOffset = 0;
        break;
      case 1:
        targetAlpha = 255;
        targetOffset = 0;
        break;
      case 2:
      case 3:
      case 4:
        targetAlpha = 255;
        targetOffset = 155;
        break;
      default:
        break;
    }

    int offset;
    // Styles 2 to 4 fade the offset in two halves, first from fadeFromOffset to 0 and then from 0
    // to the target; at backdropFade 750 the offset is fadeFromOffset / 2.
    if (style != 2 && style != 3 && style != 4) {
      offset = lerpValue(fadeFromOffset, targetOffset, 1000 - backdropFade, 1000);
    } else if (backdropFade > 500) {
      offset = lerpValue(fadeFromOffset, 0, 1000 - backdropFade, 500);
    } else {
      offset = lerpValue(0, targetOffset, 1000 - backdropFade - 500, 500);
    }
    int alpha = lerpValue(fadeFromAlpha, targetAlpha, 1000 - backdropFade, 1000);

    // backdropFade counts from 1000 toward 0 by deltaTime and stays at 0 between transitions.
    backdropFade -= deltaTime;
    if (backdropFade < 0) {
      backdropFade = 0;
    }

    if (shownStyle == 3) {
      drawAlternateBackdrop();
    } else if (choiceCounts[cameraX2] != 16 && choiceCounts[cameraX2] != 17 && choiceCounts[cameraX2] != 18) {
      drawBackdrop(500, 0, 0, 2, false);
    } else {
      redrawWaves = false;
      drawBackdrop(500, 0, 0, 2, false);
      // Sums two sine samples at different speeds so the wave height drifts irregularly around
      // 320.
      waveHeight = 320 + (sineTable[(frameTime >> 3) % 360] >> 10) + (sineTable[(frameTime >> 4) % 360] >> 10);
      // The shift applies to the sum, because + binds tighter than >>.
      setWaveLevel(1879048192 + sineTable[(frameTime >> 5) % 360] >> 8);
      drawWaves(false);
    }

    // start a new transition when the wanted style changes
    if (style != backdropStyle) {
      shownStyle = backdropStyle;
      backdropFade = 1000;
      fadeFromAlpha = targetAlpha;
      fadeFromOffset = targetOffset;
      backdropStyle = style;
    }
    // Halfway through a fade to a non-zero style, the shown style switches, which changes the
    // palette and alternate backdrop used.
    if (backdropFade < 500 && style != 0) {
      shownStyle = style;
    }

    if (offset != 255) {
      // The striped layer narrows as offset grows and its centre gap is twice the offset; the
      // solid layer is drawn last, scaled by 700 - alpha.
      drawBackdrop(450 - offset, offset * 2, 0, 1, false);
    }
    drawBackdrop(700 - alpha, 0, alpha, 0, false);

    if (choiceCounts[cameraX2] == 0 && !introMode) {
      drawFrame(26, 110, 4, 17, 0);
    } else if (headerId != -1 && !introMode) {
      drawHeader();
    }

    // Cursor arrows appear at both sides only when the cursor row reaches past the top of the
    // content area.
    if (4 + (defense != 1 ? 53 : 8 + getFontHeight(0)) < cursorY + getFontHeight(1024)) {
      drawFrame(30, 6, cursorY + (getFontHeight(1024) >> 1), 6, 0);
      drawFrame(30, 214, cursorY + (getFontHeight(1024) >> 1), 10, 4);
    }
  }

  private static void resetProgress() {
    // Cached stage data is released before the state reset; progress is stored only after all
    // fields are cleared, then menu 14 is pushed.
    releaseStageData();
    tempBuffer = null;
    resetGameState();
    bonusUnlocked = false;
    extraUnlocked = false;
    secretUnlocked = false;
    // Zeroes the per-cell bytes from offset 4 that enterScreen counts and drawStageSelect shows.
    for (int i = 4; i < 93; i++) {
      levelData2[i] = 0;
    }
    cellIndex = 0;
    stageIndex = 0;
    worldIndex = 0;
    storeProgress();
    pushMenu(14);
  }

  public GameScreen() {
    // Passing false to GameCanvas keeps ordinary key events delivered to the canvas.
    super(false);
  }

  public GameScreen(Device app) {
    super(false);
    gameApp = app;
    // The static instance and game thread are set here; the thread is created but not started, so
    // run begins only once something calls start on it.
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }
}
