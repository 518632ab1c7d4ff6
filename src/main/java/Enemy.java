/**
 * Type-12 actor: an enemy soldier. It stands at homePos (its spawn point, or the place a type-19
 * group controller gives it), notices the hero, walks up to him and strikes when its attack tick
 * has run out. The hero hits it through takeHit: it staggers, is knocked down and gets up, or dies,
 * which counts a kill, and is then frozen (out of play).
 * <p>
 * params, the level record given to allocData and read by start and the queries:
 * <pre>
 *  [0]  hit points (0 or less: 60)
 *  [1]  damage of one of its blows to the hero (0 or less: 5)
 *  [2]  sight radius in px (0 or less: 72)
 *  [16] flags: 1 armored (punches, kinds 1 and 11, glance off), 2 shielded (blocks shots, kind 10,
 *       and cannot be aimed at), 4 joins a type-19 group, 8 heavy (heavy blows do not knock it
 *       down; its blows knock the hero flat), 16 can be grabbed and thrown, 32 starts hidden
 * </pre>
 * Hit kinds passed by Creature: 1 and 11 punches (combo 200, 201), 3 heavy blow (kicks 202, 203,
 * 205, the pending hit of state 22, GameObject's sweeps), 9 heavy blow on a heavy enemy, 4 grab and
 * throw (204), 10 shot.
 * <p>
 * Sequences on its sheet (GameEngine.spriteSheets[3]), each a pair facing left then right: 0 idle,
 * 2 walk, 4 strike, 6 hurt, 8 knocked down, 10 dying.
 */
final class Enemy extends GameObject {

	/**
	 * The order matters: isTargetable, isGrabbable and canAct compare states with < and <=, and
	 * setState plays sequence 2 * state, so states 0 to 5 match the sheet's pairs 0 to 10.
	 */
	private static final int IDLE = 0, WALK = 1, STRIKE = 2, HURT = 3, DOWN = 4, DYING = 5, DEAD = 6;

	/** Time in ms each state lasts; 0 = until changed. */
	private static final int[] DURATIONS = {0, 0, 500, 300, 1200, 800, 0};

	/** Walking speed in px per second. */
	private static final int SPEED = 40;

	private int state;
	/** ms left in the current state (DURATIONS). */
	private int timer;
	/** ms after a landed hit during which further hits are refused. */
	private int coolTimer;
	/** Updates left before it may strike. */
	private int attackTick;
	/** Knock-back: direction mask and px still to slide. */
	private int pushDir, pushLeft;
	/** Last behaviour given by setAction: 5 charge the hero, 24 hold its place. */
	private int action;
	/**
	 * Layer taken in start; placeBehind lowers it, and setTarget with a target puts this layer
	 * back.
	 */
	private int homeLayer;
	/**
	 * -1 makes the next setState play its sequence even if it matches the last one.
	 */
	private int lastSeq = -1;
	/**
	 * struck: the blow of the current strike has been tried, so each strike hits at most once.
	 */
	private boolean hidden, alerted, struck;
	private GameObject target;

	/** Where it stands when it has no target, in px: its spawn point or its place in a group. */
	int[] homePos = new int[2];

	/**
	 * variant is not read; the kind and the data go to init.
	 */
	public static GameObject create(int kind, int variant, int[] data) {
		Enemy enemy = new Enemy();
		enemy.init(kind, data);
		GameObject.insertIntoList(enemy, 0);
		return enemy;
	}

	/**
	 * Starts it from its params: full hit points, hidden or not, at home on its own layer. Without
	 * params it gets an all-zero record of 17, the defaults, as the group controller reads [16].
	 */
	public void start() {
		if (params == null) {
			allocData(null, 17);
		}
		hitPoints = param(0, 60);
		hidden = (flags() & 32) != 0;
		alerted = false;
		target = null;
		action = 0;
		coolTimer = 0;
		attackTick = 0;
		pushLeft = 0;
		homeLayer = getLayer();
		homePos[0] = getX();
		homePos[1] = getY();
		// A new enemy is already IDLE, but lastSeq is -1, so the idle sequence still plays.
		setState(IDLE);
	}

	private int param(int i, int fallback) {
		// 0 or a negative value falls back, so a level cannot give 0 hit points: params[0] = 0
		// gives 60.
		if (params != null && params.length > i && params[i] > 0) {
			return params[i];
		}
		return fallback;
	}

