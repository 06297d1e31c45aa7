/*
 * Simulates one game object whose behaviour is picked by a state byte: a turning, path-following
 * and flak-firing target (0), a pickup (1), a building (2), a falling bomb (3), a flak shot (4), a
 * one-shot effect (5) and building smoke (6). Positions are kept as fixed point with 10 fraction
 * bits and turned into pixels when read or drawn. setStateAndType sets the per-state fields; after
 * that, update advances one tick and draw renders against the Viewport offset, both switching on
 * the same state. Much state is shared with Game: the plane, the 150-slot actors array, score and
 * stat counters, sounds and sprites.
 */
package veldator.ibomber;

import javax.microedition.lcdui.Graphics;
import z.veldator.resources.Trig;

public final class Actor
{
	/**
	 * update returns at once while false; each state clears it when the actor is finished.
	 */
	public boolean active = false;
	
	/**
	 * Fixed point: pixel value times 1024, so getX and getY shift right by 10.
	 */
	private int posX, posY;
	/**
	 * Bombs count this down from 3072000; flak counts it up from 0 to the same value.
	 */
	private int timer;
	
	/**
	 * Flak's position before its last move; draw skips the line while either is 0.
	 */
	private int lastX,lastY;
	
	/**
	 * Upper clamps for move, in fixed point; set in the constructor from the tile map size.
	 */
	private int maxX, maxY;
	private int health;
	/**
	 * Time origin for pickup expiry, bomb and effect animations, and smoke duration.
	 */
	private long stateStart;
	
	/* follower trailer vars */
	private int[] trailX = new int[3];
	private int[] trailY = new int[3];
	private int[] trailFrame = new int[3];
	/**
	 * Game time after which the next trail sample is taken; slot 0 of the trail arrays is the
	 * newest, and -1 marks an empty slot.
	 */
	private long trailUntil = 0;
	
	/* target hit points needed to destroy it */
	private	static final int HITS[]   = { 1, 2, 3, 1, 2, 5, 1, 1, 2 };
	
	/* turn vars */
	private int angle;
	/**
	 * Angles are whole degrees 0..359; turnDir is +1 or -1 and turnLeft is the degrees left in the
	 * current turn.
	 */
	private int targetAngle;
	private int turnDir;
	private int turnLeft;
	
	/* speed vars */
	private int speed = 0;
	/**
	 * For bombs, subtracted from timer and grown each tick; for flak, added to timer each tick.
	 */
	private int accel = 0;
	public static final int[] GUN_OFFSETS = { 0, 8, 20, 0, 0, 0, 8, 10, 26 };
	/* degrees turned per update */
	private static final int TURN_RATES[] = { 1, 1, 1, 1, 1, 1, 10, 10, 5 };
	
	/**
	 * 0 means no path is followed, 1 means stop at the last point, 2 means loop back to the first.
	 */
	private byte pathMode = 0;
	
	/**
	 * -1 means no pickup is spawned when this target is destroyed.
	 */
	private int pickupType = -1;
	/**
	 * The low two bits index SPEEDS; bits 2..7 are returned by getTarget.
	 */
	private int orderBits = 0;
	
	/**
	 * A destroyed building adds to kills and the mission only when this is set.
	 */
	public boolean scored = false;
	
	/**
	 * Flattened pixel pairs x0,y0,x1,y1,...; pathCoord reads them.
	 */
	private int[] path = null;
	
	private int pathIndex = 0;
	
	private byte state = -1;
	private byte type = -1;
	
	public final void setStateStart(long time)
	{
		stateStart = time;
	}
	
