/*
 * Records why a message was dropped, as a reason, together with a maximum age in milliseconds, in
 * an immutable value made through its Builder. The builder starts from 0 and REASON_UNKNOWN, so
 * unset fields keep those values. DropReason maps each reason to a fixed integer code through
 * CodeProvider.
 */
package app.events;


public final class DropInfo {
    private static final DropInfo DEFAULT = DropInfo.builder().build();

    private final long maxAgeMillis;
    private final DropReason reason;

    DropInfo(long maxAgeMillis, DropReason reason) {
        this.maxAgeMillis = maxAgeMillis;
        this.reason = reason;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getMaxAgeMillis() {
        return maxAgeMillis;
    }

    public DropReason getReason() {
        return reason;
    }

    /**
     * Each reason carries an explicit integer code, 0 to 6, that getCode returns independently of
     * declaration order.
     */
    public enum DropReason implements CodeProvider {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6),

        ;

        private final int code;

        DropReason(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }

    public static final class Builder {
        private long maxAgeMillis = 0;
        private DropReason reason = DropReason.REASON_UNKNOWN;


        /**
         * Package-private, so outside code can obtain builders only through DropInfo.builder().
         */
        Builder() {}

        public DropInfo build() {
            return new DropInfo(maxAgeMillis, reason);
        }

        public Builder setMaxAgeMillis(long maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
            return this;
        }

        public Builder setReason(DropReason reason) {
            this.reason = reason;
            return this;
        }


    }
}
