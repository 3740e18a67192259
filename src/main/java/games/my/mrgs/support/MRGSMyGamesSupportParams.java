/*
 * Holds the settings for a support screen: an auth code, texts and themes for the permission
 * rationale and settings dialogs, texts for the write-permission dialogs, error dialog texts, a
 * category, free text, an extra parameter, a fullscreen flag and a localization language. Callers
 * fill it through setters after the no-arg constructor, and consumers read it back through
 * getters. Because it is Parcelable it can travel inside a Bundle or Intent, and writeToParcel and
 * the private Parcel constructor must keep exactly the same field order for that round trip to
 * work.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

public class MRGSMyGamesSupportParams implements Parcelable {
    /**
     * These defaults are applied only through the field initializers, so they hold for instances
     * built with the public constructor; an instance rebuilt from a Parcel takes whatever was
     * written, which may be null if a setter cleared the value.
     */
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    /**
     * The Parcelable contract requires this static CREATOR; createFromParcel hands the Parcel to
     * the private constructor, and newArray returns an array whose slots are all null.
     */
    public static final Creator<MRGSMyGamesSupportParams> CREATOR = new Creator<MRGSMyGamesSupportParams>() {
        @Override
        public MRGSMyGamesSupportParams createFromParcel(Parcel in) {
            return new MRGSMyGamesSupportParams(in);
        }

        @Override
        public MRGSMyGamesSupportParams[] newArray(int size) {
            return new MRGSMyGamesSupportParams[size];
        }
    };

    private String code;

    /**
     * Theme ids default to 0 when never set, and the Parcel stores them as ints after the whole
     * string block rather than in declaration order.
     */
    private int requestRationalDialogTheme;

    private int requestSettingsDialogTheme;

    private String requestSettingsDialogText;
    private String requestSettingsDialogHeader;

    private String requestRationalDialogText;
    private String requestRationalDialogHeader;

    private String requestSettingsPositiveButton;
    private String requestSettingsNegativeButton;

    private String requestSettingsToastMessage;

    private String writePermissionRationaleTitle;
    private String writePermissionRationaleMessage;
    private String writePermissionRationaleOkButton;
    private String writePermissionRationaleCancelButton;

    private String writePermissionSettingsTitle;
    private String writePermissionSettingsMessage;
    private String writePermissionSettingsSettingsButton;
    private String writePermissionSettingsCancelButton;

    /**
     * Only these three fields start non-null; all other Strings start null unless a setter or the
     * Parcel provides them.
     */
    private String errorMessage = ERROR_MESSAGE_DEFAULT;
    private String errorTitle = ERROR_TITLE_DEFAULT;
    private String errorButton = ERROR_BUTTON_DEFAULT;

    private String requestRationalActivityClassName;
    private String requestSettingClassName;
    private String category;
    private String text;
    private String extraParam;
    /**
     * Defaults to false and travels through the Parcel as a single byte, because this code writes
     * booleans as bytes.
     */
    private boolean fullscreen;
    private String localizationLanguage;

    /**
     * Leaves every field at its Java default (null, 0, false) except the three error strings, so
     * each value the screen needs must be set explicitly.
     */
    public MRGSMyGamesSupportParams() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores no field names, so the reader depends only on position: 18 strings, then
        // the two theme ints, the three error strings, category, text, extraParam, the fullscreen
        // byte and finally the language. A new field has to go into the same slot here and in the
        // Parcel constructor, or every later field reads the wrong value.
        dest.writeString(this.code);
        dest.writeString(this.requestRationalDialogText);
        dest.writeString(this.requestRationalDialogHeader);
        dest.writeString(this.requestSettingsDialogText);
        dest.writeString(this.requestSettingsDialogHeader);
        dest.writeString(this.requestSettingsPositiveButton);
        dest.writeString(this.requestSettingsNegativeButton);
        dest.writeString(this.requestSettingsToastMessage);
        dest.writeString(this.requestRationalActivityClassName);
        dest.writeString(this.requestSettingClassName);
        dest.writeString(this.writePermissionRationaleTitle);
        dest.writeString(this.writePermissionRationaleMessage);
        dest.writeString(this.writePermissionRationaleOkButton);
        dest.writeString(this.writePermissionRationaleCancelButton);
        dest.writeString(this.writePermissionSettingsTitle);
        dest.writeString(this.writePermissionSettingsMessage);
        dest.writeString(this.writePermissionSettingsSettingsButton);
        dest.writeString(this.writePermissionSettingsCancelButton);
        dest.writeInt(this.requestRationalDialogTheme);
        dest.writeInt(this.requestSettingsDialogTheme);
        dest.writeString(this.errorMessage);
        dest.writeString(this.errorTitle);
        dest.writeString(this.errorButton);
        dest.writeString(this.category);
        dest.writeString(this.text);
        dest.writeString(this.extraParam);
        // Encodes true as 1 and false as 0; the reader treats only 1 as true.
        dest.writeByte((byte) (this.fullscreen ? 1 : 0));
        dest.writeString(this.localizationLanguage);
    }

    /**
     * Mirrors writeToParcel read for read; the order of these calls is the only link between what
     * was written and what each field receives.
     */
    private MRGSMyGamesSupportParams(Parcel in) {
        this.code = in.readString();
        this.requestRationalDialogText = in.readString();
        this.requestRationalDialogHeader = in.readString();
        this.requestSettingsDialogText = in.readString();
        this.requestSettingsDialogHeader = in.readString();
        this.requestSettingsPositiveButton = in.readString();
        this.requestSettingsNegativeButton = in.readString();
        this.requestSettingsToastMessage = in.readString();
        this.requestRationalActivityClassName = in.readString();
        this.requestSettingClassName = in.readString();
        this.writePermissionRationaleTitle = in.readString();
        this.writePermissionRationaleMessage = in.readString();
        this.writePermissionRationaleOkButton = in.readString();
        this.writePermissionRationaleCancelButton = in.readString();
        this.writePermissionSettingsTitle = in.readString();
        this.writePermissionSettingsMessage = in.readString();
        this.writePermissionSettingsSettingsButton = in.readString();
        this.writePermissionSettingsCancelButton = in.readString();
        this.requestRationalDialogTheme = in.readInt();
        this.requestSettingsDialogTheme = in.readInt();
        // These reads replace the initializer defaults even with null, so a null written on one
        // side stays null here and the defaults are not restored.
        this.errorMessage = in.readString();
        this.errorTitle = in.readString();
        this.errorButton = in.readString();
        this.category = in.readString();
        this.text = in.readString();
        this.extraParam = in.readString();
        // Any byte other than 1, such as 0 or a misaligned value, yields false.
        this.fullscreen = in.readByte() == 1;
        this.localizationLanguage = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRequestRationalDialogText(String requestRationalDialogText) {
        this.requestRationalDialogText = requestRationalDialogText;
    }

    public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
        this.requestRationalDialogHeader = requestRationalDialogHeader;
    }

    public void setRequestSettingsDialogText(String requestSettingsDialogText) {
        this.requestSettingsDialogText = requestSettingsDialogText;
    }

    public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
        this.requestSettingsDialogHeader = requestSettingsDialogHeader;
    }

    public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
        this.requestSettingsPositiveButton = requestSettingsPositiveButton;
    }

    public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
        this.requestSettingsNegativeButton = requestSettingsNegativeButton;
    }

    public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
        this.requestSettingsToastMessage = requestSettingsToastMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorButton(String errorButton) {
        this.errorButton = errorButton;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setRequestRationalActivityClassName(String requestRationalActivityClassName) {
        this.requestRationalActivityClassName = requestRationalActivityClassName;
    }

    public void setRequestSettingClassName(String requestSettingClassName) {
        this.requestSettingClassName = requestSettingClassName;
    }

    public void setRequestRationalDialogTheme(int requestRationalDialogTheme) {
        this.requestRationalDialogTheme = requestRationalDialogTheme;
    }

    public void setRequestSettingsDialogTheme(int requestSettingsDialogTheme) {
        this.requestSettingsDialogTheme = requestSettingsDialogTheme;
    }

    public String getRequestRationalDialogText() {
        return requestRationalDialogText;
    }

    public String getRequestRationalDialogHeader() {
        return requestRationalDialogHeader;
    }

    public String getRequestSettingsDialogText() {
        return requestSettingsDialogText;
    }

    public String getRequestSettingsDialogHeader() {
        return requestSettingsDialogHeader;
    }

    public String getRequestSettingsPositiveButton() {
        return requestSettingsPositiveButton;
    }

    public String getRequestSettingsNegativeButton() {
        return requestSettingsNegativeButton;
    }

    public String getRequestSettingsToastMessage() {
        return requestSettingsToastMessage;
    }

    public String getRequestRationalActivityClassName() {
        return requestRationalActivityClassName;
    }

    public String getRequestSettingClassName() {
        return requestSettingClassName;
    }

    public int getRequestRationalDialogTheme() {
        return requestRationalDialogTheme;
    }

    public int getRequestSettingsDialogTheme() {
        return requestSettingsDialogTheme;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorButton() {
        return errorButton;
    }

    public String getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public String getWritePermissionRationaleTitle() {
        return writePermissionRationaleTitle;
    }

    public String getWritePermissionRationaleMessage() {
        return writePermissionRationaleMessage;
    }

    public String getWritePermissionRationaleOkButton() {
        return writePermissionRationaleOkButton;
    }

    public String getWritePermissionRationaleCancelButton() {
        return writePermissionRationaleCancelButton;
    }

    public String getWritePermissionSettingsTitle() {
        return writePermissionSettingsTitle;
    }

    public String getWritePermissionSettingsMessage() {
        return writePermissionSettingsMessage;
    }

    public String getWritePermissionSettingsSettingsButton() {
        return writePermissionSettingsSettingsButton;
    }

    public String getWritePermissionSettingsCancelButton() {
        return writePermissionSettingsCancelButton;
    }

    /**
     * Sets all four rationale-dialog texts in one call; each argument overwrites its field
     * unchecked, so passing null clears that text.
     */
    public void setWritePermissionRationaleDialogParams(String title, String message, String okButton, String cancelButton) {
        this.writePermissionRationaleTitle = title;
        this.writePermissionRationaleMessage = message;
        this.writePermissionRationaleOkButton = okButton;
        this.writePermissionRationaleCancelButton = cancelButton;
    }

    /**
     * Same pattern as the rationale variant, but with a settings button in place of an OK button.
     */
    public void setWritePermissionSettingsDialogParams(String title, String message, String settingsButton, String cancelButton) {
        this.writePermissionSettingsTitle = title;
        this.writePermissionSettingsMessage = message;
        this.writePermissionSettingsSettingsButton = settingsButton;
        this.writePermissionSettingsCancelButton = cancelButton;
    }

    public String getLocalizationLanguage() {
        return localizationLanguage;
    }

    /**
     * Stored as given without any check on format; the value travels as the last entry in the
     * Parcel.
     */
    public void setLocalizationLanguage(String localizationLanguage) {
        this.localizationLanguage = localizationLanguage;
    }
}
