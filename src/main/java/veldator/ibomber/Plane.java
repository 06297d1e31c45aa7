package veldator.ibomber;

import javax.microedition.lcdui.Graphics;
import z.veldator.resources.Trig;

/**
 * The plane controlled by the player.
 */
public final class Plane {

    /**
     * Current X-coordinate, scaled by 1024.
     */
    private int x;

    /**
     * Current Y-coordinate, scaled by 1024.
     */
    private int y;

    /**
     * The plane's maximum X-coordinate, scaled by 1024.
     */
    private int maxX;

    /**
     * The plane's maximum Y-coordinate, scaled by 1024.
     */
    private int maxY;

    /**
     * The current plane's absolute rotational position, in degrees.
     */
    private int heading;

    /**
     * The heading the plane is turning towards, in degrees.
     */
    private int targetHeading;

    /**
     * The direction the plane is currently turning (+1 = clockwise, -1 =
     * counterclockwise).
     */
    private int turnDir;

    /**
     * The degrees remaining in the current turn.
     */
    private int turnRemaining;

    /**
     * The speed at which the plane is currently executing a turn (if any), in
     * degrees per frame.
     */
    private int turnSpeed;

    /**
     * Index into {@link #speeds} of the selected speed.
     */
    private int bombType;

    /**
     * The plane's current speed, scaled by 1024.
     */
    private int speed;

    /**
     * The speed the plane is accelerating or decelerating towards, scaled by
     * 1024.
     */
    private int targetSpeed;

    /**
     * Whether there has been enough time since the plane's last shot.
     */
    private boolean canFire;

    /**
     * The time when the plane last fired (useful for keeping some separation
     * between shots).
     */
    private long lastShotTime;

    /**
     * The active weapon (0 = the default weapon).
     */
    private byte weaponState;

    /**
     * The shots left with the active special weapon.
     */
    private int ammo;

    /**
     * The plane's current health.
     */
    private int life;

    /**
     * The health that {@link #life} gradually moves towards.
     */
    private int targetLife;

    private static int[] speeds = { 2048, 4096, 6144 };
    private static int[] ammoPerWeapon = { 0, 10, 3, 10 };

    /**
     * Instantiates a new plane.
     */
    public Plane() {
        reset();
    }

    /**
     * Sets the Plane's position and heading.
     */
    public final void setPosition(int x, int y, int heading) {
        this.x = x << 10;
        this.y = y << 10;
        targetHeading = heading;
        this.heading = heading;
    }

    /**
     * Returns the Plane's X-coordinate in whole units.
     * 
     * @return The Plane's X-coordinate in whole units.
     */
    public final int getX() {
        return x >> 10;
    }

    /**
     * Returns the Plane's Y-coordinate in whole units.
     * 
     * @return The Plane's Y-coordinate in whole units.
     */
    public final int getY() {
        return y >> 10;
    }

    /**
     * Gets the speed.
     * 
     * @return the speed
     */
    public final int getSpeed() {
        return speed;
    }

    /**
     * Resets the Plane's state for the beginning of each level.
     */
    public final void reset() {
        setPosition(0, 0, 0);
        // The maximum is one less than width << 10 so getX() never reaches the map width.
        maxX = (Game.tileMap.widthPixels() << 10) - 1;
        maxY = (Game.tileMap.heightPixels() << 10) - 1;

        lastShotTime = 0; // initialize shot-tracking fields

        weaponState = 0;
        ammo = 0;

        bombType = 1;
        targetSpeed = speeds[bombType];
        speed = targetSpeed;

        canFire = true;

        targetLife = 3000;
        life = targetLife;

        // reset turn-tracking fields
        turnDir = 0; // (no turn)
        turnRemaining = 0; // no degrees remaining

        turnSpeed = 0;

    }

