/*
 * Holds one immutable snapshot of session settings: whether sessions are enabled, the sampling
 * rate, the restart timeout, a cache duration and the time the cache was last updated. Every field
 * is a nullable box, and null marks a value that was never set. Values are stored exactly as
 * passed, with no range checks or unit conversion. equals and hashCode cover all five fields, so
 * two snapshots holding the same values compare equal and hash alike.
 */
package app.firebase.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {

    private final Integer cacheDuration;
    private final Long cacheUpdatedTime;
    private final Double samplingRate;
    private final Boolean sessionEnabled;
    private final Integer sessionRestartTimeout;

    public SessionConfigs(Boolean sessionEnabled, Double samplingRate, Integer sessionRestartTimeoutInSecond, Integer cacheDurationInSecond, Long cacheUpdatedTimeInSecond) {
        this.sessionEnabled = sessionEnabled;
        this.samplingRate = samplingRate;
        this.sessionRestartTimeout = sessionRestartTimeoutInSecond;
        this.cacheDuration = cacheDurationInSecond;
        this.cacheUpdatedTime = cacheUpdatedTimeInSecond;
    }

    public final Integer getCacheDuration() {
        return this.cacheDuration;
    }

    public final Long getCacheUpdatedTime() {
        return this.cacheUpdatedTime;
    }

    public final Boolean getSessionEnabled() {
        return this.sessionEnabled;
    }

    public final Integer getSessionRestartTimeout() {
        return this.sessionRestartTimeout;
    }

    public final Double getSamplingRate() {
        return this.samplingRate;
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs sessionConfigs = (SessionConfigs) that;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so an unset
        // field only matches another unset field.
        if (!Intrinsics.areEqual(this.sessionEnabled, sessionConfigs.sessionEnabled)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.samplingRate, sessionConfigs.samplingRate)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionRestartTimeout, sessionConfigs.sessionRestartTimeout)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cacheDuration, sessionConfigs.cacheDuration)) {
            return false;
        }
        return Intrinsics.areEqual(this.cacheUpdatedTime, sessionConfigs.cacheUpdatedTime);
    }

    /**
     * Each field is folded in as running hash times 31 plus its own hash, with null counting as 0;
     * with only sessionEnabled set to true (hash 1231) the steps give 38161, 1182991, 36672721 and
     * finally 1136854351.
     */
    public int hashCode() {
        Boolean bool = this.sessionEnabled;
        int hashCode = (bool == null ? 0 : bool.hashCode()) * 31;
        Double d = this.samplingRate;
        int hashCode2 = (hashCode + (d == null ? 0 : d.hashCode())) * 31;
        Integer num = this.sessionRestartTimeout;
        int hashCode3 = (hashCode2 + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.cacheDuration;
        int hashCode4 = (hashCode3 + (num2 == null ? 0 : num2.hashCode())) * 31;
        Long l = this.cacheUpdatedTime;
        return hashCode4 + (l != null ? l.hashCode() : 0);
    }

    public String toString() {
        // The sampling rate is printed under the label sessionSamplingRate rather than the field
        // name.
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.samplingRate + ", sessionRestartTimeout=" + this.sessionRestartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ')';
    }
}
