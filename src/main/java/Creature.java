/*
 * Direction flags used in moveFlags and the direction masks:
 * 0x404 up, 0x900 down, 0x1010 left, 0x2040 right.
 */
public final class Creature extends GameObject
{
	/**
	 * Holds the state number that the two switches in update and the one in setState dispatch on.
	 * isDead treats 14 as dead, isShooting checks 22, isSearching 23 and isClimbing 10 or 11. In
	 * minigame mode the minigame branch of update assigns the numbers from 104 up directly,
	 * because setState returns at once in that mode.
	 */
	int state;
	
	/**
	 * Holds the current attack or knockdown variant. setState(8) fills it through nextComboAction
	 * with 199 to 205, and knockDown stores its action argument here (state 100 treats 2
	 * specially). updateAnimation turns it into an animation number.
	 */
	private int actionId;
	/**
	 * Holds the attack that starts when the current attack animation ends. The attack branch of
	 * setState switches to it only when it differs from actionId.
	 */
	private int queuedAction;
	int flags=0;
	/**
	 * Countdown shared by two states: setState(13) sets it to 500 and setState(24) to 1000. State
	 * 24 then re-arms it with a random delay after each automatic shot.
	 */
	private int  stateTimer=-1;
	int     side=0;
	/**
	 * Shared by every creature. Each normal-mode update either adds frameTime to it while that
	 * creature has zero speed or sets it back to 0, so it reflects the creature updated last.
	 */
	static int idleTime=0;
	/**
	 * Time since the current attack began. setState adds frameTime each call, and nextComboAction
	 * only chains to the next attack while this is under 1500.
	 */
	private int     comboTime	=0;
	/**
	 * Direction flags as described above the class. setDirection keeps dirX and dirY in step with
	 * it, and sectorOf, facingIndex and directionBase read it to pick aim sectors and animations.
	 */
	int     moveFlags	=0;
	
	/**
	 * Direction flags for the push applied in state 100. knockDown stores them, and applyDirection
	 * turns them into dirX and dirY while the knockdown animation plays.
	 */
	private int    knockDirection=0;
	/**
	 * Used two ways. In normal mode, setState stores the moveFlags of the last state change and
	 * reruns its entry logic when facing differs. In minigame mode, states 0 and 106 store the
	 * dirX of the last walk sequence here.
	 */
	private int    lastFacing=0;
	/**
	 * In normal mode setState ramps these per-axis speeds and moveBy multiplies them by frameTime.
	 * In minigame mode speedX is the horizontal rate (capped at 2816 when moving) and speedY the
	 * vertical one.
	 */
	private int    speedX  =0;
	private int    speedY  =0;
	/**
	 * Time spent holding a direction in state 3, or walking while aiming in state 7. setState
	 * zeroes it only on entry from a different state. Releasing after 800 in state 3 gives the
	 * slide state 4, and reaching 1000 in state 7 starts running.
	 */
	private int    chargeTime		=0;
	/**
	 * Number of updates state 5 waits before choosing between states 0 and 9. State 4 sets it to 8
	 * when the slide comes to rest.
	 */
	private int    stopDelay		=0;
	/**
	 * Signs (-1, 0 or 1) that the minigame step and moveBy multiply with the speeds. setDirection
	 * only ever sets them to plus or minus 1; setMinigameDirection and setMoveFlagsStill can set
	 * 0.
	 */
	int    dirX    =1;
	int    dirY    =1;
	/**
	 * Horizontal direction that minigame states 104 and 105 drift back to when no key moves the
	 * creature. setHomeDirection sets it together with dirX.
	 */
	private int    homeDirX   =0;
	/**
	 * Follow speed in state 21: 102 while approaching, 0 once within reach of the target.
	 */
	private int    targetSpeed;
	/**
	 * Minigame struggle meter for states 114 and 117, clamped to 60 on escape and drawn by render
	 * as the bar width. States 0 and 106 put it back to 30.
	 */
	int  health		=30;
	/**
	 * Counts updates spent in a struggle state. At 35 the struggle is lost whatever the meter
	 * shows.
	 */
	private byte 	struggleTicks;
	
	/**
	 * Wall-clock time of the last struggle animation in state 117. It keeps sequence 27 from
	 * restarting more than once per 300 ms.
	 */
	private long  lastShotTime =0;
	
	/**
	 * Set by moveBy when it slid the creature around a blocked tile corner instead of pushing it
	 * back.
	 */
	private boolean    moved;
	/**
	 * These four flags are cleared at the start of every normal-mode update and then set again by
	 * scanSurroundings, so they describe only the current frame.
	 */
	private boolean    enemyNear  =false;
	private boolean    enemyInView  =false;
	private boolean    blocked    =false;
	private boolean    armoredInReach =false;
	 boolean    charging   =false;
	boolean    forceHeavyAttack=false;
	private boolean    selected   =false;
	boolean    trapped    =false;
	boolean    grabbedFromLeft   =false;
	boolean    grabbedFromRight  =false;
	boolean    exploding  =false;
	boolean    dead       =false;
	boolean    pendingDrop=false;
	boolean    dropOnDeath=false;
	
	private TileAnimator extraSprite = null;
	GameObject activatable = null;
	GameObject openable = null;
	TileWalker nearbyDevice = null;
	private GameObject pickupObject = null;
	Enemy grabbedEnemy = null;
	Enemy pendingHitEnemy = null;
	GameObject climbObject = null;
	private GameObject liftable = null;
	GameObject carriedObject = null;
	GameObject followTarget;
	TileAnimator overlaySprite;
	/** The hint bubble, played and drawn by GameObject's hint methods. */
	TileAnimator hintAnimator;
	/**
	 * Destination pixel for the halving approach of slideTo (state 18) and of the grab approach
	 * (action 199).
	 */
	private int[] targetPos = new int[2];
	/**
	 * The fixed-size arrays below are filled by scanSurroundings, and their counts are reset at
	 * the start of every scan. enemiesInReach holds enemies inside the facing reach that have a
	 * clear line of sight.
	 */
	private Enemy[] enemiesInReach = new Enemy[10];
	private int enemiesInReachCount = 0;
	private GameObject[] breakables = new GameObject[10];
	private int breakableCount = 0;
	private GameObject[] hittables = new GameObject[4];
	private int hittableCount = 0;
	private GameObject[] damageables = new GameObject[10];
	private int damageableCount = 0;
	// carry offsets per animation frame while lifting and while throwing
	private static int[][] liftOffsets = {new int[0], new int[0], new int[0], new int[0], {90, -35, -50}, {135, -12, -70},
			{180, -2, -85}};
	/**
	 * Indexed by throw animation frame: frames 0 to 3 position the object, and the first empty
	 * entry (frame 4) is where state 110 releases it. The lift table starts positioning only at
	 * frame 4.
	 */
	private static int[][] throwOffsets = {{180, -2, -85}, {190, 10, -83}, {185, -3, -85}, {90, -58, -39}, new int[0],
			new int[0], new int[0], new int[0], new int[0]};
	/**
	 * The four single directions up, down, left and right: 1028 is 0x404, 2304 is 0x900, 4112 is
	 * 0x1010 and 8256 is 0x2040. Followers try them in this order when switching aim sector.
	 */
	private static int[] directionMasks = {1028, 2304, 4112, 8256};
	/**
	 * poison and poisonWithKind reset this to 1000. isPoisoned stays true only while it is above
	 * 0, so a source must keep poisoning to keep the effect alive.
	 */
	private int poisonTimer = 0;
	/**
	 * Accumulated poisoned time. update deals one point each time this crosses a multiple of the
	 * interval, and wraps it to 0 near 2^30 so the sum cannot overflow.
	 */
	private int poisonElapsed = 0;
	/**
	 * Shortest interval requested since the poison began. Integer.MAX_VALUE means no ticks.
	 */
	private int poisonInterval = Integer.MAX_VALUE;
	/**
	 * Selects the render tint. Kind 0 also makes item 15 in the inventory force a 1000 interval.
	 */
	private int poisonKind = 0;
	/**
	 * Minigame trap timer: set to 1000 when trapped and counted down by frameTime. render shows
	 * sprite variant 3 while it is above 0.
	 */
	int stunTime = 0;
	/**
	 * Previous detour step in state 21: plus or minus 1 for a horizontal pixel and plus or minus 2
	 * for a vertical one. A new step that would cancel it is rejected, so the detour does not
	 * oscillate.
	 */
	private int lastStep = 0;
	private int stepY;
	/**
	 * The aim fields below are static and so are shared by every creature. Only side 1 creatures
	 * update them, through updateAim and collectAimTargets.
	 */
	private static int aimIndex = 0;
	private static GameObject[] aimTargets = new GameObject[70];
	private static int aimCount;
	private static int[] sectorCounts = new int[8];
	private static int otherSectorCount = 0;
	private static int aimSector = 0;
	private static int lastAimSector = 0;
	private static Enemy[] visibleEnemies = new Enemy[300];
	private static int visibleEnemyCount;
	private static boolean fireRequested = false;
	private static TileAnimator crosshairSprite = null;
	// [0] size, [2] shrink step, [3] start size, [4] minimum size, [7]/[8] screen position, [9] lock timer
	static int[] crosshair;
	/**
	 * Damage of the next aimed shot: 100, 50, 30 or 20 from the crosshair size, or a fixed 30 for
	 * the automatic shots of state 24.
	 */
	private static int shotPower;
	static boolean shotHits;
	/**
	 * Target from the last collectAimTargets call. A change shrinks the crosshair again from its
	 * start size. It always comes from visibleEnemies, which is why state 22 can cast it to Enemy.
	 */
	private static GameObject lastAimTarget;
	private static boolean crosshairLocked;
	/**
	 * updateAnimation restarts a sequence only when the animation number or play mode differs from
	 * these. reset sets lastAnimation to -1 to force a restart.
	 */
	private int lastAnimation;
	private int lastAnimationMode;
	/**
	 * Fifteen slots of {itemId, count}. initInventory must run before findItem, addItem or
	 * useItem, because they index into this array.
	 */
	int[][] inventory;
	/**
	 * Point that the last shot aimed at, in map pixels. render draws the shot line once and then
	 * clears it.
	 */
	private int[] shotLine = null;

	static
	{
		// Start values for the crosshair: shrink step 2, start size 48 and minimum 18. The size
		// itself starts at 0 until collectAimTargets first resets it to the start size.
		crosshair = new int[10];
		crosshair[2] = 2;
		crosshair[4] = 18;
		crosshair[3] = 48;
	}

	/**
	 * Builds a creature, initialises it from kind and data through init, and inserts it into
	 * object list 0 before returning it.
	 */
	public static GameObject create(int kind, int variant, int[] data)
	{
		Creature creature = new Creature();
		creature.init(kind, data);
		GameObject.insertIntoList(creature, 0);
		return creature;
	}

	/**
	 * Matches the player by id rather than by reference, and reports false for everyone while
	 * input is disabled. The key-reading paths, isActionPressed and isFollower all depend on it.
	 */
	private boolean isPlayerControlled()
	{
		if (!GameEngine.inputEnabled) {
			return false;
		}
		if (GameEngine.player != null) {
			if (GameEngine.player.id == id) {
				return true;
			}
			return false;
		}
		return false;
	}

	/** A partner can be moved aside by a pushed block while it is alive. */
	final boolean isAlive()
	{
		return !isDead();
	}

	/**
	 * State 14 alone counts as dead, so setState(14) makes isDead true even while hitPoints are
	 * above 0.
	 */
	final boolean isDead()
	{
		if (super.hitPoints > 0 && state != 14) {
			return false;
		}
		return true;
	}

	final boolean isShooting()
	{
		if (state == 22) {
			return true;
		}
		return false;
	}

