package games.my.mrgs.coppa;

import games.my.mrgs.MRGSError;

/**
 * Factory for COPPA errors; the codes 0, 1, 3 and 5 are set here, and code 4 is used for network
 * failures in CoppaIml.
 */
public final class MRGSCOPPAException {

    /** Unknown error */
    public static MRGSError unknownError(){
        return new MRGSError(0, "Unknown error");
    }

    /** activity reference is invalid */
    public static MRGSError activityNotFound(){
        return new MRGSError(1, "Activity is null");
    }

    /** appId or appSecret is not set */
    public static MRGSError appIdNotSet(){
        return new MRGSError(3, "AppId or AppSecret is not set");
    }

    /** User closed the dialog */
    public static MRGSError userClosed(){
        return new MRGSError(5, "User closed the COPPA dialog");
    }
}
