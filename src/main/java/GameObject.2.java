class GameObject {

    static final int FLAG_SKIP_ANIM = 0x0004;

    private static final int ANI_LOOP = 1;

	/**
	 * Heads of the actor lists, linked through next2. With one slot, listIndex must be 0 wherever
	 * it indexes this array.
	 */
	static GameObject[] firstActor = new GameObject[1];

	private static GameObject[] pool  = new GameObject[200];
	private static int poolCount = 0;

	boolean needsUpdate = false; 

    private static SpriteSheet spriteSheet; 

    private TileAnimator dialog; 
    private int behavior; 
    private long lastSpawnTime; 
    private byte flags = 0; 
    private boolean canSpawn; 
    private static boolean hintActive; 
    private boolean active; 
    private int cooldown; 
    private int[] bounds; 
    private boolean blocked; 
    private boolean dirty; 
    private boolean hovered; 
    private int elapsed = 0; 
    private long lastTime; 
    private int floorY; 
    private int lives; 

    private byte borderStyle; 
    /**
     * Shared counter that hands out hold slots to type-25 objects; it is reset when a hold ends.
     */
    static byte defaultKind; 
    private byte fillStyle; 
    int index; 

    private int energy = 0; 

    private boolean hit = false; 
    private long startTime = 0L; 

    boolean active2 = false; 
    private boolean chasing; 
    private GameObject[] children = null; 
    private GameObject firstChild; 

    GameObject next2; 

    private GameObject next; 

    int listIndex = -1; 

    int type; 
    int frame; 
    boolean isFlipped; 
    int posX; 
    int posY; 
    private int layer; 
    int screenX; 
    int index2; 

    int[] params;
    TileAnimator actions; 
    int attackTimer = 0; 

    int[] boundsA = null; 
    int[] bodyBox = null; 
    boolean active3; 


    /**
     * Per-update step for one object, chosen by type. needsUpdate lets the body run at most once
     * until other code clears it, and nothing in this method clears it. The flag is set before the
     * skip check, so skipped objects count as updated too. followParent runs at the end for every
     * type, and early when input is not allowed, but not when stepTowardTarget fails.
     */
    void update()
    {
        if (needsUpdate) 
        {
            return;
        } 
        needsUpdate = true;
        GameObject self = this;

        if (self.hasFlag(FLAG_SKIP_ANIM)) 
        {
            return; 
        }

		getSpeed(); 

        tickAction(); 

        if (!self.stepTowardTarget()) 
        {
            return;
        }
        if (!self.isInputAllowed()) 
        {
            self.followParent(); 
            return; 
        }

        boolean move;
        switch (self.type)
        {
        	case -1:
        	{
        		self.unlink();
        		break;
        	}
        	case 5:
        	{
                if (self.actions.isFinished())
                    self.unlink();
                break;
        	}
        	case 13:
        	{
                if (self.params != null
                        && self.params[2] != self.params[3]
                        && self.actions.isFinished())
                {
                    // Copying params[3] into params[2] makes this run once per change of
                    // params[3], after the current action ends. Value 2 resets params[1] to 50;
                    // any other value advances it by 2.
                    self.params[2] = self.params[3];
                    if (self.params[2] == 2) 
                    {
                        self.params[1] = 50;
                        GameEngine.linkActor(self, 1, false);
                    } 
                    else 
                    {
                        self.params[1] += 2;
                    }
                    self.drawFrame(self.params[1], -1);
                }
                break;
        	}
        	case 14:
        	{
                switch (self.params[4])
                {
                    case 1:
                    {
                        if (self.actions.isFinished())
                        {
                            spawnEffectAt(self.params[1], GameEngine.toTile(self.posX), GameEngine.toTile(self.posY));
                            spawnEffectAt(self.params[2], GameEngine.toTile(self.posX), GameEngine.toTile(self.posY));
                            self.freeze();
                        }
                        break;
                    }
                    case 2:
                    {
                        if (GameEngine.player.state != 107)
                        {
                            self.setMode(3);
                        }
                        break;
                    }
                    case 3:
                    {
                        self.setSize(GameEngine.player.posX, ((GameObject) GameEngine.player).posY);
                        break;
                    }
                    case 5:
                    {
                        // The speed is 51200 per 1000 ticks, scaled by this update's ticks, so
                        // frameTicks 50 gives 2560. params[11] = 0 moves toward smaller x.
                        int movePace = 51200 * GameEngine.frameTicks / 1000;
                        if (self.params[11] == 0)
                        {
                            movePace = -movePace;
                        }
                        int ahead = self.posX + movePace;
                        int low = self.posY;
                        int step = movePace > 0 ? 1 : -1;
                        // endTile is the tile the full step would reach. The scan row is 20 less
                        // than the object's tile row.
                        int endTile = GameEngine.clampTile(GameEngine.toTile(ahead));
                        int tileX = GameEngine.clampTile(GameEngine.toTile(self.posX));
                        int tileY = GameEngine.clampTile(GameEngine.toTile(self.posY) - 20);
                        boolean blocked = false;
                        // walk tile by tile toward the target and stop in front of the first wall
                        do
                        {
                            // On a wall the scan backs off one tile and ahead snaps to that tile.
                            // A wall on the starting tile therefore puts ahead one tile behind the
                            // start. Reaching endTile with no wall leaves ahead where the full
                            // step put it.
                            if (GameEngine.hasFlagAt(tileX, tileY, 13))
                            {
                                blocked = true;
                                tileX -= step;
                                ahead = GameEngine.toPixel(GameEngine.snapTile(tileX));
                            }
                            else
                            {
                                if (endTile == tileX)
                                {
                                    break;
                                }
                                tileX += step;
                            }
                        } while (!blocked);

                        int whichWall = 4112;
                        if (self.params[11] == 1)
                        {
                            whichWall = 8256;
                        }
                        self.sweepFromPosition(whichWall, Math.abs(GameEngine.toTile(ahead - self.posX)), 60, 30, false, -1);
                        self.setSize(ahead, low);
                        // params[12] adds up the distance covered. The charge ends at a wall or
                        // once the total reaches 25600.
                        self.params[12] += GameEngine.scaleDistance(movePace, 0);
                        if (!blocked && self.params[12] < 25600)
                        {
                            break;
                        }
                        self.setMode(1);
                        GameEngine.startAnimation(self.actions.sheet, self.params[7]);
                        break;
                    }
                    case 6:
                    {
                        self.setMode(1);
                        GameEngine.startAnimation(self.actions.sheet, self.params[7]);
                        // Hits are swept both ways from the player's tile, with the row offset by
                        // 20.
                        sweepHits(GameEngine.toTile(GameEngine.player.posX), GameEngine.toTile(((GameObject) GameEngine.player).posY) + 20,
                                4112, 28, 60, 30, false, -1);
                        sweepHits(GameEngine.toTile(GameEngine.player.posX), GameEngine.toTile(((GameObject) GameEngine.player).posY) + 20,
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
                switch (self.params[0])
                {
                    case 2:
                    {
                        int dir = self.params[3];
                        boolean arrived = (dir == 1028 && GameEngine.toTile(self.posY) <= self.params[2])
                                || (dir == 2304 && GameEngine.toTile(self.posY) >= self.params[2])
                                || (dir == 4112 && self.getX() <= self.params[1])
                                || (dir == 8256 && self.getX() >= self.params[1]);
                        if (arrived)
                        {
                            if (!GameEngine.player.isTrapped())
                            {
                                self.stopRun();
                                break;
                            }
                            self.startRun();
                            break;
                        }
                        // Each update moves 1 unit along each axis toward params[1] and params[2],
                        // whatever frameTicks is.
                        if (self.params[1] - self.getX() > 0)
                        {
                            self.setXRaw(self.getX() + 1);
                        }
                        else if (self.params[1] - self.getX() < 0)
                        {
                            self.setXRaw(self.getX() - 1);
                        }
                        if (self.params[2] - self.getY() > 0)
                        {
                            self.setYRaw(self.getY() + 1);
                        }
                        else if (self.params[2] - self.getY() < 0)
                        {
                            self.setYRaw(self.getY() - 1);
                        }
                        // The sound starts only when it isn't already playing, so it isn't
                        // restarted every update.
                        if (!GameEngine.isSfxPlaying(25))
                        {
                            GameEngine.playSfx(25);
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
                if (self.hasFlag(FLAG_SKIP_ANIM)) 
                {
                    break;
                }
                if (self.isInactive()) 
                {
                    break;
                }

                if (self.params[0] == -1) 
                {
                    if ((GameEngine.getBits(self.params[6], 2) == 4) && self.inReachOf(GameEngine.player)) 
                    {
                        // The pickup credits player.params[6] or params[7], depending on which way
                        // the player faces.
                        if (GameEngine.player.isFlipped) {
                             GameEngine.player.params[6]++;
                        }
                        else {
                             GameEngine.player.params[7]++;
                        }
                        GameEngine.stats[1]++;

                        GameEngine.playSfx(28);
                        self.freeze();
                    } 
                    else if (GameEngine.pickupReady && (GameEngine.getBits(self.params[6], 2) == 0) && 
                        self.inReachOf(GameEngine.player)) {
                        GameEngine.player.collectPickup(GameEngine.getBits(self.params[6], 6));
                        GameEngine.playSfx(28);
                        self.freeze();
                    }
                }

                break; 
        	}
        	case 17:
        	{
                if (self.isInactive()) 
                {
                    break;
                }
                switch (self.params[6]) 
                {
                    case 0:
                        if ((self.params[2] == 1) && 
                            GameEngine.collides(self.boundsA, self,
                                              GameEngine.player.bodyBox, GameEngine.player)) 
                        {
                            self.params[2] = 0;
                            self.setPendingState(self.params[3]);
                        }
                        break;
                    case 1:
						{
							int x, y;
							boolean isStop;

							x = self.getX();
							y = self.getY();
							isStop = 	( self.params[3] == 4 && y <= self.params[10]) || 
										( self.params[3] == 8 && y >= self.params[10]) || 
										( self.params[3] == 1 && x <= self.params[9]) || 
										( self.params[3] == 2 && x >= self.params[9]);

							if (isStop)
							{
								if (self.checkPath(self.params[3]))
								{
									// On an open path the speed halves whenever params[8] has
									// reached params[5] or the speed is below params[4]. 8 runs 4,
									// 2, 1 and then 0, and 0 ends the movement through resetMove.
									if (((self.params[8] >= self.params[5]) ||
										 (self.params[7] < self.params[4])) 
										&& (self.params[7] > 0))
									{
										self.params[7] >>= 1;
									}

									if (self.params[7] > 0)
									{
										self.setPendingState(self.params[3]);
									}
									else
									{
										self.resetMove(); 
									}
								}
								else 
								{
									// A blocked path halves the speed only while it is above 4, so
									// a positive speed never reaches 0 here and the object keeps
									// bouncing between the ends. 16 becomes 8, then 4, and then
									// stays 4.
									if (self.params[7] > 4)
									{
										self.params[7] >>= 1;
									}

									if (self.params[7] > 0)
									{
										// reverse the direction and keep moving
										if (self.params[3] == 1)
										{
											self.params[3] = 2;
										} 
										else if (self.params[3] == 2)
										{
											self.params[3] = 1;
										}
										else if (self.params[3] == 4)
										{
											self.params[3] = 8;
										}
										else if (self.params[3] == 8)
										{
											self.params[3] = 4;
										}

										self.setPendingState(self.params[3]);
									}
									else 
									{
										self.resetMove(); 
									}
								}
							}
							else 
							{
								int m;

								m = 0;
								// Direction codes match the stop tests above: 1 moves toward
								// smaller x, 2 toward larger x, 4 toward smaller y and 8 toward
								// larger y. Any other value leaves m at 0.
								if (self.params[3] == 1)
								{
									m = 4112;
								}
								else if (self.params[3] == 2)
								{
									m = 8256;
								}
								else if (self.params[3] == 4)
								{
									m = 1028;
								}
								else if (self.params[3] == 8)
								{
									m = 2304;
								}

                                self.sweepFromPosition(m, 23, 30, 30, true, 20);

								int speed = self.params[7];
								// Each axis steps by speed toward params[9] and params[10] and is
								// clamped to the target if it would overshoot. With x at 10, a
								// target of 13 and speed 5, x ends on 13.
								if (self.params[9] - self.getX() > 0)
								{
									self.setXRaw(self.getX() + speed);
									if (self.params[9] - self.getX() < 0)
										self.setXRaw(self.params[9]);
								}
								else if (self.params[9] - self.getX() < 0)
								{
									self.setXRaw(self.getX() - speed);
									if (self.params[9] - self.getX() > 0)
										self.setXRaw(self.params[9]);
								}

								if (self.params[10] - self.getY() > 0)
								{
									self.setYRaw(self.getY() + speed);
									if (self.params[10] - self.getY() < 0)
										self.setYRaw(self.params[10]);
								}
								else if (self.params[10] - self.getY() < 0)
								{
									self.setYRaw(self.getY() - speed);
									if (self.params[10] - self.getY() > 0)
										self.setYRaw(self.params[10]);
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
                GameObject beem; 
                GameObject nextActor;
                int l;
                switch (self.params[1]) 
                {
                    case 0: 
                        l = self.params[13];
						// children is allocated once with params[13] slots and reused until phase
						// 2 clears it.
						if (self.children == null)
                        {
                        	self.children = new GameObject[l];
                        }

                        // Gathering stops once params[15] reaches params[13], the length of
                        // children. Only type-12 objects from this object's list are taken, and
                        // only if they pass the Soldier checks and their point lies in the box at
                        // offset params[4], params[5] with size params[6] by params[7].
                        for (beem = firstActor[self.listIndex]; beem != null && self.params[13] > self.params[15]; beem = nextActor)
                        {
                            nextActor = beem.next2;
                            if (beem.type == 12 && beem != self)
                            {
                                Soldier rl;
                                rl = (Soldier) beem;
                                if (!rl.hideHint() && !rl.checkDead() &&
                                    rl.canAct() && (rl.params[16] & 4) != 0)
                                {
                                	int x, y;
                                	x = rl.getX();
                                	y = rl.getY();

                                	if (GameEngine.rectsOverlap(self.getX() + self.params[4], self.getY() + self.params[5], 
                                                      self.getX() + self.params[4] + self.params[6],
                                                      self.getY() + self.params[5] + self.params[7],
                                                      x - 1, y - 1, x + 1, y + 1))
                                    {
                                        self.children[self.params[15]] = rl;
                                        self.params[15]++;
                                    }
                                }
                            }
                        }

						l = self.getCooldown();
                        // Expects getCooldown() to be no more than params[15], the number of
                        // entries filled above.
                        for (int i = 0; i < l; i++)
                        {
                           Soldier rl;
                           rl = (Soldier) self.children[i];       
                           if (rl.canAct())
                           {
                               int tmp;

                               int tx = self.getX() + self.params[4];
                               int ty = self.getY();

                               int adjust = self.getCooldown();
                               // alternate members left and right of the center
                               tmp = ((i & 1) > 0 ? ((i + 1) / 2) : -i / 2);

                           	   // Members stand 22 apart around the middle of the params[6]-wide
                           	   // box. With an even count the row shifts by 11 so the middle falls
                           	   // between two members. With params[6] = 100 and four members, i =
                           	   // 0..3 land at 39, 61, 17 and 83. With three members they land at
                           	   // 50, 72 and 28.
                           	   tmp = self.params[6] / 2 + (((adjust & 1) - 1) * 22) / 2 + tmp * 22;
                           	   adjust = -5;
                               // Members stand at the object's y - 5, or at y + 10 when params[12]
                               // is 1.
                               if (self.params[12] == 1) {
                            	   adjust = 10;
                               }
                               rl.screenPos[0] = tx + tmp; 
                               rl.screenPos[1] = ty + adjust;
                               rl.setAttackTick(22);
                               rl.placeBehind(self);
                           }
                        }
                        if (self.hasCooldown())
                        {
                            self.setPhase(0);
                        }

                        break;
                    case 1:

                        self.setPhase(0);

                        // params[14] = 0 means untriggered. The first contact sets it to 1, and
                        // from then on it adds frameTicks. Once it passes params[10] the group
                        // moves to sub-phase 2. A negative params[10] disables this timer.
                        if (GameEngine.collides(self.boundsA, self, GameEngine.player.bodyBox, GameEngine.player)
                                && self.params[14] == 0)
						{
                            self.params[14] = 1;
						}
						if (self.params[14] > 0 && self.params[10] >= 0 && self.hasCooldown())
						{
                            self.params[14] += GameEngine.frameTicks;
                            if (self.params[14] > self.params[10])
                            {
                                self.setSubPhase(2);
                                self.setPhase(1);
                            }
						}
                        break;
                    case 2:
                        if (self.actions.isFinished() && (self.children != null))
                        {
                           if ((self.params[3] & 1) != 0)
                           {
                              GameEngine.linkActor(self, 1, false);
                              self.setPhase(2);
                           }

                           self.setPhase(3);
                           // Clearing the counters and children lets phase 0 gather a fresh group.
                           self.params[15] = 0;
                           self.params[14] = 0;
                           self.children = null;
                        }                                
                        break;
                    default:
                        break;    
                }

                break;
        	}
        	case 20:
        	{
                if (self.isFrozen()) 
                {
                    break;
                }

                int[] destination;
                if (self.isActive() && (self.params[0] > 0)
                        && (destination = self.params[1] <= 0
                                ? GameEngine.getTargetPos(self.params[0])
                                : GameEngine.getActorPos(self.params[1])) != null) 
                {
					int dx, dy, x, y;
                    x = self.posX;
                    y = self.posY;

                    dx = GameEngine.toPixel(destination[0]) - self.posX;
                    dy = GameEngine.toPixel(destination[1]) - self.posY;

					int movePace = self.params[2] * GameEngine.frameTicks / 1000;

                    // Each axis steps by movePace and snaps onto the destination when it is within
                    // one step, so it never overshoots. The division runs only when |dx| exceeds
                    // movePace, so with a non-negative pace dx is not zero.
                    if (Math.abs(dx) > movePace) 
                    {
                        x += (dx / Math.abs(dx)) * movePace;
                    } 
                    else 
                    {
                        x = GameEngine.toPixel(destination[0]);
                    }

                    if (Math.abs(dy) > movePace) 
                    {
                        y += (dy / Math.abs(dy)) * movePace;
                    } 
                    else 
                    {
                        y = GameEngine.toPixel(destination[1]);
                    }

                    self.setSize(x, y);

                    // On arrival the route advances. From the target point (params[1] <= 0) it
                    // switches to getActorPos(params[0]); otherwise it moves on to nextIndex of
                    // the current value.
                    if ((GameEngine.toTile(x) == destination[0]) && 
                        (GameEngine.toTile(y) == destination[1])) 
                    {
                    	if (self.params[1] <= 0) 
                        { 
                            self.params[1] = self.params[0]; 
                        } 
                        else 
                        {
                            self.params[1] = GameEngine.nextIndex(self.params[1]); 
                        }
                    }
                }
				// This runs even when no destination is found, so an overlapping player keeps its
				// y set to params[3].
				if (self.isActive() && GameEngine.player != null && self.intersects(GameEngine.player, GameEngine.player.bodyBox))
				{
                    GameEngine.player.setY(self.params[3]);
				}
                break;
        	}
        	case 21:
        	{
                if (self.isFrozen() || self.isInactive()) 
                {
                    break;
                }

                if (self.actions == null) {
                    break;
                }
                Creature player = GameEngine.player;
                if (self.params[2] != 3) 
				{
                    GameObject beem; 
                    boolean detected; 
                    detected = false; 

					// This scans list 0, whatever listIndex is, for an active, unfrozen type-20
					// object overlapping boundsA. Finding one switches to phase 3 and skips the
					// player check this update.
					for (beem = firstActor[0]; beem != null; beem = beem.next2)
					{
							if ((beem.type == 20) &&
							   !(beem.isFrozen()) &&
							   beem.isActive() &&
							   beem.intersects(self, self.boundsA))
							{
                                    detected = true;
                                    break;
							}
                    }

                    if (detected) 
                    {
                        self.setNextPhase(3);
                        break;
                    } 
                    if (self.params[2] != 1 && 
                    	player != null && 
						self.boundsA != null &&
						GameEngine.collides(self.boundsA, self, player.bodyBox, player)) 
                    {
                        self.setNextPhase(1);
                    }
                }
                // params[1] is the phase countdown. It drops by frameTicks every update in every
                // phase.
                self.params[1] -= GameEngine.frameTicks;
				switch (self.params[2])
				{
                    case 0: {
						if (self.params[1] <= 0)
						{
							self.setNextPhase(2);
						}
						break;
					}
					case 1:
					{
						int x, y, movePace;

						x = self.posX;
						y = self.posY;

						movePace = 25600 * GameEngine.frameTicks / 1000;

						// Bits 0x400 and 0x800 decrease and increase y; 0x1000 and 0x2000 decrease
						// and increase x.
						if ((self.params[0] & 0x400) != 0)
                            y -= movePace;
                        if ((self.params[0] & 0x800) != 0)
                            y += movePace;
                        if ((self.params[0] & 0x1000) != 0)
                            x -= movePace;
                        if ((self.params[0] & 0x2000) != 0)
                            x += movePace;

						// The move is kept only if the new point lies inside the map and its tile
						// is not blocked.
						if (x > 0 && GameEngine.toTile(x) < GameEngine.getMapWidth() && y > 0 &&
						    GameEngine.toTile(y) < GameEngine.getMapHeight() &&
						    !GameEngine.isBlocked(GameEngine.toTile(x), GameEngine.toTile(y)))
						{
							self.setSize(x, y);
						}
						else
						{
							// bounce back along the opposite direction
							int dir = self.params[0];
							// Only a single direction bit is reversed. Any other value, including
							// combined bits, becomes -1.
							self.params[0] = dir == 1024 ? 2048
							        : dir == 4096 ? 8192 : dir == 2048 ? 1024 : dir == 8192 ? 4096 : -1;
							self.setNextPhase(2);
						}

						if (self.params[1] <= 0) {
						  self.setNextPhase(0);
						}

						break;                                        
					}
					case 2:
					{
                        if (self.params[1] <= 0)
                        {
                            self.setNextPhase(0);
                        }                        
						break;
					}
					case 3:
                    {
						int t0, t1;

						// t0 uses the countdown from before this update's subtraction, so the flag
						// flips each time the countdown crosses a multiple of 200. From 410 with
						// frameTicks 50 the countdown drops to 360; 410 / 200 = 2 and 360 / 200 =
						// 1, so the flag flips.
						t0 = (self.params[1] + GameEngine.frameTicks) / 200;
						t1 = self.params[1] / 200;
						if (t0 != t1)
						{
							self.setFlag(64, !self.hasFlag(64));
						}
                        if (self.params[1] <= 0)
                        {
                           self.freeze();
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
                if (self.isFrozen()) 
                {
                    break;
                }

                // The first type-23 object to update applies scrollOffset and clears it, so
                // type-23 objects updated later in the same frame don't see it. A type-4 camera
                // zone sets it and moves the player by the same amount.
                if (GameEngine.scrollOffset != 0)
                {
                    self.setSize(self.posX, self.posY - GameEngine.scrollOffset);
                    GameEngine.scrollOffset = 0;
                }

                if (((GameObject) GameEngine.player).attackTimer > 0 && 
                   GameEngine.player.state != 14)
                {
                    self.getSpeed();
                    self.behavior = self.params[0];
                    if (self.hit && self.attackTimer > 0)
                    {
                        // energy drops by frameTicks right after this check. With a positive
                        // frameTicks this branch therefore runs once each time energy is 1000, and
                        // attackTimer loses 5 per hit and never goes below 0.
                        if (self.energy == 1000)
                        {
                            self.attackTimer -= 5;
                            if (self.attackTimer < 0) 
                            {
                                self.attackTimer = 0;
                            }

                            // index 20 marks the defeat, so once it is set the defeat branch
                            // repeats on every later pass through this check.
                            if (self.attackTimer <= 0 || self.index == 20)
                            {
                                self.drawFrame(2, ANI_LOOP);
                                GameEngine.player.setSpeed(0);
                                self.index = 20;
                                GameEngine.scrollStopped = true;
                                GameEngine.stats[3]++;
                            }
                        }
                        self.energy -= GameEngine.frameTicks;
                        if (self.energy <= 0) {
                            self.hit = false;    
                        }
                    }

                    // State 106 forces behavior 6, which matches no case below, so the object does
                    // nothing that update. A type-3 camera zone puts the player in that state.
                    if (GameEngine.player.state == 106) {
                        self.behavior = 6;
                    }
                    switch (self.behavior)
                    {
                       case 3:
                       {
                          self.updateMovement();
                          break;
                       }
                       case 8:
                       {
                          self.updateAggressive();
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
                self.checkDead();
                break;
        	}
        	case 25:
            {
                if (self.isFrozen()) 
                {
                    break;
                }
                // While the player is in state 14, only floorY 1 objects go on.
                if (GameEngine.player.state == 14 && self.floorY != 1) 
                {
                    break;
                }
                self.getSpeed();
                if (!self.isOnScreen()) 
                {
                    break;
                }
                switch (self.floorY)
				{
					case 0:
					{
						// elapsed is the vertical step per update. It is -4096 while rising and
						// 2048 once the object is more than toPixel(params[4]) above cooldown. It
						// becomes 0 after landing 10240 below cooldown. blocked latches the switch
						// to falling, so the rising step is never set again.
						int stepX = GameEngine.toPixel(self.params[5]);

                        if (!self.blocked)
                        {
                            self.elapsed = -4096;
                        }

                        if (self.cooldown - self.posY > GameEngine.toPixel(self.params[4])) 
                        {
                            self.elapsed = 2048; 
                            self.blocked = true;
                        }

                        if (self.blocked && (self.posY >= (self.cooldown + 10240))) 
                        {
                            self.posY = self.cooldown + 10240; 
                            stepX = 0;
                            self.elapsed = 0; 
                            // dirty marks the landing. The landing sequence, sound and timestamp
                            // happen only on the first update at the floor. Later updates wait for
                            // that sequence to end and then loop sequence 5.
                            if (!self.dirty)
                            {
                                self.actions.startSequence(4, 1); 
                                self.lastTime = System.currentTimeMillis();
                                self.dirty = true;
                                self.layer = 0;
                                GameEngine.playSfx(27);
                            }
                            else if (self.actions.isFinished())
                            {
                                self.actions.startSequence(5, -1);
                                self.hovered = true;
                            }
                        }

                        self.setSize(self.posX + stepX * self.params[2], self.posY + self.elapsed);

                        if (self.dirty)
						{
                        	int[] box;
                            box = self.computeBoundsNoAlign();
                            // collides takes x, y, width and height, so the right and bottom
                            // corners are turned into sizes first.
                            box[2] = Math.abs(box[2] - box[0]);
                            box[3] = Math.abs(box[3] - box[1]);
                            // The trap is applied once. While the player stays trapped, countdown
                            // is not reset to 1000.
                            if (GameEngine.collides(box, self, GameEngine.player.bodyBox, GameEngine.player)
                                    && !GameEngine.player.trapped) 
                            {
                                GameEngine.player.countdown = 1000;
                                GameEngine.player.trapped = true;
                            }

                            // Removal comes 100 ms after landing, and only once the looping
                            // sequence has started.
                            if (self.hovered && System.currentTimeMillis() - self.lastTime >= 100L)
                            {
                                self.freeze();
                                self.unlink();
                            }
						}
						break;
					}
					case 1:
					{
						// Fall speed scales with sceneTimer, which type-0 camera zones set.
						// frameTicks 50 and sceneTimer 10 give 6.
						int dy = GameEngine.frameTicks * GameEngine.sceneTimer * 12 / 1000;
						int dx = self.params[2];
						int[] box;
						box = self.computeBoundsNoAlign();
						// computeBoundsNoAlign gives corners, and this turns them into x, y, width
						// and height for collides. The left edge moves left by half the width. The
						// width is then taken from the new left edge and doubled, so corners 10
						// and 30 give x 0 and width 60. The top moves down by half the height
						// while the height stays whole.
						box[0] = box[0] - (box[2] - box[0] >> 1);
						box[2] = Math.abs(box[2] - box[0]) << 1;
						box[3] = Math.abs(box[3] - box[1]);
						box[1] += box[3] >> 1;
						// lives steps through the phases. Phase 0 counts borderStyle from 0 to 7
						// and lasts eight updates. Phase 1 counts on to 13, lasts seven updates,
						// and then clears borderStyle before the grab check.
						switch (self.lives)
						{
							case 0:
								if (self.actions.isFinished())
								{
									self.actions.startSequence(21, 1);
								}
								if (self.borderStyle <= 6)
								{
									self.borderStyle++;
									break;
								}
								self.lives = 1;
								break;
							case 1:
								if (self.actions.isFinished())
								{
									self.actions.startSequence(21, 1);
								}
								if (self.borderStyle <= 12)
								{
									self.borderStyle++;
									break;
								}
								self.borderStyle = 0;
								self.lives = 2;
								break;
							case 2:
								dx = 0;
								if (GameEngine.collides(box, self, GameEngine.player.bodyBox, GameEngine.player))
								{
									if (GameEngine.player.state != 117)
									{
										GameEngine.player.state = 117;
										GameEngine.player.drawFrame(0, 1);
									}
									// defaultKind is shared by all objects, so each object that
									// catches the player gets its own slot. The object is held
									// toPixel(fillStyle * 2) out from the player. The counter goes
									// back to 0 when a hold ends.
									self.fillStyle = defaultKind;
									defaultKind++;
									self.lives = 3;
									break;
								}
								self.drawFrame(23, 1);
								self.layer = 0;
								self.lives = 5;
								GameEngine.playSfx(21);
								GameEngine.stats[3]++;
								break;
							case 3:
								dx = 0;
								if (self.actions.isFinished())
								{
									// The hold lasts while health is under 60 and state is not 0.
									// Otherwise the object lets go, shifts 1280 left and falls in
									// phase 4.
									if (GameEngine.player.health < 60 && GameEngine.player.state != 0)
									{
										self.actions.startSequence(26, 1);
										if (GameEngine.player.state == 14)
										{
											self.lives = 6;
											defaultKind = 0;
											dy = 0;
										}
										if (self.params[2] < 0)
										{
											// If the offset would reach the player's body edge,
											// fillStyle drops to 0 and the object sits on the
											// player's x. It is held 15360 above the player's y.
											if (self.posX - GameEngine.toPixel(2 * self.fillStyle)
													<= GameEngine.player.posX + GameEngine.toPixel(GameEngine.player.bodyBox[0]))
											{
												self.fillStyle = 0;
											}
											self.setSize(GameEngine.player.posX - GameEngine.toPixel(self.fillStyle << 1),
													((GameObject) GameEngine.player).posY - 15360);
										}
										else if (self.params[2] > 0)
										{
											if (self.posX + GameEngine.toPixel(2 * self.fillStyle)
													>= GameEngine.player.posX + GameEngine.toPixel(GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]))
											{
												self.fillStyle = 0;
											}
											self.setSize(GameEngine.player.posX + GameEngine.toPixel(self.fillStyle << 1),
													((GameObject) GameEngine.player).posY - 15360);
										}
										break;
									}
									self.actions.startSequence(22, 1);
									self.setSize(self.posX - 1280, self.posY);
									self.lives = 4;
									defaultKind = 0;
									dy = 0;
									if (GameEngine.player.state != 14)
									{
										GameEngine.stats[3]++;
									}
									GameEngine.playSfx(21);
								}
								break;
							case 4:
								dx = 0;
								dy = 0;
								self.setSize(self.posX, self.posY + 2048);
								if (self.posY > GameEngine.cameraY + 57344 || self.actions.isFinished())
								{
									self.freeze();
									self.unlink();
								}
								break;
							case 5:
								dx = 0;
								dy = 0;
								if (self.posY > GameEngine.cameraY + 57344 || self.actions.isFinished())
								{
									self.freeze();
									self.unlink();
								}
								break;
							case 6:
								dx = 0;
								dy = 0;
								if (self.params[2] < 0)
								{
									if (self.posX - GameEngine.toPixel(2 * self.fillStyle)
											<= GameEngine.player.posX + GameEngine.toPixel(GameEngine.player.bodyBox[0]))
									{
										self.fillStyle = 0;
									}
									self.setSize(GameEngine.player.posX - GameEngine.toPixel(self.fillStyle << 1),
											((GameObject) GameEngine.player).posY - 15360);
								}
								else if (self.params[2] > 0)
								{
									if (self.posX + GameEngine.toPixel(2 * self.fillStyle)
											>= GameEngine.player.posX + GameEngine.toPixel(GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]))
									{
										self.fillStyle = 0;
									}
									self.setSize(GameEngine.player.posX + GameEngine.toPixel(self.fillStyle << 1),
											((GameObject) GameEngine.player).posY - 15360);
								}
								if (self.actions.isFinished())
								{
									self.freeze();
									self.unlink();
								}
								break;
							default:
								break;
						}
						// dx is non-zero only in phases 0 and 1, and nothing moves here while the
						// player is in state 14.
						if (GameEngine.player.state != 14)
						{
							self.setSize(self.posX + dx * 1536, self.posY + dy);
						}
						break;
                    }
                    case 2:
                    {
                        self.setSize(self.posX, self.posY);
                        if (self.posY > GameEngine.cameraY + 57344 || self.actions.isFinished())
                        {
                            self.freeze();
                            self.unlink();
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
                if (self.isFrozen() || self.isInactive()) 
                {
                    break;
                }
                Creature player = GameEngine.player;
                switch (self.params[1]) 
                {
                    case 0: 
                        if (player != null && self.boundsA != null
                          && (self.boundsA[2] <= 0 
                          || self.boundsA[3] <= 0 
                          || GameEngine.collides(self.boundsA, self, player.bodyBox, player))) 
                        {
                            self.params[1] = 1;
                            // params[0] must not be 0: it divides 500 here and sets the shrink
                            // rate below.
                            GameEngine.spawnActor(27, 71, 500 / self.params[0], self.getX(), true);
                        }
                        break; 
                    case 1:
                    {
                        // The width shrinks by params[0] per 1000 ticks. On reaching 0 it moves to
                        // phase 2, so the shake and sound happen once.
                        int width = self.layer - self.params[0] * GameEngine.frameTicks / 1000;
                        if (width <= 0) 
                        {
                            width = 0;
                            self.params[1] = 2;
                            self.drawFrame(6, ANI_LOOP);
                            GameEngine.shakeScreen(1000, 1, 1, 40);
                            GameEngine.playSfx(27);
                        }
                        self.setWidth(width);
                        break; 
                    }
                    case 2:
                    {
                        int rect[] = new int[]{-25, -25, 51, 51};
                    	// The knockback can land only while the animation shows its middle frame,
                    	// for example frame 4 of 8. The push direction depends on which side of
                    	// this object the player is on.
                    	if ((self.actions.currentFrame == self.actions.getFrameCount() / 2) &&
                            GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), rect, self)) 
                        {
                            GameEngine.player.startSkill(2, 
                        								(self.getX() < GameEngine.player.getX()) ? 4096 : 8192, 
                        								30);
                        }
                        if (self.actions.isFinished()) 
                        {
                            self.params[1] = 3;
                            self.drawFrame(3, -1);
                        }
                        break;
                    }
                    case 3:
                        if (GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), self.bodyBox, self))
                        {
                        	GameEngine.player.startMove(100, 1);
                        }
                        break;     
                    default:
                        break;
                }
                break;
        	}
        	case 28:
        	{
                if (self.isFrozen()) 
                {
                    break;
                }

                // A hidden hint forces step 4, which removes this object and its child.
                if (GameEngine.isHintShowing() && GameEngine.hintActor.hideHint()) 
                {
                    self.setStep(4); 
                }

                switch (self.params[0]) 
                {
                    case 0: 
                    {
                    	int dx, dy;
                        // params[1] and params[2] are a direction scaled by 256. A value of 256
                        // moves by the full params[4], and 128 moves by half of it.
                        dx = (self.params[1] * self.params[4]) >> 8;
                        dy = (self.params[2] * self.params[4]) >> 8;

                        self.setX(self.posX + dx);
                        self.setY(self.posY + dy);

                        int vx, vy;
                        vy = self.params[3];
                        vx = self.params[5];

                        if (vy > 0 || vx > 0) 
                        {
                            vy += applyGravity(vx) + (applyGravity(applyGravity(-512)) >> 1);
                            vx += applyGravity(-512);
                            // vx never drops below -3072.
                            if (vx < -3072) 
                            {
                                vx = -3072; 
                            }
                        }
                        self.params[3] = vy;
                        self.params[5] = vx;

                        // Once both values are non-positive and vx is negative, both are zeroed,
                        // so the update above stops running.
                        if (!(vy == 0 && vx == 0) && vy <= 0 && vx < 0) 
                        {
                            self.params[3] = 0;
                            self.params[5] = 0;
                        }

                        vy = self.params[3];
                        vx = self.params[5];

                        if (vx <= 0) 
                        {
                            self.setWidth(0);
                        }
                        self.firstChild.setX(self.posX);
                        self.firstChild.setY(self.posY);
                        // When vy is no longer positive the flight ends: step 1 begins and the
                        // child freezes.
                        if (vy <= 0) 
                        {
                            self.setStep(1); 
                            self.params[3] = 0;
                            self.firstChild.freeze(); 
                        }

                        break;
                    }
                    case 1: 
                    {
                    	// Step 1 slides at a quarter of params[4]. Once that quarter is toPixel(2)
                    	// or less, params[4] is zeroed. The slide is skipped when the next tile is
                    	// blocked.
                    	int speed = self.params[4] >> 2; 

                        if (speed <= GameEngine.toPixel(2)) {
                            self.params[4] = 0;
                        }
                        int newX, newY;
                        newX = self.posX;
                        newY = self.posY;

                        if (speed > GameEngine.toPixel(2)) {
                            newX += (self.params[1] * speed) >> 8;
                            newY += (self.params[2] * speed) >> 8;
                        }

                        if (speed > GameEngine.toPixel(2) && 
                           !GameEngine.isBlocked(GameEngine.toTile(newX), GameEngine.toTile(newY))) {
                            self.setX(newX);
                            self.setY(newY);
                        }

                        // params[7] here and params[6] in step 3 are timers counted down by
                        // tickDelta.
                        self.params[7] -= GameEngine.tickDelta;
                        if (self.params[7] <= 0) 
                        {
                            self.setStep(2);
                        }                        

                    	break;
                    }
                    case 2: 
                        if (self.actions.currentFrame == self.actions.getFrameCount() / 2) 
                        {
                        	int[] rect_range = new int[]{-25, -25, 51, 51};
                        	if (GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), rect_range, self)) 
							{
								GameEngine.player.startSkill(2, 
                        								(self.getX() < GameEngine.player.getX()) ? 4096 : 8192, 
                        								30);
							}
                        }
                        if (self.actions.isFinished()) 
                        {
                            self.setStep(3);
                        } 
                        break;

                    case 3: 
                        if (GameEngine.inBox(GameEngine.player.getX(), GameEngine.player.getY(), self.bodyBox, self))
                        {
                        	GameEngine.player.startMove(100, 1);
                        }
                        self.params[6] -= GameEngine.tickDelta;
                        if (self.params[6] <= 0) 
                        {
                            self.setStep(4);
                        }
                        break;
                    case 4: 
                        self.freeze(); 
                        // The child is unlinked before this object, and the reference to it is
                        // dropped.
                        self.firstChild.unlink(); 
                        self.firstChild = null; 
                        self.unlink(); 
                        break;
                    default:
                        break;
                }
                break;
        	}
        	case 60:
        	{
                if (self.isFrozen()) 
                {
                    break;
                }

                switch (self.params[6]) 
                {
                    case 0: 
                    case 2: 
                        if (self.actions != null)
                        {
                            self.drawFrame(self.actions.animationId, ANI_LOOP);
                        }
                        if (self.params[6] == 0) 
                        {
                               // Only phase 0 attacks; phase 2 just keeps the animation looping. A
                               // trapped player's mount stops running before the effect is
                               // applied.
                               move = self.isReady();
                               if (move && self.tryAttack(GameEngine.player)) 
                               {
                            	   if (!self.isInactive())
                            	   {
                            		   if (GameEngine.player.isTrapped())
                            		   {
                            			   GameEngine.player.mount.stopRun();
                            		   }
                            		   GameEngine.applyEffect(self);
                            	   }
                               }
                        }

                        break;

                    case 1: 
                    	if (self.actions.isFinished())
                        {
                            self.startWalk2();
                        }
                        break;
                    case 3:
                        if (self.actions.isFinished()) 
                        {
                            self.startFlee(); 
                        }
                        break;
                    default:
                        break;
                }

                break;
        	}
        	case 61:
            {
                if (self.isInactive()) 
                {
                    break;
                }
                if (GameEngine.player == null) 
                {
                    break;
                }
                if (GameEngine.collides(self.boundsA, self, GameEngine.player.bodyBox, GameEngine.player)) 
                {
                    // Flag 2 turns the overlap into an edge trigger. The group reset fires once on
                    // entry, and again only after the player has left and come back. With
                    // params[6] equal to 0, the trigger freezes after firing.
                    if (!self.hasFlag(2)) 
                    {
                        self.setFlag(2, true); 
                        resetActorGroup(self.params[1], self.params[2], 
                        		self.params[3], self.params[4], self.params[5]);
                        if (self.params[6] == 0) 
                        {
                            self.freeze(); 
                        }
                    }
                } 
                else 
                { 
                    if (self.hasFlag(2)) 
                    {
                        self.setFlag(2, false); 
                    }
                }

                break;
            }
        	case 62:
        	{
                if (self.isInactive()) 
                {
                    break;
                }
                boolean e = false;
                // Actors that can't be found are skipped. The group fires only when at least one
                // actor is found and every found actor matches, so if none of the three exists it
                // never fires.
                for (int i = 0; i < 3; i++) 
                {
                    GameObject actor = firstActorByIdNumber(self.params[i]);
                    if (actor == null) 
                    {
                        continue;
                    } 
                    int compareState = -1;
                    boolean expected = true;
                    // params[3] picks the test: 0 needs flag 2 set, 1 needs flag 2 clear, and 2
                    // needs flag 4 set.
                    switch (self.params[3]) 
                    {
                        case 0:
                            compareState = 2; 
                            expected = true;
                            break;

                        case 1:
                            compareState = 2; 
                            expected = false;
                            break;

                        case 2:
                            compareState = 4; 
                            expected = true; 
                            break;

                        default: 
                            StringBuffer sb = new StringBuffer();
                            sb.append("wrong param of ST_PARAM_ACTOR_STATE of actorID: ").append(self.frame);
                            break;
                    }

                    boolean actorState = actor.hasFlag(compareState);
                    // params[9] ends up holding index2 of the last actor checked.
                    self.params[9] = actor.index2;
                    if (actorState != expected) 
                    {
                        e = false; 
                        break;
                    }
                    e = true;
                }
                if (e) 
                { 
                    resetActorGroup(self.params[4],
                                    self.params[5],
                                    self.params[6],
                                    self.params[7],
                                    self.params[8]);
                    self.freeze(); 
                }
                break;
        	}
        	case 64:
        	{
                switch (self.params[1]) 
                {
				case 0: {
					if (self.params[2] == 1) 
					{
						// With params[2] = 1 the switch needs contact plus key 5 or 11. With 0 it
						// starts as soon as the object is active.
						if (GameEngine.collides(self.boundsA, self, GameEngine.player.bodyBox, GameEngine.player)
								&&
								(GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11))) {
							self.activate(); 
							self.setState(1);
						}
						break;
					} 
                    if ((self.params[2] == 0) && self.isActive())
                    {
                        self.setState(1);
                    }
					break;
				}
				case 1: {
					if (self.actions.isFinished()) {
						self.setState(2); 
					}
					break;
				}
				case 2: {
					self.params[11] += GameEngine.frameTicks; 
					// A negative params[7] keeps state 2 forever.
					if ((self.params[7] >= 0) &&
							(self.params[11] > self.params[7])) {
						self.setState(3);
					}
					break;
				}
				case 3: {
					if (self.actions.isFinished()) {
						self.setState(0);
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
                if (self.isInactive()) 
                {
                    break;
                }
                if (GameEngine.player == null) 
                {
                    break;
                }

                if (GameEngine.collides(self.boundsA, self, GameEngine.player.bodyBox, GameEngine.player)) 
                {
                    // As in type 61, flag 2 fires once per entry. Here the object also freezes,
                    // and the event is applied at once.
                    if (!self.hasFlag(2)) 
                    {
                        self.setFlag(2, true); 
                        self.freeze(); 
                        GameEngine.pendingEvent = self.params[0]; 
                        GameEngine.applyPendingEvent(); 
                    }
                } 
                else 
                {
                    if (self.hasFlag(2)) 
                    {
                        self.setFlag(2, false); 
                    }
                }

                break;
        	}
        	case 66:
        	{
                self.updateMovement2(); 
        		break;
        	}
        	case 67:
        	{
        		if (self.isFrozen())
        		{
        			break;
        		}
                // A type-4 zone that hasn't latched lets scrolling resume once the camera is more
                // than 57344 above posY.
                if (self.params[0] == 4 && 
                		(GameEngine.cameraY < self.posY - 57344) && 
                		!self.hasFlag(2))
                {
                	GameEngine.scrollStopped = false; 
                }

                // The zone counts as entered while cameraY lies between posY and posY +
                // toPixel(boundsA[3]), both ends included.
                if (GameEngine.cameraY > (self.posY + GameEngine.toPixel(self.boundsA[3])) || 
                    GameEngine.cameraY < self.posY)
                {	
                    // Leaving the zone re-arms it, except for type 4, whose flag 2 stays set once
                    // latched.
                    if (self.params[0] != 4)
                    {
                        self.setFlag(2, false);
                    }
                } 
                else 
                {	
                    if (self.params[0] == 0) 
                    {
                        GameEngine.triggerBox[0] = self.posX + GameEngine.toPixel(self.boundsA[0]);
                        GameEngine.triggerBox[1] = self.posY + GameEngine.toPixel(self.boundsA[1]);
                        GameEngine.triggerBox[2] = GameEngine.toPixel(320);
                        GameEngine.triggerBox[3] = GameEngine.toPixel(self.boundsA[3]);

                        // While the camera is inside a type-0 zone, triggerBox starts at the
                        // zone's corner and is toPixel(320) wide, and sceneTimer is taken from
                        // params[1].
                        GameEngine.sceneTimer = GameEngine.toPixel(self.params[1]);

                        if (!self.hasFlag(2)) 
                        {
                            self.setFlag(2, true);
                        }
                    } 

                    if ((self.params[0] == 3) && !self.hasFlag(2)) 
                    {
                        GameEngine.player.state = 106;
                        if (!self.hasFlag(2)) 
                        {
                            self.setFlag(2, true);
                        }
                    } 

                    if (self.params[0] == 4 && !self.hasFlag(2)) 
                    {	
                        if (GameEngine.cameraY <= (self.posY + GameEngine.toPixel(24))) 
                        {
                            // cameraY is pinned so that the zone's bottom, posY +
                            // toPixel(boundsA[3]), is cameraY + 57344. scrollOffset records how
                            // far the camera moved, and the player is shifted by the same amount.
                            GameEngine.scrollOffset = GameEngine.cameraY - ((self.posY + 
                                                           GameEngine.toPixel(self.boundsA[3])) - 
                                                           57344); 
                            GameEngine.cameraY = self.posY + 
                                          GameEngine.toPixel(self.boundsA[3]) - 57344; 
                            GameEngine.player.setSize(GameEngine.player.posX, ((GameObject) GameEngine.player).posY - GameEngine.scrollOffset); 
                        } 

                        if (!self.hasFlag(2) && GameEngine.scrollStopped) 
                        {
                            GameEngine.scrollStopped = false;
                            self.setFlag(2, true); 
                            GameEngine.scrollOffset = 0; 
                        }
                    }

                    if (self.params[0] == 5 && !self.hasFlag(2)) 
                    {	
                        GameEngine.player.exploding = true; 

                        if (!self.hasFlag(2)) 
                        {
                            self.setFlag(2, true); 
                        }
                    }

                    if (self.params[0] == 6 && !self.hasFlag(2)) 
                    {	
                    	GameEngine.player.dead = true; 

                        if (!self.hasFlag(2)) 
                        {
                            self.setFlag(2, true); 
                        }
                    }
                }

                break;
        	}
        	case 68:
        	{
                if (self.isInactive()) 
                {
                    break;
                }
                if (!self.isOnScreen()) 
                {
                    break;
                }
                // The actor is spawned the first time this object is on screen, and then this
                // object freezes, so it spawns only once.
                GameEngine.spawnActor(16 + self.params[0], self.params[1], 
                					self.params[2], self.getX(), self.params[3] != 0);

                self.freeze();

                break;
        	}
        	default:
        		break;
        }

        self.followParent();
    }
}
