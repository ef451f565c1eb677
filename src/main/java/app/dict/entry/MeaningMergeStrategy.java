/*
 * Ways of combining two meaning providers into one. Apart from VOCAB_ONLY, a non-null pair yields
 * a new provider that re-reads both sides on each getMeaning call, so later changes in either are
 * seen. A null provider on either side just returns the other.
 */
package app.dict.entry;

public enum MeaningMergeStrategy {
    VOCAB_ONLY {
        public MeaningProvider merge(MeaningProvider meaningProviderA, MeaningProvider meaningProviderB) {
            // Provider B is ignored entirely, even when A is null.
            return meaningProviderA;
        }
    },
    PREFER_VOCAB {
        private Meaning pickMeaning(MeaningProvider meaningProviderA, MeaningProvider meaningProviderB) {
            Meaning meaningA = meaningProviderA.getMeaning();
            Meaning meaningB = meaningProviderB.getMeaning();

            if (meaningA == null) {
                return meaningB;
            }
            if (meaningB == null) {
                return meaningA;
            }

            String sourceA = meaningA.getSource();
            // A meaning without a source gives way to B; with equal sources B also wins, and with
            // differing sources A is kept.
            if (sourceA == null) {
                return meaningB;
            }
            if (sourceA.equals(meaningB.getSource())) {
                // same source: the second meaning wins
                return meaningB;
            } else {
                return meaningA;
            }
        }

        @Override
        public MeaningProvider merge(MeaningProvider meaningProviderA, MeaningProvider meaningProviderB) {
            if (meaningProviderB == null) {
                return meaningProviderA;
            }
            if (meaningProviderA == null) {
                return meaningProviderB;
            }
            return () -> pickMeaning(meaningProviderA, meaningProviderB);
        }
    },
    PREFER_DICT {
        private Meaning pickMeaning(MeaningProvider meaningProviderA, MeaningProvider meaningProviderB) {
            Meaning meaningA = meaningProviderA.getMeaning();
            if (meaningA != null) {
                return meaningA;
            }
            Meaning meaningB = meaningProviderB.getMeaning();
            if (meaningB != null) {
                return meaningB;
            }
            return null;
        }

        @Override
        public MeaningProvider merge(MeaningProvider meaningProviderA, MeaningProvider meaningProviderB) {
            if (meaningProviderB == null) {
                return meaningProviderA;
            }
            if (meaningProviderA == null) {
                return meaningProviderB;
            }
            // The arguments are swapped, so B's meaning is read first and wins whenever it is
            // non-null; A's is used only as a fallback.
            return () -> pickMeaning(meaningProviderB, meaningProviderA);
        }
    };

    public abstract MeaningProvider merge(MeaningProvider meaningProviderA, MeaningProvider meaningProviderB);
}
