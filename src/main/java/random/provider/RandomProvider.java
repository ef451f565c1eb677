package random.provider;

import java.util.Random;

/**
 * Draws every number from the java.util.Random that current() gives.
 */
public abstract class RandomProvider extends RandomFacade {

    public abstract Random current();

    @Override
    public int nextInt() {
        return current().nextInt();
    }

    @Override
    public int nextIntBounded(int bound) {
        return current().nextInt(bound);
    }
}
