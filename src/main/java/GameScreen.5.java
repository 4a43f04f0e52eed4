/*
 * Runs a level's objects through a small script interpreter, keeps a ring buffer of particles, and
 * sets the player moving on launch. Scripts are flat int arrays. runScript reads opcodes and
 * passes operand references through getValue and setVariable. It uses findBlockEnd and
 * evaluateCondition to jump between if, else-if and else branches. All state sits in shared static
 * arrays: objects holds ten ints per object and particles eight ints per slot, so createParticles
 * must run before any particle is added, updated or drawn. resetLevel restores every object's
 * fields and then runs the script found for label -3.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] crcTable;
	public static int crcValue;
	// PNG chunk names
	public static final byte[] PNG_IEND = "IEND".getBytes();
	public static final byte[] PNG_IDAT = "IDAT".getBytes();
	public static VolumeControl volume;
	/**
	 * MIDP font constants: proportional face (64), bold style (1) and small size (8).
	 */
	public static Font boldFont = Font.getFont(64, 1, 8);
	/**
	 * Proportional face, plain style, medium size (0).
	 */
	public static Font plainFont = Font.getFont(64, 0, 0);
	public static int pressedKey = -1;
	public static int releasedKey = -1;
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int screenWidth = 220;
	public static int frameCounter;
	public static int gameTime;
	public static int menuIndex;
	/**
	 * Script ops 20 and id 20 address one byte at 4 + world * 30 + level * 5 + slot, so each world
	 * spans six levels of five bytes after a four-byte header; world 1, level 2, slot 3 gives byte
	 * 47.
	 */
	public static byte[] saveData;
	public static byte[] optionsData;
	/**
	 * Indexed directly by the text operand of script ops 13, 14, 17 and 18.
	 */
	public static String[] texts = new String[274];
	public static boolean[] eventFlags = new boolean[110];
	public static boolean[] optionFlags = new boolean[20];
	public static int screenState = 0;
	public static Graphics graphics;
	public static boolean paused = false;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static int frameDelay;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuSelection;
	public static int menuScroll;
	public static int[] dirTableX;
	public static int[] dirTableY;
	public static int mapWidth;
	// four shorts per animation: first frame, frame count | mode << 8, frame delay, spare
	public static short[] animations;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Slots seen here: 0 and 1 position, 2 and 3 velocity, 6 and 7 start position, 10 score, 12
	 * items collected, 13 flag bits (2 set by script op 11, 4 by exitLevel); script refs reach
	 * slot (ref & 0xfff) - 100.
	 */
	public static int[] player;
	public static int finishTime;
	public static int cameraX;
	public static int cameraY;
	public static int[] script;
	// ten ints per object: entry script, second script, group, two state values,
	// animation, animation mode | start tick, object value, default animation, map cell
	public static int[] objects;
	public static int objectCount;
	/**
	 * Addressed by references with bit 0x2000000, at index ref - 0x2000000; a level reset clears
	 * only the first seven.
	 */
	public static int[] scriptVars;
	public static int currentObject;
	public static int currentGroup;
	public static int requiredItems;
	public static boolean resetting;
	/**
	 * Counted in fortieths: a script value of 3 is stored as 120 and read back as 3; -1 after a
	 * reset.
	 */
	public static int timeLimit;
	// eight ints per particle: x, y, vx, vy, type, life, physics, colour
	public static int[] particles;
	/**
	 * Next slot to overwrite; wraps at 220, so a new particle replaces the oldest one once all are
	 * in use.
	 */
	public static int particleIndex;
	public static boolean landed;
	public static int altitude;
	public static int gravity;
	public static int coinCount;
	public static short[] trailX;
	public static int exitSpeedX;
	public static int exitSpeedY;
	/**
	 * Degrees shifted left by 8, since launchPlayer indexes the direction tables with launchAngle
	 * >> 8.
	 */
	public static int launchAngle;
	public static int launchPower;
	public static boolean boostActive;
	public static int spin;
	public static int bounceCount;
	public static int anchorX;
	public static int anchorY;
	public static short[] trailY;
	public static int elapsedFrames;
	public static boolean dragging;
	public static int exitStartTime;
	public static int energy;
	public static int driftX;
	public static int driftY;
	public static boolean levelChanged;
	public static boolean quitAfterMessage;
	/**
	 * Stored as the start stamp in the low 24 bits of an object's animation field and subtracted
	 * again in getObjectFrame.
	 */
	public static int tick;
	public static int gameState;
	public static int jumpCount;
	public static int comboCount;
	public static int bestCombo;
	public static short musicTrack;
	public static int worldIndex;
	public static int levelIndex;
	public static int levelSlot;

	/**
	 * Sets the flag first so that ops 6 and 16 spawn no puffs while the reset script runs. The
	 * flag is cleared only after that script returns.
	 */
	private static void resetLevel() {
		resetting = true;
		for (int i = 0; i < 7; i++) {
			scriptVars[i] = 0;
		}
		for (int obj = 0; obj < objectCount; obj++) {
			// Restores the same values that script ops 5 and 7 set: 256 in field 3 and 1 in field
			// 4.
			objects[obj * 10 + 3] = 256;
			objects[obj * 10 + 4] = 1;
			objects[obj * 10 + 5] = objects[obj * 10 + 8];
			objects[obj * 10 + 7] = 0;
			int anim = objects[obj * 10 + 8] << 2;
			int mode;
			// A default animation with more than one frame restarts animated: mode byte 0 becomes
			// looping mode 3, byte 1 becomes ping-pong mode 4, and anything else stays static. The
			// start stamp is 0.
			if ((animations[anim + 1] & 0xff) > 1) {
				switch (animations[anim + 1] >> 8) {
					case 0:
						mode = 3;
						break;
					case 1:
						mode = 4;
						break;
					default:
						mode = 0;
						break;
				}
			} else {
				mode = 0;
			}
			objects[obj * 10 + 6] = mode << 24;
		}
		requiredItems = 0;
		timeLimit = -1;
		player[13] = 0;
		player[6] = player[6];
		player[7] = player[7];
		player[10] = 0;
		player[12] = 0;
		energy = 31;
		movePlayerTo(player[6], player[7], true);
		// Passing -1 makes currentObject -1 and leaves currentGroup as it was, so the reset script
		// can refer only to explicit objects or groups.
		runScript(findScriptLabel(-3), -1);
		resetting = false;
		levelChanged = false;
	}

	private static void runObjectScripts(int cell) {
		// Bit 0x4000 marks a map cell holding an object, and the low 13 bits are its index. A
		// stored entry of 0 means no script, so script position 0 can never be an object entry.
		if ((cell & 0x4000) != 0) {
			int obj = cell & 0x1fff;
			int entry;
			if ((entry = objects[obj * 10]) != 0) {
				runScript(entry, obj);
			}
			int secondEntry;
			if ((secondEntry = objects[obj * 10 + 1]) != 0) {
				runScript(secondEntry, obj);
			}
		}
	}

	private static void runScript(int pc, int objectIndex) {
		currentObject = objectIndex;
		if (objectIndex >= 0) {
			currentGroup = objects[objectIndex * 10 + 2];
		}
		// Execution stops at -6, -4, the array end or op 21. Block markers such as -7 reach the
		// default case and are skipped.
		for (; pc < script.length && script[pc] != -6 && script[pc] != -4; pc++) {
			int op = script[pc];
			switch (script[pc]) {
				case -14:
				case -13:
				case -12:
				case -11:
					{
						int left = getValue(script[++pc]);
						int right = getValue(script[++pc]);
						// After the two ++pc steps, pc - 2 points back at the comparison opcode.
						// The offset returned moves pc onto the last operand when the branch is
						// taken, or onto the marker before the branch that should run.
						pc += evaluateCondition(pc, left, right, script[pc - 2]);
						break;
					}
				case -9:
				case -8:
					// An else or else-if marker is reached only after a taken branch finishes, so
					// execution skips to the closing -7 of that chain.
					pc = findBlockEnd(pc, false);
					break;
				case 1:
					setVariable(script[++pc], getValue(script[++pc]));
					break;
				case 2:
					{
						int target;
						setVariable(target = script[++pc], getValue(target) + 1);
						break;
					}
				case 3:
					{
						int first = getValue(script[++pc]);
						int second = getValue(script[++pc]);
						setVariable(script[++pc], first + second);
						break;
					}
				case 4:
					{
						int target = script[++pc];
						int anim = getValue(script[++pc]);
						// -1 has bit 0x8000000 set but is excluded, so it names the current
						// object. -2 passes the test and names the current group, as does any
						// other ref with that bit.
						if ((target & 0x8000000) != 0 && (target != -1 || target == -2)) {
							int group = resolveGroup(target);
							for (int obj = 0; obj < objectCount; obj++) {
								if (objects[obj * 10 + 2] == group) {
									objects[obj * 10 + 5] = anim;
								}
							}
							break;
						}
						objects[resolveObject(target) * 10 + 5] = anim;
						break;
					}
				case 16:
					player[10] += 250;
					player[12]++;
					if (player[12] >= requiredItems) {
						finishTime = gameTime;
					}
					showScorePopup(250, player[0], player[1]);
					// falls through to clear the collected object
				case 5:
				case 6:
				case 7:
				case 8:
					{
						int field = 0;
						int value = 0;
						if (op != 5 && op != 6) {
							if (op == 7 || op == 8) {
								field = 4;
								if (op == 7) {
									value = 1;
								} else if (op == 8) {
									value = 0;
								}
							}
						} else {
							field = 3;
							if (op == 5) {
								value = 256;
							} else if (op == 6) {
								value = 0;
							}
						}
						int target;
						if (((target = script[++pc]) & 0x8000000) != 0 && (target != -1 || target == -2)) {
							int group = resolveGroup(target);
							for (int obj = 0; obj < objectCount; obj++) {
								if (objects[obj * 10 + 2] == group) {
									if (op == 16) {
										objects[obj * 10 + 4] = 0;
										objects[obj * 10 + 3] = 0;
									} else {
										objects[obj * 10 + field] = value;
									}
									if ((op == 16 || op == 6) && !resetting) {
										int cell;
										// Puff position is the object's map cell scaled to
										// 16-pixel tiles in 1/1024 units: with mapWidth 20, cell
										// 45 gives column 5 and row 2, so x = 80 << 10 and y = 32
										// << 10.
										spawnPuff((cell = objects[obj * 10 + 9]) % mapWidth * 16 << 10, cell / mapWidth * 16 << 10);
									}
								}
							}
							break;
						}
						if (op == 16) {
							objects[resolveObject(target) * 10 + 4] = 0;
							objects[resolveObject(target) * 10 + 3] = 0;
						} else {
							objects[resolveObject(target) * 10 + field] = value;
						}
						if ((op == 16 || op == 6) && !resetting) {
							int cell;
							spawnPuff((cell = objects[resolveObject(target) * 10 + 9]) % mapWidth * 16 << 10, cell / mapWidth * 16 << 10);
						}
						break;
					}
				case 9:
					{
						int mode = script[++pc];
						int target;
						if (((target = script[++pc]) & 0x8000000) != 0 && (target != -1 || target == -2)) {
							int group = resolveGroup(target);
							for (int obj = 0; obj < objectCount; obj++) {
								if (objects[obj * 10 + 2] == group) {
									// Mode goes into the top byte and the current tick into the
									// low bits, so the animation restarts from this moment.
									objects[obj * 10 + 6] = mode << 24 | tick;
								}
							}
							break;
						}
						int obj = resolveObject(target);
						objects[obj * 10 + 6] = mode << 24 | tick;
						break;
					}
				case 10:
					setGameState(20);
					break;
				case 11:
					player[13] |= 2;
					finishTime = gameTime;
					break;
				case 12:
					setGameState(21);
					break;
				case 13:
					showMessage(texts[script[++pc]], -2);
					break;
				case 14:
					showMessage(texts[script[++pc]], 22);
					break;
				case 15:
					exitLevel();
					break;
				case 18:
					quitAfterMessage = true;
					// falls through to show the message
				case 17:
					{
						int textId = script[++pc];
						showMessage(texts[textId], -1);
						break;
					}
				case 19:
					setGameState(script[++pc]);
					break;
				case 20:
					// The operand is written as a byte, so values outside -128..127 are truncated.
					saveData[4 + worldIndex * 6 * 5 + levelIndex * 5 + levelSlot] = (byte) script[++pc];
					break;
				case 21:
					return;
				case 22:
					{
						int target;
						setVariable(target = script[++pc], getValue(target) - 1);
						break;
					}
				default:
					break;
			}
		}
	}

	private static void setVariable(int target, int value) {
		// Only script variables receive the value resolved again through getValue. Game and player
		// targets store value exactly as passed.
		int resolved = getValue(value);
		if ((target & 0x2000000) != 0) {
			scriptVars[target - 33554432] = resolved;
			return;
		}
		if ((target & 0x10000000) != 0) {
			int id;
			if ((id = target & 0xffffff) == 12) {
				requiredItems = value;
			} else if (id == 14) {
				energy = value;
			} else if (id == 19) {
				timeLimit = value * 40;
			} else if (id == 13) {
				// Value 0 gives 225 degrees, 1 gives 180, and anything else gives 135.
				launchAngle = value == 0 ? 57600 : value == 1 ? 46080 : 34560;
			} else if (id == 23) {
				musicTrack = (short) value;
			} else if (id == 22) {
				objects[currentObject * 10 + 7] = value;
			}
			return;
		}
		if ((target & 0x40000000) != 0) {
			player[(target & 0xfff) - 100] = value;
		}
	}

	// plain numbers are literals; flag bits select script variables, game values,
	// player values, objects or object groups
	private static int getValue(int ref) {
		// The checks run in order, so a ref carrying several flag bits is decoded by the first
		// that matches. Both -1 and -2 have bit 0x4000000 set, and the -2 test below is reached
		// only because that branch excludes -1.
		if (ref >= 0 && ref < 33554432) {
			return ref;
		}
		if ((ref & 0x4000000) == 0 && ref != -1) {
			if ((ref & 0x8000000) == 0 && ref != -2) {
				if ((ref & 0x2000000) != 0) {
					return scriptVars[ref - 33554432];
				}
				if ((ref & 0x10000000) != 0) {
					int id;
					if ((id = ref & 0xffffff) == 12) {
						return requiredItems;
					}
					if (id == 5) {
						return -altitude;
					}
					if (id == 6) {
						return boostActive ? 1 : 0;
					}
					if (id == 7) {
						return coinCount;
					}
					if (id == 10) {
						return gameState;
					}
					if (id == 14) {
						return energy;
					}
					if (id == 15) {
						return jumpCount;
					}
					if (id == 16) {
						return bounceCount;
					}
					if (id == 17) {
						return comboCount;
					}
					if (id == 18) {
						return bestCombo;
					}
					if (id == 19) {
						return timeLimit / 40;
					}
					if (id == 20) {
						return saveData[4 + worldIndex * 6 * 5 + levelIndex * 5 + levelSlot];
					}
					if (id == 21) {
						return elapsedFrames * 1000 / 40;
					}
					if (id == 22) {
						return objects[currentObject * 10 + 7];
					}
					// Ids 8 and 9 both read 2 when touch input is available and -10 otherwise.
					// Unlisted ids fall through to 0.
					if (id == 8 || id == 9) {
						if (hasTouchInput()) {
							return 2;
						}
						return -10;
					}
				} else if ((ref & 0x40000000) != 0) {
					return player[(ref & 0xfff) - 100];
				}
				return 0;
			}
			return resolveGroup(ref);
		}
		return resolveObject(ref);
	}

	// skips to the end (-7) of the current block, or also to its else (-9) / else-if (-8)
	private static int findBlockEnd(int pc, boolean stopAtElse) {
		// Callers pass a position past the opening condition opcode. Starting on it would count
		// that condition as nested and return the wrong marker. Each nested -11..-14 adds a level
		// and each -7 inside one removes it. The method returns script.length when no marker is
		// found.
		int depth = 0;
		for (; pc < script.length; pc++) {
			if (depth == 0) {
				if (stopAtElse ? script[pc] == -7 || script[pc] == -8 || script[pc] == -9 : script[pc] == -7) {
					return pc;
				}
			} else if (script[pc] == -7) {
				depth--;
			}
			if (script[pc] == -11 || script[pc] == -12 || script[pc] == -14 || script[pc] == -13) {
				depth++;
			}
		}
		return pc;
	}

	// returns how far to move the script position past the branches not taken
	private static int evaluateCondition(int pc, int left, int right, int op) {
		int start = pc;
		boolean result;
		// A true result returns 0, so the caller's pc++ enters the block. A false result jumps to
		// the next marker at this depth. For -7 the caller steps past it. For -9 the recursion
		// compares 0 == 0 and always enters the else body. For -8 the three following ints are
		// read as a new condition, with end left on its last operand.
		if (!(result = compare(left, right, op))) {
			int end;
			if ((end = findBlockEnd(start, true)) >= script.length) {
				return end - pc;
			}
			int nextRight;
			int nextLeft;
			int nextOp;
			if (script[end] == -9) {
				nextRight = 0;
				nextLeft = 0;
				nextOp = -11;
			} else {
				if (script[end] != -8) {
					if (script[end] == -7) {
						return end - pc;
					}
					return end - pc;
				}
				nextOp = script[++end];
				nextLeft = getValue(script[++end]);
				nextRight = getValue(script[++end]);
			}
			return end - pc + evaluateCondition(end, nextLeft, nextRight, nextOp);
		}
		return start - pc;
	}

	private static boolean compare(int left, int right, int op) {
		if (op == -11 && left == right) {
			return true;
		}
		if (op == -12 && left != right) {
			return true;
		}
		if (op == -14 && left > right) {
			return true;
		}
		if (op == -13 && left < right) {
			return true;
		}
		// Any opcode other than -11 (equal), -12 (not equal), -14 (greater) or -13 (less) compares
		// false.
		return false;
	}

	private static int resolveObject(int ref) {
		if (ref == -1) {
			return currentObject;
		}
		if ((ref & 0x4000000) != 0) {
			return ref - 67108864;
		}
		return -1;
	}

	private static int resolveGroup(int ref) {
		if (ref == -2) {
			return currentGroup;
		}
		if ((ref & 0x8000000) != 0) {
			return ref - 134217728;
		}
		return -1;
	}

	/**
	 * Field 5 times four selects the animation record. Mode 0 always shows the first frame.
	 */
	private static int getObjectFrame(int obj) {
		int anim = objects[obj * 10 + 5] << 2;
		int mode;
		if ((mode = objects[obj * 10 + 6] >> 24) == 0) {
			return animations[anim];
		}
		int frameCount = animations[anim + 1] & 0xff;
		short delay = animations[anim + 2];
		int frame = 0;
		if (frameCount > 1) {
			// Elapsed ticks divided by the delay, plus one: with delay 4, start 100 and tick 110,
			// frame = 10 / 4 + 1 = 3.
			frame = (tick - (objects[obj * 10 + 6] & 0xffffff)) / delay + 1;
		}
		if (mode == 1) {
			if (frame >= frameCount) {
				frame = 0;
			}
		} else if (mode == 2) {
			if (frame >= frameCount) {
				frame = frameCount - 1;
			}
		} else if (mode == 3) {
			if (frameCount != 0) {
				frame %= frameCount;
			}
		} else if (mode == 4) {
			// Ping-pong cycles over (frameCount - 1) * 2 steps. For 4 frames that is 6 steps,
			// giving 0, 1, 2, 3, 2, 1.
			if (frameCount >= 3) {
				if ((frame %= (frameCount - 1) * 2) >= frameCount) {
					frame = frameCount * 2 - 2 - frame;
				}
			} else if (frameCount > 0) {
				frame %= frameCount;
			}
		} else if (mode == 5 && (frame = frameCount - frame + 1) < 0) {
			frame = 0;
		}
		return animations[anim] + frame;
	}

	private static void createParticles() {
		// 220 slots of 8 ints each.
		particles = new int[1760];
		clearParticles();
	}

	private static void freeParticles() {
		particles = null;
	}

	private static void clearParticles() {
		for (int i = 0; i < 1760; i++) {
			particles[i] = 0;
		}
		particleIndex = 0;
	}

	private static void updateParticles() {
		for (int p = 0; p < 220; p++) {
			if (particles[p * 8 + 4] > 0) {
				particles[p * 8] += particles[p * 8 + 2];
				particles[p * 8 + 1] += particles[p * 8 + 3];
				if (particles[p * 8 + 6] != 0) {
					if (particles[p * 8 + 6] == 1 && isSolidAt(particles[p * 8], particles[p * 8 + 1])) {
						// A bounce halves and reverses the vertical speed, then makes it at least
						// gravity upward. With vy 200 and gravity 160, -100 becomes -160.
						int bounce = -particles[p * 8 + 3] >> 1;
						if (-gravity < bounce) {
							bounce = -gravity;
						}
						particles[p * 8 + 3] = bounce;
						// A type 2 streak that lands with life under 450 gets life 0 and dies on
						// the decrement below.
						if (particles[p * 8 + 4] == 2 && particles[p * 8 + 5] < 450) {
							particles[p * 8 + 5] = 0;
						}
					}
					// Gravity applies to every nonzero physics mode, so mode 2 falls but never
					// bounces.
					particles[p * 8 + 3] += gravity;
				}
				if (--particles[p * 8 + 5] < 0) {
					particles[p * 8 + 4] = 0;
				}
			}
		}
	}

	private static void addParticle(int x, int y, int vx, int vy, int type, int life, int physics, int color) {
		particles[particleIndex * 8] = x;
		particles[particleIndex * 8 + 1] = y;
		particles[particleIndex * 8 + 2] = vx;
		particles[particleIndex * 8 + 3] = vy;
		particles[particleIndex * 8 + 4] = type;
		particles[particleIndex * 8 + 5] = life;
		particles[particleIndex * 8 + 6] = physics;
		particles[particleIndex * 8 + 7] = color;
		particleIndex = ++particleIndex % 220;
	}

	private static void spawnDebris(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// Three type 1 particles, each jittered up to 4 pixels either way, with vx from -63 to
			// 64 and upward vy from -127 to -382; they live 30 to 61 frames.
			addParticle(x - 4096 + (nextRandom() & 0x1fff), y - 4096 + (nextRandom() & 0x1fff), -63 + (nextRandom() & 0x7f), -127 - (nextRandom() & 0xff),
					1, 30 + (nextRandom() & 0x1f), 0, 0);
		}
	}

	private static void spawnPuff(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// Same burst as spawnDebris but shorter lived: 10 to 41 frames.
			addParticle(x - 4096 + (nextRandom() & 0x1fff), y - 4096 + (nextRandom() & 0x1fff), -63 + (nextRandom() & 0x7f), -127 - (nextRandom() & 0xff),
					1, 10 + (nextRandom() & 0x1f), 0, 0);
		}
	}

	private static void spawnStreak(int x, int y, int vx, int vy) {
		// Red and green share a shade of 192 to 255 while blue stays 255.
		int shade = 255 - (nextRandom() & 0x3f);
		addParticle(x, y, vx, vy, 2, 500, 1, shade << 16 | shade << 8 | 0xff);
	}

	private static void spawnTrail(int x, int y, int dx, int dy) {
		for (int i = 0; i < 4; i++) {
			// Four particles spaced eight steps apart along dx, dy. Life grows with i (20, 30, 40,
			// 50), so the far end fades first.
			addParticle(x + (i * dx << 3) - 2048 + (nextRandom() & 0xfff), y + (i * dy << 3) - 2048 + (nextRandom() & 0xfff), dx, dy, 3,
					50 - (3 - i) * 50 / 5, 0, 0);
		}
	}

	private static void spawnShards(int x, int y, int direction) {
		for (int i = 0; i < 5; i++) {
			// Coordinates arrive in pixels and are shifted into 1/1024 units. Horizontal speed
			// takes the sign of direction, and vertical speed always starts upward.
			addParticle(x << 10, y << 10, direction * (256 + (nextRandom() & 0x1ff)) << 2, -512 - (nextRandom() & 0x3ff) << 2, 4, 100, 2, 0);
		}
	}

	private static void drawParticles() {
		for (int p = 0; p < 220; p++) {
			if (particles[p * 8 + 4] > 0) {
				// Converts world units to pixels and centres the view in a 220 by 176 screen,
				// offset by the camera.
				int screenX = (220 - viewWidth) / 2 + ((particles[p * 8] * 16 / 16 >> 10) + viewWidth - (cameraX >> 10));
				int screenY = (176 - viewHeight) / 2 + ((particles[p * 8 + 1] * 16 / 16 >> 10) + viewHeight - (cameraY >> 10));
				switch (particles[p * 8 + 4]) {
					case 1:
						// Adding p * 6813 staggers the four-frame cycle per slot, so particles in
						// a burst do not animate in step.
						drawSprite(3, screenX, screenY, 3, frameCounter + p * 6813 >> 8 & 3);
						break;
					case 2:
						{
							int tailX = particles[p * 8 + 2] << 3;
							int tailY = particles[p * 8 + 3];
							// The tail trails the head by eight times vx, limited to 2 pixels
							// either way, and by one step of vy.
							if (tailX > 2048) {
								tailX = 2048;
							} else if (tailX < -2048) {
								tailX = -2048;
							}
							int endX = (220 - viewWidth) / 2 + (((particles[p * 8] - tailX) * 16 / 16 >> 10) + viewWidth - (cameraX >> 10));
							int endY = (176 - viewHeight) / 2 + (((particles[p * 8 + 1] - tailY) * 16 / 16 >> 10) + viewHeight - (cameraY >> 10));
							graphics.setColor(particles[p * 8 + 7]);
							graphics.drawLine(screenX, screenY, endX, endY);
							break;
						}
					case 3:
						{
							int size;
							// Life 50 gives size 2 (sprite 1) and life 20 gives size 1 (sprite 2),
							// so the sprite index rises as the particle ages.
							if ((size = particles[p * 8 + 5] * 3 / 50) > 2) {
								size = 2;
							}
							if (size < 0) {
								size = 0;
							}
							drawSprite(3 - size, screenX, screenY, 3, frameCounter + p * 6813 >> 7 & 3);
							break;
						}
					case 4:
						// Drawn at raw pixel coordinates with no camera or view offset, unlike the
						// other types.
						drawSprite(46, particles[p * 8] >> 10, particles[p * 8 + 1] >> 10, 3, 0);
						break;
					default:
						break;
				}
			}
		}
	}

	private static void exitLevel() {
		player[13] |= 4;
		// When flag bit 2 is set, it is cleared and three puff bursts (nine particles) appear 36
		// pixels above the player.
		if ((player[13] & 2) != 0) {
			player[13] &= ~2;
			for (int i = 0; i < 3; i++) {
				spawnPuff(player[0], player[1] - 36864);
			}
		}
		vibrate(70);
		exitSpeedX = 0;
		// The exit begins with a straight upward speed, and exitStartTime records the tick it
		// started.
		exitSpeedY = -5632;
		exitStartTime = tick;
	}

	private static void createTrail() {
		// Nine entries per axis.
		trailX = new short[9];
		trailY = new short[9];
	}

	private static void freeTrail() {
		trailX = null;
		trailY = null;
	}

	private static void launchPlayer() {
		// Velocity is the direction-table entry for the angle in degrees times launchPower,
		// shifted right by 16. Angle 46080 selects entry 180.
		player[2] = dirTableX[(launchAngle >> 8) % 360] * launchPower >> 16;
		player[3] = dirTableY[(launchAngle >> 8) % 360] * launchPower >> 16;
		landed = false;
		gravity = 160;
		spin = 0;
		resetControls();
		anchorX = -1;
		anchorY = -1;
		bounceCount = 0;
		driftX = 0;
		driftY = 0;
		dragging = false;
		boostActive = false;
	}
}
