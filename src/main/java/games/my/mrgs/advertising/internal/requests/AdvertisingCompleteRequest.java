package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Locale;

/**
 * Builds the requests that report a campaign was shown. Time fields go out as seconds with three
 * decimals.
 */
public class AdvertisingCompleteRequest extends MRGSRequest {

    private AdvertisingCompleteRequest() {
        mGet.put("action", "iuas_show_campaign");
    }

    public static MRGSMap createRequest(String campaignId, String subId, final boolean showEnd, final String payload, String userAgent) {

        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        // A showEnd of true posts skipped=1 and false posts 0, whatever the parameter name
        // suggests.
        request.mPost.put("skipped", showEnd ? 1:0);
        long currentTime = System.currentTimeMillis();
        // In createRequest the queue date is always the moment of the call. createVideoRequest
        // sets none unless queueAddingDate is called.
        String queueAddingDate = convertAndroidToIosTime(currentTime);
        request.mPost.put("queue_adding_date", queueAddingDate);

        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }
        if(MRGSStringUtils.isNotEmpty(subId)) {
            request.mPost.put("sub_id", subId);
        }
        if(!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put("userAgent", userAgent);
        }
        request.mSendingParams.put("SEND_NOW", true);

        return request.build();
    }

    /**
     * Создаёт запрос о показе видео-рекламы.
     * @param campaignId id показанной рекламы
     * @param showEnd    значение post-параметра skipped: {@code true} - 1, {@code false} - 0.
     * @param payload    информация о вознаграждении в формате
     *                   {@code {"value":10,"currency_code":2,"code":"coins"}}
     * @return полученный запрос.
     */
    public static AdvertisingCompleteRequest createVideoRequest(String campaignId, final boolean showEnd, final String payload) {

        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("skipped", showEnd ? 1:0);

        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }

        request.mSendingParams.put("SEND_NOW", true);

        // Unlike createRequest, this returns the unbuilt request so the chained setters below can
        // add fields before it is built.
        return request;
    }

    /**
     * Просматривал показ до
     * @param time время в миллисекундах.
     * @return полученный запрос.
     */
    public AdvertisingCompleteRequest setWatchedTill(long time) {
        String stringTime = convertAndroidToIosTime(time);
        this.mPost.put("watched_till", stringTime);
        return this;
    }

    /**
     * Признак отправки запроса по таймеру
     * @param sentByTimer значение для post-параметра sent_by_timer
     * @return полученный запрос.
     */
    public AdvertisingCompleteRequest sentByTimer(boolean sentByTimer) {
        // This is posted as the string "1" or "0", whereas "skipped" is posted as an integer.
        String stringValue = sentByTimer ? "1" : "0";
        this.mPost.put("sent_by_timer", stringValue);
        return this;
    }

    /**
     * When completed ad was added to queue
     * @param time время в миллисекундах.
     * @return полученный запрос.
     */
    public AdvertisingCompleteRequest queueAddingDate(long time) {
        String stringTime = convertAndroidToIosTime(time);
        this.mPost.put("queue_adding_date", stringTime);
        return this;
    }

    /**
     * Время начала просмотра
     * @param time время в миллисекундах.
     * @return полученный запрос.
     */
    public AdvertisingCompleteRequest startWatchTime(long time) {
        String stringTime = convertAndroidToIosTime(time);
        this.mPost.put("start_watch_time", stringTime);
        return this;
    }

    /**
     * Сколько раз пользователь останавливался
     * @param number значение для post-параметра number_of_pauses
     * @return полученный запрос.
     */
    public AdvertisingCompleteRequest numberOfPauses(int number) {
        this.mPost.put("number_of_pauses", number);
        return this;
    }

    public AdvertisingCompleteRequest withUserAgent(String userAgent) {

        if(!MRGSStringUtils.isEmpty(userAgent)) {
            this.mPost.put("userAgent", userAgent);
        }
        return this;
    }

    /**
     * @param currentTime время в миллисекундах.
     * @return время в секундах с тремя знаками после точки.
     */
    private static String convertAndroidToIosTime(long currentTime) {
        double timeInterval = 0.;
        // Zero or negative times become "0.000". For example, 1500 ms gives "1.500" and 1234567 ms
        // gives "1234.567".
        if (currentTime > 0) {
            timeInterval = currentTime*0.001;//convert to seconds
        }
        // Locale.US keeps the decimal separator a dot on devices whose locale uses a comma.
        return String.format(Locale.US, "%.3f", timeInterval);
    }
}