	private int flags() {
		// A record shorter than 17 has no flags: every flag reads as off.
		return params != null && params.length > 16 ? params[16] : 0;
	}

	final boolean isDying() {
		return state == DYING;
	}

	final boolean isDead() {
		return state == DEAD;
	}

	/** True while it hides; the group controller does not gather it. */
	final boolean isHidden() {
		return hidden;
	}

	final boolean isTargetable() {
		// States below DYING are IDLE up to DOWN.
		return !hidden && state < DYING;
	}

	final boolean isAlerted() {
		return alerted;
	}

	final boolean isArmored() {
		return (flags() & 1) != 0;
	}

	final boolean isShielded() {
		return (flags() & 2) != 0;
	}

	final boolean isHeavy() {
		return (flags() & 8) != 0;
	}

	final boolean isGrabbable() {
		// HURT or below: idle, walking, striking or staggering, but not knocked down.
		return (flags() & 16) != 0 && !hidden && state <= HURT;
	}

	final boolean isKnockedDown() {
		return state == DOWN;
	}

	/** True just after a landed hit, so one blow or sweep lasting several updates hits once. */
	final boolean isCooling() {
		return coolTimer > 0;
	}

	/** Free to take a place in a group: visible, on its feet, not fighting. */
	final boolean canAct() {
		// WALK or below: only idle or walking.
		return !hidden && state <= WALK && target == null;
	}

	final boolean isEngaged() {
		return target != null && state < DYING;
	}

	/** Dead or out of play. */
	final boolean isDone() {
		return state == DEAD || isFrozen();
	}

	/** Faces left for 0x1010, right for 0x2040; other masks leave the facing. */
	final void setFacing(int direction) {
		// Left is tested first, so a mask with both bits faces left.
		if ((direction & 0x1010) != 0) {
			isFlipped = true;
		} else if ((direction & 0x2040) != 0) {
			isFlipped = false;
		}
	}

	final void setAttackTick(int ticks) {
		attackTick = ticks;
	}

	/** Drawn behind other: one layer below it, until it gets a target. */
	final void placeBehind(GameObject other) {
		// setTarget with a target restores homeLayer, which undoes this.
		setPixelLayer(other.getLayer() - 1);
	}

	/** 5 charges the hero; 24 drops the target and holds its place until the next action. */
	final void setAction(int id) {
		action = id;
		// Any other id is only recorded in action.
		if (id == 5) {
			hidden = false;
			alerted = true;
			setTarget(GameEngine.player);
		} else if (id == 24) {
			setTarget(null);
		}
	}

	/** Seeing the hero, or a noise near it (GameEngine.makeNoise), alerts it unless it holds its place. */
	final void alert() {
		// While action is 24, neither sight nor noise alerts it or unhides it.
		if (action != 24) {
			alerted = true;
			hidden = false;
		}
	}

	/** null drops the target; it then walks back to homePos. */
	final void setTarget(GameObject newTarget) {
		target = newTarget;
		if (newTarget != null) {
			setPixelLayer(homeLayer);
		}
	}

	/**
	 * Returns whether the hit landed. Refused while hidden, dying, dead or cooling; shots glance off
	 * a shield and punches off armour. Heavy blows (3, but not on a heavy enemy) and throws (4) knock
	 * it down; other kinds make it stagger. It is pushed along direction, the attacker's facing.
	 */
	final boolean takeHit(int kind, int direction, int power) {
		// The refusals come before alerted is set, so a refused hit leaves it unalerted.
		if (hidden || state >= DYING || coolTimer > 0) {
			return false;
		}
		alerted = true;
		// A glancing shot or punch still alerts it, since alerted is set above.
		if (kind == 10 && isShielded() || (kind == 1 || kind == 11) && isArmored()) {
			return false;
		}
		// 250 ms of frameTime; in bullet time frames bring a quarter of the ms, so this lasts four
		// times as long in real time.
		coolTimer = 250;
		// A landed hit puts off its next strike as a finished strike does, so a combo can go on.
		attackTick = 20;
		// attackTick counts updates, not ms: 20 updates at 40 ms frames is about 800 ms, and
		// bullet time does not stretch it.
		hitPoints -= power;
		// A throw keeps its facing; any other hit turns it toward the attacker.
		if (kind != 4) {
			setFacing(GameObject.oppositeDirection(direction));
		}
		pushDir = direction;
		// Once DYING, takeHit refuses every hit, so a kill is counted only once.
		if (hitPoints <= 0) {
			hitPoints = 0;
			pushLeft = 12;
			setState(DYING);
			GameEngine.statCounters[3]++;
			GameEngine.playSound(21);
		} else if (kind == 4 || kind == 3 && !isHeavy()) {
			// Knock-back in px: 36 for a throw, 16 for a heavy blow, 12 for a death, 4 for a
			// stagger.
			pushLeft = kind == 4 ? 36 : 16;
			setState(DOWN);
		} else {
			pushLeft = 4;
			setState(HURT);
		}
		return true;
	}

