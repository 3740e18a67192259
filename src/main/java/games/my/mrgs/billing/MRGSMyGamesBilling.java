/*
 * Holds the lazily created, process-wide MyGames billing singleton. getInstance uses
 * double-checked locking on the volatile field, so threads racing on first use still get a single
 * MyGamesBilling.
 */
package games.my.mrgs.billing;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

    static final String TAG = "MRGSMyGamesBilling";

    private static volatile MRGSMyGamesBilling instance;

    public static MRGSMyGamesBilling getInstance() {
        MRGSMyGamesBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MyGamesBilling();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Use MyGames's Billing SDK as main Billing API.
     */
    public abstract void useAsMainBilling();
}
