/*
 * Maps the choice to Chartboost's behavioural consent, YES_BEHAVIORAL when sharing is allowed and
 * NO_BEHAVIORAL when not, passed with the application context.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

class ChartboostPrivacy extends BasePrivacy {
    ChartboostPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.chartboost.sdk.Chartboost");
    }

    @Override
    void setSale(boolean allowed) {
        Chartboost.setPIDataUseConsent(context, allowed ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
    }
}