	public final void setStateAndType(byte ns, byte nt)
	{
		state=ns;
		type=nt;
	
		switch(state)
		{
			// Targets get full health from HITS and lose any path, so they stand still until
			// setPath or setOrder gives one.
			case 0:
				this.speed= 0;
				this.health = HITS[this.type];
				setPath(null, (byte)0);
				break;
			// Bombs start at a quarter of the plane's speed, then fall through so stateStart
			// becomes their animation origin.
			case 3:
				timer = 3072000;
				this.speed= Game.plane.getSpeed()>>2;
				this.accel= 0;
			case 1:
			case 5:
				this.stateStart=Game.gameTime;
				break;
			case 2:
				this.health = 1;
				// Lock width and height take the sprite's width and height, centred on the actor.
				lockW = Game.buildingSprite.getGroupWidth(this.type<<1);
				lockH = Game.buildingSprite.getGroupHeight(this.type<<1);
				// The lock box's top-left in pixels, e.g. a centre at x 100 with width 32 gives
				// lockX 84.
				lockX = (this.posX>>10)-(lockW>>1);
				lockY = (this.posY>>10)-(lockH>>1);
				break;	
			case 4:
				// accel adds 512000 per tick, so the timer reaches 3072000 on the sixth update and
				// the flak detonates.
				this.timer=0;
				this.speed=1<<12;
				this.accel= 500<<10;
				break;
		}
	}
	
	public final byte getState()
	{
		return this.state;
	}

	public final byte getType()
	{
		return this.type;
	}
	
	/**
	 * Pixels are converted to fixed point; angle and targetAngle are made equal and turnLeft
	 * cleared, so no turn is pending.
	 */
	public final void setPosition(int posX, int posY, int angle)
	{
		this.posX = posX<<10;
		this.posY = posY<<10;
		
		this.angle =targetAngle=angle;
		
		
		turnDir = 1;
		turnLeft = 0;
	}
	
	/**
	 * With mode 0 the path is never indexed, so null is accepted.
	 */
	public final void setPath(int[] path, byte mode)
	{
		// Returns without changing anything when Game.verifyHeader1() is true.
		if (Game.verifyHeader1())
		{
			return;
		}
		
		this.pathMode = mode;
		this.path = path;
		this.pathIndex = 0;

		if (mode != 0) {
			// The actor jumps onto the first point; computePathHeading then finds it within range
			// and moves pathIndex past it.
			setPosition(this.path[0], this.path[1], this.angle);
		}
		
		this.angle = this.targetAngle = computePathHeading();
	}
	
	/**
	 * evenOdd 0 gives the x of point pos, 1 its y, both in fixed point.
	 */
	private int pathCoord(int pos, byte evenOdd) 
	{
		return this.path[(pos << 1) + evenOdd] << 10;
	}
		
	public final int getX()
	{
		return this.posX >> 10;
	}
	
	public final int getY()
	{
		return this.posY >> 10;
	}
	
