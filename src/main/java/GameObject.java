/*
 * Keeps every world object in one doubly linked list, headed by firstActor[0] and ordered by a key
 * that packs layer, y and x, and runs each object's per-type behaviour and drawing. Each frame,
 * updateAll clears updatedThisFrame on all objects and calls update, which dispatches on type to
 * small state machines whose state lives mostly in params. It then re-sorts any object whose flag
 * 1 shows it may be out of order, since the position and layer setters raise that flag.
 * collectVisible later gathers the on-screen objects into the static pool, sorts them by the same
 * key and renders them, and drawIcons reuses that pool. Objects share the list, the pool,
 * nextHoldSlot, labelTail and hintActive with each other, and read and write a good deal of
 * GameEngine state, above all the player, the camera and the frame time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game object kept in a doubly linked list ordered by ascending sortKey; the static methods
 * walk, sort and draw that list.
 *
 * Object driven by a state machine in aiState. posX and posY are fixed-point and converted with
 * GameEngine.toFixed and GameEngine.toPixels. boundsA holds pixel offsets [0] and [1], width [2] and height
 * [3].
 */
class GameObject {
    /**
     * Cleared for every object by the first pass of updateAll and set by update, so a second call
     * to update before the next updateAll returns at once.
     */
    boolean updatedThisFrame = false;

	/**
	 * Heads of the actor lists, linked through next. With one slot, listIndex must be 0 wherever
	 * it indexes this array.
	 */
	static GameObject[] firstActor = new GameObject[1];

    /**
     * Scratch array refilled by collectVisible each frame with the objects that pass isOnScreen;
     * only entries below poolCount are current, and later entries keep references from earlier
     * frames.
     */
    private static GameObject[] pool = new GameObject[200];
    private static int poolCount = 0;

    /**
     * Slot of firstActor this object is linked into, or -1 while it is unlinked; insertIntoList
     * sets it and unlink resets it.
     */
    int listIndex = -1;

    /**
     * Forward link in ascending sortKey order; null for the tail and for unlinked objects. The
     * walks in updateAll, sweepHits and updateTrap read it before acting on the current object.
     */
    GameObject next;
    /**
     * Backward link, null for the head of the list; unlink uses it to decide whether to patch the
     * predecessor or the list head.
     */
    private GameObject prev;

    GameObject lastChild;

    /**
     * Object this one follows, set by attachTo and applied each update by followParent; it is
     * dropped once the parent has flag 4 set.
     */
    GameObject parent = null;

    /**
     * Kind code set by init. start, update and render each switch on it, and several scans filter
     * by it: 12 objects are cast to Enemy, and 14, 20, 23, 24, 62 and 64 are looked for by other
     * objects.
     */
    int type;

    /**
     * Number searched by findByIdNumber and findByIdAndType. findByIdNumber never matches an id of
     * 0 or less, and spawnSprite sets 0.
     */
    int id;

    boolean isFlipped;

    /**
     * Fixed-point world position. Write it through setX, setY or setPosition so flag 1 is raised
     * and updateAll re-checks the sort order.
     */
    int posX;
    int posY;

    /**
     * Fixed-point height. It forms the top bits of sortKey, so any object with a higher layer
     * sorts and draws after every object with a lower one, whatever their y.
     */
    int layer;

    /**
     * Position relative to the camera in pixels, recomputed by updateScreenPos at the start of
     * each render and read by the draw helpers.
     */
    int screenX;
    int screenY;

    /**
     * aiState drives updateMovement and updateAggressive. objectFlags is the bit set tested by
     * hasFlag: 1 marks a possibly stale sort position, 4 is set by freeze, 8 by activate, 64
     * suppresses render and icons, and 256 withdraws the turbo speed and isInputAllowed.
     */
    int aiState, objectFlags;

    /**
     * Type-13 helper spawned by throwAt. Type 28 keeps it at its own position while in flight,
     * freezes it on landing and unlinks it at step 4.
     */
    private GameObject firstChild;


    /**
     * Per-type data block. Its length and the meaning of each slot depend on type; it is filled by
     * allocData, initDamageable, throwAt or spawnSprite.
     */
    int[] params;


    /**
     * Main animator, created on the first setSheet call; update and render read its sheet,
     * sequenceId and frameIndex and ask it whether a sequence has finished.
     */
    TileAnimator actions;

    /**
     * Sprite-sheet variant set before most draws in render; type 23 and 24 objects choose their
     * own variant from behavior instead.
     */
    int colorVariant = 0;

    /**
     * Count of updates with the player touching attackBox for behavior 9; eight of them start the
     * release sequence.
     */
    private byte contactTicks = 0x00;

    /**
     * Latched by behaviors 12 and 13: set when the player enters attackBox and cleared when the
     * player enters boundsA; while set, the object moves in the direction of params[2].
     */
    private boolean advancing;

    private boolean pastPeak;
    private boolean checked;

    /**
     * Set on the first update at the floor by a fallKind 0 object. It starts the landing sequence
     * once and enables the trapping check and the removal timer.
     */
    private boolean landed;

    /**
     * System time of the landing; the object is removed once looping is set and at least 100 ms
     * have passed since then.
     */
    private long landingTime;

    /**
     * Hit points. takeBlow counts them down by 5, type 23 loses 5 per hit, and updateMovement and
     * updateAggressive only move the object while they are positive.
     */
    int hitPoints = 0;

    /**
     * Vertical step per update for a fallKind 0 object, in fixed-point; its values are set in
     * update case 25.
     */
    private int verticalStep = 0;

    /**
     * For type 23, start copies params[0] here. For fallKind 1 objects of type 25 it is the hold
     * phase, 0 to 6, stepped in update.
     */
    private int holdPhase;

    /**
     * Set when a type-23 strike ends with attackBox still on the player; in aiState 7 it keeps the
     * player flush against the object.
     */
    private boolean playerTrapped;

    private int baseWidth;

    /**
     * Read by render and updateBehavior: when true, a frozen object is still drawn and
     * updateBehavior returns at once.
     */
    boolean active3;

    /**
     * Small sheet drawn below a label box by drawLabel; loadLabelTail fills it and unloadLabelTail
     * clears it.
     */
    private static SpriteSheet labelTail;

    /**
     * hitTime counts down from 1000 after a hit, facing is -1, 0 or 1 for the side the object
     * pushes the player to, startTime marks entry into aiState 2, and dashSpeed ramps up in
     * aiStates 3 and 4.
     */
    private int hitTime = 0;
    private int facing = 0;
    private long startTime = 0;
    private int dashSpeed = 0;
    boolean active2 = false;
    /**
     * Null when no icon is shown; otherwise [sprite sheet index or -1, remaining time, x offset, y
     * offset], as written by showIcon and counted down by tickIcon.
     */
    private int[] icon;
    private int dashStartX;
    /**
     * Sub-kind for types 23 and 24. resetState copies it from params[0], and type 23 also
     * refreshes it from params[0] on every update.
     */
    private int behavior;
    /**
     * Behavior 2 spawner state: canSpawn allows the next spawn, and lastSpawnTime holds the system
     * time of the last one, compared with the interval in params[3].
     */
    private boolean canSpawn;
    private long lastSpawnTime;
    /**
     * Set together with hitTime = 1000 by traps and by blocked moves in aiState 5; update case 23
     * clears it when hitTime runs out.
     */
    private boolean hit = false;
    /**
     * Chooses the type-25 branch in update: 0 rises, falls to spawnY + 10240 and lands, 1 runs the
     * hold phases, and 2 only waits for its sequence to end or to leave the view.
     */
    private int fallKind;
    /**
     * Fixed-point y a fallKind 0 object starts from; its peak and landing height are measured from
     * it.
     */
    private int spawnY;

    /**
     * Second animator drawn over type-13 objects, created by showOverlay and advanced together
     * with actions in advanceAnimations.
     */
    private TileAnimator overlay;

    /**
     * Number of dash starts in updateAggressive, raised in aiState 2; a byte, so it wraps after
     * 127.
     */
    private byte dashCount; 
    /**
     * Next free hold slot, shared by all type-25 objects; a slot number spaces each holding object
     * further out from the player.
     */
    static byte nextHoldSlot;

    /**
     * phaseTicks counts updates in hold phases 0 and 1; holdSlot is the slot taken from
     * nextHoldSlot when this object caught the player.
     */
    private byte phaseTicks;
    private byte holdSlot;

    /**
     * linkSpawned stops behaviors 3, 4 and 8 from spawning their linked object twice; grabbing
     * latches the grab sequence of behavior 7.
     */
    private boolean linkSpawned;
    private boolean grabbing;

    /**
     * Step counter of behavior 11, running from 0 to 4; render hides the object while it is 0.
     */
    private byte riseStep;

    /**
     * behaviorStep drives the steps of behaviors 7 and 9; launchStep drives behavior 0, where 1
     * means the object has started sliding.
     */
    private byte behaviorStep;
    private byte launchStep;

    /**
     * True between showHint and hideHint; drawHint and advanceHint do nothing while it is false.
     */
    private static boolean hintActive;

    private int[] bounds;

    /**
     * Clamp data for followParent: [0..3] hold the rectangle relative to the parent in
     * fixed-point, and [4..5] the parent's position at the last call.
     */
    int[] anchorOffsets = null;

    int[] extents;

    int[] boundsA = null;
    /**
     * Set by setBodyBox with x centred and y bottom-anchored, so [0] and [1] are the top-left
     * offset and [2] and [3] the width and height in pixels.
     */
    int[] bodyBox = null;
    /**
     * Same layout as boundsA; updateBehavior tests it against the player, and updateTrap tests
     * type 23 and 24 objects with it.
     */
    private int[] attackBox = null;

    /**
     * Each walk saves next before touching the current object, because update and the re-sort can
     * unlink it, which sets its next to null and would cut the walk short.
     */
    static void updateAll() {
        GameObject actor;
        GameObject next;
        // The loop bound 1 matches the single slot of firstActor.
        for (int i = 0; i < 1; i++) {
            actor = firstActor[i];
            while (actor != null) {
                next = actor.next;
                actor.updatedThisFrame = false;
                actor = next;
            }

            actor = firstActor[i];
            while (actor != null) {
                next = actor.next;
                // Runs the per-type logic; an object spawned during this pass is linked at once
                // and may be updated in the same pass if its key places it after the current
                // object.
                actor.update();
                actor = next;
            }

            // Third pass: objects whose flag 1 is set are checked against their neighbours and
            // moved only if they are out of order.
            actor = firstActor[i];
            while (actor != null) {
                next = actor.next;
                if (actor.hasFlag(1)) {
                    long v = actor.sortKey();
                    // This checks predecessor key <= v <= successor key, the order insertIntoList
                    // keeps.
                    if ((actor.next == null || v <= actor.next.sortKey())
                            && (actor.prev == null || v >= actor.prev.sortKey())) {
                    } else {
                        // listIndex must be saved first, because unlink resets it to -1.
                        int listIndex = actor.listIndex;
                        actor.unlink();
                        insertIntoList(actor, listIndex);
                    }

                    // Clearing the flag in both branches means the next frame re-checks only
                    // objects that change again. A reinserted object that lands further along this
                    // walk is met again, but by then its flag is clear.
                    actor.setFlag(1, false);
                }

                actor = next;
            }
        }
    }

    /**
     * Fills pool with the visible objects, sorts it and renders it in that order; drawIcons relies
     * on the pool being left as it is after this call.
     */
    static void collectVisible() {
        GameObject actor;
        for (int i = 0; i < 1; i++) {
            actor = firstActor[i];
            poolCount = 0;
            while (actor != null) {
                // Type 29 objects always pass; the others must have a frame rectangle, or without
                // a frame their anchor point, inside the camera view.
                if (actor.isOnScreen()) {
                    pool[poolCount] = actor;
                    poolCount++;
                }
                actor = actor.next;
            }

            // This partition keeps keys greater than the pivot on the right, so pool ends in
            // ascending sortKey order and render runs in that order. With no visible actors
            // right is -1 and the call returns after writing only pool[0].
            quickSort(pool, 0, poolCount - 1);

            for (int j = 0; j < poolCount; j++) {
                actor = pool[j];
                // render returns early for frozen objects without active3 and for objects with
                // flag 64, so the pool can hold objects that draw nothing.
                actor.render();
            }
        }
    }

    /**
     * Returns -1 when this key is larger and 1 otherwise, including equal keys, so quickSort
     * treats an element equal to the pivot as not larger.
     */
    private int compareSortKey(GameObject other) {
        long key = sortKey();
        long otherKey = other.sortKey();
        return key > otherKey ? -1 : 1;
    }

    /**
     * Hole-filling partition: the pivot is lifted out of data[low], the right scan skips larger
     * keys and drops the first other one into the hole at i, and the left scan skips keys that are
     * not larger and drops the first larger one into the hole at j. For keys 5, 9, 1, the 1 fills
     * slot 0, the 9 stays at slot 2, and the pivot 5 goes into slot 1. The left part is sorted by
     * recursion and the right part by looping with low set to i + 1.
     */
    private static void quickSort(GameObject[] data, int left, int right) {
        int low = left;
        while (true) {
            GameObject pivot = data[low];
            int i = low;
            int j = right;
            while (i < j) {
                while (true) {
                    if (data[j].compareSortKey(pivot) != -1 || i >= j)
                        break;
                    j--;
                }
                data[i] = data[j];
                while (true) {
                    if (data[i].compareSortKey(pivot) != 1 || i >= j)
                        break;
                    i++;
                }
                data[j] = data[i];
            }
            data[i] = pivot;
            // The left part is recursed into only when it holds at least two elements.
            if (i - 1 > low) {
                quickSort(data, low, i - 1);
            }
            // At most one element lies right of the pivot, so that part is already in place.
            if (right <= i + 1) {
                break;
            }
            low = i + 1;
        }
    }

    static void drawIcons() {
        // Walks pool as left by the last collectVisible, so it must run after it. Objects with
        // flag 4 or 64 are skipped, and a negative icon[0] means no sprite is drawn.
        for (int i = 0; i < poolCount; i++) {
            GameObject actor = pool[i];
            if (!actor.hasFlag(4) && !actor.hasFlag(64) && actor.hasIcon()) {
                if (actor.icon[0] >= 0) {
                    SpriteSheet sheet = GameEngine.spriteSheets[
                            actor.icon[0]];
                    // icon[2] is moved 10 px left and icon[3] is added as it is; drawSpriteAt
                    // measures both from the top of the object's current frame.
                    actor.drawSpriteAt(sheet, actor.icon[2] - 10,
                            actor.icon[3]);
                }
            }
        }
    }

    /**
     * Unlinking the head always moves firstActor[i] on to the old second object, so the loop ends
     * with an empty list. Objects are detached but not frozen, and the pool is emptied and
     * replaced so no stale references remain.
     */
    static void clearAll() {
        for (int i = 0; i < 1; i++) {
            while (firstActor[i] != null) {
                firstActor[i].unlink();
            }
            for (int j = 0; j < pool.length; j++) {
                pool[j] = null;
            }
        }
        poolCount = 0;
        pool = new GameObject[200];
    }

    // Inserts obj into the list, keeping it ordered by ascending sort key.
    static void insertIntoList(GameObject obj, int listIndex) {
        obj.listIndex = listIndex;
        GameObject actor = firstActor[listIndex];
        GameObject prev = null;
        while (true) {
            // Stops at the first object with a strictly larger key, so obj goes after every object
            // with an equal key, and equal-key objects keep their insertion order.
            if (actor == null || obj.sortKey() < actor.sortKey()) {
                break;
            }
            prev = actor;
            actor = actor.next;
        }

        // Both neighbours are patched; an empty prev means obj becomes the new head of the slot.
        obj.prev = prev;
        obj.next = actor;
        if (prev == null) {
            firstActor[listIndex] = obj;
        } else {
            prev.next = obj;
        }
        if (actor != null) {
            actor.prev = obj;
        }
    }