    /**
     * Controls the Plane's position and rotation based on the Game's input.
     */
    public final void update() {
        // handle input from the player

        if (Game.heldKeys[3] == 1) {
            // Adding 360 before the modulo keeps the result non-negative when heading is below 5,
            // e.g. heading 2 gives target 357.
            targetHeading = (heading + 360 - 5) % 360; // rotate counterclockwise
            updateTurn();
        } else if (Game.heldKeys[2] == 1) {
            targetHeading = (heading + 360 + 5) % 360; // rotate clockwise
            updateTurn();
        }

        if (Game.heldKeys[0] == 1) {
            // manage bombType
            setBombType(Math.min(speeds.length - 1, bombType + 1));

            // The key state is cleared so one press changes speed by only one step.
            Game.heldKeys[0] = 0;
        } else if (Game.heldKeys[1] == 1) {
            // manage bombType
            setBombType(Math.max(0, bombType - 1));

            Game.heldKeys[1] = 0;
        }

        if (Game.heldKeys[4] == 1 && canFire) {

            Game.stats[1]++;
            Game.playSound(2);

            Game.spawnBomb(this.x >> 10, this.y >> 10, this.heading, this.weaponState);
            if (weaponState == 2) {
                // two extra shots at 45 degrees to each side
                Game.spawnBomb(this.x >> 10, this.y >> 10, (heading + 45) % 360, this.weaponState);
                Game.spawnBomb(this.x >> 10, this.y >> 10, (heading + 360 - 45) % 360, this.weaponState);

            }
            // Special weapons use up one ammo per trigger press, even the spread shot with three
            // bullets, and fall back to the default weapon when ammo reaches zero.
            if (weaponState != 0) {
                ammo--;
                if (ammo <= 0) {
                    setState((byte) 0);
                }
            }

            lastShotTime = Game.gameTime; // update the last shot time
        }

        // update position

        x = Math.min(Math.max(x + ((speed * Trig.cos(heading)) >> 10), 0), maxX);
        y = Math.min(Math.max(y - ((speed * Trig.sin(heading)) >> 10), 0), maxY);

        // Speed approaches the target in steps of 128; every speed in speeds is a multiple of 128,
        // so it lands exactly on the target instead of oscillating.
        if (speed > targetSpeed) {
            speed -= 128;
        } else if (speed < targetSpeed) {
            speed += 128;
        }

        // update rotation
        if (turnRemaining > turnSpeed) {
            // plane is in the middle of executing a turn
            heading = (heading + turnDir * turnSpeed + 360) % 360;
            turnRemaining -= turnSpeed;

            turnSpeed = Math.min(turnSpeed + 1, 5); // accelerate the
                                                    // rotation until it reaches
                                                    // the maximum speed
        } else if (turnRemaining > 0) {
            // finish the rotation
            heading = (heading + turnDir * turnRemaining + 360) % 360;
            turnRemaining = 0;

            turnSpeed = Math.min(turnSpeed + 1, 5); // accelerate the
                                                    // rotation until it reaches
                                                    // the maximum speed
        } else {
            // no turn is currently being executed
            heading = (heading + turnDir * turnSpeed + 360) % 360;
            turnSpeed = Math.max(turnSpeed - 1, 0); // decelerate the rotation
                                                    // until it reaches 0
        }

        // A new shot is allowed only 500 time units after the previous one.
        canFire = (Game.gameTime - lastShotTime) >= 500; // update the canFire flag

        if (life > targetLife) {
            // the target life was lowered below the current life
            // gradually decrement the life until it matches the target
            life = Math.max(targetLife, life - 5);
        } else if (life < targetLife) {
            // the target life was raised above the current life
            // gradually increment the life until it matches the target
            life = Math.min(targetLife, life + 5);
        }

    }

    public final void setState(byte state) {
        weaponState = state;
        if (weaponState != 0) {
            // Ammo is loaded from ammoPerWeapon by weapon index, so state must be 0..3; state 0
            // leaves ammo unchanged.
            ammo = ammoPerWeapon[weaponState];
        }
    }

    /**
     * Resets the Plane's life to maximum;
     */
    public final void resetLife() {
        targetLife = 3000;
        life = 3000;
    }

