class GameObject
{
	private static final int MAX_POOL_SIZE = 200;

	private static GameObject[] pool = new GameObject[MAX_POOL_SIZE];
	private static int poolCount = 0;

	boolean active2 = false;
	private boolean active;
	boolean marked;
	private boolean alive;
	private boolean blocked;
	private boolean canSpawn;
	private boolean dirty;
	private boolean enabled;
	private boolean hit = false;

	static byte defaultKind;
	private byte alignX;
	private byte alignY;
	private byte anchor;
	private byte borderStyle;
	private byte flags = 0;

	int attackTimer = 0;
	private int behavior;  // behavior type
	private int cooldown;
	private int elapsed = 0;
	private int energy = 0;
	private int floorY;
	private int lives;

	private static boolean hintActive;

	private long lastSpawnTime; // timestamp for timed spawn

	private int[] attackBox = null;  // trigger area
	
	int animIndex;
	int attackTimer2 = 0;

	private int frame; // 104 marks a finished object
	int index;
	int posX; // X position
	int posY; // Y position
	int type;

	private int[] bodyBox; // body collision box
	int[] boundsA = null; // collision bounds
	int[] params; // behavior params
	int[] anchorOffsets = null;
	int[] hitBox = null;

	TileAnimator actions; // sprite animator