	public final void update()
	{
		if (!this.active) {
			return;
		}
		
		switch(state)
		{
			case 0:
			{
				if(this.health == 0)
				{
					// Types 6, 7 and 8 stay active with zero health, and draw shows them with
					// frame 4.
					if ((this.type != 6) && (this.type != 7) && (this.type != 8)) 
					{
						this.active = false;
					}
				}else
				{
					if (this.pathMode != 0) {
						this.move();
					}
					
					// Recomputed each tick, so pathIndex may advance here too.
					this.targetAngle = computePathHeading();
					// A pending turn advances at most TURN_RATES[type] degrees per update; the
					// remainder finishes in one last step.
					if (this.turnLeft > TURN_RATES[this.type]) {
						this.angle = (this.angle + TURN_RATES[this.type] * this.turnDir + 360) % 360;
						this.turnLeft -= Trig.abs(TURN_RATES[this.type]);
					} else if (this.turnLeft>0)
					{
						this.angle = (this.angle + this.turnLeft * this.turnDir + 360) % 360;
						this.turnLeft = 0;
					}else if (this.targetAngle != this.angle) 
					{
						// A new turn is chosen only once the previous one has finished, taking the
						// shorter way round. Example: angle 350, target 10 gives max 350 (not the
						// target), delta 340; since 340 > 20, turnLeft is 20 with turnDir +1, and
						// the angle wraps 359 to 0.
						int maxAngle=Math.max(this.targetAngle, this.angle);
						int minAngle=Math.min(this.targetAngle, this.angle);
						int delta=maxAngle-minAngle;
						
						if (maxAngle == this.targetAngle) 
						{
							if (delta <= 360-delta) 
							{
								this.turnLeft=delta;
								this.turnDir=1;
							}
							else
							{
								this.turnLeft=360-delta;
								this.turnDir=-1;
							}
						}else
						{ 
							if (delta <= 360-delta) 
							{
								this.turnLeft=delta;
								this.turnDir=-1;
							}
							else
							{
								this.turnLeft=360-delta;
								this.turnDir=1;
							}
						}
					}
				}
				
				if(this.health>0)
				{
					/*now check for enemy shooting*/
					if(!this.ready)
					{
						// Re-arming only sets ready; firing waits for a later update, 200 time
						// units after the last shot.
						this.ready = (this.health > 0) && (Game.gameTime - this.lastShot >= 200);
					}else
					{
						if ((this.type == 6) || (this.type == 7) || (this.type == 8)) 
						{
							// Types 6 to 8 fire only while their heading is within 15 degrees of
							// the target heading; break leaves the switch without firing.
							int delta = Math.max(this.targetAngle, this.angle) - Math.min(this.targetAngle, this.angle);
						
							if ((delta > 15) && (360-delta > 15))
								break;
						}else if ((this.type == 0) || (this.type == 1) || (this.type == 2)) 
						{
						
							// Types 0 to 2 instead compare their heading with the bearing to the
							// plane.
							int aa=angleTo(this.posX>>10, this.posY>>10, Game.plane.getX(), Game.plane.getY());
		
							int delta = Math.max(aa, this.angle) - Math.min(aa, this.angle);
						
							if ((delta > 15) && (360-delta > 15))
								break;
						}
	
						// 8192 is a squared pixel distance, about 90 pixels.
						if( this.isInRange(8192) )
						{
							this.ready = false;
							Game.spawnFlak(this.posX>>10,this.posY>>10, angleTo(this.posX>>10,this.posY>>10,Game.plane.getX(),Game.plane.getY()), this.type);
							this.lastShot=Game.gameTime;
						}
					}
				}
			break;
			}
			case 3:
			{
				// Type 3 bombs stay where they were dropped.
				if (this.type != 3)
					this.move();
				
				// The amount subtracted grows by 10240 per tick (20480 for type 3), so the timer
				// reaches 0 on update 25 (10240 times 300), or on update 18 for type 3.
				this.timer=Math.max(0,this.timer-this.accel);
				if(this.timer > 0)
				{
					this.accel+=10<<10;
					if(this.type==3)
						this.accel+=10<<10;
					
					break;					
				}
				
				boolean gotIt = false;
				// A single bomb can damage every target and building that falls within its blast.
				for (int i=0;i<150;i++)
				{	
					if ((Game.actors[i] != null) && (Game.actors[i].active))
					{
						if( Game.actors[i].state == 0 && Game.actors[i].health > 0 ) 
						{
							// Both sides are squared to match d. Example: size 20 and radius 15
							// give rr 25, compared with 625.
							int rr= (GameData.targetPixelSize[ Game.actors[i].type]>>1) + GameData.blastRadius[this.type];
							rr*=rr;
							int d = ((this.posX>>10)-(Game.actors[i].posX>>10))*((this.posX>>10)-(Game.actors[i].posX>>10))+((this.posY>>10)-(Game.actors[i].posY>>10))*((this.posY>>10)-(Game.actors[i].posY>>10));
							if( d <= rr )
							{
								if( Game.actors[i].type == 3 || Game.actors[i].type == 4 || Game.actors[i].type == 5 )
								{
									// Rounds the heading to the nearest 30 degrees: angle 44 gives
									// 30, 46 gives 60, 350 gives 0.
									int orientation = ( (Game.actors[i].angle/15+1) % 24 ) / 2 * 30;
									int distance;
								
									// Vertical headings skip tan and use the horizontal offset;
									// for other headings the bomb's distance from the line through
									// the target along that heading is computed, and the products
									// are shifted right by 10 to return to pixels.
									if( orientation != 270 && orientation != 90 )
									{
										distance = (Game.actors[i].posY>>10) - ( (Trig.tan(orientation) * (Game.actors[i].posX>>10)) >> 10 );
										distance = Trig.sin(orientation)*(this.posX>>10) + Trig.cos(orientation) * (distance - (this.posY>>10) );
										distance = Trig.abs(distance>>10);
									}
									else 
										distance = Trig.abs(((this.posX>>10) - (Game.actors[i].posX>>10)));
							
									// A bomb inside the circle but too far from that line does not
									// touch this target.
									if( distance > GameData.blastRadius[this.type] + GameData.bombSpeed[Game.actors[i].type-3] )
										continue;
								}
					
								gotIt=true;
								Game.actors[i].health--;
							
								if(Game.actors[i].health <= 0)
								{
									Game.spawnBlast( (Game.actors[i].posX>>10), (Game.actors[i].posY>>10), (byte)0);
									
									if(Game.actors[i].pickupType != -1)
										Game.spawnPickup( (Game.actors[i].posX>>10), (Game.actors[i].posY>>10), Game.actors[i].pickupType);
								
									Game.missionManager.update( Game.actors[i] );
									Game.kills++;
									Game.score+=Game.missionPrizes[ Game.actors[i].type];
									
									if(Game.actors[i].type == 3||Game.actors[i].type == 4||Game.actors[i].type == 5)
									{
										Game.stats[4]++;
										Game.playSound(5);
									}
									else if(Game.actors[i].type == 0||Game.actors[i].type == 1||Game.actors[i].type == 2) 
									{
										Game.stats[5]++;
										Game.playSound(6);
									}
									else
									{
										Game.stats[6]++;
									}
								}
							}
						}else if ((Game.actors[i].state == 2) && (Game.actors[i].health > 0))
						{
							// The building's box is grown by the blast radius on every side.
							if(this.posX>>10 >= Game.actors[i].lockX-GameData.blastRadius[this.type] &&
							this.posX>>10 <= Game.actors[i].lockX+GameData.blastRadius[this.type]+Game.actors[i].lockW &&
							this.posY>>10 >= Game.actors[i].lockY-GameData.blastRadius[this.type] &&
							this.posY>>10 <= Game.actors[i].lockY+GameData.blastRadius[this.type]+Game.actors[i].lockH)
							{
								gotIt=true;
								Game.actors[i].health--;
								
								// Buildings start with one hit point, so any hit destroys them; a
								// spent building has health 0 and is skipped by later bombs.
								if(Game.actors[i].health <= 0)
								{
									Game.score+=25;
									if(Game.actors[i].scored)
									{
										Game.kills++;
										Game.missionManager.update( Game.actors[i] );
									}
								}
							
								if(Game.actors[i].type == 1||Game.actors[i].type == 2||Game.actors[i].type == 3||
								Game.actors[i].type == 5||Game.actors[i].type == 6||Game.actors[i].type == 7||
								Game.actors[i].type == 12||Game.actors[i].type == 13||Game.actors[i].type == 14||
								Game.actors[i].type == 15||Game.actors[i].type == 25||Game.actors[i].type == 22||
								Game.actors[i].type == 23||Game.actors[i].type == 24)
									Game.spawnTimedEffect((Game.actors[i].posX>>10), (Game.actors[i].posY>>10)-15);
							
								Game.spawnBlast((Game.actors[i].posX>>10), (Game.actors[i].posY>>10), (byte)0);
								Game.stats[7]++;
									
								if(Game.actors[i].type == 14||Game.actors[i].type == 15)
									Game.playSound(4);
								else if(Game.actors[i].type == 7)
									Game.playSound(10);
								else if(Game.actors[i].type == 0)
									Game.playSound(3);
								else if(Game.actors[i].type == 16 || Game.actors[i].type == 17)
									Game.playSound(9);
							}
						}
					}
				}
				
				if(!gotIt)
				{
					Game.misses++;
					
					// Tile coordinates are pixels divided by 16; tile indexes up to 3 in the low
					// 10 bits get blast kind 2.
					int type = Game.tileMap.tileAt(0, 0, 0, (this.posY>>10)/16, (this.posX>>10)/16) & 0x3ff;
					
					if( type <= 3 )
						Game.spawnBlast(this.posX>>10, this.posY>>10, (byte)2 );
					else if( this.type == 1)
						Game.spawnBlast(this.posX>>10, this.posY>>10, (byte)1 );
					else
						Game.spawnBlast(this.posX>>10, this.posY>>10, (byte)0 );
				}else
				{
					Game.hits++;
					if(this.type == 1)
						Game.spawnBlast(this.posX>>10, this.posY>>10, (byte)1 );
					else
						Game.spawnBlast(this.posX>>10, this.posY>>10, (byte)0 );
				}
				
				// Bombs are single-use and deactivate after detonating, hit or miss.
				this.speed=0;
				this.active=false;
				
				break;
			}
			case 1:
			{
				int aax=Game.plane.getX()<<10;
				int aay=Game.plane.getY()<<10;
				
				int d=distSq(this.posX, this.posY, aax, aay);
				
				// 1024 is 32 squared, so the pickup is collected within 32 pixels.
				if(d < 1024)
				{
					Game.stats[3]++;
					Game.playSound(0);
					// Type 0 restores the plane's life; any other type is passed to the plane as
					// its new state.
					if(this.type==0)
						Game.plane.resetLife();
					else
						Game.plane.setState((byte) this.type);
					this.active=false;
				}else if( Game.gameTime - this.stateStart > 10000)
					this.active=false;
				
				break;
			}
			
			case 6:
			{
				if( Game.gameTime > this.stateStart+ GameData.buildingSmokeTime )
					this.active=false;
				
				break;
			}
			
			case 4:
			{
				// Saved before moving so draw can show the segment of the last step.
				lastX = this.posX;
				lastY = this.posY;
				
				this.move();
				
				this.timer+=this.accel;
				if(this.timer >= 3072000)
				{
					// 64 is 8 squared: a hit within 8 pixels during phase 1 takes 20 life.
					if( this.isInRange(64) && Game.phase == 1 )
					{
						Game.plane.setLife( Game.plane.getLife() - 20 );
					}else
					{
						// The first free slot in smokeTimes gets this hit.
						for (int i=0; i<4; i++)
						{
							// When all four slots are in use, nothing is recorded.
							if (Game.smokeTimes[i] == -1)
							{
								Game.smokeTimes[i] = Game.gameTime;
								Game.smokeXs[i]=this.posX>>10;
								Game.smokeYs[i]=this.posY>>10;
								break;
							}
						}
					}
					this.active=false;
					break;
				}else
				{
					// Until it detonates, the flak turns to face the plane's current position each
					// tick.
					this.angle = angleTo(this.posX>>10,this.posY>>10,Game.plane.getX(),Game.plane.getY());
				}
				
				
				
				break;
			}
			
			case 5:
			{
				// The effect ends when Game.fxSprite.advance returns true.
				this.active = !Game.fxSprite.advance(this.type, Game.gameTime - this.stateStart);
				
				break;
			}
		}
	}
	