    /**
     * Sets the Plane's target life.
     * 
     * @param value
     *            the new target health
     */
    public final void setLife(int value) {
        Object monitor = null;
        if (Game.verifyHeader2()) {
            return;
        }

        // The target life is clamped to 0..3000; update() then moves life toward it by 5 per
        // frame.
        targetLife = Math.max(0, Math.min(3000, value));
    }

    /**
     * Gets the life.
     * 
     * @return the life
     */
    public final int getLife() {
        return life;
    }

    /**
     * Sets up a turn from the current heading to the target heading, taking
     * the shorter direction.
     */
    private final void updateTurn() {
        // The gap between the two headings is compared with its complement to pick the shorter way
        // round; an exact 180-degree gap turns the direction that moves toward the larger value
        // when the target is larger.
        int maxRot = Math.max(targetHeading, heading);
        int minRot = Math.min(targetHeading, heading);

        int turnRequest = maxRot - minRot;

        if (maxRot == targetHeading) {

            if (turnRequest <= (360 - turnRequest)) {
                turnRemaining = turnRequest;
                turnDir = 1;
            } else {
                turnRemaining = (360 - turnRequest);
                turnDir = -1;
            }
        } else {
            if (turnRequest <= (360 - turnRequest)) {
                turnRemaining = turnRequest;
                turnDir = -1;
            } else {
                turnRemaining = (360 - turnRequest);
                turnDir = 1;
            }
        }

    }

    /**
     * Changes are ignored while the game is blocked, as with setLife.
     */
    private void setBombType(int bombType) {
        Object monitor = null;
        if (Game.verifyHeader2()) {
            return;
        }

        this.bombType = bombType;
        targetSpeed = speeds[this.bombType];

    }

    /**
     * Formats the number with leading zeros to the given number of digits.
     * 
     * @param number
     *            the number to be converted
     * @param digits
     *            the number of digits the String should contain
     * @return the zero-padded String of the number
     */
    public static String formatNumber(int number, int digits) {
        // create the divisor for the given number of digits
        int numDigits = 1;
        // The divisor is 10^(digits-1), e.g. digits 3 gives 100.
        for (int i = 1; i < digits; i++) {
            numDigits *= 10;
        }

        // append each digit to the formatted number String
        String text = "";
        // Each pass emits one leading digit, e.g. number 42 with 3 digits gives "0","4" then "2";
        // a number wider than digits puts all extra digits into the first quotient.
        while (numDigits > 1) {
            text += (number / numDigits);
            number %= numDigits;
            numDigits /= 10;
        }

        text += number;

        return text;
    }

