class GameObject {

    private static GameObject[] pool;
    private static int poolCount;
    boolean needsUpdate;
    int[] anchorOffsets;
    private int[] attributes;
    private TileAnimator dialog;
    private int cooldown;
    private int baseWidth;
    private long lastSpawnTime;
    private boolean canSpawn;
    private boolean alive;
    private boolean locked;
    private int lives;
    private byte alignY;
    private boolean blocked;
    private long lastTime;
    private int behavior;
    static byte defaultKind;
    boolean active;
    private GameObject firstChild;
    private GameObject next;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int[] params;
    int animIndex;
    TileAnimator actions;
    int[] bodyBox;
    boolean marked;


    /**
     * Enters state 0 to 3 and stores it in params[1]; any other value only deactivates and stores
     * it. Bits 1 and 2 of params[9] pick which states send a signal, and params[10] == 1 starts
     * the effect in states 1 and 3 and stops it in 0 and 2.
     */
    private void switchState(int state) {
        switch(state) {
        case 0:
            if((params[9] & 2) != 0)
                signalPlayer();
            actions.setSequence(params[0], -1, true);
            if(params[10] == 1)
                World.stopEffect();
            break;

        case 1:
            if((params[9] & 1) != 0)
                World.signal(this, 500);
            actions.setSequence(params[4], 1, true);
            if(params[10] == 1)
                World.startEffect(10000, 1, 1, 40);
            break;

        case 2:
            if((params[9] & 1) != 0)
                signalPlayer();
            // params[3] selects what state 2 does: 0 shifts the tile marks, 1 activates a linked
            // object, and 2 and 3 resolve params[8] as a target or an action.
            if(params[3] == 0)
            {
                // Marks 1 at the box as it stands and 0 at the box shifted by 2 in bodyBox[0].
                // bodyBox[0] is restored right after, so the box is unchanged on exit.
                World.markTiles(this, 1, false);
                bodyBox[0] += 2;
                World.markTiles(this, 0, false);
                bodyBox[0] -= 2;
                // If the player now touches a tile with flag 4, it is moved onto this object, 6
                // pixels past its y origin.
                if(World.touchesFlag(World.toPixels(World.player.posX), World.toPixels(((GameObject) World.player).posY), 4))
                    World.player.placeAt(World.toPixels(posX), World.toPixels(posY) + 6);
            } else
            if(params[3] == 1)
            {
                GameObject target = findByIdAndOpcode(params[8], 64);
                if(target != null)
                    target.activate();
            } else
            if(params[3] == 2)
                World.applyTarget(World.resolveTarget(params[8]));
            else
            if(params[3] == 3)
                World.applyAction(World.resolveAction(params[8]));
            params[11] = 0;
            actions.setSequence(params[5], -1, true);
            if(params[10] == 1)
                World.stopEffect();
            break;

        case 3:
            if((params[9] & 2) != 0)
                World.signal(this, 500);
            // State 3 makes the same two markTiles calls as state 2 with the shift taken before
            // the first call instead of between them, so it reverses state 2's marking. Keep the
            // two orders mirrored.
            if(params[3] == 0)
            {
                bodyBox[0] += 2;
                World.markTiles(this, 1, false);
                bodyBox[0] -= 2;
                World.markTiles(this, 0, false);
                if(World.touchesFlag(World.toPixels(World.player.posX), World.toPixels(((GameObject) World.player).posY), 4))
                    World.player.placeAt(World.toPixels(posX), World.toPixels(posY) + 6);
            }
            actions.setSequence(params[6], 1, true);
            if(params[10] == 1)
                World.startEffect(10000, 1, 1, 40);
            break;
        }
        // deactivate() runs before the state is stored, so params[1] holds the new state
        // afterwards.
        deactivate();
        params[1] = state;
    }

    private static void signalPlayer() {
        World.signal(World.player, 500);
    }

    final boolean isDownOnlyIdle() {
        return !hasFlag(4) && hasFlag(8) && params[4] == 0;
    }

    final void setMode(int mode) {
        switch(mode) {
        case 1:
            World.playSound(26);
            drawFrame(params[0], 1);
            World.sendEvent(this, 1, 128, false);
            break;
        }
        params[4] = mode;
    }

    final boolean isMoving() {
        return params[6] != 0;
    }

    final boolean isBusy() {
        return params[13] != 0;
    }

    final void startWalk() {
        setMode(2);
        World.releaseFrame(actions.sheet, params[7]);
        World.sendEvent(this, 1, 128, false);
        params[13] = 1;
    }

