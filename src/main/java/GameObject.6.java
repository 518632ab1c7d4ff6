/**
 * Object driven by a state machine in index. posX and posY are fixed-point and converted with
 * Game.toFixed and Game.toPixel. boundsA holds pixel offsets [0] and [1], width [2] and height
 * [3].
 */
class GameObject {

	private static GameObject[] pool = new GameObject[200];
	private static int poolCount = 0;

	int posX;
	int posY;
	private boolean active;
	int index;
	private long lastSpawnTime;
	int frame;
	TileAnimator actions;
	int[] params;
	private GameObject firstChild;
	private int floorY;
	int[] boundsA = null;
	private int[] attackBox = null;
	int[] bodyBox = null;
	int attackTimer = 0;
	private int energy = 0;
	private boolean hit = false;

	private boolean dirty;

	private int facing = 0;
	private long startTime = 0;
	private int delay = 0;
	private byte hops;
	private boolean chasing;
	private int frameIndex;

	private void updateMovement() {
		int i = 0;
		int j = 0;
		switch (index) {
		case 0:
			if (params[6] == 0)
				j = -1;
			else
				j = 1;
			index = 1;
			break;
		case 1:
			if (actions.isFinished()) {
				drawFrame(0, 1);
			}
			// Outside a 12-pixel band around the player's y, the object only closes vertically and
			// stays in state 1.
			if ((posY > ((GameObject) Game.player).posY + Game.toFixed(12)
					|| posY < ((GameObject) Game.player).posY - Game.toFixed(12))) {
				if (posY > ((GameObject) Game.player).posY + Game.toFixed(12)) {
					j = -1;
					i = 0;
				} else if (posY < ((GameObject) Game.player).posY - Game.toFixed(12)) {
					j = 1;
					i = 0;
				}
				if (Game.intersects(boundsA, this, Game.player.bodyBox, Game.player)) {
					if (posX > Game.player.posX && facing == 0) {
						boolean flag = false;
						// Facing is chosen once per contact, only while it is 0, and reset when
						// contact ends. This probe sits half a body width left of the player:
						// bodyBox[0]=2 and width 16 give x+2-8 = x-6. A tile 173 there flips the
						// choice.
						if (Game.isTileAt(Game.toPixel(Game.player.posX)
								+ Game.player.bodyBox[0] - Game.player.bodyBox[2]
								/ 2, Game.toPixel(((GameObject) Game.player).posY)
								+ Game.player.bodyBox[1],
								173))
							flag = true;
						if (flag)
							facing = 1;
						else
							facing = -1;
					} else if (posX < Game.player.posX
							&& facing == 0) {
						boolean flag1 = false;
						// The mirror probe uses bodyBox[0] + 3*width/2, e.g. 2+24 = x+26 for width
						// 16.
						if (Game.isTileAt(Game.toPixel(Game.player.posX)
								+ Game.player.bodyBox[0] + 3
								* Game.player.bodyBox[2] / 2, Game
								.toPixel(((GameObject) Game.player).posY)
								+ Game.player.bodyBox[1], 173))
							flag1 = true;
						if (flag1)
							facing = -1;
						else
							facing = 1;
					}
					if (facing < 0)
						Game.player.state = 111;
					else if (facing > 0)
						Game.player.state = 112;
				} else {
					facing = 0;
				}
				break;
			}
			// startTime marks when the 300 ms wait of case 2 begins.
			index = 2;
			if (Game.intersects(boundsA, this,
					Game.player.bodyBox, Game.player)) {
				if (posX > Game.player.posX && facing == 0) {
					boolean flag2 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX)
							+ Game.player.bodyBox[0] - Game.player.bodyBox[2]
							/ 2, Game.toPixel(((GameObject) Game.player).posY)
							+ Game.player.bodyBox[1],
							173))
						flag2 = true;
					if (flag2)
						facing = 1;
					else
						facing = -1;
				} else if (posX < Game.player.posX
						&& facing == 0) {
					boolean flag3 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX)
							+ Game.player.bodyBox[0] + 3
							* Game.player.bodyBox[2] / 2, Game
							.toPixel(((GameObject) Game.player).posY)
							+ Game.player.bodyBox[1], 173))
						flag3 = true;
					if (flag3)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0)
					Game.player.state = 111;
				else if (facing > 0)
					Game.player.state = 112;
			} else {
				facing = 0;
			}
			startTime = System.currentTimeMillis();
			break;
		case 2:
			delay = 0;
			// && binds tighter than ||. So the player's pixel y must lie 185 to 197 past
			// Game.floorY, unless useGrabZone is off, which admits any height.
			if (Game.toPixel(
					((GameObject) Game.player).posY) >= Game
					.toPixel(Game.floorY)
					+ 185
					&& Game.toPixel(
							((GameObject) Game.player).posY) <= Game.toPixel(Game.floorY)
							+ 185 + 12
					|| !Game.useGrabZone) {
				Game.player.state = 116;
				// For the first 300 ms a direction is picked only on contact. After that one is
				// always picked, leading away toward the side of the player the object stands on.
				if (System.currentTimeMillis()
						- startTime >= 300L) {
					j = 0;
					if (posX >= Game.player.posX
							+ Game.toFixed(Game.player.bodyBox[0])
							+ Game.toFixed(Game.player.bodyBox[2])) {
						index = 3;
						break;
					}
					if (posX <= (Game.player.posX + Game
							.toFixed(Game.player.bodyBox[0])
							- Game.toFixed(boundsA[2]) - Game
							.toFixed(boundsA[0]))) {
						index = 4;
						break;
					}
					if (posX >= Game.player.posX) {
						index = 3;
						break;
					}
					index = 4;
					break;
				}
				if (Game.intersects(boundsA, this,
						Game.player.bodyBox, Game.player))
				
					if (posX >= Game.player.posX)
						index = 3;
					else
						index = 4;
			} else {
				// Outside the zone the object matches the player's y.
				Game.player.state = 115;
				posY = ((GameObject) Game.player).posY;
				if (Game.intersects(boundsA, this,
						Game.player.bodyBox, Game.player))
					index = 1;
			}
			break;
		case 3:
			i = -1;
			// Speed ramps by 512 per frame and caps at 2048, so the fourth frame here is at full
			// speed. Case 2 zeroes delay on each pass.
			if (delay < 2048)
				delay += 512;
			else
				delay = 2048;
			if (Game.intersects(boundsA, this,
					Game.player.bodyBox, Game.player)) {
				drawFrame(3, 1);
				Game.player.setSpeed(-1);
				Game.player.state = 104;
				Game.player.rightTurn = true;
				Game.player.actions.startSequence(20,
						1);
				index = 5;
				Game.player.setPixelX(Game.toPixel(Game.player.posX) - 12);
				Game.playEffect(32);
			} else {
				// Returns to state 1 on a tile 173 24 pixels past its leading edge or beyond the
				// left limit.
				if (Game.isTileAt(Game.toPixel(posX)
						+ boundsA[0] - 24, Game.toPixel(
						posY)
						+ boundsA[1], 173)
						|| posX < Game.leftEdge)
					index = 1;
				if (actions.isFinished())
					drawFrame(8, 1);
			}
			break;

		case 4:
			i = 1;
			if (delay < 2048)
				delay += 512;
			else
				delay = 2048;
			if (Game.intersects(boundsA, this,
					Game.player.bodyBox, Game.player)) {
				drawFrame(4, 1);
				Game.player.setSpeed(1);
				Game.player.state = 104;
				Game.player.leftTurn = true;
				Game.player.actions.startSequence(19,
						1);
				index = 5;
				Game.player.setPixelX(Game.toPixel(Game.player.posX) + 12);
				Game.playEffect(32);
			} else {
				// 0x14000 is the same value as the 81920 used in updateAggressive.
				if (Game.isTileAt(Game.toPixel(posX)
						+ boundsA[0] + boundsA[2] + 24, Game
						.toPixel(posY) + boundsA[1],
						173)
						|| posX > Game.leftEdge + 0x14000 - Game.toFixed(boundsA[2]))
					index = 1;
				if (actions.isFinished())
					drawFrame(9, 1);
			}
			break;

		case 5:
			
			// Player state 116 sends the object back to state 1.
			if (Game.player.state == 116) {
				index = 1;
				break;
			}
			// Holds the object against the player's side. If both turn flags are set, the leftTurn
			// placement runs last and wins.
			if (Game.player.rightTurn) {
				i = -1;
				posX = Game.player.posX
						+ Game.toFixed(Game.player.bodyBox[2]);
				if (actions.isFinished())
					drawFrame(3, 1);
			}
			if (Game.player.leftTurn) {
				i = 1;
				posX = Game.player.posX
						- Game.toFixed(boundsA[2]);
				if (actions.isFinished())
					drawFrame(4, 1);
			}
			if (posY > ((GameObject) Game.player).posY + Game.toFixed(12))
				j = -1;
			else if (posY < ((GameObject) Game.player).posY - Game.toFixed(12))
				j = 1;
			else
				j = 0;
			break;

		case 6:
			drawFrame(0, -1);
			Game.player.setSpeed(0);
			Game.player.state = 0;
			Game.resetInput();
			index = 7;
			break;

		case 7:
			j = -1;
			i = 0;
			Game.released = true;
			if (Game.intersects(boundsA, this,
					Game.player.bodyBox, Game.player)) {
				if (posX > Game.player.posX && facing == 0) {
					boolean flag4 = false;
					// State 7 probes a full body width to either side, not half.
					if (Game.isTileAt(Game.toPixel(Game.player.posX)
							+ Game.player.bodyBox[0]
							- Game.player.bodyBox[2],
							Game.toPixel(((GameObject) Game.player).posY)
									+ Game.player.bodyBox[1],
							173))
						flag4 = true;
					if (flag4)
						facing = 1;
					else
						facing = -1;
				} else if (posX < Game.player.posX
						&& facing == 0) {
					boolean flag5 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX)
							+ Game.player.bodyBox[0]
							+ 2
							* Game.player.bodyBox[2],
							Game.toPixel(((GameObject) Game.player).posY)
									+ Game.player.bodyBox[1],
							173))
						flag5 = true;
					if (flag5)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0)
					Game.player.state = 111;
				else if (facing > 0)
					Game.player.state = 112;
			} else {
				facing = 0;
			}
			// Removed through freeze then unlink once posY is below Game.floorY.
			if (posY < Game.floorY) {
				freeze();
				unlink();
			}
			break;
		
		case 20:
			Game.player.state = 0;
			Game.resetInput();
			j = 0;
			// Removal band runs from Game.floorY to 57344 plus the object's height in fixed units
			// past it.
			if (posY < Game.floorY || posY > Game.floorY
					+ 57344 + Game.toFixed(boundsA[3])) {
				freeze();
				unlink();
			}
			break;

		default:
			break;
		}
		// While attackTimer is zero or negative the state can still change but nothing moves.
		if (attackTimer > 0)
			move(i, j, delay, 4096);
	}

	/**
	 * Variant that dashes at the player and can trap it. Steps use a fixed 2048 with no ramp.
	 */
	private void updateAggressive() {
		int i = 0;
		int j = 0;
		switch (index) {
		case 0:
			if (params[6] == 0) {
				j = -1;
			} else {
				j = 1;
			}
			index = 1;
			break;
		case 1:
			if (actions.isFinished()) {
				drawFrame(0, 1);
			}
			if (posY > ((GameObject) Game.player).posY + Game.toFixed(12) || posY < ((GameObject) Game.player).posY - Game.toFixed(12)) {
				if (posY > ((GameObject) Game.player).posY + Game.toFixed(12)) {
					j = -1;
					i = 0;
				} else if (posY < ((GameObject) Game.player).posY - Game.toFixed(12)) {
					j = 1;
					i = 0;
				}
				if (Game.intersects(boundsA, this, Game.player.bodyBox, Game.player)) {
					if (posX > Game.player.posX && facing == 0) {
						boolean flag = false;
						if (Game.isTileAt(Game.toPixel(Game.player.posX) + Game.player.bodyBox[0]
								- Game.player.bodyBox[2] / 2, Game.toPixel(((GameObject) Game.player).posY)
								+ Game.player.bodyBox[1], 173))
							flag = true;
						if (flag)
							facing = 1;
						else
							facing = -1;
					} else if (posX < Game.player.posX && facing == 0) {
						boolean flag1 = false;
						if (Game.isTileAt(Game.toPixel(Game.player.posX) + Game.player.bodyBox[0] + 3
								* Game.player.bodyBox[2] / 2, Game.toPixel(((GameObject) Game.player).posY)
								+ Game.player.bodyBox[1], 173))
							flag1 = true;
						if (flag1)
							facing = -1;
						else
							facing = 1;
					}
					if (facing < 0)
						Game.player.state = 111;
					else if (facing > 0)
						Game.player.state = 112;
				} else {
					facing = 0;
				}
				break;
			}
			index = 2;
			if (Game.intersects(boundsA, this, Game.player.bodyBox, Game.player)) {
				if (posX > Game.player.posX && facing == 0) {
					boolean flag2 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX) + Game.player.bodyBox[0]
							- Game.player.bodyBox[2] / 2, Game.toPixel(((GameObject) Game.player).posY)
							+ Game.player.bodyBox[1], 173))
						flag2 = true;
					if (flag2)
						facing = 1;
					else
						facing = -1;
				} else if (posX < Game.player.posX && facing == 0) {
					boolean flag3 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX) + Game.player.bodyBox[0] + 3
							* Game.player.bodyBox[2] / 2, Game.toPixel(((GameObject) Game.player).posY)
							+ Game.player.bodyBox[1], 173))
						flag3 = true;
					if (flag3)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0) {
					Game.player.state = 111;
					break;
				}
				if (facing > 0)
					Game.player.state = 112;
			} else {
				facing = 0;
			}
			break;
		case 2:

			j = 0;
			// frameIndex holds the dash start x. Cases 3 and 4 stop half a bounds width from it.
			frameIndex = posX;
			if (posX >= Game.player.posX
					+ Game.toFixed(Game.player.bodyBox[0])
					+ Game.toFixed(Game.player.bodyBox[2])) {
				index = 3;
			} else if ((posX > (Game.player.posX + Game
					.toFixed(Game.player.bodyBox[0])
					- Game.toFixed(boundsA[2]) - Game
					.toFixed(boundsA[0])))
					&& posX >= Game.player.posX) {
				index = 3;
			} else {
				index = 4;
			}
			// hops is raised here before either dash state tests it.
			hops++;
			break;
		case 3:
			i = -1;
			if (Game.intersects(attackBox, this, Game.player.bodyBox, Game.player)) {
				index = 8;
				// Keeps the player flush to the object. Moving right from the left puts it one
				// body width left of posX; moving left from the right puts it one bounds width
				// right.
				if (Game.player.dirX > 0 && Game.player.posX < posX)
					Game.player.posX = posX - Game.toFixed(Game.player.bodyBox[2]);
				if (Game.player.dirX < 0 && Game.player.posX >= posX)
					Game.player.posX = posX + Game.toFixed(boundsA[2]);
				Game.playEffect(32);
			} else {
				if (!Game.isTileAt(Game.toPixel(posX) + boundsA[0] - 24,
						Game.toPixel(posY) + boundsA[1], 173)
						&& posX >= Game.leftEdge && posX >= frameIndex - Game.toFixed(boundsA[2] >> 1)) {
					break;
				} else {
					if (hops < 1)
						index = 1;
					else
						index = 6;
				}
			}
			break;
		case 4:
			i = 1;
			if (Game.intersects(attackBox, this, Game.player.bodyBox, Game.player)) {
				index = 8;
				if (Game.player.dirX > 0 && Game.player.posX < posX)
					Game.player.posX = posX - Game.toFixed(Game.player.bodyBox[2]);
				if (Game.player.dirX < 0 && Game.player.posX >= posX)
					Game.player.posX = posX + Game.toFixed(boundsA[2]);
				Game.playEffect(32);
			} else {
				if (!Game.isTileAt(Game.toPixel(posX) + boundsA[0] + boundsA[2]
						+ 24, Game.toPixel(posY) + boundsA[1], 173)
						&& posX <= Game.leftEdge + 81920 - Game.toFixed(boundsA[2])
						&& posX <= frameIndex + Game.toFixed(boundsA[2] >> 1)) {
					break;
				} else {
					if (hops < 1)
						index = 1;
					else
						index = 6;
				}
			}
			break;
			
		case 6:
			drawFrame(0, -1);
			Game.player.setSpeed(0);
			Game.player.state = 0;
			Game.resetInput();
			index = 7;
			break;

		case 7:
			j = -1;
			i = 0;
			Game.released = true;
			if (Game.intersects(boundsA, this, Game.player.bodyBox, Game.player)) {
				if(chasing){
					if(Game.player.dirX > 0 && Game.player.posX < posX)
						Game.player.posX = posX - Game.toFixed(Game.player.bodyBox[2]);
					if(Game.player.dirX < 0 && Game.player.posX >= posX)
						Game.player.posX = posX + Game.toFixed(boundsA[2]);
				} else {
				if (posX > Game.player.posX && facing == 0) {
					boolean flag4 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX) + Game.player.bodyBox[0]
							- Game.player.bodyBox[2], Game.toPixel(((GameObject) Game.player).posY)
							+ Game.player.bodyBox[1], 173))
						flag4 = true;
					if (flag4)
						facing = 1;
					else
						facing = -1;
				} else if (posX < Game.player.posX && facing == 0) {
					boolean flag5 = false;
					if (Game.isTileAt(Game.toPixel(Game.player.posX) + Game.player.bodyBox[0] + 2
							* Game.player.bodyBox[2], Game.toPixel(((GameObject) Game.player).posY)
							+ Game.player.bodyBox[1], 173))
						flag5 = true;
					if (flag5)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0)
					Game.player.state = 111;
				else if (facing > 0)
					Game.player.state = 112;
				}
			} else {
				facing = 0;
			}
			if (posY < Game.floorY) {
				freeze();
				unlink();
			}
			break;
			
		case 8:
			if (posY > ((GameObject) Game.player).posY + Game.toFixed(12)) {
				j = -1;
				if (Game.player.dirX > 0 && Game.player.posX < posX)
					Game.player.posX = posX - Game.toFixed(Game.player.bodyBox[2]);
				if (Game.player.dirX < 0 && Game.player.posX >= posX)
					Game.player.posX = posX + Game.toFixed(boundsA[2]);
			} else if (posY < ((GameObject) Game.player).posY - Game.toFixed(12)) {
				j = 1;
				if (Game.player.dirX > 0 && Game.player.posX < posX)
					Game.player.posX = posX - Game.toFixed(Game.player.bodyBox[2]);
				if (Game.player.dirX < 0 && Game.player.posX >= posX)
					Game.player.posX = posX + Game.toFixed(boundsA[2]);
			} else {
				j = 0;
				// Sequence 15 plays when the object is right of the player, 14 otherwise.
				if(posX > Game.player.posX)
					actions.startSequence(15, 1);
				else
					actions.startSequence(14, 1);
				index = 9;
			}
			break;
		case 9:
			if (Game.player.dirX > 0 && Game.player.posX < posX)
				Game.player.posX = posX - Game.toFixed(Game.player.bodyBox[2]);
			if (Game.player.dirX < 0 && Game.player.posX >= posX)
				Game.player.posX = posX + Game.toFixed(boundsA[2]);
			if(actions.isFinished()){
				// The player is trapped only if attackBox still overlaps when the sequence ends.
				// chasing then makes state 7 hold the player flush instead of choosing a facing.
				if(Game.intersects(attackBox, this, Game.player.bodyBox, Game.player)){
					Game.player.countdown = 1000;
					Game.player.trapped = true;
					chasing = true;
				}
				index = 6;
			}
				break;
	
		case 20:
			j = 0;
			if (actions.isFinished()) {
				freeze();
				unlink();
			}
			break;
		default:
			break;
		}
		if (attackTimer > 0)
			move(i, j, 2048, 4096);
	}

	// Steps by the given directions; if any corner of boundsA lands on a solid tile,
	// the horizontal step is undone.
	private void move(int i, int j, int delay, int l) {
		int l1 = 0x1000;
		int i2 = Game.toPixel(posX);
		// Step length scales with frame time. With frameTime 50 and delay 2048, 50*2048*12/1000 =
		// 1228 fixed units across. The vertical rate is always 0x1000, giving 2457 for the same
		// frame.
		int j2 = Game.frameTime * delay * 12 / 1000;
		int k2 = Game.frameTime * l1 * 12 / 1000;
		int l2 = Game.frameTime * Game.scrollSpeed * 12 / 1000;
		// In state 20 the object does not drift with the scroll; only its own step applies.
		if (index == 20 || attackTimer <= 0)
			l2 = 0;
		setSize(posX + j2 * i, posY + l2
				+ k2 * j);
		if (index == 5)
			Game.player.state = 104;
		if (!Game.noClip) {
			// Probes the origin, plus both side edges of boundsA at its top offset row and at the
			// origin row. All five must be clear for the step to stand.
			if (!Game.isSolid(
					Game.toPixel(posX),
					Game.toPixel(posY))
					&& !Game.isSolid(
							Game.toPixel(posX)
									+ boundsA[0], Game
									.toPixel(posY)
									+ boundsA[1])
					&& !Game.isSolid(
							Game.toPixel(posX)
									+ boundsA[0]
									+ boundsA[2],
									Game.toPixel(posY)
											+ boundsA[1])
					&& !Game.isSolid(
							Game.toPixel(posX)
									+ boundsA[0],
									Game.toPixel(posY))
					&& !Game.isSolid(
							Game.toPixel(posX)
									+ boundsA[0]
									+ boundsA[2],
									Game.toPixel(posY)))
				return;
			if (index == 5) {
				Game.player.state = 105;
				// The hit latch loads energy only on the first blocked step while in state 5.
				if (!hit) {
					energy = 1000;
					hit = true;
				}
			}
			// Reached only when a probe is solid. It restores the pixel column held before the
			// step and keeps the new y, so a blocked object still moves vertically.
			setPosition(i2,
					Game.toPixel(posY));
		}
	}

}