	final boolean isSearching()
	{
		if (state == 23) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 0 of params[2] is set by setFollowTarget and cleared by clearFollowTarget. The creature
	 * the player controls is never treated as a follower.
	 */
	final boolean isFollower()
	{
		if ((params[2] & 1) != 0 && !isPlayerControlled()) {
			return true;
		}
		return false;
	}

	/**
	 * The updatedThisFrame flag makes this run at most once per frame, even if several lists reach
	 * the same creature.
	 */
	final void update()
	{
		if (super.updatedThisFrame) {
			return;
		}
		super.updatedThisFrame = true;
		if (isFrozen()) {
			return;
		}
		// Active creatures run at real frame time during bullet time. The value is restored before
		// followParent.
		int savedFrameTime = GameEngine.frameTime;
		if (isActive() && GameEngine.isBulletTime()) {
			GameEngine.frameTime = GameEngine.realFrameTime;
		}
		advanceAnimations();
		// The minigame branch reads the keys itself, writes state directly because setState
		// returns at once in this mode, moves by the speeds and the scroll, clamps to a band below
		// the camera, resolves tile collisions and finally keeps sound 31 looping. It returns
		// before the normal-mode code below.
		if (GameEngine.minigameMode) {
			int hitDir = 0;
			int downDir = 0;
			int altHitDir = 0;
			int altDownDir = 0;
			// In each axis pair, the first group wins when both are pressed: keys 1 or 8 give up
			// before 2 or 14 give down, and 3 or 10 give left before 4 or 12 give right. The same
			// four blocks read fresh presses, held keys and the alternate key set.
			if (isPlayerControlled()) {
				int hitFlags = 0;
				if (!GameEngine.isKeyHit(1) && !GameEngine.isKeyHit(8)) {
					if (GameEngine.isKeyHit(2) || GameEngine.isKeyHit(14)) {
						hitFlags = 2304;
					}
				} else {
					hitFlags = 1028;
				}
				if (!GameEngine.isKeyHit(3) && !GameEngine.isKeyHit(10)) {
					if (GameEngine.isKeyHit(4) || GameEngine.isKeyHit(12)) {
						hitFlags |= 0x2040;
					}
				} else {
					hitFlags |= 0x1010;
				}
				hitDir = hitFlags;
				int downFlags = 0;
				if (!GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
						downFlags = 2304;
					}
				} else {
					downFlags = 1028;
				}
				if (!GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10)) {
					if (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12)) {
						downFlags |= 0x2040;
					}
				} else {
					downFlags |= 0x1010;
				}
				// The keys down (isKeyDown) count only in a frame with no fresh press
				// (isKeyHit). The alternate keys down count only when those gave nothing.
				downDir = hitFlags == 0 ? downFlags : 0;
				int altHitFlags = 0;
				if (!GameEngine.isAltKeyHit(1) && !GameEngine.isAltKeyHit(7) && !GameEngine.isAltKeyHit(8) && !GameEngine.isAltKeyHit(9)) {
					if (GameEngine.isAltKeyHit(2) || GameEngine.isAltKeyHit(13) || GameEngine.isAltKeyHit(14) || GameEngine.isAltKeyHit(15)) {
						altHitFlags = 2304;
					}
				} else {
					altHitFlags = 1028;
				}
				if (!GameEngine.isAltKeyHit(3) && !GameEngine.isAltKeyHit(7) && !GameEngine.isAltKeyHit(10) && !GameEngine.isAltKeyHit(13)) {
					if (GameEngine.isAltKeyHit(4) || GameEngine.isAltKeyHit(9) || GameEngine.isAltKeyHit(12) || GameEngine.isAltKeyHit(15)) {
						altHitFlags |= 0x2040;
					}
				} else {
					altHitFlags |= 0x1010;
				}
				altHitDir = altHitFlags;
				int altDownFlags = 0;
				if (!GameEngine.isAltKeyDown(1) && !GameEngine.isAltKeyDown(7) && !GameEngine.isAltKeyDown(8) && !GameEngine.isAltKeyDown(9)) {
					if (GameEngine.isAltKeyDown(2) || GameEngine.isAltKeyDown(13) || GameEngine.isAltKeyDown(14) || GameEngine.isAltKeyDown(15)) {
						altDownFlags = 2304;
					}
				} else {
					altDownFlags = 1028;
				}
				if (!GameEngine.isAltKeyDown(3) && !GameEngine.isAltKeyDown(7) && !GameEngine.isAltKeyDown(10) && !GameEngine.isAltKeyDown(13)) {
					if (GameEngine.isAltKeyDown(4) || GameEngine.isAltKeyDown(9) || GameEngine.isAltKeyDown(12) || GameEngine.isAltKeyDown(15)) {
						altDownFlags |= 0x2040;
					}
				} else {
					altDownFlags |= 0x1010;
				}
				altDownDir = downDir == 0 ? altDownFlags : 0;
			}
			// The trap costs 10 health only once, on the first update after it was set, while
			// stunTime still equals 1000. After that the timer runs down and releases the creature
			// at 0. Dying while trapped plays sequence 2 and moves to state 14.
			if (trapped && state != 14) {
				if (stunTime == 1000) {
					loseHealth(10);
				}
				stunTime -= GameEngine.frameTime;
				if (stunTime <= 0) {
					trapped = false;
				}
				if (isDead()) {
					playSequence(2, 1);
					state = 14;
					dirY = 0;
					if (dropOnDeath) {
						GameEngine.onCreatureDeath(this, getX(), getY());
						dropOnDeath = false;
					}
				}
			}
			// Each minigame state sets dirX, dirY and speedX for the shared movement step that
			// follows the switch.
			switch (state) {
				case 0:
				case 106:
					// Fresh presses win over held keys, and both win over the alternate keys. The
					// alternate keys only turn the creature, through setMoveFlagsStill, without
					// moving it.
					setSpeedX(1792);
					grabbedFromRight = false;
					grabbedFromLeft = false;
					health = 30;
					if (hitDir != 0) {
						setMinigameDirection(hitDir, false);
					} else if (downDir != 0) {
						setMinigameDirection(downDir, false);
					} else if (altHitDir != 0) {
						setMoveFlagsStill(altHitDir);
					} else if (altDownDir != 0) {
						setMoveFlagsStill(altDownDir);
					}
					// A change of horizontal direction restarts the walk sequence at once.
					// Otherwise a new sequence starts only after the current one has finished.
					if (lastFacing != dirX) {
						if (dirX < 0) {
							playSequence(8, 1);
						} else if (dirX > 0) {
							playSequence(9, 1);
						} else if (dirY < 0) {
							playSequence(6, 1);
						} else if (dirY > 0) {
							playSequence(7, 1);
						} else {
							playSequence(0, 1);
						}
						lastFacing = dirX;
						break;
					}
					if (actions.isFinished()) {
						if (dirX < 0) {
							playSequence(8, 1);
							break;
						}
						if (dirX > 0) {
							playSequence(9, 1);
							break;
						}
						if (dirY < 0) {
							playSequence(6, 1);
							break;
						}
						if (dirY > 0) {
							playSequence(7, 1);
							break;
						}
						playSequence(0, 1);
					}
					break;
				case 14:
					if (actions.isFinished()) {
						GameEngine.triggerGameOver(Integer.MAX_VALUE, 2, 0);
					}
					break;
				// A press away from home sets a high speed, but the movement step caps it at 2816.
				// A press toward home escapes to state 116 only if neither point 6 pixels beyond
				// the left or right edge blocks; otherwise the creature crawls at 768. Grabbed
				// from both sides, it cannot move horizontally.
				case 104:
					if (hitDir != 0) {
						setMinigameDirection(hitDir, true);
						if (dirX == -homeDirX) {
							setSpeedX(10240);
						} else if (dirX == homeDirX) {
							if (!blocksAt(getX() + boundsA[0] - 6, getY() + boundsA[1])
									&& !blocksAt(getX() + boundsA[0] + boundsA[2] + 6, getY() + boundsA[1])) {
								grabbedFromRight = false;
								grabbedFromLeft = false;
								GameEngine.clearKeys();
								state = 116;
								setSpeedX(2816);
								if (actions.isFinished()) {
									if (dirX < 0) {
										playSequence(8, 1);
									} else {
										playSequence(9, 1);
									}
								}
							} else {
								setSpeedX(768);
							}
						}
						dirY = 0;
					} else if (downDir != 0) {
						setMinigameDirection(downDir, true);
						if (dirX == homeDirX) {
							if (!blocksAt(getX() + boundsA[0] - 6, getY() + boundsA[1])
									&& !blocksAt(getX() + boundsA[0] + boundsA[2] + 6, getY() + boundsA[1])) {
								grabbedFromRight = false;
								grabbedFromLeft = false;
								GameEngine.clearKeys();
								state = 116;
								setSpeedX(2816);
								if (actions.isFinished()) {
									if (dirX < 0) {
										playSequence(8, 1);
									} else {
										playSequence(9, 1);
									}
								}
							} else {
								setSpeedX(768);
							}
						} else {
							dirX = homeDirX;
							setSpeedX(768);
						}
						dirY = 0;
					} else {
						dirX = homeDirX;
						dirY = 0;
						setSpeedX(768);
					}
					if (grabbedFromRight && grabbedFromLeft) {
						dirX = 0;
					}
					// The sequence choice reads the grab flags of GameEngine.player, not of this
					// creature.
					if (actions.isFinished()) {
						if (GameEngine.player.grabbedFromLeft) {
							if (dirX < 0) {
								playSequence(10, 1);
							} else {
								playSequence(3, 1);
							}
						}
						if (GameEngine.player.grabbedFromRight) {
							if (dirX > 0) {
								playSequence(11, 1);
								break;
							}
							playSequence(4, 1);
						}
					}
					break;
				case 105:
					if (actions.isFinished()) {
						if (GameEngine.player.grabbedFromLeft) {
							playSequence(3, 1);
						}
						if (GameEngine.player.grabbedFromRight) {
							playSequence(4, 1);
						}
					}
					// In state 105 a fresh press only stops horizontal drift for that frame.
					// Without one the creature drifts toward its home side at 768.
					if (hitDir != 0) {
						dirX = 0;
						break;
					}
					dirX = homeDirX;
					dirY = 0;
					setSpeedX(768);
					break;
				// Stands still until the current sequence ends, then returns to state 0.
				case 113:
					dirX = 0;
					if (actions.isFinished()) {
						state = 0;
						playSequence(0, 1);
					}
					break;
				// Struggle: the meter drops 2 each update while below 60, and each action press
				// adds 15. Starting at 30 with three presses in a row gives 43, 56, then 69, which
				// reaches 60 and frees the creature. Letting the meter reach 0, or spending 35
				// updates, ends in death (state 14).
				case 114:
					struggleTicks++;
					dirY = 0;
					dirX = 0;
					if (health < 60) {
						health -= 2;
					}
					if (isActionPressed()) {
						health += 15;
						if (exploding) {
							playSequence(12, 1);
						} else {
							playSequence(13, 1);
						}
					}
					if (health >= 60) {
						struggleTicks = 0;
						health = 60;
						state = 0;
						GameEngine.clearKeys();
						break;
					}
					if (health > 0 && struggleTicks < 35) {
						break;
					}
					struggleTicks = 0;
					playSequence(2, 1);
					GameEngine.onCreatureDeath(this, getX(), getY());
					state = 14;
					break;
				case 115:
					// Moves vertically into the band from 185 to 191 pixels below the camera top,
					// then continues in state 116.
					if (getY() < GameEngine.toPixels(GameEngine.cameraY) + 185) {
						dirX = 0;
						dirY = 1;
						setSpeedX(2816);
						break;
					}
					if (getY() > GameEngine.toPixels(GameEngine.cameraY) + 185 + 6) {
						dirX = 0;
						dirY = -1;
						setSpeedX(2816);
						break;
					}
					dirY = 0;
					state = 116;
					break;
				// Works like state 0, but fresh and held presses set only the horizontal
				// direction, because horizontalOnly is true, and the speed stays at 2816.
				case 116:
					dirY = 0;
					setSpeedX(2816);
					if (hitDir != 0) {
						setMinigameDirection(hitDir, true);
					} else if (downDir != 0) {
						setMinigameDirection(downDir, true);
					} else if (altHitDir != 0) {
						setMoveFlagsStill(altHitDir);
					} else if (altDownDir != 0) {
						setMoveFlagsStill(altDownDir);
					}
					if (actions.isFinished()) {
						if (dirX < 0) {
							playSequence(8, 1);
							break;
						}
						if (dirX > 0) {
							playSequence(9, 1);
							break;
						}
						playSequence(0, 1);
					}
					break;
				// Same meter rules as state 114. A press plays sequence 27 at most every 300 ms,
				// and both exits also reset GameObject.nextHoldSlot.
				case 117:
					struggleTicks++;
					dirY = 0;
					dirX = 0;
					if (health < 60) {
						health -= 2;
					}
					if (isActionPressed()) {
						health += 15;
						if (System.currentTimeMillis() - lastShotTime > 300L) {
							lastShotTime = System.currentTimeMillis();
							playSequence(27, 1);
						}
					} else if (actions.isFinished()) {
						playSequence(0, 1);
					}
					if (health >= 60) {
						struggleTicks = 0;
						health = 60;
						state = 0;
						GameEngine.clearKeys();
						GameObject.nextHoldSlot = 0;
						break;
					}
					if (health > 0 && struggleTicks < 35) {
						break;
					}
					struggleTicks = 0;
					playSequence(2, 1);
					GameEngine.onCreatureDeath(this, getX(), getY());
					state = 14;
					GameObject.nextHoldSlot = 0;
					break;
				default:
					break;
			}
			// The step is frameTime times speed times 12 / 1000 in fixed units. With frameTime 40
			// and speed 2816 that is 1351. Scrolling adds frameTime times scrollSpeed times 12 /
			// 1000 to posY every update, and death stops both the scroll and the direction.
			int currentFlags = moveFlags;
			int horizontalSpeed = speedX;
			int verticalSpeed = speedY;
			moved = false;
			// newX is taken from the position before this update's step, so it can serve below as
			// a fallback column.
			int newX = GameEngine.toPixels(posX);
			int cappedSpeed = horizontalSpeed > 2816 ? 2816 : horizontalSpeed;
			int stepX = GameEngine.frameTime * cappedSpeed * 12 / 1000;
			stepY = GameEngine.frameTime * verticalSpeed * 12 / 1000;
			int scroll = GameEngine.frameTime * GameEngine.scrollSpeed * 12 / 1000;
			if (super.hitPoints <= 0 || state == 14) {
				scroll = 0;
				dirY = 0;
				dirX = 0;
			}
			setPosition(posX + stepX * dirX, posY + scroll + stepY * dirY);
			// Keeps the creature between the camera top plus its boundsA height and 57344 fixed
			// units below the camera.
			if (posY > GameEngine.cameraY + 57344) {
				posY = GameEngine.cameraY + 57344;
			}
			if (posY <= GameEngine.cameraY + GameEngine.toFixed(boundsA[3])) {
				posY = GameEngine.cameraY + GameEngine.toFixed(boundsA[3]);
			}
			// States 111 and 112 last one update: the creature is placed 12 pixels left or right
			// of the player and goes back to state 0.
			if (state == 111) {
				setPixelX(GameEngine.toPixels(GameEngine.player.posX) - 12);
				state = 0;
				GameEngine.clearKeys();
			}
			if (state == 112) {
				setPixelX(GameEngine.toPixels(GameEngine.player.posX) + 12);
				state = 0;
				GameEngine.clearKeys();
			}
			// Snaps the pre-move x to the centre of its 12-pixel tile. For example, 35 becomes 2 *
			// 12 + 6 = 30.
			if ((currentFlags & 0x1010) != 0) {
				newX = fromTile(toTile(newX)) + 6;
			}
			if ((currentFlags & 0x2040) != 0) {
				newX = fromTile(toTile(newX)) + 6;
			}
			// When the centre or any of four corners of boundsA is solid (without noclip, and not
			// dead), a grabbed creature becomes trapped for 1000. Then the first fallback that
			// fits wins: the tile-centred old column if it is clear at all four corners, a
			// 12-pixel shift away from a blocking side, or the current position rounded to whole
			// pixels.
			if (!GameEngine.noClip && (isSolidAt(getX(), getY()) || isSolidAt(getX() + boundsA[0], getY() + boundsA[1])
					|| isSolidAt(getX() + boundsA[0] + boundsA[2], getY() + boundsA[1])
					|| isSolidAt(getX() + boundsA[0], getY()) || isSolidAt(getX() + boundsA[0] + boundsA[2], getY()))
					&& state != 14) {
				if (!trapped && (grabbedFromRight || grabbedFromLeft)) {
					stunTime = 1000;
					trapped = true;
				}
				if (!collidesAt(newX + boundsA[0], getY() + boundsA[1])
						&& !collidesAt(newX + boundsA[0] + boundsA[2], getY() + boundsA[1]) && !collidesAt(newX + boundsA[0], getY())
						&& !collidesAt(newX + boundsA[0] + boundsA[2], getY())) {
					setPixelPosition(newX, GameEngine.toPixels(posY));
				} else if (blocksAt(newX + boundsA[0], getY() + boundsA[1])) {
					setPixelPosition(GameEngine.toPixels(posX) + 12, GameEngine.toPixels(posY));
				} else if (blocksAt(newX + boundsA[0] + boundsA[2], getY() + boundsA[1])) {
					setPixelPosition(GameEngine.toPixels(posX) - 12, GameEngine.toPixels(posY));
				} else {
					setPixelPosition(GameEngine.toPixels(posX), GameEngine.toPixels(posY));
				}
				syncCamera();
			}
			// params[8] is the cooldown for restarting looping sound 31. Once sound 31 has stopped
			// and the cooldown is at or below 0, the sound is started and the cooldown set to
			// 5000. A dead creature stops the sound.
			if (params[8] > 0) {
				params[8] -= GameEngine.frameTime;
			}
			if (!isDead() && !GameEngine.isSoundPlaying(31)) {
				if (params[8] <= 0) {
					GameEngine.playSound(31);
					if (GameEngine.isSoundPlaying(31)) {
						params[8] = 5000;
						return;
					}
				}
			} else if (isDead()) {
				GameEngine.stopSound(31);
			}
			return;
		}
		// While a scripted move target is active, stepTowardTarget returns false until arrival,
		// and the rest of the update is skipped.
		tickIcon();
		if (!stepTowardTarget()) {
			return;
		}
		if (!isActive()) {
			followParent();
			return;
		}
		// Poison deals one point each time poisonElapsed crosses a multiple of the interval. With
		// interval 1000, elapsed going from 980 to 1020 gives 1 instead of 0, so one tick. At 1
		// hit point a tick becomes a knockdown with zero damage and stops further ticks, so poison
		// alone never takes the last point.
		if (!isDead() && isPoisoned()) {
			poisonTimer -= GameEngine.frameTime;
			int previousElapsed = poisonElapsed;
			poisonElapsed += GameEngine.frameTime;
			if (poisonElapsed >= 1073741823) {
				poisonElapsed = 0;
			}
			int interval;
			if (poisonKind == 0) {
				if (findItem(15) >= 0) {
					interval = 1000;
				} else {
					interval = poisonInterval;
				}
			} else {
				interval = poisonInterval;
			}
			if (interval > 0 && poisonElapsed / interval != previousElapsed / interval) {
				if (super.hitPoints <= 1) {
					knockDown(0, moveFlags, 0);
					poisonInterval = Integer.MAX_VALUE;
				} else {
					loseHealth(1);
				}
			}
			if (!isPoisoned()) {
				poisonInterval = Integer.MAX_VALUE;
			}
		}
		// While bullet time is off, the creature that uses it refills energy at 400 per 1000 units
		// of real frame time; 50 gives 20. addEnergy caps the total at params[4].
		if (!GameEngine.isBulletTime() && this == GameEngine.bulletTimeUser) {
			addEnergy(GameEngine.realFrameTime * 400 / 1000);
		}
		int hitDir = 0;
		int downDir = 0;
		enemyNear = false;
		enemyInView = false;
		blocked = false;
		armoredInReach = false;
		// Only the player-controlled creature reads keys and rescans its surroundings. Other
		// creatures run the state switch with both directions at 0.
		if (isPlayerControlled()) {
			hitDir = readHitDirection();
			downDir = readDownDirection(hitDir);
			if (downDir != 0) {
				// A fresh press (hitDir) and the keys down (downDir) never count in one frame.
				hitDir = 0;
			}
			// A climb object stays remembered only while climbing. The other interaction targets
			// are cleared here so that scanSurroundings can choose them again for this frame.
			if (state != 10 && state != 11) {
				climbObject = null;
			}
			activatable = null;
			openable = null;
			nearbyDevice = null;
			pickupObject = null;
			liftable = null;
			scanSurroundings(moveFlags, 30, 12);
			// Key 19 toggles bullet time for the creature set as its user, handing over the energy
			// in params[5].
			if (GameEngine.bulletTimeUnlocked && GameEngine.isKeyHit(19) && this == GameEngine.bulletTimeUser) {
				if (GameEngine.isBulletTime()) {
					GameEngine.stopBulletTime();
				} else {
					GameEngine.startBulletTime(params[5]);
				}
			}
			// Key 17 uses the first of items 1, 2 or 3 that is held with a count above 0.
			if (GameEngine.isKeyHit(17) && !isDead()) {
				int slot;
				if ((slot = findItem(1)) < 0 && (slot = findItem(2)) < 0) {
					slot = findItem(3);
				}
				if (slot >= 0 && inventory[slot][1] > 0) {
					useItem(slot);
				}
			}
		}
		// Every case that ends with break stateSwitch skips the shared logic after the switch.
		// Only states 0, 9 and 5 use a plain break, so only they reach the idle-input handling,
		// which picks the next state from enemies and keys.
		stateSwitch: {
			switch (state) {
				case 0:
				case 9:
					break;
				// Running state. chargeTime grows until just past 800. While a valid direction is
				// held the state stays 3. On release it becomes the slide state 4 if held for at
				// least 800, and state 5 otherwise; for example, 600 gives 5 and 900 gives 4.
				case 3:
					if (chargeTime <= 800) {
						chargeTime += GameEngine.frameTime;
					}
					// accept the new direction unless it combines opposite directions
					if (downDir != 0 && ((downDir | moveFlags) & 0xd04 ^ 0xd04) != 0 && ((downDir | moveFlags) & 0x3050 ^ 0x3050) != 0) {
						setDirection(downDir);
						setState(3);
						break stateSwitch;
					}
					if (chargeTime >= 800) {
						setState(4);
						break stateSwitch;
					}
					setState(5);
					break stateSwitch;
				// Slide: setState(4) takes 8 off each speed per update, so 26 runs 18, 10, 2, 0. A
				// fresh press only turns. Once both speeds are 0 the creature waits 8 updates in
				// state 5. Holding a direction again resumes running at speed 26 on the held axes.
				case 4:
					if (downDir == 0) {
						if (hitDir != 0) {
							setDirection(hitDir);
						}
						if (speedX == 0 && speedY == 0) {
							stopDelay = 8;
							setState(5);
							break stateSwitch;
						}
						setState(4);
						break stateSwitch;
					}
					setDirection(downDir);
					if ((moveFlags & 0x3050) != 0) {
						speedX = 26;
					}
					if ((moveFlags & 0xd04) != 0) {
						speedY = 26;
					}
					setState(3);
					break stateSwitch;
				// Counts the stop delay down. On reaching 0 it moves to state 9 if an enemy is
				// near and to 0 otherwise. The shared logic after the switch still runs in every
				// update of this state.
				case 5:
					if (stopDelay > 0) {
						stopDelay--;
						if (stopDelay <= 0) {
							if (!enemyNear) {
								setState(0);
								break;
							}
							setState(9);
						}
					}
					break;
				// Aiming with a target: with no direction held, the creature faces the target. On
				// a fire press, nearby interactions come first in the order activatable, openable,
				// device, then pickup; only when none applies is a shot taken (state 22, sound
				// 20). A press toward another sector that has enemies switches sector, and a held
				// direction otherwise walks in state 7.
				case 6:
					updateAim(this, moveFlags, true, true);
					if (currentAimTarget(true) != null) {
						if ((downDir & 0x3d5f) == 0) {
							aimSector = sectorOf(faceTowards(this, currentAimTarget(true), true));
							updateAnimation();
						}
						if (fireRequested) {
							if (activatable != null && activatable.tryActivate() || openable != null && openable.tryOpen()) {
								break stateSwitch;
							}
							if (nearbyDevice != null && nearbyDevice.tryUseItem()) {
								nearbyDevice = null;
								break stateSwitch;
							}
							if (pickupObject != null) {
								setState(103);
								break stateSwitch;
							}
							aimSector = sectorOf(faceTowards(this, currentAimTarget(true), true));
							setState(22);
							GameEngine.playSound(20);
							break stateSwitch;
						}
						if ((hitDir & 0x3d5f) != 0) {
							int sector;
							if ((sector = sectorOf(hitDir)) != aimSector && sectorCount(sector) != 0) {
								setDirection(hitDir);
								aimSector = sector;
								collectAimTargets(this);
								setState(6);
							}
							break stateSwitch;
						}
						if ((downDir & 0x3d5f) != 0) {
							int sector;
							if ((sector = sectorOf(downDir)) != aimSector && sectorCount(sector) != 0) {
								setDirection(downDir);
								aimSector = sector;
								collectAimTargets(this);
								setState(6);
							} else {
								setDirection(downDir);
								setState(7);
							}
						}
						break stateSwitch;
					}
					// Without a target, a fresh press starts running. If the facing sector holds
					// no enemies, the creature faces the aim sector and returns to state 0.
					if ((hitDir & 0x3d5f) != 0) {
						setDirection(hitDir);
						setState(3);
						break stateSwitch;
					}
					if (sectorCount(sectorOf(moveFlags)) <= 0) {
						setDirection(sectorDirection());
						setState(0);
					}
					break stateSwitch;
				// Walking while aiming keeps facing the target. After 1000 of held time it breaks
				// into a run (state 3), releasing returns to aiming (state 6), and losing the
				// target also starts a run.
				case 7:
					updateAim(this, moveFlags, true, false);
					if (currentAimTarget(true) != null) {
						aimSector = sectorOf(faceTowards(this, currentAimTarget(true), true));
						updateAnimation();
						if (downDir != 0) {
							setDirection(downDir);
							if ((chargeTime += GameEngine.frameTime) >= 1000) {
								setState(3);
								break stateSwitch;
							}
							setState(7);
							break stateSwitch;
						}
						setState(6);
						break stateSwitch;
					}
					if (downDir != 0) {
						setDirection(downDir);
					}
					setState(3);
					break stateSwitch;
				// Calling setState(8) each update runs the attack frame logic in setState. Once
				// the animation ends the creature takes a guard stance (state 9) near enemies, or
				// returns to state 0.
				case 8:
					setState(8);
					if (actions.isFinished()) {
						if (enemyNear) {
							setState(9);
						} else {
							setState(0);
						}
					}
					break stateSwitch;
				// Action stops the climb object. A held direction moves it if tryMove accepts,
				// which switches to state 11. Dying stops it and switches to state 13.
				case 10:
					if (isActionPressed()) {
						climbObject.stopRun();
					} else if (downDir != 0) {
						if (climbObject.tryMove(downDir)) {
							setState(11);
						}
					} else {
						setState(10);
					}
					if (isDead()) {
						climbObject.stopRun();
						setState(13);
					}
					break stateSwitch;
				case 11:
					setState(11);
					break stateSwitch;
				// Walking near an enemy. Releasing the direction returns to state 9, and no enemy
				// in range means running instead (state 3).
				case 12:
					if (downDir != 0 && ((downDir | moveFlags) & 0xd04 ^ 0xd04) != 0 && ((downDir | moveFlags) & 0x3050 ^ 0x3050) != 0) {
						setDirection(downDir);
						setState(12);
					} else {
						setState(9);
					}
					if (!enemyNear) {
						setState(3);
					}
					break stateSwitch;
				// Both the animation and the 500 set by setState(13) must run out. Then the
				// creature recovers through state 15, or stays down in state 14 if dead.
				case 13:
					stateTimer -= GameEngine.frameTime;
					if (actions.isFinished() && stateTimer < 0) {
						if (!isDead()) {
							setState(15);
						} else {
							setState(14);
						}
					}
					break stateSwitch;
				case 15:
					if (actions.isFinished()) {
						setState(9);
					}
					break stateSwitch;
				// Halves the remaining distance each update, but only the y distance decides the
				// end. From y 100 to 140 it goes 120, 130, 135, 137, 138, and at a gap of 2 snaps
				// to the target and returns to state 0, the only state setState accepts while in
				// 18.
				case 18:
					{
						setPixelPosition(getX() + (targetPos[0] - getX() >> 1), getY() + (targetPos[1] - getY() >> 1));
						if (Math.abs(getY() - targetPos[1]) <= 2) {
							setPixelPosition(targetPos[0], targetPos[1]);
							setState(0);
						}
						break stateSwitch;
					}
				// Follow: with no target, the creature goes back to state 0 and restores
				// frameTime, because this return skips the restore at the end. Otherwise
				// steerTowards writes a unit direction to params[0] and params[1], and the step is
				// that direction times frameTime times 102 / 1000. The creature stops within 24
				// (576 is 24 squared).
				case 21:
					{
						GameObject target;
						if ((target = getFollowTarget()) == null) {
							setState(0);
							GameEngine.frameTime = savedFrameTime;
							return;
						}
						targetSpeed = 102;
						steerTowards(this, target.getX(), target.getY());
						setState(21);
						if (GameEngine.distanceSq(this, target) < 576) {
							targetSpeed = 0;
							setState(0);
						}
						if (targetSpeed > 0) {
							int startX = posX;
							int startY = posY;
							int deltaX = params[0] * GameEngine.frameTime * targetSpeed / 1000;
							int deltaY = params[1] * GameEngine.frameTime * targetSpeed / 1000;
							int nextX = startX + deltaX;
							int nextY = startY + deltaY;
							if (!isSolidAt(GameEngine.toPixels(nextX), GameEngine.toPixels(nextY))) {
								updateAnimation();
								setPosition(nextX, nextY);
								lastStep = 0;
							} else {
								// step around the obstacle one pixel at a time
								for (int tries = 8; tries > 0; tries--) {
									// Up to 8 one-pixel detour steps. Each step tries, in order:
									// horizontally toward the target, vertically toward it,
									// sideways along a wall, and back across. After each step the
									// direction is steered again, and the loop ends once the
									// direct step is free.
									int signX = 0;
									int signY = 0;
									if (params[0] > 0) {
										signX = 1;
									} else if (params[0] < 0) {
										signX = -1;
									}
									if (params[1] > 0) {
										signY = 1;
									} else if (params[1] < 0) {
										signY = -1;
									}
									// stepDir follows the horizontal sign of the direction and
									// keeps the previous step when there is none. Adding lastStep
									// to a candidate step gives 0 exactly when the candidate
									// reverses the last one, and such a step is refused.
									int stepDir = lastStep;
									if (signX > 0) {
										stepDir = 1;
									} else if (signX < 0) {
										stepDir = -1;
									}
									int x = getX();
									int y = getY();
									detour: {
										if (signX != 0 && !isSolidAt(x + stepDir, y) && lastStep + stepDir != 0) {
											setPixelX(x + stepDir);
											lastStep = stepDir;
										} else {
											if (signY != 0 && !isSolidAt(x, y + signY / Math.abs(signY))
													&& lastStep + signY * 2 / Math.abs(signY) != 0) {
												setPixelY(y + signY / Math.abs(signY));
												lastStep = signY * 2 / Math.abs(signY);
												break detour;
											}
											if (isSolidAt(x + stepDir, y) && !isSolidAt(x, y + stepDir)) {
												setPixelY(y + stepDir);
												lastStep = stepDir * 2;
											} else {
												if (signY != 0 && !isSolidAt(x - stepDir, y)
														&& isSolidAt(x, y + signY / Math.abs(signY))) {
													setPixelX(x - stepDir);
													lastStep = -signY / Math.abs(signY);
													break detour;
												}
												if (isSolidAt(x + stepDir, y) && !isSolidAt(x, y - stepDir)) {
													setPixelY(y - stepDir);
													lastStep = stepDir * -2;
												} else if (signY != 0 && !isSolidAt(x + stepDir, y)
														&& isSolidAt(x, y + signY / Math.abs(signY))) {
													setPixelX(x + stepDir);
													lastStep = signY / Math.abs(signY);
												}
											}
										}
									}
									// Undoes a detour step that would leave the 6-pixel margin
									// inside the map.
									if (getX() < 6 || getX() > GameEngine.getMapWidth() - 6) {
										setPixelX(x);
									}
									if (getY() < 6 || getY() > GameEngine.getMapHeight() - 6) {
										setPixelY(y);
									}
									int currentX = posX;
									int currentY = posY;
									steerTowards(this, target.getX(), target.getY());
									setState(21);
									int nextDeltaX = params[0] * GameEngine.frameTime * targetSpeed / 1000;
									int nextDeltaY = params[1] * GameEngine.frameTime * targetSpeed / 1000;
									if (!isSolidAt(GameEngine.toPixels(currentX + nextDeltaX), GameEngine.toPixels(currentY + nextDeltaY))) {
										break;
									}
								}
							}
						}
						break stateSwitch;
					}
				// A pending hit enemy takes kind 3 at power 1000. Otherwise an aimed target is hit
				// with kind 10 at shotPower, but only if a fire request marked the shot as a hit.
				// fireRequested is then cleared, so each request hits at most once.
				case 22:
					{
						Enemy aimed = (Enemy) lastAimTarget;
						if (pendingHitEnemy != null) {
							aimShotAt(pendingHitEnemy);
							hitEnemy(pendingHitEnemy, 3, facingMask(moveFlags), 1000);
							pendingHitEnemy = null;
						} else if (aimed != null && fireRequested && shotHits) {
							aimShotAt(aimed);
							hitEnemy(aimed, 10, sectorDirection(), shotPower);
							fireRequested = false;
						}
						if (downDir != 0) {
							setDirection(downDir);
							setState(3);
							break stateSwitch;
						}
						// After the shot animation the player goes back to aiming (state 6) and
						// other creatures to automatic aiming (state 24). Holding a direction
						// cancels straight into a run.
						if (actions.isFinished()) {
							if (isPlayerControlled()) {
								setState(6);
							} else {
								setState(24);
							}
						}
						break stateSwitch;
					}
				// Searching ends with a fresh direction press, which starts a run, or with an
				// action press, which returns to state 0.
				case 23:
					if ((hitDir & 0x3d5f) != 0) {
						setDirection(hitDir);
						setState(3);
						break stateSwitch;
					}
					if (isActionPressed()) {
						setState(0);
					}
					break stateSwitch;
				// Automatic aiming for non-player creatures. A follower more than 48 from its
				// leader (2304 is 48 squared) follows instead. With a straight-line target it
				// fires a guaranteed hit at power 30 whenever stateTimer runs out. Java's % keeps
				// the sign, so the next delay is one of -1000, 0, 1000, 2000 or 3000.
				case 24:
					{
						updateAim(this, moveFlags, true, false);
						boolean farFromLeader = false;
						fireRequested = false;
						if (isFollower() && getFollowTarget() != null && GameEngine.distanceSq(this, getFollowTarget()) > 2304) {
							farFromLeader = true;
						}
						if (farFromLeader) {
							setState(21);
							break stateSwitch;
						}
						if (isAimCardinal()) {
							stateTimer -= GameEngine.frameTime;
							if (stateTimer <= 0) {
								fireRequested = true;
								shotHits = true;
								shotPower = 30;
								aimSector = sectorOf(faceTowards(this, currentAimTarget(true), true));
								setState(22);
								stateTimer = (GameEngine.random.nextInt() % 3 + 1) * 1000;
							}
							break stateSwitch;
						}
						if (sectorCount(sectorOf(moveFlags)) <= 0) {
							setDirection(sectorDirection());
							setState(0);
						}
						break stateSwitch;
					}
				// During the knockdown animation the creature is pushed along knockDirection.
				// Action 2 moves 1280 only in frames 1 to 5, and other actions move 768 every
				// update. At the end the facing is restored from moveFlags. A dead creature then
				// goes down (state 13, or 14 for action 2), and a living one recovers (state 9, or
				// 15 for action 2).
				case 100:
					{
						if (actions.isFinished()) {
							applyDirection(moveFlags);
							if (isDead()) {
								if (actionId != 2) {
									setState(13);
									break stateSwitch;
								}
								setState(14);
								break stateSwitch;
							}
							if (actionId != 2) {
								setState(9);
								break stateSwitch;
							}
							setState(15);
							break stateSwitch;
						}
						applyDirection(knockDirection);
						if (actionId != 2) {
							moveBy(knockDirection, 768, 0, 0);
							break stateSwitch;
						}
						if (actions.frameIndex >= 1 && actions.frameIndex < 6) {
							moveBy(knockDirection, 1280, 0, 0);
						}
						break stateSwitch;
					}
				// At the end of the pickup animation the item id in params[6] is added, an effect
				// is spawned at the item's stored spot, and the pickup is frozen so it is not
				// found again.
				case 103:
					if (actions.isFinished()) {
						if (pickupObject != null) {
							GameObject item = pickupObject;
							pickUpItem(item.params[6]);
							GameEngine.spawnEffect(item.params[4], item.params[5], item.params[3], -1, -1);
							item.freeze();
						}
						setState(0);
					}
					break stateSwitch;
				// Lifting starts at the first frame that has offsets, frame 4, and from there
				// places the object by the frame's offsets, mirrored when facing right. After the
				// animation the creature carries the object (state 108) if it is still carried and
				// not frozen, and returns to state 0 otherwise.
				case 107:
					{
						if (actions.isFinished()) {
							if (carriedObject.isCarried() && !carriedObject.isFrozen()) {
								setState(108);
								break stateSwitch;
							}
							setState(0);
							break stateSwitch;
						}
						if (carriedObject != null && !carriedObject.isFrozen() && liftOffsets[actions.frameIndex].length > 0) {
							if (!carriedObject.isCarried()) {
								carriedObject.lift();
							}
							int[] offset = liftOffsets[actions.frameIndex];
							carriedObject.setOffset(offset[0], offset[1], offset[2], facingIndex(moveFlags) == 1);
						}
						break stateSwitch;
					}
				// Carrying: a fresh press turns and a held one walks (state 109). When the facing
				// side changes, the sign of the object's params[9] is flipped. Action starts a
				// throw (state 110).
				case 108:
					{
						setState(108);
						int previousFlags = moveFlags;
						if (hitDir != 0) {
							setDirection(hitDir);
							setState(state);
						} else if (downDir != 0) {
							setDirection(downDir);
							setState(109);
						}
						if (facingIndex(previousFlags) != facingIndex(moveFlags)) {
							carriedObject.params[9] = -carriedObject.params[9];
						}
						if (isActionPressed() && carriedObject != null) {
							carriedObject.startThrow();
							setState(110);
						}
						break stateSwitch;
					}
				// Carry-walk keeps going while a valid direction is held and returns to carrying
				// otherwise.
				case 109:
					if (downDir != 0 && ((downDir | moveFlags) & 0xd04 ^ 0xd04) != 0 && ((downDir | moveFlags) & 0x3050 ^ 0x3050) != 0) {
						setDirection(downDir);
						setState(109);
						break stateSwitch;
					}
					setState(108);
					break stateSwitch;
				case 110:
					if (actions.isFinished()) {
						setState(0);
						break stateSwitch;
					}
					if (carriedObject != null) {
						// The first throw frame without an offset (frame 4) releases the object
						// once. Clearing carriedObject keeps throwFrom from running again.
						if (throwOffsets[actions.frameIndex].length > 0) {
							int[] offset = throwOffsets[actions.frameIndex];
							carriedObject.setOffset(offset[0], offset[1], offset[2], facingIndex(moveFlags) == 1);
						} else if (carriedObject.isCarried()) {
							carriedObject.throwFrom(this);
							carriedObject = null;
						}
					}
					break stateSwitch;
				default:
					break stateSwitch;
			}
			// Shared logic for states 0, 9 and 5. A side 1 creature with enemies in view in its
			// facing sector starts aiming; others with an enemy near take a guard stance; everyone
			// else becomes idle. The key handling below can then override this choice.
			updateAim(this, moveFlags, false, false);
			if (enemyInView && side == 1 && sectorCount(sectorOf(moveFlags)) > 0) {
				setState(6);
			} else if (enemyNear && side != 1) {
				setState(9);
			} else {
				setState(0);
			}
			// While pulling away from an enemy that blocks from behind, a fresh press of any
			// direction turns into an attack (state 8) instead of movement.
			if (hitDir == 0 || !isPullingBack() || !blocked) {
				// A held direction moves: next to an enemy it walks (state 12), otherwise it runs.
				// A fresh press only turns. On action press, the first that applies wins:
				// activatable, openable, device, climb object, pickup, lift, a shot at a pending
				// hit enemy (side 1), searching on a tile with flag 32, and otherwise an attack.
				if (downDir != 0) {
					setDirection(downDir);
					if (enemyNear && side != 1) {
						setState(12);
					} else {
						setState(3);
					}
				} else if (hitDir != 0) {
					setDirection(hitDir);
					setState(state);
				} else if (isActionPressed() && (activatable == null || !activatable.tryActivate()) && (openable == null || !openable.tryOpen())) {
					if (nearbyDevice != null && nearbyDevice.tryUseItem()) {
						nearbyDevice = null;
					} else if (climbObject != null) {
						climbObject.startRun();
					} else if (pickupObject != null) {
						setState(103);
					} else if (liftable != null) {
						setState(107);
						carriedObject = liftable;
					} else if (pendingHitEnemy != null && side == 1) {
						if (pendingHitEnemy.getX() - getX() > 0) {
							setDirection(4112);
						} else {
							setDirection(8256);
						}
						setState(22);
						if (isPlayerControlled()) {
							GameEngine.playSound(20);
						}
					} else {
						if (GameEngine.hasTileFlag(getX(), getY(), 32)) {
							setState(23);
						} else {
							setState(8);
						}
					}
				}
			} else {
				setState(8);
			}
			// Followers override the state chosen above. One more than 48 from the leader follows
			// (state 21). A side 1 follower whose current sector gives no straight-line target
			// turns to the first single direction whose sector holds enemies, and aims
			// automatically whenever its facing sector has any.
			if (isFollower()) {
				GameObject leader;
				if ((leader = getFollowTarget()) != null && GameEngine.distanceSq(this, leader) > 2304) {
					setState(21);
				} else {
					if (side == 1 && !isAimCardinal() && otherSectorCount > 0) {
						for (int i = 0; i < directionMasks.length; i++) {
							int sector;
							if ((sector = sectorOf(directionMasks[i])) != aimSector && sectorCount(sector) != 0) {
								setDirection(directionMasks[i]);
								aimSector = sector;
								collectAimTargets(this);
								setState(24);
								break;
							}
						}
					}
					if (side == 1 && sectorCount(sectorOf(moveFlags)) > 0) {
						setState(24);
					}
				}
			}
		}
		// Movement for every state: speeds times frameTime feed moveBy. The last argument is the
		// corner-slide distance in pixels for this update.
		int delta = GameEngine.frameTime;
		if (speedX == 0 && speedY == 0) {
			idleTime += delta;
		} else {
			idleTime = 0;
		}
		moveBy(moveFlags, speedX * delta, speedY * delta, GameEngine.toPixels(delta * 9728 / 1000));
		// The aiming states keep facing the aim sector, even if moveBy or an input turned them
		// during this update.
		if (state == 7 || state == 6) {
			setDirection(sectorDirection());
		}
		if (isActive() && GameEngine.isBulletTime()) {
			GameEngine.frameTime = savedFrameTime;
		}
		followParent();
	}

	/**
	 * In minigame mode only the minigame fields are reset, since setState would do nothing there.
	 * In normal mode the speeds and poison are cleared, a stored follow id is linked again, and
	 * lastAnimation is set to -1 so the idle animation starts fresh.
	 */
	public final void reset()
	{
		if (GameEngine.minigameMode) {
			state = 0;
			lastFacing = 0;
			speedX = 1792;
			speedY = 2048;
			chargeTime = 0;
			dirX = 0;
			dirY = 0;
			stunTime = 0;
			return;
		}
		state = 0;
		lastFacing = 0;
		speedX = 0;
		speedY = 0;
		chargeTime = 0;
		dirX = 1;
		dirY = 1;
		params[0] = 0;
		params[1] = 0;
		if (params[6] > 0) {
			GameEngine.linkFollower(id, params[6]);
		}
		setState(state);
		curePoison();
		lastAnimation = -1;
		updateAnimation();
	}

	/**
	 * Tiles are 12 pixels wide. Integer division truncates toward zero, so 35 maps to tile 2.
	 */
	private static int toTile(int pixels)
	{
		return pixels / 12;
	}

	private static int fromTile(int tile)
	{
		return tile * 12;
	}

	/**
	 * Clamps hit points at 0. In god mode it changes nothing and returns false.
	 */
	final boolean loseHealth(int amount)
	{
		if (GameEngine.godMode) {
			return false;
		}
		super.hitPoints -= amount;
		if (super.hitPoints < 0) {
			super.hitPoints = 0;
		}
		return true;
	}

	final void curePoison()
	{
		poisonTimer = 0;
		poisonElapsed = 0;
		poisonInterval = Integer.MAX_VALUE;
		poisonKind = 0;
	}

	final boolean poison(int interval)
	{
		return poisonWithKind(interval, 0);
	}

	/**
	 * Rejects intervals of 0 or less and any poisoning during knockdown. A fresh poisoning starts
	 * the tick phase at 0, while a repeated one keeps it. The shortest interval requested so far
	 * stays in force until the poison lapses or is cured. The kind is replaced on every call.
	 */
	final boolean poisonWithKind(int interval, int kind)
	{
		if (interval <= 0) {
			return false;
		}
		if (100 == state) {
			return false;
		}
		poisonKind = kind;
		if (!isPoisoned()) {
			poisonElapsed = 0;
		}
		poisonTimer = 1000;
		if (interval < poisonInterval) {
			poisonInterval = interval;
		}
		return true;
	}

	final boolean isPoisoned()
	{
		if (poisonTimer > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored while already knocked down or dead. Damage, actionId and knockDirection are applied
	 * even when setState keeps the old state (in state 11 or 18, or in minigame mode), and any
	 * carried object is dropped.
	 */
	final boolean knockDown(int action, int direction, int damage)
	{
		if (100 == state) {
			return false;
		}
		if (isDead()) {
			return false;
		}
		loseHealth(damage);
		this.actionId = action;
		setState(100);
		this.knockDirection = direction;
		if (carriedObject != null && carriedObject.isCarried()) {
			carriedObject.dropFrom(this);
			carriedObject = null;
		}
		return true;
	}

	/**
	 * Refuses a new slide while one is running. State 18 then moves toward targetPos until it
	 * arrives.
	 */
	final boolean slideTo(int x, int y)
	{
		if (state == 18) {
			return false;
		}
		targetPos[0] = x;
		targetPos[1] = y;
		setState(18);
		return true;
	}

	/**
	 * A creature at 0 hit points is not healed. The result is capped at params[3].
	 */
	private boolean heal(int amount)
	{
		if (super.hitPoints > 0) {
			super.hitPoints += amount;
		}
		if (super.hitPoints > params[3]) {
			super.hitPoints = params[3];
		}
		return true;
	}

	/**
	 * Unlike heal, this also raises a creature at 0 hit points, and it caps at 100 instead of
	 * params[3].
	 */
	final boolean restoreHealth(int amount)
	{
		super.hitPoints += amount * 100 / 100;
		if (super.hitPoints > 100) {
			super.hitPoints = 100;
		}
		return true;
	}

	private boolean addEnergy(int amount)
	{
		params[5] += amount;
		if (params[5] > params[4]) {
			params[5] = params[4];
		}
		return true;
	}

	/**
	 * Bit 0 of params[2] marks the creature as a follower. params[6] is the id that reset passes
	 * to linkFollower.
	 */
	final void setFollowTarget(GameObject target, int followId)
	{
		params[2] |= 1;
		params[6] = followId;
		this.followTarget = target;
	}

	final void clearFollowTarget()
	{
		params[2] &= ~1;
		params[6] = -1;
		followTarget = null;
	}

	/**
	 * Writes the unit direction into obj.params, then sets moveFlags from this creature's own
	 * params. Horizontal wins: (3, -5) gives right even though the vertical part is larger. A zero
	 * direction leaves moveFlags as it was.
	 */
	private void steerTowards(GameObject obj, int x, int y)
	{
		int[] direction = GameEngine.getDirectionTo(obj.getX(), obj.getY(), x, y, true);
		obj.params[0] = direction[0];
		obj.params[1] = direction[1];
		if (direction[0] != 0 || direction[1] != 0) {
			if (params[0] != 0 || params[1] != 0) {
				moveFlags = 0;
				if (params[0] > 0) {
					moveFlags |= 0x2040;
					return;
				}
				if (params[0] < 0) {
					moveFlags |= 0x1010;
					return;
				}
				if (params[1] > 0) {
					moveFlags |= 0x900;
					return;
				}
				if (params[1] < 0) {
					moveFlags |= 0x404;
				}
			}
		}
	}

	/**
	 * Moves in chunks of at most 1536 fixed units per axis, so a long step cannot pass through a
	 * tile, and stays 6 pixels inside the map. After a chunk lands on a solid tile it tries, in
	 * order: keeping x at the old tile-centred y, keeping y at the old tile-centred x, sliding
	 * toward a free neighbouring tile, and returning to the old tile-centred spot. It returns
	 * false when blocked.
	 */
	private boolean moveBy(int direction, int distanceX, int distanceY, int slide)
	{
		int remainingX = distanceX;
		int remainingY = distanceY;
		boolean inBounds = true;
		moved = false;
		int chunkX;
		int chunkY;
		for (; remainingX > 0 || remainingY > 0; remainingX -= chunkX, remainingY -= chunkY) {
			int x = GameEngine.toPixels(posX);
			int y = GameEngine.toPixels(posY);
			chunkX = remainingX > 1536 ? 1536 : remainingX;
			chunkY = remainingY > 1536 ? 1536 : remainingY;
			int newX = posX + chunkX * dirX;
			int newY = posY + chunkY * dirY;
			if (GameEngine.toPixels(newX) < 6 || GameEngine.toPixels(newX) > GameEngine.getMapWidth() - 6) {
				newX = posX;
				inBounds = false;
			}
			if (GameEngine.toPixels(newY) < 6 || GameEngine.toPixels(newY) > GameEngine.getMapHeight() - 6) {
				newY = posY;
				inBounds = false;
			}
			setPosition(newX, newY);
			// snap the previous position to the middle of its tile
			if ((direction & 0x404) != 0) {
				y = y / 12 * 12 + 6;
			}
			if ((direction & 0x900) != 0) {
				y = y / 12 * 12 + 6;
			}
			if ((direction & 0x1010) != 0) {
				x = x / 12 * 12 + 6;
			}
			if ((direction & 0x2040) != 0) {
				x = x / 12 * 12 + 6;
			}
			if (!GameEngine.noClip) {
				if (GameEngine.isSolid(getX(), getY())) {
					if ((direction & 0x3050) != 0) {
						if (!GameEngine.isSolid(getX(), y)) {
							setPixelY(y);
							syncCamera();
							return false;
						}
					}
					if ((direction & 0xd04) != 0) {
						if (!GameEngine.isSolid(x, getY())) {
							setPixelX(x);
							syncCamera();
							return false;
						}
					}
					if (inBounds) {
						if ((direction & 0xd04) != 0) {
							// Distances from x to the next and previous tile boundaries around the
							// centre. For x = 35, toNext is 12 - 29 % 12 = 7 and toPrevious is 41
							// % 12 = 5.
							int toNext = Math.abs(12 - (x - 6 - (x - 6) / 12 * 12));
							int toPrevious = Math.abs(x + 6 - (x + 6) / 12 * 12);
							if (toNext == 0) {
								toNext = 6;
							}
							if (!GameEngine.isSolid(x + toNext, getY())) {
								setPixelPosition(x + slide, y);
								moved = true;
							} else if (!GameEngine.isSolid(x - toPrevious, getY())) {
								setPixelPosition(x - slide, y);
								moved = true;
							}
						}
						if ((direction & 0x3050) != 0) {
							int toPrevious = Math.abs(y + 6 - (y + 6) / 12 * 12);
							int toNext = Math.abs(12 - (y - 6 - (y - 6) / 12 * 12));
							if (!GameEngine.isSolid(getX(), y + toNext)) {
								setPixelPosition(x, y + slide);
								moved = true;
							} else if (!GameEngine.isSolid(getX(), y - toPrevious)) {
								setPixelPosition(x, y - slide);
								moved = true;
							}
						}
					}
					if (!moved) {
						setPixelPosition(x, y);
					}
					syncCamera();
					return false;
				}
			}
		}
		syncCamera();
		return true;
	}

	/**
	 * Only the player moves the camera.
	 */
	private void syncCamera()
	{
		if (GameEngine.player == this) {
			GameEngine.centerCamera(this, getX(), getY(), true);
		}
	}

	private static boolean isSolidAt(int x, int y)
	{
		return GameEngine.isSolid(x, y);
	}

	/**
	 * Both helpers test tile flag 173. collidesAt asks whether the tile has the flag, and blocksAt
	 * uses the engine's blocking check.
	 */
	private static boolean collidesAt(int x, int y)
	{
		return GameEngine.hasTileFlag(x, y, 173);
	}

	private static boolean blocksAt(int x, int y)
	{
		return GameEngine.checkTileBlocking(x, y, 173);
	}

	/**
	 * Left wins over right and up over down. Flags with no bit on an axis leave that axis's sign
	 * as it was, so dirX and dirY never become 0 here.
	 */
	private void setDirection(int flags)
	{
		moveFlags = flags;
		if ((moveFlags & 0x1010) != 0) {
			dirX = -1;
		} else if ((moveFlags & 0x2040) != 0) {
			dirX = 1;
		}
		if ((moveFlags & 0x404) != 0) {
			dirY = -1;
			return;
		}
		if ((moveFlags & 0x900) != 0) {
			dirY = 1;
		}
	}

	/**
	 * Clears both signs, then sets only one axis. Horizontal wins, and horizontalOnly ignores
	 * vertical flags, so those leave the creature standing still.
	 */
	private void setMinigameDirection(int flags, boolean horizontalOnly)
	{
		moveFlags = flags;
		dirX = 0;
		dirY = 0;
		if ((moveFlags & 0x1010) != 0) {
			dirX = -1;
			dirY = 0;
			return;
		}
		if ((moveFlags & 0x2040) != 0) {
			dirX = 1;
			dirY = 0;
			return;
		}
		if ((moveFlags & 0x404) != 0 && !horizontalOnly) {
			dirY = -1;
			return;
		}
		if ((moveFlags & 0x900) != 0 && !horizontalOnly) {
			dirY = 1;
		}
	}

	/**
	 * Records the facing but zeroes the matching axis, which turns the creature in place. An axis
	 * with no flag keeps its sign.
	 */
	private void setMoveFlagsStill(int flags)
	{
		moveFlags = flags;
		if ((moveFlags & 0x1010) != 0) {
			dirX = 0;
		} else if ((moveFlags & 0x2040) != 0) {
			dirX = 0;
		}
		if ((moveFlags & 0x404) != 0) {
			dirY = 0;
			return;
		}
		if ((moveFlags & 0x900) != 0) {
			dirY = 0;
		}
	}

	/**
	 * Sets the drift side for minigame states 104 and 105, and starts moving that way.
	 */
	final void setHomeDirection(int direction)
	{
		homeDirX = direction;
		dirX = direction;
	}

	private void setSpeedX(int speed)
	{
		speedX = speed;
	}

	/**
	 * Walks this creature's object list and sorts each object that is not frozen: visible enemies,
	 * nearby enemies, enemies in the facing reach and behind, resting liftables and breakables,
	 * hittables, a climb object, damageables, and the first activatable, openable, device and
	 * pickup found. Objects found earlier win for the single slots, but the last liftable found
	 * wins.
	 */
	private void scanSurroundings(int facing, int reach, int width)
	{
		GameObject obj = GameObject.firstActor[listIndex];
		enemiesInReachCount = 0;
		breakableCount = 0;
		hittableCount = 0;
		damageableCount = 0;
		visibleEnemyCount = 0;
		int viewLeft = TileAnimator.layerInfo[0][12];
		int viewTop = TileAnimator.getScrollY(0);
		int backward = backwardMask();
		boolean alertedNearby = false;
		// The heavy attack 202 reaches 44 instead of 30.
		if (state == 8 && actionId == 202) {
			reach = 44;
		}
		GameObject nextObj;
		for (; obj != null; obj = nextObj) {
			nextObj = obj.next;
			if (!obj.isFrozen()) {
				if (obj.type == 12) {
					Enemy enemy;
					if (!(enemy = (Enemy) obj).isDying() && !enemy.isHidden() && !enemy.isDead() && enemy.isTargetable() && enemy.isOnScreen()) {
						// Visible means inside a 320 by 240 window from the view's top-left
						// corner, with both edges excluded.
						if (enemy.getX() - viewLeft < 320 && enemy.getX() - viewLeft > 0 && enemy.getY() - viewTop < 240 && enemy.getY() - viewTop > 0) {
							visibleEnemies[visibleEnemyCount++] = enemy;
							enemyInView = true;
						}
						if (GameEngine.distance(getX() - enemy.getX(), getY() - enemy.getY()) <= 48) {
							if (!GameEngine.isStealthMode()) {
								enemyNear = true;
							}
							if (enemy.isAlerted()) {
								alertedNearby = true;
							}
						}
						// isInReach checks the facing cone of the given reach, and the
						// line-of-sight check uses tile flag 197. The same test behind within 30
						// marks the creature as blocked from behind.
						if (GameEngine.isInReach(this, enemy, facing, reach, 12) && !GameEngine.isLineBlocked(getX(), getY(), enemy.getX(), enemy.getY(), null, true, 197)) {
							enemiesInReach[enemiesInReachCount] = enemy;
							enemiesInReachCount++;
							if (enemy.isArmored()) {
								armoredInReach = true;
							}
						}
						if (GameEngine.isInReach(this, enemy, backward, 30, 12) && !GameEngine.isLineBlocked(getX(), getY(), enemy.getX(), enemy.getY(), null, true, 197)) {
							blocked = true;
						}
					}
				} else if (obj.type == 14 && obj.isResting()) {
					if (GameEngine.isInReach(this, obj, facing, 30, 12)) {
						if (obj.isLiftable()) {
							liftable = obj;
						} else {
							breakables[breakableCount] = obj;
							breakableCount++;
						}
					}
				} else if (obj.type == 17 && !obj.isMoving()) {
					if (GameObject.pickDirection(obj, this, backwardMask(), 30, 30) != -1) {
						hittables[hittableCount] = obj;
						hittableCount++;
					}
				} else if (obj.type == 15 && obj.params[0] == 0 && state != 10 && state != 11) {
					if (obj.canReach(this, facing)) {
						climbObject = obj;
					}
				} else if (obj.isDamageable()) {
					if (GameEngine.isInReach(this, obj, facing, 30, 12)) {
						damageables[damageableCount] = obj;
						damageableCount++;
					}
				} else if (activatable == null && obj.type == 60 && obj.touches(this)) {
					activatable = obj;
				} else if (openable == null && obj.type == 63 && obj.canOpen(this)) {
					openable = obj;
				} else {
					if (nearbyDevice == null && obj.type == 11) {
						TileWalker device = (TileWalker) obj;
						boolean reachable = false;
						if (device.area != null && device.state == 0) {
							if (!device.hasTarget()
									|| device.targetIndex >= 0 && (device.targetKind == 0 || device.targetKind == 1) || device.params[0] > 0 && device.targetKind == 3) {
								reachable = GameEngine.intersects(device.area, device, boundsA, this);
							}
						}
						// A reachable device is taken and the loop continues, so the same object
						// is never also tested as a pickup.
						if (reachable) {
							nearbyDevice = device;
							continue;
						}
					}
					if (pickupObject == null && obj.type == 16 && GameEngine.getItemProperty(obj.params[6], 2) != 4 && obj.checkCollision(this)) {
						pickupObject = obj;
					}
				}
			}
		}
		// Any alerted enemy within 48 cancels enemyNear for the whole frame, even if other enemies
		// are close.
		if (alertedNearby) {
			enemyNear = false;
		}
	}

	/**
	 * Only side 1 creatures aim. Changing sector restarts target selection at index 0. With a
	 * target, the crosshair follows it 30 pixels above its feet and shrinks by the step times
	 * frameTime / 40 per update: with frameTime 40 it loses 2 a frame, so 48 falls to 18 in 15
	 * frames, while frameTime under 40 never shrinks it.
	 */
	private static void updateAim(Creature creature, int facing, boolean keepSector, boolean checkFire)
	{
		if (creature.side != 1) {
			return;
		}
		if (lastAimSector != aimSector) {
			lastAimSector = aimSector;
			aimIndex = 0;
		}
		if (!keepSector) {
			aimSector = sectorOf(facing);
		}
		collectAimTargets(creature);
		GameObject target;
		if ((target = currentAimTarget(true)) != null) {
			int screenX = target.getX() - TileAnimator.layerInfo[0][12];
			int screenY = target.getY() - 30 - TileAnimator.getScrollY(0);
			crosshair[7] = screenX;
			crosshair[8] = screenY;
			int frameTime = GameEngine.frameTime;
			if (crosshair[0] > crosshair[4]) {
				crosshair[0] -= crosshair[2] * (frameTime / 40);
			}
			// At the minimum size the crosshair holds for 500 and then springs back to its start
			// size, so a shot has to be timed.
			if (!crosshairLocked && crosshair[0] <= crosshair[4]) {
				crosshair[0] = crosshair[4];
				crosshair[9] = 500;
				crosshairLocked = true;
			}
			if (crosshairLocked && crosshair[9] > 0) {
				crosshair[9] -= frameTime;
			}
			if (crosshairLocked && crosshair[9] <= 0 && crosshair[0] <= crosshair[4]) {
				crosshair[0] = crosshair[3];
				crosshair[9] = 0;
				crosshairLocked = false;
			}
		}
		// Key 5 or 11 requests a shot, but only straight-line sectors can hit. For example, size
		// 30 gives spread 12 and power 30; size 44 gives 26, power 20 and a one-in-two miss; size
		// 48 always misses.
		if (checkFire) {
			fireRequested = false;
			if (GameEngine.isKeyHit(5) || GameEngine.isKeyHit(11)) {
				fireRequested = true;
				shotHits = false;
				if (isAimCardinal()) {
					shotHits = true;
					// a smaller crosshair gives a stronger shot
					int spread;
					if ((spread = crosshair[0] - 18) <= 0) {
						shotPower = 100;
					} else if (spread <= 7) {
						shotPower = 50;
					} else if (spread <= 14) {
						shotPower = 30;
					} else if (spread <= 21) {
						shotPower = 20;
					} else if (spread <= 28) {
						shotPower = 20;
						if ((GameEngine.random.nextInt() & 1) == 0) {
							shotHits = false;
						}
					} else {
						shotHits = false;
					}
				}
			}
		}
		// Keeps aimIndex on a valid entry, or at 0 when there are no targets.
		if (aimIndex >= aimCount) {
			aimIndex = aimCount == 0 ? 0 : aimCount - 1;
		}
	}

	/**
	 * Recounts every visible enemy into the one 45-degree sector that contains its angle. Those in
	 * the aim sector with a clear line (flag 9), not shielded and not dead become targets; the
	 * rest add to otherSectorCount. When a new target lies closer along the straight aim axis than
	 * the entry before it, aimIndex jumps to it; each target is compared with the previous entry
	 * only.
	 */
	private static void collectAimTargets(Creature creature)
	{
		clearAimTargets(false);
		int coordinate = -1;
		int previousCoordinate = -1;
		for (int i = 0; i < visibleEnemyCount; i++) {
			Enemy enemy = visibleEnemies[i];
			int angle = creature.angleTo(enemy);
			for (int sector = 0; sector < 8; sector++) {
				if (inSector(sector, angle)) {
					sectorCounts[sector]++;
					if (sector == aimSector) {
						if (!GameEngine.isLineBlocked(creature.getX(), creature.getY(), enemy.getX(), enemy.getY(), null, true, 9) && !enemy.isShielded() && !enemy.isDead()) {
							if (aimSector != 0 && aimSector != 4) {
								if (aimSector == 2 || aimSector == 6) {
									coordinate = enemy.getY();
								}
							} else {
								coordinate = enemy.getX();
							}
							if (aimCount < aimTargets.length) {
								boolean nearer = false;
								if (aimCount > 0) {
									if (aimSector != 0 && aimSector != 6) {
										if ((aimSector == 4 || aimSector == 2) && coordinate > previousCoordinate) {
											nearer = true;
										}
									} else if (coordinate < previousCoordinate) {
										nearer = true;
									}
									if (nearer) {
										aimIndex = aimCount;
									}
								}
								previousCoordinate = coordinate;
								aimTargets[aimCount++] = visibleEnemies[i];
							}
						}
					} else {
						otherSectorCount++;
					}
				}
			}
		}
		// A new target, or one that is not on a straight line, restarts the crosshair at its start
		// size.
		GameObject target = currentAimTarget(true);
		if (lastAimTarget != target || !isAimCardinal()) {
			crosshair[0] = crosshair[3];
		}
		lastAimTarget = target;
	}

	/**
	 * Without clearAll, the old array entries stay but are hidden by aimCount being 0.
	 */
	static void clearAimTargets(boolean clearAll)
	{
		aimCount = 0;
		if (clearAll) {
			for (int i = 0; i < aimTargets.length; i++) {
				aimTargets[i] = null;
			}
		}
		for (int i = 0; i < sectorCounts.length; i++) {
			sectorCounts[i] = 0;
		}
		otherSectorCount = 0;
	}

	static void clearVisibleEnemies(boolean clearAll)
	{
		visibleEnemyCount = 0;
		for (int i = 0; i < visibleEnemies.length; i++) {
			visibleEnemies[i] = null;
		}
	}

	/**
	 * Returns null with no targets. Otherwise it relies on aimIndex being below aimCount, which
	 * updateAim keeps.
	 */
	private static GameObject currentAimTarget(boolean strict)
	{
		GameObject target = null;
		if (aimCount > 0) {
			target = aimTargets[aimIndex];
		}
		return target;
	}

	// maps direction flags to one of eight sectors, 0 = right, counting counter-clockwise
	private static int sectorOf(int flags)
	{
		// Diagonal flags give odd sectors: 0x404 with 0x1010 gives 3, and 0x900 with 0x2040 gives
		// 7. Flags with no direction give 0.
		int sector = 0;
		if ((flags & 0x404) != 0) {
			if ((flags & 0x1010) != 0) {
				sector = 3;
			} else if ((flags & 0x2040) != 0) {
				sector = 1;
			} else {
				sector = 2;
			}
		} else if ((flags & 0x900) != 0) {
			if ((flags & 0x1010) != 0) {
				sector = 5;
			} else if ((flags & 0x2040) != 0) {
				sector = 7;
			} else {
				sector = 6;
			}
		} else if ((flags & 0x1010) != 0) {
			if ((flags & 0x404) != 0) {
				sector = 3;
			} else if ((flags & 0x900) != 0) {
				sector = 5;
			} else {
				sector = 4;
			}
		} else if ((flags & 0x2040) != 0) {
			if ((flags & 0x404) != 0) {
				sector = 1;
			} else if ((flags & 0x900) != 0) {
				sector = 7;
			} else {
				sector = 0;
			}
		} else if ((flags & 0x1010) != 0) {
			sector = 4;
		} else if ((flags & 0x2040) != 0) {
			sector = 0;
		} else if ((flags & 7) != 0) {
			sector = 3;
		} else if ((flags & 9) != 0) {
			sector = 1;
		} else if ((flags & 0xd) != 0) {
			sector = 5;
		} else if ((flags & 0xf) != 0) {
			sector = 7;
		}
		return sector;
	}

	private static int sectorCount(int sector)
	{
		return sectorCounts[sector];
	}

	/**
	 * The inverse of sectorOf for the current aim sector. For example, 3 gives 5140, which is
	 * 0x1010 with 0x404, and 7 gives 10560, which is 0x2040 with 0x900.
	 */
	private static int sectorDirection()
	{
		int sector = aimSector;
		int flags = 0;
		switch (sector) {
			case 0:
				flags = 8256;
				break;
			case 1:
				flags = 9284;
				break;
			case 2:
				flags = 1028;
				break;
			case 3:
				flags = 5140;
				break;
			case 4:
				flags = 4112;
				break;
			case 5:
				flags = 6416;
				break;
			case 6:
				flags = 2304;
				break;
			case 7:
				flags = 10560;
				break;
			default:
				break;
		}
		return flags;
	}

	/**
	 * Sectors are 45 degrees wide and centred on multiples of 45. Sector 0 wraps around from 337
	 * through 21; angle 100 falls in sector 2, which covers 67 to 111. Every angle from 0 to 359
	 * falls in exactly one sector.
	 */
	private static boolean inSector(int sector, int angle)
	{
		if (sector == 0) {
			if (angle >= 337 || angle < 22) {
				return true;
			}
		} else if (angle >= 22 + 45 * (sector - 1) && angle < 22 + sector * 45) {
			return true;
		}
		return false;
	}

	/**
	 * The engine's angle runs in 256 steps and is scaled to degrees: 64 gives 90 and 255 gives
	 * 358.
	 */
	private int angleTo(GameObject obj)
	{
		int angle = GameEngine.angleBetween(getX(), getY(), obj.getX(), obj.getY());
		return (angle * 360 >> 8) % 360;
	}

	final boolean isAiming()
	{
		if (isAimCardinal() && (state == 6 || state == 7)) {
			return true;
		}
		return false;
	}

	/**
	 * Even sectors are the four straight directions. A target must exist as well.
	 */
	static boolean isAimCardinal()
	{
		if (currentAimTarget(true) != null && (aimSector & 1) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws four corner sprites half the size away from the target point. The y offsets of -40 and
	 * +36 leave the centre 4 pixels above crosshair[8]. Sequences 48 to 51 are used below size 30
	 * and 52 to 55 otherwise. The sprite is created on first use.
	 */
	static void drawCrosshair()
	{
		int x = crosshair[7];
		int y = crosshair[8] - 40;
		int size = crosshair[0];
		int topLeft = 52;
		int topRight = 53;
		int bottomLeft = 54;
		int bottomRight = 55;
		if (size < 30) {
			topLeft = 48;
			topRight = 49;
			bottomLeft = 50;
			bottomRight = 51;
		}
		if (crosshairSprite == null) {
			crosshairSprite = new TileAnimator();
			crosshairSprite.setSheet(GameEngine.spriteSheets[27]);
		}
		crosshairSprite.startSequence(topLeft, -1);
		int top = y - (size >> 1) + 36;
		int left = x - (size >> 1);
		crosshairSprite.posX = left;
		crosshairSprite.posY = top;
		crosshairSprite.draw();
		crosshairSprite.startSequence(topRight, -1);
		int right = x + (size >> 1);
		crosshairSprite.posX = right;
		crosshairSprite.posY = top;
		crosshairSprite.draw();
		crosshairSprite.startSequence(bottomLeft, -1);
		int bottom = y + (size >> 1) + 36;
		crosshairSprite.posX = left;
		crosshairSprite.posY = bottom;
		crosshairSprite.draw();
		crosshairSprite.startSequence(bottomRight, -1);
		crosshairSprite.posX = right;
		crosshairSprite.posY = bottom;
		crosshairSprite.draw();
	}

	/**
	 * Turns the creature toward the sector that holds the target and returns those flags, or 0
	 * without a target.
	 */
	private int faceTowards(Creature creature, GameObject target, boolean face)
	{
		int flags = 0;
		if (target != null && creature != null) {
			int angle = angleTo(target);
			if (inSector(0, angle)) {
				flags = 8256;
			} else if (inSector(1, angle)) {
				flags = 9284;
			} else if (inSector(2, angle)) {
				flags = 1028;
			} else if (inSector(3, angle)) {
				flags = 5140;
			} else if (inSector(4, angle)) {
				flags = 4112;
			} else if (inSector(5, angle)) {
				flags = 6416;
			} else if (inSector(6, angle)) {
				flags = 2304;
			} else if (inSector(7, angle)) {
				flags = 10560;
			}
			setDirection(flags);
		}
		return flags;
	}

	/**
	 * Collapses facing to left or right: left stays left, and any other direction counts as right.
	 * No direction gives 0.
	 */
	private static int facingMask(int flags)
	{
		int mask = 0;
		if ((flags & 0x1010) != 0) {
			mask = 4112;
		} else if ((flags & 0x2040) != 0) {
			mask = 8256;
		} else if ((flags & 0x404) != 0) {
			mask = 8256;
		} else if ((flags & 0x900) != 0) {
			mask = 8256;
		}
		return mask;
	}

	private GameObject getFollowTarget()
	{
		return followTarget;
	}

	/**
	 * Same sign rules as setDirection, but moveFlags is left untouched. It always returns 0.
	 */
	private int applyDirection(int flags)
	{
		if ((flags & 0x1010) != 0) {
			dirX = -1;
		} else if ((flags & 0x2040) != 0) {
			dirX = 1;
		}
		if ((flags & 0x404) != 0) {
			dirY = -1;
		} else if ((flags & 0x900) != 0) {
			dirY = 1;
		}
		return 0;
	}

	/**
	 * Chains 200 to 201 to 202 while enemies are in reach and comboTime is under 1500; otherwise
	 * it starts again at 200. Before choosing after 201 it rescans at reach 44. The rescan also
	 * rewrites the reach arrays and flags; only the count is put back. An armored enemy in reach
	 * forces 202, and forceHeavyAttack forces 203.
	 */
	private int nextComboAction(int action)
	{
		int nextAction = 200;
		int count = enemiesInReachCount;
		if (action == 201) {
			int savedCount = count;
			scanSurroundings(moveFlags, 44, 12);
			count = enemiesInReachCount;
			enemiesInReachCount = savedCount;
		}
		if (count > 0 && comboTime < 1500) {
			switch (action) {
				case 200:
					nextAction = 201;
					break;
				case 201:
					nextAction = 202;
					break;
				default:
					break;
			}
		}
		if (armoredInReach) {
			nextAction = 202;
		}
		if (forceHeavyAttack) {
			nextAction = 203;
		}
		return nextAction;
	}

	private static boolean hitEnemy(Enemy enemy, int kind, int direction, int power)
	{
		return enemy.takeHit(kind, direction, power);
	}

	/**
	 * The attack actions 200 to 203 and 205 play sound 16 when set.
	 */
	private void setAction(int action)
	{
		this.actionId = action;
		int sound = -1;
		if (action == 200 || action == 201 || action == 202 || action == 203 || action == 205) {
			sound = 16;
		}
		if (sound >= 0) {
			GameEngine.playSound(16);
		}
	}

	/**
	 * Does nothing in minigame mode, and in state 18 accepts only 0. The entry logic runs only
	 * when the state or the facing changes, but the speed ramp below runs on every call. That is
	 * why update calls setState with the unchanged state every frame.
	 */
	final void setState(int newState)
	{
		if (GameEngine.minigameMode) {
			return;
		}
		if (this.state == 18 && newState != 0) {
			return;
		}
		if (this.state != newState || lastFacing != moveFlags) {
			switch (newState) {
				case 0:
				case 9:
				case 108:
					{
						if (this.state != 10 && this.state != 11) {
							break;
						}
						climbObject.stopRun();
						break;
					}
				case 3:
					if (newState != this.state) {
						chargeTime = 0;
					}
					break;
				case 7:
					if (newState != this.state) {
						chargeTime = 0;
					}
					break;
				case 8:
					// With bit 0 of flags set, an attack breaks breakables with 203 or becomes a
					// shot (state 22) instead of a combo.
					if ((flags & 1) != 0) {
						if (breakableCount > 0) {
							setAction(203);
							queuedAction = 203;
							break;
						}
						newState = 22;
						break;
					}
					setAction(nextComboAction(actionId));
					queuedAction = actionId;
					if (!charging && (!isPullingBack() || !blocked || this.state == newState)) {
						// A single grabbable enemy in reach is grabbed. Since x is the enemy's x
						// shifted 5 toward the facing side, the zero-offset check holds only when
						// facingMask gives 0, and then the throw (204) starts at once. Otherwise
						// the creature first closes in through the approach action 199.
						if (enemiesInReachCount == 1 && GameEngine.isInReach(this, enemiesInReach[0], moveFlags, 30, 12) && enemiesInReach[0].isGrabbable()) {
							this.grabbedEnemy = enemiesInReach[0];
							int facing = facingMask(moveFlags);
							int x = this.grabbedEnemy.getX();
							int y = this.grabbedEnemy.getY();
							if ((facing & 0x1010) != 0) {
								x += 5;
							} else if ((facing & 0x2040) != 0) {
								x -= 5;
							}
							if (this.grabbedEnemy.getX() - x == 0 && this.grabbedEnemy.getY() - y == 0) {
								setAction(204);
								queuedAction = 204;
								break;
							}
							setAction(199);
							queuedAction = actionId;
							targetPos[0] = x;
							targetPos[1] = y;
							break;
						}
						// A hittable object that pickDirection accepts gets the heavy hit 203.
						// Pulling back while blocked, or charging, switches to the attack behind
						// (205) instead.
						if (hittableCount > 0 && -1 != GameObject.pickDirection(hittables[0], this, backwardMask(), 30, 30)) {
							setAction(203);
							queuedAction = 203;
							break;
						}
						if (enemiesInReachCount > 0) {}
						break;
					}
					setAction(205);
					queuedAction = 205;
					break;
				case 10:
					// With bit 0 of flags set, climbing is refused and the state stays unchanged.
					if ((flags & 1) != 0) {
						return;
					}
					break;
				case 11:
					if (climbObject.isFacing()) {
						setAction(0);
						break;
					}
					setAction(1);
					break;
				case 13:
					stateTimer = 500;
					break;
				case 14:
					// Applies only if the current animation has already finished. An extra life
					// moves the game to state 4; otherwise the game is over.
					if (this.actions.isFinished()) {
						if (GameEngine.hasExtraLife()) {
							GameEngine.setGameState(4);
							break;
						}
						GameEngine.triggerGameOver(Integer.MAX_VALUE, 2, 0);
					}
					break;
				case 24:
					stateTimer = 1000;
					break;
				// Leaving state 10 stops the climb object's run. From state 11 the knockdown is
				// refused and the state stays unchanged.
				case 100:
					if (this.state == 10) {
						climbObject.stopRun();
					}
					if (this.state == 11) {
						return;
					}
					break;
				default:
					break;
			}
			this.state = newState;
			updateAnimation();
			if (this.state != 4) {
				lastFacing = moveFlags;
			}
		}
		// Per-axis walk 20 and run 26, reduced to 13 and 17 on each axis when moving diagonally.
		// Only states 3, 4, 7, 12 and 109 set a maximum above 0, so every other state ends this
		// call with both speeds at 0.
		int walkSpeedX = 20;
		int walkSpeedY = 20;
		int runSpeedX = 26;
		int runSpeedY = 26;
		if ((moveFlags & 0xd04) != 0 && (moveFlags & 0x3050) != 0) {
			walkSpeedX = 13;
			walkSpeedY = 13;
			runSpeedX = 17;
			runSpeedY = 17;
		}
		int accelX = 0;
		int accelY = 0;
		int maxSpeedX = 0;
		int maxSpeedY = 0;
		switch (this.state) {
			case 2:
			case 16:
			case 103:
				break;
			// Running starts at walking speed and reaches run speed on the next call: 20, then 26.
			// An axis without a held direction drops to 0 at once.
			case 3:
				maxSpeedX = runSpeedX;
				maxSpeedY = runSpeedY;
				if ((moveFlags & 0x3050) != 0) {
					accelX = 8;
					if (8 < walkSpeedX) {
						accelX = walkSpeedX;
					}
				} else {
					accelX = 0 - speedX;
				}
				if ((moveFlags & 0xd04) != 0) {
					accelY = 8;
					if (8 < walkSpeedY) {
						accelY = walkSpeedY;
					}
					break;
				}
				accelY = 0 - speedY;
				break;
			case 4:
				maxSpeedX = runSpeedX;
				maxSpeedY = runSpeedY;
				accelX = -8;
				accelY = -8;
				break;
			// Walking adds 4 per call up to 20, so 0, 4, 8, 12, 16, 20 over five calls.
			case 7:
			case 12:
			case 109:
				maxSpeedX = walkSpeedX;
				maxSpeedY = walkSpeedY;
				if ((moveFlags & 0x3050) != 0) {
					accelX = 4;
				} else {
					accelX = -speedX;
				}
				if ((moveFlags & 0xd04) != 0) {
					accelY = 4;
					break;
				}
				accelY = -speedY;
				break;
			// Runs the current attack frame by frame: throw (204), approach (199), or a combo
			// strike that lands on its hit frame. When the animation ends, the attack behind turns
			// the creature around and a queued different action starts.
			case 8:
				{
					boolean stepAllowed = true;
					int hitFrame = -1;
					int stepFrame = -1;
					int hitKind = 0;
					int hitPower = 0;
					int facing = facingMask(moveFlags);
					comboTime = 0;
					if (isActionPressed() && comboTime > 0) {
						queuedAction = nextComboAction(actionId);
					}
					if (charging || isPullingBack() && blocked && actionId != 205) {
						queuedAction = 205;
					}
					// The grabbed enemy takes the kind 4 hit once, and grabbedEnemy is then
					// cleared. Sound 19 plays when frame 12 is reached.
					if (actionId == 204) {
						if (grabbedEnemy != null && grabbedEnemy.isGrabbable()) {
							setPixelPosition(targetPos[0], targetPos[1]);
							grabbedEnemy.setFacing(facing);
							grabbedEnemy.takeHit(4, facing, 100);
							grabbedEnemy = null;
						}
						if (actions.frameIndex == 12) {
							GameEngine.playSound(19);
						}
					} else if (actionId == 199) {
						// Halves the x and y gaps each update, like slideTo, and starts the throw
						// once x is within 2.
						setPixelPosition(getX() + (targetPos[0] - getX() >> 1), getY() + (targetPos[1] - getY() >> 1));
						if (Math.abs(getX() - targetPos[0]) <= 2) {
							setAction(204);
							queuedAction = 204;
							updateAnimation();
						}
					} else {
						switch (actionId) {
							case 200:
								hitFrame = 1;
								hitPower = 10;
								hitKind = 1;
								break;
							case 201:
								hitFrame = 2;
								hitPower = 10;
								hitKind = 11;
								break;
							case 202:
								hitFrame = 4;
								hitPower = 30;
								hitKind = 3;
								stepFrame = 0;
								break;
							case 203:
								hitFrame = 3;
								hitPower = 30;
								hitKind = 3;
								break;
							case 205:
								hitFrame = 5;
								hitPower = 30;
								hitKind = 3;
								break;
							default:
								break;
						}
						// The attack behind rescans with the backward mask, so the hit lists hold
						// what lies behind the creature.
						if (actionId == 205) {
							scanSurroundings(backwardMask(), 30, 12);
							facing = backwardMask();
						}
						// An enemy within 4 pixels horizontally cancels the 202 lunge. Kind 3 hits
						// turn into kind 9 on heavy enemies, and a hit that lands plays sound 17
						// for 200 and 201, or 19 for the heavy attacks.
						for (int i = 0; i < enemiesInReachCount; i++) {
							Enemy enemy;
							if ((enemy = enemiesInReach[i]) != null && !enemy.isDead() && !enemy.isKnockedDown()) {
								if (Math.abs(enemy.getX() - getX()) <= 4) {
									stepAllowed = false;
								}
								if (actions.frameIndex == hitFrame && hitFrame >= 0) {
									if (hitKind == 3 && enemy.isHeavy()) {
										enemy.takeHit(9, facing, hitPower);
									} else {
										if (enemy.takeHit(hitKind, facing, hitPower)) {
											if (actionId == 200) {
												GameEngine.playSound(17);
											} else if (actionId == 201) {
												GameEngine.playSound(17);
											} else if (actionId == 202 || actionId == 203 || actionId == 205) {
												GameEngine.playSound(19);
											}
										}
									}
								}
							}
						}
						// On the hit frame breakables switch to mode 1, the first hittable is
						// pushed the way pickDirection reports, and each damageable with hit
						// points takes a blow.
						if (actions.frameIndex == hitFrame && hitFrame >= 0) {
							for (int i = 0; i < breakableCount; i++) {
								GameObject breakable;
								if ((breakable = breakables[i]).isResting()) {
									breakable.setMode(1);
								}
							}
							int hitResult;
							if (hittableCount > 0 && (hitResult = GameObject.pickDirection(hittables[0], this, backwardMask(), 30, 30)) != -1) {
								hittables[0].move(hitResult, false);
								GameEngine.playSound(17);
							}
							for (int i = 0; i < damageableCount; i++) {
								GameObject damageable;
								if ((damageable = damageables[i]).getHitPoints() > 0) {
									damageable.takeBlow();
									GameEngine.playSound(17);
								}
							}
						}
						if (stepAllowed && hitFrame >= 0 && actions.frameIndex >= stepFrame && actions.frameIndex < stepFrame + 2
								&& actionId == 202) {
							moveBy(facing, 1280, 0, 0);
						}
						// A pending hit enemy is struck once on or after the hit frame and then
						// cleared.
						if (pendingHitEnemy != null && actions.frameIndex >= hitFrame && hitFrame >= 0) {
							pendingHitEnemy.takeHit(hitKind, facing, hitPower);
							pendingHitEnemy = null;
						}
					}
					if (actions.isFinished()) {
						if (actionId == 205) {
							setDirection(backwardMask());
						}
						if (queuedAction != actionId) {
							setAction(queuedAction);
							comboTime = 0;
							updateAnimation();
						}
					}
					break;
				}
			case 10:
				climbObject.placeNear(this);
				break;
			case 11:
				climbObject.placeNear(this);
				break;
			default:
				speedX = 0;
				speedY = 0;
				break;
		}
		speedX += accelX;
		if (speedX < 0) {
			speedX = 0;
		}
		if (speedX > maxSpeedX) {
			speedX = maxSpeedX;
		}
		speedY += accelY;
		if (speedY < 0) {
			speedY = 0;
		}
		if (speedY > maxSpeedY) {
			speedY = maxSpeedY;
		}
		// comboTime stops growing past about 1500 ms, the combo window.
		if (comboTime <= 1500) {
			comboTime += GameEngine.frameTime;
		}
	}

	/**
	 * Builds the animation number from a direction base (0 up, 1 left, 2 down, 3 right) plus a
	 * per-state offset. Side 1 and other creatures use separate tables. Play mode 1 marks the
	 * one-shot animations, and -1 is used otherwise.
	 */
	private void updateAnimation()
	{
		if (side == 1) {
			int animation = directionBase(moveFlags);
			int playMode = -1;
			switch (this.state) {
				case 3:
				case 12:
					animation += 8;
					break;
				case 4:
					animation += 8;
					break;
				case 6:
					animation = 14 + sectorAnimationOffset(aimSector);
					break;
				case 7:
					animation = 18 + sectorAnimationOffset(aimSector);
					break;
				case 8:
					animation = 12 + facingIndex(moveFlags);
					playMode = 1;
					break;
				case 13:
					animation = 28 + facingIndex(moveFlags);
					playMode = 1;
					break;
				case 14:
					animation = 30 + facingIndex(moveFlags);
					break;
				case 15:
					animation = 32 + facingIndex(moveFlags);
					playMode = 1;
					break;
				case 18:
					animation += 8;
					break;
				case 21:
					{
						// Picks the walk animation from the larger velocity part; a tie goes to
						// the vertical part. Zero velocity keeps the direction base.
						int velocityX = params[0];
						int velocityY = params[1];
						int walkDirection;
						if (Math.abs(velocityX) > Math.abs(velocityY)) {
							if (velocityX > 0) {
								walkDirection = 3;
							} else {
								walkDirection = 1;
							}
						} else if (Math.abs(velocityY) > 0) {
							if (velocityY > 0) {
								walkDirection = 2;
							} else {
								walkDirection = 0;
							}
						} else {
							walkDirection = -1;
						}
						if (walkDirection >= 0) {
							animation = walkDirection + 8;
						}
						break;
					}
				case 22:
					animation = 22 + sectorAnimationOffset(aimSector);
					playMode = 1;
					break;
				case 24:
					animation = 14 + sectorAnimationOffset(aimSector);
					break;
				case 100:
					animation = 26 + facingIndex(moveFlags);
					playMode = 1;
					break;
				case 101:
					animation = 28 + facingIndex(moveFlags);
					playMode = 1;
					break;
				case 103:
					playMode = 1;
					break;
				default:
					break;
			}
			if (lastAnimation != animation || lastAnimationMode != playMode) {
				playSequence(animation, playMode);
				lastAnimation = animation;
				lastAnimationMode = playMode;
			}
			return;
		}
		int animation = directionBase(moveFlags);
		int playMode = -1;
		switch (this.state) {
			case 3:
				animation += 12;
				break;
			case 4:
				animation += 4;
				break;
			case 8:
				{
					// Combo strikes 200 to 203 add 0 when facing left and 4 otherwise, so 201
					// facing right is 25. Actions 199, 204, 205 and 300 add facingIndex instead.
					int facingOffset = 0;
					int attackBase = 0;
					if ((moveFlags & 0x1010) != 0) {
						facingOffset = 0;
					} else if ((moveFlags & 0x2040) != 0) {
						facingOffset = 4;
					} else if ((moveFlags & 0x404) != 0) {
						facingOffset = 4;
					} else if ((moveFlags & 0x900) != 0) {
						facingOffset = 4;
					}
					switch (actionId) {
						case 199:
							attackBase = 16;
							facingOffset = facingIndex(moveFlags);
							break;
						case 200:
							attackBase = 20;
							break;
						case 201:
							attackBase = 21;
							break;
						case 202:
							attackBase = 22;
							break;
						case 203:
							attackBase = 23;
							break;
						case 204:
							attackBase = 28;
							facingOffset = facingIndex(moveFlags);
							break;
						case 205:
							attackBase = 60;
							facingOffset = facingIndex(moveFlags);
							break;
						case 300:
							attackBase = 16;
							facingOffset = facingIndex(moveFlags);
							break;
						default:
							break;
					}
					animation = facingOffset + attackBase;
					playMode = 1;
					if (199 == actionId) {
						playMode = -1;
					}
					break;
				}
			case 9:
				animation = 16 + facingIndex(moveFlags);
				break;
			case 10:
				animation += 76;
				break;
			case 11:
				if (actionId == 0) {
					animation += 80;
					break;
				}
				animation += 72;
				break;
			case 12:
				animation = 18 + facingIndex(moveFlags);
				break;
			case 13:
				animation = 38 + facingIndex(moveFlags);
				playMode = 1;
				break;
			case 14:
				animation = 42 + facingIndex(moveFlags);
				break;
			case 15:
				animation = 40 + facingIndex(moveFlags);
				playMode = 1;
				break;
			case 18:
				animation += 12;
				break;
			case 21:
				animation += 12;
				break;
			case 23:
				animation = 56 + facingIndex(moveFlags);
				playMode = 1;
				break;
			case 100:
				{
					int knockBase = 0;
					switch (actionId) {
						case 0:
							knockBase = 36;
							break;
						case 1:
							knockBase = 34;
							break;
						case 2:
							knockBase = 38;
							break;
						default:
							break;
					}
					animation = knockBase + facingIndex(moveFlags);
					playMode = 1;
					break;
				}
			case 101:
				animation = 38 + facingIndex(moveFlags);
				playMode = 1;
				break;
			case 103:
				animation = 54 + facingIndex(moveFlags);
				playMode = 1;
				break;
			case 107:
				animation = 100 + facingIndex(moveFlags);
				playMode = 1;
				break;
			case 108:
				animation = 102 + facingIndex(moveFlags);
				break;
			case 109:
				animation = 104 + facingIndex(moveFlags);
				break;
			case 110:
				animation = 106 + facingIndex(moveFlags);
				playMode = 1;
				break;
			default:
				break;
		}
		if (lastAnimation != animation || lastAnimationMode != playMode) {
			playSequence(animation, playMode);
			lastAnimation = animation;
			lastAnimationMode = playMode;
		}
	}

	/**
	 * Left gives 0 and any other direction gives 1. No direction gives 0.
	 */
	static int facingIndex(int flags)
	{
		int index = 0;
		if ((flags & 0x1010) != 0) {
			index = 0;
		} else if ((flags & 0x2040) != 0) {
			index = 1;
		} else if ((flags & 0x404) != 0) {
			index = 1;
		} else if ((flags & 0x900) != 0) {
			index = 1;
		}
		return index;
	}

	private static int directionBase(int flags)
	{
		int base = 0;
		if ((flags & 0x1010) != 0) {
			base = 1;
		} else if ((flags & 0x2040) != 0) {
			base = 3;
		} else if ((flags & 0x404) != 0) {
			base = 0;
		} else if ((flags & 0x900) != 0) {
			base = 2;
		}
		return base;
	}

	/**
	 * Column offset within an aim animation row: sector 0 gives 3, sector 4 gives 1, sectors 5 to
	 * 7 give 2, and sectors 1 to 3 give 0. Aiming at sector 0 in state 6 thus plays 17.
	 */
	private static int sectorAnimationOffset(int sector)
	{
		int offset = 0;
		switch (sector) {
			case 0:
				offset = 3;
				break;
			case 1:
				offset = 0;
				break;
			case 2:
				offset = 0;
				break;
			case 3:
				offset = 0;
				break;
			case 4:
				offset = 1;
				break;
			case 5:
				offset = 2;
				break;
			case 6:
				offset = 2;
				break;
			case 7:
				offset = 2;
				break;
			default:
				break;
		}
		return offset;
	}

	/**
	 * Keys 7, 9, 13 and 15 each set two directions: up-left, up-right, down-left and down-right.
	 * Up wins over down and left wins over right.
	 */
	static int readHitDirection()
	{
		int flags = 0;
		if (!GameEngine.isKeyHit(1) && !GameEngine.isKeyHit(7) && !GameEngine.isKeyHit(8) && !GameEngine.isKeyHit(9)) {
			if (GameEngine.isKeyHit(2) || GameEngine.isKeyHit(13) || GameEngine.isKeyHit(14) || GameEngine.isKeyHit(15)) {
				flags = 2304;
			}
		} else {
			flags = 1028;
		}
		if (!GameEngine.isKeyHit(3) && !GameEngine.isKeyHit(7) && !GameEngine.isKeyHit(10) && !GameEngine.isKeyHit(13)) {
			if (GameEngine.isKeyHit(4) || GameEngine.isKeyHit(9) || GameEngine.isKeyHit(12) || GameEngine.isKeyHit(15)) {
				flags |= 0x2040;
			}
		} else {
			flags |= 0x1010;
		}
		return flags;
	}

	/**
	 * Uses the same fresh keys, 5 and 11, that updateAim treats as fire.
	 */
	final boolean isActionPressed()
	{
		if (!isPlayerControlled()) {
			return false;
		}
		if (!GameEngine.isKeyHit(5) && !GameEngine.isKeyHit(11)) {
			return false;
		}
		return true;
	}

	final boolean isClimbing()
	{
		if (state != 10 && state != 11) {
			return false;
		}
		return true;
	}

	/**
	 * Tests a fresh press against the side behind the creature. Since facingMask counts up and
	 * down as right, a creature facing up or down pulls back by pressing left.
	 */
	private boolean isPullingBack()
	{
		if ((readHitDirection() & backwardMask()) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The side opposite the horizontal facing, or 0 when there is no facing.
	 */
	final int backwardMask()
	{
		int facing;
		if (((facing = facingMask(moveFlags)) & 0x1010) != 0) {
			return 8256;
		}
		if ((facing & 0x2040) != 0) {
			return 4112;
		}
		return 0;
	}

	static int readDownDirection(int hitFlags)
	{
		int flags = 0;
		if (!GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(7) && !GameEngine.isKeyDown(8) && !GameEngine.isKeyDown(9)) {
			if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(13) || GameEngine.isKeyDown(14) || GameEngine.isKeyDown(15)) {
				flags = 2304;
			}
		} else {
			flags = 1028;
		}
		if (!GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(7) && !GameEngine.isKeyDown(10) && !GameEngine.isKeyDown(13)) {
			if (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(9) || GameEngine.isKeyDown(12) || GameEngine.isKeyDown(15)) {
				flags |= 0x2040;
			}
		} else {
			flags |= 0x1010;
		}
		// The keys down are reported only in a frame with no fresh press (hitFlags).
		if (hitFlags == 0) {
			return flags;
		}
		return 0;
	}

	final void initInventory()
	{
		inventory = new int[15][];
	}

	/**
	 * Returns the first slot holding itemId. Ids outside 1 to itemTable.length give -1.
	 */
	final int findItem(int itemId)
	{
		if (itemId > 0 && itemId <= GameEngine.itemTable.length) {
			for (int slot = 0; slot < 15; slot++) {
				if (inventory[slot] != null && inventory[slot][0] == itemId) {
					return slot;
				}
			}
			return -1;
		}
		return -1;
	}

	final int pickUpItem(int itemId)
	{
		int count = GameEngine.getItemProperty(itemId, 5);
		return addItem(itemId, count, true);
	}

	final int addItemCount(int itemId, int count)
	{
		return addItem(itemId, count, true);
	}

	/**
	 * Reuses the item's slot, or takes the first slot that is null or holds an id of 0 or less. It
	 * returns -1 for an invalid id or a full inventory. The count grows only for items whose
	 * property 5 is above 0. The announcement needs a name text index of 0 or more, and the sound
	 * depends on the category.
	 */
	final int addItem(int itemId, int count, boolean announce)
	{
		if (itemId > 0 && itemId < GameEngine.itemTable.length) {
			int slot;
			if ((slot = findItem(itemId)) < 0) {
				int freeSlot = -1;
				for (int i = 0; i < 15; i++) {
					if (inventory[i] == null || inventory[i][0] <= 0) {
						freeSlot = i;
						break;
					}
				}
				slot = freeSlot;
				if (freeSlot < 0) {
					return -1;
				}
				inventory[slot] = new int[2];
				inventory[slot][0] = itemId;
			}
			if (GameEngine.getItemProperty(itemId, 5) > 0 && count > 0) {
				inventory[slot][1] += count;
			}
			int nameText;
			if (announce && (nameText = GameEngine.getItemProperty(itemId, 3)) >= 0) {
				int imageIndex = GameEngine.getItemProperty(itemId, 0);
				int messageStyle = GameEngine.getItemProperty(itemId, 1);
				String prefix = GameEngine.getText(53);
				GameEngine.showMessage(GameEngine.fillPlaceholder(prefix, GameEngine.sliceText(GameEngine.getText(nameText), 0, 1)), 3000, GameEngine.spriteSheets[imageIndex], messageStyle);
			}
			int category;
			if ((category = GameEngine.getItemProperty(itemId, 2)) != 0 && category != 5 && category != 4) {
				GameEngine.playSound(35);
			} else {
				GameEngine.playSound(28);
			}
			return slot;
		}
		return -1;
	}

	/**
	 * Only categories 0 and 5 count as usable.
	 */
	final boolean isUsableItem(int slot)
	{
		if (slot >= 0 && slot < 15 && inventory[slot] != null) {
			int category;
			if ((category = GameEngine.getItemProperty(inventory[slot][0], 2)) != 0 && category != 5) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The slot must hold an item. Category 0 heals params[3] times data[6] / 100; for example, 100
	 * and 25 give 25. Categories 1 to 4 are consumed without effect here, 5 adds energy, and any
	 * other category is refused. A count that falls to 0 frees the slot, but a slot that starts at
	 * count 0 is kept.
	 */
	final boolean useItem(int slot)
	{
		int[] data;
		if ((data = GameEngine.getItemData(inventory[slot][0])) == null) {
			return false;
		}
		if (data[2] == 0) {
			int percent = data[6];
			heal(params[3] * percent / 100);
		} else if (data[2] != 2 && data[2] != 1 && data[2] != 3 && data[2] != 4) {
			if (data[2] != 5) {
				return false;
			}
			addEnergy(data[6]);
		}
		if (inventory[slot][1] > 0) {
			inventory[slot][1]--;
			if (inventory[slot][1] <= 0) {
				inventory[slot] = null;
			}
		}
		return true;
	}

	/**
	 * Records a point 34 pixels above the target with up to 5 pixels of vertical jitter, for the
	 * shot line that render draws.
	 */
	private void aimShotAt(GameObject target)
	{
		if (side != 1) {
			return;
		}
		if (shotLine == null) {
			shotLine = new int[2];
		}
		shotLine[0] = target.getX();
		shotLine[1] = target.getY() + GameEngine.randomInt(-5, 5) - 34;
	}

	/**
	 * The facing side grows by 24 when params[4] is 2 and the carried object is not held up.
	 */
	public final int[] computeBounds()
	{
		int[] rect;
		if ((rect = super.computeBounds()) != null && carriedObject != null) {
			if (carriedObject.isCarried()) {
				// A carried object raises the top of the boundsA by 24 pixels.
				rect[1] -= 24;
			} else if (params[4] == 2) {
				if (facingIndex(moveFlags) == 1) {
					rect[2] += 24;
				} else {
					rect[0] -= 24;
				}
			}
		}
		return rect;
	}

	/**
	 * Freezing also kills: hit points go to 0, state 14 is requested, and the reach lists are
	 * emptied.
	 */
	final void freeze()
	{
		super.freeze();
		super.hitPoints = 0;
		setState(14);
		enemiesInReachCount = 0;
		breakableCount = 0;
		hittableCount = 0;
		damageableCount = 0;
		for (int i = 0; i < enemiesInReach.length; i++) {
			enemiesInReach[i] = null;
		}
		for (int i = 0; i < breakables.length; i++) {
			breakables[i] = null;
		}
		for (int i = 0; i < hittables.length; i++) {
			hittables[i] = null;
		}
	}

	/**
	 * Positive amounts heal, and negative ones damage and mark a dead creature with state 14.
	 * Damage to the player also vibrates for 500 and ends the game on death.
	 */
	final void changeHealth(int amount)
	{
		if (amount > 0) {
			heal(amount);
		} else if (amount < 0) {
			loseHealth(-amount);
			if (isDead()) {
				setState(14);
			}
		}
		if (amount < 0 && this == GameEngine.player) {
			GameEngine.vibrate(500);
			if (isDead()) {
				GameEngine.triggerGameOver(Integer.MAX_VALUE, 2, 0);
			}
		}
	}

	/**
	 * 8192, 4096, 0x800 and 0x400 each lie inside one direction mask (right, left, down, up), so
	 * setDirection picks them up. Running state 3 then drives the animation while the base class
	 * moves the creature.
	 */
	final void setMoveTarget(int x, int y, int speed, int delay)
	{
		super.setMoveTarget(x, y, speed, delay);
		int flags = 0;
		if (x > getX()) {
			flags = 8192;
		} else if (x < getX()) {
			flags = 4096;
		}
		if (y > getY()) {
			flags |= 0x800;
		} else if (y < getY()) {
			flags |= 0x400;
		}
		setDirection(flags);
		setState(3);
	}

	/**
	 * With no target it returns true so that update continues. On arrival the creature returns to
	 * state 0.
	 */
	final boolean stepTowardTarget()
	{
		if (moveTarget == null) {
			return true;
		}
		boolean finished;
		if (finished = super.stepTowardTarget()) {
			setState(0);
		}
		return finished;
	}

	/**
	 * Objects that are frozen or have flag 64 are not drawn. In minigame mode, sprite variant 3
	 * shows a stun on a living creature, and the struggle states draw a 61 by 6 frame with a fill
	 * as wide as the meter.
	 */
	public final void render()
	{
		if (isFrozen()) {
			return;
		}
		if (hasFlag(64)) {
			return;
		}
		updateScreenPos();
		actions.posX = super.screenX;
		actions.posY = super.screenY;
		if (GameEngine.minigameMode) {
			this.actions.sheet.setVariant(0);
			if (stunTime > 0 && super.hitPoints > 0) {
				this.actions.sheet.setVariant(3);
			} else {
				this.actions.sheet.setVariant(0);
			}
			this.actions.draw();
			if (state == 114 || state == 117) {
				int[] box = computeLocalBounds();
				GameEngine.graphics.setColor(0);
				GameEngine.graphics.drawRect(super.screenX - 30 - 1, super.screenY + box[1] - 1, 61, 6);
				GameEngine.graphics.setColor(16711680);
				GameEngine.graphics.fillRect(super.screenX - 30, super.screenY + box[1], health, 5);
			}
		} else if (isPoisoned()) {
			if (GameEngine.isStealthMode()) {
				// The tint fades as the one-second poison timer runs down: the plain sprite drawn over
				// it goes from alpha 92 to 188.
				drawPulsingTint(10194297, 8414549, 92 + 96 * (1000 - poisonTimer) / 1000);
			} else if (poisonKind == 1) {
				// The same tint rule as for stealth mode, but starting from alpha 64.
				drawPulsingTint(10553866, 13388619, 64 + 96 * (1000 - poisonTimer) / 1000);
			} else {
				drawPulsingTint(34816, 26112, 92 + 96 * (1000 - poisonTimer) / 1000);
			}
		} else {
			this.actions.draw();
		}
		// A carried object is drawn at the creature's screen position after the creature.
		if (carriedObject != null && carriedObject.isCarried()) {
			carriedObject.draw(super.screenX, super.screenY);
		}
		// The shot line starts 36 pixels above the creature, moved 24 pixels sideways for sectors
		// 0 and 4 and 11 pixels up or down for sectors 2 and 6. It ends at the recorded target
		// converted to screen space and is drawn for one frame only.
		if (side == 1 && shotLine != null) {
			int offsetX = 0;
			int offsetY = -36;
			if (aimSector == 4) {
				offsetX = -24;
			} else if (aimSector == 0) {
				offsetX = 24;
			}
			if (aimSector == 2) {
				offsetY -= 11;
			} else if (aimSector == 6) {
				offsetY += 11;
			}
			int fromX = super.screenX + offsetX;
			int fromY = super.screenY + offsetY;
			int toX = shotLine[0] - GameEngine.toPixels(GameEngine.cameraX);
			int toY = shotLine[1] - GameEngine.toPixels(GameEngine.cameraY);
			GameEngine.drawLine(GameEngine.graphics, 2, fromX, fromY, toX, toY, 16769024, 0, 255);
			shotLine = null;
		}
		GameEngine.drawStatus(this);
	}
}
