/**
 * Game object kept in a doubly linked list ordered by ascending packState; the static methods
 * walk, sort and draw that list.
 */
class GameObject {
    boolean needsUpdate = false;

    /**
     * Head of the only list; every loop uses index 0 alone.
     */
    static GameObject[] firstActor = new GameObject[1];

    /**
     * Filled by collectVisible; only entries below poolCount are current.
     */
    private static GameObject[] pool = new GameObject[200];
    private static int poolCount = 0;

    int listIndex = -1;

    GameObject next2;
    private GameObject next;

    GameObject lastChild;

    GameObject parent = null;

    int type;

    int frame;

    boolean isFlipped;

    int posX;
    int posY;

    private int layer;

    int screenX;
    int screenY;

    int index, index2;

    private GameObject firstChild;

    private GameObject[] linkedObjects = null;

    int[] params;

    TileAnimator actions;

    int animIndex = 0;

    private byte flags = 0x00;

    private boolean active;

    private boolean blocked;
    private boolean checked;

    private boolean dirty;

    private long lastTime;

    int attackTimer = 0;

    private int elapsed = 0;

    private int lives;

    private boolean chasing;

    private int baseWidth;

    boolean active3;

    private static SpriteSheet spriteSheet;

    private int energy = 0;
    private int facing = 0;
    private long startTime = 0;
    private int delay = 0;
    boolean active2 = false;
    private int[] attributes;
    private int frameIndex;
    private int behavior;
    private boolean canSpawn;
    private long lastSpawnTime;
    private boolean hit = false;
    private int floorY;
    private int cooldown;

    private TileAnimator dialog;

    private byte hops;

    static byte defaultKind;

    private byte borderStyle;
    private byte fillStyle;

    private boolean enabled;
    private boolean alive;

    private byte anchor;

    private byte alignX;
    private byte alignY;

    private static boolean hintActive;

    private int[] bounds;

    int[] anchorOffsets = null;

    int[] extents;

    int[] boundsA = null;
    int[] bodyBox = null;
    private int[] attackBox = null;

    static void updateAll() {
        GameObject actor;
        GameObject next;
        GameObject prev;
        for (int i = 0; i < 1; i++) {
            actor = firstActor[i];
            while (actor != null) {
                next = actor.next2;
                actor.needsUpdate = false;
                actor = next;
            }

            actor = firstActor[i];
            while (actor != null) {
                // The successor is read before update() so an actor that unlinks itself during its
                // update does not break the walk.
                next = actor.next2;
                actor.update();
                actor = next;
            }

            // Third pass: actors with flag 1 set are left in place if their key still lies between
            // their neighbours' keys, otherwise unlinked and reinserted; the flag is cleared
            // either way.
            actor = firstActor[i];
            while (actor != null) {
                if (actor.hasFlag(1)) {
                    prev = actor;
                    long v = actor.packState();
                    // next2 is the forward link and next the backward link, so this checks
                    // predecessor key <= v <= successor key, the order insertIntoList keeps.
                    if ((prev.next2 == null || v <= prev.next2.packState())
                            && (prev.next == null || v >= prev.next.packState())) {
                    } else {
                        // unlink resets listIndex to -1, so it is saved first to reinsert into the
                        // same list.
                        int ap = prev.listIndex;
                        prev.unlink();
                        insertIntoList(prev, ap);
                    }

                    actor.setFlag(1, false);
                }

                actor = actor.next2;
            }
        }
    }

    static void collectVisible() {
        GameObject e;
        for (int i = 0; i < 1; i++) {
            e = firstActor[i];
            poolCount = 0;
            while (e != null) {
                if (e.isOnScreen()) {
                    // pool holds 200 entries; more visible actors than that throw
                    // ArrayIndexOutOfBoundsException here.
                    pool[poolCount] = e;
                    poolCount++;
                }
                e = e.next2;
            }

            // This partition keeps keys greater than the pivot on the right, so pool ends in
            // ascending packState order and update2 runs in that order. With no visible actors
            // right is -1 and the call returns after writing only pool[0].
            quickSort(pool, 0, poolCount - 1);

            for (int j = 0; j < poolCount; j++) {
                e = pool[j];
                e.update2();
            }
        }
    }