    final void moveTo(Creature creature) {
        setMode(6);
        // params[10] is lowered by the same 20 px that is added to the y position.
        setPosition(World.toPixels(creature.posX) + params[9], World.toPixels(((GameObject) creature).posY) + 20);
        params[9] = 0;
        params[10] -= 20;
        params[13] = 0;
    }

    final void snapTo(Creature creature) {
        setMode(0);
        setPosition(World.toPixels(creature.posX), World.toPixels(((GameObject) creature).posY));
        params[13] = 0;
    }

    final void stop() {
        setMode(4);
    }

    final void jumpTo(Creature creature) {
        setMode(5);
        params[11] = Creature.dirFlagIndex(creature.moveFlags);
        int offset = params[9];
        int step = params[11] == 1 ? 1 : -1;
        int col = World.toTile(World.toPixels(posX)) + step;
        int row = World.toTile(World.toPixels(posY));
        int endCol = World.toTile(World.toPixels(posX) + offset);
        boolean hitWall = false;
        // Walks column by column from the one beside this object toward endCol. The first tile
        // with flag 13 pulls offset back to the previous column's edge, measured in pixels from
        // posX.
        do {
            if(World.tileHasFlag(col, row, 13))
            {
                hitWall = true;
                offset = World.fromTile(col -= step) - World.toPixels(posX);
            } else
            if(endCol != col)
                col += step;
            else
                break;
        } while(!hitWall);
        setPosition(World.toPixels(creature.posX) + offset, World.toPixels(((GameObject) creature).posY) + 20);
        params[9] = 0;
        params[10] -= 20;
        params[13] = 0;
        // 8256 goes with step +1 (rising column) and 4112 with step -1.
        int direction = 4112;
        if(params[11] == 1)
            direction = 8256;
        sweepHits(World.toPixels(World.player.posX), World.toPixels(((GameObject) World.player).posY) + 20, direction, 56, 60, 30, false, -1);
        // A blocked jump ends in mode 1 and loads the same frame params[7] that startWalk
        // released.
        if(hitWall)
        {
            setMode(1);
            World.loadFrame(actions.sheet, params[7]);
        }
    }

    /**
     * (0, -1, -1) is the default-anchor value that draw() tests for. Mirroring flips the angle and
     * dx, so angle 30 and dx 5 become 330 and -5.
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

    final void draw(int x, int y) {
        actions.sheet.setCurrent(animIndex);
        // Angle 0 draws unrotated, and -1/-1 offsets fall back to screenX and 25 pixels above
        // screenY. A rotated draw adds the same 25 to y.
        if(params[8] == 0)
        {
            if(params[9] == -1 && params[10] == -1)
            {
                actions.x = screenX;
                actions.y = screenY - 25;
            } else
            {
                actions.x = x + params[9];
                actions.y = y + params[10];
            }
            actions.draw();
        } else
        {
            World.drawRotated(actions.sheet, params[7], x + params[9], y + 25 + params[10], params[8], 0);
        }
    }

    /**
     * params[4] is a side code 1, 2, 4 or 8 as set by canReach. Any other value leaves other where
     * it is.
     */
    final void placeNear(GameObject other) {
        switch(params[4])
        {
        case 1:
            other.setXRaw(World.toPixels(posX) - 22);
            other.setYRaw(World.toPixels(posY) - 3);
            return;

        case 2:
            other.setXRaw(World.toPixels(posX) + 22);
            other.setYRaw(World.toPixels(posY) - 3);
            return;

        case 4:
            other.setXRaw(World.toPixels(posX));
            other.setYRaw(World.toPixels(posY) - 7);
            return;

        case 8:
            other.setXRaw(World.toPixels(posX));
            other.setYRaw(World.toPixels(posY) + 7);
            return;
        }
    }

    /**
     * Same as placeNear except for sides 4 and 8: 14 pixels up instead of 7, and 8 down instead of
     * 7.
     */
    private void placeBehind(GameObject other) {
        switch(params[4])
        {
        case 1:
            other.setXRaw(World.toPixels(posX) - 22);
            other.setYRaw(World.toPixels(posY) - 3);
            return;

        case 2:
            other.setXRaw(World.toPixels(posX) + 22);
            other.setYRaw(World.toPixels(posY) - 3);
            return;

        case 4:
            other.setXRaw(World.toPixels(posX));
            other.setYRaw(World.toPixels(posY) - 14);
            return;

        case 8:
            other.setXRaw(World.toPixels(posX));
            other.setYRaw(World.toPixels(posY) + 8);
            return;
        }
    }

