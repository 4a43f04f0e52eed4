/*
 * Advances the player one frame at a time in fixed point, where positions and velocities carry
 * SHIFT=10 fraction bits and map cells are 16 pixels. updatePlayer either drops a player flagged
 * in playerPos[13] off the map, or copies playerPos into the cursorStep and animation statics,
 * runs movePlayer and copies the results back. movePlayer builds impulses, moves through
 * sweepMove, and that calls collideAt at each pixel step. collideAt tests a cached 3x3 block of
 * tiles through tryContact and its shape helpers and leaves a contact normal in inputX/inputY;
 * updateVelocity then bounces the velocity off it. All of these pass data through shared static
 * fields, so the calls must run in this order on one thread.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Player physics: movement, tile collision, sliding and velocity updates.
public final class GameScreen extends GameCanvas
    implements Runnable
{
    public static int gameState;

    public static int gameSubState;

    public static final byte[] PNG_END_CHUNK = "IEND".getBytes();

    public static byte[] readBuffer = new byte[4096];

    public static byte[] dataBuffer = new byte[9336];

    public static int dataLength;

    public static Font font = Font.getFont(64, 0, 0);

    public static int selectedIndex = -1;

    public static int pendingIndex = -1;

    public static Graphics graphics = null;

    public static int frameCount = 0;

    public static int loadProgress;

    public static boolean paused;

    public static int[] clipRect = new int[4];

    public static short[] shortData;

    public static boolean running;

    public static boolean repaintNeeded;

    public static boolean[] keyFlags = new boolean[110];

    public static boolean[] optionFlags = new boolean[20];

    public static int menuIndex = 0;

    public static Graphics offscreenGraphics;

    public static DataInputStream dataInput;

    public static boolean soundEnabled;

    public static boolean vibrationEnabled;

    public static int levelIndex;

    public static int levelCount;

    public static int scrollX;

    public static int scrollY;

    public static int[] cosTable;

    public static int[] cosTable2;

    public static int mapCols;

    public static int mapRows;

    public static short[] shortTable;

    public static short tileMap[];

    public static int gradientTable[];

    /**
     * Indices 0 and 1 hold the position and 2 and 3 the velocity in 1/1024-pixel units; 13 holds
     * flag bits (1, 4, 8) and 10 collects impact scores.
     */
    public static int[] playerPos;

    public static int heading;

    public static int bulletDirection;

    public static int[] spriteDefs;

    public static int animT;

    public static int activeFlag;

    /**
     * Set by sweepMove when a step was stopped by a surface the motion pointed into.
     */
    public static boolean hitWall;

    public static boolean fadeActive;

    public static int nextX;

    public static int nextY;

    public static int inputX;

    public static int inputY;

    public static int camTargetX;

    public static int camTargetY;

    /**
     * Tile code of the last contact; inputReleased holds the sprite code, or 0 when the contact
     * was a plain tile.
     */
    public static int inputHeld;

    public static int inputReleased;

    /**
     * Not a constant: sweepMove stores here the dot product of the contact normal and the
     * attempted move, negative when moving into a surface, and movePlayer resets it to 0 every
     * frame.
     */
    public static int gravity;

    public static int maxFallSpeed;

    public static int lastAirTime;

    public static int inAir;

    public static int accumX;

    public static int accumY;

    public static int dragStartX;

    public static int dragStartY;

    public static short contactSprites[];

    public static int cursorStepX;

    public static int cursorStepY;

    public static int animationFrame;

    public static int animationSpeed;

    public static int angle;

    public static boolean animationReverse;

    /**
     * Charge value kept between 0 and 17000, built up while the jump input is held and spent as a
     * launch impulse in movePlayer.
     */
    public static int fallTimer;

    public static int lifeCount;

    public static int pushX;

    public static int pushY;

    public static int cacheCol;

    public static int cacheRow;

    /**
     * 3x3 tiles around cell (cacheCol, cacheRow) in row-major order: 0..2 the row above, 4 the
     * player's own cell, 6..8 the row below.
     */
    public static short neighborTiles[];

    public static int elapsedTime;

    public static boolean blinkOn;

    public static int blinkTimer2;

    public static int inputFlags;

    public static int currentScene;

    public static int animPhase;

    private static final int INPUT_JUMP = 0x10;
    private static final int CELL_SIZE = 16;
    private static final int CELL_SIZE_HALF = 8;
    private static final int TILE_MASK = 0x1fff;
    /**
     * Same value as TILE_MASK; both strip the flag bits to give a sprite index into spriteDefs.
     */
    private static final int MASK_TILE = 8191;
    private static final int MASK_SOLID = 0x8000;
    private static final int MASK_SPRITE = 0x4000;
    private static final int MASK_BG = 0xa000;
    private static final int ANGLE_SCALE = 256;
    /**
     * Headings are stored in 1/256 degree, so a full turn is 92160 and a half turn 46080.
     */
    private static final int ANGLE_360 = 360*ANGLE_SCALE;
    private static final int ANGLE_180 = ANGLE_360>>1;
    private static final int SHIFT = 10;
    private static final int HALFWIDTH = 1<<SHIFT;
    private final static int LEVEL_MASK = 15;
    private static final int GS3_SPRITE_SOLID = 1;

    /**
     * Reads spriteDefs offset 2 for the three cached cells below; the cell straight below wins
     * when it is nonzero. Otherwise a pixel x with (x & 15) < 8 takes index 8 and the rest take
     * index 6. Only the value 2 counts as blocked. The result reflects the neighbourhood cached by
     * the last collideAt call.
     */
    private static boolean isBlockedBelow()
    {
        int below2 = 0;
        if( (neighborTiles[6] & MASK_SPRITE) != 0 )
            below2 = spriteDefs[10 * (MASK_TILE & neighborTiles[6]) + 2];

        int below1 = 0;
        if( (neighborTiles[7] & MASK_SPRITE) != 0 )
            below1 = spriteDefs[10 * (MASK_TILE & neighborTiles[7]) + 2];

        int below0 = 0;
        if( (neighborTiles[8] & MASK_SPRITE) != 0 )
            below0 = spriteDefs[10 * (MASK_TILE & neighborTiles[8]) + 2];

        int below;
        if( below1 != 0 )
            below = below1;
        else if( ((playerPos[0] >> SHIFT) & 0xf) < 8 )
            below = below0;
        else
            below = below2;

        return below == 2;
    }

    private static void updatePlayer() {
        if( (playerPos[13] & 4) != 0 ){
            // The player stays in place for 500 animPhase units after blinkTimer2, then falls with
            // vertical speed growing by 400 each frame.
            if( animPhase-blinkTimer2>500 ){
                // fall off the map
                playerPos[1] += playerPos[3];
                playerPos[3] += 400;

                // Shift binds after the multiply, so with mapRows=20 the limit is (23*16)<<10 =
                // 376832, three rows below the map.
                if( playerPos[1] > (mapRows+3)*CELL_SIZE<<SHIFT ){
                    playerPos[13] |= 8;
                    changeScene( 21 );
                    fadeActive = true;
                } else {
                    fadeActive = false;
                }
            }
        } else {
            // movePlayer works on these statics, not on the array, so this copy in and the copy
            // out below must surround the call.
            cursorStepX = playerPos[0];
            cursorStepY = playerPos[1];
            animationFrame = playerPos[2];
            animationSpeed = playerPos[3];
            movePlayer();
            playerPos[0] = cursorStepX;
            playerPos[1] = cursorStepY;
            playerPos[2] = animationFrame;
            playerPos[3] = animationSpeed;
            // Bit 1 is set whenever the player ended the frame still moving.
            playerPos[13] |= fadeActive ? 0 : 1;
        }

        // Once settled, the script runs if there is no charge, the ground below is blocked, or the
        // jump input is released.
        if ( fadeActive && (fallTimer == 0 || isBlockedBelow() || (inputFlags & INPUT_JUMP)==0) && animT != -1)
            runScript(animT, -1);

        elapsedTime++;

        // Countdown: on reaching zero with nothing solid below, scene 28 starts; otherwise it is
        // bumped back to 1 so the check repeats next frame.
        if( activeFlag>0 ){
            activeFlag--;
            if( activeFlag==0 ){
                if( !isBlockedBelow() ) {
                    changeScene( 28 );
                    return;
                } else {
                    activeFlag++;
                }
            }
        }
    }

    private static void movePlayer() {
        // Shift binds after the subtraction, so the limit is (mapRows*16-1)<<10, the last pixel
        // row of the map; below it the player does not move this frame.
        if( cursorStepY > mapRows*CELL_SIZE-1<<SHIFT ){
            shakeScreen();
            return;
        }

        // Cell of the player's centre pixel: x=40 pixels gives (40+8)>>4 = 3.
        int pX = (cursorStepX>>SHIFT) + CELL_SIZE_HALF >> 4;
        int pY = (cursorStepY>>SHIFT) + CELL_SIZE_HALF >> 4;

        int impulsePush = 0;
        int impulsePull = maxFallSpeed;
        // Releasing a charge replaces the current velocity with a launch along angle>>8 degrees.
        // The strength is the table value times 12000>>16, scaled by fallTimer/17000, so a charge
        // of 8500 gives half the 17000 launch.
        if( blinkOn && fallTimer != 0 ) {
            drawShadow();
            animationFrame=0;
            animationSpeed=0;
            impulsePush += (cosTable[(angle>>8)%360]*12000>>16)*fallTimer/17000;
            impulsePull += (cosTable2[(angle>>8)%360]*12000>>16)*fallTimer/17000;
            fallTimer=0;
            lifeCount++;
        }
        blinkOn = false;

        animationReverse = false;
        int fallSpeed = 0;
        // Each MASK_SOLID cell in this column counts once against the downward pull: the cell
        // below, then the player's own cell and up to five cells above it while they stay solid.
        if( (tileMap[clampTileIndex(pX,pY+1)] & MASK_SOLID) != 0 ){
            fallSpeed = +maxFallSpeed;
            animationReverse = true;
        }

        int pY0 = pY - 5;
        if( pY0 < 0 ) pY0 = 0;
        for( int i=pY; i>=pY0 && (tileMap[clampTileIndex(pX,i)] & MASK_SOLID) != 0; i-- ){
            fallSpeed += maxFallSpeed;
            animationReverse = true;
        }

        fallSpeed = fallSpeed*256>>8;

        // Example: solid below plus two solid cells in the upward scan gives
        // fallSpeed=3*maxFallSpeed and a net pull of -2*maxFallSpeed.
        impulsePull -= fallSpeed;

        int cX = cursorStepX;
        int cY = cursorStepY;

        sweepMove(cursorStepX, cursorStepY, animationFrame, animationSpeed);
        cursorStepX = nextX;
        cursorStepY = nextY;

        // Hard impacts, with gravity below -2048, clear inAir and fire the contacted sprite's
        // triggers.
        if( hitWall && gravity<-(HALFWIDTH<<1) ){
            inAir = 0;
            processTriggers( inputReleased );
        }

        if( hitWall ){
            // A class 3 contact spawns a flash 8 pixels below the player, using camTargetX/Y from
            // the previous updateVelocity call, because this frame's call comes later.
            if( shortTable[((inputHeld&255)<<2)+3]>>8==3 && gravity<-128 ){
                spawnFlash(cursorStepX,cursorStepY+8192,-camTargetX>>2,(camTargetY>>2)-(nextPositiveRandom()&1023));
            } else {
                if( gravity<-(HALFWIDTH<<1) )
                    spawnSparks( cursorStepX, cursorStepY );
            }

            // Impact tiers: below -8000 scores 100 and vibrates only when currentScene is -1,
            // below -5000 scores 25, and weaker hits score nothing.
            if( gravity<-(HALFWIDTH) ) {
                if( gravity<-8000 ){
                    playerPos[10] += 100;
                    setCamera( 100, cursorStepX, cursorStepY );
                    if( currentScene == -1 )
                        vibrate( 70 );
                } else if( gravity<-5000 ){
                    playerPos[10] += 25;
                    setCamera( 25, cursorStepX, cursorStepY );
                }
            }

            if( fallTimer<17000 && gravity<-(HALFWIDTH<<1) && (inputFlags & INPUT_JUMP)!=0 ){
                // The gain shrinks as the charge fills: from 0 a hit of -3000 adds 3000, from 8500
                // it adds 1500.
                fallTimer -= gravity*(17000-fallTimer)/17000;
                if( fallTimer>17000 ) fallTimer=17000;
            }

            updateVelocity(animationFrame, animationSpeed, impulsePush, impulsePull);
            animationFrame = camTargetX;
            animationSpeed = camTargetY;

            int reg4;
            // On plain-tile contacts, bits 8..12 of the tile code pick a gradientTable slot
            // (1..31) that is stamped with animPhase.
            if( inputReleased==0 && (reg4=(inputHeld&0x1f00)>>8)>0 ){
                gradientTable[reg4] = animPhase;
            }
        } else {
            animationFrame += impulsePush;
            animationSpeed += impulsePull;
        }

        if( animationReverse ){
            // Damping in contact with solid cells: 248/256 horizontally and 242/256 vertically, so
            // vx=1000 becomes 968.
            animationFrame = (animationFrame*0xF8>>8);
            animationSpeed = (animationSpeed*0xF2>>8);

            // heading in degrees, mapped to -180..180
            int tmpHeading = heading>>8;
            if( tmpHeading > ANGLE_180/ANGLE_SCALE ) tmpHeading -= ANGLE_360/ANGLE_SCALE;
            bulletDirection -= (tmpHeading<<2);
            applyWind( 0, maxFallSpeed, 250 );
        }

        inAir = 1;

        // sweepMove only writes gravity on contact, so the reset keeps an old impact from being
        // seen next frame.
        gravity=0;

        // contactSprites holds what the last collideAt call recorded, so only sprites touched at
        // the final tested position fire here.
        for(int i=0;i<9;i++){
            if( contactSprites[i] != 0 ){
                if( spriteDefs[10*(MASK_TILE&contactSprites[i])+4]!=0 ) {
                    processTriggers( contactSprites[i] );
                }
            }
        }

        // sweep again with the velocity after the bounce
        if( hitWall ){
            sweepMove(cursorStepX,cursorStepY,animationFrame,animationSpeed);
            // The second sweep's result is used only if it runs free; after another hit the first
            // sweep's position stands.
            if( !hitWall ){
                cursorStepX=nextX;
                cursorStepY=nextY;
            }
        }

        // check how much movement occurred
        int walkAmount = approximateDistance(cursorStepX-cX,cursorStepY-cY);
        // Moving more than about one pixel this frame counts as activity and restarts the 40-frame
        // settle wait.
        if( walkAmount > 1024 ) {
            lastAirTime = elapsedTime;
            return;
        }

        // The player is settled only when its own cell has no solid flag, it has been still for
        // over 40 frames and its speed is under 1024.
        if( (neighborTiles[4]&MASK_SOLID) == 0 && elapsedTime-lastAirTime>40 ){
            if( approximateDistance(animationFrame,animationSpeed) < 1024 ) {
                fadeActive = true;
            } else {
                fadeActive = false;
            }
            return;
        }

        fadeActive = false;
    }

    /**
     * Like neighborFlags, but reads the tile straight from tileMap at (px, py) and strips the
     * solid and 0x2000 bits. Empty tiles return 0 and leave inputHeld and inputReleased untouched.
     */
    private static int tileFlagsAt(int i, int px, int py) {
        int tk = 0;
        if ((tk = tileMap[clampTileIndex(px, py)] & ~(MASK_SOLID | 0x2000)) == 0)
            return 0;

        inputReleased=0;
        // A sprite takes part only when spriteDefs offsets 3 and 4 are both nonzero, and it then
        // behaves as the tile code at offset 5.
        if((tk&MASK_SPRITE)!=0){
            // add sprite to contactSprites
            int tr = spriteDefs[10*(tk&TILE_MASK)+4];
            int sh = spriteDefs[10*(tk&TILE_MASK)+3];

            if( tr==0 || sh==0 ){
                // don't add sprite to contactSprites
                return 0;
            } else {
                contactSprites[i] = (short)tk;
                inputReleased=tk;
                tk = spriteDefs[10*(inputReleased&TILE_MASK)+5];
            }
        }

        inputHeld = tk;
        // shortTable has four entries per tile type; the low byte of the fourth is the collision
        // shape returned, and its high byte is the material class used elsewhere.
        return shortTable[((tk&255)<<2)+3]&255;
    }

    /**
     * Slot i is both the neighbourTiles index and the contactSprites slot. inputHeld and
     * inputReleased are overwritten even when the tile then misses, which is why collideAt saves
     * the last real hit.
     */
    private static int neighborFlags(int i) {
        int tk=neighborTiles[i];
        inputReleased=0;
        if((tk&MASK_SPRITE)!=0){
            // add sprite to contactSprites
            int tr = spriteDefs[10*(tk&TILE_MASK)+4];
            int sh = spriteDefs[10*(tk&TILE_MASK)+3];

            if( tr==0 || sh==0 ){
                // don't add sprite to contactSprites
                return 0;
            } else {
                contactSprites[i] = (short)tk;
                inputReleased=tk;
                tk = spriteDefs[10*(inputReleased&TILE_MASK)+5];
            }
        }

        inputHeld = tk;
        return shortTable[((tk&255)<<2)+3]&255;
    }

    // returns 1 when the shape blocks fully from direction i, else the shape itself
    private static int resolveDirection(int i, int tk) {
        // Directions run clockwise from the top-left neighbour: 1 top-left, 2 above, 3 top-right,
        // 4 right, 5 bottom-right, 6 below, 7 bottom-left, 8 left, and 0 the player's own cell.
        // Shapes 6..9 are folded onto 2..5 for the test, but the unfolded tk is returned so
        // tryRoundHit still sees a rounded shape. Shape 1 returns 1 from every direction. Example:
        // shape 7 is solid from direction 3 but stays shape 7 from direction 4.
        int tk2 = tk;
        switch( tk ){
            case 10:
                return tk2;
            case 11:
                if( i<7 && i!=1 ) return tk2;
                return 1;
            case 12:
                if( i>=3 && i<=5 ) return 1;
                return tk2;
            default:
                if( tk2 >= 6 ) tk2 -= 4;
                switch( i ){
                    case 1:
                        if( tk2!=5 ) return 1;
                        break;

                    case 2:
                        if( tk2!=5 && tk2!=2 ) return 1;
                        break;

                    case 3:
                        if( tk2!=2 ) return 1;
                        break;

                    case 4:
                        if( tk2!=2 && tk2!=3 ) return 1;
                        break;

                    case 5:
                        if( tk2!=3 ) return 1;
                        break;

                    case 6:
                        if( tk2!=3 && tk2!=4 ) return 1;
                        break;

                    case 7:
                        if( tk2!=4 ) return 1;
                        break;

                    case 8:
                        if( tk2!=4 && tk2!=5 ) return 1;
                        break;

                    default:
                        break;
                }
                return tk;
        }
    }

    // diagonal edge test
    private static boolean tryCircleHit(int tk, int xx,int yy) {
        // Tests the player against a segment from (0,0) to (15,15), mirrored in x for shapes 2 and
        // 3 and in y for shapes 2 and 5. It hits when the closest point is within 12 pixels (144
        // squared). Each normal component is ±724, so the normal's length is about 1024.
        int fk=724;
        int fk2=-724;
        if( tk==2||tk==3 ){
            xx=16-xx;
            fk=-724;
        }
        if( tk==2||tk==5 ){
            yy=16-yy;
            fk2=724;
        }

        int alt;
        int alt2;
        // k is the position along the segment as a fraction of 1024, clamped to its ends below.
        // For xx=yy=8, k=245760/450=546 and the offset is 8-7=1 on each axis, so it hits.
        int k=(xx*15+yy*15<<SHIFT)/450;
        if( k<0 ){
            alt=xx;
            alt2=yy;
        } else if( k>HALFWIDTH ){
            alt=xx-15;
            alt2=yy-15;
        } else {
            alt=xx-(15*k>>SHIFT);
            alt2=yy-(15*k>>SHIFT);
        }

        if( alt*alt+alt2*alt2<144 ){
            inputX =fk;
            inputY =fk2;
            return true;
        }
        return false;
    }

    // round slide
    private static boolean tryRoundHit(int tk, int xx, int yy) {
        // Shapes 6..9 are circles of radius 26 centred on a cell corner. Shape 10 is a circle of
        // radius 18 at the cell centre. Shapes 11 and 12 halve x, which makes an ellipse twice as
        // wide, anchored on the right or left edge.
        int k=CELL_SIZE;
        if( tk==6||tk==7 ) xx-=CELL_SIZE;
        if( tk==7||tk==8 ) yy-=CELL_SIZE;

        if( tk==10 ){
            xx -= CELL_SIZE/2;
            yy -= CELL_SIZE/2;
            k=CELL_SIZE/2;
        } else if( tk==11 ){
            xx -= CELL_SIZE;
            xx /= 2;
            yy -= CELL_SIZE/2;
            k=CELL_SIZE/2;
        } else if( tk==12 ){
            xx /= 2;
            yy -= CELL_SIZE/2;
            k=CELL_SIZE/2;
        }

        k += 10;

        if( xx*xx+yy*yy<k*k ){
            int dd,dd2;
            dd = xx<<SHIFT;
            dd2 = yy<<SHIFT;

            // Dividing by the approximate length plus 17 gives a normal just under length 1024
            // pointing from the centre to the player.
            k = approximateDistance(dd,dd2)+17;
            if( k>1 ) {
                dd = (dd<<SHIFT)/k;
                dd2 = (dd2<<SHIFT)/k;
            }

            inputX = dd;
            inputY = dd2;
            return true;
        }

        return false;
    }

    /**
     * Called with the direction code rather than a shape, so tk 3, 5 and 7 mirror the offsets for
     * the other corners. The normal points along whichever axis has the larger offset from the
     * cell centre, and it is diagonal (724,724) when the two are equal. Example for direction 1:
     * xx=24 and yy=20 give offsets 16 and 12, so the normal is (1024,0).
     */
    private static void computeSlide(int tk, int xx, int yy) {
        int alt=xx-CELL_SIZE_HALF;
        int alt2=yy-CELL_SIZE_HALF;
        int fk=HALFWIDTH;
        int fk2=HALFWIDTH;

        if( tk==3 || tk==5 ){
            alt=-alt;
            fk=-HALFWIDTH;
        }

        if( tk==5 || tk==7 ){
            alt2=-alt2;
            fk2=-HALFWIDTH;
        }

        if( alt==alt2 ){
            fk=fk*724>>SHIFT;
            fk2=fk2*724>>SHIFT;
        }

        if( alt<alt2 )
            fk=0;
        else if( alt>alt2 )
            fk2=0;

        inputX = fk;
        inputY = fk2;
    }

    private static boolean tryContact(int i, int tk, int xx, int yy) {
        if( tk!=0 ) {
            int tk2;
            tk2 = resolveDirection(i, tk);

            // A fully blocking side gives an axis normal pointing away from that neighbour, or a
            // corner normal from computeSlide. Direction 0 matches no case, so inputX/inputY keep
            // their previous values.
            if (tk2 == GS3_SPRITE_SOLID) {
                if ((i & 1) == 1)
                    computeSlide(i, xx, yy);
                else switch (i) {
                    case 2:
                        inputX = 0;
                        inputY = HALFWIDTH;
                        break;
                    case 4:
                        inputX = -HALFWIDTH;
                        inputY = 0;
                        break;
                    case 6:
                        inputX = 0;
                        inputY = -HALFWIDTH;
                        break;
                    case 8:
                        inputX = HALFWIDTH;
                        inputY = 0;
                        break;
                }
                return true;
            } else {
                if (tk2 <= 5) {
                    if (tryCircleHit(tk2, xx, yy)) return true;
                } else {
                    if (tryRoundHit(tk2, xx, yy)) return true;
                }
            }
        }

        return false;
    }

    /**
     * Sums normals over all hits this call. A class 2 contact also sets pushX/pushY to its normal
     * and adds 170 charge per touching cell while jump is held.
     */
    private static void accumulateMove() {
        accumX += inputX;
        accumY += inputY;
        dragStartX=inputHeld;
        dragStartY=inputReleased;
        if( shortTable[((inputHeld&255)<<2)+3]>>8==2 ) {
            pushX = inputX;
            pushY = inputY;

            if( fallTimer<17000 && (inputFlags & INPUT_JUMP)!=0 ){
                fallTimer += 170;
            }
        }
    }

    private static boolean collideAt(int originX, int originY) {
        int dimR=15;

        // sx and sy are the player's centre pixel within its cell (0..15); xx and yy become the
        // cell indices.
        int xx = (originX>>SHIFT);
        int yy = (originY>>SHIFT);

        xx += CELL_SIZE_HALF;
        yy += CELL_SIZE_HALF;

        int sx = xx&LEVEL_MASK;
        int sy = yy&LEVEL_MASK;
        xx >>= 4;
        yy >>= 4;

        // refresh the 3x3 neighbourhood when the player enters another cell
        if( xx!=cacheCol || yy!=cacheRow ){
            int j = 0;
            int pp0 = yy*mapCols;
            int maxTile = mapCols*mapRows;
            for( int k=-mapCols;k<=mapCols;k+=mapCols){
                for( int i=-1; i<=1;i++) {
                    int pp1 = xx+i;
                    int pp2 = pp0+k;

                    // Neighbours outside the map are clamped to the edge column or the last row,
                    // so the border tiles repeat.
                    if( pp1<0 )
                    { pp1=0; }
                    else if( pp1>=mapCols )
                    { pp1=mapCols-1; }

                    if( pp2<0 )
                    { pp2=0; }
                    else if( pp2>=maxTile )
                    { pp2=maxTile-mapCols; }

                    int id = tileMap[pp1+pp2]&(~(MASK_SOLID|MASK_BG));
                    neighborTiles[j] = (short)id;
                    j++;
                }
            }
            cacheCol = xx;
            cacheRow = yy;
        }

        int col=0;
        accumX=0; accumY=0; dragStartX=0;dragStartY=0;pushX=0;pushY=0;

        for( int buffer=0; buffer<9; buffer++ ) contactSprites[buffer]=0;

        int sc, sc2;

        // sc/ec and sc2/ec2 express the player's position relative to the origins of the cells on
        // either side.
        sc = sx - CELL_SIZE;
        sc2 = sy - CELL_SIZE;

        int ec = sx+CELL_SIZE;
        int ec2 = sy+CELL_SIZE;

        // Side cells are tested only when the player is within 10 pixels of that edge, and corner
        // cells only within 10 pixels of the corner (squared distance under 100).
        if( neighborTiles[3] != 0 && sx<(10) ){
            if( tryContact(8,neighborFlags(3),ec,sy ) ){
                col++;
                accumulateMove();
            }
        }

        if( neighborTiles[5] != 0 && sx>=(6) ){
            if( tryContact(4,neighborFlags(5),sc,sy ) ){
                col++;
                accumulateMove();
            }
        }

        if( neighborTiles[1] != 0 && sy<(10) ){
            if( tryContact(2,neighborFlags(1),sx,ec2 ) ){
                col++;
                accumulateMove();
            }
        }

        if( neighborTiles[7] != 0 && sy>=(6) ){
            if( tryContact(6,neighborFlags(7),sx,sc2 ) ){
                col++;
                accumulateMove();
            }
        }

        int a = sx*sx;
        int b = sy*sy;

        int c = dimR-sx;
        int d = dimR-sy;

        c = c*c;
        d = d*d;

        int dd;
        dd = 10*10;
        if( neighborTiles[0] != 0 && a+b<dd ){
            if( tryContact(1,neighborFlags(0),ec,ec2 ) ){
                col++;
                accumulateMove();
            }
        }

        if( neighborTiles[8] != 0 && c+d<dd ){
            if( tryContact(5,neighborFlags(8),sc,sc2 ) ){
                col++;
                accumulateMove();
            }
        }

        if( neighborTiles[2] != 0 && c+b<dd ){
            if( tryContact(3,neighborFlags(2),sc,ec2 ) ){
                col++;
                accumulateMove();
            }
        }

        if( neighborTiles[6] != 0 && a+d<dd ){
            if( tryContact(7,neighborFlags(6),ec,sc2 ) ){
                col++;
                accumulateMove();
            }
        }

        // The player's own cell is always tested, as direction 0.
        if( neighborTiles[4] != 0 ){
            if( tryContact(0,neighborFlags(4),sx,sy ) ){
                col++;
                accumulateMove();
            }
        }

        // The summed normal is rescaled to about 1024, and the tile codes saved by accumulateMove
        // replace those left by later misses.
        if( col>0 ){
            int s;
            if( (s=approximateDistance(accumX,accumY)+17)>1 ){
                accumX = ((accumX<<SHIFT)/s);
                accumY = ((accumY<<SHIFT)/s);
            }
            inputX = accumX;
            inputY = accumY;
            inputHeld=dragStartX;
            inputReleased=dragStartY;
            return true;
        }
        return false;
    }

    /**
     * atk is the contact's material class; class 3 leaves the spin in bulletDirection unchanged.
     * Otherwise the spin gains the cross product of velocity and normal /2550 and is then scaled
     * by 180/256.
     */
    private static void updateVelocity(int originX, int originY,int impulsePush, int impulsePull) {
        int atk=shortTable[((inputHeld&255)<<2)+3]>>8;
        if( atk != 3 ) {
            bulletDirection += (originY * inputX - (originX * inputY))/2550;
            bulletDirection = bulletDirection * 180 >> 8;
        }
        int b,ele;
        switch( atk ){
            case 1:
                ele=5;
                b=20;
                break;
            case 2:
                ele=25;
                b=15;
                break;
            case 3:
                ele=55;
                b=2;
                break;
            default:
                ele=45;
                b=8;
                break;
        }

        int s = gravity;
        int alt;
        int alt2;
        if( s<0 ) {
            // Since gravity is the normal velocity component times 1024, subtracting s*n>>9
            // reflects the velocity. The ele term then takes back ele/64 of the bounce: class 1
            // keeps 59/64, class 3 keeps 9/64.
            alt = originX-(s*inputX>>9);
            alt2 = originY-(s*inputY>>9);
            alt += inputX*s*ele>>16;
            alt2 += inputY*s*ele>>16;

            alt += impulsePush;
            alt2 += impulsePull;

            // Raises the outgoing normal component to at least 16 (0x4000 over the 1024-length
            // normal).
            int k=(alt*inputX+alt2*inputY-0x4000);
            k>>=SHIFT;
            if( k<0 ){
                alt -= inputX*k>>SHIFT;
                alt2 -= inputY*k>>SHIFT;
            }

            // Friction scales by (64-b)/s with s = 256 - speed/2, floored at 64. A resting contact
            // of class 1 keeps 44/256, while speeds of 384 or more keep 44/64.
            s=256-(approximateDistance(alt,alt2)>>1);

            if( s<64 ) s=64;

            alt = alt*(64-b)/s;
            alt2 = alt2*(64-b)/s;
        } else {
            alt=originX+impulsePush;
            alt2=originY+impulsePull;
        }

        // A class 2 push adds 25/8 of its normal: pushX=1024 adds 3200.
        alt += pushX*25>>3;
        alt2 += pushY*25>>3;

        // Each velocity component is clamped to 15 pixels per frame.
        if( alt<-15360 ) alt=-15360;
        else if( alt>15360 ) alt=15360;

        if( alt2<-15360 ) alt2=-15360;
        else if( alt2>15360 ) alt2=15360;

        camTargetX = alt;
        camTargetY = alt2;
    }

    private static void sweepMove(int cx, int cy, int tx, int ty) {
        // Fast path: if the destination is free the whole move is taken and hitWall is cleared.
        if( !collideAt(cx+tx,cy+ty) ){
            nextX = cx+tx;
            nextY = cy+ty;
            hitWall = false;
            return;
        }

        int xx=cx,yy=cy;
        int dx=(cx>>SHIFT)-(cx+tx>>SHIFT);
        int dy=(cy>>SHIFT)-(cy+ty>>SHIFT);
        dx = absValue(dx);
        dy = absValue(dy);
        // One step per whole pixel on the longer axis: tx=3072, ty=0 gives three steps of 1024. A
        // move under one pixel gives steps=0, which leaves the player at the start with hitWall
        // false.
        int steps = dx>dy?dx:dy;

        // step along the path and stop before the first contact moving into a surface
        for( int k=1;k<=steps;k++){
            xx = cx+tx*k/steps;
            yy = cy+ty*k/steps;

            if( collideAt(xx,yy) ){
                // Contacts the motion moves away from or along (gravity >= 0) do not stop the
                // sweep, so the player can slide out of overlaps.
                gravity=inputX*tx+inputY*ty>>SHIFT;
                if( gravity<0 ) {
                    k--;
                    nextX = cx+tx*k/steps;
                    nextY = cy+ty*k/steps;
                    hitWall = true;
                    return;
                }
            }
        }

        nextX=xx;
        nextY=yy;
        hitWall = false;
    }

    /**
     * Uses slot 0 through tileFlagsAt, so it also overwrites inputHeld, inputReleased and
     * contactSprites[0].
     */
    private static boolean isSolidAt(int x, int y) {
        int px = ((x>>SHIFT) + 8)/16;
        int py = ((y>>SHIFT) + 8)/16;

        return tileFlagsAt(0,px,py) != 0;
    }

    /**
     * Integer multiplies wrap on overflow; the final mask clears the sign bit so the result is
     * never negative.
     */
    private static int hashSeed(int k){
        k ^= k<<13;
        k *= (k*k)*15731+789221;
        k += 1376312589;
        k &= 2147483647;
        return k;
    }
}