	public final void draw(Graphics g)
	{
		switch (state)
		{
			case 6:
			{
				Game.smokeBuildingsSprite.drawFrame(g, Game.gameTime, (this.posX>>10) - Viewport.getOffsetX(), (this.posY>>10) - Viewport.getOffsetY(), true);
				break;
			}
			case 1:
			{
				int x = (this.posX>>10) - Viewport.getOffsetX();
				int y = (this.posY>>10) - Viewport.getOffsetY();
			 	long time=Game.gameTime - this.stateStart;
				// After 6666 time units the pickup blinks every 40 units.
				if(this.isVisible() && ( time <= 6666 || ( time/40)%2 == 0) )
					Game.powerUpSprites.drawGroup(g, this.type, x,y,0);
					
				break;
			}
			
			case 0:
			{
				int x= (this.posX>>10) - Viewport.getOffsetX();
				int y= (this.posY>>10) - Viewport.getOffsetY();
				
				// Inactive targets of types 0 to 5 are not drawn.
				if( (!this.active) && 
					( this.type == 0 || this.type == 1 || this.type == 2 || 
					  this.type == 3 || this.type == 4 || this.type == 5 )   )
						break;
				
				if(this.isVisible())
				{
					int flip = 0;
					
					// headingFrames has one frame per 15 degrees; the quarter picks the flip so four
					// frames cover the full circle.
					int angle = GameData.headingFrames[this.angle/15];
					// Example: angle 100 uses headingFrames[6] with flip 2.
					if( this.angle < 90)
						flip=0;
					else if( this.angle >= 90 && this.angle < 180)
						flip= 2;
					else if( this.angle >= 180 && this.angle < 270)
						flip= 3;
					else if( this.angle >= 270 && this.angle < 360)
						flip= 1;
					
					if(this.health <= 0 && (this.type == 6 || this.type == 7 || this.type == 8))
					{
						angle=4;
						flip=0;
					}
					
					if(this.type == 7&&this.health >= 0)
						Game.targetSprites[this.type].drawAnimation(g, 5, Game.gameTime, x, y, 0, true);
					
					// Moving ships of types 3 to 5 first draw an extra frame offset by 4.
					if(this.speed > 0 && (this.type == 3||this.type == 4||this.type == 5))
						Game.targetSprites[this.type].drawAnimation(g,4+angle,Game.gameTime,x,y,flip, true);
						
					Game.targetSprites[this.type].drawAnimation(g,angle,Game.gameTime,x,y,flip, true);
					
					
					if(this.active)
					{
						// While alive and reloading, an overlay frame offset by
						// GameData.shipHeight is drawn.
						if(this.health>0 && !this.ready)
						{
						if(this.type == 3||this.type == 4||this.type == 5)
							Game.targetSprites[this.type].drawAnimation(g,GameData.shipHeight[this.type],Game.gameTime,x,y,flip, true);
						else
							Game.targetSprites[this.type].drawAnimation(g,angle+GameData.shipHeight[this.type],Game.gameTime,x,y,flip, true);
						}
					}
					
					// Shown only for damaged but living targets.
					if( this.health > 0 && this.health < HITS[this.type] )
						Game.fxSprite.drawAnimation(g, 3, Game.gameTime, x, y, 0, true);
					
					if (this.type == 0 || this.type == 1 || this.type == 2)
					{
						// The trail is sampled every trailInterval time units; older samples shift
						// down and slot 2 is dropped.
						if(Game.gameTime > this.trailUntil)
						{
							for(int i=2;i>0;i--)
							{
								this.trailX[i] = this.trailX[i-1];
								this.trailY[i] = this.trailY[i-1];
								this.trailFrame[i] = this.trailFrame[i-1];
							}
							this.trailX[0] = this.posX >> 10;
							this.trailY[0] = this.posY >> 10;
							this.trailFrame[0] = angle;
							this.trailUntil = Game.gameTime + GameData.trailInterval;
						}
						for(int i=0;i<3;i++)
						{
							// Group 8 + frame*3 + age picks the sprite variant for each sample's
							// age.
							if( this.trailFrame[i] != -1 )
							 		Game.targetSprites[this.type].drawGroup(g, 8+this.trailFrame[i]*3+i, this.trailX[i]-Viewport.offsetX, this.trailY[i]-Viewport.offsetY, flip);
						}
					}
				}
				else
				{
					if( this.type == 0 || this.type == 1 || this.type == 2 )
					{
						// Off screen the trail is emptied, so stale samples are not drawn when the
						// target comes back into view.
						if(this.trailX[0] != -1)
						{
							for(int i=0;i<3;i++)
							{
								this.trailX[i] = -1;
								this.trailY[i] = -1;
								this.trailFrame[i] = -1;
							}
						}	
					}
				}
				break;
			}
			
			case 2:
			{
				int x=0, y=0;
				
				x = (this.posX>>10) - Viewport.getOffsetX();
				y = (this.posY>>10) - Viewport.getOffsetY();
				
				if(this.isVisible())
				{
					// Group type*2 is the intact building, type*2+1 the destroyed one.
					if(this.health > 0)
						Game.buildingSprite.drawGroup(g, this.type<<1, x,y,0);
					else
						Game.buildingSprite.drawGroup(g, 1+(this.type<<1), x,y,0);
				}
				break;
			}
			
			case 3:
			{
				int x = (this.posX>>10) - Viewport.getOffsetX();
				int y = (this.posY>>10) - Viewport.getOffsetY();
				
				int flip = 0;
				int angle = GameData.headingFrames[this.angle/15];
				if( this.angle < 90)
					flip=0;
				else if( this.angle >= 90 && this.angle < 180)
					flip= 2;
				else if( this.angle >= 180 && this.angle < 270)
					flip= 3;
				else if( this.angle >= 270 && this.angle < 360)
					flip= 1;
				
				if(this.isVisible())
					Game.bombSprites[this.type].drawAnimation(g,angle,Game.gameTime-this.stateStart,x,y,flip, false);
				
				break;
			}
			
			case 4:
			{
				int x = (this.posX>>10) - Viewport.getOffsetX();
				int y = (this.posY>>10) - Viewport.getOffsetY();
				int x2 = (this.lastX>>10) - Viewport.getOffsetX();
				int y2 = (this.lastY>>10) - Viewport.getOffsetY();
				// Draws a yellow segment from the last position to the current one, then puts the
				// colour back to black.
				if(this.isVisible() && this.lastX != 0 && this.lastY != 0)
				{
					g.setColor(0xffff00);
					g.drawLine(x,y,x2,y2);
					g.setColor(0);
				}
				break;
			}
			
			case 5:
			{
				int x,y;
				
				x = (this.posX>>10)-Viewport.getOffsetX();
				y = (this.posY>>10)-Viewport.getOffsetY();
				
				long time=Game.gameTime - this.stateStart;
				
				if(this.isVisible())
					Game.fxSprite.drawAnimation(g, type, time, x, y, 0, false);
				break;
			}
		}
	}
	
