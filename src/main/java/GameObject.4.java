import javax.microedition.lcdui.Graphics;

class GameObject
{
	/**
	 * The head of the actor list, linked through next2. It is held in a one-element array.
	 */
	static GameObject[] firstActor = new GameObject[1];
	private static GameObject[] pool = new GameObject[200];
	private static int poolCount = 0;

	private int[] attributes;
	private static SpriteSheet update;
	private TileAnimator dialog;
	private int baseWidth;
	private int behavior;
	private long lastSpawnTime;
	private boolean alive;
	private boolean active;
	private int cooldown;
	private boolean enabled;
	private byte alignX;
	private byte alignY;
	private byte anchor;
	private int[] bounds;
	private boolean blocked;
	private boolean dirty;
	private long lastTime;
	private int floorY;

	static byte defaultKind;
	int index;
	private int energy = 0;
	private boolean hit = false;
	private int delay = 0;
	private int frameIndex;
	GameObject next2;

	int type;
	int posX;
	int posY;
	private int layer;
	int screenX;
	int screenY;
	int index2;
	int[] params;
	int animIndex = 0;
	TileAnimator actions;
	int attackTimer = 0;
	int[] boundsA = (int[])null;
	int[] bodyBox = (int[])null;
	private int[] attackBox = (int[])null;

	boolean active3;

	final void drawBackdrop()
	{
		drawHealthBar(16777215, 11184810, 63);
	}

	final void drawHealthBar(int k, int l, int i1)
	{
		GameEngine.beginEffect(8, false);
		GameEngine.effectParams[8][1] = -128;
		GameEngine.effectParams[8][2] = 255;
		int j1 = 0;
		// The blend amount steps 0, 10, ..., 90 and wraps every 10 frames, which makes the tint
		// pulse.
		j1 |= GameEngine.blendColor(k, l, GameEngine.frameCount % 10 * 10);
		GameEngine.effectParams[8][3] = j1;
		actions.draw();
		GameEngine.endEffect(8, false);
		// This is a second pass with extraIndex set. It is reset to -1 afterwards so later draws
		// of the same animator are not affected.
		actions.extraIndex = i1;
		actions.draw();
		actions.extraIndex = -1;
	}

	final void updateScreenPos()
	{
		screenX = GameEngine.toPixels(posX) - GameEngine.cameraX;
		screenY = GameEngine.toPixels(posY) - GameEngine.cameraY;
	}

	// packs layer, y and x pixel coordinates into one key
	private long packState()
	{
		// Each coordinate gets a 20-bit field, so keys stay distinct only while x and y are
		// between 0 and 1048575 pixels. A negative x borrows from the y field. Example: layer 1, y
		// 2, x 3 gives 2^40 + 2*2^20 + 3 = 1099513724931.
		long l1 = ((long)GameEngine.toPixels(layer) << 40) + ((long)GameEngine.toPixels(posY) << 20) + GameEngine.toPixels(posX);
		return l1;
	}

	final void chooseRandomStep(int ai[], int i1)
	{
		// The -1 result still counts as an action, so a failed roll also blocks a new pick for
		// 3000. i1 is the chance out of 100 of picking from ai, and ai must not be empty then.
		if(hasAction())
			return;
		int j1 = -1;
		if(GameEngine.randomInt(0, 100) < i1)
		{
			int k1 = GameEngine.randomInt(0, ai.length);
			j1 = ai[k1];
		}
		setAction(j1, 3000, 0, 0);
	}

	final void setAction(int i1, int j1, int k1, int l1)
	{
		attributes = new int[4];
		attributes[0] = i1;
		// A negative duration is stored as the largest int, so tickAction takes that long to run
		// it down.
		attributes[1] = j1 >= 0 ? j1 : 0x7fffffff;
		attributes[2] = k1;
		attributes[3] = l1;
	}

	final void clearAction()
	{
		attributes = null;
	}

	final boolean hasAction()
	{
		if(attributes != null)
			return true;
		return false;
	}

