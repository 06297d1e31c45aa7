/*
 * Holds the game's lookup tables as public static arrays. It has name lists for targets and bombs,
 * and numeric tables of matching length, such as nine-entry shipHeight and targetPixelSize beside
 * the nine targetNames, and four-entry blastRadius beside the four bombNames.
 */
package veldator.ibomber;

public final class GameData
{

    public static final String targetNames[] = {
        "aircraft_small", "aircraft_medium", "aircraft_big", "ship_small", "ship_medium", "ship_big", "gun_small", "gun_medium", "gun_big"
    };
    public static final String bombNames[] = {
        "bomb1", "megabomb", "triplebomb", "fastbomb"
    };
    public static final int headingFrames[] = {
        3, 2, 2, 1, 1, 0, 0, 1, 1, 2, 
        2, 3, 3, 2, 2, 1, 1, 0, 0, 1, 
        1, 2, 2, 3
    };
    public static final int shipHeight[] = {
        4, 4, 4, 8, 8, 8, 5, 6, 5
    };
    public static final int planeHeadingFrames[] = {
        7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 
        2, 1, 1, 2, 2, 3, 3, 4, 4, 5, 
        5, 6, 6, 7, 7, 6, 6, 5, 5, 4, 
        4, 3, 3, 2, 2, 1, 1, 2, 2, 3, 
        3, 4, 4, 5, 5, 6, 6, 7
    };
    public static final int scoreTextPos[] = {
        30, -15
    };
    public static final int ammoTextPos[] = {
        -74, -31
    };
    public static final int radarCenter[] = {
        -26, -25
    };
    public static final int targetPixelSize[] = {
        20, 32, 64, 36, 72, 132, 16, 24, 40
    };
    public static final int bombSpeed[] = {
        16, 10, 8
    };
    public static final int blastRadius[] = {
        12, 24, 8, 12
    };
    /**
     * Unlike the arrays above, these two timings are not final, so any code can reassign them
     * while the game runs.
     */
    public static long trailInterval = 50L;
    public static long buildingSmokeTime = 35000L;

}
