/*
 * A Random whose nextInt(limit) takes the absolute raw value modulo limit, giving 0 to limit-1;
 * the constructor fills 256 entries below 1024.
 */
import java.util.Random;

public final class BoundedRandom extends Random {

    public int[] table;

    public BoundedRandom() {
        table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = nextInt(1024);
        }
    }

    public final int nextInt(int limit) {
        int rnd = Math.abs(nextInt());
        int multiple = rnd / limit * limit;
        int remainder = rnd - multiple;
        return remainder;
    }
}
