/*
 * Abstract int source with one shared implementation, created by RandomDefaults in the static
 * initializer. INSTANCE is a serializable delegate that forwards both methods to getShared(), so
 * its users draw from that shared generator.
 */
package random.provider;

import java.io.Serializable;

import exception.RandomDefaults;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RandomFacade {
    public static final SerialDelegate INSTANCE = new SerialDelegate(null);

    private static final RandomFacade SHARED;

    public abstract int nextInt();

    public abstract int nextIntBounded(int i);

    public static final RandomFacade getShared() {
        return SHARED;
    }

    static {
        // Runs once at class load, before any call to getShared can happen.
        SHARED = RandomDefaults.Companion.create();
    }

    public static final class SerialDelegate extends RandomFacade implements Serializable {
        /**
         * The marker argument is ignored; it only chains to the private constructor.
         */
        public SerialDelegate(DefaultConstructorMarker marker) {
            this();
        }

        private SerialDelegate() {
        }

        @Override
        public int nextInt() {
            return RandomFacade.getShared().nextInt();
        }

        @Override
        public int nextIntBounded(int i) {
            return RandomFacade.getShared().nextIntBounded(i);
        }
    }
}
