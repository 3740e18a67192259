/*
 * Common contract for the id sources: getId and hasId report the current id, while getInfo takes a
 * Context, returns an Info with a nullable id, and may throw, including NoClassDefFoundError.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public interface IdClient {
    interface Info {
        @Nullable String getId();
    }

    @NonNull
    List<String> INVALID_IDS = Arrays.asList(
            "00000000-0000-0000-0000-000000000000",
            "0000-0000"
    );

    @Nullable
    String getId();

    boolean hasId();

    @NonNull
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;
}
