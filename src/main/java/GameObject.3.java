class GameObject
{
    static GameObject[] firstActor = new GameObject[1];
    private int floorY;
    int[] anchorOffsets = null;
    GameObject parent = null;
    private TileAnimator dialog;
    private int[] attributes;
    private int elapsed = 0;
    private boolean hit = false;
    private int energy = 0;
    private boolean isFlipped;
    boolean active3;
    int[] clipBounds;
    private boolean chasing;
    private boolean blocked;
    private boolean pending;
    private int[] bounds;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int[] params;
    TileAnimator actions;
    int index2;
    private int behavior;
    private byte alignX;
    private byte anchor;
    private int layer;
    private int cooldown;
    private static GameObject[] pool = new GameObject[200];
    private static int poolCount = 0;
    int type;
    int animIndex = 0;
    int attackTimer = 0;
    GameObject next2;
    boolean dirty;
    static byte defaultKind;
    private int baseWidth;
    private GameObject firstChild;
    int[] bodyBox = null;
    int[] boundsA = null;
    
    int getSpeed() {
        int speed;
        // Turbo runs at the full frameScale unless flag 256 is set; otherwise 10/16 of it, so
        // frameScale 32 gives 20.
        if (Game.turbo && !this.hasFlag(256)) {
            speed = Game.frameScale;
        }
        else {
            speed = 10 * Game.frameScale / 16;
        }
        // Both animators advance by the same amount the method returns, so animation and movement
        // stay in step.
        if (this.actions != null) {
            this.actions.advance(speed);
        }
        if (this.dialog != null) {
            this.dialog.advance(speed);
        }
        return speed;
    }
    
    /**
     * Flag 4 marks the object frozen; objects with a body box also get Game state 1.
     */
    void freeze() {
        if (this.bodyBox != null) {
            Game.setObjectState(this, 1, false);
        }
        this.setFlag(4, true);
    }
    
    /**
     * Type 13 mirrors its active flag into Game state 0 (active) or 1 (inactive, in deactivate).
     */
    final void activate() {
        this.setFlag(8, true);
        if (this.type == 13) {
            Game.setObjectState(this, 0, false);
        }
    }
    
    final void deactivate() {
        this.setFlag(8, false);
        if (this.type == 13) {
            Game.setObjectState(this, 1, false);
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
     * The argument is ignored. Id -1 goes to attachTo, which clears parent and offsets whenever
     * the lookup returns null.
     */
    public final void detach(final int n) {
        this.attachTo(-1, 0, 0, 0, 0);
    }
    
    /**
     * anchorOffsets holds [0..1] box offset from the parent, [2..3] box size, and [4..5] the
     * parent position last seen by followParent.
     */
    public final void attachTo(final int n, final int n2, final int n3, final int n4, final int n5) {
        final GameObject gameObject;
        if ((gameObject = findByIdNumber(n)) == null) {
            this.parent = null;
            this.anchorOffsets = null;
            return;
        }
        this.parent = gameObject;
        // An existing array is reused, so reattaching overwrites all six slots.
        if (this.anchorOffsets == null) {
            this.anchorOffsets = new int[6];
        }
        if (Game.screenMode == 9) {
            this.anchorOffsets[0] = Game.scale(n2);
            this.anchorOffsets[1] = Game.scale(n3);
            this.anchorOffsets[2] = Game.scale(n4);
            this.anchorOffsets[3] = Game.scale(n5);
        }
        else {
            // Outside screen mode 9, offsets shrink by 176/240. A scaled 240 becomes 176;
            // multiplying first keeps the integer precision.
            this.anchorOffsets[0] = Game.scale(n2) * 176 / 240;
            this.anchorOffsets[1] = Game.scale(n3) * 176 / 240;
            this.anchorOffsets[2] = Game.scale(n4) * 176 / 240;
            this.anchorOffsets[3] = Game.scale(n5) * 176 / 240;
        }
        this.anchorOffsets[4] = this.parent.posX;
        this.anchorOffsets[5] = this.parent.posY;
    }
    
    public final void followParent() {
        if (this.parent == null) {
            return;
        }
        // A frozen parent drops the link. Detaching also nulls anchorOffsets, so the next check
        // returns.
        if (this.parent.hasFlag(4)) {
            this.detach(-1);
        }
        if (this.anchorOffsets == null) {
            return;
        }
        // The child moves by however far the parent moved since the last call, e.g. parent 100 to
        // 110 moves the child +10.
        final int n = this.parent.posX - this.anchorOffsets[4];
        final int n2 = this.parent.posY - this.anchorOffsets[5];
        this.posX += n;
        this.posY += n2;
        this.anchorOffsets[4] = this.parent.posX;
        this.anchorOffsets[5] = this.parent.posY;
        // After following, the position is clamped into the parent-relative box, from
        // parent+offset to parent+offset+size on each axis.
        this.setSize(Math.min(Math.max(this.parent.posX + this.anchorOffsets[0], this.posX), this.parent.posX + this.anchorOffsets[0] + this.anchorOffsets[2]), Math.min(Math.max(this.parent.posY + this.anchorOffsets[1], this.posY), this.parent.posY + this.anchorOffsets[1] + this.anchorOffsets[3]));
    }
    
    /**
     * clipBounds holds [0..1] the target position and [2..3] the velocity per 1000 frameScale
     * units. -1 keeps the current coordinate on that axis.
     */
    void setMoveTarget(final int n, final int n2, final int n3, final int n4) {
        this.clipBounds = new int[4];
        if (n == -1) {
            this.clipBounds[0] = this.posX;
        }
        else {
            this.clipBounds[0] = Game.scale(n);
        }
        if (n2 == -1) {
            this.clipBounds[1] = this.posY;
        }
        else {
            this.clipBounds[1] = Game.scale(n2);
        }
        final int n5 = this.clipBounds[0] - this.posX;
        final int n6 = this.clipBounds[1] - this.posY;
        final int distance = Game.distance(n5, n6);
        this.clipBounds[2] = 0;
        this.clipBounds[3] = 0;
        final int scale;
        // A speed is split along the direction, so only its magnitude matters. The sign comes from
        // the delta.
        if ((scale = Game.scale(Math.abs(n3))) != 0) {
            this.clipBounds[2] = scale * n5 / distance;
            this.clipBounds[3] = scale * n6 / distance;
        }
        else if (n4 > 0) {
            this.clipBounds[2] = n5 * 1000 / n4;
            this.clipBounds[3] = n6 * 1000 / n4;
        }
        else {
            this.clipBounds[2] = Integer.MAX_VALUE;
            this.clipBounds[3] = Integer.MAX_VALUE;
        }
    }
    
    /**
     * Returns true when there is no target or it has been reached. Reaching it clears clipBounds.
     */
    boolean stepTowardTarget() {
        if (this.clipBounds == null) {
            return true;
        }
        final int n = this.clipBounds[0] - this.posX;
        final int n2 = this.clipBounds[1] - this.posY;
        // The step is the stored velocity scaled by this frame's frameScale, e.g. 2000 * 16 / 1000
        // = 32.
        final int n3 = this.clipBounds[2] * Game.frameScale / 1000;
        final int n4 = this.clipBounds[3] * Game.frameScale / 1000;
        final int posX = this.posX;
        final int posY = this.posY;
        // When the remaining distance on an axis is within one step, that axis snaps exactly onto
        // the target instead of overshooting.
        this.setSize((Math.abs(n) > Math.abs(n3)) ? (posX + n3) : this.clipBounds[0], (Math.abs(n2) > Math.abs(n4)) ? (posY + n4) : this.clipBounds[1]);
        // Arrival is judged in whole cells, so a target inside the current cell counts as reached.
        if (Game.toCell(this.clipBounds[0]) == Game.toCell(this.posX) && Game.toCell(this.clipBounds[1]) == Game.toCell(this.posY)) {
            this.clipBounds = null;
            return true;
        }
        return false;
    }
    
    private void sweepFromPosition(final int n, final int n2, final int n3, final int n4, final boolean b, final int n5) {
        // The sweep starts from this object's cell, and 30 is always passed as the third hit
        // argument.
        sweepHits(Game.toCell(this.posX), Game.toCell(this.posY), n, n2, n3, 30, b, n5);
    }
    
    /**
     * Soldiers (type 12) take a hit, type 14 objects switch to mode 1, and the hero is tested only
     * when b is set.
     */
    private static void sweepHits(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final int n7) {
        GameObject next;
        for (GameObject gameObject = GameObject.firstActor[0]; gameObject != null; gameObject = next) {
            // The link is read first, so the walk does not depend on what applyHit or setMode do
            // to the current object's next2.
            next = gameObject.next2;
            if (gameObject.type == 12) {
                final Soldier soldier;
                // Down, hidden or cooling soldiers cannot be hit again.
                if ((soldier = (Soldier)gameObject).isDown() || soldier.isHidden() || soldier.isCooling()) {
                    continue;
                }
                if (!isInside(n, n2, soldier, n3, n4, n5)) {
                    continue;
                }
                soldier.applyHit(3, n3, n6);
            }
            else if (gameObject.type == 14 && gameObject.canAttack() && isInside(n, n2, gameObject, n3, n4, n5)) {
                gameObject.setMode(1);
            }
        }
        if (b && isInside(n, n2, Game.hero, n3, n4, n5)) {
            Game.hero.startSkill(2, n3, n7);
        }
    }
    
    public void update2() {
        // Frozen objects are skipped unless active3 is set. Flag 64 skips drawing and the
        // Game.updateObject call below.
        if (this.hasFlag(4) && !this.active3) {
            return;
        }
        if (this.hasFlag(64)) {
            return;
        }
        // Screen coordinates are refreshed before any drawing so every case uses this frame's
        // position.
        this.updateScreenPos();
        switch (this.type) {
            case 62: {
                if (this.isInactive()) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setFrame(this.animIndex);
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
                    this.actions.sheet.setFrame(this.animIndex);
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
                // This combination hides the object even while active.
                if (this.params[0] == 6 && this.params[2] < 0) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.sheet.setFrame(this.animIndex);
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
                    this.actions.sheet.setFrame(this.animIndex);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 29: {
                // Type 29 draws its own sprite, then one extra sprite per entry in params.
                if (this.hasFlag(4) || this.isInactive()) {
                    break;
                }
                if (this.actions == null || Game.selectedSlot == -1) {
                    break;
                }
                this.actions.sheet.setFrame(this.animIndex);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                this.actions.draw();
                final int cell = Game.toCell(Game.playerX);
                final int cell2 = Game.toCell(Game.playerY);
                // params[0] counts triples of cell x, cell y and sequence starting at index 1. A
                // count of 2 uses indices 1 to 6.
                final int n3 = 1 + this.params[0] * 3;
                for (int i = 1; i < n3; i += 3) {
                    // Entries are in world cells and are turned into screen positions relative to
                    // the player's cell.
                    this.actions.posX = this.params[i] - cell;
                    this.actions.posY = this.params[i + 1] - cell2;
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
                    this.actions.sheet.setFrame(this.animIndex);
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
                    this.actions.sheet.setFrame(this.animIndex);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 64: {
                // The state flag is raised whether or not a slot is selected. The backdrop
                // replaces the sprite only while one is.
                if (this.hasFlag(8) && this.params[12] != 0) {
                    Game.stateChanged = true;
                }
                this.actions.sheet.setFrame(this.animIndex);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.hasFlag(8) && this.params[12] != 0 && Game.selectedSlot != -1) {
                    this.drawBackdrop();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 60: {
                if (this.actions != null) {
                    this.actions.sheet.setFrame(this.animIndex);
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
                // An inactive object is still drawn while active3 is set.
                if (this.isInactive() && !this.active3) {
                    break;
                }
                if (this.actions == null) {
                    break;
                }
                if (this.params[8] != 0) {
                    Game.stateChanged = true;
                }
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.params[8] != 0 && Game.selectedSlot != -1) {
                    this.drawBackdrop();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 24: {
                if (this.isInactive() || !this.isOnScreen()) {
                    break;
                }
                // Drawing is suppressed for behaviors 3, 4 and 8, for behavior 9 when alignX is 0,
                // and for behavior 11 when anchor is 0.
                if ((this.behavior != 4 && this.behavior != 3 && this.behavior != 8 && (this.behavior != 9 || this.alignX != 0) && (this.behavior != 11 || this.anchor != 0)) && this.actions != null) {
                    if (this.behavior == 1) {
                        this.actions.sheet.setFrame(1);
                    }
                    else if (this.behavior == 7) {
                        this.actions.sheet.setFrame(2);
                    }
                    else if (this.behavior == 0 || this.behavior == 2) {
                        this.actions.sheet.setFrame(0);
                    }
                    else {
                        this.actions.sheet.setFrame(this.animIndex);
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
                if (this.params[7] != 0 && Game.selectedSlot != -1) {
                    this.drawBackdrop();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 15: {
                if (this.params[5] != 0) {
                    Game.stateChanged = true;
                }
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.params[5] != 0 && Game.selectedSlot != -1) {
                    this.drawBackdrop();
                    break;
                }
                this.actions.draw();
                break;
            }
            case 14: {
                if (this.isBusy()) {
                    break;
                }
                // Mode 5 bypasses the animator and draws through this object's own draw.
                if (this.params[4] == 5) {
                    this.draw(this.screenX, this.screenY);
                    break;
                }
                if (this.hasFlag(8) && this.params[5] != 0) {
                    Game.stateChanged = true;
                }
                this.actions.sheet.setFrame(this.animIndex);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                if (this.hasFlag(8) && this.params[5] != 0 && Game.selectedSlot != -1) {
                    this.drawBackdrop();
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
                    this.actions.sheet.setFrame(this.animIndex);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                }
                if (this.dialog != null) {
                    this.dialog.sheet.setFrame(0);
                    this.dialog.posX = this.screenX;
                    this.dialog.posY = this.screenY;
                    this.dialog.draw();
                    break;
                }
                break;
            }
            case 5: {
                this.actions.sheet.setFrame(this.animIndex);
                this.actions.posX = this.screenX;
                this.actions.posY = this.screenY;
                this.actions.draw();
                break;
            }
            case 19: {
                if (this.actions != null) {
                    this.actions.sheet.setFrame(this.animIndex);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 23: {
                if (this.actions != null) {
                    // Frame 3 shows while charged and attacking. Behaviors other than 8, 4 and 3
                    // keep the frame from the last call.
                    switch (this.behavior) {
                        case 8: {
                            if (this.energy > 0 && this.attackTimer > 0) {
                                this.actions.sheet.setFrame(3);
                            }
                            else {
                                this.actions.sheet.setFrame(2);
                            }
                            break;
                        }
                        case 4: {
                            if (this.energy > 0 && this.attackTimer > 0) {
                                this.actions.sheet.setFrame(3);
                            }
                            else {
                                this.actions.sheet.setFrame(3);
                            }
                            break;
                        }
                        case 3: {
                            if (this.energy > 0 && this.attackTimer > 0) {
                                this.actions.sheet.setFrame(3);
                            }
                            else {
                                this.actions.sheet.setFrame(1);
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
                    final int cell3;
                    // The shadow width shrinks as the height in layer grows: cell height 200 gives
                    // 10 - 4 = 6, and it never drops below 1.
                    int n5 = ((cell3 = Game.toCell(this.layer)) <= 0) ? 10 : (10 - cell3 / 50);
                    if (n5 <= 0) {
                        n5 = 1;
                    }
                    int b = this.screenX - n5;
                    final int screenY = this.screenY;
                    // The centre row runs from screenX - n5 to screenX - 1.
                    Game.fillTranslucentRect(Game.screenGraphics, b, screenY, b + n5 - 1, screenY, 1610612736, 255, 255);
                    // Rows above and below the centre line get narrower step by step
                    for (int i2 = 1; i2 < n5 / 2; ++i2) {
                        ++b;
                        n5 -= 2;
                        Game.fillTranslucentRect(Game.screenGraphics, b, screenY - i2, b + n5 - 1, screenY - i2, 1610612736, 255, 255);
                        Game.fillTranslucentRect(Game.screenGraphics, b, screenY + i2, b + n5 - 1, screenY + i2, 1610612736, 255, 255);
                    }
                }
                this.actions.sheet.setFrame(this.animIndex);
                this.actions.posX = this.screenX;
                // The sprite is raised by the height, while the shadow stays on the ground
                // position.
                this.actions.posY = this.screenY - Game.toCell(this.layer);
                this.actions.draw();
                break;
            }
            case 28: {
                if (this.hasFlag(4)) {
                    break;
                }
                if (this.actions != null) {
                    this.actions.posX = this.screenX;
                    // params[3] is the height the sprite is lifted by.
                    this.actions.posY = this.screenY - Game.toCell(this.params[3]);
                    this.actions.draw();
                    break;
                }
                break;
            }
            case 25: {
                if (this.isOnScreen() && this.actions != null) {
                    this.actions.sheet.setFrame(this.animIndex);
                    this.actions.posX = this.screenX;
                    this.actions.posY = this.screenY;
                    this.actions.draw();
                    break;
                }
                break;
            }
        }
        // This runs for every object past the entry checks, including those the switch skipped
        // drawing.
        Game.updateObject(this);
    }
}
