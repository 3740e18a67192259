/*
 * Listens for purchase update broadcasts and hands each one to the OnPurchasesUpdatedListener as
 * an OperationResult plus a purchase list, both parsed by BillingHelper. connect registers the
 * receiver once, guarded by a synchronized flag.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;

final class BillingManager {

    private final Context context;
    private final BillingBroadcastReceiver receiver;
    private final OnPurchasesUpdatedListener listener;

    private boolean isRegistered;

    BillingManager(Context context, OnPurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new BillingBroadcastReceiver();
    }

    final synchronized void connect() {
        // The flag turns repeat calls into no-ops, so the same receiver is never registered twice.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the receiver is registered as not exported, so
                // broadcasts from other apps are not delivered to it.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            isRegistered = true;
        }
    }

    private final class BillingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            OperationResult operationResult = BillingHelper.retrieveResult(intent);
            // purchases is null when the extras or the purchase data are missing, and the listener
            // receives that null together with the result.
            List<Purchase> purchases = BillingHelper.retrievePurchases(intent.getExtras());
            listener.onPurchasesUpdated(operationResult, purchases);
        }
    }
}