	final void drawLabel(String s, int i1, int j1)
	{
		SpriteSheet sheet = GameEngine.spriteSheets[5];

		s = sheet.wrapText(s, 90);
		sheet.measureText(s, null);
		int k1 = Math.max(SpriteSheet.textWidth + 10, 30);
		int l1 = Math.max(SpriteSheet.textHeight + 10, 20);
		int[] ai = computeBounds();
		int i2 = (screenX - k1 / 2) + i1;
		// The label sits above the object's bounds height, with a 5 px gap between the label and
		// the object.
		int j2 = ((screenY - (ai[3] - ai[1])) - l1 - 5) + j1;
		int k2 = 3;

		GameEngine.graphics.setColor(0);
		GameEngine.fillBox(GameEngine.graphics, i2, j2, k1, l1);

		GameEngine.graphics.setColor(0xffffff);
		// The white fill is inset by 1 px on each side, leaving a 1 px black border.
		GameEngine.fillBox(GameEngine.graphics, i2 + 1, j2 + 1, k1 - 2, l1 - 2);

		update.drawSprite(GameEngine.graphics, 0, (i2 + k1) - 13, j2 + l1, 1, 0, 0);
		sheet.setAlignment(k2);
		sheet.drawText(GameEngine.graphics, s, i2 + k1 / 2, j2 + l1 / 2, k2, true);
	}

	final void tickAction()
	{
		if(!hasAction())
			return;
		attributes[1] -= GameEngine.elapsedTime;
		// An expired action with id 0 or above becomes an idle -1 action for 10000. An expired -1
		// action is cleared, which lets chooseRandomStep pick again.
		if(attributes[1] <= 0)
			if(attributes[0] < 0)
				clearAction();
			else
				setAction(-1, 10000, 0, 0);
	}

	static void loadFont()
	{
		update = GameEngine.spriteSheets[12];
	}

	static void unloadFont()
	{
		update = null;
	}

	public final void showDialog(SpriteSheet updateGfx1, int i1)
	{
		if(dialog == null)
			dialog = new TileAnimator();
		dialog.setSheet(updateGfx1);
		dialog.setSequence(i1, -1, true);
	}

	public final boolean isDeployed()
	{
		if(type == 13 && params != null)
			return true;
		return false;
	}

	public final void startDying()
	{
		// An object whose params[2] is 2 never starts dying.
		if(params[2] == 2)
			return;
		params[3] = 2;
		params[1] = 18;
		drawFrame(params[1], 1);
		GameEngine.playSound(26);
	}

	public final void tickDeath()
	{
		if(params[3] == params[2] && params[2] != 2)
		{
			// The timer drops 5 per call. Below 50, params[3] becomes 1, so counting continues
			// only if params[2] is also 1. At 0 or less, startDying sets params[3] to 2, which
			// suppresses the next-frame draw below.
			attackTimer -= 5;
			if(attackTimer <= 0)
				startDying();
			else
			if(attackTimer < 50)
				params[3] = 1;
			if(params[3] < 2)
				drawFrame(params[1] + 1, 1);
		}
	}

	static void resetActorGroup(int i1, int j1, int k1, int l1, int i2)
	{
		GameEngine.setViewX(GameEngine.convertX(i1));
		GameEngine.setViewY(GameEngine.convertY(j1));
		GameObject gameobject = findByIdNumber(k1);
		if(gameobject != null)
			gameobject.activate();
		GameObject gameobject1 = findByIdNumber(l1);
		if(gameobject1 != null)
			gameobject1.deactivate();
		GameObject gameobject2 = findByIdNumber(i2);
		if(gameobject2 != null)
			gameobject2.freeze();
	}

	final boolean hasStatusEffect()
	{
		if(params[4] > 0 || params[5] > 0)
			return true;
		return false;
	}

	final boolean tryAttack(Creature creature)
	{
		if(creature == null)
			return false;
		if(boundsA == null)
			return false;
		// With flag 8 and no status effect, a hit is possible only after params[6] has left 0.
		// startWalk2 sets it to 0, startFlee to 2, and updateBehaviour to 1.
		if(!hasStatusEffect() && hasFlag(8) && params[6] == 0)
			return false;
		return GameEngine.intersects(boundsA, this, creature.bodyBox, creature);
	}

	final void startWalk2()
	{
		if(actions == null)
			return;
		drawFrame(params[1], 1);
		params[6] = 0;
		GameEngine.setObjectMode(this, 1, false);
	}

	final void startFlee()
	{
		if(actions == null)
			return;
		drawFrame(params[2], 1);
		params[6] = 2;
		GameEngine.setObjectMode(this, 0, false);
	}