    private int compareSortKey(GameObject other) {
        long a = packState();
        long b = other.packState();
        // Never returns 0: equal keys report 1, the same as a smaller key, and the sort treats
        // only -1 as greater than the pivot.
        return a > b ? -1 : 1;
    }

    private static void quickSort(GameObject[] data, int left, int right) {
        int l = left;
        while (true) {
            int r = right;
            GameObject pivot = data[l];
            int i = l;
            int j = r;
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
            if (i - 1 > l) {
                quickSort(data, l, i - 1);
            }
            if (r <= i + 1) {
                break;
            }
            l = i + 1;
        }
    }

    static void applyTransforms() {
        // Walks pool as left by the last collectVisible, so it must run after it. Objects with
        // flag 4 or 64 are skipped, and a negative attributes[0] means no sprite is drawn.
        for (int i = 0; i < poolCount; i++) {
            GameObject e = pool[i];
            if (!e.hasFlag(4) && !e.hasFlag(64) && e.hasAction()) {
                if (e.attributes[0] >= 0) {
                    SpriteSheet sheet = Game.getSpriteSheet(
                            e.attributes[0]);
                    e.drawSpriteAt(sheet, e.attributes[2] - 10,
                            e.attributes[3]);
                }
            }
        }
    }

    static void clearAll() {
        for (int i = 0; i < 1; i++) {
            // Each unlink of the head moves firstActor[i] to its successor, so this empties the
            // list one node at a time.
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
        // Set first because unlink later indexes firstActor with it. The walk stops at the first
        // strictly larger key, so an object whose key equals existing ones goes after them.
        obj.listIndex = listIndex;
        GameObject actor = firstActor[listIndex];
        GameObject prev = null;
        while (true) {
            if (actor == null || obj.packState() < actor.packState()) {
                break;
            }
            prev = actor;
            actor = actor.next2;
        }

        obj.next = prev;
        obj.next2 = actor;
        if (prev == null) {
            firstActor[listIndex] = obj;
        } else {
            prev.next2 = obj;
        }
        if (actor != null) {
            actor.next = obj;
        }
    }

    /**
     * Uses listIndex when the object is the head; on an object that is not linked (listIndex -1,
     * no neighbours) firstActor[-1] throws.
     */
    final void unlink() {
        if (next != null)
            next.next2 = next2;
        else
            firstActor[listIndex] = next2;
        if (next2 != null)
            next2.next = next;
        listIndex = -1;
        next2 = null;
        next = null;
    }

    public void executeOpcode() {
        switch (type) {
            case 13:
                this.handleSequenceEvent();
                break;
            case 14:
                break;
            case 15:
                this.params[0] = 0;
                break;
            case 17:
                this.updateFrame();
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
                this.playSequenceWithLoop();
                break;
            case 60:
                this.executePeriodicUpdate();
                break;
            default:
                break;
        }
    }

    private void applyParams() {
        this.lives = this.params[0];
        this.index = 0;
    }

    private void handleSequenceEvent() {
        GameObject e = this;
        if (e.actions != null) {
            int c = e.actions.sequenceId;
            if (e.actions.sheet == Game.opcodes[16]) {
                if (Game.debugMode && c == 26) {
                    e.setOverlay(Game.opcodes[26],
                            6 + Game.randomInt(0, 2));
                } else if (Game.debugMode && c == 25) {
                    e.setOverlay(Game.opcodes[26],
                            4 + Game.randomInt(0, 2));
                } else if (c == 24) {
                    e.setOverlay(Game.opcodes[26], 3);
                }
            }
            if (e.actions.sheet == Game.opcodes[31]) {
                if (c == 42 || c == 46 || (c >= 31 && c <= 33)) {
                    constructObjToScreen(c);
                }
            }
        }
    }

    private void constructObjToScreen(int param1) {
        GameObject e = this;
        if (e.params == null) {
            e.params = new int[4];
        }
        if (param1 == 42) {
            e.params[2] = 0;
        } else if (param1 == 42) {
            e.params[2] = 1;
        }
        // params is only allocated when missing, so an existing array shorter than 4 throws here.
        e.params[1] = param1;
        e.params[2] = 0;
        e.params[3] = 0;
        if (e.params[1] >= 31 && e.params[1] <= 33) {
            e.attackTimer = 5;
        } else {
            e.attackTimer = 50;
        }
    }

    private void clearLinks() {
        GameObject e = this;
        // Needs params of length 16 or more.
        e.params[15] = 0;
        e.params[14] = 0;
        e.params[1] = 0;
        e.drawFrame(e.params[0], -1);
        e.linkedObjects = null;
    }

    private void updateFrame() {
        GameObject e = this;
        e.drawFrame(e.params[0], -1);
        e.params[6] = 0;
    }

    private void executePeriodicUpdate() {
        GameObject e = this;
        if (e.actions != null) {
            // params[6] chooses between the sequences in params[1] and params[2]; updateFrame
            // resets it to 0.
            if (e.params[6] == 0) {
                e.drawFrame(e.params[1], 1);
            } else {
                e.drawFrame(e.params[2], 1);
            }
        }
    }

    public final void setOpcodeArgs(int param, int[] param2) {
        GameObject e = this;
        // Clears every flag, then sets flag 1 so the next updateAll re-checks this object's list
        // position even if x, y and layer were unchanged.
        e.index2 = 0;
        e.type = param;
        e.setX(param2[0]);
        e.setY(param2[1]);
        e.setWidth(param2[2]);
        e.setFlag(1, true);
    }

    public final void setAttribute(SpriteSheet param) {
        if (param == null) {
            return;
        }
        GameObject e = this;
        if (e.actions == null) {
            e.actions = new TileAnimator();
        }
        e.actions.setSheet(param);
    }

    public final void drawFrame(int param, int param2) {
        int param3 = param;
        int param4 = param2;
        boolean param5 = true;
        GameObject e = this;
        if (e.actions != null) {
            if (e.actions.sheet == Game.opcodes[37]) {
                // On the sheet at Game.opcodes[37], sequences 6 and 7 are played as 2 and 5. The
                // third argument to setSequence is always true.
                if (param3 == 6) {
                    param3 = 2;
                } else if (param3 == 7) {
                    param3 = 5;
                }
            }
            e.actions.setSequence(param3, param4, param5);
        }
    }

    public final void setMoveTarget(int param, int param2) {
        setXRaw(param);
        setYRaw(param2);
    }

    public final void setPosition(int param, int param2) {
        setX(param);
        setY(param2);
    }

    // セッター
    final void setXRaw(int param) {
        setX(Game.toScreenY(param));
    }

    final void setYRaw(int param) {
        setY(Game.toScreenY(param));
    }

    final void setWidthRaw(int param) {
        setWidth(Game.toScreenY(param));
    }

    /**
     * Any change of x, y or layer sets flag 1, which makes updateAll re-check the object's place
     * in the sorted list.
     */
    private void setX(int param) {
        if (this.posX != param) {
            setFlag(1, true);
        }
        this.posX = param;
    }

    private void setY(int param) {
        if (this.posY != param) {
            setFlag(1, true);
        }
        this.posY = param;
    }

    private void setWidth(int param) {
        if (this.layer != param) {
            setFlag(1, true);
        }
        this.layer = param;
    }

    final void setBoundsA(int param1, int param2, int param3, int param4) {
        // A negative size is made positive and the origin shifted by it: (10, 0, -4, 0) becomes
        // (14, 0, 4, 0).
        if (param3 < 0) {
            param1 -= param3;
            param3 = -param3;
        }
        if (param4 < 0) {
            param2 -= param4;
            param4 = -param4;
        }
        GameObject e = this;
        e.boundsA = new int[4];
        e.boundsA[0] = param1;
        e.boundsA[1] = param2;
        e.boundsA[2] = param3;
        e.boundsA[3] = param4;
    }

    final void setBoundsC(int param1, int param2, int param3, int param4) {
        if (param3 < 0) {
            param1 -= param3;
            param3 = -param3;
        }
        if (param4 < 0) {
            param2 -= param4;
            param4 = -param4;
        }
        GameObject e = this;
        e.attackBox = new int[4];
        e.attackBox[0] = param1;
        e.attackBox[1] = param2;
        e.attackBox[2] = param3;
        e.attackBox[3] = param4;
    }

    final void setBoundsB(int param1, int param2, int param3, int param4) {
        if (param3 < 0) {
            param1 = 0 - param3;
            param3 = -param3;
        }
        if (param4 < 0) {
            param2 -= param4;
            param4 = -param4;
        }
        GameObject e = this;
        e.bodyBox = new int[4];
        // Stores x centred and y bottom-anchored: (20, 50, 10, 30) becomes [15, 20, 10, 30]; the
        // half width is rounded toward zero, so width 5 at x 20 gives 18.
        e.bodyBox[0] = param1 - param3 / 2;
        e.bodyBox[1] = param2 - param4;
        e.bodyBox[2] = param3;
        e.bodyBox[3] = param4;
    }

    final void allocData(int[] param1, int param2) {
        GameObject e = this;
        e.params = new int[param2];
        if (param1 != null) {
            // param1 must hold at least param2 values or arraycopy throws; a null source leaves
            // every entry zero.
            System.arraycopy(param1, 0, e.params, 0, param2);
        }
    }

    final void setFlag(int param1, boolean param2) {
        if (param2) {
            index2 = index2 | param1;
        } else {
            index2 = index2 & (~param1);
        }
    }

    void adjustTimer(int param) {
        GameObject e = this;
        // Zero or negative timers stay unchanged; a positive one can be pushed below zero by a
        // large negative step.
        if (e.attackTimer > 0) {
            e.attackTimer += param;
        }
    }

    final int getX() {
        return Game.toScreenX(posX);
    }

    final int getY() {
        return Game.toScreenX(posY);
    }

    final int getWidth() {
        return Game.toScreenX(layer);
    }

    public static GameObject findByIdNumber(int param) {
        // Ids of zero or less never match; otherwise the first actor in list order whose frame
        // equals the id is returned.
        if (param <= 0) {
            return null;
        }
        GameObject e;
        for (int i = 0; i < 1; i++) {
            for (e = firstActor[i]; e != null; e = e.next2) {
                if (e.frame == param) {
                    return e;
                }
            }
        }
        return null;
    }

    static GameObject findByIdAndOpcode(int param4, int param2) {
        GameObject e;
        for (int i = 0; i < 1; i++) {
            for (e = firstActor[i]; e != null; e = e.next2) {
                if (e.type == param2
                        && e.frame == param4) {
                    return e;
                }
            }
        }
        return null;
    }

    final boolean hasFlag(int param) {
        if ((index2 & param) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getTimer() {
        return attackTimer;
    }

    final boolean isInputAllowed() {
        // True only with cheats on and flag 256 clear.
        if (Game.cheatsEnabled && !hasFlag(256)) {
            return true;
        } else {
            return false;
        }
    }

    public int[] computeBounds() {
        int[] _rect;
        int objLeft, objTop, objRight, objBottom;
        GameObject e = this;
        int w, h;
        int frameId;
        int frameOffsetX;
        int frameOffsetY;
        int animOffsetX;
        int animOffsetY;

        if (e.actions != null) {
            if (e.actions.sheet != null) {
                if (e.actions.sequenceId >= 0) {
                    _rect = new int[4];
                    int frameIdx = e.actions.frameIndex;
                    int seq = e.actions.sequenceId;
                    animOffsetX = e.actions.sheet.getFrameOffsetX(seq, frameIdx);
                    animOffsetY = e.actions.sheet.getFrameOffsetY(seq, frameIdx);
                    frameId = e.actions.sheet.getFrameImage(seq,
                            frameIdx);
                    frameOffsetX = e.actions.sheet
                            .getImageOffsetX(frameId);
                    frameOffsetY = e.actions.sheet
                            .getImageOffsetY(frameId);
                    w = e.actions.sheet.getImageWidth(frameId);
                    h = e.actions.sheet.getImageHeight(frameId);
                    objLeft = Game.toScreenX(posX)
                            + frameOffsetX + animOffsetX;
                    objTop = Game.toScreenX(posY)
                            + frameOffsetY + animOffsetY;
                    // Returns edges (left, top, right, bottom), not width and height; null without
                    // an animator, a sheet or a non-negative sequence.
                    objRight = objLeft + w;
                    objBottom = objTop + h;
                    _rect[0] = objLeft;
                    _rect[1] = objTop;
                    _rect[2] = objRight;
                    _rect[3] = objBottom;
                    return _rect;
                }
            }
        }
        return null;
    }

    public final int[] computeBoundsNoAlign() {
        int[] _rect;
        int objLeft, objTop, objRight, objBottom;
        GameObject e = this;
        int frameId, animOffsetX, animOffsetY;
        int frameOffsetX, frameOffsetY, w, h;
        if (e.actions != null) {
            if (e.actions.sheet != null) {
                if (e.actions.sequenceId >= 0) {
                    _rect = new int[4];
                    int frameIdx = e.actions.frameIndex;
                    int seq = e.actions.sequenceId;
                    animOffsetX = e.actions.sheet.getFrameOffsetX(seq, frameIdx);
                    animOffsetY = e.actions.sheet.getFrameOffsetY(seq, frameIdx);
                    frameId = e.actions.sheet.getFrameImage(seq,
                            frameIdx);
                    frameOffsetX = e.actions.sheet
                            .getImageOffsetX(frameId);
                    frameOffsetY = e.actions.sheet
                            .getImageOffsetY(frameId);
                    w = e.actions.sheet.getImageWidth(frameId);
                    h = e.actions.sheet.getImageHeight(frameId);
                    // Same rectangle as computeBounds but relative to the object's own position.
                    objLeft = frameOffsetX + animOffsetX;
                    objTop = frameOffsetY + animOffsetY;
                    objRight = objLeft + w;
                    objBottom = objTop + h;
                    _rect[0] = objLeft;
                    _rect[1] = objTop;
                    _rect[2] = objRight;
                    _rect[3] = objBottom;
                    return _rect;
                }
            }
        }
        return null;
    }

    public boolean isOnScreen() {
        int[] bounds;
        GameObject e = this;
        // Type 29 is always treated as visible.
        if (e.type == 29) {
            return true;
        }

        bounds = e.computeBounds();
        if (bounds == null) {
            // 81920 and 57344 are the 320x224 view in fixed-point units (x256)
            if (e.posX >= Game.mapX
                    && e.posY >= Game.mapY
                    && e.posX <= Game.mapX + 81920
                    && e.posY <= Game.mapY + 57344)
                return true;
            return false;
        }
        // Edge-inclusive overlap test of the rectangle against a 320x224 view at the map position
        // converted with toScreenX.
        if (bounds[2] >= Game.toScreenX(Game.mapX)
                && bounds[3] >= Game.toScreenX(Game.mapY)) {
            if (bounds[0] <= Game.toScreenX(Game.mapX) + 320
                    && bounds[1] <= Game.toScreenX(Game.mapY) + 224)
                return true;
        }
        return false;
    }

    // Swaps the paired flag groups 0x1010/0x2040 and 0x404/0x900.
    public static int normalizeFlags(int param) {
        // Any bit of a group triggers the swap and the whole group is replaced; if both groups
        // have bits set the first test wins, so 0x0010 gives 0x2040 and 0x1050 also gives 0x2040.
        if ((param & 0x1010) != 0) {
            param = (param & ~0x1010) | 0x2040;
        } else if ((param & 0x2040) != 0) {
            param = (param & ~0x2040) | 0x1010;
        }

        if ((param & 0x00404) != 0) {
            param = (param & ~0x00404) | 0x00900;
        } else if ((param & 0x00900) != 0) {
            param = (param & ~0x00900) | 0x00404;
        }

        return param;
    }
}
