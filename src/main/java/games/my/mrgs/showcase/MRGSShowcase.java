/*
 * The public entry point to the showcase. getInstance builds one MRGSShowcaseImpl from the
 * application context, using double-checked locking on a volatile field. Callers register
 * listeners, check canShowContent before showContent, and can drop the loaded data or the cache.
 */
package games.my.mrgs.showcase;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * Showcase of other games: a full-screen carousel of campaign banners loaded from the backend.
 */
public abstract class MRGSShowcase {

    protected static final String TAG = "MRGSShowcase";

    private static volatile MRGSShowcase instance;

    /**
     * Lazily creates the single implementation on the application context.
     */
    public static MRGSShowcase getInstance() {
        MRGSShowcase result = instance;
        if (result == null) {
            synchronized (MRGSShowcase.class) {
                result = instance;
                if (result == null) {
                    // The context is read only once, on the first call. The instance keeps
                    // whatever getAppContext returned then, even null.
                    instance = result = new MRGSShowcaseImpl(MRGService.getAppContext());
                }
            }
        }
        return result;
    }

    public abstract boolean canShowContent();

    public abstract void showContent();

    public abstract void setNewContentListener(OnNewContentListener listener);

    public abstract void setShowListener(OnShowListener listener);

    public abstract void clearLoadedData();

    public abstract void clearCache();

    public interface OnNewContentListener {
        /**
         * @param count number of games not seen in the last shown showcase.
         */
        void onNewContent(int count);
    }

    public interface OnShowListener {
        void onShowFinished();
    }
}
