/*
 * An id source that never has an id: getId and the shared Info both return null, hasId is false,
 * and getInfo never throws, so callers get an empty result rather than an error.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class NoneIdClient implements IdClient {

    @NonNull
    private final Info NONE = new Info() {
        @Nullable
        @Override
        public String getId() {
            return null;
        }
    };

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }
}
