package random.provider;

import java.util.Random;

/**
 * Holds one java.util.Random per thread, created on the thread's first use.
 */
final class RandomStorage extends ThreadLocal<Random> {

    @Override
    protected Random initialValue() {
        return new Random();
    }
}