	/**
	 * Runs one tick of this object's behavior. It returns early when flag 4 is set, when frame is
	 * 104 (finished), when active3() is true, or when the object is out of view.
	 */
	private void updateBehavior() {
		if (hasFlag(4)) return;
		if (frame == 104) return;
		if (active3()) return;

		// Behaviors 9, 11 and 13 skip the on-screen test and only need posY within
		// scrollY..scrollY+172032, so they keep updating slightly outside the visible area.
		if (behavior == 9 || behavior == 11 || behavior == 13) {
			if (posY < Game.scrollY || posY > Game.scrollY + 172032) return;
		} else if (!isOnScreen()) {
			return;
		}

		// While the player is in state 14, only behavior 7 keeps running.
		if (Game.player.state == 14 && behavior != 7) return;

		getSpeed();
		// Flag 2 is set on contact at the end of this method, so the object freezes only once its
		// hit animation has played out.
		if (hasFlag(2) && actions.isFinished()) {
			freeze();
		}

		int direction = 0;
		int absSpeed = Game.toFixed(params[1]);
		// Example: absSpeed 2048 and frameTime 40 give 2048*40*12/1000 = 983; integer division
		// truncates.
		int scaledSpeed = (absSpeed * Game.frameTime * 12 / 1000);

		int[] data = new int[3];

		switch (behavior) {
			case 0:
				// Two states: 0 waits for the player to enter attackBox, and 1 moves every tick in
				// the direction of params[2]'s sign.
				switch (alignY) {
					case 0:
						if (actions.isFinished()) {
							drawFrame(params[8], -1);
						}
						if (Game.intersects(attackBox, this, Game.player.hitBox, Game.player)) {
							alignY = 1;
							if (params[2] < 0) {
								drawFrame(43, -1);
							} else {
								drawFrame(44, -1);
							}
						}
						break;
					case 1:
						if (params[2] < 0) {
							// Example: frameTime 40 gives 12*40960/1000 = 491, which is doubled
							// before being added to posX.
							int dist = (12 * (Game.frameTime << 10)) / 1000;
							setSize(posX - (dist << 1), posY);
						} else {
							int dist = (12 * (Game.frameTime << 10)) / 1000;
							setSize(posX + (dist << 1), posY);
						}
						break;
				}
				break;
			case 1:
				{
					int dist = (12 * (Game.frameTime << 10)) / 1000;
					setSize(posX, posY + dist);
					if (actions.isFinished()) {
						drawFrame(params[8], -1);
					}
					break;
				}
			case 2: // timed spawner
				if (actions.isFinished()) {
					// canSpawn starts false, so the first finished animation only arms it; the
					// spawn happens on a later finished tick. lastSpawnTime then restarts the
					// params[3] millisecond wait.
					if (canSpawn) {
						lastSpawnTime = System.currentTimeMillis();
						data[0] = Game.toFixed(Game.fromFixed(posX));
						data[1] = Game.toFixed(Game.fromFixed(posY)) - 10240;
						data[2] = Game.toFixed(Game.fromFixed(posY));
						GameObject spawn = spawn(25, 0, data);
						spawn.setAttribute(Game.sheets[28]);
						spawn.drawFrame(2, -1);
						spawn.allocData(params, 9);
						spawn.floorY = 0;
						spawn.cooldown = data[1];
						canSpawn = false;
					}
					long elapsedMs = System.currentTimeMillis() - lastSpawnTime;
					if (elapsedMs >= params[3]) {
						drawFrame(params[8], 1);
						canSpawn = true;
					} else if (params[2] == -1) {
						drawFrame(1, 1);
					} else if (params[2] == 1) {
						drawFrame(3, 1);
					}
				}
				break;
			case 3:
			case 4:
			case 8: // spawns its linked object once
				// enabled is set right after spawning, so the linked object is created once per
				// object.
				if (!enabled) {
					data[0] = Game.toFixed(Game.fromFixed(posX));
					// Behavior 4, or a nonzero params[6], spawns at this object's own Y; otherwise
					// the spawn is 336 units lower.
					if (behavior == 4 || params[6] != 0) {
						data[1] = Game.toFixed(Game.fromFixed(posY));
					} else {
						data[1] = Game.toFixed(336 + Game.fromFixed(posY));
					}
					data[2] = 0;
					GameObject obj = spawn(23, 0, data);
					obj.setAttribute(Game.sheets[40]);
					obj.drawFrame(0, 1);
					// boundsA and attackBox must be non-null with four entries here.
					obj.setBoundsA(boundsA[0], boundsA[1], boundsA[2], boundsA[3]);
					obj.setBoundsC(attackBox[0], attackBox[1], attackBox[2], attackBox[3]);
					obj.allocData(params, 9);
					obj.attackTimer = attackTimer;
					obj.executeOpcode();
					enabled = true;
					if (behavior == 4) {
						// This replaces any object previously stored in Game.linkedObject.
						Game.linkedObject = obj;
					}
				}
				break;
			case 5:
				{
					// Example: frameTime 40 gives 12*20480*3/1000 = 737.
					int dist = (12 * (Game.frameTime << 9) * 3) / 1000;
					setSize(posX, posY + dist);
					// Unlike case 2, nothing latches this spawn; every finished animation spawns
					// another object.
					if (actions.isFinished()) {
						drawFrame(params[8], 1);
						data[0] = Game.toFixed(Game.fromFixed(posX));
						data[1] = Game.toFixed(Game.fromFixed(posY)) - 10240;
						data[2] = -Game.fromFixed(posY);
						GameObject obj = spawn(25, 0, data);
						obj.attackTimer2 = 1;
						obj.setAttribute(Game.sheets[16]);
						obj.drawFrame(71, 1);
						obj.allocData(params, 9);
						obj.floorY = 2;
					}
					break;
				}
			case 7:
				if (posY >= ((Game.scrollY + 57344) >> 1)) {
					setSize(posX - (Game.toFixed(params[1]) * params[2]), posY);
				}
				if (Game.intersects(attackBox, this, Game.player.hitBox, Game.player)) {
					// alive is never cleared here, so once the player touches attackBox the grab
					// sequence runs to the end.
					alive = true;
				}
				if (alive) {
					// alignX steps: 0 starts the grab, 3 waits and then sets player state 114, 4
					// holds the player until release, and 7 marks the object finished.
					switch (alignX) {
						case 0:
							if (params[2] < 0) {
								actions.startSequence(158, 1);
								Game.player.facingLeft = true;
							} else if (params[2] > 0) {
								actions.startSequence(157, 1);
								Game.player.facingLeft = false;
							}
							setSize(posX - (4096 * params[2]), posY);
							alignX = 3;
							break;
						case 3:
							if (actions.isFinished()) {
								Game.player.state = 114;
								alignX = 4;
							}
							break;
						// The state-14 release and the finished-animation branch can both run in
						// the same tick.
						case 4:
							if (Game.player.state == 14) {
								if (params[2] < 0) {
									actions.startSequence(13, 1);
									setSize(posX - 8192, posY + 8192);
								} else if (params[2] > 0) {
									actions.startSequence(12, 1);
									setSize(posX + 8192, posY + 8192);
								}
								alignX = 7;
								Game.triggerEvent(27);
							}
							if (actions.isFinished()) {
								// While health is under 60 and state is not 0, each finished
								// animation re-anchors the object to the player's hitBox side edge
								// at half its height.
								if (Game.player.health < 60 && Game.player.state != 0) {
									if (Game.player.isInputHeld()) {
										if (params[2] < 0) {
											actions.startSequence(153, 1);
											setSize(Game.player.posX + Game.toFixed(Game.player.hitBox[0]), ((GameObject) Game.player).posY - Game.toFixed(Game.player.hitBox[3] >> 1));
										} else if (params[2] > 0) {
											actions.startSequence(154, 1);
											setSize(
												Game.player.posX + Game.toFixed(Game.player.hitBox[0] + Game.player.hitBox[2]),
												((GameObject) Game.player).posY - Game.toFixed(Game.player.hitBox[3] >> 1)
											);
										}
									} else if (params[2] < 0) {
										actions.startSequence(151, 1);
										setSize(Game.player.posX + Game.toFixed(Game.player.hitBox[0]), ((GameObject) Game.player).posY - Game.toFixed(Game.player.hitBox[3] >> 1));
									} else if (params[2] > 0) {
										actions.startSequence(152, 1);
										setSize(
											Game.player.posX + Game.toFixed(Game.player.hitBox[0] + Game.player.hitBox[2]),
											((GameObject) Game.player).posY - Game.toFixed(Game.player.hitBox[3] >> 1)
										);
									}
								} else {
									if (params[2] < 0) {
										actions.startSequence(155, 1);
										setSize(posX - 1280, posY);
									} else if (params[2] > 0) {
										actions.startSequence(156, 1);
										setSize(posX + 1280, posY);
									}
									alignX = 7;
									// counters[3] is also incremented by the contact handling
									// below for behaviors 0, 1 and 2.
									Game.counters[3]++;
									Game.triggerEvent(21);
								}
							}
							break;
						case 7:
							// Frame 104 makes every later call return at the top.
							frame = 104;
							break;
					}
				}
				break;
			case 9:
				{
					int vertical = 0;
					int dist = Game.toFixed(params[1]);
					int baseJump = (Game.frameTime * Game.scrollSpeed * 12) / 1000;
					int jumpStep = (Game.frameTime * dist * 12) / 1000;
					// vertical 0 moves the object only with the scroll (baseJump); -1 and 1 add
					// jumpStep against or with it.
					switch (alignX) {
						case 0:
							if (params[6] == 0) {
								vertical = -1;
								posY = Game.scrollY + Game.toFixed(336);
							} else {
								vertical = 1;
							}
							alignX = 1;
							break;
						case 1:
							if (params[6] == 0) {
								vertical = -1;
							} else {
								vertical = 1;
							}
							if (Game.intersects(attackBox, this, Game.player.hitBox, Game.player)) {
								vertical = 0;
								// flags counts overlapping ticks and is not reset when contact
								// breaks, so 8 ticks in total trigger the release.
								flags++;
								if (flags >= 8) {
									flags = 0;
									alignX = 2;
									if (params[2] < 0) {
										Game.player.facingLeft = true;
									} else if (params[2] > 0) {
										Game.player.facingLeft = false;
									}
									actions.startSequence(18, 1);
								}
							}
							break;
						case 2:
							if (actions.isFinished()) {
								data[0] = Game.toFixed(Game.fromFixed(posX));
								data[1] = Game.toFixed(Game.fromFixed(posY));
								data[2] = Game.toFixed(Game.fromFixed(posY));
								GameObject obj = spawn(25, 0, data);
								obj.setAttribute(Game.sheets[40]);
								obj.actions.startSequence(21, 1);
								obj.setBoundsA(boundsA[0], boundsA[1], boundsA[2], boundsA[3]);
								obj.allocData(params, 9);
								obj.floorY = 1;
								obj.lives = 0;
								obj.borderStyle = 0;
								actions.startSequence(17, 1);
								alignX = 8;
							}
							break;
						case 8:
							vertical = 1;
							if (posY < Game.scrollY || posY > Game.scrollY + 0xE000) {
								freeze();
							}
							break;
					}
					setSize(posX, posY + baseJump + (vertical * jumpStep));
					break;
				}
			case 11:
				{
					setWidthRaw(Game.fromFixed(posY));
					int vertical = 0;
					int dist = Game.toFixed(params[1]);
					int baseMove = (Game.frameTime * Game.scrollSpeed * 12) / 1000;
					int moveStep = (Game.frameTime * dist * 12) / 1000;
					int[] bounds = computeBounds();
					bodyBox = computeBoundsNoAlign();
					// Turns the second corner into width and height, the form passed to
					// Game.intersects below.
					bodyBox[2] = Math.abs(bodyBox[2] - bodyBox[0]);
					bodyBox[3] = Math.abs(bodyBox[3] - bodyBox[1]);
					if (actions.isFinished()) {
						drawFrame(params[8], -1);
					}
					// anchor steps: 0 shows the hint and then places the object 336 units below
					// scrollY; 1 rises to scroll+192; 2 rises to scroll+134; 3 sinks back to 192
					// and returns to 1; 4 falls away and freezes.
					switch (anchor) {
						case 0:
							showHint(72);
							scrollHint();
							if (Game.player.hintAnimator.isFinished()) {
								hideHint();
								posY = Game.scrollY + Game.toFixed(336);
								anchor = 1;
							}
							break;
						case 1:
							if (bounds[1] > Game.fromFixed(Game.scrollY) + 224 - 32) {
								vertical = -1;
							} else {
								vertical = 0;
							}
							if (Game.player.exploding) {
								showHint(72);
								scrollHint();
								if (Game.player.hintAnimator.isFinished()) {
									hideHint();
									anchor = 2;
									Game.player.exploding = false;
								}
							}
							if (Game.player.dead) {
								anchor = 4;
								Game.player.dead = false;
							}
							break;
						case 2:
							if (bounds[1] <= Game.fromFixed(Game.scrollY) + 134) {
								vertical = 1;
								anchor = 3;
							} else {
								vertical = -1;
							}
							break;
						case 3:
							if (bounds[1] >= Game.fromFixed(Game.scrollY) + 224 - 32) {
								vertical = 0;
								anchor = 1;
							} else {
								vertical = 1;
							}
							break;
						case 4:
							vertical = 1;
							if (posY < Game.scrollY || posY > Game.scrollY + 0xE000) {
								freeze();
							}
							break;
					}
					// Movement happens only while the player's attackTimer is positive.
					if (((GameObject) Game.player).attackTimer > 0) {
						setSize(posX, posY + baseMove + (vertical * moveStep));
					}
					// pendingDrop is cleared every tick, so it reflects contact in this tick only;
					// anchor 0 and player state 14 never set it.
					Game.player.pendingDrop = false;
					if (Game.intersects(bodyBox, this, Game.player.hitBox, Game.player) && anchor != 0 && Game.player.state != 14) {
						Game.player.pendingDrop = true;
						Game.player.countdown = 1000;
						Game.player.trapped = true;
					}
					break;
				}
			case 12:
				if (actions.isFinished()) {
					drawFrame(params[8], 1);
				}
				// boundsA is tested first, so when both areas overlap the player, the object
				// stops.
				if (Game.intersects(boundsA, this, Game.player.hitBox, Game.player)) {
					active = false;
				} else if (Game.intersects(attackBox, this, Game.player.hitBox, Game.player)) {
					active = true;
				}
				// When inactive, direction stays 0 and setSize keeps the current X.
				if (active) {
					direction = params[2];
				}
				setSize(posX + (scaledSpeed * direction), posY);
				break;
			case 13:
				if (actions.isFinished()) {
					drawFrame(params[8], 1);
				}
				if (Game.intersects(boundsA, this, Game.player.hitBox, Game.player)) {
					active = false;
				} else if (Game.intersects(attackBox, this, Game.player.hitBox, Game.player)) {
					active = true;
				}
				if (active) {
					direction = params[2];
				}
				setSize(posX + (scaledSpeed * direction), posY);
				break;
		}

		// Behaviors 7, 9 and 11 handle contact in their own cases; setting frame to 104 below
		// makes this block fire once.
		if (Game.intersects(boundsA, this, Game.player.hitBox, Game.player) && frame != 104 && behavior != 7 && behavior != 9 && behavior != 11) {
			if (behavior == 1) {
				Game.triggerEvent(27);
				Game.spawnEffect(Game.fromFixed(posX), Game.fromFixed(posY), 28, 4);
				Game.player.countdown = 1000;
				Game.player.trapped = true;
			}
			if (behavior == 0 || behavior == 1 || behavior == 2) {
				if (behavior == 0 || behavior == 2) {
					Game.triggerEvent(21);
				}
				if (Game.player.dirX == -1) {
					if (behavior == 1) {
						actions.startSequence(89, 1);
					} else {
						actions.startSequence(13, 1);
					}
				} else if (Game.player.dirX == 1) {
					if (behavior == 1) {
						actions.startSequence(88, 1);
					} else {
						actions.startSequence(12, 1);
					}
				} else if (Game.player.dirY == 1) {
					if (behavior == 1) {
						actions.startSequence(146, 1);
					} else {
						actions.startSequence(70, 1);
					}
				} else if (behavior == 1) {
					actions.startSequence(146, 1);
				} else {
					actions.startSequence(70, 1);
				}
				Game.counters[3]++;
			} else if (behavior == 5) {
				Game.triggerEvent(26);
				actions.startSequence(69, 1);
				Game.player.countdown = 1000;
				Game.player.trapped = true;
			} else if (behavior == 12) {
				Game.triggerEvent(26);
				actions.startSequence(73, 1);
				Game.player.countdown = 1000;
				Game.player.trapped = true;
			} else if (behavior == 13) {
				actions.startSequence(22, 1);
				Game.spawnEffect(Game.fromFixed(posX), Game.fromFixed(posY), 28, 7);
				Game.player.countdown = 1000;
				Game.player.trapped = true;
				Game.player.takeDamage(60);
			}
			frame = 104;
			if (!hasFlag(2)) {
				setFlag(2, true);
			}
		}
	}

	private static void showHint(int actionId) {
		// The animator is created only while null, so repeated calls do not restart sequence 72.
		if (Game.player.hintAnimator == null) {
			Game.player.hintAnimator = new TileAnimator();
			Game.player.hintAnimator.setSheet(Game.sheets[27]);
			Game.player.hintAnimator.setSequence(72, 1, true);
		}
		hintActive = true;
	}

	private static void hideHint() {
		hintActive = false;
		// Dropping the animator makes the next showHint start sequence 72 from the beginning.
		Game.player.hintAnimator = null;
	}

	static void drawHint() {
		if (!hintActive || Game.player.hintAnimator == null) {
			return;
		}
		Game.player.hintAnimator.posX = 160;
		Game.player.hintAnimator.posY = 192;
		Game.player.hintAnimator.draw();
	}

	private static void scrollHint() {
		if (!hintActive || Game.player.hintAnimator == null) {
			return;
		}
		Game.player.hintAnimator.advance(Game.frameTime);
	}

	final void halt() {
		freeze();
		unlink();
	}
}