	final boolean updateBehaviour()
	{
		if(hasFlag(8))
		{
			if(actions == null)
				return false;
			// Moving params[6] from 2 to 1 here makes the sound play once per transition, not
			// every call.
			if(params[6] == 2)
			{
				drawFrame(params[1], 1);
				params[6] = 1;
				if(actions.sheet == GameEngine.spriteSheets[16] || actions.sheet == GameEngine.spriteSheets[31])
					GameEngine.playSound(22);
				else
				if(actions.sheet == GameEngine.spriteSheets[32])
					GameEngine.playSound(24);
			}
			return true;
		}
		int i1 = GameEngine.player.findSlotOf(params[3]);
		boolean flag = i1 >= 0 ? true : false;
		if(flag)
		{
			int j1 = GameEngine.lookupTextId(params[3], 3);
			String s = GameEngine.formatText(GameEngine.getText(52), GameEngine.sliceText(GameEngine.getText(j1), 0, 1));
			GameEngine.showMessage(s, 2, this, i1);
		} else
		if(params[7] >= 0)
			GameEngine.showHint(params[7], 5000);
		else
			GameEngine.showTimedHint(62, 5000, true);
		return true;
	}

	public static void linkTargets()
	{
		GameObject gameobject = firstActor[0];
		do
		{
			if(gameobject == null)
				break;
			GameObject gameobject1 = gameobject;
			// The successor is read before processing. Ids that resolve to nothing leave
			// params[9..11] unchanged, so type 62 objects need at least 12 params.
			gameobject = gameobject.next2;
			if(gameobject1.type == 62)
			{
				GameObject gameobject2;
				if((gameobject2 = findByIdNumber(gameobject1.params[0])) != null)
					gameobject1.params[9] = gameobject2.index2;
				GameObject gameobject3;
				if((gameobject3 = findByIdNumber(gameobject1.params[1])) != null)
					gameobject1.params[10] = gameobject3.index2;
				GameObject gameobject4;
				if((gameobject4 = findByIdNumber(gameobject1.params[2])) != null)
					gameobject1.params[11] = gameobject4.index2;
			}
		} while(true);
	}

	final boolean canTarget(Creature creature)
	{
		if(creature == null)
			return false;
		if(boundsA == null)
			return false;
		if(params[1] == -1)
			return false;
		if(hasFlag(8))
			return GameEngine.intersects(boundsA, this, creature.bodyBox, creature);
		if(params[1] == 2 && (params[12] <= 0 || (actions != null && (actions).sequenceId == params[10])))
			return false;
		if(params[1] == 0 && isInactive() && params[12] < 0)
			return false;
		return GameEngine.intersects(boundsA, this, creature.bodyBox, creature);
	}

	final boolean updateCombat()
	{
		if(hasFlag(8) && !hasFlag(4))
		{
			GameEngine.triggerObject(this);
			setFlag(2, false);
			return true;
		}
		int i1 = GameEngine.player.findSlotOf(params[12]);
		if(i1 >= 0)
		{
			int j1 = GameEngine.lookupTextId(params[12], 3);
			String s = GameEngine.formatText(GameEngine.getText(52), GameEngine.sliceText(GameEngine.getText(j1), 0, 1));
			GameEngine.showMessage(s, 2, this, i1);
			return true;
		}
		if(params[14] >= 0)
		{
			GameEngine.showHint(params[14], 5000);
			return true;
		} else
		{
			return false;
		}
	}

