package JalriTor;

/**
 * A trick mode goal. type 1 = eliminate hits of the kind in hit, 2 = combo, 3 = score,
 * 4 = cards placed; value is the amount to reach.
 */
public class Level {
    int type;
    int value;
    int hit;

    public Level(int type, int value) {
        this.type = type;
        this.value = value;
    }
    /**
     * Goals made with the two-argument constructor keep hit at 0.
     */
    public Level(int type, int value, int hit) {
        this(type, value);
        this.hit = hit;
    }
}