	private void move()
	{
		// Steps one tick along the current angle and clamps to 0..maxX and 0..maxY.
		this.posX=Math.min(Math.max(this.posX+((this.speed*Trig.cos(this.angle))>>10),0),maxX);
		this.posY=Math.min(Math.max(this.posY-((this.speed*Trig.sin(this.angle))>>10),0),maxY);
	}
	
	private static int angleTo( int x1, int y1, int x2, int y2)
	{
		// Scaling both points by 1024 leaves the direction unchanged, so computePathHeading can
		// pass fixed-point values.
		return ((360 - (Trig.absLong(Trig.atan2(y2 - y1,x2 - x1))>>10)) % 360);
	}
	
	private static int distSq(int x1, int y1, int x2, int y2)
	{
		// Takes fixed-point input, shifts before squaring and returns squared pixels: dx 3072
		// gives 3, so 9.
		int d = (x2-x1)>>10;
		int e = (y2-y1)>>10;
		
		return (d*d) + (e*e);
	}
	
	private int computePathHeading()
	{
		// Returns 0 when Game.verifyHeader1() is true.
		if (Game.verifyHeader1()) 
		{
			return 0;
		}
		
		// Types 6 to 8 always aim at the plane and ignore any path.
		if ((this.type == 6) || (this.type == 7) || (this.type == 8)) {
			return angleTo(this.posX>>10, this.posY>>10, Game.plane.getX(), Game.plane.getY());
		}
			
		if (this.pathMode == 0) 
		{
			return 0;
		}
		
		int angle = angleTo(this.posX, this.posY, pathCoord(this.pathIndex, (byte)0), pathCoord(this.pathIndex, (byte)1));
		
		// Within 128 pixels (16384 is 128 squared) the next point is chosen; the returned angle
		// still points at the old one.
		if (distSq(this.posX, this.posY, pathCoord(this.pathIndex, (byte)0), pathCoord(this.pathIndex, (byte)1)) < 16384)
		{
			if (this.pathMode == 1) {
				// For a four-point path, index 3 stays at 3 in mode 1 and wraps to 0 in mode 2.
				this.pathIndex = Math.min(this.pathIndex + 1, (this.path.length >> 1) - 1);
			} else if (this.pathMode == 2) {
				this.pathIndex = (this.pathIndex + 1) % (this.path.length >> 1);
			}
		}
		return angle;
	}
	
