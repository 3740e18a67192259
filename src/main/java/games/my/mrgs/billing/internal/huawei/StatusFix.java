package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Parcelable copy of a Huawei Status, so the resolution can go through an Intent extra and saved
 * state.
 */
public final class StatusFix extends Result implements Parcelable {


    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(
                Parcel in) {
            return new StatusFix(in);
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };

    private int statusCode;

    private String statusMessage;

    private Intent intent;

    private PendingIntent pendingIntent;

    public StatusFix(Status status) {
        this.statusCode = status.getStatusCode();
        this.statusMessage = status.getStatusMessage();
        // The plain intent is read by reflection from the field named "intent", because only the
        // PendingIntent is read through a getter.
        this.intent = (Intent) MRGSReflection.getField(status, "intent");
        this.pendingIntent = status.getResolution();
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the two must change together.
     */
    protected StatusFix(Parcel in) {
        statusCode = in.readInt();
        statusMessage = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }


    /**
     * Check whether the resolution is available.
     *
     * @return true if the resolution is available; false if the resolution is not available.
     */
    public boolean hasResolution() {
        return pendingIntent != null || intent != null;
    }

    /**
     * Performing intent for processing exceptional conditions, obtained through the intent or {@link
     * PendingIntent#getIntentSender}.
     *
     * @param activity    used to start intent from activity.
     * @param requestCode used to set request code and receive result.
     * @throws IntentSender.SendIntentException
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Does nothing when there is no resolution, so the caller gets no activity result either.
        if (hasResolution()) {
            // The PendingIntent takes priority over the plain intent when both are set.
            if (pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
        out.writeString(statusMessage);
        out.writeParcelable(intent, flags);
        out.writeParcelable(pendingIntent, flags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
