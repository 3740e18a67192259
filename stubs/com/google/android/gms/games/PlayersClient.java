// Stand-in for Play Games v1's PlayersClient (not served): the current player is the signed-in
// account's.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        TaskCompletionSource<Player> source = new TaskCompletionSource<>();
        // The player id here is the account id, unlike Play Games, which has its own player ids.
        source.setResult(new Player(account.getId(), account.getDisplayName()));
        return source.getTask();
    }
}
