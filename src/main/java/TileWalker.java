public final class TileWalker extends GameObject {
    private boolean adjusted;
    int mapIndex = -1;
    int state;
    private int inputMask = 0;
    private int savedInputMask = 0;
    private int velocityX = 0;
    private int velocityY = 0;
    private int stateFrames = 0;
    private int countdown = 0;
    private int dirX = 1;
    private int dirY = 1;
    
    int freezeSequence = 0;
    /**
     * Link used by tryUseItem, from params[4] and params[5]: kind -1 none (the item in params[2] or
     * the event in params[3] is used instead), 0 or 1 run event targetIndex, 3 trigger effect
     * targetIndex while params[0] uses are left.
     */
    int targetKind = 0;
    int targetIndex = -1;
    /**
     * Box {x, y, w, h} in px relative to the object that the hero must touch to use it, from
     * params[6..9]; null (never used by walking up to it) when params[8] or params[9] is 0.
     */
    int[] area;

    public static GameObject create(int kind, int variant, int[] data) {
        TileWalker walker;
        (walker = new TileWalker()).init(kind, data);
        GameObject.insertIntoList(walker, 0);
        return walker;
    }

    final void update() {
        if (updatedThisFrame) {
            return;
        }
        updatedThisFrame = true;
        if (isFrozen()) {
            return;
        }
        advanceAnimations();
        tickIcon();
        if (!isActive()) {
            return;
        }
        if (!isInputAllowed()) {
            followParent();
            return;
        }
        if (isCarried()) {
            return;
        }
        switch (state) {
        case 1:
            setState(0);
            break;
            
        case 3:
            setState(4);
            break;
            
        case 4:
            // State 4 decelerates, since setState(4) subtracts 17 from both velocities. Once both
            // reach zero, an 8 frame countdown in state 5 runs before returning to state 0.
            if (velocityX == 0 && velocityY == 0) {
                countdown = 8;
                setState(5);
            } else {
                setState(4);
            }
            break;
            
        case 5:
            if (countdown > 0) {
                countdown--;
                if (countdown <= 0) {
                    setState(0);
                }
            }
            break;
            
        default:
            break;
        }
        int mask = inputMask;
        int remainingX = velocityX * 70;
        int remainingY = velocityY * 70;
        adjusted = false;
        // advance in bounded steps until blocked or the distance is used up
        while (remainingX > 0 || remainingY > 0) {
            int prevX = GameEngine.toPixels(posX);
            int prevY = GameEngine.toPixels(posY);
            // Each pass moves at most 1536 raw units per axis, so a fast walker cannot skip over a
            // solid tile in one jump. The total distance is velocity times 70, so a velocity of 40
            // gives 2800, split into one step of 1536 and one of 1264.
            int stepX = remainingX > 1536 ? 1536 : remainingX;
            int stepY = remainingY > 1536 ? 1536 : remainingY;
            setPosition(posX + stepX * dirX, posY + stepY * dirY);
            // centre the fallback position on its 12 pixel tile
            if ((mask & 0x404) != 0) {
                prevY = (prevY / 12) * 12 + 6;
            }
            if ((mask & 0x900) != 0) {
                prevY = (prevY / 12) * 12 + 6;
            }
            if ((mask & 0x1010) != 0) {
                prevX = (prevX / 12) * 12 + 6;
            }
            if ((mask & 0x2040) != 0) {
                prevX = (prevX / 12) * 12 + 6;
            }
            if (!GameEngine.isSolid(getX(), getY())) {
                remainingX -= stepX;
                remainingY -= stepY;
                continue;
            }
            // When the new point is solid, the walker first tries keeping the new X with the old
            // Y, then the new Y with the old X. The first free combination wins and ends the loop.
            if ((mask & 0x3050) != 0) {
                if (!GameEngine.isSolid(getX(), prevY)) {
                    setPixelY(prevY);
                    break;
                }
            }
            if ((mask & 0xd04) != 0) {
                if (!GameEngine.isSolid(prevX, getY())) {
                    setPixelX(prevX);
                    break;
                }
            }
            // try to slide around a corner on either side
            if ((mask & 0xd04) != 0) {
                // These are the pixel distances from prevX to the neighbouring cell edges. For
                // prevX 30: (24 % 12) = 0 gives |12 - 0| = 12 toward the higher side, and 36 % 12
                // = 0 gives 0 toward the lower side. A zero on the lower side is replaced by 6 so
                // the probe still leaves the current pixel.
                int towardHigher = Math.abs(12 - (prevX - 6 - ((prevX - 6) / 12) * 12));
                int towardLower = Math.abs((prevX + 6) - ((prevX + 6) / 12) * 12);
                if (towardLower == 0) {
                    towardLower = 6;
                }
                if (!GameEngine.isSolid(prevX + towardHigher, getY())) {
                    // The higher side is always tried first, so when both sides are open the
                    // walker slides toward higher coordinates.
                    setPixelPosition(prevX + 896, prevY);
                    adjusted = true;
                } else {
                    if (!GameEngine.isSolid(prevX - towardLower, getY())) {
                        setPixelPosition(prevX - 896, prevY);
                        adjusted = true;
                    }
                }
            }
            if ((mask & 0x3050) != 0) {
                int towardLower = Math.abs((prevY + 6) - ((prevY + 6) / 12) * 12);
                int towardHigher = Math.abs(12 - (prevY - 6 - ((prevY - 6) / 12) * 12));
                if (!GameEngine.isSolid(getX(), prevY + towardHigher)) {
                    setPixelPosition(prevX, prevY + 896);
                    adjusted = true;
                } else {
                    if (!GameEngine.isSolid(getX(), prevY - towardLower)) {
                        setPixelPosition(prevX, prevY - 896);
                        adjusted = true;
                    }
                }
            }
            // Only when no slide succeeded is the walker put back on its centred previous
            // position. Every solid hit then ends movement for this update.
            if (!adjusted) {
                setPixelPosition(prevX, prevY);
            }
            break;
        }
        followParent();
    }

    public final void reset() {
        state = 0;
        inputMask = 0x900;
        savedInputMask = 0;
        velocityX = 0;
        velocityY = 0;
        stateFrames = 0;
        dirX = 1;
        dirY = 1;
        setState(state);
    }

    /**
     * Device params: [0] uses left for link kind 3, [1] nonzero highlights it while an item is
     * selected, [2] item id the hero must hold, [3] event run otherwise, [4] link kind, [5] link
     * index, [6..9] use area. Reads the link and the area, then resets the walker state.
     */
    public void start() {
        targetKind = paramAt(4, -1);
        targetIndex = paramAt(5, -1);
        area = null;
        if (paramAt(8, 0) > 0 && paramAt(9, 0) > 0) {
            area = new int[] {params[6], params[7], params[8], params[9]};
        }
        reset();
    }

    private int paramAt(int i, int fallback) {
        return params != null && params.length > i ? params[i] : fallback;
    }

    /** True when a link (targetKind 0, 1 or 3) is configured. */
    final boolean hasTarget() {
        return targetKind >= 0;
    }

    final boolean tryUseItem() {
        if (isFrozen()) {
            return false;
        }
        if (hasTarget()) {
            switch (targetKind) {
            case 0:
            case 1:
                if (targetIndex >= 0) {
                    int result = GameEngine.runEvent(targetIndex, -1, mapIndex, layer);
                    if (result >= 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                
            case 3:
                // When params[0] is 0 or less, this case falls through to default and returns
                // false. Each successful use spends one from params[0].
                if (params[0] > 0) {
                    GameEngine.applyAction(targetIndex);
                    params[0]--;
                    return true;
                }
                
            default:
                return false;
            }
        }
        int slot;
        // The item id in params[2] must be a valid index into itemTable and must be held in the
        // inventory. Otherwise the event in params[3] runs instead.
        if ((params[2] > 0 && params[2] < GameEngine.itemTable.length) && (slot = GameEngine.player.findItem(params[2])) >= 0) {
            int nameTextId = GameEngine.getItemProperty(params[2], 3);
            String usedTemplate = GameEngine.getText(52);
            String itemName = GameEngine.getText(nameTextId);
            GameEngine.showMessage(GameEngine.fillPlaceholder(usedTemplate, GameEngine.sliceText(itemName, 0, 1)), 2, this, slot);
            return true;
        }
        if (GameEngine.runEvent(params[3], -1, mapIndex, layer) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setState(int newState) {
        // When the state is unchanged but the input mask differs, setState still records the new
        // mask. State 4 never records it, so the mask held before decelerating is kept.
        if (state != newState || savedInputMask != inputMask) {
            switch (newState) {
            case 1:
                if (newState != state) {
                    stateFrames = 0;
                }
                break;
                
            default:
                break;
            }
            state = newState;
            if (state != 4) {
                savedInputMask = inputMask;
            }
        }
        int deltaX = 0;
        int deltaY = 0;
        int speedCap = 0;
        switch (state) {
        case 1:
            speedCap = 20;
            // While a matching direction bit is held, the velocity receives a boost far larger
            // than the cap, so it jumps straight to the cap of 20 or 40. Without the bit, adding
            // the negated velocity brings it to zero.
            if ((inputMask & 0x3050) != 0) {
                deltaX = 1075;
            } else {
                deltaX = -velocityX;
            }
            if ((inputMask & 0xd04) != 0) {
                deltaY = 1075;
            } else {
                deltaY = -velocityY;
            }
            break;
            
        case 3:
            speedCap = 40;
            if ((inputMask & 0x3050) != 0) {
                deltaX = 1612;
            } else {
                deltaX = 0 - velocityX;
            }
            if ((inputMask & 0xd04) != 0) {
                deltaY = 1612;
            } else {
                deltaY = 0 - velocityY;
            }
            break;
            
        case 4:
            speedCap = 40;
            deltaX = -17;
            deltaY = -17;
            break;
            
        default:
            velocityX = 0;
            velocityY = 0;
            break;
        }
        // Both velocities are clamped to the range 0 through speedCap. The default states set the
        // cap to 0, which forces them to stop.
        velocityX += deltaX;
        if (velocityX < 0) {
            velocityX = 0;
        }
        if (velocityX > speedCap) {
            velocityX = speedCap;
        }
        velocityY += deltaY;
        if (velocityY < 0) {
            velocityY = 0;
        }
        if (velocityY > speedCap) {
            velocityY = speedCap;
        }
    }

    final void freeze() {
        GameEngine.spawnEffect(this, actions.sheet, freezeSequence, getX(), getY(), false, 1);
        // The effect is spawned before super.freeze, while the sprite and pixel position are still
        // those of this walker.
        super.freeze();
        hitPoints = 0;
    }

    public final void render() {
        if (isFrozen()) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        updateScreenPos();
        if (isActive() == false) {
            return;
        }
        if (this.actions != null) {
            // isActive is checked again after the actions null test, and both checks must pass
            // before drawing.
            if (isActive() == false) {
                return;
            }
            if (params[1] != 0) {
                GameEngine.activationFlag = true;
            }
            this.actions.sheet.setVariant(colorVariant);
            this.actions.posX = screenX;
            this.actions.posY = screenY;
            // With params[1] set and a linked index present, drawHighlight runs in place of
            // drawing.
            if (params[1] != 0 && GameEngine.linkedIndex != -1) {
                drawHighlight();
            } else {
                this.actions.draw();
            }
            GameEngine.notifyActivated(this);
        }
    }
}
