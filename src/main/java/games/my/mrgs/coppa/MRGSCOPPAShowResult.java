/*
 * An outcome holds a single Reason; toString prints the enum name, for example
 * MRGSCOPPAShowResult{EMAIL_PENDING}, not the description text.
 */
package games.my.mrgs.coppa;

/**
 * Why the COPPA flow ended, or why it was not shown.
 */
public abstract class MRGSCOPPAShowResult {

    public abstract Reason getReason();

    /**
     * Travels as ordinal(): add new values only at the end.
     */
    public enum Reason {
        UNKNOWN("Unknown"),
        USER_OVERAGED("The user is of age"),
        NO_AGREEMENT_UPDATES("The parent's e-mail was confirmed and the agreement has no updates"),
        AGREEMENT_ACCEPTED("The agreement was accepted before"),
        OUTSIDE_SCOPE_COPPA("The user is outside the COPPA scope"),
        EMAIL_CONFIRMED("The parent confirmed the e-mail"),
        EMAIL_PENDING("The parent has not confirmed the e-mail yet");

        /**
         * Human-readable text for the reason, fixed per constant and not used by toString.
         */
        public final String description;

        Reason(String description) {
            this.description = description;
        }
    }

    @Override
    public String toString() {
        return "MRGSCOPPAShowResult{" + getReason() + "}";
    }
}