	void update() {
		// Only the first call in a frame does anything.
		if (updatedThisFrame) {
			return;
		}
		updatedThisFrame = true;
		if (isFrozen()) {
			return;
		}
		advanceAnimations();
		tickIcon();
		int time = GameEngine.frameTime;
		// coolTimer and timer count ms of frameTime; attackTick counts updates.
		if (coolTimer > 0) {
			coolTimer -= time;
		}
		if (attackTick > 0) {
			attackTick--;
		}
		if (timer > 0) {
			timer -= time;
		}
		// The slide runs in every state, so a push goes on while it staggers, lies down or dies.
		if (pushLeft > 0) {
			slide(time);
		}
		Creature hero = GameEngine.player;
		switch (state) {
		case STRIKE:
			// The blow lands halfway through the strike, if the hero is still in reach.
			if (!struck && timer <= DURATIONS[STRIKE] / 2) {
				// The 500 ms strike lands once timer drops to 250 ms or below.
				struck = true;
				if (hero != null && !hero.isDead() && inReach(hero)) {
					// The hero is pushed away from it; heavy enemies knock him flat (2), others
					// make him stagger (1).
					hero.knockDown(isHeavy() ? 2 : 1, hero.getX() < getX() ? 0x1010 : 0x2040, param(1, 5));
					GameEngine.playSound(isHeavy() ? 19 : 17);
				}
			}
			if (timer <= 0) {
				// After each strike it waits 20 updates before the next.
				attackTick = 20;
				setState(IDLE);
			}
			break;
		case HURT:
		case DOWN:
			if (timer <= 0) {
				setState(IDLE);
			}
			break;
		case DYING:
			if (timer <= 0) {
				// DEAD and frozen from here; isDone is then true and update returns early.
				setState(DEAD);
				freeze();
			}
			break;
		case DEAD:
			break;
		// IDLE and WALK.
		default:
			think(hero);
			break;
		}
		followParent();
	}

	/** Idle and walking: notice the hero, then fight him or go back to homePos. */
	private void think(Creature hero) {
		// Sight is checked only until it is alerted.
		if (hero != null && !alerted && sees(hero)) {
			alert();
		}
		// alert unhides it unless action is 24, so a hidden enemy holding its place stays hidden
		// and does nothing.
		if (hidden) {
			return;
		}
		// Reads as (target frozen) or (target is the hero and the hero is dead).
		if (target != null && target.isFrozen() || target == hero && hero != null && hero.isDead()) {
			setTarget(null);
		}
		// While action is 24 it never takes the hero as target again.
		if (target == null && alerted && action != 24 && hero != null && !hero.isDead()) {
			setTarget(hero);
		}
		int goalX = homePos[0];
		int goalY = homePos[1];
		// The goal is 16 px beside the target, inside the 20 px reach of inReach, so arriving
		// there starts the fight.
		if (target != null) {
			if (inReach(target)) {
				setFacing(target.getX() < getX() ? 0x1010 : 0x2040);
				if (attackTick <= 0) {
					struck = false;
					setState(STRIKE);
					GameEngine.playSound(20);
				} else {
					// In reach while attackTick runs: stands and faces the target.
					setState(IDLE);
				}
				return;
			}
			// It stands beside the target, on the side it comes from.
			goalX = target.getX() + (getX() < target.getX() ? -16 : 16);
			goalY = target.getY();
		}
		// walkToward is false when it is at the goal or blocked, so it then stands idle.
		setState(walkToward(goalX, goalY) ? WALK : IDLE);
	}

