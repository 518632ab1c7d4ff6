class GameObject {
	private static GameObject[] pool = new GameObject[200];
	private byte flags = 0;
	private static boolean hintActive;
	private int[] bounds;

	private int elapsed = 0;

	private byte borderSprite;
	private GameObject[] children = null;

	private GameObject firstChild;

	int frame;
	int posX;
	int posY;
	int screenX;

	int[] params;

	int animIndex = 0;
	int[] hotspot = null;
	boolean active3;

	/**
	 * Any value other than the four directions gives -1.
	 */
	private static int directionToIndex(int dir) {
		if (dir == 1024) return 0;
		if (dir == 4096) return 1;
		if (dir == 2048) return 2;
		else return dir == 8192 ? 3 : -1;
	}

	/**
	 * Indices 0–3, 4–7 and 8–11 follow the order of directionToIndex, matching the frame bases in
	 * setStage; 12 and 13 map only to 4096 and 8192.
	 */
	static int indexToDirection(int nIndex) {
		switch (nIndex) {
			case 0:
			case 4:
			case 8:
				return 1024;
			case 1:
			case 5:
			case 9:
			case 12:
				return 4096;
			case 2:
			case 6:
			case 10:
				return 2048;
			case 3:
			case 7:
			case 11:
			case 13:
				return 8192;
			default:
				return 0;
		}
	}

	final boolean checkCollision(Creature le) {
		if (le != null && !isInactive()) {
			if (params[0] != -1) {
				return false;
			} else {
				int[] box = computeBounds();
				int[] rect = box;
				// Turn the right/bottom edges into width/height, then keep a middle band of the height.
				box[2] = box[2] - rect[0];
				rect[3] -= rect[1];
				// box and rect are the same array. The band starts 3/8 down and is a quarter high:
				// a height of 80 gives an offset of 30 and a band of 20.
				rect[1] += rect[3] * 3 / 8;
				rect[3] /= 4;
				return GameEngine.hitTest(rect, null, le.hotspot, le);
			}
		} else {
			return false;
		}
	}

	private void updateChildren(int halt) {

		boolean repath = false;
		int count = params[15];

		for (int i = 0; i < count; ++i) {
			Soldier room;
			if ((room = (Soldier) children[i]).isEngaged()) {
				if (params[1] == 0) {
					setPhase(1);
				}

				repath = true;
			}

			// Children after the first done one are not checked or given the halt action.
			if (room.isDone()) {
				break;
			}

			switch (halt) {
				case 1:
					room.setAction(24);
					break;
				case 2:
					room.setAction(5);
					break;
				case 3:
					room.setTarget((GameObject) null);
			}
		}

		// When no child is engaged during phase 1, the group goes to phase 3 and drops its
		// children.
		if (!repath && params[1] == 1) {
			setPhase(3);
			params[15] = 0;
			params[14] = 0;
			children = null;
		}

	}

	final int getMode() {
		int mode = -1;
		if (params[2] == 1) {
			mode = 1;
		} else if (params[2] == 0) {
			mode = 0;
		}

		return mode;
	}

	private void setPhase(int nPhase) {
		// The early return keeps sound 24 from replaying while phase 1 is already set.
		if (nPhase == params[1]) return;
		switch (nPhase) {
			case 0:
			case 3:
				drawFrame(params[0], -1);
				break;
			case 1:
				drawFrame(params[8], -1);
				GameEngine.playSound(24);
				break;
			case 2:
				drawFrame(params[9], 1);
				break;
		}

		params[1] = nPhase;
	}

	private void setStep(int nStep) {
		switch (nStep) {
			case 0:
				drawFrame(2, -1);
				break;
			case 1:
				drawFrame(2, -1);
				break;
			case 2:
				drawFrame(6, 1);
				GameEngine.playSound(27);
				break;
			case 3:
				drawFrame(3, -1);
		}

		params[0] = nStep;
	}

	// The frame time is capped at 166 before scaling.
	private static int scaledSpeed(int base) {
		// Multiplication binds before the shift, so this is (time × base × 16) / 1000; with
		// frameTime 200 and base 3 it gives 166 × 3 × 16 / 1000 = 7.
		return ((GameEngine.frameTime >= 166 ? 166 : GameEngine.frameTime) * base << 4) / 1000;
	}

	private boolean testPath(GameObject lf, int[] nPattern) {
		int[] box = computeBounds();
		int[] rect = box;
		// Turn the right/bottom edges into width/height.
		box[2] = box[2] - rect[0];
		rect[3] -= rect[1];
		return GameEngine.hitTest(rect, null, nPattern, lf);
	}

	final void initTracking(int targetX, int targetY, int unused) {
		int[] heading = GameEngine.headingTo(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), targetX, targetY, true);
		// An existing params array is kept and overwritten, not resized.
		if (params == null) {
			params = new int[8];
		}

		params[1] = heading[0];
		params[2] = heading[1];
		params[3] = 0;
		int distance = GameEngine.distance(GameEngine.fromFixed(posX) - targetX, GameEngine.fromFixed(posY) - targetY);
		// Steps grow with distance and are never fewer than 10; a distance of 100 gives 15 steps,
		// so params[4] is toFixed(100) / 15 per step and params[5] is 15 × 256 = 3840.
		int steps = distance / 20 + 10;
		params[4] = GameEngine.toFixed(distance) / steps;
		params[5] = steps * Math.abs(-512) >> 1;
		params[6] = 750;
		params[7] = 2000;
		setAttribute(GameEngine.animations[28]);
		setStep(0);
		setFlag(512, true);
		setWidthRaw(1);
		int[] position;
		(position = new int[3])[0] = posX;
		position[1] = posY;
		position[2] = 0;
		firstChild = spawn(13, 0, position);
		firstChild.setAttribute(GameEngine.animations[28]);
		firstChild.drawFrame(10, -1);
		firstChild.activate();
		firstChild.setFlag(512, true);
		hotspot = new int[4];
		hotspot[0] = -18;
		hotspot[1] = -18;
		hotspot[2] = 37;
		hotspot[3] = 37;
	}

	final void appendPoint(int x, int y, int z) {
		int nValue = params[0];
		if (nValue < 0) {
			return;
		}

		// Point n takes entries 1 + 3n to 3 + 3n, so with a count of 2 the point goes to 7, 8 and
		// 9. A negative count makes this a no-op.
		int nIndex = 1 + nValue * 3;
		params[nIndex] = x;
		params[nIndex + 1] = y;
		params[nIndex + 2] = z;
		++params[0];
	}

	static GameObject spawnSprite(int nState, int x, int nAngle) {
		int[] info;
		// Without sprite info nothing is spawned or inserted.
		if ((info = GameEngine.getSpriteInfo(nState)) == null) {
			return null;
		} else {
			int[] position;
			(position = new int[3])[0] = GameEngine.toFixed(x);
			position[1] = GameEngine.toFixed(nAngle);
			position[2] = 0;
			GameObject obj = spawn(16, 0, position);
			obj.frame = 0;
			obj.setAttribute(GameEngine.animations[info[0]]);
			obj.drawFrame(info[1], -1);
			int[] data;
			(data = new int[9])[0] = -1;
			data[1] = 0;
			data[2] = -1;
			data[3] = 0;
			data[4] = 0;
			data[5] = 0;
			data[6] = nState;
			data[7] = 0;
			obj.allocData(data, 9);
			obj.setFlag(512, true);
			obj.activate();
			return obj;
		}
	}

	private void setStage(int stage) {
		switch (stage) {
			case 0:
				drawFrame(0 + directionToIndex(params[0]), -1);
				params[1] = 3000;
				break;
			case 1:
				switch (GameEngine.randomInt(0, 4)) {
					case 0:
						params[0] = 1024;
						break;
					case 1:
						params[0] = 4096;
						break;
					case 2:
						params[0] = 2048;
						break;
					case 3:
						params[0] = 8192;
						break;
					default:
						params[0] = 0;
				}

				drawFrame(4 + directionToIndex(params[0]), -1);
				params[1] = 4000;
				break;
			case 2:
				drawFrame(8 + directionToIndex(params[0]), -1);
				params[1] = 6000;
				break;
			case 3:
				byte offset = -1;
				switch (params[0]) {
					case 1024:
					case 4096:
						offset = 0;
						break;
					case 2048:
					case 8192:
						offset = 1;
				}

				drawFrame(12 + offset, -1);
				params[1] = 3000;
		}

		params[2] = stage;
	}

	public static GameObject create(int nType, int[] nParameters) {
		return spawn(nType, 0, nParameters);
	}

	/**
	 * nReserved is ignored.
	 */
	public static GameObject spawn(int nType, int nReserved, int[] nParameters) {
		GameObject obj;
		(obj = new GameObject()).init(nType, nParameters);
		insertIntoList(obj, 0);
		return obj;
	}

	public static GameObject spawnWithAnimation(int nX, int nY, Animation animation, int nFrame) {
		// A null animation returns before anything is spawned or inserted.
		if (animation == null) {
			return null;
		}
		int[] position = {GameEngine.toFixed(nX), GameEngine.toFixed(nY), 0};
		GameObject obj;
		(obj = spawn(5, 0, position)).setAttribute(animation);
		obj.drawFrame(nFrame, 1);
		obj.activate();
		obj.animIndex = 0;
		obj.setFlag(512, true);
		return obj;
	}

}