    /**
     * Precondition: the object is linked. A head object, one with no prev, is removed through
     * firstActor[listIndex]. All four link fields end cleared, so a later insertIntoList starts
     * from a clean object.
     */
    final void unlink() {
        if (prev != null)
            prev.next = next;
        else
            firstActor[listIndex] = next;
        if (next != null)
            next.prev = prev;
        listIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Per-type setup that runs after params are filled. spawn does not call it, so callers call it
     * after allocData, as updateBehavior does for its linked object.
     */
    public void start() {
        switch (type) {
            case 13:
                this.initFromSequence();
                break;
            case 14:
                break;
            case 15:
                this.params[0] = 0;
                break;
            case 17:
                this.startSlidingBlock();
                break;
            case 19:
                this.clearLinks();
                break;
            case 21:
                this.setFlag(64, false);
                break;
            case 23:
                this.applyParams();
                break;
            case 24:
                this.resetState();
                break;
            case 60:
                this.startHazard();
                break;
            default:
                break;
        }
    }

    /**
     * Copies params[0] into holdPhase and restarts aiState at 0, so updateMovement or
     * updateAggressive begins with its first step.
     */
    private void applyParams() {
        this.holdPhase = this.params[0];
        this.aiState = 0;
    }

    /**
     * Picks extra setup from the sheet and sequence the object already shows. On sheet 16 it may
     * add an overlay from sheet 26, two of the three cases only in debugMode. On sheet 31,
     * sequences 31 to 33, 42 and 46 make the object damageable.
     */
    private void initFromSequence() {
        if (this.actions != null) {
            int sequenceId = this.actions.sequenceId;
            if (this.actions.sheet == GameEngine.spriteSheets[16]) {
                if (GameEngine.debugMode && sequenceId == 26) {
                    this.showOverlay(GameEngine.spriteSheets[26],
                            6 + GameEngine.randomInt(0, 2));
                } else if (GameEngine.debugMode && sequenceId == 25) {
                    this.showOverlay(GameEngine.spriteSheets[26],
                            4 + GameEngine.randomInt(0, 2));
                } else if (sequenceId == 24) {
                    this.showOverlay(GameEngine.spriteSheets[26], 3);
                }
            }
            if (this.actions.sheet == GameEngine.spriteSheets[31]) {
                if (sequenceId == 42 || sequenceId == 46 || (sequenceId >= 31 && sequenceId <= 33)) {
                    initDamageable(sequenceId);
                }
            }
        }
    }

    /**
     * Stores the starting sequence in params[1] and sets the shown and requested states, params[2]
     * and params[3], to 0; update case 13 and takeBlow compare these two. params is created with 4
     * slots only when it is missing, so a longer existing block keeps its other values.
     */
    private void initDamageable(int sequenceId) {
        if (this.params == null) {
            this.params = new int[4];
        }
        if (sequenceId == 42) {
            this.params[2] = 0;
        } else if (sequenceId == 42) {
            this.params[2] = 1;
        }
        this.params[1] = sequenceId;
        this.params[2] = 0;
        this.params[3] = 0;
        // Sequences 31 to 33 start with 5 hit points and all others with 50; takeBlow removes 5
        // per blow, so the first kind breaks on its first blow.
        if (this.params[1] >= 31 && this.params[1] <= 33) {
            this.hitPoints = 5;
        } else {
            this.hitPoints = 50;
        }
    }

    /**
     * Type-19 reset: it clears the gathered count params[15], the alarm timer params[14] and the
     * phase params[1], and loops the idle sequence params[0]. Dropping children makes phase 0 of
     * update allocate a new array sized by params[13].
     */
    private void clearLinks() {
        this.params[15] = 0;
        this.params[14] = 0;
        this.params[1] = 0;
        // params[1] is set directly rather than through setPhase, so this sequence is chosen here
        // and setPhase is not involved.
        this.playSequence(this.params[0], -1);
        this.children = null;
    }

    /**
     * Type 17 starts idle: the idle sequence params[0] loops and params[6] = 0 is the state in
     * which update waits for the player to touch boundsA.
     */
    private void startSlidingBlock() {
        this.playSequence(this.params[0], -1);
        this.params[6] = 0;
    }

    private void startHazard() {
        if (this.actions != null) {
            // params[6] chooses between the sequences in params[1] and params[2]; startSlidingBlock
            // resets it to 0.
            if (this.params[6] == 0) {
                this.playSequence(this.params[1], 1);
            } else {
                this.playSequence(this.params[2], 1);
            }
        }
    }

    /**
     * coords holds the fixed-point x, y and layer and goes straight to setX, setY and setLayer.
     * Flag 1 is forced on because those setters raise it only on a change, and values equal to the
     * defaults would leave it clear.
     */
    public final void init(int kind, int[] coords) {
        this.objectFlags = 0;
        this.type = kind;
        this.setX(coords[0]);
        this.setY(coords[1]);
        this.setLayer(coords[2]);
        this.setFlag(1, true);
    }

    /**
     * A null sheet is ignored and leaves any current animator untouched; the animator is created
     * once and then only switched to the new sheet.
     */
    public final void setSheet(SpriteSheet sheet) {
        if (sheet == null) {
            return;
        }
        if (this.actions == null) {
            this.actions = new TileAnimator();
        }
        this.actions.setSheet(sheet);
    }

    /**
     * Does nothing until setSheet has created the animator, so a sheetless object can be asked to
     * play a sequence without harm.
     */
    public final void playSequence(int sequence, int repeats) {
        if (this.actions != null) {
            if (this.actions.sheet == GameEngine.spriteSheets[37]) {
                // On the sheet at GameEngine.spriteSheets[37], sequences 6 and 7 are played as 2 and 5. The
                // third argument to setSequence is always true.
                if (sequence == 6) {
                    sequence = 2;
                } else if (sequence == 7) {
                    sequence = 5;
                }
            }
            this.actions.setSequence(sequence, repeats, true);
        }
    }

    /**
     * Takes pixel coordinates and converts each through toFixed; setPosition takes fixed-point
     * values and passes them on unchanged.
     */
    public final void setPixelPosition(int x, int y) {
        setPixelX(x);
        setPixelY(y);
    }

    public final void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    // セッター
    final void setPixelX(int x) {
        // Goes through setX so a change in position raises flag 1.
        setX(GameEngine.toFixed(x));
    }

    final void setPixelY(int y) {
        setY(GameEngine.toFixed(y));
    }

    final void setPixelLayer(int newLayer) {
        // Converts a pixel height to fixed-point; behavior 11 uses this to make its layer follow
        // its own y.
        setLayer(GameEngine.toFixed(newLayer));
    }

    private void setX(int x) {
        // Flag 1 is raised only on a real change, so updateAll re-checks the sort order only for
        // objects that moved.
        if (this.posX != x) {
            setFlag(1, true);
        }
        this.posX = x;
    }

    private void setY(int y) {
        if (this.posY != y) {
            setFlag(1, true);
        }
        this.posY = y;
    }

    private void setLayer(int newLayer) {
        if (this.layer != newLayer) {
            setFlag(1, true);
        }
        this.layer = newLayer;
    }

    /**
     * A negative width or height is made positive and the origin is moved by its size: x 10 with
     * width -4 becomes x 14 with width 4. Each call stores a new array, so a reference taken
     * before the call keeps the old values.
     */
    final void setBoundsA(int x, int y, int width, int height) {
        if (width < 0) {
            x -= width;
            width = -width;
        }
        if (height < 0) {
            y -= height;
            height = -height;
        }
        this.boundsA = new int[4];
        this.boundsA[0] = x;
        this.boundsA[1] = y;
        this.boundsA[2] = width;
        this.boundsA[3] = height;
    }

    /**
     * Same normalisation as setBoundsA, stored in attackBox. updateBehavior compares it with the
     * player's bodyBox, and updateTrap compares type 23 and 24 objects with it.
     */
    final void setAttackBox(int x, int y, int width, int height) {
        if (width < 0) {
            x -= width;
            width = -width;
        }
        if (height < 0) {
            y -= height;
            height = -height;
        }
        this.attackBox = new int[4];
        this.attackBox[0] = x;
        this.attackBox[1] = y;
        this.attackBox[2] = width;
        this.attackBox[3] = height;
    }

    /**
     * After the same normalisation the box is centred on x and ends at y: x 0, y 0, width 20,
     * height 30 gives [-10, -30, 20, 30]. tryMove and checkPath read [2] as the width to turn into
     * columns.
     */
    final void setBodyBox(int x, int y, int width, int height) {
        if (width < 0) {
            x -= width;
            width = -width;
        }
        if (height < 0) {
            y -= height;
            height = -height;
        }
        this.bodyBox = new int[4];
        this.bodyBox[0] = x - width / 2;
        this.bodyBox[1] = y - height;
        this.bodyBox[2] = width;
        this.bodyBox[3] = height;
    }

    final void allocData(int[] source, int count) {
        // Always replaces params with a new array, so values written before this call are lost.
        this.params = new int[count];
        if (source != null) {
            // source must hold at least count values or arraycopy throws; a null source leaves
            // every entry zero.
            System.arraycopy(source, 0, this.params, 0, count);
        }
    }

    /**
     * Sets or clears every bit of flag; setFlag(1, true) on a flag that is already set changes
     * nothing.
     */
    final void setFlag(int flag, boolean on) {
        if (on) {
            objectFlags = objectFlags | flag;
        } else {
            objectFlags = objectFlags & (~flag);
        }
    }

    void addHitPoints(int amount) {
        // Zero or negative hit points stay unchanged; positive ones can be pushed below zero by a
        // large negative amount.
        if (this.hitPoints > 0) {
            this.hitPoints += amount;
        }
    }

    /**
     * Pixel views of the fixed-point coordinates, used wherever the code compares with tile or
     * screen positions.
     */
    final int getX() {
        return GameEngine.toPixels(posX);
    }

    final int getY() {
        return GameEngine.toPixels(posY);
    }

    final int getLayer() {
        return GameEngine.toPixels(layer);
    }

    public static GameObject findByIdNumber(int id) {
        // Ids of zero or less never match; otherwise the first actor in list order whose id
        // equals the id is returned.
        if (id <= 0) {
            return null;
        }
        GameObject actor;
        // Only list slot 0 exists, so this loop runs once.
        for (int i = 0; i < 1; i++) {
            for (actor = firstActor[i]; actor != null; actor = actor.next) {
                if (actor.id == id) {
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findByIdNumber, an id of 0 or less can match here, as long as the type also matches.
     */
    static GameObject findByIdAndType(int id, int kind) {
        GameObject actor;
        for (int i = 0; i < 1; i++) {
            for (actor = firstActor[i]; actor != null; actor = actor.next) {
                if (actor.type == kind
                        && actor.id == id) {
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * True when any bit of flag is set, so a mask with several bits tests for any one of them, and
     * -1 tests for any flag at all.
     */
    final boolean hasFlag(int flag) {
        if ((objectFlags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getHitPoints() {
        return hitPoints;
    }

    /**
     * update runs the per-type behaviour only when this is true, that is when
     * GameEngine.cheatsEnabled is on and flag 256 is off; otherwise it only applies followParent.
     */
    final boolean isInputAllowed() {
        if (GameEngine.cheatsEnabled && !hasFlag(256)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the world-pixel corners [left, top, right, bottom] of the current frame, or null
     * when there is no animator, no sheet or a negative sequence. x 100, region offset -8 and
     * frame offset 2 give left 94, and a region width of 16 gives right 110. Callers that need a
     * width and height convert [2] and [3] themselves.
     */
    public int[] computeBounds() {
        int[] rect;
        int objLeft, objTop, objRight, objBottom;
        int w, h;
        int region;
        int frameOffsetX;
        int frameOffsetY;
        int animOffsetX;
        int animOffsetY;

        if (this.actions != null) {
            if (this.actions.sheet != null) {
                if (this.actions.sequenceId >= 0) {
                    rect = new int[4];
                    int frameIdx = this.actions.frameIndex;
                    int seq = this.actions.sequenceId;
                    animOffsetX = this.actions.sheet.getFrameOffsetX(seq, frameIdx);
                    animOffsetY = this.actions.sheet.getFrameOffsetY(seq, frameIdx);
                    region = this.actions.sheet.getFrameRegion(seq,
                            frameIdx);
                    frameOffsetX = this.actions.sheet
                            .getRegionOffsetX(region);
                    frameOffsetY = this.actions.sheet
                            .getRegionOffsetY(region);
                    w = this.actions.sheet.getRegionWidth(region);
                    h = this.actions.sheet.getRegionHeight(region);
                    objLeft = GameEngine.toPixels(posX)
                            + frameOffsetX + animOffsetX;
                    objTop = GameEngine.toPixels(posY)
                            + frameOffsetY + animOffsetY;
                    objRight = objLeft + w;
                    objBottom = objTop + h;
                    rect[0] = objLeft;
                    rect[1] = objTop;
                    rect[2] = objRight;
                    rect[3] = objBottom;
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * Same rectangle as computeBounds but relative to the object's own position, without posX and
     * posY; callers turn [2] and [3] into a width and height and pass the object alongside it to
     * intersects.
     */
    public final int[] computeLocalBounds() {
        int[] rect;
        int objLeft, objTop, objRight, objBottom;
        int region, animOffsetX, animOffsetY;
        int frameOffsetX, frameOffsetY, w, h;
        if (this.actions != null) {
            if (this.actions.sheet != null) {
                if (this.actions.sequenceId >= 0) {
                    rect = new int[4];
                    int frameIdx = this.actions.frameIndex;
                    int seq = this.actions.sequenceId;
                    animOffsetX = this.actions.sheet.getFrameOffsetX(seq, frameIdx);
                    animOffsetY = this.actions.sheet.getFrameOffsetY(seq, frameIdx);
                    region = this.actions.sheet.getFrameRegion(seq,
                            frameIdx);
                    frameOffsetX = this.actions.sheet
                            .getRegionOffsetX(region);
                    frameOffsetY = this.actions.sheet
                            .getRegionOffsetY(region);
                    w = this.actions.sheet.getRegionWidth(region);
                    h = this.actions.sheet.getRegionHeight(region);
                    objLeft = frameOffsetX + animOffsetX;
                    objTop = frameOffsetY + animOffsetY;
                    objRight = objLeft + w;
                    objBottom = objTop + h;
                    rect[0] = objLeft;
                    rect[1] = objTop;
                    rect[2] = objRight;
                    rect[3] = objBottom;
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * Type 29 always counts as on screen. With a frame, the frame rectangle is tested against the
     * camera's pixel view; without one, only the fixed-point anchor point is tested.
     */
    public boolean isOnScreen() {
        int[] rect;
        if (this.type == 29) {
            return true;
        }

        rect = this.computeBounds();
        if (rect == null) {
            // 81920 and 57344 are the 320x224 view in fixed-point units (x256)
            if (this.posX >= GameEngine.cameraX
                    && this.posY >= GameEngine.cameraY
                    && this.posX <= GameEngine.cameraX + 81920
                    && this.posY <= GameEngine.cameraY + 57344)
                return true;
            return false;
        }
        // An object counts when any part of it overlaps the view: its right and bottom edges must
        // reach the camera's left and top edges, and its left and top edges must not pass 320 and
        // 224 px from them. The edges are inclusive.
        if (rect[2] >= GameEngine.toPixels(GameEngine.cameraX)
                && rect[3] >= GameEngine.toPixels(GameEngine.cameraY)) {
            if (rect[0] <= GameEngine.toPixels(GameEngine.cameraX) + 320
                    && rect[1] <= GameEngine.toPixels(GameEngine.cameraY) + 224)
                return true;
        }
        return false;
    }

    // Swaps the paired flag groups 0x1010/0x2040 and 0x404/0x900.
    public static int oppositeDirection(int direction) {
        // Any single bit of a group counts as the whole group, and each pair is tested with
        // else-if, so a value with bits from both halves of a pair has only its first half
        // swapped: 0x1010 | 0x2040 becomes just 0x2040.
        if ((direction & 0x1010) != 0) {
            direction = (direction & ~0x1010) | 0x2040;
        } else if ((direction & 0x2040) != 0) {
            direction = (direction & ~0x2040) | 0x1010;
        }

        if ((direction & 0x00404) != 0) {
            direction = (direction & ~0x00404) | 0x00900;
        } else if ((direction & 0x00900) != 0) {
            direction = (direction & ~0x00900) | 0x00404;
        }

        return direction;
    }

    /**
     * The bit that freeze sets and isFrozen tests.
     */
    static final int FLAG_FROZEN = 0x0004;

    private static final int ANI_ONCE = 1; 
    /**
     * Set once a landed fallKind 0 object loops sequence 5; together with landingTime it starts
     * the removal.
     */
    private boolean looping; 
    /**
     * Members gathered by a type-19 object in phase 0. Only entries below params[15] are filled,
     * and updateChildren casts each of them to Enemy.
     */
    private GameObject[] children = null; 


    /**
     * Per-update step for one object, chosen by type. updatedThisFrame lets the body run at most
     * once until other code clears it, and nothing in this method clears it. The flag is set before the
     * skip check, so skipped objects count as updated too. followParent runs at the end for every
     * type, and early when input is not allowed, but not when stepTowardTarget fails.
     */
    void update()
    {
        if (updatedThisFrame) 
        {
            return;
        } 
        updatedThisFrame = true;

        // A frozen object stops here, before its animations advance or its icon counts down.
        if (this.hasFlag(FLAG_FROZEN)) 
        {
            return; 
        }

		// Animations and the icon timer advance before the move-target check, so an object that is
		// still travelling keeps animating.
		advanceAnimations(); 

        tickIcon(); 

        // While a target from setMoveTarget is pending, the type behaviour waits until the object
        // arrives.
        if (!this.stepTowardTarget()) 
        {
            return;
        }
        if (!this.isInputAllowed()) 
        {
            this.followParent(); 
            return; 
        }

        switch (this.type)
        {
        	case -1:
        	{
        		// Type -1 removes itself on its first update that gets this far.
        		this.unlink();
        		break;
        	}
        	case 5:
        	{
                // One-shot effect, as made by spawnWithAnimation: it leaves the list when its
                // sequence ends, without being frozen.
                if (this.actions.isFinished())
                    this.unlink();
                break;
        	}
        	case 13:
        	{
                // params[3] is the requested state and params[2] the state shown. takeBlow and
                // breakApart change params[3], and this case follows once the current sequence has
                // finished: state 2 switches to sequence 50 and calls markTiles with 1, and any
                // other state steps params[1] by 2, so sequence 31 becomes 33.
                if (this.params != null
                        && this.params[2] != this.params[3]
                        && this.actions.isFinished())
                {
                    this.params[2] = this.params[3];
                    if (this.params[2] == 2) 
                    {
                        this.params[1] = 50;
                        GameEngine.markTiles(this, 1, false);
                    } 
                    else 
                    {
                        this.params[1] += 2;
                    }
                    this.playSequence(this.params[1], -1);
                }
                break;
        	}
        	case 14:
        	{
                // params[4] is the mode written by setMode: 1 breaking, 2 lifted, 3 carried, 5
                // thrown and 6 dropped; the other values wait.
                switch (this.params[4])
                {
                    case 1:
                    {
                        if (this.actions.isFinished())
                        {
                            // Drops the items in params[1] and params[2] at the object's pixel
                            // position; spawnSprite returns null and creates nothing when an item
                            // has no look.
                            spawnSprite(this.params[1], GameEngine.toPixels(this.posX), GameEngine.toPixels(this.posY));
                            spawnSprite(this.params[2], GameEngine.toPixels(this.posX), GameEngine.toPixels(this.posY));
                            this.freeze();
                        }
                        break;
                    }
                    case 2:
                    {
                        // Mode 2 is set by lift; once the player leaves state 107 the object moves
                        // to mode 3.
                        if (GameEngine.player.state != 107)
                        {
                            this.setMode(3);
                        }
                        break;
                    }
                    case 3:
                    {
                        // In mode 3 the object copies the player's fixed-point position on every
                        // update.
                        this.setPosition(GameEngine.player.posX, GameEngine.player.posY);
                        break;
                    }
                    case 5:
                    {
                        // The speed is 51200 fixed-point units per 1000 ms of frameTime, so
                        // frameTime 50 gives 2560 per update; params[11] set to 0 throws toward
                        // smaller x.
                        int movePace = 51200 * GameEngine.frameTime / 1000;
                        if (this.params[11] == 0)
                        {
                            movePace = -movePace;
                        }
                        int ahead = this.posX + movePace;
                        int y = this.posY;
                        int step = movePace > 0 ? 1 : -1;
                        int endTile = GameEngine.toTile(GameEngine.toPixels(ahead));
                        int tileX = GameEngine.toTile(GameEngine.toPixels(this.posX));
                        // The wall test row is taken 20 px above the object's pixel y.
                        int tileY = GameEngine.toTile(GameEngine.toPixels(this.posY) - 20);
                        boolean hitWall = false;
                        // walk tile by tile toward the target and stop in front of the first wall
                        do
                        {
                            // On a wall tile, ahead snaps to the column before it and the loop
                            // ends; reaching endTile ends it with ahead unchanged.
                            if (GameEngine.tileHasFlag(tileX, tileY, 13))
                            {
                                hitWall = true;
                                tileX -= step;
                                ahead = GameEngine.toFixed(GameEngine.fromTile(tileX));
                            }
                            else
                            {
                                if (endTile == tileX)
                                {
                                    break;
                                }
                                tileX += step;
                            }
                        } while (!hitWall);

                        // 4112 equals 0x1010 and 8256 equals 0x2040, the first two masks isInside
                        // tests, so the sweep looks on the side the object travels toward.
                        int sweepDirection = 4112;
                        if (this.params[11] == 1)
                        {
                            sweepDirection = 8256;
                        }
                        // The reach is the distance actually covered this update in pixels, so
                        // nothing beyond the stopping point is hit.
                        this.sweepFromPosition(sweepDirection, Math.abs(GameEngine.toPixels(ahead - this.posX)), 60, 30, false, -1);
                        this.setPosition(ahead, y);
                        // params[12] sums the distance travelled; once it reaches 25600, or a wall
                        // stops the object, the throw ends in mode 1.
                        this.params[12] += GameEngine.distance(movePace, 0);
                        if (!hitWall && this.params[12] < 25600)
                        {
                            break;
                        }
                        this.setMode(1);
                        // GameEngine.startAnimation gets the sheet and frame params[7], the same
                        // pair lift passed to releaseFrame.
                        GameEngine.startAnimation(this.actions.sheet, this.params[7]);
                        break;
                    }
                    case 6:
                    {
                        // Mode 6 comes from dropFrom. It goes straight to mode 1 and sweeps both
                        // sides 20 px below the player, with reach 28 and without hitting the
                        // player.
                        this.setMode(1);
                        GameEngine.startAnimation(this.actions.sheet, this.params[7]);
                        sweepHits(GameEngine.toPixels(GameEngine.player.posX), GameEngine.toPixels(GameEngine.player.posY) + 20,
                                4112, 28, 60, 30, false, -1);
                        sweepHits(GameEngine.toPixels(GameEngine.player.posX), GameEngine.toPixels(GameEngine.player.posY) + 20,
                                8256, 28, 60, 30, false, -1);
                        break;
                    }
                    default:
                        break;
                }
                break;
        	}
        	case 15:
        	{
                // params[0] 2 is the moving state set by tryMove. params[1] and params[2] are the
                // target pixel and params[3] the direction code.
                switch (this.params[0])
                {
                    case 2:
                    {
                        int dir = this.params[3];
                        // Arrival is tested only on the axis of travel, with pixel coordinates.
                        boolean arrived = (dir == 1028 && GameEngine.toPixels(this.posY) <= this.params[2])
                                || (dir == 2304 && GameEngine.toPixels(this.posY) >= this.params[2])
                                || (dir == 4112 && this.getX() <= this.params[1])
                                || (dir == 8256 && this.getX() >= this.params[1]);
                        if (arrived)
                        {
                            // On arrival a climbing player starts a new run through startRun;
                            // otherwise stopRun puts the object at rest and places the player
                            // beside it.
                            if (!GameEngine.player.isClimbing())
                            {
                                this.stopRun();
                                break;
                            }
                            this.startRun();
                            break;
                        }
                        // Moves 1 px per update on each axis toward the target, so a push over one
                        // 12 px cell takes 12 updates.
                        if (this.params[1] - this.getX() > 0)
                        {
                            this.setPixelX(this.getX() + 1);
                        }
                        else if (this.params[1] - this.getX() < 0)
                        {
                            this.setPixelX(this.getX() - 1);
                        }
                        if (this.params[2] - this.getY() > 0)
                        {
                            this.setPixelY(this.getY() + 1);
                        }
                        else if (this.params[2] - this.getY() < 0)
                        {
                            this.setPixelY(this.getY() - 1);
                        }
                        // Sound 25 is restarted whenever it has stopped, so it keeps playing while
                        // the object moves.
                        if (!GameEngine.isSoundPlaying(25))
                        {
                            GameEngine.playSound(25);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
        	}
        	case 16:
        	{
                if (this.hasFlag(FLAG_FROZEN)) 
                {
                    break;
                }
                if (this.isInactive()) 
                {
                    break;
                }

                // Only objects with params[0] set to -1, as spawnSprite makes them, react. Item
                // property 2 picks the effect: 4 adds one to the player's params[6] or params[7]
                // depending on facing, and 0 hands the item over through pickUpItem, but only
                // while pickupReady is set.
                if (this.params[0] == -1) 
                {
                    if ((GameEngine.getItemProperty(this.params[6], 2) == 4) && this.checkCollision(GameEngine.player)) 
                    {
                        if (GameEngine.player.isFlipped) {
                             GameEngine.player.params[6]++;
                        }
                        else {
                             GameEngine.player.params[7]++;
                        }
                        // Either way the object then freezes, so each one is collected once.
                        GameEngine.statCounters[1]++;

                        GameEngine.playSound(28);
                        this.freeze();
                    } 
                    else if (GameEngine.pickupReady && (GameEngine.getItemProperty(this.params[6], 2) == 0) && 
                        this.checkCollision(GameEngine.player)) {
                        GameEngine.player.pickUpItem(GameEngine.getItemProperty(this.params[6], 6));
                        GameEngine.playSound(28);
                        this.freeze();
                    }
                }

                break; 
        	}
        	case 17:
        	{
                if (this.isInactive()) 
                {
                    break;
                }
                // params[6] is 0 while idle and 1 while moving; move sets it to 1 and resetMove
                // back to 0.
                switch (this.params[6]) 
                {
                    case 0:
                        // params[2] 1 arms a single push in direction params[3]; it is cleared at
                        // once, so a second touch does nothing.
                        if ((this.params[2] == 1) && 
                            GameEngine.intersects(this.boundsA, this,
                                              GameEngine.player.bodyBox, GameEngine.player)) 
                        {
                            this.params[2] = 0;
                            this.forceMove(this.params[3]);
                        }
                        break;
                    case 1:
						{
							int x, y;
							boolean arrived;

							x = this.getX();
							y = this.getY();
							// Direction codes 1, 2, 4 and 8 compare the pixel position with the
							// target cell params[9], params[10] that checkPath stored.
							arrived = 	( this.params[3] == 4 && y <= this.params[10]) || 
										( this.params[3] == 8 && y >= this.params[10]) || 
										( this.params[3] == 1 && x <= this.params[9]) || 
										( this.params[3] == 2 && x >= this.params[9]);

							if (arrived)
							{
								// At the target, checkPath tests the next cell in the same
								// direction and stores it as the new target when it is free.
								if (this.checkPath(this.params[3]))
								{
									// params[7] is the speed, params[8] the cells moved since the
									// start, params[4] the starting speed and params[5] the cell
									// limit. Once past the limit, or once the speed is below the
									// starting speed, it halves each cell: 8, 4, 2, 1, 0, and at 0
									// resetMove stops the block.
									if (((this.params[8] >= this.params[5]) ||
										 (this.params[7] < this.params[4])) 
										&& (this.params[7] > 0))
									{
										this.params[7] >>= 1;
									}

									if (this.params[7] > 0)
									{
										this.forceMove(this.params[3]);
									}
									else
									{
										this.resetMove(); 
									}
								}
								else 
								{
									// When the next cell is blocked, speeds above 4 are halved and
									// speeds of 1 to 4 are kept as they are before the block turns
									// round.
									if (this.params[7] > 4)
									{
										this.params[7] >>= 1;
									}

									if (this.params[7] > 0)
									{
										// reverse the direction and keep moving
										if (this.params[3] == 1)
										{
											this.params[3] = 2;
										} 
										else if (this.params[3] == 2)
										{
											this.params[3] = 1;
										}
										else if (this.params[3] == 4)
										{
											this.params[3] = 8;
										}
										else if (this.params[3] == 8)
										{
											this.params[3] = 4;
										}

										this.forceMove(this.params[3]);
									}
									else 
									{
										this.resetMove(); 
									}
								}
							}
							else 
							{
								int sweepDirection;

								sweepDirection = 0;
								// Direction codes match the stop tests above: 1 moves toward
								// smaller x, 2 toward larger x, 4 toward smaller y and 8 toward
								// larger y. Any other value leaves sweepDirection at 0.
								if (this.params[3] == 1)
								{
									sweepDirection = 4112;
								}
								else if (this.params[3] == 2)
								{
									sweepDirection = 8256;
								}
								else if (this.params[3] == 4)
								{
									sweepDirection = 1028;
								}
								else if (this.params[3] == 8)
								{
									sweepDirection = 2304;
								}

                                // Sweeps reach 23 and depth 30 ahead of the block; the player is
                                // included and is knocked down with damage 20.
                                this.sweepFromPosition(sweepDirection, 23, 30, 30, true, 20);

								int speed = this.params[7];
								// Each axis steps by speed pixels and is clamped at the target, so
								// a step larger than the gap lands on it exactly: x 10 with target
								// 14 and speed 8 gives 18, clamped to 14.
								if (this.params[9] - this.getX() > 0)
								{
									this.setPixelX(this.getX() + speed);
									if (this.params[9] - this.getX() < 0)
										this.setPixelX(this.params[9]);
								}
								else if (this.params[9] - this.getX() < 0)
								{
									this.setPixelX(this.getX() - speed);
									if (this.params[9] - this.getX() > 0)
										this.setPixelX(this.params[9]);
								}

								if (this.params[10] - this.getY() > 0)
								{
									this.setPixelY(this.getY() + speed);
									if (this.params[10] - this.getY() < 0)
										this.setPixelY(this.params[10]);
								}
								else if (this.params[10] - this.getY() < 0)
								{
									this.setPixelY(this.getY() - speed);
									if (this.params[10] - this.getY() > 0)
										this.setPixelY(this.params[10]);
								}
							}

							break;
						}
                    default:
                        break;
                }
                break;
        	}
        	case 19:
        	{
                GameObject candidate; 
                GameObject nextActor;
                int count;
                // params[1] is the phase written by setPhase: 0 gathering, 1 alarm, 2 action, with
                // 3 set by updateChildren when no member stays engaged.
                switch (this.params[1]) 
                {
                    case 0: 
                        count = this.params[13];
						if (this.children == null)
                        {
                        	// children is sized from params[13] once and then reused until
                        	// clearLinks or the end of phase 2 drops it.
                        	this.children = new GameObject[count];
                        }

                        // Gathering stops once params[15] reaches params[13], the length of
                        // children. Only type-12 objects from this object's list are taken, and
                        // only if they pass the Enemy checks and their point lies in the box at
                        // offset params[4], params[5] with size params[6] by params[7].
                        for (candidate = firstActor[this.listIndex]; candidate != null && this.params[13] > this.params[15]; candidate = nextActor)
                        {
                            nextActor = candidate.next;
                            if (candidate.type == 12 && candidate != this)
                            {
                                Enemy member;
                                member = (Enemy) candidate;
                                if (!member.isHidden() && !member.isDead() &&
                                    member.canAct() && (member.params[16] & 4) != 0)
                                {
                                	int x, y;
                                	x = member.getX();
                                	y = member.getY();

                                	// The member's point is tested as a box 2 px across.
                                	if (GameEngine.rectsOverlap(this.getX() + this.params[4], this.getY() + this.params[5], 
                                                      this.getX() + this.params[4] + this.params[6],
                                                      this.getY() + this.params[5] + this.params[7],
                                                      x - 1, y - 1, x + 1, y + 1))
                                    {
                                        this.children[this.params[15]] = member;
                                        this.params[15]++;
                                    }
                                }
                            }
                        }

						count = this.memberCount();
                        // Expects memberCount() to be no more than params[15], the number of
                        // entries filled above.
                        for (int i = 0; i < count; i++)
                        {
                           Enemy member;
                           member = (Enemy) this.children[i];       
                           if (member.canAct())
                           {
                               int offsetX;

                               // Members line up on this object's row, starting at x + params[4].
                               int tx = this.getX() + this.params[4];
                               int ty = this.getY();

                               int adjust = this.memberCount();
                               // alternate members left and right of the center
                               offsetX = ((i & 1) > 0 ? ((i + 1) / 2) : -i / 2);

                           	   // Slots are 22 px apart around the middle of the box width
                           	   // params[6]. With 3 members and width 88, i = 0, 1, 2 give slot
                           	   // offsets 0, 1, -1 and x offsets 44, 66, 22. With 2 members the
                           	   // base moves by -11, giving 33 and 55.
                           	   offsetX = this.params[6] / 2 + (((adjust & 1) - 1) * 22) / 2 + offsetX * 22;
                           	   // adjust is reused as the y offset: -5 normally and 10 when
                           	   // params[12] is 1.
                           	   adjust = -5;
                               if (this.params[12] == 1) {
                            	   adjust = 10;
                               }
                               member.homePos[0] = tx + offsetX; 
                               member.homePos[1] = ty + adjust;
                               member.setAttackTick(22);
                               // placeBehind positions the member relative to this object by
                               // params[4]; the homePos set just above is kept separately.
                               member.placeBehind(this);
                           }
                        }
                        // A gathered group goes to phase 1 (the alarm) once a member is engaged.
                        if (this.hasMembers())
                        {
                            this.updateChildren(0);
                        }

                        break;
                    case 1:

                        // With no member engaged any more the group drops to phase 3.
                        this.updateChildren(0);

                        // params[14] is both a flag and a timer: touching boundsA sets it to 1,
                        // and it then grows by frameTime until it passes params[10]. A negative
                        // params[10] turns the timeout off.
                        if (GameEngine.intersects(this.boundsA, this, GameEngine.player.bodyBox, GameEngine.player)
                                && this.params[14] == 0)
						{
                            this.params[14] = 1;
						}
						if (this.params[14] > 0 && this.params[10] >= 0 && this.hasMembers())
						{
                            this.params[14] += GameEngine.frameTime;
                            if (this.params[14] > this.params[10])
                            {
                                // the members hold their places (24) while phase 2 plays
                                this.setPhase(2);
                                this.updateChildren(1);
                            }
						}
                        break;
                    case 2:
                        if (this.actions.isFinished() && (this.children != null))
                        {
                           // Bit 1 of params[3] also calls markTiles with 1 and gives every member
                           // action 5 before the targets are cleared.
                           if ((this.params[3] & 1) != 0)
                           {
                              GameEngine.markTiles(this, 1, false);
                              this.updateChildren(2);
                           }

                           this.updateChildren(3);
                           // Clearing the counters and children ends the group: it stays in
                           // phase 2 and this case finds no children from then on.
                           this.params[15] = 0;
                           this.params[14] = 0;
                           this.children = null;
                        }                                
                        break;
                    default:
                        break;    
                }

                break;
        	}
        	case 20:
        	{
                if (this.isFrozen()) 
                {
                    break;
                }

                // Moves along a route of actor positions: params[0] is the first point's id,
                // params[1] the current one, where 0 or less means head for params[0], and
                // params[2] the speed per 1000 ms.
                int[] destination;
                if (this.isActive() && (this.params[0] > 0)
                        && (destination = this.params[1] <= 0
                                ? GameEngine.getActorPos(this.params[0])
                                : GameEngine.getActorPos(this.params[1])) != null) 
                {
					int dx, dy, x, y;
                    x = this.posX;
                    y = this.posY;

                    dx = GameEngine.toFixed(destination[0]) - this.posX;
                    dy = GameEngine.toFixed(destination[1]) - this.posY;

					// movePace is fixed-point per update: a speed of 2560 with frameTime 50 gives
					// 128.
					int movePace = this.params[2] * GameEngine.frameTime / 1000;

                    // Each axis moves by movePace toward the target or snaps to it when closer, so
                    // a diagonal move covers up to movePace on both axes at once.
                    if (Math.abs(dx) > movePace) 
                    {
                        x += (dx / Math.abs(dx)) * movePace;
                    } 
                    else 
                    {
                        x = GameEngine.toFixed(destination[0]);
                    }

                    if (Math.abs(dy) > movePace) 
                    {
                        y += (dy / Math.abs(dy)) * movePace;
                    } 
                    else 
                    {
                        y = GameEngine.toFixed(destination[1]);
                    }

                    this.setPosition(x, y);

                    // On arrival the route advances. From the target point (params[1] <= 0) it
                    // switches to getActorPos(params[0]); otherwise it moves on to nextRoutePoint of
                    // the current value.
                    if ((GameEngine.toPixels(x) == destination[0]) && 
                        (GameEngine.toPixels(y) == destination[1])) 
                    {
                    	if (this.params[1] <= 0) 
                        { 
                            this.params[1] = this.params[0]; 
                        } 
                        else 
                        {
                            this.params[1] = GameEngine.nextRoutePoint(this.params[1]); 
                        }
                    }
                }
				// While the object is active, a player overlapping its frame rectangle has its
				// pixel y set to params[3].
				if (this.isActive() && GameEngine.player != null && this.overlaps(GameEngine.player, GameEngine.player.bodyBox))
				{
                    GameEngine.player.setPixelY(this.params[3]);
				}
                break;
        	}
        	case 21:
        	{
                if (this.isFrozen() || this.isInactive()) 
                {
                    break;
                }

                // params[0] is the direction code, params[1] the countdown in milliseconds and
                // params[2] the stage written by setStage.
                if (this.actions == null) {
                    break;
                }
                Creature player = GameEngine.player;
                if (this.params[2] != 3) 
				{
                    GameObject actor; 
                    boolean detected; 
                    detected = false; 

					// Any active, unfrozen type-20 object whose frame overlaps boundsA sends this
					// object to stage 3 at once; stage 3 skips this check.
					for (actor = firstActor[0]; actor != null; actor = actor.next)
					{
							if ((actor.type == 20) &&
							   !(actor.isFrozen()) &&
							   actor.isActive() &&
							   actor.overlaps(this, this.boundsA))
							{
                                    detected = true;
                                    break;
							}
                    }

                    if (detected) 
                    {
                        this.setStage(3);
                        break;
                    } 
                    // The player touching boundsA starts stage 1, with a random direction, unless
                    // the object is already in stage 1.
                    if (this.params[2] != 1 && 
                    	player != null && 
						this.boundsA != null &&
						GameEngine.intersects(this.boundsA, this, player.bodyBox, player)) 
                    {
                        this.setStage(1);
                    }
                }
                this.params[1] -= GameEngine.frameTime;
				switch (this.params[2])
				{
                    case 0: {
						if (this.params[1] <= 0)
						{
							this.setStage(2);
						}
						break;
					}
					case 1:
					{
						int x, y, movePace;

						x = this.posX;
						y = this.posY;

						// 25600 fixed-point units per 1000 ms, so frameTime 40 gives 1024 per
						// update, applied on each axis whose direction bit is set.
						movePace = 25600 * GameEngine.frameTime / 1000;

						if ((this.params[0] & 0x400) != 0)
                            y -= movePace;
                        if ((this.params[0] & 0x800) != 0)
                            y += movePace;
                        if ((this.params[0] & 0x1000) != 0)
                            x -= movePace;
                        if ((this.params[0] & 0x2000) != 0)
                            x += movePace;

						// The move is kept only when the new point is inside the map and not
						// solid; otherwise the direction is reversed and the object rests in stage
						// 2.
						if (x > 0 && GameEngine.toPixels(x) < GameEngine.getMapWidth() && y > 0 &&
						    GameEngine.toPixels(y) < GameEngine.getMapHeight() &&
						    !GameEngine.isSolid(GameEngine.toPixels(x), GameEngine.toPixels(y)))
						{
							this.setPosition(x, y);
						}
						else
						{
							// bounce back along the opposite direction
							int dir = this.params[0];
							// Direction codes other than the four become -1.
							this.params[0] = dir == 1024 ? 2048
							        : dir == 4096 ? 8192 : dir == 2048 ? 1024 : dir == 8192 ? 4096 : -1;
							this.setStage(2);
						}

						if (this.params[1] <= 0) {
						  this.setStage(0);
						}

						break;                                        
					}
					case 2:
					{
                        if (this.params[1] <= 0)
                        {
                            this.setStage(0);
                        }                        
						break;
					}
					case 3:
                    {
						int periodsBefore, periodsNow;

						// periodsBefore uses the countdown from before this update's subtraction,
						// so the flag flips each time the countdown crosses a multiple of 200. From
						// 410 with frameTicks 50 the countdown drops to 360; 410 / 200 = 2 and
						// 360 / 200 = 1, so the flag flips.
						periodsBefore = (this.params[1] + GameEngine.frameTime) / 200;
						periodsNow = this.params[1] / 200;
						if (periodsBefore != periodsNow)
						{
							// Flag 64 hides the object from render, so the object blinks every 200
							// ms of countdown until it freezes at 0.
							this.setFlag(64, !this.hasFlag(64));
						}
                        if (this.params[1] <= 0)
                        {
                           this.freeze();
                        }
						break;
					}
					default:    
						break;
				}

                break;
        	}
        	case 23:
        	{
                if (this.isFrozen()) 
                {
                    break;
                }

                // scrollOffset, set by a type-67 trigger, is applied here and then cleared, so
                // only the first type-23 object in list order is shifted by it.
                if (GameEngine.scrollOffset != 0)
                {
                    this.setPosition(this.posX, this.posY - GameEngine.scrollOffset);
                    GameEngine.scrollOffset = 0;
                }

                if (GameEngine.player.hitPoints > 0 && 
                   GameEngine.player.state != 14)
                {
                    this.advanceAnimations();
                    // behavior is reloaded from params[0] each update and replaced by 6 while the
                    // player is in state 106; 6 matches neither case below, so the object then
                    // stands still.
                    this.behavior = this.params[0];
                    if (this.hit && this.hitPoints > 0)
                    {
                        // hitTime drops by frameTicks right after this check. With a positive
                        // frameTicks this branch therefore runs once each time hitTime is 1000, and
                        // hitPoints lose 5 per hit and never go below 0.
                        if (this.hitTime == 1000)
                        {
                            this.hitPoints -= 5;
                            if (this.hitPoints < 0) 
                            {
                                this.hitPoints = 0;
                            }

                            // aiState 20 marks the defeat, so once it is set the defeat branch
                            // repeats on every later pass through this check.
                            if (this.hitPoints <= 0 || this.aiState == 20)
                            {
                                this.playSequence(2, ANI_ONCE);
                                // The defeat sequence 2 plays once; updateMovement and
                                // updateAggressive see aiState 20 and remove the object.
                                GameEngine.player.setHomeDirection(0);
                                this.aiState = 20;
                                GameEngine.scrollStopped = true;
                                GameEngine.statCounters[3]++;
                            }
                        }
                        this.hitTime -= GameEngine.frameTime;
                        if (this.hitTime <= 0) {
                            this.hit = false;    
                        }
                    }

                    if (GameEngine.player.state == 106) {
                        this.behavior = 6;
                    }
                    switch (this.behavior)
                    {
                       case 3:
                       {
                          this.updateMovement();
                          break;
                       }
                       case 8:
                       {
                          this.updateAggressive();
                          break;
                       }
                       default:
                          break;
                    }
                }
                break;
        	}
        	case 24:
        	{
                // All the logic for type 24 is in updateBehavior, which makes its own freeze, view
                // and player checks.
                this.updateBehavior();
                break;
        	}
        	case 25:
            {
                if (this.isFrozen()) 
                {
                    break;
                }
                // While the player is in state 14, only fallKind 1 objects go on.
                if (GameEngine.player.state == 14 && this.fallKind != 1) 
                {
                    break;
                }
                this.advanceAnimations();
                // An object outside the view keeps animating but does not move.
                if (!this.isOnScreen()) 
                {
                    break;
                }
                switch (this.fallKind)
				{
					case 0:
					{
						// verticalStep is the vertical step per update. It is -4096 while rising
						// and 2048 once the object is more than toPixel(params[4]) above spawnY.
						// It becomes 0 after landing 10240 below spawnY. pastPeak latches the
						// switch to falling, so the rising step is never set again.
						int stepX = GameEngine.toFixed(this.params[5]);

                        if (!this.pastPeak)
                        {
                            this.verticalStep = -4096;
                        }

                        if (this.spawnY - this.posY > GameEngine.toFixed(this.params[4])) 
                        {
                            this.verticalStep = 2048; 
                            this.pastPeak = true;
                        }

                        if (this.pastPeak && (this.posY >= (this.spawnY + 10240))) 
                        {
                            this.posY = this.spawnY + 10240; 
                            stepX = 0;
                            this.verticalStep = 0; 
                            // landed marks the landing. The landing sequence, sound and timestamp
                            // happen only on the first update at the floor. Later updates wait for
                            // that sequence to end and then loop sequence 5.
                            if (!this.landed)
                            {
                                this.actions.startSequence(4, 1); 
                                this.landingTime = System.currentTimeMillis();
                                this.landed = true;
                                this.layer = 0;
                                GameEngine.playSound(27);
                            }
                            else if (this.actions.isFinished())
                            {
                                this.actions.startSequence(5, -1);
                                this.looping = true;
                            }
                        }

                        // posY is written directly at the floor, so this call is what raises flag
                        // 1 for the re-sort.
                        this.setPosition(this.posX + stepX * this.params[2], this.posY + this.verticalStep);

                        if (this.landed)
						{
                        	int[] box;
                            box = this.computeLocalBounds();
                            // The local box's far corner becomes a width and height before it is
                            // handed to intersects together with the object.
                            box[2] = Math.abs(box[2] - box[0]);
                            box[3] = Math.abs(box[3] - box[1]);
                            if (GameEngine.intersects(box, this, GameEngine.player.bodyBox, GameEngine.player)
                                    && !GameEngine.player.trapped) 
                            {
                                GameEngine.player.stunTime = 1000;
                                GameEngine.player.trapped = true;
                            }

                            // Removal comes at least 100 ms after landing and only once the
                            // looping sequence has started.
                            if (this.looping && System.currentTimeMillis() - this.landingTime >= 100L)
                            {
                                this.freeze();
                                this.unlink();
                            }
						}
						break;
					}
					case 1:
					{
						// dy follows the scroll speed, at the same rate as baseJump in behavior 9,
						// so the object keeps its place on screen while it descends.
						int dy = GameEngine.frameTime * GameEngine.scrollSpeed * 12 / 1000;
						// dx is the sign from params[2], multiplied by 1536 in the final move;
						// phases 2 and later set it to 0.
						int dx = this.params[2];
						int[] box;
						box = this.computeLocalBounds();
						// computeLocalBounds gives corners, and this turns them into x, y, width
						// and height for collides. The left edge moves left by half the width. The
						// width is then taken from the new left edge and doubled, so corners 10
						// and 30 give x 0 and width 60. The top moves down by half the height
						// while the height stays whole.
						box[0] = box[0] - (box[2] - box[0] >> 1);
						box[2] = Math.abs(box[2] - box[0]) << 1;
						box[3] = Math.abs(box[3] - box[1]);
						box[1] += box[3] >> 1;
						// holdPhase steps through the phases. Phase 0 counts phaseTicks from 0 to 7
						// and lasts eight updates. Phase 1 counts on to 13, lasts seven updates,
						// and then clears phaseTicks before the grab check.
						switch (this.holdPhase)
						{
							case 0:
								if (this.actions.isFinished())
								{
									this.actions.startSequence(21, 1);
								}
								if (this.phaseTicks <= 6)
								{
									this.phaseTicks++;
									break;
								}
								this.holdPhase = 1;
								break;
							case 1:
								if (this.actions.isFinished())
								{
									this.actions.startSequence(21, 1);
								}
								if (this.phaseTicks <= 12)
								{
									this.phaseTicks++;
									break;
								}
								this.phaseTicks = 0;
								this.holdPhase = 2;
								break;
							// Phase 2 either catches the player, switching the player to state 117
							// and taking a hold slot, or misses, playing sequence 23 and waiting
							// in phase 5 to be removed.
							case 2:
								dx = 0;
								if (GameEngine.intersects(box, this, GameEngine.player.bodyBox, GameEngine.player))
								{
									if (GameEngine.player.state != 117)
									{
										GameEngine.player.state = 117;
										GameEngine.player.playSequence(0, 1);
									}
									// nextHoldSlot is shared by all objects, so each object that
									// catches the player gets its own slot. The object is held
									// toPixel(holdSlot * 2) out from the player. The counter goes
									// back to 0 when a hold ends.
									this.holdSlot = nextHoldSlot;
									nextHoldSlot++;
									this.holdPhase = 3;
									break;
								}
								this.playSequence(23, 1);
								this.layer = 0;
								this.holdPhase = 5;
								GameEngine.playSound(21);
								GameEngine.statCounters[3]++;
								break;
							case 3:
								dx = 0;
								// Each time the hold sequence ends, the object decides whether to
								// keep holding or to let go.
								if (this.actions.isFinished())
								{
									// The hold goes on while the player's health is under 60 and
									// the player is not in state 0; player state 14 moves the
									// object to phase 6 and frees the slots.
									if (GameEngine.player.health < 60 && GameEngine.player.state != 0)
									{
										this.actions.startSequence(26, 1);
										if (GameEngine.player.state == 14)
										{
											this.holdPhase = 6;
											nextHoldSlot = 0;
											dy = 0;
										}
										if (this.params[2] < 0)
										{
											// If the offset would reach the player's body edge,
											// holdSlot drops to 0 and the object sits on the
											// player's x. It is held 15360 above the player's y.
											if (this.posX - GameEngine.toFixed(2 * this.holdSlot)
													<= GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0]))
											{
												this.holdSlot = 0;
											}
											this.setPosition(GameEngine.player.posX - GameEngine.toFixed(this.holdSlot << 1),
													GameEngine.player.posY - 15360);
										}
										else if (this.params[2] > 0)
										{
											if (this.posX + GameEngine.toFixed(2 * this.holdSlot)
													>= GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]))
											{
												this.holdSlot = 0;
											}
											this.setPosition(GameEngine.player.posX + GameEngine.toFixed(this.holdSlot << 1),
													GameEngine.player.posY - 15360);
										}
										break;
									}
									// Letting go moves the object 1280 to the left and starts
									// phase 4, which sinks 2048 per update until it leaves the
									// view or the sequence ends.
									this.actions.startSequence(22, 1);
									this.setPosition(this.posX - 1280, this.posY);
									this.holdPhase = 4;
									nextHoldSlot = 0;
									dy = 0;
									if (GameEngine.player.state != 14)
									{
										GameEngine.statCounters[3]++;
									}
									GameEngine.playSound(21);
								}
								break;
							case 4:
								dx = 0;
								dy = 0;
								this.setPosition(this.posX, this.posY + 2048);
								// cameraY + 57344 is the bottom of the view as isOnScreen measures
								// it, so objects leave once they drop below it.
								if (this.posY > GameEngine.cameraY + 57344 || this.actions.isFinished())
								{
									this.freeze();
									this.unlink();
								}
								break;
							case 5:
								dx = 0;
								dy = 0;
								if (this.posY > GameEngine.cameraY + 57344 || this.actions.isFinished())
								{
									this.freeze();
									this.unlink();
								}
								break;
							case 6:
								dx = 0;
								dy = 0;
								if (this.params[2] < 0)
								{
									if (this.posX - GameEngine.toFixed(2 * this.holdSlot)
											<= GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0]))
									{
										this.holdSlot = 0;
									}
									this.setPosition(GameEngine.player.posX - GameEngine.toFixed(this.holdSlot << 1),
											GameEngine.player.posY - 15360);
								}
								else if (this.params[2] > 0)
								{
									if (this.posX + GameEngine.toFixed(2 * this.holdSlot)
											>= GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]))
									{
										this.holdSlot = 0;
									}
									this.setPosition(GameEngine.player.posX + GameEngine.toFixed(this.holdSlot << 1),
											GameEngine.player.posY - 15360);
								}
								if (this.actions.isFinished())
								{
									this.freeze();
									this.unlink();
								}
								break;
							default:
								break;
						}
						// While the player is in state 14 nothing moves, not even the
						// scroll-relative dy.
						if (GameEngine.player.state != 14)
						{
							this.setPosition(this.posX + dx * 1536, this.posY + dy);
						}
						break;
                    }
                    case 2:
                    {
                        // Same values, so nothing changes; this kind only waits for the view
                        // bottom or the end of its sequence.
                        this.setPosition(this.posX, this.posY);
                        if (this.posY > GameEngine.cameraY + 57344 || this.actions.isFinished())
                        {
                            this.freeze();
                            this.unlink();
                        }
                        break;
                    }
                    default:
                        break;
				}

            	break;
            }
        	case 27:
        	{
                if (this.isFrozen() || this.isInactive()) 
                {
                    break;
                }
                Creature player = GameEngine.player;
                // params[1] is the stage: 0 waiting, 1 lowering layer, 2 blast and 3 lingering
                // area; params[0] is the lowering rate.
                switch (this.params[1]) 
                {
                    case 0: 
                        // A boundsA with zero width or height triggers at once; otherwise the
                        // player must touch it.
                        if (player != null && this.boundsA != null
                          && (this.boundsA[2] <= 0 
                          || this.boundsA[3] <= 0 
                          || GameEngine.intersects(this.boundsA, this, player.bodyBox, player))) 
                        {
                            this.params[1] = 1;
                            // The third argument is 500 / params[0], so params[0] must not be 0
                            // here.
                            GameEngine.spawnActor(27, 71, 500 / this.params[0], this.getX(), true);
                        }
                        break; 
                    case 1:
                    {
                        // layer drops by params[0] per 1000 ms: params[0] 200 with frameTime 50
                        // removes 10 per update.
                        int width = this.layer - this.params[0] * GameEngine.frameTime / 1000;
                        if (width <= 0) 
                        {
                            width = 0;
                            this.params[1] = 2;
                            this.playSequence(6, ANI_ONCE);
                            GameEngine.shakeScreen(1000, 1, 1, 40);
                            GameEngine.playSound(27);
                        }
                        // setLayer raises flag 1 because layer is part of sortKey, and render
                        // draws the sprite raised by the layer.
                        this.setLayer(width);
                        break; 
                    }
                    case 2:
                    {
                        // The blast box runs from -25 to +25 around the object, 51 px square.
                        int blastBox[] = new int[]{-25, -25, 51, 51};
                    	// Damage is checked only while the animator shows the middle frame of the
                    	// blast sequence.
                    	if ((this.actions.frameIndex == this.actions.getFrameCount() / 2) &&
                            GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), blastBox, this)) 
                        {
                            // knockDown gets 4096 when the object is left of the player and 8192
                            // otherwise.
                            GameEngine.player.knockDown(2, 
                        								(this.getX() < GameEngine.player.getX()) ? 4096 : 8192, 
                        								30);
                        }
                        if (this.actions.isFinished()) 
                        {
                            this.params[1] = 3;
                            this.playSequence(3, -1);
                        }
                        break;
                    }
                    case 3:
                        // While the player's pixel point is inside bodyBox, poisonWithKind is
                        // called every update.
                        if (GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), this.bodyBox, this))
                        {
                        	GameEngine.player.poisonWithKind(100, 1);
                        }
                        break;     
                    default:
                        break;
                }
                break;
        	}
        	case 28:
        	{
                if (this.isFrozen()) 
                {
                    break;
                }

                // A showing hint whose hintActor is hidden ends the object at once through step 4.
                if (GameEngine.isHintShowing() && GameEngine.hintActor.isHidden()) 
                {
                    this.setStep(4); 
                }

                switch (this.params[0]) 
                {
                    case 0: 
                    {
                    	int dx, dy;
                        // params[1] and params[2] are the heading from getDirectionTo, multiplied
                        // by the speed params[4] and shifted right by 8.
                        dx = (this.params[1] * this.params[4]) >> 8;
                        dy = (this.params[2] * this.params[4]) >> 8;

                        this.setX(this.posX + dx);
                        this.setY(this.posY + dy);

                        int riseSpeed, height;
                        height = this.params[3];
                        riseSpeed = this.params[5];

                        if (height > 0 || riseSpeed > 0) 
                        {
                            // height and riseSpeed follow a parabola. With frameTime 50,
                            // scaledSpeed(-512) is -409 and the half gravity term is -164, so
                            // riseSpeed 2560 adds 2048 - 164 = 1884 to height and drops to 2151.
                            height += scaledSpeed(riseSpeed) + (scaledSpeed(scaledSpeed(-512)) >> 1);
                            riseSpeed += scaledSpeed(-512);
                            // riseSpeed never drops below -3072.
                            if (riseSpeed < -3072) 
                            {
                                riseSpeed = -3072; 
                            }
                        }
                        this.params[3] = height;
                        this.params[5] = riseSpeed;

                        // Once both values are non-positive and riseSpeed is negative, both are
                        // zeroed, so the update above stops running.
                        if (!(height == 0 && riseSpeed == 0) && height <= 0 && riseSpeed < 0) 
                        {
                            this.params[3] = 0;
                            this.params[5] = 0;
                        }

                        height = this.params[3];
                        riseSpeed = this.params[5];

                        // A falling object is put on layer 0 so it sorts with grounded objects.
                        if (riseSpeed <= 0) 
                        {
                            this.setLayer(0);
                        }
                        this.firstChild.setX(this.posX);
                        this.firstChild.setY(this.posY);
                        // When height is no longer positive the flight ends: step 1 begins and
                        // the child freezes.
                        if (height <= 0) 
                        {
                            this.setStep(1); 
                            this.params[3] = 0;
                            this.firstChild.freeze(); 
                        }

                        break;
                    }
                    case 1: 
                    {
                    	// params[4] is not reduced, so the object slides at a quarter of its
                    	// flight speed until it is blocked or params[7] runs out; a quarter at or
                    	// below toFixed(2) stops it.
                    	int speed = this.params[4] >> 2; 

                        if (speed <= GameEngine.toFixed(2)) {
                            this.params[4] = 0;
                        }
                        int newX, newY;
                        newX = this.posX;
                        newY = this.posY;

                        if (speed > GameEngine.toFixed(2)) {
                            newX += (this.params[1] * speed) >> 8;
                            newY += (this.params[2] * speed) >> 8;
                        }

                        // The step is taken only when the destination pixel is not solid, so a
                        // wall stops the slide without changing direction.
                        if (speed > GameEngine.toFixed(2) && 
                           !GameEngine.isSolid(GameEngine.toPixels(newX), GameEngine.toPixels(newY))) {
                            this.setX(newX);
                            this.setY(newY);
                        }

                        this.params[7] -= GameEngine.frameTime;
                        if (this.params[7] <= 0) 
                        {
                            this.setStep(2);
                        }                        

                    	break;
                    }
                    case 2: 
                        // The blast repeats case 2 of type 27.
                        if (this.actions.frameIndex == this.actions.getFrameCount() / 2) 
                        {
                        	int[] blastBox = new int[]{-25, -25, 51, 51};
                        	if (GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), blastBox, this)) 
							{
								GameEngine.player.knockDown(2, 
                        								(this.getX() < GameEngine.player.getX()) ? 4096 : 8192, 
                        								30);
							}
                        }
                        if (this.actions.isFinished()) 
                        {
                            this.setStep(3);
                        } 
                        break;

                    case 3: 
                        if (GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), this.bodyBox, this))
                        {
                        	GameEngine.player.poisonWithKind(100, 1);
                        }
                        // params[6] is the lingering time, 750 ms as throwAt sets it.
                        this.params[6] -= GameEngine.frameTime;
                        if (this.params[6] <= 0) 
                        {
                            this.setStep(4);
                        }
                        break;
                    // Step 4 removes both the helper and this object; the helper must still be
                    // set, since firstChild is dereferenced without a check.
                    case 4: 
                        this.freeze(); 
                        this.firstChild.unlink(); 
                        this.firstChild = null; 
                        this.unlink(); 
                        break;
                    default:
                        break;
                }
                break;
        	}
        	case 60:
        	{
                if (this.isFrozen()) 
                {
                    break;
                }

                // params[6] is the hazard state: 0 armed, 1 arming, 2 disarmed, 3 disarming; arm,
                // disarm and tryActivate write it.
                switch (this.params[6]) 
                {
                    case 0: 
                    case 2: 
                        if (this.actions != null)
                        {
                            // In states 0 and 2 the current sequence is passed again with a single
                            // repeat on every update.
                            this.playSequence(this.actions.sequenceId, ANI_ONCE);
                        }
                        if (this.params[6] == 0) 
                        {
                               // Contact while armed takes the player off any climbing object and
                               // hands the hazard to GameEngine.touchHazard.
                               if (this.isActive() && this.touches(GameEngine.player)) 
                               {
                            	   if (!this.isInactive())
                            	   {
                            		   if (GameEngine.player.isClimbing())
                            		   {
                            			   GameEngine.player.climbObject.stopRun();
                            		   }
                            		   GameEngine.touchHazard(this);
                            	   }
                               }
                        }

                        break;

                    case 1: 
                    	// State 1 becomes armed when its sequence ends and state 3 becomes
                    	// disarmed, so each change waits for its animation.
                    	if (this.actions.isFinished())
                        {
                            this.arm();
                        }
                        break;
                    case 3:
                        if (this.actions.isFinished()) 
                        {
                            this.disarm(); 
                        }
                        break;
                    default:
                        break;
                }

                break;
        	}
        	case 61:
            {
                if (this.isInactive()) 
                {
                    break;
                }
                if (GameEngine.player == null) 
                {
                    break;
                }
                if (GameEngine.intersects(this.boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) 
                {
                    // Flag 2 latches while the player stays on boundsA, so the action fires once
                    // per contact; leaving clears it.
                    if (!this.hasFlag(2)) 
                    {
                        this.setFlag(2, true); 
                        // params[1] and params[2] give the view position, and params[3], params[4]
                        // and params[5] the ids to activate, deactivate and freeze.
                        applySwitchAction(this.params[1], this.params[2], 
                        		this.params[3], this.params[4], this.params[5]);
                        // params[6] 0 makes the switch single-use by freezing it after the first
                        // firing.
                        if (this.params[6] == 0) 
                        {
                            this.freeze(); 
                        }
                    }
                } 
                else 
                { 
                    if (this.hasFlag(2)) 
                    {
                        this.setFlag(2, false); 
                    }
                }

                break;
            }
        	case 62:
        	{
                if (this.isInactive()) 
                {
                    break;
                }
                boolean allMatch = false;
                // Checks the objects with ids params[0] to params[2]; ids without an object are
                // skipped, and the check passes only when at least one object was found and every
                // found object matched.
                for (int i = 0; i < 3; i++) 
                {
                    GameObject actor = findByIdNumber(this.params[i]);
                    if (actor == null) 
                    {
                        continue;
                    } 
                    int testedFlag = -1;
                    boolean expected = true;
                    // params[3] picks the test: 0 needs flag 2 set, 1 needs it clear, 2 needs flag
                    // 4 set. Any other value leaves testedFlag at -1, which hasFlag treats as any
                    // flag, with true expected.
                    switch (this.params[3]) 
                    {
                        case 0:
                            testedFlag = 2; 
                            expected = true;
                            break;

                        case 1:
                            testedFlag = 2; 
                            expected = false;
                            break;

                        case 2:
                            testedFlag = 4; 
                            expected = true; 
                            break;

                        default: 
                            StringBuffer sb = new StringBuffer();
                            sb.append("wrong param of ST_PARAM_ACTOR_STATE of actorID: ").append(this.id);
                            break;
                    }

                    boolean actorState = actor.hasFlag(testedFlag);
                    // params[9] ends up holding objectFlags of the last actor checked.
                    this.params[9] = actor.objectFlags;
                    if (actorState != expected) 
                    {
                        allMatch = false; 
                        break;
                    }
                    allMatch = true;
                }
                if (allMatch) 
                { 
                    // params[4] to params[8] give the view position and the three ids, and the
                    // object then freezes so it fires once.
                    applySwitchAction(this.params[4],
                                    this.params[5],
                                    this.params[6],
                                    this.params[7],
                                    this.params[8]);
                    this.freeze(); 
                }
                break;
        	}
        	case 64:
        	{
                // params[1] is the state written by switchState: 0 idle, 1 starting, 2 on, 3
                // ending; each state waits for its sequence except 2, which waits on a timer.
                switch (this.params[1]) 
                {
				case 0: {
					// With params[2] 1 the player must stand in boundsA and hold key 5 or key 11;
					// with params[2] 0 the object starts once something else activates it.
					if (this.params[2] == 1) 
					{
						if (GameEngine.intersects(this.boundsA, this, GameEngine.player.bodyBox, GameEngine.player)
								&&
								(GameEngine.isKeyDown(5) || GameEngine.isKeyDown(11))) {
							this.activate(); 
							this.switchState(1);
						}
						break;
					} 
                    if ((this.params[2] == 0) && this.isActive())
                    {
                        this.switchState(1);
                    }
					break;
				}
				case 1: {
					if (this.actions.isFinished()) {
						this.switchState(2); 
					}
					break;
				}
				case 2: {
					// params[11] counts milliseconds in state 2; a negative params[7] keeps the
					// object on indefinitely.
					this.params[11] += GameEngine.frameTime; 
					if ((this.params[7] >= 0) &&
							(this.params[11] > this.params[7])) {
						this.switchState(3);
					}
					break;
				}
				case 3: {
					if (this.actions.isFinished()) {
						this.switchState(0);
					}
					break;
				}
				default:
					break;
				}
                break;
        	}
        	case 65:
        	{
                if (this.isInactive()) 
                {
                    break;
                }
                if (GameEngine.player == null) 
                {
                    break;
                }

                // Like type 61, but it freezes on the first contact and runs GameEngine event
                // params[0], so it fires once.
                if (GameEngine.intersects(this.boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) 
                {
                    if (!this.hasFlag(2)) 
                    {
                        this.setFlag(2, true); 
                        this.freeze(); 
                        GameEngine.pendingEvent = this.params[0]; 
                        GameEngine.applyPendingEvent(); 
                    }
                } 
                else 
                {
                    if (this.hasFlag(2)) 
                    {
                        this.setFlag(2, false); 
                    }
                }

                break;
        	}
        	case 66:
        	{
                this.updateTrap(); 
        		break;
        	}
        	case 67:
        	{
        		if (this.isFrozen())
        		{
        			break;
        		}
                // params[0] picks the trigger: 0 sets the trigger box and scroll speed, 3 puts the
                // player in state 106, 4 locks the camera at the band's bottom, 5 sets
                // player.exploding and 6 sets player.dead.
                if (this.params[0] == 4 && 
                		(GameEngine.cameraY < this.posY - 57344) && 
                		!this.hasFlag(2))
                {
                	GameEngine.scrollStopped = false; 
                }

                // The band runs from posY to posY plus boundsA[3] in fixed-point; outside it flag
                // 2 is cleared, so triggers other than 4 fire again on the next entry.
                if (GameEngine.cameraY > (this.posY + GameEngine.toFixed(this.boundsA[3])) || 
                    GameEngine.cameraY < this.posY)
                {	
                    if (this.params[0] != 4)
                    {
                        this.setFlag(2, false);
                    }
                } 
                else 
                {	
                    if (this.params[0] == 0) 
                    {
                        GameEngine.triggerBox[0] = this.posX + GameEngine.toFixed(this.boundsA[0]);
                        GameEngine.triggerBox[1] = this.posY + GameEngine.toFixed(this.boundsA[1]);
                        // The trigger box is always 320 px wide in fixed-point, whatever
                        // boundsA[2] is.
                        GameEngine.triggerBox[2] = GameEngine.toFixed(320);
                        GameEngine.triggerBox[3] = GameEngine.toFixed(this.boundsA[3]);

                        GameEngine.scrollSpeed = GameEngine.toFixed(this.params[1]);

                        if (!this.hasFlag(2)) 
                        {
                            this.setFlag(2, true);
                        }
                    } 

                    if ((this.params[0] == 3) && !this.hasFlag(2)) 
                    {
                        GameEngine.player.state = 106;
                        if (!this.hasFlag(2)) 
                        {
                            this.setFlag(2, true);
                        }
                    } 

                    if (this.params[0] == 4 && !this.hasFlag(2)) 
                    {	
                        if (GameEngine.cameraY <= (this.posY + GameEngine.toFixed(24))) 
                        {
                            // scrollOffset records how far the camera jumps, so the player here
                            // and the first type-23 object later shift by the same amount.
                            GameEngine.scrollOffset = GameEngine.cameraY - ((this.posY + 
                                                           GameEngine.toFixed(this.boundsA[3])) - 
                                                           57344); 
                            GameEngine.cameraY = this.posY + 
                                          GameEngine.toFixed(this.boundsA[3]) - 57344; 
                            GameEngine.player.setPosition(GameEngine.player.posX, GameEngine.player.posY - GameEngine.scrollOffset); 
                        } 

                        // Kind 4 waits until scrollStopped is set, which happens when a type-23
                        // object is defeated, before it releases the scroll and latches.
                        if (!this.hasFlag(2) && GameEngine.scrollStopped) 
                        {
                            GameEngine.scrollStopped = false;
                            this.setFlag(2, true); 
                            GameEngine.scrollOffset = 0; 
                        }
                    }

                    if (this.params[0] == 5 && !this.hasFlag(2)) 
                    {	
                        GameEngine.player.exploding = true; 

                        if (!this.hasFlag(2)) 
                        {
                            this.setFlag(2, true); 
                        }
                    }

                    if (this.params[0] == 6 && !this.hasFlag(2)) 
                    {	
                    	GameEngine.player.dead = true; 

                        if (!this.hasFlag(2)) 
                        {
                            this.setFlag(2, true); 
                        }
                    }
                }

                break;
        	}
        	case 68:
        	{
                if (this.isInactive()) 
                {
                    break;
                }
                if (!this.isOnScreen()) 
                {
                    break;
                }
                // Spawns through GameEngine.spawnActor with kind 16 + params[0] once the object is
                // on screen, then freezes, so it fires once.
                GameEngine.spawnActor(16 + this.params[0], this.params[1], 
                					this.params[2], this.getX(), this.params[3] != 0);

                this.freeze();

                break;
        	}
        	default:
        		break;
        }

        this.followParent();
    }
    int[] moveTarget;
    private boolean pending;
    
    /**
     * Speed is frameScale in turbo mode unless flag 256 is set, and 10/16 of it otherwise:
     * frameScale 32 gives 20. Both animators advance by the same amount.
     */
    int advanceAnimations() {
        int speed;
        if (GameEngine.turbo && !this.hasFlag(256)) {
            speed = GameEngine.frameScale;
        }
        else {
            speed = 10 * GameEngine.frameScale / 16;
        }
        if (this.actions != null) {
            this.actions.advance(speed);
        }
        if (this.overlay != null) {
            this.overlay.advance(speed);
        }
        return speed;
    }
    
    /**
     * Calls markTiles with 1 when a body box exists, then sets flag 4. The object stays in the
     * list until something unlinks it, and update and render skip it from then on.
     */
    void freeze() {
        if (this.bodyBox != null) {
            GameEngine.markTiles(this, 1, false);
        }
        this.setFlag(4, true);
    }
    
    /**
     * Type-13 objects also call markTiles: with 0 on activation and with 1 on deactivation, the
     * value freeze also uses.
     */
    final void activate() {
        this.setFlag(8, true);
        if (this.type == 13) {
            GameEngine.markTiles(this, 0, false);
        }
    }
    
    final void deactivate() {
        this.setFlag(8, false);
        if (this.type == 13) {
            GameEngine.markTiles(this, 1, false);
        }
    }
    
    final boolean isActive() {
        return this.hasFlag(8);
    }
    
    final boolean isInactive() {
        return !this.hasFlag(8);
    }
    
    final boolean isFrozen() {
        return this.hasFlag(4);
    }
    
    /**
     * -1 makes the id lookup in attachTo fail, which clears parent and anchorOffsets; the argument
     * is not read.
     */
    public final void detach(final int unusedId) {
        this.attachTo(-1, 0, 0, 0, 0);
    }
    
    /**
     * An id with no object detaches instead. Offsets are given in pixels; outside screenMode 9
     * they are scaled by 176/240, so 240 becomes 176.
     */
    public final void attachTo(final int parentId, final int offsetX, final int offsetY, final int width, final int height) {
        final GameObject newParent;
        if ((newParent = findByIdNumber(parentId)) == null) {
            this.parent = null;
            this.anchorOffsets = null;
            return;
        }
        this.parent = newParent;
        if (this.anchorOffsets == null) {
            this.anchorOffsets = new int[6];
        }
        if (GameEngine.screenMode == 9) {
            this.anchorOffsets[0] = GameEngine.toFixed(offsetX);
            this.anchorOffsets[1] = GameEngine.toFixed(offsetY);
            this.anchorOffsets[2] = GameEngine.toFixed(width);
            this.anchorOffsets[3] = GameEngine.toFixed(height);
        }
        else {
            this.anchorOffsets[0] = GameEngine.toFixed(offsetX) * 176 / 240;
            this.anchorOffsets[1] = GameEngine.toFixed(offsetY) * 176 / 240;
            this.anchorOffsets[2] = GameEngine.toFixed(width) * 176 / 240;
            this.anchorOffsets[3] = GameEngine.toFixed(height) * 176 / 240;
        }
        // The parent's present position is recorded so that followParent moves this object only by
        // the parent's later motion.
        this.anchorOffsets[4] = this.parent.posX;
        this.anchorOffsets[5] = this.parent.posY;
    }
    
    /**
     * Adds the parent's motion since the last call, then clamps the position into the rectangle
     * anchorOffsets[0..3] relative to the parent. A parent move of +512 in x moves this object by
     * +512 before the clamp.
     */
    public final void followParent() {
        if (this.parent == null) {
            return;
        }
        // A frozen parent is detached; anchorOffsets becomes null, so the next check returns.
        if (this.parent.hasFlag(4)) {
            this.detach(-1);
        }
        if (this.anchorOffsets == null) {
            return;
        }
        final int dx = this.parent.posX - this.anchorOffsets[4];
        final int dy = this.parent.posY - this.anchorOffsets[5];
        this.posX += dx;
        this.posY += dy;
        this.anchorOffsets[4] = this.parent.posX;
        this.anchorOffsets[5] = this.parent.posY;
        this.setPosition(Math.min(Math.max(this.parent.posX + this.anchorOffsets[0], this.posX), this.parent.posX + this.anchorOffsets[0] + this.anchorOffsets[2]), Math.min(Math.max(this.parent.posY + this.anchorOffsets[1], this.posY), this.parent.posY + this.anchorOffsets[1] + this.anchorOffsets[3]));
    }
    
    /**
     * moveTarget holds [0..1] the target position and [2..3] the velocity per 1000 frameScale
     * units. -1 keeps the current coordinate on that axis.
     */
    void setMoveTarget(final int x, final int y, final int speed, final int duration) {
        this.moveTarget = new int[4];
        if (x == -1) {
            this.moveTarget[0] = this.posX;
        }
        else {
            this.moveTarget[0] = GameEngine.toFixed(x);
        }
        if (y == -1) {
            this.moveTarget[1] = this.posY;
        }
        else {
            this.moveTarget[1] = GameEngine.toFixed(y);
        }
        // dx and dy are fixed-point distances from the present position.
        final int dx = this.moveTarget[0] - this.posX;
        final int dy = this.moveTarget[1] - this.posY;
        final int distance = GameEngine.distance(dx, dy);
        this.moveTarget[2] = 0;
        this.moveTarget[3] = 0;
        final int fixedSpeed;
        // A nonzero speed wins and gives a velocity along the line to the target; with no distance
        // or no speed, a positive duration in milliseconds spreads the move: dx 5120 over 500 ms
        // gives 10240 per 1000.
        if (distance != 0 && (fixedSpeed = GameEngine.toFixed(Math.abs(speed))) != 0) {
            this.moveTarget[2] = fixedSpeed * dx / distance;
            this.moveTarget[3] = fixedSpeed * dy / distance;
        }
        else if (duration > 0) {
            this.moveTarget[2] = dx * 1000 / duration;
            this.moveTarget[3] = dy * 1000 / duration;
        }
        else {
            this.moveTarget[2] = Integer.MAX_VALUE;
            this.moveTarget[3] = Integer.MAX_VALUE;
        }
    }
    
    /**
     * Returns true when there is no target or it has been reached. Reaching it clears moveTarget.
     */
    boolean stepTowardTarget() {
        if (this.moveTarget == null) {
            return true;
        }
        final int dx = this.moveTarget[0] - this.posX;
        final int dy = this.moveTarget[1] - this.posY;
        // frameScale is treated as milliseconds here: a velocity of 10240 with frameScale 50 steps
        // 512. The long arithmetic keeps the product from overflowing int before the division.
        final int stepX = (int) ((long) this.moveTarget[2] * GameEngine.frameScale / 1000);
        final int stepY = (int) ((long) this.moveTarget[3] * GameEngine.frameScale / 1000);
        // Each axis snaps to the target when the remaining distance is within one step, so the
        // object never overshoots.
        this.setPosition((Math.abs(dx) > Math.abs(stepX)) ? (this.posX + stepX) : this.moveTarget[0], (Math.abs(dy) > Math.abs(stepY)) ? (this.posY + stepY) : this.moveTarget[1]);
        // Arrival is judged in whole pixels, so a sub-pixel remainder still counts as arrived.
        if (GameEngine.toPixels(this.moveTarget[0]) == GameEngine.toPixels(this.posX) && GameEngine.toPixels(this.moveTarget[1]) == GameEngine.toPixels(this.posY)) {
            this.moveTarget = null;
            return true;
        }
        return false;
    }
    
    /**
     * The power argument is not read; sweepHits always receives 30.
     */
    private void sweepFromPosition(final int direction, final int reach, final int depth, final int unusedPower, final boolean hitsPlayer, final int playerDamage) {
        sweepHits(GameEngine.toPixels(this.posX), GameEngine.toPixels(this.posY), direction, reach, depth, 30, hitsPlayer, playerDamage);
    }
    
    /**
     * Enemies (type 12) take a hit, type 14 objects switch to mode 1, and the hero is tested only
     * when hitsPlayer is set.
     */
    private static void sweepHits(final int x, final int y, final int direction, final int reach, final int depth, final int power, final boolean hitsPlayer, final int playerDamage) {
        GameObject next;
        for (GameObject actor = GameObject.firstActor[0]; actor != null; actor = next) {
            // The link is read first, so the walk does not depend on what takeHit or setMode do
            // to the current object's next.
            next = actor.next;
            if (actor.type == 12) {
                final Enemy enemy;
                // Enemies that are knocked down, hidden or cooling are skipped.
                if ((enemy = (Enemy)actor).isKnockedDown() || enemy.isHidden() || enemy.isCooling()) {
                    continue;
                }
                if (!isInside(x, y, enemy, direction, reach, depth)) {
                    continue;
                }
                enemy.takeHit(3, direction, power);
            }
            else if (actor.type == 14 && actor.isResting() && isInside(x, y, actor, direction, reach, depth)) {
                actor.setMode(1);
            }
        }
        if (hitsPlayer && isInside(x, y, GameEngine.player, direction, reach, depth)) {
            // knockDown receives the sweep direction and playerDamage.
            GameEngine.player.knockDown(2, direction, playerDamage);
        }
    }
    
    public void render() {
        // Frozen objects are skipped unless active3 is set. Flag 64 skips drawing and the
        // GameEngine.updateObject call below.
        if (this.hasFlag(4) && !this.active3) {
            return;
        }
        if (this.hasFlag(64)) {
            return;
        }
        // Screen coordinates are refreshed first, so every case and GameEngine.updateObject see
        // this frame's camera.
        this.updateScreenPos();
        switch (this.type) {
            case 62: {
                if (this.isInactive()) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 61: {
                if (this.isInactive()) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 66: {
                if (this.isInactive()) {
                    break;
                }
                if (this.params[0] == 6 && this.params[2] < 0) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 65: {
                if (this.isInactive()) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 29: {
                if (this.hasFlag(4) || this.isInactive()) {
                    break;
                }
                // After itself, type 29 draws each point stored by appendPoint: params[0] counts
                // the points and each point is three values, x, y and sequence, drawn relative to
                // the player's pixel position.
                if (this.actions == null || GameEngine.selectedSlot == -1) {
                    break;
                }
                this.actions.sheet.setVariant(this.colorVariant);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                this.actions.draw();
                final int playerCellX = GameEngine.toPixels(GameEngine.playerX);
                final int playerCellY = GameEngine.toPixels(GameEngine.playerY);
                // With 2 points entriesEnd is 7, so i takes 1 and 4.
                final int entriesEnd = 1 + this.params[0] * 3;
                for (int i = 1; i < entriesEnd; i += 3) {
                    this.actions.posX = this.params[i] - playerCellX;
                    this.actions.posY = this.params[i + 1] - playerCellY;
                    this.actions.startSequence(this.params[i + 2], -1);
                    this.actions.draw();
                }
                break;
            }
            case 20: {
                if (this.hasFlag(4)) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 21: {
                if (this.hasFlag(4)) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 64: {
                // params[12] nonzero on an active object sets stateChanged every frame, and with a
                // selected slot the object is drawn through drawHighlight instead of plainly.
                if (this.hasFlag(8) && this.params[12] != 0) {
                    GameEngine.stateChanged = true;
                }
                this.actions.sheet.setVariant(this.colorVariant);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.hasFlag(8) && this.params[12] != 0 && GameEngine.selectedSlot != -1) {
                    this.drawHighlight();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 60: {
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 63: {
                if (this.hasFlag(4)) {
                    break;
                }
                if (this.isInactive() && !this.active3) {
                    break;
                }
                if (this.actions == null) {
                    break;
                }
                if (this.params[8] != 0) {
                    GameEngine.stateChanged = true;
                }
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.params[8] != 0 && GameEngine.selectedSlot != -1) {
                    this.drawHighlight();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 24: {
                if (this.isInactive() || !this.isOnScreen()) {
                    break;
                }
                // Drawing is suppressed for behaviors 3, 4 and 8, for behavior 9 when behaviorStep is 0,
                // and for behavior 11 when riseStep is 0.
                if ((this.behavior != 4 && this.behavior != 3 && this.behavior != 8 && (this.behavior != 9 || this.behaviorStep != 0) && (this.behavior != 11 || this.riseStep != 0)) && this.actions != null) {
                    if (this.behavior == 1) {
                        this.actions.sheet.setVariant(1);
                    }
                    else if (this.behavior == 7) {
                        this.actions.sheet.setVariant(2);
                    }
                    else if (this.behavior == 0 || this.behavior == 2) {
                        this.actions.sheet.setVariant(0);
                    }
                    else {
                        this.actions.sheet.setVariant(this.colorVariant);
                    }
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 17: {
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                this.actions.draw();
                break;
            }
            case 16: {
                if (this.hasFlag(4) || this.isInactive() || this.params[0] != -1) {
                    break;
                }
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.params[7] != 0 && GameEngine.selectedSlot != -1) {
                    this.drawHighlight();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 15: {
                if (this.params[5] != 0) {
                    GameEngine.stateChanged = true;
                }
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.params[5] != 0 && GameEngine.selectedSlot != -1) {
                    this.drawHighlight();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 14: {
                // A carried object is not drawn here, and a thrown one in mode 5 is drawn by draw
                // with its offset and angle.
                if (this.isCarried()) {
                    break;
                }
                if (this.params[4] == 5) {
                    this.draw(this.screenX, this.screenY);
                    break;
                }
                if (this.hasFlag(8) && this.params[5] != 0) {
                    GameEngine.stateChanged = true;
                }
                this.actions.sheet.setVariant(this.colorVariant);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.hasFlag(8) && this.params[5] != 0 && GameEngine.selectedSlot != -1) {
                    this.drawHighlight();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 13: {
                if (this.isInactive()) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                }
                if (this.overlay != null) {
                    this.overlay.sheet.setVariant(0);
                    this.overlay.posX = this.screenX;
                    this.overlay.posY = this.screenY;
                    this.overlay.draw();
                    break;
                }
                break;
            }
            case 5: {
                this.actions.sheet.setVariant(this.colorVariant);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                this.actions.draw();
                break;
            }
            case 19: {
                if (this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 23: {
                if (this.actions != null) {
                    // Variant 3 shows while a hit is counting down on a living object; behavior 4
                    // uses variant 3 either way, and other behaviors keep the variant from before.
                    switch (this.behavior) {
                        case 8: {
                            if (this.hitTime > 0 && this.hitPoints > 0) {
                                this.actions.sheet.setVariant(3);
                            }
                            else {
                                this.actions.sheet.setVariant(2);
                            }
                            break;
                        }
                        case 4: {
                            if (this.hitTime > 0 && this.hitPoints > 0) {
                                this.actions.sheet.setVariant(3);
                            }
                            else {
                                this.actions.sheet.setVariant(3);
                            }
                            break;
                        }
                        case 3: {
                            if (this.hitTime > 0 && this.hitPoints > 0) {
                                this.actions.sheet.setVariant(3);
                            }
                            else {
                                this.actions.sheet.setVariant(1);
                            }
                            break;
                        }
                    }
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 27: {
                if (this.hasFlag(4) || this.isInactive()) {
                    break;
                }
                if (this.actions == null) {
                    break;
                }
                if (1 == this.params[1]) {
                    final int height;
                    // The ring shrinks with height: a layer of 250 px gives width 5, and from 450
                    // px up the width is 1.
                    int width = ((height = GameEngine.toPixels(this.layer)) <= 0) ? 10 : (10 - height / 50);
                    if (width <= 0) {
                        width = 1;
                    }
                    int left = this.screenX - width;
                    // The centre row runs from screenX - width to screenX - 1.
                    GameEngine.fillTranslucentRect(GameEngine.graphics, left, screenY, left + width - 1, screenY, 1610612736, 255, 255);
                    // Rows above and below the centre line get narrower step by step
                    for (int row = 1; row < width / 2; ++row) {
                        ++left;
                        width -= 2;
                        GameEngine.fillTranslucentRect(GameEngine.graphics, left, screenY - row, left + width - 1, screenY - row, 1610612736, 255, 255);
                        GameEngine.fillTranslucentRect(GameEngine.graphics, left, screenY + row, left + width - 1, screenY + row, 1610612736, 255, 255);
                    }
                }
                this.actions.sheet.setVariant(this.colorVariant);
                this.actions.posX = this.screenX;
                // The sprite is drawn raised by the layer height, so a high layer shows the sprite
                // above its ring.
                this.actions.posY = this.screenY - GameEngine.toPixels(this.layer);
                this.actions.draw();
                break;
            }
            case 28: {
                if (this.hasFlag(4)) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.posX = this.screenX;
                    // The sprite is raised by params[3], the flight height in fixed-point.
                    this.actions.posY = this.screenY - GameEngine.toPixels(this.params[3]);
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 25: {
                if (this.isOnScreen() && this.actions != null) {
                    this.actions.sheet.setVariant(this.colorVariant);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
        }
        // Called for every object that gets past the early returns, whether or not a case drew
        // anything.
        GameEngine.updateObject(this);
    }

	final void drawHighlight()
	{
		// Draws a pulsing tint over the current frame with fixed colours and alpha 63.
		drawPulsingTint(16777215, 11184810, 63);
	}

	/**
	 * The blend weight cycles 0, 10, ..., 90 with frameCount, so the tint pulses every 10 frames.
	 * The first pass draws inside effect 8 with the blended colour.
	 */
	final void drawPulsingTint(int color, int pulseColor, int alpha)
	{
		GameEngine.beginEffect(8, false);
		GameEngine.effectParams[8][1] = -128;
		GameEngine.effectParams[8][2] = 255;
		GameEngine.effectParams[8][3] = GameEngine.blendColor(color, pulseColor, GameEngine.frameCount % 10 * 10);
		actions.draw();
		GameEngine.endEffect(8, false);
		// This is a second pass with effectAlpha set. It is reset to -1 afterwards so later draws
		// of the same animator are not affected.
		actions.effectAlpha = alpha;
		actions.draw();
		actions.effectAlpha = -1;
	}

	final void updateScreenPos()
	{
		// Camera-relative pixel position, used as the draw anchor by render and the helpers it
		// calls.
		screenX = GameEngine.toPixels(posX - GameEngine.cameraX);
		screenY = GameEngine.toPixels(posY - GameEngine.cameraY);
	}

	// packs layer, y and x pixel coordinates into one key
	private long sortKey()
	{
		// Layer is shifted by 40 bits and y by 20, so each lower field must stay within 20 bits, 0
		// to 1048575 px, for layer to outrank y and y to outrank x. Layer 1, y 0, x 5 sorts after
		// layer 0, y 1000.
		return ((long)GameEngine.toPixels(layer) << 40) + ((long)GameEngine.toPixels(posY) << 20) + GameEngine.toPixels(posX);
	}

	final void chooseRandomIcon(int sheetIds[], int percent)
	{
		// The -1 result still counts as an icon, so a failed roll also blocks a new pick for
		// 3000. percent is the chance out of 100 of picking from sheetIds, and sheetIds must not
		// be empty then.
		if(hasIcon())
			return;
		int sheetId = -1;
		if(GameEngine.randomInt(0, 100) < percent)
		{
			sheetId = sheetIds[GameEngine.randomInt(0, sheetIds.length)];
		}
		showIcon(sheetId, 3000, 0, 0);
	}

	final void showIcon(int sheetId, int duration, int offsetX, int offsetY)
	{
		icon = new int[4];
		icon[0] = sheetId;
		// A negative duration is stored as the largest int, so tickIcon takes that long to run
		// it down.
		icon[1] = duration >= 0 ? duration : 0x7fffffff;
		icon[2] = offsetX;
		icon[3] = offsetY;
	}

	final void clearIcon()
	{
		icon = null;
	}

	/**
	 * The -1 placeholder icon set by tickIcon and chooseRandomIcon also counts as an icon here.
	 */
	final boolean hasIcon()
	{
		if(icon != null)
			return true;
		return false;
	}

	/**
	 * Draws a label box above the object: text wrapped at 90, a box at least 30 by 20 with 10 px
	 * padding in all, a black outline 1 px round a white fill, and labelTail below. Preconditions:
	 * loadLabelTail has run, and computeBounds returns a rectangle, so a frame must be showing.
	 */
	final void drawLabel(String text, int offsetX, int offsetY)
	{
		SpriteSheet sheet = GameEngine.spriteSheets[5];

		text = sheet.wrapText(text, 90);
		sheet.measureText(text, null);
		int width = Math.max(SpriteSheet.textWidth + 10, 30);
		int height = Math.max(SpriteSheet.textHeight + 10, 20);
		int[] box = computeBounds();
		int left = (screenX - width / 2) + offsetX;
		// The box sits 5 px above the top of the frame, measured from screenY by the frame height.
		int top = ((screenY - (box[3] - box[1])) - height - 5) + offsetY;
		int alignment = 3;

		GameEngine.graphics.setColor(0);
		GameEngine.fillBox(GameEngine.graphics, left, top, width, height);

		GameEngine.graphics.setColor(0xffffff);
		GameEngine.fillBox(GameEngine.graphics, left + 1, top + 1, width - 2, height - 2);

		// The tail is drawn 13 px in from the box's right edge, at its bottom.
		labelTail.drawTile(GameEngine.graphics, 0, (left + width) - 13, top + height, 1, 0, 0);
		sheet.setAlignment(alignment);
		sheet.drawText(GameEngine.graphics, text, left + width / 2, top + height / 2, alignment, true);
	}

	final void tickIcon()
	{
		if(!hasIcon())
			return;
		// The icon timer counts down by the frame time on each update that reaches tickIcon.
		icon[1] -= GameEngine.frameTime;
		// An expired icon with id 0 or above becomes an idle -1 icon for 10000. An expired -1
		// icon is cleared, which lets chooseRandomIcon pick again.
		if(icon[1] <= 0)
			if(icon[0] < 0)
				clearIcon();
			else
				showIcon(-1, 10000, 0, 0);
	}

	static void loadLabelTail()
	{
		// Must run before any drawLabel call, because drawLabel draws through labelTail.
		labelTail = GameEngine.spriteSheets[12];
	}

	static void unloadLabelTail()
	{
		labelTail = null;
	}

	/**
	 * Creates the overlay animator once and then only changes its sheet and sequence; update
	 * advances it and render draws it over type-13 objects.
	 */
	public final void showOverlay(SpriteSheet sheet, int sequence)
	{
		if(overlay == null)
			overlay = new TileAnimator();
		overlay.setSheet(sheet);
		overlay.setSequence(sequence, -1, true);
	}

	/**
	 * True for type-13 objects with a params block, which initDamageable creates for the
	 * damageable sequences.
	 */
	public final boolean isDamageable()
	{
		if(type == 13 && params != null)
			return true;
		return false;
	}

	/**
	 * Requests state 2 in params[3] and plays sequence 18 once; when that ends, update case 13
	 * sees the mismatch and switches to sequence 50. An object already in state 2 is left alone.
	 */
	public final void breakApart()
	{
		if(params[2] == 2)
			return;
		params[3] = 2;
		params[1] = 18;
		playSequence(params[1], 1);
		GameEngine.playSound(26);
	}

	public final void takeBlow()
	{
		// A blow counts only when no state change is pending, params[3] equal to params[2], and
		// the object is not broken.
		if(params[3] == params[2] && params[2] != 2)
		{
			// The timer drops 5 per call. Below 50, params[3] becomes 1, so counting continues
			// only if params[2] is also 1. At 0 or less, breakApart sets params[3] to 2, which
			// suppresses the next-frame draw below.
			hitPoints -= 5;
			if(hitPoints <= 0)
				breakApart();
			else
			if(hitPoints < 50)
				params[3] = 1;
			// The next sequence plays once as a hit reaction while the object is not breaking.
			if(params[3] < 2)
				playSequence(params[1] + 1, 1);
		}
	}

	/**
	 * Moves the view first, then activates, deactivates and freezes by id. Ids of 0 or less find
	 * nothing, so unused slots can hold 0.
	 */
	static void applySwitchAction(int viewX, int viewY, int activateId, int deactivateId, int freezeId)
	{
		GameEngine.setViewX(GameEngine.convertX(viewX));
		GameEngine.setViewY(GameEngine.convertY(viewY));
		GameObject toActivate = findByIdNumber(activateId);
		if(toActivate != null)
			toActivate.activate();
		GameObject toDeactivate = findByIdNumber(deactivateId);
		if(toDeactivate != null)
			toDeactivate.deactivate();
		GameObject toFreeze = findByIdNumber(freezeId);
		if(toFreeze != null)
			toFreeze.freeze();
	}

	/**
	 * True when params[4] or params[5] is positive; touches uses it to let an armed hazard hit.
	 */
	final boolean hasStatusEffect()
	{
		if(params[4] > 0 || params[5] > 0)
			return true;
		return false;
	}

	final boolean touches(Creature creature)
	{
		if(creature == null)
			return false;
		if(boundsA == null)
			return false;
		// With flag 8 and no status effect, a hit is possible only after params[6] has left 0.
		// arm sets it to 0, disarm to 2, and tryActivate to 1.
		if(!hasStatusEffect() && hasFlag(8) && params[6] == 0)
			return false;
		return GameEngine.intersects(boundsA, this, creature.bodyBox, creature);
	}

	/**
	 * Both need the animator; arm passes the on sequence params[1] to playSequence and disarm the
	 * off sequence params[2], with markTiles 1 for arm and 0 for disarm.
	 */
	final void arm()
	{
		if(actions == null)
			return;
		playSequence(params[1], 1);
		params[6] = 0;
		GameEngine.markTiles(this, 1, false);
	}

	final void disarm()
	{
		if(actions == null)
			return;
		playSequence(params[2], 1);
		params[6] = 2;
		GameEngine.markTiles(this, 0, false);
	}

	/**
	 * An active hazard has its disarmed state turned into arming and returns true; the sound
	 * depends on the sheet. An inactive one reports what opens it: the needed item in params[3] if
	 * the player owns it, else hint params[7], or timed hint 62 when that is negative.
	 */
	final boolean tryActivate()
	{
		if(hasFlag(8))
		{
			if(actions == null)
				return false;
			if(params[6] == 2)
			{
				playSequence(params[1], 1);
				params[6] = 1;
				if(actions.sheet == GameEngine.spriteSheets[16] || actions.sheet == GameEngine.spriteSheets[31])
					GameEngine.playSound(22);
				else
				if(actions.sheet == GameEngine.spriteSheets[32])
					GameEngine.playSound(24);
			}
			return true;
		}
		int slot = GameEngine.player.findItem(params[3]);
		boolean hasItem = slot >= 0 ? true : false;
		if(hasItem)
		{
			int nameTextId = GameEngine.getItemProperty(params[3], 3);
			// Text 52 has its placeholder filled with a slice of the item's name text.
			String message = GameEngine.fillPlaceholder(GameEngine.getText(52), GameEngine.sliceText(GameEngine.getText(nameTextId), 0, 1));
			GameEngine.showMessage(message, 2, this, slot);
		} else
		if(params[7] >= 0)
			GameEngine.showHint(params[7], 5000);
		else
			GameEngine.showTimedHint(62, 5000, true);
		return true;
	}

	/**
	 * For each type-62 object, copies the objectFlags of the objects with ids params[0] to
	 * params[2] into params[9] to params[11]; an id with no object leaves its slot as it was.
	 */
	public static void linkTargets()
	{
		GameObject nextActor = firstActor[0];
		do
		{
			if(nextActor == null)
				break;
			GameObject actor = nextActor;
			nextActor = nextActor.next;
			if(actor.type == 62)
			{
				GameObject first;
				if((first = findByIdNumber(actor.params[0])) != null)
					actor.params[9] = first.objectFlags;
				GameObject second;
				if((second = findByIdNumber(actor.params[1])) != null)
					actor.params[10] = second.objectFlags;
				GameObject third;
				if((third = findByIdNumber(actor.params[2])) != null)
					actor.params[11] = third.objectFlags;
			}
		} while(true);
	}

	/**
	 * False without a creature, a boundsA, or when params[1] is -1. An active object needs only
	 * the overlap; an inactive one is also refused for kind 2 without a key or showing sequence
	 * params[10], and for kind 0 when params[12] is negative.
	 */
	final boolean canOpen(Creature creature)
	{
		if(creature == null)
			return false;
		if(boundsA == null)
			return false;
		if(params[1] == -1)
			return false;
		if(hasFlag(8))
			return GameEngine.intersects(boundsA, this, creature.bodyBox, creature);
		if(params[1] == 2 && (params[12] <= 0 || (actions != null && actions.sequenceId == params[10])))
			return false;
		if(params[1] == 0 && isInactive() && params[12] < 0)
			return false;
		return GameEngine.intersects(boundsA, this, creature.bodyBox, creature);
	}

	/**
	 * An active, unfrozen object is opened through GameEngine.openObject and has flag 2 cleared.
	 * Otherwise the key item params[12] or hint params[14] is shown, and false means there was
	 * nothing to show.
	 */
	final boolean tryOpen()
	{
		if(hasFlag(8) && !hasFlag(4))
		{
			GameEngine.openObject(this);
			setFlag(2, false);
			return true;
		}
		int slot = GameEngine.player.findItem(params[12]);
		if(slot >= 0)
		{
			int nameTextId = GameEngine.getItemProperty(params[12], 3);
			String message = GameEngine.fillPlaceholder(GameEngine.getText(52), GameEngine.sliceText(GameEngine.getText(nameTextId), 0, 1));
			GameEngine.showMessage(message, 2, this, slot);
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

	/**
	 * Trap behaviour for type 66 by params[0]. Flag 2 latches after firing, so kinds 1, 2, 3, 5
	 * and 6 fire once per stay in the view band; kind 4 traps again whenever the player is free.
	 */
	private void updateTrap()
	{
		if(hasFlag(4) || GameEngine.player.state == 14)
			return;

			if (isInactive())
				return;

			// only objects inside the visible band take part
			if (posY < GameEngine.cameraY || posY > GameEngine.cameraY + 3584 * 16)
			{
				setFlag(2, false);
				return;
			}

		advanceAnimations();

		// The frame box is turned into x, y, width and height; computeLocalBounds must not return
		// null here, so the trap needs a frame showing.
		int[] box = computeLocalBounds();
		box[2] = Math.abs(box[2] - box[0]);
		box[3] = Math.abs(box[3] - box[1]);

			if (GameEngine.intersects(box, this, GameEngine.player.bodyBox, GameEngine.player))
			{
				if (params[0] == 1 && (!hasFlag(2)))
				{
					GameEngine.playSound(26);
					actions.startSequence(params[7] + 1, 1);

					if (!hasFlag(2))
						setFlag(2, true);
				}

				// Kind 2 stuns and traps the player unless the player is already in state 113, the
				// state kind 3 sets.
				if (params[0] == 2 && !hasFlag(2) && GameEngine.player.state != 113)
				{
					actions.startSequence(params[7] + 1, 1);
					GameEngine.playSound(27);
					GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 4);

					GameEngine.player.stunTime = 1000;
					GameEngine.player.trapped = true;

					if (!hasFlag(2))
						setFlag(2, true);
				}

				if (params[0] == 4 && !GameEngine.player.trapped && GameEngine.player.state != 113)
				{
					GameEngine.player.stunTime = 1000;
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

			// Kind 6 tests boundsA rather than the frame box; it costs 100 health and puts the
			// player in state 14.
			if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player) && params[0] == 6 && !hasFlag(2))
			{
				if (params[2] >= 0)
				{
					actions.startSequence(params[2], 1);
					GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 7);
					GameEngine.playSound(27);
				}

				GameEngine.player.loseHealth(100);
				GameEngine.player.playSequence(2, 1);
				GameEngine.player.state = 14;

				if (!hasFlag(2))
					setFlag(2, true);
			}

			GameObject nextActor = firstActor[0];

			while (nextActor != null)
			{
				GameObject other = nextActor;
				nextActor = nextActor.next;

				// Other objects are considered within 48 units either side of the view band.
				if (other.posY < GameEngine.cameraY - 48 || other.posY > GameEngine.cameraY + 3584 * 16 + 48)
					continue;

				if (other.type != 23 && other.type != 24)
					continue;

				// Type 23 and 24 objects are tested with their attackBox against the trap's frame
				// box; type 23 also takes the hit flags.
				if (GameEngine.intersects(box, this, other.attackBox, other))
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

						if (other.type == 23)
						{
							other.hitTime = 1000;
							other.hit = true;
						}

						if (!hasFlag(2))
							setFlag(2, true);
					}

					if (params[0] == 4 && !other.hit && other.type == 23)
					{
						other.hitTime = 1000;
						other.hit = true;
					}
				}

				if (GameEngine.intersects(boundsA, this, other.attackBox, other) && params[0] == 6 && !hasFlag(2))
				{
					if (params[2] >= 0)
					{
						actions.startSequence(params[2], 1);
						GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 7);
						GameEngine.playSound(27);
					}

					// Kind 6 defeats a type-23 object directly: sequence 2 once and aiState 20,
					// the same marks as a normal defeat.
					if (other.type == 23)
					{
						other.playSequence(2, 1);
						other.aiState = 20;
						GameEngine.statCounters[3]++;
					}

					if (!hasFlag(2))
						setFlag(2, true);
				}
			}

			// Kind 3 plays sequence 1 on the player, lowers it 12 px and puts it in state 113.
			if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player) && params[0] == 3 && !hasFlag(2))
			{
				GameEngine.player.actions.startSequence(1, 1);
				GameEngine.player.setPixelY(GameEngine.toPixels(GameEngine.player.posY) + 12);
				GameEngine.player.state = 113;

				if (!hasFlag(2))
					setFlag(2, true);
			}
	}

	/**
	 * Copies the behavior from params[0] and clears the step and latch fields, so each behavior
	 * starts at step 0 and the linked object may be spawned again.
	 */
	final void resetState()
	{
		behavior = params[0];
		linkSpawned = false;
		baseWidth = 0;
		behaviorStep = 0;
		launchStep = 0;
		riseStep = 0;
		grabbing = false;
		advancing = false;
	}
	private static final int MAX_POOL_SIZE = 200;
	boolean marked;
	int attackTimer2 = 0;

	/**
	 * Once set, it is never cleared in the shown code, so the object's behavior stops for good
	 * while it keeps animating.
	 */
	private int finishState; // 104 marks a finished object

	/**
	 * Runs one tick of this object's behavior. It returns early when flag 4 is set, when active3()
	 * is true, or when the object is out of view, and after the freeze test when finishState is 104
	 * (finished).
	 */
	private void updateBehavior() {
		if (hasFlag(4)) return;
		if (active3) return;

		if (behavior == 9 || behavior == 11 || behavior == 13) {
			// 172032 is three times 57344, so these behaviors keep running over a band three views
			// tall below the camera top.
			if (posY < GameEngine.cameraY || posY > GameEngine.cameraY + 172032) return;
		} else if (!isOnScreen()) {
			return;
		}

		// While the player is in state 14, only behavior 7 goes on.
		if (GameEngine.player.state == 14 && behavior != 7) return;

		advanceAnimations();
		// Flag 2, set at contact, freezes the object once its reaction sequence has ended.
		if (hasFlag(2) && actions.isFinished()) {
			freeze();
		}
		if (finishState == 104) return;

		int direction = 0;
		// scaledSpeed is params[1] pixels in fixed-point times frameTime * 12 / 1000; behaviors 12
		// and 13 move by it.
		int absSpeed = GameEngine.toFixed(params[1]);
		int scaledSpeed = (absSpeed * GameEngine.frameTime * 12 / 1000);

		int[] data = new int[3];

		switch (behavior) {
			case 0:
				switch (launchStep) {
					case 0:
						if (actions.isFinished()) {
							playSequence(params[8], -1);
						}
						// Behavior 0 waits for the player in attackBox, then slides in the
						// direction of params[2] for good, with sequence 43 or 44.
						if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
							launchStep = 1;
							if (params[2] < 0) {
								playSequence(43, -1);
							} else {
								playSequence(44, -1);
							}
						}
						break;
					case 1:
						if (params[2] < 0) {
							// 12 * (frameTime << 10) / 1000: frameTime 50 gives 614, doubled to
							// 1228 per update.
							int dist = (12 * (GameEngine.frameTime << 10)) / 1000;
							setPosition(posX - (dist << 1), posY);
						} else {
							int dist = (12 * (GameEngine.frameTime << 10)) / 1000;
							setPosition(posX + (dist << 1), posY);
						}
						break;
				}
				break;
			case 1:
				{
					// Behavior 1 sinks by the same 614 per update at frameTime 50 and loops
					// sequence params[8] when the current one ends.
					int dist = (12 * (GameEngine.frameTime << 10)) / 1000;
					setPosition(posX, posY + dist);
					if (actions.isFinished()) {
						playSequence(params[8], -1);
					}
					break;
				}
			case 2: // timed spawner
				if (actions.isFinished()) {
					if (canSpawn) {
						lastSpawnTime = System.currentTimeMillis();
						data[0] = GameEngine.toFixed(GameEngine.toPixels(posX));
						data[1] = GameEngine.toFixed(GameEngine.toPixels(posY)) - 10240;
						data[2] = GameEngine.toFixed(GameEngine.toPixels(posY));
						// The spawned type-25 object starts 10240 above this one, gets a copy of
						// the first 9 params and uses params[4] and params[5] of that copy for its
						// rise and drift.
						GameObject spawn = spawn(25, 0, data);
						spawn.setSheet(GameEngine.spriteSheets[28]);
						spawn.playSequence(2, -1);
						spawn.allocData(params, 9);
						spawn.fallKind = 0;
						spawn.spawnY = data[1];
						canSpawn = false;
					}
					long elapsedMs = System.currentTimeMillis() - lastSpawnTime;
					// params[3] is the spawn interval in milliseconds; between spawns the idle
					// sequence depends on params[2].
					if (elapsedMs >= params[3]) {
						playSequence(params[8], 1);
						canSpawn = true;
					} else if (params[2] == -1) {
						playSequence(1, 1);
					} else if (params[2] == 1) {
						playSequence(3, 1);
					}
				}
				break;
			case 3:
			case 4:
			case 8: // spawns its linked object once
				// linkSpawned is set right after spawning, so the linked object is created once per
				// object.
				if (!linkSpawned) {
					data[0] = GameEngine.toFixed(GameEngine.toPixels(posX));
					// Behavior 4 and a nonzero params[6] place the linked object at this object's
					// y; otherwise it goes 336 px lower.
					if (behavior == 4 || params[6] != 0) {
						data[1] = GameEngine.toFixed(GameEngine.toPixels(posY));
					} else {
						data[1] = GameEngine.toFixed(336 + GameEngine.toPixels(posY));
					}
					data[2] = 0;
					GameObject obj = spawn(23, 0, data);
					obj.setSheet(GameEngine.spriteSheets[40]);
					obj.playSequence(0, 1);
					// boundsA and attackBox must already be set on this object; the linked copy
					// takes the same boxes and hit points and is started through start.
					obj.setBoundsA(boundsA[0], boundsA[1], boundsA[2], boundsA[3]);
					obj.setAttackBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3]);
					obj.allocData(params, 9);
					obj.hitPoints = hitPoints;
					obj.start();
					linkSpawned = true;
					if (behavior == 4) {
						// This replaces any object previously stored in GameEngine.linkedObject.
						GameEngine.linkedObject = obj;
					}
				}
				break;
			case 5:
				{
					// 12 * (frameTime << 9) * 3 / 1000: frameTime 50 gives 921 per update.
					int dist = (12 * (GameEngine.frameTime << 9) * 3) / 1000;
					setPosition(posX, posY + dist);
					if (actions.isFinished()) {
						playSequence(params[8], 1);
						data[0] = GameEngine.toFixed(GameEngine.toPixels(posX));
						data[1] = GameEngine.toFixed(GameEngine.toPixels(posY)) - 10240;
						// The layer is the negated pixel y of this object.
						data[2] = -GameEngine.toPixels(posY);
						GameObject obj = spawn(25, 0, data);
						obj.attackTimer2 = 1;
						obj.setSheet(GameEngine.spriteSheets[16]);
						obj.playSequence(71, 1);
						obj.allocData(params, 9);
						obj.fallKind = 2;
					}
					break;
				}
			case 7:
				// The horizontal move starts once posY is at least half of cameraY + 57344, and it
				// goes against params[2] at params[1] px per update.
				if (posY >= ((GameEngine.cameraY + 57344) >> 1)) {
					setPosition(posX - (GameEngine.toFixed(params[1]) * params[2]), posY);
				}
				if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
					// grabbing is never cleared here, so once the player touches attackBox the grab
					// sequence runs to the end.
					grabbing = true;
				}
				if (grabbing) {
					// behaviorStep: 0 starts the grab, 3 waits and then sets player state 114, 4
					// holds the player until release, and 7 marks the object finished.
					switch (behaviorStep) {
						case 0:
							if (params[2] < 0) {
								actions.startSequence(158, 1);
								GameEngine.player.isFlipped = true;
							} else if (params[2] > 0) {
								actions.startSequence(157, 1);
								GameEngine.player.isFlipped = false;
							}
							// The object is pushed 4096 against params[2] when the grab starts.
							setPosition(posX - (4096 * params[2]), posY);
							behaviorStep = 3;
							break;
						case 3:
							if (actions.isFinished()) {
								// Player state 114 is set when the grab sequence ends.
								GameEngine.player.state = 114;
								behaviorStep = 4;
							}
							break;
						case 4:
							// Player state 14 ends the grab with a fall sequence and an 8192 move
							// on both axes, then the object finishes.
							if (GameEngine.player.state == 14) {
								if (params[2] < 0) {
									actions.startSequence(13, 1);
									setPosition(posX - 8192, posY + 8192);
								} else if (params[2] > 0) {
									actions.startSequence(12, 1);
									setPosition(posX + 8192, posY + 8192);
								}
								behaviorStep = 7;
								GameEngine.playSound(27);
							}
							if (actions.isFinished()) {
								// While health is under 60 and state is not 0, each finished
								// animation re-anchors the object to the player's bodyBox side edge
								// at half its height.
								if (GameEngine.player.health < 60 && GameEngine.player.state != 0) {
									if (GameEngine.player.isActionPressed()) {
										if (params[2] < 0) {
											actions.startSequence(153, 1);
											setPosition(GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0]), GameEngine.player.posY - GameEngine.toFixed(GameEngine.player.bodyBox[3] >> 1));
										} else if (params[2] > 0) {
											actions.startSequence(154, 1);
											setPosition(
												GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]),
												GameEngine.player.posY - GameEngine.toFixed(GameEngine.player.bodyBox[3] >> 1)
											);
										}
									} else if (params[2] < 0) {
										actions.startSequence(151, 1);
										setPosition(GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0]), GameEngine.player.posY - GameEngine.toFixed(GameEngine.player.bodyBox[3] >> 1));
									} else if (params[2] > 0) {
										actions.startSequence(152, 1);
										setPosition(
											GameEngine.player.posX + GameEngine.toFixed(GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]),
											GameEngine.player.posY - GameEngine.toFixed(GameEngine.player.bodyBox[3] >> 1)
										);
									}
								} else {
									if (params[2] < 0) {
										actions.startSequence(155, 1);
										setPosition(posX - 1280, posY);
									} else if (params[2] > 0) {
										actions.startSequence(156, 1);
										setPosition(posX + 1280, posY);
									}
									behaviorStep = 7;
									GameEngine.statCounters[3]++;
									GameEngine.playSound(21);
								}
							}
							break;
						case 7:
							// finishState 104 makes every later call return before moving.
							finishState = 104;
							break;
					}
				}
				break;
			case 9:
				{
					int vertical = 0;
					int speed = GameEngine.toFixed(params[1]);
					// baseJump keeps pace with the scroll and jumpStep adds this object's own
					// speed, so vertical -1 rises against the scroll.
					int baseJump = (GameEngine.frameTime * GameEngine.scrollSpeed * 12) / 1000;
					int jumpStep = (GameEngine.frameTime * speed * 12) / 1000;
					switch (behaviorStep) {
						case 0:
							if (params[6] == 0) {
								vertical = -1;
								// With params[6] 0 the object starts 336 px below the camera top
								// and rises; otherwise it sinks.
								posY = GameEngine.cameraY + GameEngine.toFixed(336);
							} else {
								vertical = 1;
							}
							behaviorStep = 1;
							break;
						case 1:
							if (params[6] == 0) {
								vertical = -1;
							} else {
								vertical = 1;
							}
							if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
								vertical = 0;
								// contactTicks counts overlapping ticks and is not reset when contact
								// breaks, so 8 ticks in total trigger the release.
								contactTicks++;
								if (contactTicks >= 8) {
									contactTicks = 0;
									behaviorStep = 2;
									if (params[2] < 0) {
										GameEngine.player.isFlipped = true;
									} else if (params[2] > 0) {
										GameEngine.player.isFlipped = false;
									}
									actions.startSequence(18, 1);
								}
							}
							break;
						case 2:
							if (actions.isFinished()) {
								data[0] = GameEngine.toFixed(GameEngine.toPixels(posX));
								data[1] = GameEngine.toFixed(GameEngine.toPixels(posY));
								data[2] = GameEngine.toFixed(GameEngine.toPixels(posY));
								// Releases a type-25 object with fallKind 1 and holdPhase 0, which
								// then runs the hold phases in update.
								GameObject obj = spawn(25, 0, data);
								obj.setSheet(GameEngine.spriteSheets[40]);
								obj.actions.startSequence(21, 1);
								obj.setBoundsA(boundsA[0], boundsA[1], boundsA[2], boundsA[3]);
								obj.allocData(params, 9);
								obj.fallKind = 1;
								obj.holdPhase = 0;
								obj.phaseTicks = 0;
								actions.startSequence(17, 1);
								behaviorStep = 8;
							}
							break;
						case 8:
							vertical = 1;
							// 0xE000 is 57344, the view height, so the object freezes once it has
							// left the view.
							if (posY < GameEngine.cameraY || posY > GameEngine.cameraY + 0xE000) {
								freeze();
							}
							break;
					}
					setPosition(posX, posY + baseJump + (vertical * jumpStep));
					break;
				}
			case 11:
				{
					// layer tracks the object's own pixel y, so it sorts with objects at the same
					// height.
					setPixelLayer(GameEngine.toPixels(posY));
					int vertical = 0;
					int speed = GameEngine.toFixed(params[1]);
					int baseMove = (GameEngine.frameTime * GameEngine.scrollSpeed * 12) / 1000;
					int moveStep = (GameEngine.frameTime * speed * 12) / 1000;
					int[] box = computeBounds();
					bodyBox = computeLocalBounds();
					// Turns the second corner into width and height, the form passed to
					// GameEngine.intersects below.
					bodyBox[2] = Math.abs(bodyBox[2] - bodyBox[0]);
					bodyBox[3] = Math.abs(bodyBox[3] - bodyBox[1]);
					if (actions.isFinished()) {
						playSequence(params[8], -1);
					}
					// riseStep: 0 shows the hint and then places the object 336 units below
					// scrollY; 1 rises to scroll+192; 2 rises to scroll+134; 3 sinks back to 192
					// and returns to 1; 4 falls away and freezes.
					switch (riseStep) {
						case 0:
							showHint(72);
							advanceHint();
							if (GameEngine.player.hintAnimator.isFinished()) {
								hideHint();
								posY = GameEngine.cameraY + GameEngine.toFixed(336);
								riseStep = 1;
							}
							break;
						case 1:
							// Rises until its top is within 32 px of the 224 px view bottom, then
							// holds there.
							if (box[1] > GameEngine.toPixels(GameEngine.cameraY) + 224 - 32) {
								vertical = -1;
							} else {
								vertical = 0;
							}
							// player.exploding, set by a type-67 trigger of kind 5, sends the
							// object higher once the hint has played.
							if (GameEngine.player.exploding) {
								showHint(72);
								advanceHint();
								if (GameEngine.player.hintAnimator.isFinished()) {
									hideHint();
									riseStep = 2;
									GameEngine.player.exploding = false;
								}
							}
							// player.dead, set by a type-67 trigger of kind 6, makes it fall away
							// and is cleared at once.
							if (GameEngine.player.dead) {
								riseStep = 4;
								GameEngine.player.dead = false;
							}
							break;
						case 2:
							// Step 2 rises to 134 px below the camera top, then step 3 sinks back
							// to the 192 line and step 1 resumes.
							if (box[1] <= GameEngine.toPixels(GameEngine.cameraY) + 134) {
								vertical = 1;
								riseStep = 3;
							} else {
								vertical = -1;
							}
							break;
						case 3:
							if (box[1] >= GameEngine.toPixels(GameEngine.cameraY) + 224 - 32) {
								vertical = 0;
								riseStep = 1;
							} else {
								vertical = 1;
							}
							break;
						case 4:
							vertical = 1;
							if (posY < GameEngine.cameraY || posY > GameEngine.cameraY + 0xE000) {
								freeze();
							}
							break;
					}
					// Movement happens only while the player's hitPoints are positive.
					if (GameEngine.player.hitPoints > 0) {
						setPosition(posX, posY + baseMove + (vertical * moveStep));
					}
					// pendingDrop is cleared every tick, so it reflects contact in this tick only;
					// riseStep 0 and player state 14 never set it.
					GameEngine.player.pendingDrop = false;
					if (GameEngine.intersects(bodyBox, this, GameEngine.player.bodyBox, GameEngine.player) && riseStep != 0 && GameEngine.player.state != 14) {
						GameEngine.player.pendingDrop = true;
						GameEngine.player.stunTime = 1000;
						GameEngine.player.trapped = true;
					}
					break;
				}
			case 12:
				if (actions.isFinished()) {
					playSequence(params[8], 1);
				}
				if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) {
					advancing = false;
				} else if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
					advancing = true;
				}
				// When inactive, direction stays 0 and setPosition keeps the current X.
				if (advancing) {
					// params[2] gives the sign; scaledSpeed times it moves the object along x.
					direction = params[2];
				}
				setPosition(posX + (scaledSpeed * direction), posY);
				break;
			case 13:
				if (actions.isFinished()) {
					playSequence(params[8], 1);
				}
				if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) {
					advancing = false;
				} else if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
					advancing = true;
				}
				if (advancing) {
					direction = params[2];
				}
				setPosition(posX + (scaledSpeed * direction), posY);
				break;
		}

		// Behaviors 7, 9 and 11 handle contact in their own cases; setting finishState to 104 below
		// makes this block fire once.
		if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player) && finishState != 104 && behavior != 7 && behavior != 9 && behavior != 11) {
			if (behavior == 1) {
				GameEngine.playSound(27);
				GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 4);
				GameEngine.player.stunTime = 1000;
				GameEngine.player.trapped = true;
			}
			if (behavior == 0 || behavior == 1 || behavior == 2) {
				if (behavior == 0 || behavior == 2) {
					GameEngine.playSound(21);
				}
				// The reaction sequence follows the player's direction: 13 or 89 when moving left,
				// 12 or 88 right, and 70 or 146 when moving down or otherwise.
				if (GameEngine.player.dirX == -1) {
					if (behavior == 1) {
						actions.startSequence(89, 1);
					} else {
						actions.startSequence(13, 1);
					}
				} else if (GameEngine.player.dirX == 1) {
					if (behavior == 1) {
						actions.startSequence(88, 1);
					} else {
						actions.startSequence(12, 1);
					}
				} else if (GameEngine.player.dirY == 1) {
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
				// Behaviors 0, 1 and 2 add one to statCounters[3] on contact.
				GameEngine.statCounters[3]++;
			} else if (behavior == 5) {
				GameEngine.playSound(26);
				actions.startSequence(69, 1);
				GameEngine.player.stunTime = 1000;
				GameEngine.player.trapped = true;
			} else if (behavior == 12) {
				GameEngine.playSound(26);
				actions.startSequence(73, 1);
				GameEngine.player.stunTime = 1000;
				GameEngine.player.trapped = true;
			} else if (behavior == 13) {
				actions.startSequence(22, 1);
				GameEngine.spawnEffect(GameEngine.toPixels(posX), GameEngine.toPixels(posY), 28, 7);
				GameEngine.player.stunTime = 1000;
				GameEngine.player.trapped = true;
				// Behavior 13 costs 60 health on top of the stun.
				GameEngine.player.loseHealth(60);
			}
			// finishState 104 stops later updates before they move the object, and flag 2 freezes
			// it when the reaction sequence ends.
			finishState = 104;
			if (!hasFlag(2)) {
				setFlag(2, true);
			}
		}
	}

	/**
	 * Creates the player's hint animator on sheet 27 with sequence 72 once; the sequence is 72
	 * whatever actionId holds. hintActive then lets drawHint and advanceHint act.
	 */
	private static void showHint(int actionId) {
		if (GameEngine.player.hintAnimator == null) {
			GameEngine.player.hintAnimator = new TileAnimator();
			GameEngine.player.hintAnimator.setSheet(GameEngine.spriteSheets[27]);
			GameEngine.player.hintAnimator.setSequence(72, 1, true);
		}
		hintActive = true;
	}

	/**
	 * Dropping the animator makes the next showHint start the sequence from the beginning.
	 */
	private static void hideHint() {
		hintActive = false;
		GameEngine.player.hintAnimator = null;
	}

	static void drawHint() {
		if (!hintActive || GameEngine.player.hintAnimator == null) {
			return;
		}
		// Drawn at the fixed screen point 160, 192, whatever the camera does.
		GameEngine.player.hintAnimator.posX = 160;
		GameEngine.player.hintAnimator.posY = 192;
		GameEngine.player.hintAnimator.draw();
	}

	static void advanceHint() {
		if (!hintActive || GameEngine.player.hintAnimator == null) {
			return;
		}
		// Advances by frameTime, unlike advanceAnimations, which uses frameScale.
		GameEngine.player.hintAnimator.advance(GameEngine.frameTime);
	}

	/**
	 * Frozen first, so markTiles runs while the object is still linked, then removed from the
	 * list.
	 */
	final void halt() {
		freeze();
		unlink();
	}

	/**
	 * aiState 0 starts, 1 aligns vertically with the player, 2 waits and picks a side, 3 and 4
	 * dash left and right, 5 holds the player, 6 releases, 7 rises away and 20 is defeated.
	 */
	private void updateMovement() {
		int moveX = 0;
		int moveY = 0;
		switch (aiState) {
		case 0:
			if (params[6] == 0)
				moveY = -1;
			else
				moveY = 1;
			aiState = 1;
			break;
		case 1:
			if (actions.isFinished()) {
				playSequence(0, 1);
			}
			// Outside 12 px of the player's y the object steers toward it; within that band it
			// moves on to state 2.
			if ((posY > GameEngine.player.posY + GameEngine.toFixed(12)
					|| posY < GameEngine.player.posY - GameEngine.toFixed(12))) {
				if (posY > GameEngine.player.posY + GameEngine.toFixed(12)) {
					moveY = -1;
					moveX = 0;
				} else if (posY < GameEngine.player.posY - GameEngine.toFixed(12)) {
					moveY = 1;
					moveX = 0;
				}
				if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) {
					// On contact, facing picks the side the player is pushed to: away from the
					// object, unless a tile with flag 173 blocks that side. facing stays fixed
					// until contact ends.
					if (posX > GameEngine.player.posX && facing == 0) {
						boolean blockedLeft = false;
						if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX)
								+ GameEngine.player.bodyBox[0] - GameEngine.player.bodyBox[2]
								/ 2, GameEngine.toPixels(GameEngine.player.posY)
								+ GameEngine.player.bodyBox[1],
								173))
							blockedLeft = true;
						if (blockedLeft)
							facing = 1;
						else
							facing = -1;
					} else if (posX < GameEngine.player.posX
							&& facing == 0) {
						boolean blockedRight = false;
						if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX)
								+ GameEngine.player.bodyBox[0] + 3
								* GameEngine.player.bodyBox[2] / 2, GameEngine
								.toPixels(GameEngine.player.posY)
								+ GameEngine.player.bodyBox[1], 173))
							blockedRight = true;
						if (blockedRight)
							facing = -1;
						else
							facing = 1;
					}
					// Player state 111 or 112 carries the chosen side to the player.
					if (facing < 0)
						GameEngine.player.state = 111;
					else if (facing > 0)
						GameEngine.player.state = 112;
				} else {
					facing = 0;
				}
				break;
			}
			aiState = 2;
			if (GameEngine.intersects(boundsA, this,
					GameEngine.player.bodyBox, GameEngine.player)) {
				if (posX > GameEngine.player.posX && facing == 0) {
					boolean blockedLeft = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX)
							+ GameEngine.player.bodyBox[0] - GameEngine.player.bodyBox[2]
							/ 2, GameEngine.toPixels(GameEngine.player.posY)
							+ GameEngine.player.bodyBox[1],
							173))
						blockedLeft = true;
					if (blockedLeft)
						facing = 1;
					else
						facing = -1;
				} else if (posX < GameEngine.player.posX
						&& facing == 0) {
					boolean blockedRight = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX)
							+ GameEngine.player.bodyBox[0] + 3
							* GameEngine.player.bodyBox[2] / 2, GameEngine
							.toPixels(GameEngine.player.posY)
							+ GameEngine.player.bodyBox[1], 173))
						blockedRight = true;
					if (blockedRight)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0)
					GameEngine.player.state = 111;
				else if (facing > 0)
					GameEngine.player.state = 112;
			} else {
				facing = 0;
			}
			// startTime marks the start of the 300 ms wait in state 2.
			startTime = System.currentTimeMillis();
			break;
		case 2:
			dashSpeed = 0;
			// && binds tighter than ||. So the player's pixel y must lie 185 to 197 past
			// GameEngine.cameraY, unless useGrabZone is off, which admits any height.
			if (GameEngine.toPixels(
					GameEngine.player.posY) >= GameEngine
					.toPixels(GameEngine.cameraY)
					+ 185
					&& GameEngine.toPixels(
							GameEngine.player.posY) <= GameEngine.toPixels(GameEngine.cameraY)
							+ 185 + 12
					|| !GameEngine.useGrabZone) {
				GameEngine.player.state = 116;
				if (System.currentTimeMillis()
						- startTime >= 300L) {
					moveY = 0;
					// Right of the player's body the object dashes left; far enough left it dashes
					// right; otherwise the side of posX relative to the player decides.
					if (posX >= GameEngine.player.posX
							+ GameEngine.toFixed(GameEngine.player.bodyBox[0])
							+ GameEngine.toFixed(GameEngine.player.bodyBox[2])) {
						aiState = 3;
						break;
					}
					if (posX <= (GameEngine.player.posX + GameEngine
							.toFixed(GameEngine.player.bodyBox[0])
							- GameEngine.toFixed(boundsA[2]) - GameEngine
							.toFixed(boundsA[0]))) {
						aiState = 4;
						break;
					}
					if (posX >= GameEngine.player.posX) {
						aiState = 3;
						break;
					}
					aiState = 4;
					break;
				}
				if (GameEngine.intersects(boundsA, this,
						GameEngine.player.bodyBox, GameEngine.player))
				
					if (posX >= GameEngine.player.posX)
						aiState = 3;
					else
						aiState = 4;
			} else {
				// Outside the band the object snaps to the player's y and puts the player in state
				// 115; contact sends it back to state 1.
				GameEngine.player.state = 115;
				posY = GameEngine.player.posY;
				if (GameEngine.intersects(boundsA, this,
						GameEngine.player.bodyBox, GameEngine.player))
					aiState = 1;
			}
			break;
		case 3:
			moveX = -1;
			// Speed ramps by 512 per frame and caps at 2048, so the fourth frame here is at full
			// speed. Case 2 zeroes dashSpeed on each pass.
			if (dashSpeed < 2048)
				dashSpeed += 512;
			else
				dashSpeed = 2048;
			if (GameEngine.intersects(boundsA, this,
					GameEngine.player.bodyBox, GameEngine.player)) {
				// A dash that reaches the player grabs it: state 104, the grab side flag, and a 12
				// px pull toward the object.
				playSequence(3, 1);
				GameEngine.player.setHomeDirection(-1);
				GameEngine.player.state = 104;
				GameEngine.player.grabbedFromRight = true;
				GameEngine.player.actions.startSequence(20,
						1);
				aiState = 5;
				GameEngine.player.setPixelX(GameEngine.toPixels(GameEngine.player.posX) - 12);
				GameEngine.playSound(32);
			} else {
				// A flag-173 tile 24 px ahead, or passing the camera's left edge, ends the dash
				// and returns to state 1.
				if (GameEngine.hasTileFlag(GameEngine.toPixels(posX)
						+ boundsA[0] - 24, GameEngine.toPixels(
						posY)
						+ boundsA[1], 173)
						|| posX < GameEngine.cameraX)
					aiState = 1;
				if (actions.isFinished())
					playSequence(8, 1);
			}
			break;

		case 4:
			moveX = 1;
			if (dashSpeed < 2048)
				dashSpeed += 512;
			else
				dashSpeed = 2048;
			if (GameEngine.intersects(boundsA, this,
					GameEngine.player.bodyBox, GameEngine.player)) {
				playSequence(4, 1);
				GameEngine.player.setHomeDirection(1);
				GameEngine.player.state = 104;
				GameEngine.player.grabbedFromLeft = true;
				GameEngine.player.actions.startSequence(19,
						1);
				aiState = 5;
				GameEngine.player.setPixelX(GameEngine.toPixels(GameEngine.player.posX) + 12);
				GameEngine.playSound(32);
			} else {
				if (GameEngine.hasTileFlag(GameEngine.toPixels(posX)
						+ boundsA[0] + boundsA[2] + 24, GameEngine
						.toPixels(posY) + boundsA[1],
						173)
						|| posX > GameEngine.cameraX + 0x14000 - GameEngine.toFixed(boundsA[2]))
					aiState = 1;
				if (actions.isFinished())
					playSequence(9, 1);
			}
			break;

		case 5:
			
			// When the player is put back into state 116 the hold ends and the object returns to
			// aligning.
			if (GameEngine.player.state == 116) {
				aiState = 1;
				break;
			}
			// Holds the object against the player's side. If both grab flags are set, the
			// grabbedFromLeft placement runs last and wins.
			if (GameEngine.player.grabbedFromRight) {
				moveX = -1;
				posX = GameEngine.player.posX
						+ GameEngine.toFixed(GameEngine.player.bodyBox[2]);
				if (actions.isFinished())
					playSequence(3, 1);
			}
			if (GameEngine.player.grabbedFromLeft) {
				moveX = 1;
				posX = GameEngine.player.posX
						- GameEngine.toFixed(boundsA[2]);
				if (actions.isFinished())
					playSequence(4, 1);
			}
			if (posY > GameEngine.player.posY + GameEngine.toFixed(12))
				moveY = -1;
			else if (posY < GameEngine.player.posY - GameEngine.toFixed(12))
				moveY = 1;
			else
				moveY = 0;
			break;

		// Releases the player to state 0, clears the keys and moves on to rising away.
		case 6:
			playSequence(0, -1);
			GameEngine.player.setHomeDirection(0);
			GameEngine.player.state = 0;
			GameEngine.clearKeys();
			aiState = 7;
			break;

		case 7:
			// Rises away and sets GameEngine.released while the player is still pushed aside on
			// contact.
			moveY = -1;
			moveX = 0;
			GameEngine.released = true;
			if (GameEngine.intersects(boundsA, this,
					GameEngine.player.bodyBox, GameEngine.player)) {
				if (posX > GameEngine.player.posX && facing == 0) {
					boolean blockedLeft = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX)
							+ GameEngine.player.bodyBox[0]
							- GameEngine.player.bodyBox[2],
							GameEngine.toPixels(GameEngine.player.posY)
									+ GameEngine.player.bodyBox[1],
							173))
						blockedLeft = true;
					if (blockedLeft)
						facing = 1;
					else
						facing = -1;
				} else if (posX < GameEngine.player.posX
						&& facing == 0) {
					boolean blockedRight = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX)
							+ GameEngine.player.bodyBox[0]
							+ 2
							* GameEngine.player.bodyBox[2],
							GameEngine.toPixels(GameEngine.player.posY)
									+ GameEngine.player.bodyBox[1],
							173))
						blockedRight = true;
					if (blockedRight)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0)
					GameEngine.player.state = 111;
				else if (facing > 0)
					GameEngine.player.state = 112;
			} else {
				facing = 0;
			}
			// Removed through freeze then unlink once posY is below GameEngine.cameraY.
			if (posY < GameEngine.cameraY) {
				freeze();
				unlink();
			}
			break;
		
		case 20:
			// Defeated: the player is freed and keys cleared on every update until the object
			// leaves the band below.
			GameEngine.player.state = 0;
			GameEngine.clearKeys();
			moveY = 0;
			// Removal band runs from GameEngine.cameraY to 57344 plus the object's height in fixed units
			// past it.
			if (posY < GameEngine.cameraY || posY > GameEngine.cameraY
					+ 57344 + GameEngine.toFixed(boundsA[3])) {
				freeze();
				unlink();
			}
			break;

		default:
			break;
		}
		// While hitPoints are zero or negative the state can still change but nothing moves.
		if (hitPoints > 0)
			move(moveX, moveY, dashSpeed, 4096);
	}

	/**
	 * Same steps as updateMovement up to state 2, but the dash uses attackBox: a hit leads to
	 * state 8, which aligns with the player, and state 9, which strikes; a miss leads to state 6
	 * and leaving.
	 */
	private void updateAggressive() {
		int moveX = 0;
		int moveY = 0;
		switch (aiState) {
		case 0:
			if (params[6] == 0) {
				moveY = -1;
			} else {
				moveY = 1;
			}
			aiState = 1;
			break;
		case 1:
			if (actions.isFinished()) {
				playSequence(0, 1);
			}
			if (posY > GameEngine.player.posY + GameEngine.toFixed(12) || posY < GameEngine.player.posY - GameEngine.toFixed(12)) {
				if (posY > GameEngine.player.posY + GameEngine.toFixed(12)) {
					moveY = -1;
					moveX = 0;
				} else if (posY < GameEngine.player.posY - GameEngine.toFixed(12)) {
					moveY = 1;
					moveX = 0;
				}
				if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) {
					if (posX > GameEngine.player.posX && facing == 0) {
						boolean blockedLeft = false;
						if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX) + GameEngine.player.bodyBox[0]
								- GameEngine.player.bodyBox[2] / 2, GameEngine.toPixels(GameEngine.player.posY)
								+ GameEngine.player.bodyBox[1], 173))
							blockedLeft = true;
						if (blockedLeft)
							facing = 1;
						else
							facing = -1;
					} else if (posX < GameEngine.player.posX && facing == 0) {
						boolean blockedRight = false;
						if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX) + GameEngine.player.bodyBox[0] + 3
								* GameEngine.player.bodyBox[2] / 2, GameEngine.toPixels(GameEngine.player.posY)
								+ GameEngine.player.bodyBox[1], 173))
							blockedRight = true;
						if (blockedRight)
							facing = -1;
						else
							facing = 1;
					}
					if (facing < 0)
						GameEngine.player.state = 111;
					else if (facing > 0)
						GameEngine.player.state = 112;
				} else {
					facing = 0;
				}
				break;
			}
			aiState = 2;
			if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) {
				if (posX > GameEngine.player.posX && facing == 0) {
					boolean blockedLeft = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX) + GameEngine.player.bodyBox[0]
							- GameEngine.player.bodyBox[2] / 2, GameEngine.toPixels(GameEngine.player.posY)
							+ GameEngine.player.bodyBox[1], 173))
						blockedLeft = true;
					if (blockedLeft)
						facing = 1;
					else
						facing = -1;
				} else if (posX < GameEngine.player.posX && facing == 0) {
					boolean blockedRight = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX) + GameEngine.player.bodyBox[0] + 3
							* GameEngine.player.bodyBox[2] / 2, GameEngine.toPixels(GameEngine.player.posY)
							+ GameEngine.player.bodyBox[1], 173))
						blockedRight = true;
					if (blockedRight)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0) {
					GameEngine.player.state = 111;
					break;
				}
				if (facing > 0)
					GameEngine.player.state = 112;
			} else {
				facing = 0;
			}
			break;
		case 2:

			moveY = 0;
			// dashStartX holds the dash start x. Cases 3 and 4 stop half a bounds width from it.
			dashStartX = posX;
			if (posX >= GameEngine.player.posX
					+ GameEngine.toFixed(GameEngine.player.bodyBox[0])
					+ GameEngine.toFixed(GameEngine.player.bodyBox[2])) {
				aiState = 3;
			} else if ((posX > (GameEngine.player.posX + GameEngine
					.toFixed(GameEngine.player.bodyBox[0])
					- GameEngine.toFixed(boundsA[2]) - GameEngine
					.toFixed(boundsA[0])))
					&& posX >= GameEngine.player.posX) {
				aiState = 3;
			} else {
				aiState = 4;
			}
			// dashCount is raised here before either dash state tests it.
			dashCount++;
			break;
		case 3:
			moveX = -1;
			if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
				aiState = 8;
				// On contact the player is pinned against the object on the side matching its
				// direction of motion.
				if (GameEngine.player.dirX > 0 && GameEngine.player.posX < posX)
					GameEngine.player.posX = posX - GameEngine.toFixed(GameEngine.player.bodyBox[2]);
				if (GameEngine.player.dirX < 0 && GameEngine.player.posX >= posX)
					GameEngine.player.posX = posX + GameEngine.toFixed(boundsA[2]);
				GameEngine.playSound(32);
			} else {
				// The dash goes on while no flag-173 tile is 24 px ahead, the view edge is not
				// passed and the object is within half its width of dashStartX; a stop with
				// dashCount below 1 returns to aligning, and otherwise leads to state 6.
				if (!GameEngine.hasTileFlag(GameEngine.toPixels(posX) + boundsA[0] - 24,
						GameEngine.toPixels(posY) + boundsA[1], 173)
						&& posX >= GameEngine.cameraX && posX >= dashStartX - GameEngine.toFixed(boundsA[2] >> 1)) {
					break;
				} else {
					if (dashCount < 1)
						aiState = 1;
					else
						aiState = 6;
				}
			}
			break;
		case 4:
			moveX = 1;
			if (GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)) {
				aiState = 8;
				if (GameEngine.player.dirX > 0 && GameEngine.player.posX < posX)
					GameEngine.player.posX = posX - GameEngine.toFixed(GameEngine.player.bodyBox[2]);
				if (GameEngine.player.dirX < 0 && GameEngine.player.posX >= posX)
					GameEngine.player.posX = posX + GameEngine.toFixed(boundsA[2]);
				GameEngine.playSound(32);
			} else {
				if (!GameEngine.hasTileFlag(GameEngine.toPixels(posX) + boundsA[0] + boundsA[2]
						+ 24, GameEngine.toPixels(posY) + boundsA[1], 173)
						&& posX <= GameEngine.cameraX + 81920 - GameEngine.toFixed(boundsA[2])
						&& posX <= dashStartX + GameEngine.toFixed(boundsA[2] >> 1)) {
					break;
				} else {
					if (dashCount < 1)
						aiState = 1;
					else
						aiState = 6;
				}
			}
			break;
			
		case 6:
			playSequence(0, -1);
			GameEngine.player.setHomeDirection(0);
			GameEngine.player.state = 0;
			GameEngine.clearKeys();
			aiState = 7;
			break;

		case 7:
			moveY = -1;
			moveX = 0;
			GameEngine.released = true;
			if (GameEngine.intersects(boundsA, this, GameEngine.player.bodyBox, GameEngine.player)) {
				if(playerTrapped){
					if(GameEngine.player.dirX > 0 && GameEngine.player.posX < posX)
						GameEngine.player.posX = posX - GameEngine.toFixed(GameEngine.player.bodyBox[2]);
					if(GameEngine.player.dirX < 0 && GameEngine.player.posX >= posX)
						GameEngine.player.posX = posX + GameEngine.toFixed(boundsA[2]);
				} else {
				if (posX > GameEngine.player.posX && facing == 0) {
					boolean blockedLeft = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX) + GameEngine.player.bodyBox[0]
							- GameEngine.player.bodyBox[2], GameEngine.toPixels(GameEngine.player.posY)
							+ GameEngine.player.bodyBox[1], 173))
						blockedLeft = true;
					if (blockedLeft)
						facing = 1;
					else
						facing = -1;
				} else if (posX < GameEngine.player.posX && facing == 0) {
					boolean blockedRight = false;
					if (GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX) + GameEngine.player.bodyBox[0] + 2
							* GameEngine.player.bodyBox[2], GameEngine.toPixels(GameEngine.player.posY)
							+ GameEngine.player.bodyBox[1], 173))
						blockedRight = true;
					if (blockedRight)
						facing = -1;
					else
						facing = 1;
				}
				if (facing < 0)
					GameEngine.player.state = 111;
				else if (facing > 0)
					GameEngine.player.state = 112;
				}
			} else {
				facing = 0;
			}
			if (posY < GameEngine.cameraY) {
				freeze();
				unlink();
			}
			break;
			
		// The object lines up vertically with the player while keeping it pinned, then plays
		// strike sequence 15 or 14 by side.
		case 8:
			if (posY > GameEngine.player.posY + GameEngine.toFixed(12)) {
				moveY = -1;
				if (GameEngine.player.dirX > 0 && GameEngine.player.posX < posX)
					GameEngine.player.posX = posX - GameEngine.toFixed(GameEngine.player.bodyBox[2]);
				if (GameEngine.player.dirX < 0 && GameEngine.player.posX >= posX)
					GameEngine.player.posX = posX + GameEngine.toFixed(boundsA[2]);
			} else if (posY < GameEngine.player.posY - GameEngine.toFixed(12)) {
				moveY = 1;
				if (GameEngine.player.dirX > 0 && GameEngine.player.posX < posX)
					GameEngine.player.posX = posX - GameEngine.toFixed(GameEngine.player.bodyBox[2]);
				if (GameEngine.player.dirX < 0 && GameEngine.player.posX >= posX)
					GameEngine.player.posX = posX + GameEngine.toFixed(boundsA[2]);
			} else {
				moveY = 0;
				if(posX > GameEngine.player.posX)
					actions.startSequence(15, 1);
				else
					actions.startSequence(14, 1);
				aiState = 9;
			}
			break;
		case 9:
			if (GameEngine.player.dirX > 0 && GameEngine.player.posX < posX)
				GameEngine.player.posX = posX - GameEngine.toFixed(GameEngine.player.bodyBox[2]);
			if (GameEngine.player.dirX < 0 && GameEngine.player.posX >= posX)
				GameEngine.player.posX = posX + GameEngine.toFixed(boundsA[2]);
			if(actions.isFinished()){
				// The player is trapped only if attackBox still overlaps when the sequence ends.
				// playerTrapped then makes state 7 hold the player flush instead of choosing a facing.
				if(GameEngine.intersects(attackBox, this, GameEngine.player.bodyBox, GameEngine.player)){
					GameEngine.player.stunTime = 1000;
					GameEngine.player.trapped = true;
					playerTrapped = true;
				}
				aiState = 6;
			}
				break;
	
		// The defeated object is removed once its defeat sequence ends.
		case 20:
			moveY = 0;
			if (actions.isFinished()) {
				freeze();
				unlink();
			}
			break;
		default:
			break;
		}
		// Both axes use the same rates as updateMovement, with the horizontal rate fixed at 2048.
		if (hitPoints > 0)
			move(moveX, moveY, 2048, 4096);
	}

	// Steps by the given directions; if any corner of boundsA lands on a solid tile,
	// the horizontal step is undone.
	private void move(int moveX, int moveY, int speedX, int ignoredSpeedY) {
		int speedY = 0x1000;
		int startPixelX = GameEngine.toPixels(posX);
		// Step length scales with frame time. With frameTime 50 and speedX 2048, 50*2048*12/1000 =
		// 1228 fixed units across. The vertical rate is always 0x1000, giving 2457 for the same
		// frame.
		int stepX = GameEngine.frameTime * speedX * 12 / 1000;
		int stepY = GameEngine.frameTime * speedY * 12 / 1000;
		// The scroll step carries the object with the view unless it is defeated or out of hit
		// points.
		int scrollStep = GameEngine.frameTime * GameEngine.scrollSpeed * 12 / 1000;
		if (aiState == 20 || hitPoints <= 0)
			scrollStep = 0;
		setPosition(posX + stepX * moveX, posY + scrollStep
				+ stepY * moveY);
		// Every move in state 5 puts the player back into state 104; a blocked move changes it to
		// 105.
		if (aiState == 5)
			GameEngine.player.state = 104;
		// noClip skips the solid test, so the move always stands.
		if (!GameEngine.noClip) {
			// The anchor and four points of boundsA are tested: the two top corners at boundsA[1]
			// and two points on the anchor's row at the box's left and right edges.
			if (!GameEngine.isSolid(
					GameEngine.toPixels(posX),
					GameEngine.toPixels(posY))
					&& !GameEngine.isSolid(
							GameEngine.toPixels(posX)
									+ boundsA[0], GameEngine
									.toPixels(posY)
									+ boundsA[1])
					&& !GameEngine.isSolid(
							GameEngine.toPixels(posX)
									+ boundsA[0]
									+ boundsA[2],
									GameEngine.toPixels(posY)
											+ boundsA[1])
					&& !GameEngine.isSolid(
							GameEngine.toPixels(posX)
									+ boundsA[0],
									GameEngine.toPixels(posY))
					&& !GameEngine.isSolid(
							GameEngine.toPixels(posX)
									+ boundsA[0]
									+ boundsA[2],
									GameEngine.toPixels(posY)))
				return;
			if (aiState == 5) {
				GameEngine.player.state = 105;
				// The hit latch loads hitTime only on the first blocked step while in state 5.
				if (!hit) {
					hitTime = 1000;
					hit = true;
				}
			}
			// Only x is restored, to the starting pixel; y keeps its new value, and any sub-pixel
			// part of x is dropped.
			setPixelPosition(startPixelX,
					GameEngine.toPixels(posY));
		}
	}
    private boolean locked;


    /**
     * Enters a state of a type-64 object; every call also deactivates it and records the state in
     * params[1].
     */
    private void switchState(int state) {
        switch(state) {
        case 0:
            // params[9] bit 1 flashes on entering state 1 and signals the player on state 2; bit 2
            // signals on state 0 and flashes on state 3.
            if((params[9] & 2) != 0)
                signalPlayer();
            actions.setSequence(params[0], -1, true);
            if(params[10] == 1)
                GameEngine.stopShake();
            break;

        case 1:
            if((params[9] & 1) != 0)
                GameEngine.flash(this, 500);
            actions.setSequence(params[4], 1, true);
            if(params[10] == 1)
                GameEngine.shakeScreen(10000, 1, 1, 40);
            break;

        case 2:
            if((params[9] & 1) != 0)
                signalPlayer();
            // params[3] 0 calls markTiles with 1 for the normal box and 0 for the box moved 2 px
            // right; state 3 runs the same pair the other way round, 1 for the moved box and 0 for
            // the normal one.
            if(params[3] == 0)
            {
                GameEngine.markTiles(this, 1, false);
                bodyBox[0] += 2;
                GameEngine.markTiles(this, 0, false);
                bodyBox[0] -= 2;
                // A player left on a TILE_OBJECT tile is moved to 6 px below the object's anchor.
                if(GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX), GameEngine.toPixels(GameEngine.player.posY), GameEngine.TILE_OBJECT))
                    GameEngine.player.setPixelPosition(GameEngine.toPixels(posX), GameEngine.toPixels(posY) + 6);
            } else
            if(params[3] == 1)
            {
                // params[3] 1 activates the type-64 object with id params[8]; 2 and 3 pass
                // params[8] to GameEngine.applyAction.
                GameObject target = findByIdAndType(params[8], 64);
                if(target != null)
                    target.activate();
            } else
            if(params[3] == 2)
                GameEngine.applyAction(params[8]);
            else
            if(params[3] == 3)
                GameEngine.applyAction(params[8]);
            // params[11] restarts the on-timer that update case 64 compares with params[7].
            params[11] = 0;
            actions.setSequence(params[5], -1, true);
            if(params[10] == 1)
                GameEngine.stopShake();
            break;

        case 3:
            if((params[9] & 2) != 0)
                GameEngine.flash(this, 500);
            if(params[3] == 0)
            {
                bodyBox[0] += 2;
                GameEngine.markTiles(this, 1, false);
                bodyBox[0] -= 2;
                GameEngine.markTiles(this, 0, false);
                if(GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.player.posX), GameEngine.toPixels(GameEngine.player.posY), GameEngine.TILE_OBJECT))
                    GameEngine.player.setPixelPosition(GameEngine.toPixels(posX), GameEngine.toPixels(posY) + 6);
            }
            actions.setSequence(params[6], 1, true);
            if(params[10] == 1)
                GameEngine.shakeScreen(10000, 1, 1, 40);
            break;
        }
        deactivate();
        params[1] = state;
    }

    private static void signalPlayer() {
        GameEngine.flash(GameEngine.player, 500);
    }

    final boolean isResting() {
        // Resting means unfrozen, active and in mode 0; only resting type-14 objects react to
        // sweeps.
        return !hasFlag(4) && hasFlag(8) && params[4] == 0;
    }

    /**
     * Only mode 1 has side effects, sound 26, sequence params[0] once and a noise; all modes are
     * stored in params[4].
     */
    final void setMode(int mode) {
        switch(mode) {
        case 1:
            GameEngine.playSound(26);
            playSequence(params[0], 1);
            GameEngine.makeNoise(this, 1, 128, false);
            break;
        }
        params[4] = mode;
    }

    final boolean isMoving() {
        return params[6] != 0;
    }

    /**
     * params[13] is 1 between lift and dropFrom, snapTo or throwFrom; render does not draw the
     * object meanwhile.
     */
    final boolean isCarried() {
        return params[13] != 0;
    }

    /**
     * Passes the sheet and frame params[7] to releaseFrame, which the thrown object later passes
     * to startAnimation.
     */
    final void lift() {
        setMode(2);
        GameEngine.releaseFrame(actions.sheet, params[7]);
        GameEngine.makeNoise(this, 1, 128, false);
        params[13] = 1;
    }

    /**
     * Lands at the creature's pixel x plus the carry offset params[9] and 20 px lower; params[10]
     * drops by 20 and the carry flag is cleared.
     */
    final void dropFrom(Creature creature) {
        setMode(6);
        setPixelPosition(GameEngine.toPixels(creature.posX) + params[9], GameEngine.toPixels(creature.posY) + 20);
        params[9] = 0;
        params[10] -= 20;
        params[13] = 0;
    }

    final void snapTo(Creature creature) {
        setMode(0);
        setPixelPosition(GameEngine.toPixels(creature.posX), GameEngine.toPixels(creature.posY));
        params[13] = 0;
    }

    final void startThrow() {
        setMode(4);
    }

    final void throwFrom(Creature creature) {
        setMode(5);
        // params[11] 1 throws toward larger x, which steps the column scan and picks the 8256
        // sweep.
        params[11] = Creature.facingIndex(creature.moveFlags);
        int offset = params[9];
        int step = params[11] == 1 ? 1 : -1;
        int col = GameEngine.toTile(GameEngine.toPixels(posX)) + step;
        int row = GameEngine.toTile(GameEngine.toPixels(posY));
        // The throw reaches params[9] px; a wall tile with flag 13 cuts it to the column before
        // the wall.
        int endCol = GameEngine.toTile(GameEngine.toPixels(posX) + offset);
        boolean hitWall = false;
        do {
            if(GameEngine.tileHasFlag(col, row, 13))
            {
                hitWall = true;
                offset = GameEngine.fromTile(col -= step) - GameEngine.toPixels(posX);
            } else
            if(endCol != col)
                col += step;
            else
                break;
        } while(!hitWall);
        // The landing point is taken from the creature's position plus the possibly shortened
        // offset, 20 px lower.
        setPixelPosition(GameEngine.toPixels(creature.posX) + offset, GameEngine.toPixels(creature.posY) + 20);
        params[9] = 0;
        params[10] -= 20;
        params[13] = 0;
        int direction = 4112;
        if(params[11] == 1)
            direction = 8256;
        sweepHits(GameEngine.toPixels(GameEngine.player.posX), GameEngine.toPixels(GameEngine.player.posY) + 20, direction, 56, 60, 30, false, -1);
        // A blocked throw ends in mode 1 and loads the same frame params[7] that lift
        // released.
        if(hitWall)
        {
            setMode(1);
            GameEngine.startAnimation(actions.sheet, params[7]);
        }
    }

    /**
     * angle 0 with dx and dy both -1 restores the default; mirrored flips x and the angle, so
     * angle 30 with dx 5 becomes 330 and -5.
     */
    final void setOffset(int angle, int dx, int dy, boolean mirrored) {
        if(angle == 0 && dx == -1 && dy == -1)
        {
            params[8] = 0;
            params[9] = -1;
            params[10] = -1;
        } else
        if(mirrored)
        {
            params[8] = 360 - angle;
            params[9] = -dx;
            params[10] = dy;
        } else
        {
            params[8] = angle;
            params[9] = dx;
            params[10] = dy;
        }
    }

    /**
     * Without an angle the sprite is drawn 25 px above screenY in the default case, or at x, y
     * plus the offset; with an angle drawRotated draws frame params[7] 25 px lower.
     */
    final void draw(int x, int y) {
        actions.sheet.setVariant(colorVariant);
        if(params[8] == 0)
        {
            if(params[9] == -1 && params[10] == -1)
            {
                actions.posX = screenX;
                actions.posY = screenY - 25;
            } else
            {
                actions.posX = x + params[9];
                actions.posY = y + params[10];
            }
            actions.draw();
        } else
        {
            GameEngine.drawRotated(actions.sheet, params[7], x + params[9], y + 25 + params[10], params[8], 0);
        }
    }

    /**
     * params[4] gives the side set by canReach: 1 puts other 22 px left, 2 22 px right, 4 7 px
     * above, 8 7 px below; other values leave it where it is.
     */
    final void placeNear(GameObject other) {
        switch(params[4])
        {
        case 1:
            other.setPixelX(GameEngine.toPixels(posX) - 22);
            other.setPixelY(GameEngine.toPixels(posY) - 3);
            return;

        case 2:
            other.setPixelX(GameEngine.toPixels(posX) + 22);
            other.setPixelY(GameEngine.toPixels(posY) - 3);
            return;

        case 4:
            other.setPixelX(GameEngine.toPixels(posX));
            other.setPixelY(GameEngine.toPixels(posY) - 7);
            return;

        case 8:
            other.setPixelX(GameEngine.toPixels(posX));
            other.setPixelY(GameEngine.toPixels(posY) + 7);
            return;
        }
    }

    /**
     * Same sides as placeNear, but above is 14 px and below 8 px.
     */
    private void placeBehind(GameObject other) {
        switch(params[4])
        {
        case 1:
            other.setPixelX(GameEngine.toPixels(posX) - 22);
            other.setPixelY(GameEngine.toPixels(posY) - 3);
            return;

        case 2:
            other.setPixelX(GameEngine.toPixels(posX) + 22);
            other.setPixelY(GameEngine.toPixels(posY) - 3);
            return;

        case 4:
            other.setPixelX(GameEngine.toPixels(posX));
            other.setPixelY(GameEngine.toPixels(posY) - 14);
            return;

        case 8:
            other.setPixelX(GameEngine.toPixels(posX));
            other.setPixelY(GameEngine.toPixels(posY) + 8);
            return;
        }
    }

    /**
     * Tests whether other stands close on the side named by direction and stores its side in
     * params[4]: other.x minus x between 1 and 23 px for the 0x1010 group gives 2, so placeNear
     * puts it 22 px right.
     */
    final boolean canReach(GameObject other, int direction) {
        if((direction & 0x1010) != 0)
        {
            if(GameEngine.toPixels(other.posX) - GameEngine.toPixels(posX) > 0 && GameEngine.toPixels(other.posX) - GameEngine.toPixels(posX) < 24 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) <= 0 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) > -15)
            {
                params[4] = 2;
                return true;
            }
        } else
        if((direction & 0x2040) != 0)
        {
            if(GameEngine.toPixels(other.posX) - GameEngine.toPixels(posX) < 0 && GameEngine.toPixels(other.posX) - GameEngine.toPixels(posX) > -24 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) <= 0 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) > -15)
            {
                params[4] = 1;
                return true;
            }
        } else
        if((direction & 0x404) != 0)
        {
            if(GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) > 0 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) < 8 && Math.abs(GameEngine.toPixels(other.posX) - GameEngine.toPixels(posX)) < 12)
            {
                params[4] = 8;
                return true;
            }
        } else
        if((direction & 0x900) != 0 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) < 0 && GameEngine.toPixels(other.posY) - GameEngine.toPixels(posY) > -19 && Math.abs(GameEngine.toPixels(other.posX) - GameEngine.toPixels(posX)) < 12)
        {
            params[4] = 4;
            return true;
        }
        return false;
    }

    /**
     * Checks the cells a push would enter and, if they are free, starts a one-cell move for update
     * case 15. params[4] limits the axis: a block pushed from the side cannot move vertically, and
     * the reverse.
     */
    final boolean tryMove(int direction) {
        int x = GameEngine.toPixels(posX);
        int y = GameEngine.toPixels(posY);
        // the body width in columns (bodyBox is in px)
        int span = GameEngine.toTile(bodyBox[2]);
        int colOffset = -1;
        int rowOffset = -1;
        if(direction == 4112)
        {
            x -= 12;
            colOffset = -1;
            rowOffset = -1;
            // Horizontal pushes check half the body width in columns; pushing from the pusher's
            // own side widens the check by one column.
            span /= 2;
            if(params[4] == 4 || params[4] == 8)
                return false;
            if(params[4] == 1)
            {
                colOffset--;
                colOffset--;
                span++;
            }
        } else
        if(direction == 8256)
        {
            x += 12;
            colOffset = 0;
            rowOffset = -1;
            span /= 2;
            if(params[4] == 4 || params[4] == 8)
                return false;
            if(params[4] == 2)
            {
                colOffset++;
                span++;
            }
        } else
        if(direction == 1028)
        {
            y -= 12;
            colOffset = -1;
            rowOffset = -1;
            if(params[4] == 1 || params[4] == 2)
                return false;
            if(params[4] == 4)
                rowOffset--;
        } else
        if(direction == 2304)
        {
            y += 12;
            colOffset = -1;
            rowOffset = -1;
            if(params[4] == 1 || params[4] == 2)
                return false;
            if(params[4] == 8)
                rowOffset++;
        } else
        {
            return false;
        }
        int col = GameEngine.toTile(x);
        int row = GameEngine.toTile(y);
        // Every column under the span must be free of flag 173 and inside the map, with columns
        // and rows taken as 12 px.
        for(int step = 0; step < span; step++)
        {
            if(GameEngine.tileHasFlag(col + colOffset + step, row + rowOffset, 173))
                return false;
            if(GameEngine.getMapWidth() < GameEngine.fromTile(col + colOffset + step) || col + colOffset + step <= 0)
                return false;
            if(GameEngine.getMapHeight() < (row + rowOffset) * 12 || row + rowOffset <= 0)
                return false;
        }

        // params[1] and params[2] hold the target pixel and params[0] 2 starts the move in update
        // case 15.
        params[3] = direction;
        params[1] = GameEngine.fromTile(col);
        params[2] = GameEngine.fromTile(row);
        x = GameEngine.toPixels(posX);
        y = GameEngine.toPixels(posY);
        // markTiles runs with 1 at the old position and 0 at the target, and the position is then
        // restored, so the block travels the cell one pixel per update.
        GameEngine.markTiles(this, 1, true);
        setPixelPosition(params[1], params[2]);
        GameEngine.markTiles(this, 0, true);
        // A partner standing on an object tile at the target is moved aside with placeBehind.
        if(GameEngine.partner != null && GameEngine.partner.isAlive() && GameEngine.hasTileFlag(GameEngine.toPixels(GameEngine.partner.posX), GameEngine.toPixels(GameEngine.partner.posY), GameEngine.TILE_OBJECT))
            placeBehind(GameEngine.partner);
        setPixelPosition(x, y);
        params[0] = 2;
        return true;
    }

    /**
     * True when the push direction points away from the stored side, for example side 4 with a
     * 2304 push.
     */
    final boolean isFacing() {
        if(params[4] == 4 && params[3] == 2304)
            return true;
        if(params[4] == 1 && params[3] == 8256)
            return true;
        if(params[4] == 2 && params[3] == 4112)
            return true;
        return (params[4] == 8 && params[3] == 1028);
    }

    /**
     * Puts the player in state 10 and the block in run state 1; it always returns true.
     */
    final boolean startRun() {
        GameEngine.player.setState(10);
        params[0] = 1;
        return true;
    }

    /**
     * Returns false when the block is already at rest; otherwise it puts the player beside the
     * block, resets its state to 0 if needed and holds frame 25.
     */
    final boolean stopRun() {
        if(params[0] == 0)
            return false;
        params[0] = 0;
        placeBehind(GameEngine.player);
        if(GameEngine.player.state != 0)
            GameEngine.player.setState(0);
        GameEngine.holdFrame(25);
        return true;
    }

    /**
     * Like tryMove, but for direction codes 1, 2, 4 and 8, testing flag 13 on the row above; a
     * free path stores the next cell in params[9] and params[10]. At x 30 with direction 2, x
     * becomes 42 and colOffset 0.
     */
    private boolean checkPath(int direction) {
        int x = GameEngine.toPixels(posX);
        int y = GameEngine.toPixels(posY);
        // the body width in columns (bodyBox is in px)
        int span = GameEngine.toTile(bodyBox[2]);
        int colOffset = -1;
        if(direction == 1)
        {
            x -= 12;
            colOffset = -1;
            span /= 2;
        } else
        if(direction == 2)
        {
            x += 12;
            colOffset = 0;
            span /= 2;
        } else
        if(direction == 4)
        {
            y -= 12;
            colOffset = -1;
        } else
        if(direction == 8)
        {
            y += 12;
            colOffset = -1;
        } else
        {
            return false;
        }
        int col = GameEngine.toTile(x);
        int row = GameEngine.toTile(y);
        for(int step = 0; step < span; step++)
            if(GameEngine.tileHasFlag(col + colOffset + step, row - 1, 13))
                return false;

        params[9] = GameEngine.fromTile(col);
        params[10] = GameEngine.fromTile(row);
        return true;
    }

    final boolean isWalking() {
        return params[6] == 1;
    }

    // Returns the direction opposite to the side from which the target is in reach, or -1.
    static int pickDirection(GameObject mover, GameObject target, int direction, int rangeX, int rangeY) {
        if(mover.isInactive())
            return -1;
        // params[3] with bit 4 or 8 marks a vertical mover; horizontal movers test only the given
        // direction with reach 30, vertical ones test both with reach 23.
        boolean vertical = (mover.params[3] & 4) != 0 || (mover.params[3] & 8) != 0;
        if(!vertical)
        {
            if(direction == 4112)
            {
                if(canMove(mover, target, 4112, 30, 30))
                    return 8256;
            } else
            if(direction == 8256 && canMove(mover, target, 8256, 30, 30))
                return 4112;
        } else
        {
            if(canMove(mover, target, 1028, 23, 30))
                return 2304;
            if(canMove(mover, target, 2304, 23, 30))
                return 1028;
        }
        return -1;
    }

    /**
     * Back to idle: loops sequence params[0] and sets params[6] to 0.
     */
    private void resetMove() {
        playSequence(params[0], -1);
        params[6] = 0;
    }

    private void forceMove(int direction) {
        move(direction, true);
    }

    /**
     * When idle and not forced, the request must lie on the block's axis: a horizontal block,
     * params[3] 1 or 2, takes 4112 or 8256 and ignores vertical pushes.
     */
    final void move(int direction, boolean forced) {
        if(params[6] == 0 && !forced)
        {
            if(params[3] == 1 || params[3] == 2)
                if(direction == 4112)
                    params[3] = 1;
                else
                if(direction == 8256)
                    params[3] = 2;
                else
                    return;
            if(params[3] == 4 || params[3] == 8)
                if(direction == 1028)
                    params[3] = 4;
                else
                if(direction == 2304)
                    params[3] = 8;
                else
                    return;
        }
        if(!checkPath(params[3]))
            return;
        // A new move starts at the base speed params[4] with cell count 0; a continuing move adds
        // one cell.
        if(params[6] == 0)
        {
            params[8] = 0;
            params[7] = params[4];
        } else
        {
            params[8]++;
        }
        playSequence(params[1], -1);
        int x = GameEngine.toPixels(posX);
        int y = GameEngine.toPixels(posY);
        // Calls markTiles with 1 at the old position and 0 at the new cell, then restores the
        // position, so update case 17 slides the block there.
        GameEngine.markTiles(this, 1, true);
        setPixelPosition(params[9], params[10]);
        GameEngine.markTiles(this, 0, true);
        setPixelPosition(x, y);
        params[6] = 1;
    }

    private static boolean canMove(GameObject mover, GameObject target, int direction, int reach, int depth) {
        return isInside(GameEngine.toPixels(mover.posX), GameEngine.toPixels(mover.posY), target, direction, reach, depth);
    }

    /**
     * For the 0x1010 group the point must be 0 to reach px right of the target and 2 to depth - 1
     * px below it; 0x2040 is the mirror. For 0x404 and 0x900 the horizontal range is reach / 2, 11
     * for reach 23, with 0 to depth px below or 0 to 8 px above.
     */
    private static boolean isInside(int x, int y, GameObject target, int direction, int reach, int depth) {
        if((direction & 0x1010) != 0)
        {
            if(x - GameEngine.toPixels(target.posX) >= 0 && x - GameEngine.toPixels(target.posX) <= reach && y - GameEngine.toPixels(target.posY) < depth && y - GameEngine.toPixels(target.posY) > 1)
                return true;
        } else
        if((direction & 0x2040) != 0)
        {
            if(x - GameEngine.toPixels(target.posX) >= -reach && x - GameEngine.toPixels(target.posX) <= 0 && y - GameEngine.toPixels(target.posY) < depth && y - GameEngine.toPixels(target.posY) > 1)
                return true;
        } else
        if((direction & 0x404) != 0)
        {
            if(y - GameEngine.toPixels(target.posY) <= depth && y - GameEngine.toPixels(target.posY) >= 0 && Math.abs(x - GameEngine.toPixels(target.posX)) <= reach / 2)
                return true;
        } else
        if((direction & 0x900) != 0)
            if(y - GameEngine.toPixels(target.posY) >= -8 && y - GameEngine.toPixels(target.posY) <= 0 && Math.abs(x - GameEngine.toPixels(target.posX)) <= reach / 2)
                return true;
        return false;
    }

    private boolean hasMembers() {
        return params[15] > 0;
    }

    private int memberCount() {
        return params[15];
    }

    static {
        pool = new GameObject[MAX_POOL_SIZE];
        poolCount = 0;
    }


	/**
	 * 1024, 4096, 2048 and 8192 give 0 to 3 in that order; anything else gives -1.
	 */
	private static int directionToIndex(int dir) {
		if (dir == 1024) return 0;
		if (dir == 4096) return 1;
		if (dir == 2048) return 2;
		else return dir == 8192 ? 3 : -1;
	}

	/**
	 * Maps 0 to 3 back to the four codes and also folds 4 to 11 onto them by four; 12 and 13 give
	 * 4096 and 8192, and anything else 0.
	 */
	static int indexToDirection(int directionIndex) {
		switch (directionIndex) {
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

	final boolean checkCollision(Creature creature) {
		// Only active objects with params[0] -1, the mark spawnSprite sets, can collide; the frame
		// must be showing for computeBounds.
		if (creature != null && !isInactive()) {
			if (params[0] != -1) {
				return false;
			} else {
				int[] box = computeBounds();
				// Turn the right/bottom edges into width/height, then keep a middle band of the height.
				box[2] = box[2] - box[0];
				box[3] -= box[1];
				// The band starts 3/8 down and is a quarter high: a height of 80 gives an offset of
				// 30 and a band of 20.
				box[1] += box[3] * 3 / 8;
				box[3] /= 4;
				return GameEngine.intersects(box, null, creature.bodyBox, creature);
			}
		} else {
			return false;
		}
	}

	/**
	 * Walks the gathered members: any engaged member moves a phase-0 group to phase 1. halt 1
	 * gives action 24, 2 gives action 5 and 3 clears the target; the walk stops at the first
	 * member that is done, so later ones get no action.
	 */
	private void updateChildren(int halt) {

		boolean anyEngaged = false;
		int count = params[15];

		for (int i = 0; i < count; ++i) {
			Enemy child;
			if ((child = (Enemy) children[i]).isEngaged()) {
				if (params[1] == 0) {
					setPhase(1);
				}

				anyEngaged = true;
			}

			if (child.isDone()) {
				break;
			}

			switch (halt) {
				case 1:
					child.setAction(24);
					break;
				case 2:
					child.setAction(5);
					break;
				case 3:
					child.setTarget(null);
			}
		}

		if (!anyEngaged && params[1] == 1) {
			setPhase(3);
			params[15] = 0;
			params[14] = 0;
			children = null;
		}

	}

	/**
	 * params[2] 1 gives 1, 0 gives 0, and any other value -1.
	 */
	final int getMode() {
		int mode = -1;
		if (params[2] == 1) {
			mode = 1;
		} else if (params[2] == 0) {
			mode = 0;
		}

		return mode;
	}

	/**
	 * Nothing happens when the group is already in that phase, so the sound and sequence play only
	 * on a change.
	 */
	private void setPhase(int phase) {
		if (phase == params[1]) return;
		switch (phase) {
			case 0:
			case 3:
				playSequence(params[0], -1);
				break;
			case 1:
				playSequence(params[8], -1);
				GameEngine.playSound(24);
				break;
			case 2:
				playSequence(params[9], 1);
				break;
		}

		params[1] = phase;
	}

	/**
	 * Type-28 steps: 0 and 1 loop sequence 2, 2 plays blast sequence 6 once with sound 27, and 3
	 * loops sequence 3; step 4 is only recorded, and update then removes the object.
	 */
	private void setStep(int step) {
		switch (step) {
			case 0:
				playSequence(2, -1);
				break;
			case 1:
				playSequence(2, -1);
				break;
			case 2:
				playSequence(6, 1);
				GameEngine.playSound(27);
				break;
			case 3:
				playSequence(3, -1);
		}

		params[0] = step;
	}

	// The frame time is capped at 166 before scaling.
	private static int scaledSpeed(int base) {
		// With frameTime 50 and base 512: 50 * 512 * 16 / 1000 = 409.
		return ((GameEngine.frameTime >= 166 ? 166 : GameEngine.frameTime) * base << 4) / 1000;
	}

	private boolean overlaps(GameObject other, int[] otherBox) {
		int[] box = computeBounds();
		// Turn the right/bottom edges into width/height.
		box[2] = box[2] - box[0];
		box[3] -= box[1];
		return GameEngine.intersects(box, null, otherBox, other);
	}

	/**
	 * Sets up a type-28 object thrown at the pixel point targetX, targetY. A distance of 100 px
	 * gives steps 15, a speed params[4] of toFixed(100) / 15, and a rise speed params[5] of 15 *
	 * 512 >> 1 = 3840.
	 */
	final void throwAt(int targetX, int targetY, int unused) {
		int[] heading = GameEngine.getDirectionTo(GameEngine.toPixels(posX), GameEngine.toPixels(posY), targetX, targetY, true);
		if (params == null) {
			params = new int[8];
		}

		params[1] = heading[0];
		params[2] = heading[1];
		params[3] = 0;
		int distance = GameEngine.distance(GameEngine.toPixels(posX) - targetX, GameEngine.toPixels(posY) - targetY);
		int steps = distance / 20 + 10;
		params[4] = GameEngine.toFixed(distance) / steps;
		params[5] = steps * Math.abs(-512) >> 1;
		// params[6] is the 750 ms linger of step 3 and params[7] the 2000 ms slide of step 1.
		params[6] = 750;
		params[7] = 2000;
		setSheet(GameEngine.spriteSheets[28]);
		setStep(0);
		setFlag(512, true);
		setPixelLayer(1);
		int[] position;
		(position = new int[3])[0] = posX;
		position[1] = posY;
		position[2] = 0;
		// firstChild is a type-13 helper that update keeps at this object's position during the
		// flight.
		firstChild = spawn(13, 0, position);
		firstChild.setSheet(GameEngine.spriteSheets[28]);
		firstChild.playSequence(10, -1);
		firstChild.activate();
		firstChild.setFlag(512, true);
		// The 37 px square from -18 to +18 is the area that step 3 tests for poisoning.
		bodyBox = new int[4];
		bodyBox[0] = -18;
		bodyBox[1] = -18;
		bodyBox[2] = 37;
		bodyBox[3] = 37;
	}

	/**
	 * Appends an x, y, sequence triple for type 29; params needs room for 1 + 3 * (count + 1)
	 * values, and a negative count disables appending.
	 */
	final void appendPoint(int x, int y, int z) {
		int count = params[0];
		if (count < 0) {
			return;
		}

		int start = 1 + count * 3;
		params[start] = x;
		params[start + 1] = y;
		params[start + 2] = z;
		++params[0];
	}

	/**
	 * Creates a type-16 item object for itemId at pixel x, y with the item's sheet and sequence;
	 * params[0] -1 marks it for update and render, and params[6] holds the item. It returns null
	 * when the item has no look.
	 */
	static GameObject spawnSprite(int itemId, int x, int y) {
		int[] info;
		if ((info = GameEngine.getItemLook(itemId)) == null) {
			return null;
		} else {
			int[] position;
			(position = new int[3])[0] = GameEngine.toFixed(x);
			position[1] = GameEngine.toFixed(y);
			position[2] = 0;
			GameObject obj = spawn(16, 0, position);
			obj.id = 0;
			obj.setSheet(GameEngine.spriteSheets[info[0]]);
			obj.playSequence(info[1], -1);
			int[] data;
			(data = new int[9])[0] = -1;
			data[1] = 0;
			data[2] = -1;
			data[3] = 0;
			data[4] = 0;
			data[5] = 0;
			data[6] = itemId;
			data[7] = 0;
			obj.allocData(data, 9);
			obj.setFlag(512, true);
			obj.activate();
			return obj;
		}
	}

	/**
	 * Type-21 stages pick sequences in groups of four by direction: 0 to 3 for stage 0, 4 to 7 for
	 * stage 1 and 8 to 11 for stage 2, while stage 3 uses 12 or 13. params[1] is reloaded with the
	 * stage's time.
	 */
	private void setStage(int stage) {
		switch (stage) {
			case 0:
				playSequence(0 + directionToIndex(params[0]), -1);
				params[1] = 3000;
				break;
			case 1:
				// Stage 1 picks a random direction; any result other than 0 to 3 gives 0.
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

				playSequence(4 + directionToIndex(params[0]), -1);
				params[1] = 4000;
				break;
			case 2:
				playSequence(8 + directionToIndex(params[0]), -1);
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

				playSequence(12 + offset, -1);
				params[1] = 3000;
		}

		params[2] = stage;
	}

	/**
	 * Same as spawn; the result is linked into list 0 and must still get its sheet and params.
	 */
	public static GameObject create(int kind, int[] position) {
		return spawn(kind, 0, position);
	}

	/**
	 * reserved is ignored.
	 */
	public static GameObject spawn(int kind, int reserved, int[] position) {
		// init sets type, position and flag 1, and the object is linked at once in sortKey order.
		GameObject obj;
		(obj = new GameObject()).init(kind, position);
		insertIntoList(obj, 0);
		return obj;
	}

	/**
	 * Creates a type-5 effect at pixel x, y that plays sequence once; update case 5 unlinks it
	 * when the sequence ends. A null sheet gives null.
	 */
	public static GameObject spawnWithAnimation(int x, int y, SpriteSheet animation, int sequence) {
		if (animation == null) {
			return null;
		}
		int[] position = {GameEngine.toFixed(x), GameEngine.toFixed(y), 0};
		GameObject obj;
		(obj = spawn(5, 0, position)).setSheet(animation);
		obj.playSequence(sequence, 1);
		obj.activate();
		obj.colorVariant = 0;
		obj.setFlag(512, true);
		return obj;
	}

	/**
	 * Type 14: true when the hero lifts and carries it (lift, setOffset, throwFrom or dropFrom)
	 * instead of breaking it; set by a nonzero params[3], which no other type-14 code reads.
	 */
	final boolean isLiftable() {
		return params != null && params.length > 3 && params[3] != 0;
	}

	/**
	 * Draws frame 0 of sequence 0 of sheet, the current icon (drawIcons), with
	 * its anchor x, y pixels from the top of the object on screen.
	 */
	final void drawSpriteAt(SpriteSheet sheet, int x, int y) {
		int[] box = computeBounds();
		// Without a frame the anchor is screenY; otherwise it is raised by the frame height, so
		// offsets are measured from the top of the sprite.
		int top = box == null ? screenY : screenY - (box[3] - box[1]);
		sheet.drawFrame(GameEngine.graphics, 0, 0, screenX + x, top + y, 0, 0, 0);
	}
}