	private void updateMovement2()
	{
		if(hasFlag(4) || GameEngine.player.state == 14)
			return;

			if (isInactive())
				return;

			// only objects inside the visible band take part
			if (posY < GameEngine.viewTop || posY > GameEngine.viewTop + 3584 * 16)
			{
				setFlag(2, false);
				return;
			}

		getSpeed();

		int[] gameobjectBox = computeBoundsNoAlign();
		// Corners become width and height. For example, 10,20,40,50 becomes 10,20,30,30.
		gameobjectBox[2] = Math.abs(gameobjectBox[2] - gameobjectBox[0]);
		gameobjectBox[3] = Math.abs(gameobjectBox[3] - gameobjectBox[1]);

			if (GameEngine.intersects(gameobjectBox, this, GameEngine.player.bodyBox, GameEngine.player))
			{
				// Flag 2 marks a one-shot trigger as fired, so each of these cases runs once.
				if (params[0] == 1 && (!hasFlag(2)))
				{
					GameEngine.playSound(26);
					actions.startSequence(params[7] + 1, 1);

					if (!hasFlag(2))
						setFlag(2, true);
				}

				if (params[0] == 2 && !hasFlag(2) && GameEngine.player.state != 113)
				{
					actions.startSequence(params[7] + 1, 1);
					GameEngine.playSound(27);
					GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 4);

					GameEngine.player.countdown = 1000;
					GameEngine.player.trapped = true;

					if (!hasFlag(2))
						setFlag(2, true);
				}

				// Type 4 sets no flag. It re-traps the player on every tick of contact, but only
				// while the player is not already trapped.
				if (params[0] == 4 && !GameEngine.player.trapped && GameEngine.player.state != 113)
				{
					GameEngine.player.countdown = 1000;
					GameEngine.player.trapped = true;
				}

				if (params[0] == 5 && !hasFlag(2))
				{
					actions.startSequence(params[2], 1);
					GameEngine.playSound(27);
					GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 7);

					if (!hasFlag(2))
						setFlag(2, true);
				}

			}

			if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player) && params[0] == 6 && !hasFlag(2))
			{
				if (params[2] >= 0)
				{
					actions.startSequence(params[2], 1);
					GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 7);
					GameEngine.playSound(27);
				}

				GameEngine.player.takeDamage(100);
				GameEngine.player.drawFrame(2, 1);
				// State 14 makes the early return at the top skip this method until the state
				// changes.
				GameEngine.player.state = 14;

				if (!hasFlag(2))
					setFlag(2, true);
			}

			GameObject gameobject1 = firstActor[0];

			while (gameobject1 != null)
			{
				GameObject gameobject = gameobject1;
				gameobject1 = gameobject1.next2;

				// Other objects are checked with a 48-unit margin beyond the visible band.
				if (gameobject.posY < GameEngine.viewTop - 48 || gameobject.posY > GameEngine.viewTop + 3584 * 16 + 48)
					continue;

				if (gameobject.type != 23 && gameobject.type != 24)
					continue;

				if (GameEngine.intersects(gameobjectBox, this, gameobject.attackBox, gameobject))
				{
					if (params[0] == 1 && !hasFlag(2))
					{
						GameEngine.playSound(26);
						actions.startSequence(params[7] + 1, 1);

						if (!hasFlag(2))
							setFlag(2, true);
					}

					if (params[0] == 2 && !hasFlag(2))
					{
						actions.startSequence(params[7] + 1, 1);
						GameEngine.playSound(27);
						GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 4);

						if (gameobject.type == 23)
						{
							gameobject.energy = 1000;
							gameobject.hit = true;
						}

						if (!hasFlag(2))
							setFlag(2, true);
					}

					if (params[0] == 4 && !gameobject.hit && gameobject.type == 23)
					{
						gameobject.energy = 1000;
						gameobject.hit = true;
					}
				}

				if (GameEngine.intersects(boundsA, this, gameobject.attackBox, gameobject) && params[0] == 6 && !hasFlag(2))
				{
					if (params[2] >= 0)
					{
						actions.startSequence(params[2], 1);
						GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 7);
						GameEngine.playSound(27);
					}

					if (gameobject.type == 23)
					{
						gameobject.drawFrame(2, 1);
						gameobject.index = 20;
						GameEngine.statCounters[3]++;
					}

					if (!hasFlag(2))
						setFlag(2, true);
				}
			}

			if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player) && params[0] == 3 && !hasFlag(2))
			{
				GameEngine.player.actions.startSequence(1, 1);
				// This moves the player 12 pixels down. State 113 also keeps trap types 2 and 4
				// from catching the player.
				GameEngine.player.setPixelY(GameEngine.toPixels(((GameObject)GameEngine.player).posY) + 12);
				GameEngine.player.state = 113;

				if (!hasFlag(2))
					setFlag(2, true);
			}
	}

	final void resetState()
	{
		behavior = params[0];
		enabled = false;
		baseWidth = 0;
		alignX = 0;
		alignY = 0;
		anchor = 0;
		alive = false;
		active = false;
	}
}