	private boolean sees(Creature hero) {
		int dx = hero.getX() - getX();
		int dy = hero.getY() - getY();
		// Walls, bars and water in between (mask 197) hide the hero; the two end cells are not
		// tested.
		return !GameEngine.isStealthMode() && !hero.isDead() && GameEngine.distance(dx, dy) <= param(2, 72)
				&& !GameEngine.isLineBlocked(getX(), getY(), hero.getX(), hero.getY(), null, true, 197);
	}

	private boolean inReach(GameObject other) {
		// Reach box: 20 px either side, 8 px up or down.
		return Math.abs(other.getX() - getX()) <= 20 && Math.abs(other.getY() - getY()) <= 8;
	}

	/** Steps toward (x, y) in px at SPEED; returns false when already there or blocked. */
	private boolean walkToward(int x, int y) {
		// At 40 ms frames: 10240 * 40 / 1000 = 409 units, about 1.6 px a frame.
		int step = GameEngine.toFixed(SPEED) * GameEngine.frameTime / 1000;
		int dx = GameEngine.toFixed(x) - posX;
		int dy = GameEngine.toFixed(y) - posY;
		// A purely vertical walk keeps the facing.
		if (dx != 0) {
			setFacing(dx < 0 ? 0x1010 : 0x2040);
		}
		// Each axis is clamped on its own, so a diagonal step can be step on both axes.
		dx = Math.max(-step, Math.min(step, dx));
		dy = Math.max(-step, Math.min(step, dy));
		return moveBy(dx, dy);
	}

	/** Slides along pushDir at 120 px per second until pushLeft is used up or a wall stops it. */
	private void slide(int time) {
		// At 40 ms frames: 120 * 40 / 1000 = 4 px, so a 16 px push takes 4 frames; at least 1 px,
		// so very short frames still move it.
		int px = Math.min(pushLeft, Math.max(1, 120 * time / 1000));
		pushLeft -= px;
		int dx = (pushDir & 0x1010) != 0 ? -px : (pushDir & 0x2040) != 0 ? px : 0;
		int dy = (pushDir & 0x404) != 0 ? -px : (pushDir & 0x900) != 0 ? px : 0;
		// Hitting a wall ends the whole push.
		if (!moveBy(GameEngine.toFixed(dx), GameEngine.toFixed(dy))) {
			pushLeft = 0;
		}
	}

	/** Moves by a fixed-point step, keeping off solid tiles (trying each axis alone); false if it did not move. */
	private boolean moveBy(int dx, int dy) {
		// A zero step counts as not moving, which makes walkToward report arrival.
		if (dx == 0 && dy == 0) {
			return false;
		}
		// The full step first, then x alone, then y alone, so it slides along a wall.
		if (free(posX + dx, posY + dy)) {
			setPosition(posX + dx, posY + dy);
		} else if (dx != 0 && free(posX + dx, posY)) {
			setPosition(posX + dx, posY);
		} else if (dy != 0 && free(posX, posY + dy)) {
			setPosition(posX, posY + dy);
		} else {
			return false;
		}
		return true;
	}

	private static boolean free(int x, int y) {
		// Only the single point at its position is tested, not a box.
		return !GameEngine.isSolid(GameEngine.toPixels(x), GameEngine.toPixels(y));
	}

	/** Enters a state: sets its timer and, on a change or a new one-shot state, its sequence. */
	private void setState(int newState) {
		// Re-entering a one-shot state (STRIKE or later) restarts its timer and sequence; IDLE or
		// WALK again just continue.
		if (newState != state || newState >= STRIKE) {
			lastSeq = -1;
			timer = DURATIONS[newState];
		}
		state = newState;
		if (state == DEAD) {
			return;
		}
		// Even sequences face left (flipped), odd ones face right.
		int seq = 2 * state + (isFlipped ? 0 : 1);
		// In IDLE or WALK a change of facing gives another seq, so the other sequence of the pair
		// plays.
		if (seq != lastSeq && actions != null) {
			// -1 loops idle and walk; the other states play once.
			playSequence(seq, state <= WALK ? -1 : 1);
			lastSeq = seq;
		}
	}

	public void render() {
		if (isFrozen() || hasFlag(64) || hidden || actions == null) {
			return;
		}
		updateScreenPos();
		// Variant 3 of the sheet is the stunned flash.
		actions.sheet.setVariant(state == HURT ? 3 : colorVariant);
		actions.posX = screenX;
		actions.posY = screenY;
		actions.draw();
	}
}
