/*
 * Shows one cached advertising campaign full screen, either a static image or a video that may be
 * followed by an end image, and reports the result. Callers go through start, which sets a static
 * flag and passes the campaign JSON, payload and mode in the intent. onCreate refuses to run
 * without that flag, parses the campaign and builds the views. Video playback arms timers that
 * reveal the close button after the skip delay and send the show event partway through, and
 * completion swaps in the image when one exists. Every exit runs through closeActivity, which
 * reports the show event for video, may open the link, restores volume, broadcasts a local
 * callback and finishes.
 */
package games.my.mrgs.advertising.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MRGSAdvertisingActivity extends Activity {
    static {
        // Turns on AppCompat's vector-from-resources support once, when the class loads, before
        // any instance inflates its button icons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so it is shared by all instances: start sets it and the next onCreate clears it, so
     * an instance created any other way, such as by system recreation, finishes at once.
     */
    private static boolean cleanStart;

    private VideoView videoView;

    private ImageView imageView;
    /**
     * True when the campaign has no cached image; video ads then build no end image.
     */
    private boolean onlyVideo;
    /**
     * Taken from the intent's "video" extra; it picks the layout and decides whether the show
     * event goes out when the image is shown or when the ad closes.
     */
    private boolean videoAd;

    /**
     * Playback position saved in onPause and restored in onResume; 0 means play from the start,
     * because onResume only seeks when it is nonzero.
     */
    private int stopPosition;
    private AudioManager _am;
    /**
     * Music-stream volume captured before muting and written back by unMuteAudio.
     */
    private int _volume;
    private MediaPlayer _mediaPlayer;

    private ImageButton muteButton;
    private boolean _muted;
    /**
     * Wall-clock millis before which taps on the video are swallowed; for example, a 3-second
     * click delay starting at time T gives T + 3000.
     */
    private long _disableClicksUntil;

    private String _payload;

    private String _url;
    /**
     * Seconds before the close button appears during a video; zero or less starts no timer, so the
     * button stays hidden until playback completes.
     */
    private int _skipSeconds;
    private CountDownTimer _timer;
    private CountDownTimer _sendCampaignShowEventTimer;
    private ImageButton closeButton;

    /**
     * Natural media sizes are kept so onConfigurationChanged can fit the views again.
     */
    private Rect videoSize;
    private Rect imageSize;

    private MRGSAdvertisingCampaign campaign;

    /**
     * Guards sendShowCampaignEvent so the show request and history entry are recorded at most once
     * per activity.
     */
    private boolean showEventAlreadySent;

    /**
     * For video it starts true and is cleared when playback completes or the user taps the video;
     * it feeds both the close callback and the show event.
     */
    private boolean skipped;

    /**
     * Opens the ad screen for a loaded campaign; only a start through here passes the clean-start
     * check.
     */
    static void start(Context context, String campaign, String payload, boolean video, boolean fullscreen) {
        // Must be set before startActivity so that the new instance's onCreate sees it.
        cleanStart = true;
        Intent intent = new Intent(context, MRGSAdvertisingActivity.class)
                .putExtra("campaign", campaign)
                .putExtra("payload", payload)
                .putExtra("video", video)
                .putExtra("fullscreen", fullscreen);
        // A context that is not an Activity cannot start an activity without NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView; the window is made full
        // screen whatever the "fullscreen" extra says.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Pins the current orientation so the layout computed below keeps matching the screen; on
        // API 26 this does nothing.
        lockScreenOrientation();

        if (!cleanStart) {
            finish();
            return;
        }
        // Cleared at once so any later recreation of this screen fails the check above.
        cleanStart = false;

        Intent intent = getIntent();

        String cmpStr = intent.getStringExtra("campaign");
        if (cmpStr == null) {
            MRGSLog.vp("MRGSAdvertisingActivity can not extract campaign");
            this.finish();
            return;
        }

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(cmpStr));

        _payload = intent.getStringExtra("payload");

        _url = campaign.getLink();

        _skipSeconds = campaign.getSkipSeconds();

        int disableClicksSeconds = campaign.getClickInSeconds();
        // The seconds are multiplied as an int before widening to long.
        _disableClicksUntil = System.currentTimeMillis() + (disableClicksSeconds * 1000);

        showEventAlreadySent = false;

        // Also hides the system bars when the caller asked for it; KitKat and later add IMMERSIVE,
        // and below Jelly Bean only the window flag applies.
        if (intent.getBooleanExtra("fullscreen", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            int uiOptions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION :
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOptions);

        }

        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, MRGSAdvertisingUtils.getCacheDir(this));
        onlyVideo = (imagePath == null);

        videoAd = intent.getBooleanExtra("video", false);
        if (videoAd) {
            // A video counts as skipped until it completes or is tapped.
            skipped = true;
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, MRGSAdvertisingUtils.getCacheDir(this));
            MRGSLog.vp("MRGSAdvertising show video campaign id: " + campaign.getId() + " content at path: " + imagePath + " video path: " + videoPath);

            // The layout must be set before the init methods look up their views by id.
            setContentView(R.layout.video_activity);

            initAudio();
            initVideoView(videoPath);

            // The end image is decoded now but hidden until onCompletion reveals it.
            if (!onlyVideo) {
                initImageView(imagePath);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
        } else {
            MRGSLog.vp("MRGSAdvertising show static campaign id: " + campaign.getId() + " content at path: " + imagePath);
            setContentView(R.layout.image_activity);
            initImageView(imagePath);
        }

        closeButton = (ImageButton) findViewById(R.id.close_button);
        VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setImageDrawable(compat);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(false);
            }
        });

        // For video the button is laid out now but hidden until the skip timer or completion shows
        // it; for an image it is visible at once.
        if (videoAd) {
            positionCloseButtonInView(videoView, closeButton);
            closeButton.setVisibility(View.GONE);
        } else {
            positionCloseButtonInView(imageView, closeButton);
        }
    }


    /**
     * Loads the video file and wires its tap, completion, prepare and mute handlers, starts the
     * skip timer and sizes the view; if no frame can be read, the ad closes at once as a
     * non-click.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initVideoView(String filePath) {
        videoView = (VideoView) findViewById(R.id.video);

        muteButton = (ImageButton) findViewById(R.id.mute_button);
        VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(compat);

        videoView.setVideoPath(filePath);
        stopPosition = 0;

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is consumed; a tap before _disableClicksUntil is swallowed, and
                // a later one counts as a click and clears skipped, so the callback reports a
                // click.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() >= _disableClicksUntil) {
                        skipped = false;
                        closeActivity(true);
                    }
                    return true;
                }
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                skipped = false;
                // When an end image exists, the video and mute button give way to it and the close
                // button moves to the image's corner.
                if (imageView != null) {
                    videoView.setVisibility(View.GONE);
                    muteButton.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    positionCloseButtonInView(imageView, closeButton);
                } else {
                    positionCloseButtonInView(videoView, closeButton);
                }
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                _mediaPlayer = mediaPlayer;
                // The show-event delay depends on the duration, which is known only once the
                // player is prepared.
                initSendShowEventTimer(mediaPlayer.getDuration());
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_muted) {
                    unMuteAudio();
                } else {
                    muteAudio();
                }
            }
        });

        final int skipSeconds = _skipSeconds;
        if (skipSeconds > 0) {
            // The tick interval equals the whole duration, so only onFinish matters; for example,
            // 5 skip seconds shows the close button after 5000 ms.
            _timer = new CountDownTimer(skipSeconds * 1000, skipSeconds * 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    positionCloseButtonInView(videoView, closeButton);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }

        // A null size means no frame could be read from the file.
        videoSize = getVideoSize(filePath);
        if (videoSize != null) {
            positionViewInCenterOfRootView(videoView, videoSize.width(), videoSize.height());
            positionMuteButtonInView(videoView, muteButton);
        } else {
            closeActivity(false);
        }
    }

    /**
     * Schedules the show event at getSendTime times the duration in ms; for example, 30000 ms and
     * 0.5 fire at 15000 ms. A non-positive value arms nothing, leaving the event to closeActivity.
     */
    private void initSendShowEventTimer(int duration) {
        if (campaign.getSendTime() > 0) {
            _sendCampaignShowEventTimer = new CountDownTimer((int) (duration * campaign.getSendTime()), (int) (duration * campaign.getSendTime())) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    sendShowCampaignEvent(false);
                }
            }.start();
        }
    }

    /**
     * Decodes the cached image at about the size it will fill on screen, shows it with rounded
     * corners and makes a tap on it a click.
     */
    private void initImageView(String filePath) {
        imageView = (ImageView) findViewById(R.id.image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(true);
            }
        });

        imageSize = getBitmapSize(filePath);
        // getBitmapSize returns an empty rect when the file is missing or cannot be read, and that
        // counts as a loading error.
        if (imageSize.width() > 0 && imageSize.height() > 0) {
            // r is the fitted size on screen, which the decode is scaled toward.
            Rect r = positionViewInCenterOfRootView(imageView, imageSize.width(), imageSize.height());
            long mem = Runtime.getRuntime().maxMemory();
            try {

                int factor = (int) MRGSImageUtils.getScaleFactor(imageSize.width(), imageSize.height(), r.width(), r.height());

                Bitmap bitmap;
                // Heaps under about 68 MB, or a factor of 2 or more, use a subsampled decode (a
                // factor of 2 halves each side); otherwise the full image is decoded and scaled to
                // the exact view size.
                if (mem < 68000000 || factor >= 2) {
                    bitmap = getScaledBitmap(filePath, factor);
                } else {
                    bitmap = getBitmap(filePath);
                    if (bitmap != null) {
                        bitmap = MRGSImageUtils.scaleBitmap(bitmap, r.width(), r.height()).orElse(null);
                    }
                }

                if (bitmap != null) {

                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    // 10 dp corner radius, converted to pixels.
                    drawable.setCornerRadius(10 * getResources().getDisplayMetrics().density);
                    imageView.setImageDrawable(drawable);
                    // For a static ad, showing the image is the show event; for video it is sent
                    // by the timer or on close.
                    if (!videoAd) {
                        sendShowCampaignEvent(false);
                    }
                }
            } catch (OutOfMemoryError e) {
                // The image stays empty but the activity stays open; only a loading error is
                // reported.
                System.gc();
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        } else {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            MRGSLog.error("MRGSAdvertising: bitmap is null!!! " + filePath);
        }
    }

    /**
     * Queues the completion request with the skipped flag and records the campaign in history; the
     * flag makes repeat calls do nothing.
     */
    private void sendShowCampaignEvent(boolean skipped) {
        if (!showEventAlreadySent) {
            showEventAlreadySent = true;

            // Falls back to an empty user agent when none is available.
            String userAgent = MRGSAdvertisingUtils.getUserAgent(this).orElse("");

            MRGSMap request = AdvertisingCompleteRequest.createRequest(campaign.getId(), campaign.getSubId(), skipped, _payload, userAgent);
            MRGSTransferManager.addToSendingBuffer(request);
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        }
    }

    private void initAudio() {
        _am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured at start so that the unMuteAudio called on every close writes back this level;
        // for image ads _am stays null and no volume is touched.
        _volume = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void muteAudio() {
        _muted = true;
        if (muteButton != null) {
            VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
            muteButton.setImageDrawable(compat);
        }
        if (_am != null) {
            // Read again just before zeroing so that changes the user made since start are what
            // unmute restores; flag 0 shows no volume UI.
            _volume = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
            _am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    private void unMuteAudio() {
        _muted = false;
        if (muteButton != null) {
            VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
            muteButton.setImageDrawable(compat);
        }
        if (_am != null) {
            _am.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null) {
            // Saves the position, because playback is paused when the screen leaves the
            // foreground.
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (videoView != null) {
            if (stopPosition != 0) {
                videoView.seekTo(stopPosition);
            }
            // No other line starts playback, so this both begins the video on first resume and
            // continues it after a pause.
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (_timer != null) {
            // Cancels the skip timer so its onFinish cannot touch views after destroy.
            _timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Decoding with inJustDecodeBounds reads the dimensions without allocating pixels; any failure
     * gives an empty rect.
     */
    private Rect getBitmapSize(String filePath) {
        if (filePath != null && new File(filePath).exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                return new Rect(0, 0, options.outWidth, options.outHeight);
            } catch (Throwable ignore) {}
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Decodes with inSampleSize to cut memory; before API 21 the pixels are also marked purgeable.
     * Any failure returns null.
     */
    private Bitmap getScaledBitmap(String filePath, int scale) {
        if (filePath != null && new File(filePath).exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                if (Build.VERSION.SDK_INT < 21){
                    options.inPurgeable = true;
                }

                return BitmapFactory.decodeFile(filePath, options);
            } catch (Throwable ignore) {}
        }
        return null;
    }

    /**
     * Full-resolution decode; returns null for a null path, a missing file or a failed decode.
     */
    private Bitmap getBitmap(String filePath) {
        if (filePath != null) {
            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                try {
                    return BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(imgFile)));
                } catch (FileNotFoundException e){
                    e.printStackTrace();
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return null;
    }

    /**
     * Ordinary close, not reported as interrupted.
     */
    private void closeActivity(boolean click) {
        closeActivity(click, false);
    }

    /**
     * Reports the outcome through a local broadcast with payload, click, skip and interruption
     * flags and the campaign id, then finishes.
     */
    private void closeActivity(boolean click, boolean disconnect) {
        Intent intent = new Intent("games.my.mrgs.advertising.callback");
        if (!MRGSStringUtils.isEmpty(_payload)) {
            intent.putExtra("games.my.mrgs.advertising.callback.payload", _payload);
        }
        intent.putExtra("games.my.mrgs.advertising.callback.clicked", click);
        // A click is never reported as a skip as well.
        intent.putExtra("games.my.mrgs.advertising.callback.skipped", !click && skipped);
        intent.putExtra("games.my.mrgs.advertising.callback.uncompleted", disconnect);
        intent.putExtra("campaign_id", campaign.getId());

        if (videoAd) {
            // Sends the show event unless the timer already did, recording whether the video was
            // skipped.
            sendShowCampaignEvent(skipped);
        }

        // The link opens only on a click; if no app can handle it, the error is logged and closing
        // goes on.
        if (click && _url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                MRGSLog.error("MRGSAdvertising can not open campaign link: " + _url);
            }
        }
        // Restores the volume the ad may have muted before leaving.
        unMuteAudio();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onStop() {
        setIntent(new Intent());
        // Leaving without finishing, such as going home or another app covering the ad, is
        // reported as interrupted; closeActivity has already called finish, so this does not
        // repeat for normal closes.
        if (!isFinishing()) {
            closeActivity(false, true);
        }
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        // Back does nothing while the close button is hidden, so it cannot cut short the skip
        // delay.
        if (closeButton.getVisibility() == View.VISIBLE) {
            closeActivity(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is not locked on API 26, so the layout is recalculated here
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        // Refits each media view, and the close button follows whichever one is showing.
        if (videoView != null) {
            positionViewInCenterOfRootView(videoView, videoSize.width(), videoSize.height());
            positionMuteButtonInView(videoView, muteButton);
            if (videoView.getVisibility() == View.VISIBLE) {
                positionCloseButtonInView(videoView, closeButton);
            }
        }
        if (imageView != null) {
            positionViewInCenterOfRootView(imageView, imageSize.width(), imageSize.height());
            if (imageView.getVisibility() == View.VISIBLE) {
                positionCloseButtonInView(imageView, closeButton);
            }
        }
    }

    /**
     * The size comes from a decoded frame; null if the file cannot be read or has no frame.
     */
    private Rect getVideoSize(String filePath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            Bitmap bitmap = retriever.getFrameAtTime();
            if (bitmap != null) {
                return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Returns the default display's metric size, which the fitting math treats as the root
     * layout's area.
     */
    private Rect getRootViewRect() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        Rect rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        MRGSLog.d("MRGSAdvertising root rect size: w - " + metrics.widthPixels + " h - " + metrics.heightPixels);

        return rect;
    }

    /**
     * Scales by densityDpi over 160; for example, 30 dp at 480 dpi gives 90 px.
     */
    private static float convertDpToPixel(float dp, Context ctx) {
        Resources resources = ctx.getResources();
        return dp * ((float) resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Fits the media inside the display minus 60 dp on each axis, keeping its aspect ratio and
     * possibly enlarging it, and centres it with margins. For example, 1080x1920 at density 3
     * leaves 900x1740, so 1280x720 scales by 0.703 to 900x506 with margins 90 and 707. It returns
     * the fitted size.
     */
    private Rect positionViewInCenterOfRootView(View view, float mediaWidth, float mediaHeight) {
        MRGSLog.d("MRGSAdvertising positionViewInCenterOfRootView : w - " + mediaWidth + " h - " + mediaHeight);

        FrameLayout root = (FrameLayout) findViewById(R.id.root_layout);
        Rect r = getRootViewRect();

        float metrics = getResources().getDisplayMetrics().density;
        float footerBarSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        float footerBar = convertDpToPixel(30, this);

        float scale = Math.min(((r.right - r.left) - 60 * metrics) / mediaWidth, ((r.bottom - r.top) - 60 * metrics) / mediaHeight);

        int viewWidth = (int) (mediaWidth * scale);
        int viewHeight = (int) (mediaHeight * scale);

        Rect imageSize = new Rect(0, 0, viewWidth, viewHeight);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        frameParams.leftMargin = (r.right - viewWidth) / 2;
        frameParams.topMargin = (r.bottom - viewHeight) / 2;

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);
        view.setLayoutParams(frameParams);

        // On API 28 and later the margins are shifted again once window insets report a cutout.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);

                    return insets;
                }
            });
        }

        return imageSize;
    }

    /**
     * Adds the cutout's safe left and top insets to the view's margins once.
     */
    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout displayCutout = insets.getDisplayCutout();
            // The tag marks views that were already shifted by the cutout insets
            if (displayCutout != null && (Boolean) view.getTag() == null) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                frameParams.leftMargin += insets.getDisplayCutout().getSafeInsetLeft();
                frameParams.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                view.setTag(true);
                view.setLayoutParams(frameParams);
                view.requestLayout();
            }
        }
    }

    /**
     * Sets a 30 dp square just outside the media's top-right corner; with the example media above
     * (margin 90, 707, width 900, density 3), the button sits at 990, 617.
     */
    private void positionCloseButtonInView(View view, final View button) {
        FrameLayout.LayoutParams mediaLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

        int buttonSide = (int) (30 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams buttonParasm = new FrameLayout.LayoutParams(buttonSide, buttonSide);

        buttonParasm.leftMargin = mediaLayoutParams.width + mediaLayoutParams.leftMargin;
        buttonParasm.topMargin = mediaLayoutParams.topMargin - buttonSide;

        if (Build.VERSION.SDK_INT >= 28) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);

                    return insets;
                }
            });
        }

        MRGSLog.d("MRGSAdvertising buttonParasm : lmargin - " + buttonParasm.leftMargin + " tmargin - " + buttonParasm.topMargin);
        button.setLayoutParams(buttonParasm);
    }

    /**
     * Sets a 30 dp square just outside the media's top-left corner: left margin minus the side,
     * top margin minus the side.
     */
    private void positionMuteButtonInView(View view, final View button) {

        FrameLayout.LayoutParams mediaLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

        int buttonSide = (int) (30 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams buttonParasm = new FrameLayout.LayoutParams(buttonSide, buttonSide);
        buttonParasm.leftMargin = mediaLayoutParams.leftMargin - buttonSide;
        buttonParasm.topMargin = mediaLayoutParams.topMargin - buttonSide;

        if (Build.VERSION.SDK_INT >= 28) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);

                    return insets;
                }
            });
        }

        button.setLayoutParams(buttonParasm);
    }

    /**
     * Locks the current orientation. Landscape at rotation 0 or 180, or portrait at 90 or 270,
     * means the device's natural orientation is landscape, so rotations map the landscape way;
     * otherwise they map from a natural portrait. API 26 is left unlocked.
     */
    public void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) ||
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                        && (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270)) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }
}
