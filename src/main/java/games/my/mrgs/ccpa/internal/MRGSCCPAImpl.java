/*
 * Keeps external SDK data sharing in line with the user's stored CCPA preference and learns
 * whether the user is in California. The constructor applies the stored preference through
 * PrivacyMediator, then fetches the country if the user is not already marked as under CCPA. A
 * later country result sets the CCPA flag in MRGSCCPAState, and preference changes re-apply the
 * mediator settings.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.util.Log;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.utils.optional.Consumer;

public class MRGSCCPAImpl extends MRGSCCPA
{
    private final MRGSCCPAState state;
    private final PrivacyMediator mediator;

    public MRGSCCPAImpl(Activity activity)
    {
        this.state = new MRGSCCPAState(activity);
        this.mediator = new PrivacyMediator(activity);
        updateMediator();
        fetchCountyIfNeeded();
    }

    private void updateMediator()
    {
        // Preference 1 blocks sharing and remembers that SDKs were disabled. Any other value
        // re-allows sharing only if they had been disabled, so allowShareData is not called on
        // every start.
        if (getCCPAUserPreference() == 1)
        {
            Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        }
        else if (state.hasDisabledExternalSDKs())
        {
            Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    @Override
    public boolean isUnderCCPA()
    {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference()
    {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(int ccpaStatus)
    {
        state.setCCPAPreference(ccpaStatus);
        updateMediator();
    }

    public void fetchCountyIfNeeded()
    {
        if (!isUnderCCPA())
        {
            // The result arrives in a callback, so isUnderCCPA may still be false right after
            // construction.
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override public void accept(Country country)
                {
                    MRGSCCPAImpl.this.onCountryChanged(country);
                }
            });
        }
        else
        {
            // Once the flag is true it is never fetched again, so a user who leaves California
            // stays marked until reset clears the state.
            Log.v("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    public void onCountryChanged(Country country)
    {
        // A null country is ignored and the stored flag is kept.
        if (country != null)
        {
            Log.v("MRGSGDPR", String.format(
                    "Received country and region info for CCPA - country: %s, region: %s",
                    country.country,
                    country.region
            ));
            state.setUnderCCPA(isCalifornia(country));
        }
    }

    private boolean isCalifornia(Country country)
    {
        // The match ignores case, so "us"/"ca" also count; any other country or region sets the
        // flag back to false.
        return "US".equalsIgnoreCase(country.country) && "CA".equalsIgnoreCase(country.region);
    }

    public void reset()
    {
        // Clearing resets the preference to 0 and the CCPA flag to false. Keeping the disabled
        // flag lets updateMediator see preference 0 with SDKs disabled and call allowShareData,
        // re-enabling sharing that had been blocked.
        boolean wasDisabled = state.hasDisabledExternalSDKs();
        state.clear();
        state.setDisabledExternalSDKs(wasDisabled);
        updateMediator();
    }
}