	private boolean isVisible()
	{
		int x= (this.posX>>10) - Viewport.getOffsetX();
		int y= (this.posY>>10) - Viewport.getOffsetY();
		
		// A 128 by 128 box centred on the actor is tested against the view rectangle.
		return Trig.collides( x-64, y-64, 128, 128, 0, 0, Viewport.viewWidth, Viewport.getViewHeight());
	}
	
	public final void setOrder(int pickupType, int orderBits, boolean flag)
	{
		this.pickupType = pickupType;
		this.orderBits=orderBits;
		
		scored=false;
		
		int index = this.orderBits & 0x3;
		
		// Index 0 means speed 0 and no path.
		this.speed = SPEEDS[index];
		if (index == 0)
			this.setPath(null, (byte)0);
	}
	
	public final int getTarget()
	{
		if (Game.verifyHeader1())
			return 0;
		
		int index = this.orderBits & 0x3;
		if (index == 0)
		{
			return -1;
		}
		// The mask keeps six bits: orderBits 41 gives (41 >> 2) & 63 = 10.
		return (this.orderBits >> 2) & ~0xffffffc0;
	}
	
	private boolean isInRange(int l)
	{
		// l is a squared pixel distance.
		int d=distSq(Game.plane.getX()<<10, Game.plane.getY()<<10, this.posX, this.posY);
		
		if( d <= l )
			return true;
		else
			return false;
	}
	
	/**
	 * Pixel hit box for buildings, set when state 2 is entered.
	 */
	private int lockX;
	private int lockY;
	private int lockW;
	private int lockH;
	
	private long lastShot=0;
	
	private boolean ready=true;
	
	public static final byte[] ORDER_INDEX =  {  0,  1,  2,  3,  4,  5,  6,  7,  8 };
	public static final byte[] ORDER_REMAP =  {  7,  8,  9,  1,  2,  3,  4,  5,  6 };
	
	/* speeds selected by the low two bits of the order */
	private static final int[] SPEEDS = {
		0, 512, 1024, 2048
	};
	
	/**
	 * Reads Game.tileMap, so the map must be loaded before any Actor is built.
	 */
	public Actor()
	{
		// The last fixed-point position inside the map.
		maxX=(Game.tileMap.widthPixels() << 10)-1;
		maxY=(Game.tileMap.heightPixels() << 10)-1;
		path = null;
		pathIndex = 0;
		active = true;
		
		lastShot = 0;
		ready = true;
		scored = false;
		
		for(int i=0;i<3;i++)
		{
			trailX[i] = -1;
			trailY[i] = -1;
			trailFrame[i] = -1;
		}
		
	}
}
