/*
 * Reads the support params from its start intent, applies fullscreen if asked and makes sure one
 * support fragment sits in its container. It then attaches a new presenter to that fragment with
 * the repository, the device and a credential source. On every call, the credential source looks
 * up the sign-in module's provider by class name through reflection, so the activity works with or
 * without that module. Back presses go to the fragment first.
 */
package games.my.mrgs.support.internal.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.R;
import games.my.mrgs.support.internal.api.MyGamesSupportRepository;
import games.my.mrgs.support.internal.ui.support.v2.SupportFragmentV2;
import games.my.mrgs.support.internal.ui.support.v2.SupportPresenterV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hosts the support web page. The presenter is built on every create, so a recreated screen signs
 * in again.
 */
public class MyGamesSupportActivity extends Activity {
    private static final String EXTRA_PARAMS = "games.my.mrgs.support.params";
    private static final String CREDENTIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";

    private SupportFragmentV2 fragment;

    public static void show(Activity activity, MRGSMyGamesSupportParams params) {
        activity.startActivity(new Intent(activity, MyGamesSupportActivity.class).putExtra(EXTRA_PARAMS, params));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSMyGamesSupportParams params = getIntent().getParcelableExtra(EXTRA_PARAMS);
        // Defaults apply when the activity is started without params, e.g. not through show.
        if (params == null) {
            params = new MRGSMyGamesSupportParams();
        }
        if (params.isFullscreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.mrgs_activity_support);

        fragment = (SupportFragmentV2) getFragmentManager().findFragmentByTag(SupportFragmentV2.TAG);
        // After recreation the FragmentManager restores the fragment under its tag, so a new one
        // is added only on the first create and two fragments never stack.
        if (fragment == null) {
            fragment = SupportFragmentV2.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.mrgs_support_container, fragment, SupportFragmentV2.TAG)
                    .commit();
        }
        SupportPresenterV2.newInstance(fragment, new MyGamesSupportRepository(), params,
                MRGSDevice.getInstance(), new Provider<List<MRGSMap>>() {
                    @Override
                    public List<MRGSMap> get() {
                        return socialCredentials();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The fragment gets first refusal; the activity closes only when the fragment declines or
        // is missing.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The sign-in module's credentials when it is in the build, otherwise none.
     */
    @SuppressWarnings("unchecked")
    private static List<MRGSMap> socialCredentials() {
        List<MRGSMap> result = new ArrayList<>();
        try {
            // Without the class the list stays empty and nothing is logged.
            if (MRGSReflection.isClassExists(CREDENTIALS_PROVIDER)) {
                Provider<List<Map<Object, Object>>> provider = (Provider<List<Map<Object, Object>>>)
                        MRGSReflection.createDeclaredInstance(CREDENTIALS_PROVIDER).getOriginalInstance();
                List<Map<Object, Object>> credentials = provider != null ? provider.get() : null;
                if (credentials != null) {
                    for (Map<Object, Object> credential : credentials) {
                        MRGSMap map = new MRGSMap();
                        // Each entry is copied into a new MRGSMap, so the provider's own maps are
                        // not kept.
                        map.putAll(credential);
                        result.add(map);
                    }
                }
            }
        } catch (Throwable e) {
            // Any reflection or cast failure is logged, and the entries copied so far are still
            // returned.
            MRGSLog.error("MyGamesSupportActivity cannot read credentials", e);
        }
        return result;
    }
}
