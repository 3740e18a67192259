package games.my.mrgs.analytics;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Публичный API для взаимодействия с AppsFlyer.
 */
public abstract class MRGSAppsFlyer {

    protected static final String TAG = "MRGSAppsFlyer";
    /**
     * This is shared by every instance. Once forceCustomerUserId clears it, init and
     * setCustomerUserId stop forwarding MRGS user ids or the OpenUDID.
     */
    protected static boolean isMRGSUserIdEnabled = true;

    /**
     * @return Возвращает идентификатор AppsFlyer.
     */
    public abstract String getAppsFlyerId();

    /**
     * Устанавливает идентификатор пользователя внутри приложения.
     * @param customerUserId Идентификатор пользователя внутри приложения.
     */
    public static void forceCustomerUserId(final String customerUserId) {
        // The flag is cleared before the id is set. Calling this before init keeps init from later
        // overwriting the forced id.
        isMRGSUserIdEnabled = false;
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        Log.v(TAG, "forceCustomerUserId: " + customerUserId);
    }

    /**
     * @return Возвращает идентификатор пользователя внутри приложения.
     */
    public abstract String getCustomerUserId();

    /**
     * Устанавливает слушателя данных конверсии и атрибуции.
     * @param conversionListener Callback для событий установки и запуска.
     */
    public abstract void setConversionListener(final MRGSAppsFlyerConversionListener conversionListener);

    /**
     * Отправляет событие в аналитику AppsFlyer.
     * @param eventName  Имя события.
     * @param eventData  Дополнительные данные для события.
     */
    public abstract void sendEvent(final String eventName, final Map eventData);

    /**
     * Дополнительные данные отправляются в формате JSON.
     * @param eventName  Имя события.
     * @param jsonData   Дополнительные данные для события в формате JSON.
     */
    public abstract void sendEvent(final String eventName, final String jsonData);

    /**
     * Слушатель, который получает информацию от SDK AppsFlyer.
     */
    public interface MRGSAppsFlyerConversionListener {

        /**
         * Callback при получении данных конверсии.
         * @param conversionData Данные в формате JSON.
         */
        void onConversionDataSuccess(final String conversionData);

        /**
         * Callback при ошибке получения данных конверсии.
         * @param errorMessage Текст ошибки.
         */
        void onConversionDataFail(final String errorMessage);

        /**
         * Callback при получении данных атрибуции открытия приложения.
         * @param attributionData Данные в формате JSON.
         */
        void onAppOpenAttribution(final String attributionData);

        /**
         * Callback если есть ошибка при получении данных атрибуции.
         * @param errorMessage Текст ошибки.
         */
        void onAttributionFailure(final String errorMessage);
    }


}