    /**
     * Renders the Plane.
     * 
     * @param g
     *            the Graphics with which to draw
     */
    public final void render(Graphics g) {
        final int x = (this.x >> 10) - Viewport.getOffsetX();
        final int y = (this.y >> 10) - Viewport.getOffsetY();
        // Heading 0..359 times 10/75 maps to indices 0..47, one table entry per 7.5 degrees;
        // heading must stay below 360 or the index runs past 47.
        final int anim = GameData.planeHeadingFrames[(heading * 10) / 75];

        int offset = 0;

        // While life is dropping toward a lower target, frames from index 8 on are drawn as the
        // hit look.
        if (targetLife < life) {
            offset = 8;
        }

        // draw the body frame with each of the four transforms
        Game.crosshairSprite.drawGroup(g, offset, x, y, 0);

        Game.crosshairSprite.drawGroup(g, offset, x, y, 2);

        Game.crosshairSprite.drawGroup(g, offset, x, y, 1);

        Game.crosshairSprite.drawGroup(g, offset, x, y, 3);

        // draw the heading-dependent frame ahead of the body
        final int offX = (Game.crosshairSprite.getGroupHeight(offset) * Trig.cos(heading)) >> 10;
        final int offY = (Game.crosshairSprite.getGroupHeight(offset) * -Trig.sin(heading)) >> 10;

        int propTrans = 0;

        // The heading quadrant picks the transform for the heading-dependent frame.
        if (heading < 90) {
            propTrans = 0;
        } else if (heading >= 90 && heading < 180) {
            propTrans = 2;
        } else if (heading >= 180 && heading < 270) {
            propTrans = 3;
        } else if (heading >= 270 && heading < 360) {
            propTrans = 1;
        }

        Game.crosshairSprite.drawGroup(g, offset + anim, x + offX, y + offY, propTrans);

        // draw the HUD
        Game.hudSprite.drawGroup(g, 0, 0, 320, 0);
        Game.hudSprite.drawGroup(g, 1, 240, 320, 0);

        // draw the speed indicator
        Game.hudSprite.drawGroup(g, 3 + bombType, 0, 320, 0);

        // draw the active enemies on the radar, blinking over time
        final int blink = (int) (Game.gameTime / 320);
        g.setColor(0xFF0000);

        for (int i = 0; i < 150; i++) {
            if (Game.actors[i] != null && Game.actors[i].active) {
                int minimapX = (Game.actors[i].getX() - (this.x >> 10)) / 16;
                int minimapY = (Game.actors[i].getY() - (this.y >> 10)) / 16;
                int markerSize = 2 + (2 * (blink % 2));

                // keep markers outside the radar radius of 21 on its edge
                int distSq = minimapX * minimapX + minimapY * minimapY;
                // Radar markers are scaled 1/16 of the map offset; markers beyond radius 21 are
                // pulled back onto the edge by scaling both axes by 21/dist, e.g. offset (60,80)
                // has dist 100 and becomes (12,16).
                if (distSq > 21 * 21) {
                    // integer square root, one bit at a time
                    long remainder = distSq;
                    long root = 0;
                    long bit = 0x8000;
                    long shift = 15;
                    // Bitwise integer square root: each pass tries to set one result bit from
                    // 0x8000 down, subtracting ((2*root + bit) << shift) when it fits, so root
                    // ends as floor(sqrt(distSq)), e.g. 125 gives 11.
                    do {
                        long trial = ((root << 1) + bit) << (int) shift;
                        shift--;
                        if (remainder >= trial) {
                            root += bit;
                            remainder -= trial;
                        }
                    } while ((bit >>= 1) > 0);

                    int dist = (int) root;
                    // dist is at least 22 here because distSq exceeds 441, so the division cannot
                    // be by zero.
                    minimapX = (minimapX * 21) / dist;
                    minimapY = (minimapY * 21) / dist;
                }

                g.fillRect(240 + GameData.radarCenter[0] + minimapX - (markerSize / 2),
                        320 + GameData.radarCenter[1] + minimapY - (markerSize / 2), markerSize, markerSize);
            }
        }

        String ammoText = "\u221e";

        final int ammoX = 240 + GameData.ammoTextPos[0];
        final int ammoY = 320 + GameData.ammoTextPos[1];

        // draw the weapon marker
        Game.hudSprite.drawGroup(g, 6 + weaponState, 240, 320, 0);

        if (weaponState != 0) {
            // The default weapon shows the infinity sign instead of an ammo count.
            ammoText = Plane.formatNumber(ammo, 2);
        }

        Game.fonts[Game.defaultFontIndex].drawString(g, ammoText, ammoX, ammoY, Graphics.TOP | Graphics.LEFT);

        String scoreText = Plane.formatNumber(Game.score * 1000, 7);

        final int scoreX = GameData.scoreTextPos[0];
        final int scoreY = 320 + GameData.scoreTextPos[1];

        Game.fonts[Game.defaultFontIndex].drawString(g, scoreText, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);

        // draw the plane's life bar
        final int lifePercent = (life * 100) / 3000;
        System.out.println("Life Percentage ==========================> " + lifePercent);
        System.out.println("Old Life==================================> " + life);
        System.out.println("MAX_LIFE===============================> 3000");

        g.setClip(31, 0, ((Game.hudSprite.getGroupWidth(2) * lifePercent) / 100), 320);

        Game.hudSprite.drawGroup(g, 2, 0, 320, 0);

        g.setClip(0, 0, 240, 320);

        if (Game.hudImage != null) {
            g.drawImage(Game.hudImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

}
