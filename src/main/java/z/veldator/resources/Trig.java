package z.veldator.resources;

/**
 * Whole-degree trigonometry in 22.10 fixed point: angles count counter-clockwise from +x with
 * screen y pointing down, and every value is scaled by 1024.
 */
public final class Trig {
    private static final int ONE = 1024;

    public static int cos(int deg) {
        return (int) Math.floor(Math.cos(Math.toRadians(deg % 360)) * ONE + 0.5);
    }

    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * ONE + 0.5);
    }

    /**
     * Never asked at 90 or 270, where the tangent is undefined.
     */
    public static int tan(int deg) {
        return (int) Math.floor(Math.tan(Math.toRadians(deg % 360)) * ONE + 0.5);
    }

    /**
     * The direction of (x, y) in degrees times 1024, from 0 up to 360; with screen y pointing
     * down, (0, -1) gives 270. CLDC has no atan, so the first octant is found by halving on tan.
     */
    public static long atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0L;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        boolean steep = ay > ax;
        double ratio = steep ? ax / ay : ay / ax;
        double low = 0.0;
        double high = 45.0;
        for (int i = 0; i < 24; i++) {
            double mid = (low + high) / 2;
            if (Math.tan(Math.toRadians(mid)) < ratio) {
                low = mid;
            }
            else {
                high = mid;
            }
        }
        double deg = steep ? 90.0 - low : low;
        if (x < 0) {
            deg = 180.0 - deg;
        }
        if (y < 0) {
            deg = 360.0 - deg;
        }
        return ((long) Math.floor(deg * ONE + 0.5)) % (360L * ONE);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int absLong(long value) {
        return (int) (value < 0 ? -value : value);
    }

    /**
     * True when the two rectangles overlap.
     */
    public static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