    /**
     * Only the first mask that matches direction is checked, and a hit latches the side code in
     * params[4]. For 0x1010, other must be 1 to 23 px to the right, with y 0 to 14 px smaller.
     */
    final boolean canReach(GameObject other, int direction) {
        if((direction & 0x1010) != 0)
        {
            if(World.toPixels(other.posX) - World.toPixels(posX) > 0 && World.toPixels(other.posX) - World.toPixels(posX) < 24 && World.toPixels(other.posY) - World.toPixels(posY) <= 0 && World.toPixels(other.posY) - World.toPixels(posY) > -15)
            {
                params[4] = 2;
                return true;
            }
        } else
        if((direction & 0x2040) != 0)
        {
            if(World.toPixels(other.posX) - World.toPixels(posX) < 0 && World.toPixels(other.posX) - World.toPixels(posX) > -24 && World.toPixels(other.posY) - World.toPixels(posY) <= 0 && World.toPixels(other.posY) - World.toPixels(posY) > -15)
            {
                params[4] = 1;
                return true;
            }
        } else
        if((direction & 0x404) != 0)
        {
            if(World.toPixels(other.posY) - World.toPixels(posY) > 0 && World.toPixels(other.posY) - World.toPixels(posY) < 8 && Math.abs(World.toPixels(other.posX) - World.toPixels(posX)) < 12)
            {
                params[4] = 8;
                return true;
            }
        } else
        if((direction & 0x900) != 0 && World.toPixels(other.posY) - World.toPixels(posY) < 0 && World.toPixels(other.posY) - World.toPixels(posY) > -19 && Math.abs(World.toPixels(other.posX) - World.toPixels(posX)) < 12)
        {
            params[4] = 4;
            return true;
        }
        return false;
    }

    /**
     * Accepts only the exact codes 4112, 8256, 1028 and 2304. A side latched across the move axis
     * refuses the move, and horizontal moves test half the body width.
     */
    final boolean tryMove(int direction) {
        GameObject self = this;
        int x = World.toPixels(posX);
        int y = World.toPixels(posY);
        int span = self.bodyBox[2];
        int colOffset = -1;
        int rowOffset = -1;
        if(direction == 4112)
        {
            x -= 12;
            colOffset = -1;
            rowOffset = -1;
            span /= 2;
            if(self.params[4] == 4 || self.params[4] == 8)
                return false;
            if(self.params[4] == 1)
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
            if(self.params[4] == 4 || self.params[4] == 8)
                return false;
            if(self.params[4] == 2)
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
            if(self.params[4] == 1 || self.params[4] == 2)
                return false;
            if(self.params[4] == 4)
                rowOffset--;
        } else
        if(direction == 2304)
        {
            y += 12;
            colOffset = -1;
            rowOffset = -1;
            if(self.params[4] == 1 || self.params[4] == 2)
                return false;
            if(self.params[4] == 8)
                rowOffset++;
        } else
        {
            return false;
        }
        int col = World.toTile(x);
        int row = World.toTile(y);
        // Every column under the span must be free of flag 173 and inside the map, with columns
        // taken as 16 px (col << 4) and rows as 12 px.
        for(int step = 0; step < span; step++)
        {
            if(World.tileHasFlag(col + colOffset + step, row + rowOffset, 173))
                return false;
            if(World.mapWidth() < (col + colOffset + step << 4) || col + colOffset + step <= 0)
                return false;
            if(World.mapHeight() < (row + rowOffset) * 12 || col + colOffset + step <= 0)
                return false;
        }

        // The target pixels stay in params[1] and params[2]. The object goes back to its start, so
        // only the tile marks and the partner's spot change here.
        self.params[3] = direction;
        self.params[1] = World.fromTile(col);
        self.params[2] = World.fromTile(row);
        x = World.toPixels(posX);
        y = World.toPixels(posY);
        World.markTiles(this, 1, true);
        setPosition(params[1], params[2]);
        World.markTiles(this, 0, true);
        if(World.partner != null && World.partner.canUseItem() && World.touchesFlag(World.toPixels(World.partner.posX), World.toPixels(((GameObject) World.partner).posY), 4))
            placeBehind(World.partner);
        setPosition(x, y);
        params[0] = 2;
        return true;
    }

    final boolean isFacing() {
        if(params[4] == 4 && params[3] == 2304)
            return true;
        if(params[4] == 1 && params[3] == 8256)
            return true;
        if(params[4] == 2 && params[3] == 4112)
            return true;
        return (params[4] == 8 && params[3] == 1028);
    }

    final boolean startRun() {
        World.player.setState(10);
        params[0] = 1;
        return true;
    }

    /**
     * params[0] is 0 when not running, and then this returns false with no other effect.
     */
    final boolean stopRun() {
        if(params[0] == 0)
            return false;
        params[0] = 0;
        placeBehind(World.player);
        if(World.player.state != 0)
            World.player.setState(0);
        World.pause(25);
        return true;
    }

    /**
     * Takes single-bit directions 1, 2, 4 and 8, unlike tryMove's composite codes. On success the
     * destination pixels go to params[9] and params[10] for move().
     */
    private boolean checkPath(int direction) {
        int x = World.toPixels(posX);
        int y = World.toPixels(posY);
        int span = bodyBox[2];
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
        int col = World.toTile(x);
        int row = World.toTile(y);
        for(int step = 0; step < span; step++)
            if(World.tileHasFlag(col + colOffset + step, row - 1, 13))
                return false;

        params[9] = World.fromTile(col);
        params[10] = World.fromTile(row);
        return true;
    }

    final boolean isWalking() {
        return params[6] == 1;
    }

    // Returns the direction opposite to the side from which the target is in reach, or -1.
    static int pickDirection(GameObject mover, GameObject target, int direction, int rangeX, int rangeY) {
        if(mover.isInactive())
            return -1;
        // The axis comes from bits 4 and 8 of params[3]. Vertical checks use reach 23 and
        // horizontal checks use 30.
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

    private void resetMove() {
        drawFrame(params[0], -1);
        params[6] = 0;
    }

    private void forceMove(int direction) {
        move(direction, true);
    }

    final void move(int direction, boolean forced) {
        // When idle and not forced, the new direction must stay on the current axis. Horizontal
        // codes map to 1 or 2 and vertical ones to 4 or 8, and any other code returns without
        // moving.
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
        // params[8] counts the steps of the current walk, and params[7] keeps the side code from
        // its start.
        if(params[6] == 0)
        {
            params[8] = 0;
            params[7] = params[4];
        } else
        {
            params[8]++;
        }
        drawFrame(params[1], -1);
        int x = World.toPixels(posX);
        int y = World.toPixels(posY);
        // Tiles are remarked as if at the destination, then the position is restored. params[6] =
        // 1 records that the walk has started.
        World.markTiles(this, 1, true);
        setPosition(params[9], params[10]);
        World.markTiles(this, 0, true);
        setPosition(x, y);
        params[6] = 1;
    }

    private static boolean canMove(GameObject mover, GameObject target, int direction, int reach, int depth) {
        return isInside(World.toPixels(mover.posX), World.toPixels(mover.posY), target, direction, reach, depth);
    }

    /**
     * For example, with reach 30, depth 30 and mask 0x1010, x must be 0 to 30 px greater than the
     * target's and y 2 to 29 px greater. The vertical masks allow half the reach, 15 px, to either
     * side.
     */
    private static boolean isInside(int x, int y, GameObject target, int direction, int reach, int depth) {
        if((direction & 0x1010) != 0)
        {
            if(x - World.toPixels(target.posX) >= 0 && x - World.toPixels(target.posX) <= reach && y - World.toPixels(target.posY) < depth && y - World.toPixels(target.posY) > 1)
                return true;
        } else
        if((direction & 0x2040) != 0)
        {
            if(x - World.toPixels(target.posX) >= -reach && x - World.toPixels(target.posX) <= 0 && y - World.toPixels(target.posY) < depth && y - World.toPixels(target.posY) > 1)
                return true;
        } else
        if((direction & 0x404) != 0)
        {
            if(y - World.toPixels(target.posY) <= depth && y - World.toPixels(target.posY) >= 0 && Math.abs(x - World.toPixels(target.posX)) <= reach / 2)
                return true;
        } else
        if((direction & 0x900) != 0)
            if(y - World.toPixels(target.posY) >= -8 && y - World.toPixels(target.posY) <= 0 && Math.abs(x - World.toPixels(target.posX)) <= reach / 2)
                return true;
        return false;
    }

    private boolean hasCooldown() {
        return params[15] > 0;
    }

    private int getCooldown() {
        return params[15];
    }

    static {
        // The pool capacity is fixed at 200 entries.
        pool = new GameObject[200];
        poolCount = 0;
    }
}
