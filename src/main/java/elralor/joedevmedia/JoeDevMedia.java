/*
 * Plays local files and network streams through a media3 ExoPlayer as an App Inventor non-visible
 * component, with playlist, repeat, shuffle, A-B loop, fades and a sleep timer. Each load discards
 * the old player and prepares a fresh, muted one that does not play; Play, Resume and the playlist
 * helpers then start it and ramp the volume. Player callbacks, focus changes and the public
 * controls keep stateManager, which outlives players, in step and refresh the MediaSession and one
 * ongoing notification. Stream titles come from player metadata entries or from a status-page
 * poller, and they reach currentSong on the main looper.
 */
package elralor.joedevmedia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elralor.joedevmedia.helpers.RepeatMode;
import elralor.joedevmedia.repacked.MetadataPoller;
import elralor.joedevmedia.repacked.PlayerListener;
import elralor.joedevmedia.repacked.LinearFadeIn;
import elralor.joedevmedia.repacked.CosineFadeIn;
import elralor.joedevmedia.repacked.LoopChecker;
import elralor.joedevmedia.repacked.SleepTimerTicker;
import elralor.joedevmedia.repacked.NotificationUpdater;
import elralor.joedevmedia.repacked.MediaSessionCallback;
import elralor.joedevmedia.repacked.HeadsetReceiver;
import elralor.joedevmedia.repacked.AlbumArtTask;
import elralor.joedevmedia.repacked.MusicLoadTask;
import elralor.joedevmedia.repacked.AlbumArtLoadTask;
import elralor.joedevmedia.repacked.PlayerStateHolder;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;

public class JoeDevMedia extends AndroidNonvisibleComponent {

    /**
     * Request code passed to ActivityCompat.requestPermissions by both permission checks.
     */
    private static final int REQUEST_PERMISSION_CODE = 100;
    private static final String CHANNEL_ID = "JoeDevMediaServiceChannel";
    /**
     * One id is used by notify, cancel and the active-notification lookup, so each
     * showNotification replaces the previous notification in place instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final long NOTIFICATION_UPDATE_INTERVAL = 1000;

    public final Context context;
    private final ComponentContainer container;

    /**
     * Every load in loadWithExoPlayer rebuilds this player, and cleanupExoPlayer sets it to null,
     * so every use must check for null first.
     */
    public ExoPlayer exoPlayer;
    private TrackSelector trackSelector;

    private AudioManager audioManager;
    
    private MediaSession mediaSession;

    /**
     * Holds the play, pause and stop flags plus the last saved position. Unlike the player, it
     * survives cleanupExoPlayer, which lets Resume and CurrentPosition work after a player has
     * been released.
     */
    private final PlayerStateHolder stateManager = new PlayerStateHolder();
    /**
     * Set right after prepare() in loadWithExoPlayer, before the player reports READY, and set
     * again by onPlayerReady. Only cleanupExoPlayer clears it. Play, SeekTo, Duration and
     * CurrentPosition depend on it.
     */
    private boolean isExoPlayerPrepared = false;
    private boolean isMediaSessionInitialized = false;
    /**
     * True only while playback is paused because of a focus loss. handleAudioFocusGain resumes
     * when it is set, and startPlayback clears it.
     */
    private boolean isPausedDueToFocusLoss = false;
    
    private List<String> playlist = new ArrayList<>();
    /**
     * -1 means no playlist entry is selected. Events report the index 1-based, so index 2 is
     * reported as 3 and "none" as 0.
     */
    private int currentSongIndex = -1;
    private RepeatMode currentRepeatMode = RepeatMode.RepeatOff;
    private boolean isShuffleEnabled = false;
    private final Random random = new Random();

    /**
     * A-B loop bounds in milliseconds as accepted by Loop, where 0 <= loopStart < loopEnd <=
     * Duration(). DisableLoop resets both to 0.
     */
    public boolean isLooping = false;
    public int loopStart = 0;
    public int loopEnd = 0;
    public final Handler loopHandler = new Handler();
    private Runnable loopRunnable;

    /**
     * fadeRunnable is the one pending fade. stopFade removes it before any new fade is queued, so
     * a new ramp replaces the old one instead of running beside it.
     */
    public final Handler fadeHandler = new Handler();
    private Runnable fadeRunnable;
    public boolean isFadingIn = false;
    /**
     * Fade length in milliseconds. FadeDuration changes it and ignores values <= 0.
     */
    public int fadeDuration = DEFAULT_FADE_DURATION;
    private boolean enableFadeIn = true;
    
    public static final int SEEK_FADE_DURATION = 500;
    private static final int DEFAULT_FADE_DURATION = 2000;

    public final Handler sleepTimerHandler = new Handler();
    private Runnable sleepTimerRunnable;
    private Runnable sleepTimerUpdateRunnable;
    /**
     * End of the sleep timer in epoch milliseconds, 0 when no timer runs. SleepTimer sets it and
     * cancelSleepTimer clears it.
     */
    public long sleepTimerEndTime = 0;
    public boolean isSleepTimerActive = false;

    /**
     * Fallback title and text for the notification and session when a file has no title tag.
     * NotificationContent replaces them.
     */
    private String notificationTitle = "Playing";
    private String notificationContent = "Audio playback in progress";
    /**
     * Large icon for the notification and album art for the session metadata. OnStop recycles it,
     * so no other object may keep using it after that.
     */
    public Bitmap albumArtBitmap;

    public final Handler notificationUpdateHandler = new Handler();
    private Runnable notificationUpdateRunnable;
    /**
     * Guards against starting a second notification updater. stopNotificationUpdates clears it
     * together with lastNotificationUpdateTime.
     */
    public boolean isNotificationUpdatesRunning = false;
    public long lastNotificationUpdateTime = 0;

    /**
     * Text set through NotificationContent while a live stream plays. Once forceCustomNotification
     * is true, this text outranks stream titles in the notification and session until OnStop
     * clears all three.
     */
    private String customStreamTitle = "";
    private String customStreamContent = "";
    private boolean forceCustomNotification = false;
    /**
     * songTitle through size hold local-file tags filled by extractStandardMetadata. currentSong
     * and streamTitle hold the latest stream title and its label.
     */
    private String songTitle = "", artistName = "", albumName = "", trackNumber = "",
            year = "", genre = "", composer = "", size = "", currentSong = "",
            streamTitle = "";

    private long lastMetadataUpdateTime = 0;
    
    private BroadcastReceiver headphoneReceiver;

    /**
     * The last source given to Source. currentAssetPath is what the current player actually
     * loaded, and any difference between the two makes Play reload.
     */
    private String mediaSource = "";
    private String currentAssetPath = "";
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Time of the last accepted SeekTo. Seeks that arrive within 50 ms of it are dropped.
     */
    private long lastSeekTime = 0;
    /**
     * Read when the player reaches READY while playing. It stays -1 until then and is not reset
     * when the player is released.
     */
    private int audioSessionId = -1;
    private AlbumArtLoadTask notificationAlbumArtTask;
    /**
     * Set in the constructor after initialization and not cleared by OnStop. getInstance returns
     * it.
     */
    public static JoeDevMedia instance;
    private DataSource.Factory dataSourceFactory;
    public static final long METADATA_POLL_INTERVAL = 10000;
    /**
     * Browser-like User-Agent sent by fetchFromEndpoint. fetchWithoutAuth and the player's HTTP
     * factory use their own strings.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
    public final Handler metadataPollHandler = new Handler();
    private Runnable metadataPollRunnable;
    public boolean isMetadataPollingActive = false;
    /**
     * URL being polled. It is empty whenever polling is stopped, because stopMetadataPolling
     * clears it.
     */
    public String currentStreamUrl = "";

    private static final long METADATA_COOLDOWN_MS = 5000;
    

    /**
     * Order matters: context must be set before initializeComponents, and instance is published
     * only after the collaborators exist. checkPermissions runs last and may open the system
     * permission dialog.
     */
    public JoeDevMedia(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.context = container.$context();
        initializeComponents();
        instance = this;
        checkPermissions();
    }
    
    /**
     * The focus listener must exist before any requestAudioFocus call passes it to AudioManager.
     * The media session is rebuilt by loadMediaSource if OnStop released it, while the headset
     * receiver is registered only here.
     */
    private void initializeComponents() {
        initializeDataSourceFactory();
        initializeAudioManager();
        initializeAudioFocusListener();
        initializeMediaSession();
        initializeHeadphoneReceiver();
    }
    
    private void initializeDataSourceFactory() {
        // Redirects between http and https are followed. Connections time out after 10 s, and
        // reads time out after 30 s without data.
        DefaultHttpDataSource.Factory httpDataFactory = new DefaultHttpDataSource.Factory();
        httpDataFactory.setUserAgent("JoeDevMediaPlayer/1.0");
        httpDataFactory.setConnectTimeoutMs(10000);
        httpDataFactory.setReadTimeoutMs(30000);
        httpDataFactory.setAllowCrossProtocolRedirects(true);
        dataSourceFactory = new DefaultDataSource.Factory(context, httpDataFactory);
    }
    
    /**
     * Returns without touching a running poller when the URL has no stream indicator. Otherwise
     * the old poller is stopped first, so only one MetadataPoller is queued. currentStreamUrl is
     * assigned after stopMetadataPolling because that call empties it.
     */
    private void startMetadataPolling(String streamUrl) {
        if (!isIcecastShoutcastStream(streamUrl)) return;
        stopMetadataPolling();
        this.currentStreamUrl = streamUrl;
        this.isMetadataPollingActive = true;
        this.metadataPollRunnable = new MetadataPoller(this);
        metadataPollHandler.post(metadataPollRunnable);
    }
    
    /**
     * Calling this with no poller running only resets the flag and the URL.
     */
    private void stopMetadataPolling() {
        isMetadataPollingActive = false;
        if (metadataPollRunnable != null) {
            metadataPollHandler.removeCallbacks(metadataPollRunnable);
            metadataPollRunnable = null;
        }
        currentStreamUrl = "";
    }
    
    /**
     * A substring test on the lowercased URL, where the first hit wins. A URL with port 8000 and
     * path /live matches ":8000/" (and "/live"). Any URL containing "stream" or "radio" anywhere
     * also counts. Null gives false.
     */
    private boolean isIcecastShoutcastStream(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase();
        String[] indicators = {
            "icecast", "shoutcast", "stream", "radio",
            ":8000/", ":8001/", ":8002/", ":8080/", ":8160/",
            ".pls", ".m3u", "/live", "/stream"
        };
        for (String indicator : indicators) {
            if (lowerUrl.contains(indicator)) return true;
        }
        return false;
    }
    
    /**
     * Each call probes the endpoints on a new thread. The result is compared with currentSong
     * there, and again on the main looper inside updateIcecastMetadata, because currentSong may
     * change in between. Exceptions are logged and dropped.
     */
    public final void fetchIcecastMetadata(String streamUrl) {
        new Thread(() -> {
            try {
                String songInfo = fetchIcecastMetadataFromEndpoints(streamUrl);
                if (songInfo != null && !songInfo.isEmpty() && !isSameAsCurrent(songInfo)) {
                    updateIcecastMetadata(songInfo);
                }
            } catch (Exception e) {
                Log.e("JoeDevMedia", "Error fetching Icecast metadata", e);
            }
        }).start();
    }
    
    private String fetchIcecastMetadataFromEndpoints(String streamUrl) {
        try {
            URL url = new URL(streamUrl);
            String baseUrl = url.getProtocol() + "://" + url.getHost();
            if (url.getPort() > 0) baseUrl += ":" + url.getPort();
            String[] endpoints = {
                "/status-json.xsl", "/status.xsl", "/admin/stats", "/admin/metadata",
                "/currentsong", "/playing", "/api/nowplaying", "/7.html",
                "/stats", "/streaminfo", "/metadata"
            };
            for (String endpoint : endpoints) {
                String data = fetchFromEndpoint(baseUrl + endpoint);
                if (data != null && !data.isEmpty()) {
                    Log.d("JoeDevMedia", "Found metadata from endpoint: " + endpoint);
                    return extractSongInfoFromResponse(data, endpoint);
                }
            }
            String streamData = fetchFromEndpoint(streamUrl);
            if (streamData != null && !streamData.isEmpty())
                return extractSongInfoFromResponse(streamData, "direct");
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error processing stream URL", e);
        }
        return null;
    }
    
    /**
     * On 200, returns "icy-name: ..." or "icy-title: ..." when that header exists, without reading
     * the body; otherwise returns the body with lines joined by newlines. On 401 or 403, returns
     * the fetchWithoutAuth result. Other codes and exceptions give null. The finally block
     * disconnects on every path.
     */
    private String fetchFromEndpoint(String endpointUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpointUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            // Asks an ICY server to include stream metadata. The icy-name and icy-title headers
            // are read below.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setRequestProperty("Accept", "*/*");
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = connection.getInputStream();
                String icyName = connection.getHeaderField("icy-name");
                if (icyName != null && !icyName.isEmpty()) return "icy-name: " + icyName;
                String icyTitle = connection.getHeaderField("icy-title");
                if (icyTitle != null && !icyTitle.isEmpty()) return "icy-title: " + icyTitle;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line).append("\n");
                reader.close();
                return response.toString().trim();
            } else if (responseCode == 401 || responseCode == 403) {
                return fetchWithoutAuth(endpointUrl);
            }
        } catch (Exception e) {
            Log.d("JoeDevMedia", "Failed to fetch from " + endpointUrl + ": " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }
    
    /**
     * Second attempt after a 401 or 403, with a bare User-Agent, no Icy-MetaData header and 3 s
     * timeouts. Lines are concatenated without separators. A non-200 code or any exception returns
     * null.
     */
    private String fetchWithoutAuth(String endpointUrl) {
        try {
            URL url = new URL(endpointUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();
                return response.toString();
            }
            conn.disconnect();
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Chooses a parser by endpoint name and response shape, in this order: JSON, HTML/XSL, the
     * comma-separated 7.html format, short plain text, then generic patterns. A body containing
     * "<html" is parsed as HTML even when it comes from /7.html. Plain text under 500 characters
     * with no "<" or "{" is returned as is, so a header string like "icy-name: X" passes through
     * unchanged.
     */
    private String extractSongInfoFromResponse(String response, String endpoint) {
        if (response == null || response.isEmpty()) return null;
        try {
            if (endpoint.contains("json") || response.trim().startsWith("{") || response.trim().startsWith("["))
                return extractFromIcecastJson(response);
            else if (endpoint.contains(".xsl") || response.contains("<html") || response.contains("Currently playing"))
                return extractFromIcecastHtml(response);
            else if (endpoint.contains("7.html") || response.matches("^\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,.*"))
                return extractFromShoutcast7(response);
            else if (response.length() < 500 && !response.contains("<") && !response.contains("{"))
                return response.trim();
            else
                return extractGenericMetadata(response);
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error extracting from " + endpoint, e);
            return null;
        }
    }
    
    /**
     * Precedence: a "song" value first. Next, artist and title joined as "artist - title", so
     * {"artist":"A","title":"T"} gives "A - T". For icestats documents, the first title, else the
     * first artist. Finally, the first song/title/artist/track/name value longer than 3 characters
     * that is not "unknown". A value ends at its first double quote, including an escaped one.
     */
    private String extractFromIcecastJson(String json) {
        try {
            if (json.contains("\"song\"")) {
                Pattern pattern = Pattern.compile("\"song\"\\s*:\\s*\"([^\"]+)\"");
                Matcher matcher = pattern.matcher(json);
                if (matcher.find()) return matcher.group(1);
            }
            if (json.contains("\"title\"") && json.contains("\"artist\"")) {
                Pattern titlePattern = Pattern.compile("\"title\"\\s*:\\s*\"([^\"]+)\"");
                Pattern artistPattern = Pattern.compile("\"artist\"\\s*:\\s*\"([^\"]+)\"");
                Matcher titleMatcher = titlePattern.matcher(json);
                Matcher artistMatcher = artistPattern.matcher(json);
                String title = "", artist = "";
                if (titleMatcher.find()) title = titleMatcher.group(1);
                if (artistMatcher.find()) artist = artistMatcher.group(1);
                if (!title.isEmpty() && !artist.isEmpty()) return artist + " - " + title;
                else if (!title.isEmpty()) return title;
                else if (!artist.isEmpty()) return artist;
            }
            if (json.contains("\"icestats\"")) {
                Pattern pattern = Pattern.compile("\"title\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(json);
                if (matcher.find()) return matcher.group(1);
                pattern = Pattern.compile("\"artist\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                matcher = pattern.matcher(json);
                if (matcher.find()) return matcher.group(1);
            }
            Pattern genericPattern = Pattern.compile("\"(?:song|title|artist|track|name)\"\\s*:\\s*\"([^\"]+)\"");
            Matcher matcher = genericPattern.matcher(json);
            while (matcher.find()) {
                String value = matcher.group(1).trim();
                if (value.length() > 3 && !value.equalsIgnoreCase("unknown"))
                    return value;
            }
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error parsing Icecast JSON", e);
        }
        return null;
    }
    
    /**
     * Tries the label patterns in order and returns the first match longer than 3 characters after
     * tags and &nbsp; are removed and whitespace is collapsed. Failing that, it walks the table
     * cells and returns the first cell over 3 characters that follows a cell mentioning "playing".
     * For example, <td>Playing now</td><td>Song</td> reaches this fallback and gives "Song".
     */
    private String extractFromIcecastHtml(String html) {
        try {
            String[] patterns = {
                "(?i)currently\\s+playing[^>]*>([^<]+)<",
                "(?i)current\\s+song[^>]*>[^>]*>([^<]+)<",
                "(?i)now\\s+playing[^>]*>([^<]+)<",
                "<td[^>]*>(?:Current Song|Now Playing|Currently playing)[^<]*</td>\\s*<td[^>]*>([^<]+)</td>",
                "Current Song:\\s*([^<\n]+)",
                "(?:Currently playing|Current Song|Now Playing)[^<\n:]*[:\\s]*([^<\n]+)"
            };
            for (String pStr : patterns) {
                Pattern pattern = Pattern.compile(pStr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    String result = matcher.group(1).replaceAll("<[^>]+>", "")
                            .replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
                    if (!result.isEmpty() && result.length() > 3) return result;
                }
            }
            Pattern tdPattern = Pattern.compile("<td[^>]*>([^<]+)</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher tdMatcher = tdPattern.matcher(html);
            String lastTd = "";
            while (tdMatcher.find()) {
                String content = tdMatcher.group(1).replaceAll("<[^>]+>", "").replaceAll("&nbsp;", " ").trim();
                if (lastTd.toLowerCase().contains("playing") && !content.isEmpty() && content.length() > 3)
                    return content;
                lastTd = content;
            }
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error parsing Icecast HTML", e);
        }
        return null;
    }
    
    /**
     * Case-sensitive patterns tried in order; the first looks for a "Capitalized - Capitalized"
     * line. The first trimmed match longer than 3 characters wins, otherwise the result is null.
     */
    private String extractGenericMetadata(String response) {
        try {
            String[] patterns = {
                "([A-Z][A-Za-z0-9].*?\\s+-\\s+[A-Z][A-Za-z0-9].*)",
                "(?:title|Title|TITLE)[\"']?\\s*[:=]\\s*[\"']?([^\"'\n<]+)",
                "(?:artist|Artist|ARTIST)[\"']?\\s*[:=]\\s*[\"']?([^\"'\n<]+)",
                "(?:song|Song|SONG)[\"']?\\s*[:=]\\s*[\"']?([^\"'\n<]+)"
            };
            for (String pStr : patterns) {
                Pattern pattern = Pattern.compile(pStr);
                Matcher matcher = pattern.matcher(response);
                if (matcher.find()) {
                    String result = matcher.group(1).trim();
                    if (!result.isEmpty() && result.length() > 3) return result;
                }
            }
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error extracting generic metadata", e);
        }
        return null;
    }
    
    /**
     * Returns true for results to ignore: empty input, a repeat of currentSong ignoring case and
     * outer spaces, or a placeholder or value under 3 characters. The placeholder test runs only
     * when currentSong is set. With currentSong empty, "unknown" passes here and is rejected later
     * by isValidStreamMetadata.
     */
    private boolean isSameAsCurrent(String newSong) {
        if (newSong == null || newSong.isEmpty()) return true;
        if (currentSong == null || currentSong.isEmpty()) return false;
        String normalizedNew = newSong.trim().toLowerCase();
        String normalizedCurrent = currentSong.trim().toLowerCase();
        if (normalizedNew.equals(normalizedCurrent)) return true;
        if (normalizedNew.length() < 3 || normalizedNew.equals("streaming") ||
                normalizedNew.equals("unknown") || normalizedNew.equals("no title")) return true;
        return false;
    }
    
    /**
     * Posts to the main looper, where currentSong is written, and checks again there because the
     * poll thread's earlier check may be out of date. streamTitle is emptied, so MetadataUpdated
     * reports the title with an empty second value.
     */
    private void updateIcecastMetadata(String newSong) {
        new Handler(context.getMainLooper()).post(() -> {
            if (newSong == null || newSong.isEmpty() || isSameAsCurrent(newSong)) return;
            String cleanSongTitle = cleanText(newSong);
            if (!isValidStreamMetadata(cleanSongTitle)) return;
            if (!cleanSongTitle.equals(currentSong)) {
                String oldSong = currentSong;
                currentSong = cleanSongTitle;
                streamTitle = "";
                Log.d("JoeDevMedia", "Icecast metadata updated via polling:");
                Log.d("JoeDevMedia", "  Previous: " + oldSong);
                Log.d("JoeDevMedia", "  New: " + currentSong);
                MetadataUpdated(currentSong, streamTitle);
                updateMediaSessionState();
                lastMetadataUpdateTime = System.currentTimeMillis();
            }
        });
    }
    
    /**
     * Sets the source, syncs the playlist index when the source is one of the entries, then loads
     * it without starting playback. With playlist [a, b, c], Source(b) sets index 1 and fires
     * SongIndexChanged(2).
     */
    public void Source(String source) {
        this.mediaSource = source;
        updateCurrentSongIndexFromSource(source);
        loadMediaSource(source);
    }

    /**
     * indexOf finds the first equal entry, so with duplicates the earliest position is chosen. A
     * source that is not in the playlist leaves currentSongIndex unchanged and fires nothing.
     */
    private void updateCurrentSongIndexFromSource(String source) {
        if (playlist == null || playlist.isEmpty() || source == null) return;
        int index = playlist.indexOf(source);
        if (index == -1) return;
        currentSongIndex = index;
        SongIndexChanged(currentSongIndex + 1);
    }

    /**
     * If audio focus is refused, nothing is loaded and no event fires, after the previous player
     * has already been stopped. The media session is recreated here when OnStop released it.
     */
    private void loadMediaSource(String source) {
        try {
            stopCurrentPlaybackIfNeeded();
            if (!requestAudioFocus()) return;
            if (mediaSession == null || !isMediaSessionInitialized) initializeMediaSession();
            loadWithExoPlayer(source);
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error loading media source", e);
        }
    }

    private void stopCurrentPlaybackIfNeeded() {
        // stop() runs only while the player is playing. A paused player is left for
        // loadWithExoPlayer to release.
        if (exoPlayer != null && exoPlayer.isPlaying()) exoPlayer.stop();
    }

    /**
     * Each load discards the old player and builds a new one, so speed, pitch and repeat settings
     * on the old player are lost. The new player is muted and not set to play, so the load itself
     * starts no audio. isExoPlayerPrepared is set as soon as prepare() returns, before READY. Any
     * failure releases the player and reports PlayerError with a code from determineErrorCode.
     */
    private void loadWithExoPlayer(String assetPath) {
        try {
            cleanupExoPlayer();
            currentAssetPath = assetPath;
            String streamType = detectStreamType(assetPath);
            Log.d("JoeDevMedia", "Loading stream type: " + streamType);
            initializeExoPlayerForStream(streamType);
            if (exoPlayer == null) throw new IllegalStateException("ExoPlayer initialization failed");
            exoPlayer.setVolume(0.0f);
            MediaItem mediaItem = createMediaItemForStream(assetPath, streamType);
            if (mediaItem == null)
                throw new IllegalArgumentException("Unsupported stream type: " + streamType);
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.setPlayWhenReady(false);
            // Live URLs start from the player's default position rather than from 0.
            if (isLiveStreamByUrl(assetPath)) exoPlayer.seekToDefaultPosition();
            exoPlayer.prepare();
            isExoPlayerPrepared = true;
            Log.d("JoeDevMedia", "ExoPlayer loaded: " + assetPath + " (Type: " + streamType + ")");
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error in loadWithExoPlayer", e);
            cleanupExoPlayer();
            handlePlayerError(e);
        }
    }
    
    /**
     * Checks run in this order and the first hit wins, so a URL containing /hls/ is HLS even if it
     * ends in .mpd. Null or empty gives UNKNOWN. "track.mp3" and "track.mp3?x=1" are AUDIO. An
     * address with none of these markers is PROGRESSIVE.
     */
    private String detectStreamType(String url) {
        if (url == null || url.isEmpty()) return "UNKNOWN";
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".m3u8") || lowerUrl.contains(".m3u8?") ||
                lowerUrl.contains("/hls/") || lowerUrl.contains("playlist.m3u8")) return "HLS";
        else if (lowerUrl.endsWith(".mpd") || lowerUrl.contains(".mpd?") ||
                lowerUrl.contains("/dash/") || lowerUrl.contains("manifest.mpd")) return "DASH";
        else if (lowerUrl.startsWith("rtsp://")) return "RTSP";
        else if (lowerUrl.startsWith("rtmp://")) return "RTMP";
        else if (lowerUrl.contains(".ism/") || lowerUrl.endsWith(".ism")) return "SMOOTH_STREAMING";
        else if (lowerUrl.matches(".*\\.(mp3|aac|ogg|flac|wav|m4a|wma)($|\\?.*)")) return "AUDIO";
        else return "PROGRESSIVE";
    }
    
    /**
     * setHandleAudioBecomingNoisy lets the player pause itself on the noisy broadcast.
     * WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake during playback. The player starts muted
     * with repeat off. On failure the partial player is released and the exception is rethrown to
     * loadWithExoPlayer.
     */
    private void initializeExoPlayerForStream(String streamType) {
        try {
            trackSelector = new DefaultTrackSelector(context);
            ExoPlayer.Builder builder = new ExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector);
            builder.setHandleAudioBecomingNoisy(true);
            builder.setWakeMode(C.WAKE_MODE_NETWORK);
            exoPlayer = builder.build();
            exoPlayer.setVolume(0.0f);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            exoPlayer.seekToDefaultPosition();
            exoPlayer.addListener(new PlayerListener(this));
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Failed to initialize ExoPlayer", e);
            cleanupExoPlayer();
            throw e;
        }
    }
    
    /**
     * Every branch returns MediaItem.fromUri(uri), so this method never returns null, and the
     * player chooses how to read the URI.
     */
    private MediaItem createMediaItemForStream(String url, String streamType) {
        Uri uri = Uri.parse(url);
        switch (streamType) {
            case "HLS":
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                return MediaItem.fromUri(uri);
            case "DASH":
                DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(dataSourceFactory);
                return MediaItem.fromUri(uri);
            case "RTSP":
                RtspMediaSource.Factory rtspFactory = new RtspMediaSource.Factory();
                return MediaItem.fromUri(uri);
            case "SMOOTH_STREAMING":
                SsMediaSource.Factory smoothFactory = new SsMediaSource.Factory(dataSourceFactory);
                return MediaItem.fromUri(uri);
            case "RTMP":
                return MediaItem.fromUri(uri);
            case "AUDIO":
            case "PROGRESSIVE":
            default:
                return MediaItem.fromUri(uri);
        }
    }

    /**
     * stop() and release() may throw. The finally block still nulls the player and clears the
     * prepared flag, so the next Play or Resume rebuilds it. Does nothing when no player exists.
     */
    private void cleanupExoPlayer() {
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception e) {
                Log.e("JoeDevMedia", "Error releasing player", e);
            } finally {
                exoPlayer = null;
                trackSelector = null;
                isExoPlayerPrepared = false;
            }
        }
    }

    /**
     * Posts PlayerError to the main looper, so the event is raised there whichever thread reported
     * the failure.
     */
    private void handlePlayerError(Exception e) {
        String errorMessage = "Error loading media: " +
                (e.getMessage() != null ? e.getMessage() : "Unknown error");
        int errorCode = determineErrorCode(e);
        new Handler(context.getMainLooper()).post(() ->
                PlayerError(errorMessage, errorCode)
        );
    }
    
    /**
     * Checks run in order, and the exception class wins over the message: an IllegalStateException
     * whose message contains "format" still gives 1007. Message checks are case-sensitive, so
     * "Unsupported" does not give 1009. Anything else gives 1000.
     */
    private int determineErrorCode(Exception e) {
        if (e instanceof IllegalArgumentException) return 1006;
        if (e instanceof IllegalStateException) return 1007;
        if (e.getMessage() != null && e.getMessage().contains("format")) return 1008;
        if (e.getMessage() != null && e.getMessage().contains("unsupported")) return 1009;
        return 1000;
    }

    /**
     * States other than idle, buffering, ready and ended are ignored.
     */
    public final void handlePlaybackStateChange(int state) {
        switch (state) {
            case Player.STATE_READY:
                onPlayerReady();
                break;
            case Player.STATE_ENDED:
                onPlaybackEnded();
                break;
            case Player.STATE_BUFFERING:
                // Buffering refreshes both the session and the notification. IDLE, for example
                // after stop() or an error, refreshes only the session, so no notification is
                // posted for it.
                updateNotificationForStream();
                break;
            case Player.STATE_IDLE:
                updateMediaSessionState();
                break;
        }
    }

    /**
     * Metadata is read only for non-live sources. If the player is not playing yet, the state
     * becomes paused at the player's position: 0 after a load, the sought position after a seek.
     * That keeps the session in STATE_PAUSED and lets Resume start from there.
     */
    private void onPlayerReady() {
        isExoPlayerPrepared = true;
        if (!isLiveStream()) retrieveSongMetadata(currentAssetPath);
        // READY can recur after buffering, so SourceLoaded may fire more than once for the same
        // source.
        SourceLoaded(mediaSource);
        if (exoPlayer.isPlaying()) {
            // The audio session id is captured only here, when READY arrives while the player is
            // already playing.
            audioSessionId = exoPlayer.getAudioSessionId();
            stateManager.isPlaying = true;
            stateManager.isPaused = false;
            stateManager.isStopped = false;
            updateMediaSessionAndNotification();
            MediaPlay();
        } else {
            // Keeps the player muted so that the next play can fade in from silence.
            exoPlayer.setVolume(0.0f);
            stateManager.isPaused = true;
            stateManager.isPlaying = false;
            stateManager.position = (int) exoPlayer.getCurrentPosition();
        }
    }

    /**
     * For non-live sources, PlaybackComplete fires before handleRepeatMode chooses what plays
     * next. Live streams only stop the notification updater.
     */
    private void onPlaybackEnded() {
        if (!isLiveStream()) {
            PlaybackComplete();
            handleRepeatMode();
        }
        stopNotificationUpdates();
    }

    /**
     * Releases the failed player and marks the state as stopped at position 0. A later Play then
     * reloads the source, because shouldReloadPlayer sees a null player, and Resume starts from 0.
     */
    public final void handleExoPlayerError(PlaybackException error) {
        Log.e("JoeDevMedia", "Player error: " + error.getMessage() + " (ErrorCode: " + error.errorCode + ")");
        cleanupExoPlayer();
        stateManager.isPlaying = false;
        stateManager.isPaused = false;
        stateManager.isStopped = true;
        stateManager.position = 0;
        stopNotificationUpdates();
        updateMediaSessionState();
        String errorMessage = "Playback error: " + error.getMessage();
        int errorCode = normalizeExoPlayerErrorCode(error.errorCode);
        new Handler(context.getMainLooper()).post(() -> PlayerError(errorMessage, errorCode));
    }
    
    /**
     * Folds player error codes into this component's ranges, keeping only the offset modulo 100:
     * 2000-2999 map to 1200+, 3000-3999 to 1300+, and 6656-6999 to 1100+. So 2001 gives 1201, 3003
     * gives 1303 and 6760 gives 1104. 2100 gives 1200, the same as 2000. Other codes give 1000.
     */
    private int normalizeExoPlayerErrorCode(int exoErrorCode) {
        if (exoErrorCode >= 6656 && exoErrorCode < 7000) return 1100 + (exoErrorCode - 6656) % 100;
        else if (exoErrorCode >= 2000 && exoErrorCode < 3000) return 1200 + (exoErrorCode - 2000) % 100;
        else if (exoErrorCode >= 3000 && exoErrorCode < 4000) return 1300 + (exoErrorCode - 3000) % 100;
        return 1000;
    }

    /**
     * Acts only when the reported flag differs from stateManager, and it treats every non-playing
     * report as paused, not stopped. The refresh is posted to the calling thread's looper, which
     * the no-argument Handler requires, instead of running inline.
     */
    public final void updatePlayerState(boolean isPlaying) {
        if (isPlaying != stateManager.isPlaying) {
            stateManager.isPlaying = isPlaying;
            stateManager.isPaused = !isPlaying;
            stateManager.isStopped = false;
            new Handler().post(() -> {
                updateMediaSessionState();
                showNotification();
                if (isPlaying) startNotificationUpdates();
                else stopNotificationUpdates();
            });
        }
    }

    /**
     * Raises PlayerError 1001 and returns when no source is set. Otherwise it either rebuilds the
     * player and starts it 100 ms later, or starts the existing player at once.
     */
    public void Play() {
        if (isNullOrEmpty(mediaSource)) {
            notifyError("Media source is empty or null", 1001);
            return;
        }
        stopNotificationUpdates();
        if (shouldReloadPlayer()) reloadAndPlay();
        else playCurrentPlayer();
    }

    /**
     * Reloads when there is no player, when the player is not prepared, or when Source changed
     * since the last load, that is, when mediaSource differs from currentAssetPath.
     */
    private boolean shouldReloadPlayer() {
        return exoPlayer == null || !isExoPlayerPrepared ||
                (exoPlayer != null && !mediaSource.equals(currentAssetPath));
    }

    /**
     * playCurrentPlayer runs 100 ms later on this thread's looper. prepare() has returned by then,
     * but READY may still be pending; play() then starts playback once the player is ready.
     */
    private void reloadAndPlay() {
        loadWithExoPlayer(mediaSource);
        new Handler().postDelayed(this::playCurrentPlayer, 100);
    }

    /**
     * Starts muted, then either fades in or jumps to full volume. Any exception, including a
     * missing player after a failed reload, lands in the catch, which loads mediaSource again
     * without starting it. The session, the notification and MediaPlay follow 200 ms later.
     */
    private void playCurrentPlayer() {
        try {
            exoPlayer.setVolume(0.0f);
            exoPlayer.play();
            stateManager.isPlaying = true;
            stateManager.isPaused = false;
            stateManager.isStopped = false;
            // Re-reads tags for local files, or starts the title poller for network URLs that look
            // like stream servers.
            retrieveSongMetadata(mediaSource);
            if (enableFadeIn) startFadeIn();
            else exoPlayer.setVolume(1.0f);
            new Handler().postDelayed(() -> {
                updateMediaSessionAndNotification();
                MediaPlay();
            }, 200);
        } catch (Exception e) {
            Log.e("JoeDevMedia", "Error in play", e);
            loadWithExoPlayer(mediaSource);
        }
    }

    /**
     * Acts only while the player is playing. During buffering isPlaying is false, so Pause does
     * nothing then. The saved position is where Resume and a focus regain seek back to.
     */
    public void Pause() {
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            int currentPos = (int) exoPlayer.getCurrentPosition();
            exoPlayer.pause();
            stateManager.isPaused = true;
            stateManager.isPlaying = false;
            stateManager.position = currentPos;
            updateMediaSessionState();
            stopNotificationUpdates();
            MediaPause();
        }
    }

    /**
     * Unlike OnStop, Stop keeps the media session (only deactivated), the headset receiver and any
     * sleep timer. The next Play or Resume rebuilds the player from mediaSource at position 0.
     */
    public void Stop() {
        releaseAudioFocus();
        stopFade();
        stopMetadataPolling();
        // Cleared before the release, so the player's isPlaying callback finds no change and posts
        // no notification after dismissNotification below.
        stateManager.isPlaying = false;
        cleanupExoPlayer();
        stateManager.isPaused = false;
        stateManager.isStopped = true;
        stateManager.position = 0;
        if (mediaSession != null) {
            mediaSession.setActive(false);
            updateMediaSessionState();
        }
        dismissNotification();
        stopNotificationUpdates();
        MediaStop();
    }

    /**
     * Raises PlayerError 1004 when focus is refused.
     */
    public void Resume() {
        if (requestAudioFocus()) resumePlayback();
        else notifyError("Audio focus not granted", 1004);
    }

    /**
     * With no player but a source set, reloads and starts 150 ms later if the load set the
     * prepared flag. With a player, starts at once. With neither, does nothing.
     */
    private void resumePlayback() {
        if (exoPlayer == null && !isNullOrEmpty(mediaSource)) {
            loadWithExoPlayer(mediaSource);
            new Handler().postDelayed(this::startPlaybackAfterLoad, 150);
        } else if (exoPlayer != null) startPlayback();
    }

    private void startPlaybackAfterLoad() {
        if (exoPlayer != null && isExoPlayerPrepared) startPlayback();
    }

    /**
     * Seeks to the saved position first. After Pause or a focus loss that is where playback
     * stopped; after Stop or an error it is 0.
     */
    private void startPlayback() {
        exoPlayer.setVolume(0.0f);
        exoPlayer.seekTo(stateManager.position);
        exoPlayer.play();
        stateManager.isPlaying = true;
        stateManager.isPaused = false;
        stateManager.isStopped = false;
        if (enableFadeIn) startFadeIn();
        else exoPlayer.setVolume(1.0f);
        isPausedDueToFocusLoss = false;
        updateMediaSessionAndNotification();
        MediaPlay();
    }

    /**
     * Clamps to 0..1, so 1.5 plays at 1.0 and -0.2 mutes. Does nothing without a player, and the
     * value is lost when the next load builds a new player.
     */
    public void Volume(float volume) {
        if (exoPlayer != null) exoPlayer.setVolume(Math.max(0.0f, Math.min(1.0f, volume)));
    }

    /**
     * Speeds outside (0, 4] are ignored. Pitch is reset to 1.0 here, so Pitch must be called after
     * Speed. Both are lost when the next load builds a new player.
     */
    public void Speed(float speed) {
        if (exoPlayer != null && speed > 0 && speed <= 4.0f)
            exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
    }

    /**
     * Keeps the current speed and replaces only the pitch, which must be within (0, 4].
     */
    public void Pitch(float pitch) {
        if (exoPlayer != null && pitch > 0 && pitch <= 4.0f) {
            float currentSpeed = exoPlayer.getPlaybackParameters().speed;
            exoPlayer.setPlaybackParameters(new PlaybackParameters(currentSpeed, pitch));
        }
    }

    /**
     * A call within 50 ms of the last accepted one returns with no event. lastSeekTime is updated
     * even when there is no prepared player. The player is muted and paused before seeking. 50 ms
     * later it resumes if it was playing, then either fades in or returns to the earlier volume,
     * or to 1.0 if that volume was 0, as during a fade. SeekPositionChanged fires at once with the
     * requested value.
     */
    public void SeekTo(int position) {
        if (System.currentTimeMillis() - lastSeekTime < 50) return;
        lastSeekTime = System.currentTimeMillis();
        if (exoPlayer != null && isExoPlayerPrepared) {
            float previousVolume = exoPlayer.getVolume();
            boolean wasPlaying = exoPlayer.isPlaying();
            exoPlayer.setVolume(0.0f);
            if (wasPlaying) exoPlayer.pause();
            exoPlayer.seekTo(position);
            new Handler().postDelayed(() -> {
                if (exoPlayer != null) {
                    if (wasPlaying) exoPlayer.play();
                    if (enableFadeIn) startSeekFadeIn();
                    else exoPlayer.setVolume(previousVolume > 0f ? previousVolume : 1.0f);
                }
            }, 50);
            updateMediaSessionState();
            SeekPositionChanged(position);
        }
    }
    
    /**
     * Short ramp used after seeks. It is queued 10 ms after muting, compared with 50 ms for
     * startFadeIn.
     */
    private void startSeekFadeIn() {
        stopFade();
        isFadingIn = true;
        long startTime = System.currentTimeMillis();
        if (exoPlayer != null) exoPlayer.setVolume(0.0f);
        fadeRunnable = new LinearFadeIn(this, startTime);
        fadeHandler.postDelayed(fadeRunnable, 10);
    }

    /**
     * Targets current + milliseconds, capped at the duration. When Duration() is 0 (unknown, live
     * or unprepared) there is no cap. At 170000 ms of a 180000 ms track, FastForward(15000) seeks
     * to 180000.
     */
    public void FastForward(int milliseconds) {
        int current = CurrentPosition();
        int duration = Duration();
        SeekTo(Math.min(current + milliseconds, duration > 0 ? duration : Integer.MAX_VALUE));
    }

    /**
     * Floors at 0: Rewind(10000) at 4000 ms seeks to 0.
     */
    public void Rewind(int milliseconds) {
        int current = CurrentPosition();
        SeekTo(Math.max(current - milliseconds, 0));
    }

    /**
     * Without a prepared player, returns the saved position only while paused, and 0 otherwise.
     */
    public int CurrentPosition() {
        if (exoPlayer != null && isExoPlayerPrepared) {
            return (int) exoPlayer.getCurrentPosition();
        }
        return stateManager.isPaused ? stateManager.position : 0;
    }

    /**
     * When fading is disabled, jumps straight to full volume. stopFade raises the volume to 1.0,
     * so the mute after it is needed before the ramp starts.
     */
    private void startFadeIn() {
        if (!enableFadeIn) {
            if (exoPlayer != null) exoPlayer.setVolume(1.0f);
            return;
        }
        stopFade();
        isFadingIn = true;
        long startTime = System.currentTimeMillis();
        if (exoPlayer != null) exoPlayer.setVolume(0.0f);
        fadeRunnable = new CosineFadeIn(this, startTime);
        fadeHandler.postDelayed(fadeRunnable, 50);
    }

    /**
     * Also restores full volume, so Stop and OnStop leave the volume at 1.0 before the player is
     * released.
     */
    private void stopFade() {
        isFadingIn = false;
        if (fadeRunnable != null) {
            fadeHandler.removeCallbacks(fadeRunnable);
            fadeRunnable = null;
        }
        if (exoPlayer != null) exoPlayer.setVolume(1.0f);
    }

    public void FadeDuration(int duration) {
        if (duration > 0) fadeDuration = duration;
    }

    public void EnableFadeIn(boolean enable) { enableFadeIn = enable; }

    /**
     * Needs a playlist and a selected index, so a Source that is not a playlist entry never
     * advances. Shuffle takes precedence over the repeat mode.
     */
    private void handleRepeatMode() {
        if (playlist == null || playlist.isEmpty() || currentSongIndex < 0) return;
        if (isShuffleEnabled) { playShuffled(); return; }
        switch (currentRepeatMode) {
            case RepeatOne: restartCurrentSong(); break;
            case RepeatAll: playNextInPlaylist(); break;
            case RepeatOff: playNextOrStop(); break;
        }
    }

    /**
     * Draws until the index differs from the previous one, which ends because there are at least
     * two entries. A single entry is restarted instead.
     */
    private void playShuffled() {
        if (playlist.size() > 1) {
            int previousIndex = currentSongIndex;
            do { currentSongIndex = random.nextInt(playlist.size()); }
            while (currentSongIndex == previousIndex);
            playSongAtIndex(currentSongIndex);
        } else restartCurrentSong();
    }

    /**
     * Wraps to 0 after the last entry: with 3 entries, index 2 moves to 0.
     */
    private void playNextInPlaylist() {
        currentSongIndex = (playlist.size() == 1) ? 0 :
                (currentSongIndex < playlist.size() - 1) ? currentSongIndex + 1 : 0;
        playSongAtIndex(currentSongIndex);
    }

    /**
     * Does nothing when there is no player.
     */
    private void restartCurrentSong() {
        if (exoPlayer != null) {
            exoPlayer.seekTo(0L);
            exoPlayer.play();
            SongIndexChanged(currentSongIndex + 1);
        }
    }

    /**
     * At the last entry, stops, resets the index to -1 and fires SongIndexChanged(0). Otherwise it
     * advances by one.
     */
    private void playNextOrStop() {
        if (currentSongIndex < playlist.size() - 1) {
            currentSongIndex++;
            playSongAtIndex(currentSongIndex);
        } else { Stop(); currentSongIndex = -1; SongIndexChanged(0); }
    }

    /**
     * Source resolves the index again through indexOf. With [a, b, a], playing index 2 moves
     * currentSongIndex to 0, and the delayed callback reports 1. SongIndexChanged can fire twice:
     * once from Source and once 100 ms later. Playback starts only if the reload left a prepared
     * player, from silence, with a fade when fading is enabled.
     */
    private void playSongAtIndex(int index) {
        if (index >= 0 && index < playlist.size()) {
            currentSongIndex = index;
            stopCurrentPlaybackIfNeeded();
            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
            Source(playlist.get(index));
            new Handler().postDelayed(() -> {
                if (exoPlayer != null && isExoPlayerPrepared) {
                    exoPlayer.setVolume(0.0f);
                    exoPlayer.play();
                    startFadeIn();
                    SongIndexChanged(currentSongIndex + 1);
                }
            }, 100);
        }
    }

    /**
     * MediaNext fires right away with the 1-based index and the source, before the delayed start
     * in playSongAtIndex.
     */
    public void Next() {
        if (playlist == null || playlist.isEmpty()) return;
        int nextIndex = getNextIndex();
        if (nextIndex >= 0 && nextIndex < playlist.size()) {
            playSongAtIndex(nextIndex);
            MediaNext(nextIndex + 1, playlist.get(nextIndex));
        }
    }

    /**
     * With nothing selected (-1) and shuffle off, the next index is 0. With shuffle on, any index
     * other than the current one can be drawn.
     */
    private int getNextIndex() {
        if (playlist.size() == 0) return -1;
        if (playlist.size() == 1) return 0;
        if (isShuffleEnabled) {
            int nextIndex;
            do { nextIndex = random.nextInt(playlist.size()); }
            while (nextIndex == currentSongIndex);
            return nextIndex;
        } else return (currentSongIndex < playlist.size() - 1) ? currentSongIndex + 1 : 0;
    }

    public void Previous() {
        if (playlist == null || playlist.isEmpty()) return;
        int prevIndex = getPreviousIndex();
        if (prevIndex >= 0 && prevIndex < playlist.size()) {
            playSongAtIndex(prevIndex);
            MediaPrevious(prevIndex + 1, playlist.get(prevIndex));
        }
    }

    /**
     * Index 0 or -1 wraps to the last entry: with 4 entries, Previous from 0 gives 3.
     */
    private int getPreviousIndex() {
        if (playlist.size() == 0) return -1;
        if (playlist.size() == 1) return 0;
        return (currentSongIndex > 0) ? currentSongIndex - 1 : playlist.size() - 1;
    }

    /**
     * Copies the given list, so later changes to the caller's list are not seen. Null or empty
     * gives an empty playlist. The selection is reset to none.
     */
    public void SetPlaylist(List sources) {
        playlist = (sources == null || sources.isEmpty()) ? new ArrayList<>() : new ArrayList<>(sources);
        currentSongIndex = -1;
        PlaylistSet();
        SongIndexChanged(0);
    }

    public List GetPlaylist() { return (playlist != null) ? playlist : new ArrayList<>(); }

    public int SongsCount() { return (playlist != null) ? playlist.size() : 0; }

    /**
     * Unknown mode strings are ignored. currentRepeatMode drives handleRepeatMode. The player's
     * own repeat mode is set only if a player exists now, and every new player starts with
     * setRepeatMode(Player.REPEAT_MODE_OFF).
     */
    public void Repeat(String mode) {
        RepeatMode repeatMode = RepeatMode.fromUnderlyingValue(mode);
        if (repeatMode == null) return;
        currentRepeatMode = repeatMode;
        if (exoPlayer != null) {
            switch (repeatMode) {
                case RepeatOff: exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF); break;
                case RepeatOne: exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE); break;
                case RepeatAll: exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL); break;
            }
            // When a player exists, changing the repeat mode also ends the loop checker. isLooping
            // and the loop bounds keep their values.
            stopLoopMonitoring();
        }
    }

    public void Shuffle(boolean enabled) { isShuffleEnabled = enabled; }

    /**
     * Rejected unless 0 <= start < end <= Duration(). Duration() is 0 until a prepared source
     * reports a known length, so loops can only be set once that length is known. Loop(5000,
     * 10000) on a 180000 ms track seeks to 5000 and starts the checker.
     */
    public void Loop(int loopStart, int loopEnd) {
        int duration = Duration();
        if (loopStart < 0 || loopEnd <= loopStart || loopEnd > duration) return;
        this.loopStart = loopStart; this.loopEnd = loopEnd; this.isLooping = true;
        if (exoPlayer != null) { exoPlayer.seekTo(this.loopStart); startLoopMonitoring(); }
    }

    public void DisableLoop() {
        isLooping = false; loopStart = 0; loopEnd = 0; stopLoopMonitoring();
    }

    /**
     * Stops any previous checker first, so only one is posted.
     */
    private void startLoopMonitoring() { stopLoopMonitoring(); loopRunnable = new LoopChecker(this); loopHandler.post(loopRunnable); }

    private void stopLoopMonitoring() {
        if (loopRunnable != null) { loopHandler.removeCallbacks(loopRunnable); loopRunnable = null; }
    }
    
    /**
     * Picks a parser by detectStreamType(mediaSource) and tries it on each entry in order; the
     * first entry it accepts ends the call. HLS, DASH, RTMP and RTSP have their own parsers.
     * SMOOTH_STREAMING, AUDIO, PROGRESSIVE and UNKNOWN use processGenericMetadata. If no entry is
     * accepted, a looser pass over all entries follows.
     */
    public final void processExoPlayerMetadata(Metadata metadata) {
        Log.d("JoeDevMedia", "=== PROCESSING METADATA (Multi-Protocol) ===");
        Log.d("JoeDevMedia", "Total metadata entries: " + metadata.length());
        boolean metadataProcessed = false;
        String streamType = detectStreamType(mediaSource);
        Log.d("JoeDevMedia", "Detected stream type: " + streamType);
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            String entryType = entry.getClass().getName();
            String entryString = entry.toString();
            Log.d("JoeDevMedia", "Entry " + i + ": " + entryType);
            Log.d("JoeDevMedia", "Content: " + entryString);
            switch (streamType) {
                case "SHOUTCAST":
                case "ICECAST": metadataProcessed = processShoutcastMetadata(entry, entryType, entryString); break;
                case "HLS": metadataProcessed = processHLSMetadata(entry, entryType, entryString); break;
                case "DASH": metadataProcessed = processDASHMetadata(entry, entryType, entryString); break;
                case "RTMP": case "RTSP": metadataProcessed = processRTMPMetadata(entry, entryType, entryString); break;
                case "YOUTUBE": case "TWITCH": metadataProcessed = processLiveStreamingMetadata(entry, entryType, entryString); break;
                default: metadataProcessed = processGenericMetadata(entry, entryType, entryString); break;
            }
            if (metadataProcessed) {
                Log.d("JoeDevMedia", "Metadata processed successfully for " + streamType);
                return;
            }
        }
        if (!metadataProcessed) extractGenericMetadataFromAllEntries(metadata);
    }
    
    /**
     * Reads the entry's private title field by reflection. If that field is missing or empty,
     * parses toString() instead. For text like title="A - B", url=..., the quoted pattern gives "A
     * - B". For unquoted title=A - B, url=..., the second pattern stops at the comma and gives the
     * same.
     */
    private String extractTitleFromIcyInfo(Metadata.Entry entry) {
        try {
            Field titleField = entry.getClass().getDeclaredField("title");
            titleField.setAccessible(true);
            String title = (String) titleField.get(entry);
            if (title != null && !title.isEmpty()) {
                Log.d("JoeDevMedia", "Direct field access - title: " + title);
                return title;
            }
        } catch (Exception e) { Log.d("JoeDevMedia", "Direct field access failed: " + e.getMessage()); }
        String entryString = entry.toString();
        if (entryString != null && !entryString.isEmpty()) {
            Pattern pattern = Pattern.compile("title=['\"]([^'\"]+)['\"]");
            Matcher matcher = pattern.matcher(entryString);
            if (matcher.find()) { String t = matcher.group(1); Log.d("JoeDevMedia", "Extracted from toString: " + t); return t; }
            pattern = Pattern.compile("title=([^,}]+)");
            matcher = pattern.matcher(entryString);
            if (matcher.find()) { String t = matcher.group(1).trim(); Log.d("JoeDevMedia", "Extracted from toString (alt): " + t); return t; }
        }
        return null;
    }
    
    /**
     * Tries, in order: the title of an entry whose class name contains IcyInfo, then a
     * StreamTitle/title pattern in its text, then ID3 frame ids in its text. The first success
     * goes to processAndUpdateShoutcastMetadata and is reported as handled even if that method
     * later rejects it.
     */
    private boolean processShoutcastMetadata(Metadata.Entry entry, String entryType, String entryString) {
        Log.d("JoeDevMedia", "Processing Shoutcast/Icecast metadata");
        if (entryType.contains("IcyInfo")) {
            Log.d("JoeDevMedia", "Found IcyInfo - attempting extraction");
            String title = extractTitleFromIcyInfo(entry);
            if (title != null && !title.isEmpty()) {
                Log.d("JoeDevMedia", "Extracted from IcyInfo: " + title);
                processAndUpdateShoutcastMetadata(title);
                return true;
            }
        }
        if (entryString != null && !entryString.isEmpty()) {
            if (entryString.contains("StreamTitle") || entryString.contains("title=")) {
                Log.d("JoeDevMedia", "Found Shoutcast pattern in string");
                String songInfo = extractUsingRegex(entryString);
                if (songInfo != null && !songInfo.isEmpty()) {
                    Log.d("JoeDevMedia", "Regex extracted: " + songInfo);
                    processAndUpdateShoutcastMetadata(songInfo);
                    return true;
                }
            }
            if (entryString.contains("TIT2") || entryString.contains("TALB") ||
                    entryString.contains("TPE1") || entryString.contains("COMM")) {
                Log.d("JoeDevMedia", "Found ID3 tags in stream");
                String id3Data = extractID3FromStream(entryString);
                if (id3Data != null && !id3Data.isEmpty()) {
                    Log.d("JoeDevMedia", "Extracted ID3: " + id3Data);
                    processAndUpdateShoutcastMetadata(id3Data);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The toString fallback is reached only when both fields exist and one of them is null. A
     * missing field jumps to the catch and returns null.
     */
    private String extractHLSEventMetadata(Metadata.Entry entry) {
        try {
            Field schemeIdUriField = entry.getClass().getDeclaredField("schemeIdUri");
            Field valueField = entry.getClass().getDeclaredField("value");
            schemeIdUriField.setAccessible(true);
            valueField.setAccessible(true);
            String scheme = (String) schemeIdUriField.get(entry);
            String value = (String) valueField.get(entry);
            if (scheme != null && value != null) return scheme + ": " + value;
            String entryString = entry.toString();
            Pattern pattern = Pattern.compile("schemeIdUri=([^,]+),\\s*value=([^,}]+)");
            Matcher matcher = pattern.matcher(entryString);
            if (matcher.find()) return matcher.group(1) + ": " + matcher.group(2);
        } catch (Exception e) { Log.d("JoeDevMedia", "Reflection failed for HLS: " + e.getMessage()); }
        return null;
    }
    
    /**
     * Accepts an event message (by class name), quality text from playlist attributes, or a
     * NAME=/TITLE= value. Quality text counts as handled even though updateStreamQualityInfo only
     * logs it, so no event fires for that entry and later entries are not tried.
     */
    private boolean processHLSMetadata(Metadata.Entry entry, String entryType, String entryString) {
        Log.d("JoeDevMedia", "Processing HLS metadata");
        try {
            if (entryType.contains("EventMessage") || entryType.contains("emsg")) {
                Log.d("JoeDevMedia", "Found HLS Event Message");
                String eventInfo = extractHLSEventMetadata(entry);
                if (eventInfo != null && !eventInfo.isEmpty()) {
                    updateStreamMetadata(eventInfo, "HLS", "");
                    return true;
                }
            }
            if (entryString == null) return false;
            if (entryString.contains("#EXT-X-STREAM-INF") || entryString.contains("#EXTINF") ||
                    entryString.contains("BANDWIDTH") || entryString.contains("RESOLUTION")) {
                String qualityInfo = extractHLSQualityInfo(entryString);
                if (qualityInfo != null && !qualityInfo.isEmpty()) {
                    updateStreamQualityInfo(qualityInfo);
                    return true;
                }
            }
            if (entryString.contains("NAME=") || entryString.contains("TITLE=")) {
                // Takes the NAME= or TITLE= value up to the next comma or line end, ignoring case.
                String name = extractValueFromPattern(entryString, "(?:NAME|TITLE)=([^,\\n]+)");
                if (name != null && !name.isEmpty()) {
                    updateStreamMetadata(name, "HLS", "");
                    return true;
                }
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error processing HLS metadata", e); }
        return false;
    }
    
    /**
     * Joins the parts it finds with " • " in a fixed order: bandwidth, resolution, codec, frame
     * rate, audio group, subtitle group, then NAME in parentheses. For
     * BANDWIDTH=2560000,RESOLUTION=1280x720,CODECS="avc1.4d401f,mp4a.40.2",FRAME-RATE=29.970 the
     * result is "2560kbps • 1280x720 • H.264 • 29.97fps". Returns null when nothing is found.
     */
    private String extractHLSQualityInfo(String entryString) {
        Log.d("JoeDevMedia", "Extracting HLS quality info");
        try {
            StringBuilder qualityInfo = new StringBuilder();
            // 1. Bandwidth
            String bandwidth = extractValueFromPattern(entryString, "BANDWIDTH=(\\d+)");
            if (bandwidth != null && !bandwidth.isEmpty()) {
                try {
                    int bw = Integer.parseInt(bandwidth);
                    if (bw >= 1000) qualityInfo.append(bw / 1000).append("kbps");
                    else qualityInfo.append(bw).append("bps");
                } catch (NumberFormatException e) { qualityInfo.append(bandwidth).append("bps"); }
            }
            // 2. Resolution
            String resolution = extractValueFromPattern(entryString, "RESOLUTION=(\\d+x\\d+)");
            if (resolution != null && !resolution.isEmpty()) {
                if (qualityInfo.length() > 0) qualityInfo.append(" • ");
                qualityInfo.append(resolution);
            }
            // 3. Codecs
            String codecs = extractValueFromPattern(entryString, "CODECS=\"([^\"]+)\"");
            if (codecs != null && !codecs.isEmpty()) {
                if (qualityInfo.length() > 0) qualityInfo.append(" • ");
                // The first codec family found names the whole list, with video checked before
                // audio, so avc1 plus mp4a shows as H.264. Unknown codecs show their first
                // comma-separated entry.
                if (codecs.contains("avc1") || codecs.contains("h264")) qualityInfo.append("H.264");
                else if (codecs.contains("hevc") || codecs.contains("h265")) qualityInfo.append("H.265");
                else if (codecs.contains("av01")) qualityInfo.append("AV1");
                else if (codecs.contains("vp9")) qualityInfo.append("VP9");
                else if (codecs.contains("mp4a")) qualityInfo.append("AAC");
                else if (codecs.contains("opus")) qualityInfo.append("Opus");
                else {
                    String[] parts = codecs.split(",");
                    if (parts.length > 0) qualityInfo.append(parts[0].trim().replace("\"", "").replace("'", ""));
                }
            }
            // 4. Frame Rate
            String frameRate = extractValueFromPattern(entryString, "FRAME-RATE=([\\d\\.]+)");
            if (frameRate != null && !frameRate.isEmpty()) {
                if (qualityInfo.length() > 0) qualityInfo.append(" • ");
                try {
                    // Whole rates print without decimals, so 30.0 gives "30fps". Other rates use
                    // %.2f in the default locale, whose decimal separator may be a comma.
                    float fr = Float.parseFloat(frameRate);
                    if (fr == Math.round(fr)) qualityInfo.append((int)fr).append("fps");
                    else qualityInfo.append(String.format("%.2f", fr)).append("fps");
                } catch (NumberFormatException e) { qualityInfo.append(frameRate).append("fps"); }
            }
            // 5. Audio
            String audio = extractValueFromPattern(entryString, "AUDIO=\"([^\"]+)\"");
            if (audio != null && !audio.isEmpty()) {
                if (qualityInfo.length() > 0) qualityInfo.append(" • ");
                qualityInfo.append("Audio: ").append(audio);
            }
            // 6. Subtitles
            String subtitles = extractValueFromPattern(entryString, "SUBTITLES=\"([^\"]+)\"");
            if (subtitles != null && !subtitles.isEmpty()) {
                if (qualityInfo.length() > 0) qualityInfo.append(" • ");
                qualityInfo.append("Subs: ").append(subtitles);
            }
            // 7. Name
            String name = extractValueFromPattern(entryString, "NAME=\"([^\"]+)\"");
            if (name != null && !name.isEmpty()) {
                if (qualityInfo.length() > 0) { qualityInfo.append(" (").append(name).append(")"); }
                else { qualityInfo.append(name); }
            }
            // 8. If no info, try to extract segment info
            if (qualityInfo.length() == 0) {
                // Used only when none of the attributes above was found: "#EXTINF:6.006,seg1"
                // yields "Segment: 6.0s • seg1".
                String segmentDuration = extractValueFromPattern(entryString, "#EXTINF:([\\d\\.]+),");
                if (segmentDuration != null && !segmentDuration.isEmpty()) {
                    try { float sd = Float.parseFloat(segmentDuration); qualityInfo.append("Segment: ").append(String.format("%.1f", sd)).append("s"); }
                    catch (NumberFormatException e) { qualityInfo.append("Segment: ").append(segmentDuration).append("s"); }
                }
                Pattern pattern = Pattern.compile("#EXTINF:[\\d\\.]+,\\s*(.+)");
                Matcher matcher = pattern.matcher(entryString);
                if (matcher.find()) {
                    String segmentName = matcher.group(1).trim();
                    if (!segmentName.isEmpty() && !segmentName.equals("#EXT-X-ENDLIST")) {
                        if (qualityInfo.length() > 0) qualityInfo.append(" • ");
                        qualityInfo.append(segmentName);
                    }
                }
            }
            String result = qualityInfo.toString().trim();
            if (result.isEmpty()) return null;
            Log.d("JoeDevMedia", "HLS Quality Info: " + result);
            return result;
        } catch (Exception e) { Log.e("JoeDevMedia", "Error extracting HLS quality info", e); return null; }
    }
    
    /**
     * Decodes the private messageData bytes as UTF-8. If they are null, empty or blank, looks for
     * messageData=[...] in toString() and decodes that as hex, returning the raw bracket text if
     * decoding throws, for example on an odd digit count. A missing field jumps to the catch and
     * returns null.
     */
    private String extractDASHEventMetadata(Metadata.Entry entry) {
        try {
            Field messageDataField = entry.getClass().getDeclaredField("messageData");
            messageDataField.setAccessible(true);
            byte[] messageData = (byte[]) messageDataField.get(entry);
            if (messageData != null && messageData.length > 0) {
                String dataString = new String(messageData, "UTF-8").trim();
                if (!dataString.isEmpty()) return dataString;
            }
            String entryString = entry.toString();
            Pattern pattern = Pattern.compile("messageData=\\[(.*?)\\]");
            Matcher matcher = pattern.matcher(entryString);
            if (matcher.find()) {
                String messageDataHex = matcher.group(1);
                if (messageDataHex != null && !messageDataHex.isEmpty()) {
                    try {
                        byte[] bytes = hexStringToByteArray(messageDataHex.replace(" ", ""));
                        String decoded = new String(bytes, "UTF-8").trim();
                        return decoded;
                    } catch (Exception e) { return messageDataHex; }
                }
            }
        } catch (Exception e) { Log.d("JoeDevMedia", "Reflection failed for DASH: " + e.getMessage()); }
        return null;
    }
    
    /**
     * Picks one branch from markers in the text: MPD markers first, then segment templates or
     * lists, then Representation, then a list of MPD attributes. In the first branch, text
     * containing MPD, video, bandwidth="5000000", codecs="avc1.640028" and mimeType="video/mp4"
     * gives "Video • 5.0Mbps • H.264 • video/mp4".
     */
    private String extractDASHStreamInfo(String entryString) {
        Log.d("JoeDevMedia", "Extracting DASH stream info");
        try {
            StringBuilder streamInfo = new StringBuilder();
            if (entryString.contains("MPD") || entryString.contains("MediaPresentationDescription")) {
                if (entryString.contains("video") || entryString.contains("Video")) streamInfo.append("Video");
                else if (entryString.contains("audio") || entryString.contains("Audio")) streamInfo.append("Audio");
                else if (entryString.contains("text") || entryString.contains("subtitle")) streamInfo.append("Subtitles");
                else streamInfo.append("Media");
                String bandwidth = extractValueFromPattern(entryString, "bandwidth=\"(\\d+)\"");
                if (bandwidth != null && !bandwidth.isEmpty()) { try { int bw = Integer.parseInt(bandwidth); if (streamInfo.length() > 0) streamInfo.append(" • "); if (bw >= 1000000) streamInfo.append(String.format("%.1f", bw / 1000000.0)).append("Mbps"); else if (bw >= 1000) streamInfo.append(bw / 1000).append("kbps"); else streamInfo.append(bw).append("bps"); } catch (NumberFormatException e) { streamInfo.append(" • ").append(bandwidth).append("bps"); } }
                String codecs = extractValueFromPattern(entryString, "codecs=\"([^\"]+)\"");
                // Codecs that are not recognised are shown up to their first dot, so mp4v.20.9
                // shows as mp4v.
                if (codecs != null && !codecs.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); if (codecs.contains("avc") || codecs.contains("h264")) streamInfo.append("H.264"); else if (codecs.contains("hev") || codecs.contains("h265")) streamInfo.append("H.265"); else if (codecs.contains("av01")) streamInfo.append("AV1"); else if (codecs.contains("vp9")) streamInfo.append("VP9"); else if (codecs.contains("mp4a")) streamInfo.append("AAC"); else { String[] parts = codecs.split("\\."); if (parts.length > 0) streamInfo.append(parts[0]); else streamInfo.append(codecs.replace("\"", "")); } }
                String mimeType = extractValueFromPattern(entryString, "mimeType=\"([^\"]+)\"");
                if (mimeType != null && !mimeType.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); streamInfo.append(mimeType.replace("\"", "")); }
                if (entryString.contains("Period") || entryString.contains("AdaptationSet")) { String id = extractValueFromPattern(entryString, "id=\"([^\"]+)\""); if (id != null && !id.isEmpty()) { if (streamInfo.length() > 0) { streamInfo.append(" ["); streamInfo.append(id); streamInfo.append("]"); } else { streamInfo.append("ID: ").append(id); } } }
            } else if (entryString.contains("SegmentTemplate") || entryString.contains("SegmentList")) {
                streamInfo.append("Segmented");
                String timescale = extractValueFromPattern(entryString, "timescale=\"(\\d+)\"");
                if (timescale != null && !timescale.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); streamInfo.append("TS: ").append(timescale); }
                String duration = extractValueFromPattern(entryString, "duration=\"(\\d+)\"");
                if (duration != null && !duration.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); try { int dur = Integer.parseInt(duration); streamInfo.append("Dur: ").append(dur).append(" units"); } catch (NumberFormatException e) { streamInfo.append("Dur: ").append(duration); } }
                String media = extractValueFromPattern(entryString, "media=\"([^\"]+)\"");
                if (media != null && !media.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); if (media.contains(".mp4") || media.contains(".m4s")) { streamInfo.append("MP4 Segments"); } else if (media.contains(".ts")) { streamInfo.append("TS Segments"); } else if (media.contains(".webm")) { streamInfo.append("WebM Segments"); } else { streamInfo.append("Media Pattern"); } }
            } else if (entryString.contains("Representation")) {
                streamInfo.append("Representation");
                String id = extractValueFromPattern(entryString, "id=\"([^\"]+)\"");
                if (id != null && !id.isEmpty()) { streamInfo.append(" ").append(id); }
                String width = extractValueFromPattern(entryString, "width=\"(\\d+)\"");
                String height = extractValueFromPattern(entryString, "height=\"(\\d+)\"");
                if (width != null && height != null && !width.isEmpty() && !height.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); streamInfo.append(width).append("x").append(height); }
                String frameRate = extractValueFromPattern(entryString, "frameRate=\"([^\"]+)\"");
                // A frame rate of the form n/1 prints as "nfps", so 30/1 gives "30fps". Other
                // fractions, such as 30000/1001, print as given.
                if (frameRate != null && !frameRate.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); String fr = frameRate.replace("\"", ""); if (fr.matches("\\d+/1")) { String[] parts = fr.split("/"); streamInfo.append(parts[0]).append("fps"); } else { streamInfo.append(fr).append("fps"); } }
            } else {
                String[] attributes = {"profiles", "type", "availabilityStartTime", "minimumUpdatePeriod", "minBufferTime", "suggestedPresentationDelay"};
                for (String attr : attributes) {
                    String value = extractValueFromPattern(entryString, attr + "=\"([^\"]+)\"");
                    // camelCase attribute names become spaced words with a capital first letter,
                    // so minBufferTime shows as "Min Buffer Time: ...".
                    if (value != null && !value.isEmpty()) { if (streamInfo.length() > 0) streamInfo.append(" • "); String displayName = attr.replaceAll("([A-Z])", " $1").trim(); displayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1); streamInfo.append(displayName).append(": ").append(value); }
                }
                // Used only when no attribute matched: shows the domain of the first http(s) URL,
                // or else up to three Capitalized="value" pairs, matched case-sensitively.
                if (streamInfo.length() == 0) {
                    Pattern urlPattern = Pattern.compile("(https?://[^\\s\"]+)");
                    Matcher urlMatcher = urlPattern.matcher(entryString);
                    if (urlMatcher.find()) { String url = urlMatcher.group(1); streamInfo.append("URL: ").append(extractDomainFromUrl(url)); }
                    else {
                        Pattern attrPattern = Pattern.compile("([A-Z][a-z]+(?:[A-Z][a-z]+)*)=\"([^\"]+)\"");
                        Matcher attrMatcher = attrPattern.matcher(entryString);
                        int count = 0;
                        while (attrMatcher.find() && count < 3) { if (streamInfo.length() > 0) streamInfo.append(" • "); streamInfo.append(attrMatcher.group(1)).append(": ").append(attrMatcher.group(2)); count++; }
                    }
                }
            }
            String result = streamInfo.toString().trim();
            if (result.isEmpty()) return null;
            Log.d("JoeDevMedia", "DASH Stream Info: " + result);
            return result;
        } catch (Exception e) { Log.e("JoeDevMedia", "Error extracting DASH stream info", e); return null; }
    }
    
    private String extractDomainFromUrl(String url) {
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            if (host.startsWith("www.")) host = host.substring(4);
            String[] parts = host.split("\\.");
            if (parts.length >= 2) return parts[parts.length - 2] + "." + parts[parts.length - 1];
            return host;
        } catch (Exception e) { return "Unknown"; }
    }
    
    /**
     * Event messages go to updateStreamMetadata. Text containing lowercase "mpd" or "Period" goes
     * to extractDASHStreamInfo and is only logged, yet still counts as handled.
     */
    private boolean processDASHMetadata(Metadata.Entry entry, String entryType, String entryString) {
        Log.d("JoeDevMedia", "Processing DASH metadata");
        try {
            if (entryType.contains("EventMessage") || entryType.contains("emsg")) {
                Log.d("JoeDevMedia", "Found DASH Event Message");
                String eventData = extractDASHEventMetadata(entry);
                if (eventData != null && !eventData.isEmpty()) { updateStreamMetadata(eventData, "DASH", ""); return true; }
            }
            if (entryString != null && (entryString.contains("mpd") || entryString.contains("Period"))) {
                Log.d("JoeDevMedia", "Found DASH MPD/Period info");
                String streamInfo = extractDASHStreamInfo(entryString);
                if (streamInfo != null && !streamInfo.isEmpty()) { updateStreamQualityInfo(streamInfo); return true; }
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error processing DASH metadata", e); }
        return false;
    }
    
    /**
     * Takes the text from the first "{" to the last "}" and needs a title there. The result is
     * "title - artist (album)", with the title first. Without a title, text mentioning onMetaData
     * gives a fixed notice.
     */
    private String extractRTMPMetadata(String entryString) {
        try {
            if (entryString.contains("{") && entryString.contains("}")) {
                int startIndex = entryString.indexOf('{');
                int endIndex = entryString.lastIndexOf('}') + 1;
                if (startIndex >= 0 && endIndex > startIndex) {
                    String jsonPart = entryString.substring(startIndex, endIndex);
                    String title = extractValueFromPattern(jsonPart, "\"title\"\\s*:\\s*\"([^\"]+)\"");
                    String artist = extractValueFromPattern(jsonPart, "\"artist\"\\s*:\\s*\"([^\"]+)\"");
                    String album = extractValueFromPattern(jsonPart, "\"album\"\\s*:\\s*\"([^\"]+)\"");
                    if (title != null && !title.isEmpty()) {
                        StringBuilder metadata = new StringBuilder(title);
                        if (artist != null && !artist.isEmpty()) metadata.append(" - ").append(artist);
                        if (album != null && !album.isEmpty()) metadata.append(" (").append(album).append(")");
                        return metadata.toString();
                    }
                }
            }
            if (entryString.contains("onMetaData")) return "RTMP Stream Metadata Available";
        } catch (Exception e) { Log.e("JoeDevMedia", "Error extracting RTMP metadata", e); }
        return null;
    }
    
    /**
     * Returns true as soon as a value is handed to updateStreamMetadata, which may still drop it
     * as invalid. In the second path, an artist that is found becomes streamTitle.
     */
    private boolean processRTMPMetadata(Metadata.Entry entry, String entryType, String entryString) {
        Log.d("JoeDevMedia", "Processing RTMP/RTSP metadata");
        try {
            if (entryString == null) return false;
            if (entryString.contains("@setDataFrame") || entryString.contains("onMetaData") ||
                    entryString.contains("duration") || entryString.contains("width") || entryString.contains("height")) {
                String extractedInfo = extractRTMPMetadata(entryString);
                if (extractedInfo != null && !extractedInfo.isEmpty()) { updateStreamMetadata(extractedInfo, "RTMP", ""); return true; }
            }
            if (entryString.contains("title") || entryString.contains("artist")) {
                String title = extractValueFromPattern(entryString, "title[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?");
                String artist = extractValueFromPattern(entryString, "artist[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?");
                if (title != null && !title.isEmpty()) { updateStreamMetadata(title, "RTMP", artist != null ? artist : ""); return true; }
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error processing RTMP metadata", e); }
        return false;
    }
    
    /**
     * The title and artist patterns apply only when detectStreamType(mediaSource) returns one of
     * the labels tested here. An artist found this way becomes streamTitle.
     */
    private boolean processLiveStreamingMetadata(Metadata.Entry entry, String entryType, String entryString) {
        Log.d("JoeDevMedia", "Processing Live Streaming metadata");
        try {
            String streamType = detectStreamType(mediaSource);
            if (entryString != null) {
                String title = null, artist = null;
                if (streamType.equals("YOUTUBE") || streamType.equals("TWITCH")) {
                    title = extractValueFromPattern(entryString, "(?:liveTitle|title|streamTitle|broadcastTitle)[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?");
                    artist = extractValueFromPattern(entryString, "(?:channelName|author|streamer|broadcaster)[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?");
                }
                if (streamType.equals("FACEBOOK")) title = extractValueFromPattern(entryString, "(?:videoTitle|title|description)[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?");
                if (title != null && !title.isEmpty()) { updateStreamMetadata(title, streamType, artist != null ? artist : ""); return true; }
            }
            if (streamType.equals("YOUTUBE") && entryType.contains("Id3Frame")) {
                String youtubeMeta = extractYouTubeMetadata(entry);
                if (youtubeMeta != null && !youtubeMeta.isEmpty()) { updateStreamMetadata(youtubeMeta, "YOUTUBE", ""); return true; }
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error processing live streaming metadata", e); }
        return false;
    }
    
    /**
     * Reads the private id and data fields by reflection and decodes data as UTF-8. If either
     * field is null or data decodes to blank, falls back to toString() and accepts only TIT2 or
     * TIT3 frames, cleaned by cleanFrameData. A missing field jumps to the catch and returns null.
     */
    private String extractYouTubeMetadata(Metadata.Entry entry) {
        try {
            Field idField = entry.getClass().getDeclaredField("id");
            Field dataField = entry.getClass().getDeclaredField("data");
            idField.setAccessible(true);
            dataField.setAccessible(true);
            String id = (String) idField.get(entry);
            byte[] data = (byte[]) dataField.get(entry);
            if (id != null && data != null) {
                String dataString = new String(data, "UTF-8").trim();
                if (!dataString.isEmpty()) return "YouTube: " + dataString;
            }
            String entryString = entry.toString();
            Pattern pattern = Pattern.compile("id=([^,]+),\\s*data=\\[(.*?)\\]");
            Matcher matcher = pattern.matcher(entryString);
            if (matcher.find()) {
                String frameId = matcher.group(1);
                String frameData = matcher.group(2);
                if (frameId.contains("TIT2") || frameId.contains("TIT3"))
                    return "YouTube Title: " + cleanFrameData(frameData);
            }
        } catch (Exception e) { Log.d("JoeDevMedia", "Reflection failed for YouTube: " + e.getMessage()); }
        return null;
    }
    
    /**
     * Tries title, artist, track, name and song in that order, ignoring case, and each value ends
     * at a quote, comma or "}". "title=Foo, artist=Bar" gives "Foo". "name" also matches inside
     * longer keys such as filename=. Text with braces then goes to extractJSONMetadata.
     */
    private boolean processGenericMetadata(Metadata.Entry entry, String entryType, String entryString) {
        Log.d("JoeDevMedia", "Processing generic metadata");
        try {
            if (entryString != null && !entryString.isEmpty()) {
                String[] patterns = {
                    "title[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?",
                    "artist[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?",
                    "track[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?",
                    "name[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?",
                    "song[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)[\"']?"
                };
                for (String p : patterns) {
                    String value = extractValueFromPattern(entryString, p);
                    if (value != null && !value.isEmpty()) { updateStreamMetadata(value, "GENERIC", ""); return true; }
                }
                if (entryString.contains("{") && entryString.contains("}")) { String jsonMeta = extractJSONMetadata(entryString); if (jsonMeta != null && !jsonMeta.isEmpty()) { updateStreamMetadata(jsonMeta, "JSON", ""); return true; } }
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error processing generic metadata", e); }
        return false;
    }
    
    /**
     * Frame ids are tried in the order TIT2, TPE1, TALB, COMM, and the rest of the line after the
     * first colon is taken, so "TIT2: Song" gives "Song". Text containing ID3 then gets a loose
     * alphanumeric match, which must be longer than 3 characters.
     */
    private String extractID3FromStream(String streamData) {
        try {
            String[] patterns = {"TIT2[^:]*:\\s*([^\\n]+)", "TPE1[^:]*:\\s*([^\\n]+)", "TALB[^:]*:\\s*([^\\n]+)", "COMM[^:]*:\\s*([^\\n]+)"};
            for (String p : patterns) { Pattern pattern = Pattern.compile(p); Matcher matcher = pattern.matcher(streamData); if (matcher.find()) { String result = matcher.group(1).trim(); if (!result.isEmpty()) return result; } }
            if (streamData.contains("ID3")) {
                Pattern pattern = Pattern.compile("ID3.*?([A-Za-z0-9\\s\\-\\.]+?)(?:ID3|$)");
                Matcher matcher = pattern.matcher(streamData);
                if (matcher.find()) { String result = matcher.group(1).trim(); if (!result.isEmpty() && result.length() > 3) return result; }
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error extracting ID3", e); }
        return null;
    }
    
    /**
     * Prefers title, then name, then track. If none is found, returns the whole brace span
     * prefixed with "JSON Metadata: ", so any text with a "{" before a "}" yields a value.
     */
    private String extractJSONMetadata(String jsonString) {
        try {
            int startIndex = jsonString.indexOf('{');
            int endIndex = jsonString.lastIndexOf('}') + 1;
            if (startIndex >= 0 && endIndex > startIndex) {
                String jsonPart = jsonString.substring(startIndex, endIndex);
                String title = extractValueFromPattern(jsonPart, "\"title\"\\s*:\\s*\"([^\"]+)\"");
                String name = extractValueFromPattern(jsonPart, "\"name\"\\s*:\\s*\"([^\"]+)\"");
                String track = extractValueFromPattern(jsonPart, "\"track\"\\s*:\\s*\"([^\"]+)\"");
                if (title != null && !title.isEmpty()) return title;
                if (name != null && !name.isEmpty()) return name;
                if (track != null && !track.isEmpty()) return track;
                return "JSON Metadata: " + jsonPart;
            }
        } catch (Exception e) { Log.e("JoeDevMedia", "Error extracting JSON", e); }
        return null;
    }
    
    /**
     * Case-insensitive patterns tried in order. When a pattern has two groups, the second (the
     * value) is returned, otherwise the first. "\"artist\":\"X\"" gives "X". "title = Foo Bar"
     * gives only "Foo", because the unquoted form stops at whitespace.
     */
    private String extractAnyMetadata(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] patterns = {
            "\"(title|artist|track|name|song)\"\\s*:\\s*\"([^\"]+)\"",
            "'(title|artist|track|name|song)'\\s*:\\s*'([^']+)'",
            "(?:title|artist|track|name|song)\\s*=\\s*([^,\\s\\}]+)",
            "([A-Za-z0-9].*?\\s+-\\s+[A-Za-z0-9].*)",
            "([A-Z][a-z]+(?:\\s+[A-Z][a-z]+)+\\s*[:-]\\s*[A-Za-z0-9].+)"
        };
        for (String p : patterns) {
            try { Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE); Matcher matcher = pattern.matcher(text); if (matcher.find()) { String value = matcher.groupCount() >= 2 ? matcher.group(2) : matcher.group(1); if (value != null && !value.trim().isEmpty()) return value.trim(); } }
            catch (Exception e) { continue; }
        }
        return null;
    }
    
    /**
     * Accepts the first entry whose extracted value passes isValidStreamMetadata. Otherwise it
     * only logs all entries joined by " | ".
     */
    private void extractGenericMetadataFromAllEntries(Metadata metadata) {
        Log.d("JoeDevMedia", "Attempting generic metadata extraction from all entries");
        StringBuilder allMetadata = new StringBuilder();
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            String entryString = entry.toString();
            if (entryString != null && !entryString.isEmpty()) {
                allMetadata.append(entryString).append(" | ");
                String extracted = extractAnyMetadata(entryString);
                if (extracted != null && !extracted.isEmpty()) {
                    Log.d("JoeDevMedia", "Generic extraction found: " + extracted);
                    if (isValidStreamMetadata(extracted)) { updateStreamMetadata(extracted, "GENERIC_EXTRACTED", ""); return; }
                }
            }
        }
        Log.d("JoeDevMedia", "Complete metadata dump: " + allMetadata.toString());
    }
    
    /**
     * Compiled ignoring case. Returns group 1 trimmed, or null when nothing matches or the pattern
     * has no group; in that case the exception is logged.
     */
    private String extractValueFromPattern(String text, String pattern) {
        if (text == null || pattern == null) return null;
        try { Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE); Matcher m = p.matcher(text); if (m.find()) return m.group(1).trim(); }
        catch (Exception e) { Log.e("JoeDevMedia", "Error in extractValueFromPattern", e); }
        return null;
    }
    
    /**
     * Strips brackets. Text made only of two-digit hex pairs is decoded as UTF-8 with control
     * characters removed. Anything else, or a blank decode, returns the stripped text.
     */
    private String cleanFrameData(String frameData) {
        if (frameData == null) return "";
        String cleaned = frameData.replaceAll("[\\[\\]]", "").trim();
        if (cleaned.matches("([0-9A-Fa-f]{2}\\s*)+")) {
            try { byte[] bytes = hexStringToByteArray(cleaned.replace(" ", "")); String decoded = new String(bytes, "UTF-8"); decoded = decoded.trim().replaceAll("[\\x00-\\x1F]", "").trim(); if (!decoded.isEmpty()) return decoded; }
            catch (Exception e) {}
        }
        return cleaned;
    }
    
    /**
     * Two hex digits per byte, high digit first, so 6 characters give 3 bytes. The length must be
     * even: an odd length reads past the end and throws StringIndexOutOfBoundsException.
     */
    private byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) { data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16)); }
        return data;
    }
    
    /**
     * Cleans and validates before posting, so rejected values never reach the main looper. There
     * the exact text is compared with currentSong. On a change, streamTitle becomes the artist or
     * "<type> Stream" (for example "HLS Stream"), MetadataUpdated fires, and the notification is
     * refreshed only for live sources.
     */
    private void updateStreamMetadata(String song, String streamType, String artist) {
        Log.d("JoeDevMedia", "Updating stream metadata from " + streamType + ": " + song);
        String finalSong = cleanText(song);
        if (!isValidStreamMetadata(finalSong) || finalSong.isEmpty()) { Log.d("JoeDevMedia", "Invalid metadata, ignoring: " + finalSong); return; }
        new Handler(context.getMainLooper()).post(() -> {
            boolean songChanged = !finalSong.equals(currentSong);
            if (songChanged) {
                String oldSong = currentSong;
                currentSong = finalSong;
                streamTitle = !artist.isEmpty() ? artist : streamType + " Stream";
                Log.d("JoeDevMedia", "UPDATING METADATA from " + streamType + ":");
                Log.d("JoeDevMedia", "  Previous: " + oldSong);
                Log.d("JoeDevMedia", "  New CurrentSong: " + currentSong);
                Log.d("JoeDevMedia", "  StreamTitle: " + streamTitle);
                MetadataUpdated(currentSong, streamTitle);
                updateMediaSessionState();
                lastMetadataUpdateTime = System.currentTimeMillis();
                if (isLiveStream()) updateNotificationForStream();
            } else { Log.d("JoeDevMedia", "No update needed, same metadata"); }
        });
    }
    
    /**
     * Quality text is only logged; nothing is published.
     */
    private void updateStreamQualityInfo(String qualityInfo) { Log.d("JoeDevMedia", "Stream quality info: " + qualityInfo); }
    
    /**
     * Rejects empty values, the listed placeholder words (whole value, ignoring case), anything
     * under 3 characters, values made only of digits, spaces and - : . such as "12:30", and
     * anything isTechnicalParameter flags.
     */
    private boolean isValidStreamMetadata(String metadata) {
        if (metadata == null || metadata.isEmpty()) return false;
        String lower = metadata.toLowerCase();
        String[] invalidValues = {"unknown", "untitled", "no title", "not available", "null", "none",
            "undefined", "", " ", "streaming", "live stream", "radio broadcast",
            "shoutcast server", "icecast server", "hls stream", "dash stream", "rtmp stream", "live", "online"};
        for (String invalid : invalidValues) if (lower.equals(invalid)) return false;
        if (metadata.length() < 3) return false;
        if (metadata.matches("^[\\d\\s\\-:\\.]+$")) return false;
        if (isTechnicalParameter(metadata)) return false;
        return true;
    }
    
    private String extractUsingRegex(String streamData) {
        if (streamData == null || streamData.isEmpty()) return null;
        String[][] patrones = {
            {"StreamTitle=['\"](.*?)['\"](?=[,;}\\s]|$)", "Pattern 1"},
            {"title=['\"](.*?)['\"](?=[,;}\\s]|$)", "Pattern 2"},
            {"StreamTitle=([^;]+)", "Pattern 3"},
            {"title=([^;]+)", "Pattern 4"},
            {"(?:StreamTitle|title)=['\"]?(.*?)(?:['\"]?(?=[,;}]|$)|$)", "Pattern 5"},
            {"([A-Za-z0-9].*?\\s+-\\s+[A-Za-z0-9].*)", "Pattern 6"},
            {"NowPlaying=['\"](.*?)['\"]", "NowPlaying con comillas"},
            {"current_song=['\"](.*?)['\"]", "current_song con guión bajo"},
            {"nowplaying=['\"](.*?)['\"]", "nowplaying minúsculas"},
            {"song=['\"](.*?)['\"]", "song simple"},
            {"\"title\"\\s*:\\s*\"([^\"]+)\"", "JSON title"},
            {"\"song\"\\s*:\\s*\"([^\"]+)\"", "JSON song"},
            {"<SONGTITLE>(.*?)</SONGTITLE>", "XML SHOUTCAST"},
            {"icy-name:\\s*(.*?)\\r?\\n", "Header icy-name"},
            {"StreamTitle=\"(.*?)\"", "Comillas dobles"},
            {"TITLE=(.*?)(?:;|$)", "TITLE mayúsculas sin comillas"},
            {"artist=['\"](.*?)['\"]", "artist con comillas"},
            {"Artist=['\"](.*?)['\"]", "Artist mayúscula con comillas"},
            {"title=['\"](.*?)['\"]", "title con comillas"},
            {"Title=['\"](.*?)['\"]", "Title mayúscula con comillas"},
            {"Artist=([^;]+)", "Artist sin comillas"},
            {"Title=([^;]+)", "Title sin comillas"},
            {"\"artist\"\\s*:\\s*\"([^\"]+)\".*?\"title\"\\s*:\\s*\"([^\"]+)\"", "JSON artist y title"},
            {"\"title\"\\s*:\\s*\"([^\"]+)\".*?\"artist\"\\s*:\\s*\"([^\"]+)\"", "JSON title y artist"},
            {"([A-Za-z0-9].*?)\\s+-\\s+([A-Za-z0-9].*)", "Formato Artista - Título"},
            {"x-audiocast-songtitle:\\s*(.*)", "Header Shoutcast v2"},
            {"icy-name:\\s*(.*?)\\r?\\n", "Nombre de estación"}
        };
        String[][] patronesArtista = {
            {"artist=['\"](.*?)['\"]", "artist con comillas"},
            {"Artist=['\"](.*?)['\"]", "Artist mayúscula con comillas"},
            {"title=['\"](.*?)['\"]", "title con comillas"},
            {"Title=['\"](.*?)['\"]", "Title mayúscula con comillas"},
            {"Artist=([^;]+)", "Artist sin comillas"},
            {"Title=([^;]+)", "Title sin comillas"},
            {"\"artist\"\\s*:\\s*\"([^\"]+)\".*?\"title\"\\s*:\\s*\"([^\"]+)\"", "JSON artist y title"},
            {"\"title\"\\s*:\\s*\"([^\"]+)\".*?\"artist\"\\s*:\\s*\"([^\"]+)\"", "JSON title y artist"},
            {"([A-Za-z0-9].*?)\\s+-\\s+([A-Za-z0-9].*)", "Formato Artista - Título"},
            {"x-audiocast-songtitle:\\s*(.*)", "Header Shoutcast v2"},
            {"icy-name:\\s*(.*?)\\r?\\n", "Nombre de estación"}
        };
        // Of the two tables, this loop searches patronesArtista, compiled ignoring case, in order,
        // and returns the first non-empty result. For "StreamTitle='A - B';" the title pattern
        // matches inside StreamTitle and gives "A - B". Two-group patterns contribute only group 1
        // unless the pattern text contains the literal artist.*title or Artist.*Title.
        for (String[] patron : patronesArtista) {
            try {
                Pattern pattern = Pattern.compile(patron[0], Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(streamData);
                if (matcher.find()) {
                    String songInfo = "";
                    if (patron[0].contains("artist.*title") || patron[0].contains("Artist.*Title")) {
                        String artist = matcher.group(1) != null ? matcher.group(1).trim() : "";
                        String title = matcher.group(2) != null ? matcher.group(2).trim() : "";
                        if (!artist.isEmpty() && !title.isEmpty()) songInfo = artist + " - " + title;
                        else if (!title.isEmpty()) songInfo = title;
                        else if (!artist.isEmpty()) songInfo = artist;
                    } else songInfo = matcher.group(1).trim();
                    if (!songInfo.isEmpty()) { Log.d("JoeDevMedia", patron[1] + " encontrado: " + songInfo); return songInfo; }
                }
            } catch (Exception e) { Log.e("JoeDevMedia", "Error con patrón: " + patron[1], e); }
        }
        return null;
    }
    
    private void fetchMetadataFromStatusPage(String baseUrl) {
        new Thread(() -> { try { URL url = new URL(baseUrl); String host = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort(); String[] endpoints = {"/status-json.xsl","/status.xsl","/api/nowplaying","/api/nowplaying/1","/currentsong","/admin.cgi?mode=viewxml","/7.html","/stats","/streaminfo","/playing","/metadata"}; for (String endpoint : endpoints) { String response = fetchUrlContent(host + endpoint); if (response != null && !response.isEmpty()) { String metadata = extractFromStatusPage(response, endpoint); if (metadata != null && !metadata.isEmpty()) { new Handler(context.getMainLooper()).post(() -> { currentSong = metadata; MetadataUpdated(currentSong, ""); }); return; } } } } catch (Exception e) { Log.e("JoeDevMedia", "Error fetching status page", e); } }).start();
    }
    
    private String fetchUrlContent(String urlString) {
        try { URL url = new URL(urlString); HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("GET"); conn.setConnectTimeout(5000); conn.setReadTimeout(5000); int responseCode = conn.getResponseCode(); if (responseCode == 200) { InputStream is = conn.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(is)); StringBuilder response = new StringBuilder(); String line; while ((line = reader.readLine()) != null) response.append(line); reader.close(); conn.disconnect(); return response.toString(); } conn.disconnect(); } catch (Exception e) { Log.e("JoeDevMedia", "Error fetching URL: " + urlString, e); } return null;
    }
    
    private String extractFromStatusPage(String response, String endpoint) {
        try { if (endpoint.contains("json")) return extractFromJson(response); else if (endpoint.contains("7.html")) return extractFromShoutcast7(response); else if (endpoint.contains("currentsong") || endpoint.contains("playing")) return response.trim(); else return extractFromHtml(response); } catch (Exception e) { Log.e("JoeDevMedia", "Error extracting from " + endpoint, e); } return null;
    }
    
    private String extractFromJson(String json) {
        try { if (json.contains("\"song\"")) { Pattern pattern = Pattern.compile("\"song\"\\s*:\\s*\"([^\"]+)\""); Matcher matcher = pattern.matcher(json); if (matcher.find()) return matcher.group(1); } if (json.contains("\"title\"") && json.contains("\"artist\"")) { Pattern titlePattern = Pattern.compile("\"title\"\\s*:\\s*\"([^\"]+)\""); Pattern artistPattern = Pattern.compile("\"artist\"\\s*:\\s*\"([^\"]+)\""); Matcher titleMatcher = titlePattern.matcher(json); Matcher artistMatcher = artistPattern.matcher(json); String title = ""; String artist = ""; if (titleMatcher.find()) title = titleMatcher.group(1); if (artistMatcher.find()) artist = artistMatcher.group(1); if (!title.isEmpty() && !artist.isEmpty()) return artist + " - " + title; else if (!title.isEmpty()) return title; else if (!artist.isEmpty()) return artist; } if (json.contains("\"title\":") && json.contains("\"icestats\"")) { Pattern pattern = Pattern.compile("\"title\"\\s*:\\s*\"([^\"]+)\""); Matcher matcher = pattern.matcher(json); if (matcher.find()) return matcher.group(1); } } catch (Exception e) { Log.e("JoeDevMedia", "Error parsing JSON", e); } return null;
    }
    
    private String extractFromHtml(String html) {
        try { String pattern = "(?:Currently playing|Current Song|Now Playing|Now playing)[^>]*?>[^>]*?>?[^>]*?>?[^>]*?>?[^>]*?>([^<]+)"; Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL); Matcher m = p.matcher(html); if (m.find()) { String result = m.group(1).replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim(); if (!result.isEmpty()) return result; } String tablePattern = "<td[^>]*?>(?:Currently playing|Current Song)[^<]*</td>\\s*<td[^>]*>([^<]+)</td>"; p = Pattern.compile(tablePattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL); m = p.matcher(html); if (m.find()) return m.group(1).replaceAll("<[^>]+>", "").trim(); } catch (Exception e) { Log.e("JoeDevMedia", "Error parsing HTML", e); } return null;
    }
    
    /**
     * Takes the seventh comma-separated field as the title, so "1,1,5,32,1,128,A - B" gives "A -
     * B". Fewer than seven fields, an empty field or the text "null" give null. A title containing
     * commas keeps only its first part.
     */
    private String extractFromShoutcast7(String data) {
        try { String[] parts = data.split(","); if (parts.length >= 7) { String title = parts[6].trim(); if (!title.isEmpty() && !title.equals("null")) return title; } } catch (Exception e) { Log.e("JoeDevMedia", "Error parsing Shoutcast 7.html", e); } return null;
    }
    
    /**
     * Drops everything from the first ";" and removes all quotes, so "'A - B';StreamUrl=''"
     * becomes "A - B". It then rejects technical values, placeholders and the station name that
     * extractStationNameFromUrl derives from mediaSource, before posting the change to the main
     * looper with an empty streamTitle.
     */
    private void processAndUpdateShoutcastMetadata(String rawMetadata) {
        if (rawMetadata == null || rawMetadata.isEmpty()) return;
        Log.d("JoeDevMedia", "PROCESSING ICECAST/SHOUTCAST METADATA: " + rawMetadata);
        String cleaned = rawMetadata.trim().replaceAll(";.*$", "").trim().replaceAll("['\"]", "").trim();
        Log.d("JoeDevMedia", "CLEANED: " + cleaned);
        if (isShoutcastTechnical(cleaned)) { Log.d("JoeDevMedia", "Ignored as technical: " + cleaned); return; }
        String cleanTitle = cleanText(cleaned);
        if (isInvalidShoutcastValue(cleanTitle) || cleanTitle.isEmpty()) { Log.d("JoeDevMedia", "Invalid metadata, ignoring: " + cleanTitle); return; }
        Log.d("JoeDevMedia", "FINAL METADATA: " + cleanTitle);
        boolean isRealMetadata = !cleanTitle.equals("Streaming") && !cleanTitle.equals(extractStationNameFromUrl(mediaSource));
        if (!isRealMetadata) { Log.d("JoeDevMedia", "Metadata is same as default, ignoring"); return; }
        new Handler(context.getMainLooper()).post(() -> {
            boolean songChanged = !cleanTitle.equals(currentSong);
            if (songChanged) {
                String oldSong = currentSong;
                currentSong = cleanTitle;
                streamTitle = "";
                Log.d("JoeDevMedia", "UPDATING ICECAST METADATA:");
                Log.d("JoeDevMedia", "  Previous: " + oldSong);
                Log.d("JoeDevMedia", "  New CurrentSong: " + currentSong);
                Log.d("JoeDevMedia", "  StreamTitle: (empty)");
                MetadataUpdated(currentSong, streamTitle);
                updateMediaSessionState();
                lastMetadataUpdateTime = System.currentTimeMillis();
            } else { Log.d("JoeDevMedia", "No update needed, same metadata"); }
        });
    }
    
    /**
     * Flags values that start with one of the key= prefixes (ignoring case) or contain ";"
     * followed by such a prefix, values that are pure digits, and single characters. Null or empty
     * counts as technical.
     */
    private boolean isShoutcastTechnical(String value) {
        if (value == null || value.isEmpty()) return true;
        String lower = value.toLowerCase();
        String[] technicalPrefixes = {"bitrate=","samplerate=","channels=","ice-","icy-","streamurl=","metadata=","audio/","server=","content-type=","genre=","url=","name=","description=","public=","private=","quality="};
        for (String prefix : technicalPrefixes) if (lower.startsWith(prefix) || lower.contains(";" + prefix)) return true;
        if (value.matches("^\\d+$")) return true;
        if (value.length() < 2) return true;
        return false;
    }
    
    /**
     * Placeholder words matched against the whole value, and values made only of spaces, dashes,
     * colons or semicolons, are invalid.
     */
    private boolean isInvalidShoutcastValue(String value) {
        if (value == null || value.isEmpty()) return true;
        String lower = value.toLowerCase().trim();
        String[] invalidValues = {"unknown", "untitled", "no title", "streaming", "live stream", "radio", "shoutcast", "icecast", "stream", "null", "none", ""};
        for (String invalid : invalidValues) if (lower.equals(invalid)) return true;
        if (value.matches("^[\\s\\-:;]+$")) return true;
        return false;
    }
    
    /**
     * An empty path falls back to mediaSource. http and https sources never read tags here; they
     * only start the poller when the URL looks like a stream server. Every other path goes to
     * extractLocalMetadata.
     */
    private void retrieveSongMetadata(String songPath) {
        if (isNullOrEmpty(songPath)) songPath = mediaSource;
        if (isNullOrEmpty(songPath)) return;
        boolean isNetworkStream = songPath.startsWith("http://") || songPath.startsWith("https://");
        if (isNetworkStream) { if (isIcecastShoutcastStream(songPath)) startMetadataPolling(songPath); return; }
        else { extractLocalMetadata(songPath); }
    }
    
    /**
     * Clears the previous tags first, so a failed read leaves blanks rather than the last song's
     * values. The retriever is released in the finally block on every path.
     */
    private void extractLocalMetadata(String songPath) {
        resetMetadata();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try { mediaMetadataRetriever.setDataSource(songPath.startsWith("file://") ? songPath : "file://" + songPath); extractStandardMetadata(mediaMetadataRetriever, songPath); }
        catch (Exception e) { Log.e("JoeDevMedia", "Error extracting local metadata", e); }
        finally { try { mediaMetadataRetriever.release(); } catch (IOException e) { Log.e("JoeDevMedia", "Error releasing MediaMetadataRetriever", e); } }
    }
    
    /**
     * Bitrate comes in bits per second and is shown in kbps, so 320000 becomes "320 kbps". For an
     * existing file, size combines both, so 4718592 bytes at that bitrate gives "4.5 MB | 320
     * kbps". A missing file gives "Unknown". Paths starting with http keep only the bitrate.
     */
    private void extractStandardMetadata(MediaMetadataRetriever metadataRetriever, String songPath) {
        songTitle = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artistName = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        albumName = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackNumber = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        year = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        composer = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        String bitrate = getMetadataSafe(metadataRetriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (!bitrate.isEmpty()) { try { int bitrateValue = Integer.parseInt(bitrate); bitrate = (bitrateValue / 1000) + " kbps"; } catch (NumberFormatException e) {} }
        if (!songPath.startsWith("http")) { try { File file = new File(songPath.replace("file://", "")); if (file.exists()) { size = formatFileSize(file.length()); if (!bitrate.isEmpty()) size += " | " + bitrate; } else { size = "Unknown"; } } catch (Exception e) { size = "Unknown"; } }
        else { if (!bitrate.isEmpty()) size = bitrate; else size = ""; }
    }
    
    /**
     * Turns null, or an exception, into an empty string, so callers never see null.
     */
    private String getMetadataSafe(MediaMetadataRetriever retriever, int key) {
        try { String value = retriever.extractMetadata(key); return value != null ? value : ""; } catch (Exception e) { return ""; }
    }
    
    private void resetMetadata() { songTitle = ""; artistName = ""; albumName = ""; trackNumber = ""; year = ""; genre = ""; composer = ""; size = ""; }
    
    private boolean isValidMetadata(String value) { return value != null && !value.isEmpty() && !isTechnicalParameter(value) && !isGenericTitle(value); }
    
    /**
     * Substring test: any value containing one of these words is technical, so "Streamline - Song"
     * is rejected because it contains "stream". Pure digits and key=digits such as "bitrate=128"
     * are technical too. Null or empty is not.
     */
    private boolean isTechnicalParameter(String value) {
        if (value == null || value.isEmpty()) return false;
        String lower = value.toLowerCase();
        String[] technicalTerms = {"bitrate", "brate", "kbps", "kb/s", "samplerate", "srate", "hz", "khz", "channels", "channel", "stereo", "mono", "audio", "stream", "icecast", "shoutcast", "server", "quality", "public", "private", "description", "genre", "url", "name", "content-type", "mime-type", "codec"};
        for (String term : technicalTerms) if (lower.contains(term)) return true;
        if (value.matches("^\\d+$") || value.matches("^[a-zA-Z]+=\\d+$")) return true;
        return false;
    }
    
    private boolean isGenericTitle(String value) {
        if (value == null || value.isEmpty()) return true;
        String lower = value.toLowerCase();
        String[] genericTerms = {"streaming", "live", "radio", "broadcast", "unknown", "untitled", "no title", "not available", "shoutcast", "icecast", "stream", "online"};
        for (String term : genericTerms) if (lower.contains(term)) return true;
        if (value.matches("^[\\d\\s]+$") || value.length() < 2) return true;
        return false;
    }
    
    /**
     * Removes control characters, collapses whitespace, strips quotes and brackets at the ends,
     * then trims, so "'A  -  B'" becomes "A - B". Null gives an empty string.
     */
    private String cleanText(String text) {
        if (text == null) return "";
        String cleaned = text.replaceAll("[\\x00-\\x1F\\x7F]", "").replaceAll("\\s+", " ").replaceAll("^[\"'(\\)\\[\\]{}]+|[\"'(\\)\\[\\]{}]+$", "").trim();
        return cleaned;
    }
    
    private String extractStationNameFromUrl(String url) {
        try { URL urlObj = new URL(url); String host = urlObj.getHost(); int port = urlObj.getPort(); if (port > 0) host += ":" + port; String[] parts = host.replace("www.", "").replace(".com", "").replace(".de", "").replace(".net", "").replace(".org", "").replace("-", " ").replace("_", " ").split(" "); StringBuilder name = new StringBuilder(); for (String part : parts) { if (part.length() > 0) { name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase()).append(" "); } } return name.toString().trim(); } catch (Exception e) { return ""; }
    }

    /**
     * Returns either a file path or an error string starting with "Error", so callers must check
     * which one they got. Network sources go through AlbumArtTask; other paths read the embedded
     * picture.
     */
    public String AlbumArt(String audioPath, String imagePlaceholderPath) {
        boolean isNetworkStream = audioPath != null && (audioPath.startsWith("http://") || audioPath.startsWith("https://"));
        return isNetworkStream ? downloadAndSaveAlbumArtFromUrl(audioPath, imagePlaceholderPath) : processLocalAlbumArt(audioPath, imagePlaceholderPath);
    }
    
    /**
     * execute(...).get() blocks the calling thread until the task finishes.
     */
    private String downloadAndSaveAlbumArtFromUrl(String audioPath, String imagePlaceholderPath) {
        try { AlbumArtTask task = new AlbumArtTask(this); return task.execute(audioPath, imagePlaceholderPath).get(); } catch (Exception e) { return "Error downloading album art: " + e.getMessage(); }
    }
    
    /**
     * Writes the embedded picture as a JPEG at quality 90 to a new timestamped cache file and
     * returns its path. Without a picture, copies the placeholder asset instead. Failures,
     * including an asset error rethrown by loadFallbackAsset, come back as an "Error retrieving
     * album art: ..." string.
     */
    private String processLocalAlbumArt(String audioPath, String imagePlaceholderPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try { mediaMetadataRetriever.setDataSource(audioPath); byte[] artBytes = mediaMetadataRetriever.getEmbeddedPicture(); if (artBytes != null) { Bitmap albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length); File file = new File(context.getCacheDir(), "AlbumArt_" + System.currentTimeMillis() + ".jpg"); try (FileOutputStream out = new FileOutputStream(file)) { albumArt.compress(Bitmap.CompressFormat.JPEG, 90, out); } return file.getAbsolutePath(); } else { return loadFallbackAsset(imagePlaceholderPath); } } catch (Exception e) { return "Error retrieving album art: " + e.getMessage(); } finally { try { mediaMetadataRetriever.release(); } catch (IOException e) { Log.e("JoeDevMedia", "Error releasing MediaMetadataRetriever", e); } }
    }
    
    /**
     * Copies the asset byte for byte, whatever its format, to a timestamped cache file. Any
     * failure, including a checked IOException, is rethrown unchecked through sneakyRethrow.
     */
    private String loadFallbackAsset(String assetPath) {
        try (InputStream is = context.getAssets().open(assetPath)) { File file = new File(context.getCacheDir(), "ReplacementArt_" + System.currentTimeMillis() + ".jpg"); try (FileOutputStream out = new FileOutputStream(file)) { byte[] buffer = new byte[1024]; int read; while ((read = is.read(buffer)) > 0) out.write(buffer, 0, read); } return file.getAbsolutePath(); } catch (Throwable throwable) { throw sneakyRethrow(throwable); }
    }
    
    /**
     * Deletes only cache files with the three art name prefixes. A file that fails to delete is
     * skipped.
     */
    public void ClearAlbumArtCache() {
        try { File cacheDir = context.getCacheDir(); File[] files = cacheDir.listFiles((dir, name) -> name.startsWith("album_art_") || name.startsWith("AlbumArt_") || name.startsWith("ReplacementArt_")); if (files != null) { for (File file : files) file.delete(); } } catch (Exception e) { Log.e("JoeDevMedia", "Error clearing album art cache", e); }
    }
    
    /**
     * Cancels any earlier load before starting a new one. Empty paths, and network URLs that do
     * not end in an image extension (a query is allowed, as in cover.jpg?size=1), get the
     * placeholder asset at once. Otherwise the placeholder bitmap is shown immediately while
     * AlbumArtLoadTask loads the real art.
     */
    public void NotificationAlbumArt(String audioPath, String imagePlaceholderPath) {
        if (notificationAlbumArtTask != null) notificationAlbumArtTask.cancel(true);
        if (isNullOrEmpty(audioPath)) { albumArtBitmap = loadBitmapFromAsset(imagePlaceholderPath); updateMediaSessionAndNotification(); return; }
        boolean isNetworkStream = audioPath.startsWith("http://") || audioPath.startsWith("https://");
        boolean isImageUrl = audioPath.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)($|\\?.*)");
        if (isNetworkStream && !isImageUrl) { albumArtBitmap = loadBitmapFromAsset(imagePlaceholderPath); updateMediaSessionAndNotification(); return; }
        notificationAlbumArtTask = new AlbumArtLoadTask(this);
        notificationAlbumArtTask.execute(audioPath, imagePlaceholderPath);
        albumArtBitmap = createPlaceholderBitmap();
        updateMediaSessionAndNotification();
    }
    
    /**
     * Missing or undecodable assets fall back to getDefaultBitmap. Decoded images are capped by
     * resizeBitmapForNotification.
     */
    public Bitmap loadBitmapFromAsset(String assetPath) {
        try { InputStream is = context.getAssets().open(assetPath); Bitmap bitmap = BitmapFactory.decodeStream(is); is.close(); return bitmap != null ? resizeBitmapForNotification(bitmap) : getDefaultBitmap(); } catch (IOException e) { Log.e("JoeDevMedia", "Error loading bitmap from asset: " + assetPath, e); return getDefaultBitmap(); }
    }

    /**
     * Uses the app's icon.png scaled to 256x256, or a solid-colour 256x256 bitmap when the asset
     * is missing or cannot be decoded.
     */
    private Bitmap createPlaceholderBitmap() {
        try { InputStream is = context.getAssets().open("icon.png"); Bitmap bitmap = BitmapFactory.decodeStream(is); is.close(); if (bitmap != null) return Bitmap.createScaledBitmap(bitmap, 256, 256, true); } catch (IOException e) {}
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888); bitmap.eraseColor(0xFF424242); return bitmap;
    }

    /**
     * Like createPlaceholderBitmap, but keeps the icon's own size up to the 512 cap and uses a
     * different fill colour.
     */
    public final Bitmap getDefaultBitmap() {
        try { InputStream is = context.getAssets().open("icon.png"); Bitmap bitmap = BitmapFactory.decodeStream(is); is.close(); if (bitmap != null) return resizeBitmapForNotification(bitmap); } catch (IOException e) {}
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888); bitmap.eraseColor(0xFF303030); return bitmap;
    }
    
    /**
     * Caps width and height separately at 512 without keeping the aspect ratio, so 1024x768
     * becomes 512x512 and 800x300 becomes 512x300. Smaller images are returned as they are.
     */
    private Bitmap resizeBitmapForNotification(Bitmap original) { if (original == null) return null; int maxSize = 512; if (original.getWidth() > maxSize || original.getHeight() > maxSize) { int width = Math.min(maxSize, original.getWidth()); int height = Math.min(maxSize, original.getHeight()); return Bitmap.createScaledBitmap(original, width, height, true); } return original; }
    
    /**
     * Replaces any running timer. minutes * 60 * 1000 is int arithmetic: 30 minutes gives 1800000
     * ms, but values above 35791 wrap around. The finish runnable calls Stop and then
     * SleepTimerFinished. The ticker starts immediately.
     */
    public void SleepTimer(int minutes) {
        cancelSleepTimer();
        if (minutes <= 0) { Toast.makeText(context, "Please enter a positive number of minutes", Toast.LENGTH_SHORT).show(); return; }
        sleepTimerEndTime = System.currentTimeMillis() + (minutes * 60 * 1000);
        isSleepTimerActive = true;
        sleepTimerRunnable = () -> { Stop(); isSleepTimerActive = false; SleepTimerFinished(); };
        sleepTimerUpdateRunnable = new SleepTimerTicker(this);
        sleepTimerHandler.postDelayed(sleepTimerRunnable, minutes * 60 * 1000);
        sleepTimerHandler.post(sleepTimerUpdateRunnable);
    }
    
    /**
     * SleepTimerCancelled fires even when no timer was running.
     */
    public void CancelSleepTimer() { cancelSleepTimer(); SleepTimerCancelled(); }
    
    /**
     * Removes both callbacks and resets the flag and the end time.
     */
    private void cancelSleepTimer() {
        if (sleepTimerRunnable != null) sleepTimerHandler.removeCallbacks(sleepTimerRunnable);
        if (sleepTimerUpdateRunnable != null) sleepTimerHandler.removeCallbacks(sleepTimerUpdateRunnable);
        isSleepTimerActive = false; sleepTimerEndTime = 0;
    }
    
    public boolean IsSleepTimerActive() { return isSleepTimerActive; }
    
    /**
     * A source is live if its URL matches a live pattern or the player reports no usable duration.
     * While a player exists but does not yet know the duration, any source counts as live, so the
     * notification and session use the live layout until the duration is known.
     */
    public final boolean isLiveStream() { return isLiveStreamByUrl(mediaSource) || isLiveStreamByDuration(); }
    
    private boolean isLiveStreamByDuration() {
        // C.TIME_UNSET stands for an unknown duration
        if (exoPlayer != null) { long duration = exoPlayer.getDuration(); return duration == C.TIME_UNSET || duration == Long.MAX_VALUE || duration <= 0; }
        return false;
    }
    
    /**
     * String.matches needs the whole URL to fit, hence the leading and trailing ".*". The patterns
     * are case-sensitive, and broad ones such as ".*tv.*" or ".*radio.*" match those letters
     * anywhere, including in file names.
     */
    private boolean isLiveStreamByUrl(String url) {
        if (url == null) return false;
        String[] liveUrlPatterns = {
            ".*\\.m3u8($|\\?.*)", ".*\\.m3u($|\\?.*)", ".*/hls/.*", ".*playlist\\.m3u8($|\\?.*)", ".*index\\.m3u8($|\\?.*)",
            ".*\\.mpd($|\\?.*)", ".*/dash/.*", ".*manifest\\.mpd($|\\?.*)",
            "rtmp://.*", "rtsp://.*", "udp://.*", "tcp://.*",
            ".*\\.pls($|\\?.*)", ".*\\.asx($|\\?.*)", ".*\\.xspf($|\\?.*)",
            ".*youtube\\.com.*/live.*", ".*twitch\\.tv.*", ".*facebook\\.com.*/live.*",
            ".*icecast.*", ".*shoutcast.*", ".*wowza.*", ".*/live/.*", ".*/stream/.*",
            ".*live.*stream.*", ".*broadcast.*", ".*webcast.*", ".*radio.*", ".*tv.*",
            ".*schlagerparadies.*", ".*problema\\.com.*",
            ".*:8000/.*", ".*:8080/.*", ".*:8160/.*", ".*:1935/.*", ".*:554/.*"
        };
        for (String pattern : liveUrlPatterns) if (url.matches(pattern)) return true;
        return false;
    }
    
    /**
     * Returns 0 for live sources, when there is no player, or when the duration is unknown.
     */
    private long getSafeDuration() {
        if (isLiveStream()) return 0;
        if (exoPlayer == null) return 0;
        long duration = exoPlayer.getDuration();
        if (duration == C.TIME_UNSET || duration == Long.MAX_VALUE || duration <= 0) return 0;
        return duration;
    }
    
    private long getSafePosition() {
        if (isLiveStream()) return 0;
        if (exoPlayer == null) return 0;
        long position = exoPlayer.getCurrentPosition();
        return position < 0 ? 0 : position;
    }
    
    /**
     * For live sources, the text is also kept as custom stream text, which outranks stream titles
     * until OnStop clears it.
     */
    private void updateNotification(String title, String content) {
        notificationTitle = title; notificationContent = content;
        if (isLiveStream()) { customStreamTitle = title; customStreamContent = content; forceCustomNotification = true; }
        showNotification();
    }
    
    /**
     * Builds and posts the single media notification and returns it. Live sources get one
     * play/pause action and an indeterminate progress bar; other sources get previous, play/pause
     * and next plus real progress. setShowActionsInCompactView indexes actions in the order they
     * are added, so adding or reordering actions must keep those indices valid. Swiping the
     * notification away and the cancel button both send ACTION_STOP.
     */
    public Notification showNotification() {
        // Distinct actions and request codes keep the five PendingIntents separate under
        // FLAG_UPDATE_CURRENT.
        PendingIntent stopPendingIntent = createPendingIntent("ACTION_STOP", 1);
        PendingIntent contentPendingIntent = createContentIntent();
        PendingIntent playPendingIntent = createPendingIntent("ACTION_PLAY", 2);
        PendingIntent pausePendingIntent = createPendingIntent("ACTION_PAUSE", 3);
        PendingIntent nextPendingIntent = null;
        PendingIntent previousPendingIntent = null;
        if (!isLiveStream()) {
            nextPendingIntent = createPendingIntent("ACTION_NEXT", 4);
            previousPendingIntent = createPendingIntent("ACTION_PREVIOUS", 5);
        }
        // The single toggle shows pause while playing and play otherwise.
        boolean isPlaying = exoPlayer != null && exoPlayer.isPlaying();
        PendingIntent actionPendingIntent = isPlaying ? pausePendingIntent : playPendingIntent;
        int actionIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String actionTitle = isPlaying ? "Pause" : "Play";
        String[] content = buildNotificationContent();
        String title = content[0];
        String text = content[1];
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(albumArtBitmap)
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setShowWhen(false);
                
        if (!isLiveStream()) {
            notificationBuilder.addAction(android.R.drawable.ic_media_previous, "Previous", previousPendingIntent)
                               .addAction(actionIcon, actionTitle, actionPendingIntent)
                               .addAction(android.R.drawable.ic_media_next, "Next", nextPendingIntent);
        } else {
            notificationBuilder.addAction(actionIcon, actionTitle, actionPendingIntent);
        }
        
        // For non-live sources with an unknown duration, setProgress(0, 0, false) hides the bar.
        if (isLiveStream()) notificationBuilder.setProgress(0, 0, true);
        else { long duration = getSafeDuration(); long position = getSafePosition(); if (duration > 0 && duration != C.TIME_UNSET && duration != Long.MAX_VALUE) notificationBuilder.setProgress((int) duration, (int) position, false); else notificationBuilder.setProgress(0, 0, false); }
        
        MediaStyle mediaStyle = new MediaStyle()
            .setMediaSession(mediaSession != null ? 
                MediaSessionCompat.Token.fromToken(mediaSession.getSessionToken()) : null)
            .setShowCancelButton(true)
            .setCancelButtonIntent(stopPendingIntent);

        if (isLiveStream()) {
            mediaStyle.setShowActionsInCompactView(0);
        } else {
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
        }
        
        notificationBuilder.setStyle(mediaStyle);
        Notification notification = notificationBuilder.build();
        try { NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context); notificationManager.notify(NOTIFICATION_ID, notification); }
        catch (Exception e) { Log.e("JoeDevMedia", "Error showing notification", e); }
        return notification;
    }
    
    /**
     * Broadcasts the action to NotificationActionReceiver. FLAG_IMMUTABLE is added from Android
     * 12, which requires a mutability flag on every PendingIntent.
     */
    private PendingIntent createPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
    
    /**
     * Tapping the notification brings back the form's activity; SINGLE_TOP reuses it when it is
     * already on top.
     */
    private PendingIntent createContentIntent() {
        Intent intent = new Intent(context, container.$form().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }
    
    /**
     * Returns {title, text}. For live sources: the custom text when forced, then a real stream
     * title (not "Streaming" or the station name), then the station name from the URL. For files:
     * the tag title with the artist or "Playing", else the notification text or its defaults.
     */
    private String[] buildNotificationContent() {
        if (isLiveStream()) {
            if (forceCustomNotification && !isNullOrEmpty(customStreamTitle)) {
                return new String[]{
                    customStreamTitle,
                    !isNullOrEmpty(customStreamContent) ? customStreamContent : ""
                };
            }
            if (!isNullOrEmpty(currentSong) && !currentSong.equals("Streaming") &&
                !currentSong.equals(extractStationNameFromUrl(mediaSource))) {
                return new String[]{currentSong, ""};
            }
            return new String[]{
                extractStationNameFromUrl(mediaSource),
                ""
            };
        } else {
            if (!isNullOrEmpty(songTitle)) {
                return new String[]{
                    songTitle,
                    !isNullOrEmpty(artistName) ? artistName : "Playing"
                };
            }
            return new String[]{
                !isNullOrEmpty(notificationTitle) ? notificationTitle : "Playing",
                !isNullOrEmpty(notificationContent) ? notificationContent : "Audio playback"
            };
        }
    }
    
    /**
     * Cancels by NOTIFICATION_ID. Does nothing if the manager is missing.
     */
    public void dismissNotification() {
        android.app.NotificationManager notificationManager = 
            (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
    
    public void NotificationContent(String title, String content) { updateNotification(title, content); }
    
    private void updateNotificationForStream() { updateMediaSessionState(); showNotification(); }
    /**
     * Returns early if an updater is already running, so repeated play events do not stack
     * updaters.
     */
    private void startNotificationUpdates() {
        if (isNotificationUpdatesRunning) return;
        stopNotificationUpdates();
        notificationUpdateRunnable = new NotificationUpdater(this);
        isNotificationUpdatesRunning = true;
        notificationUpdateHandler.post(notificationUpdateRunnable);
    }
    
    /**
     * Also resets lastNotificationUpdateTime to 0.
     */
    public final void stopNotificationUpdates() { isNotificationUpdatesRunning = false; if (notificationUpdateRunnable != null) { notificationUpdateHandler.removeCallbacks(notificationUpdateRunnable); notificationUpdateRunnable = null; } lastNotificationUpdateTime = 0; }
    
    /**
     * False while the app is in the background. Otherwise true when playing, or when paused with
     * the notification still shown.
     */
    public final boolean shouldUpdateNotification() { if (isAppInBackground()) return false; final boolean isPlaying = exoPlayer != null && exoPlayer.isPlaying(); if (!isPlaying && !(stateManager.isPaused && isNotificationActive())) return false; return true; }
    
    /**
     * True when a posted notification with NOTIFICATION_ID is listed. Any exception gives false.
     */
    private boolean isNotificationActive() {
        try { android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications(); for (StatusBarNotification sbn : activeNotifications) { if (sbn.getId() == NOTIFICATION_ID) return true; } } catch (Exception e) { return false; } return false;
    }
    
    /**
     * The app counts as foreground only if a process named after the package has
     * IMPORTANCE_FOREGROUND. A null process list counts as foreground; an exception counts as
     * background.
     */
    private boolean isAppInBackground() {
        try { ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses(); if (processes == null) return false; String packageName = context.getPackageName(); for (ActivityManager.RunningAppProcessInfo process : processes) { if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) return false; } return true; } catch (Exception e) { return true; }
    }

    //MEDIA SESSION
    
    private void initializeMediaSession() {
        try {
            mediaSession = new MediaSession(context, "JoeDevMedia");
            mediaSession.setCallback(new MediaSessionCallback(this));
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            updateMediaSessionState();
            // The flag is set only if construction and the first state update succeed; otherwise
            // loadMediaSource tries again.
            isMediaSessionInitialized = true;
        } catch (Exception e) { Log.e("JoeDevMedia", "Error initializing media session", e); }
    }
    
    /**
     * Metadata is published before the playback state. Live sources report position 0 and duration
     * 0. getPlaybackState also activates the session when playing or paused.
     */
    public final void updateMediaSessionState() {
        if (mediaSession == null) return;
        int playbackState = getPlaybackState();
        long position = getSafePosition();
        float speed = exoPlayer != null ? exoPlayer.getPlaybackParameters().speed : 1.0f;
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
            .setActions(getAvailableActions())
            .setState(playbackState, isLiveStream() ? 0 : position, speed);
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
            .putLong(MediaMetadata.METADATA_KEY_DURATION, isLiveStream() ? 0 : getSafeDuration())
            .putString(MediaMetadata.METADATA_KEY_TITLE, getMediaTitle())
            .putString(MediaMetadata.METADATA_KEY_ARTIST, getMediaArtist())
            .putString(MediaMetadata.METADATA_KEY_ALBUM, albumName);
        if (albumArtBitmap != null) metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArtBitmap);
        mediaSession.setMetadata(metadataBuilder.build());
        mediaSession.setPlaybackState(stateBuilder.build());
    }
    
    /**
     * STOPPED leaves the session's active flag as it was; Stop and OnStop deactivate the session
     * themselves.
     */
    private int getPlaybackState() { if (exoPlayer != null && exoPlayer.isPlaying()) { mediaSession.setActive(true); return PlaybackState.STATE_PLAYING; } else if (stateManager.isPaused) { mediaSession.setActive(true); return PlaybackState.STATE_PAUSED; } return PlaybackState.STATE_STOPPED; }
    
    /**
     * SEEK_TO stays available for live sources, which lose only skip, rewind and fast-forward.
     */
    private long getAvailableActions() { long baseActions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO; if (!isLiveStream()) baseActions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD; return baseActions; }
    
    /**
     * Uses the same precedence as buildNotificationContent, so the session and the notification
     * show the same title.
     */
    private String getMediaTitle() { if (isLiveStream()) { if (forceCustomNotification && !isNullOrEmpty(customStreamTitle)) return customStreamTitle; if (!isNullOrEmpty(currentSong) && !currentSong.equals("Streaming") && !currentSong.equals(extractStationNameFromUrl(mediaSource))) return currentSong; return extractStationNameFromUrl(mediaSource); } else { if (!isNullOrEmpty(songTitle)) return songTitle; return notificationTitle; } }
    
    /**
     * Live sources show only the custom text as artist. Files fall back to notificationContent,
     * which is "Audio playback in progress" by default.
     */
    private String getMediaArtist() { if (isLiveStream()) { if (!isNullOrEmpty(customStreamContent)) return customStreamContent; return ""; } else { if (!isNullOrEmpty(artistName)) return artistName; return notificationContent; } }
    
    public final void updateMediaSessionAndNotification() { updateMediaSessionState(); showNotification(); }

    //AUDIOFOCUS
    
    private void initializeAudioManager() { if (audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); }
    
    /**
     * Created once and then reused, so requestAudioFocus and abandonAudioFocus pass the same
     * listener object.
     */
    public void initializeAudioFocusListener() {
        if (audioFocusChangeListener == null) {
            audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // AUDIOFOCUS_GAIN also arrives after a duck. Other codes are ignored.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN: handleAudioFocusGain(); break;
                        case AudioManager.AUDIOFOCUS_LOSS: handleAudioFocusLoss(); break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: handleTransientAudioFocusLoss(); break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: handleDuckingAudioFocus(); break;
                    }
                }
            };
        }
    }

    /**
     * On a permanent loss: pauses, saves the position, marks the pause as focus-caused so that a
     * later gain resumes, and raises AudioFocusLost. Does nothing when not playing.
     */
    private void handleAudioFocusLoss() { if (exoPlayer != null && exoPlayer.isPlaying()) { stateManager.isPaused = true; stateManager.isPlaying = false; stateManager.position = (int) exoPlayer.getCurrentPosition(); exoPlayer.pause(); isPausedDueToFocusLoss = true; AudioFocusLost(); } }
    
    /**
     * Same as a permanent loss, but without the event.
     */
    private void handleTransientAudioFocusLoss() { if (exoPlayer != null && exoPlayer.isPlaying()) { stateManager.isPaused = true; stateManager.isPlaying = false; stateManager.position = (int) exoPlayer.getCurrentPosition(); exoPlayer.pause(); isPausedDueToFocusLoss = true; } }
    
    /**
     * Lowers the volume to 30%. handleAudioFocusGain sets it back to 1.0, because no pause was
     * recorded.
     */
    private void handleDuckingAudioFocus() { if (exoPlayer != null && exoPlayer.isPlaying()) exoPlayer.setVolume(0.3f); }
    
    /**
     * Resumes only after a loss that paused playback. After a duck the flag is false, so the
     * volume goes back to full and nothing else happens. On resume, playback seeks
     * back to the position saved at loss time and then fades in when enabled.
     */
    private void handleAudioFocusGain() {
        // When a fade follows, the 0.1 set here is soon replaced: startFadeIn calls stopFade,
        // which sets 1.0, and then mutes before the ramp.
        final float targetVolume = enableFadeIn && isPausedDueToFocusLoss ? 0.1f : 1.0f;
        if (exoPlayer != null) {
            exoPlayer.setVolume(targetVolume);
            if (isPausedDueToFocusLoss) { exoPlayer.seekTo(stateManager.position); exoPlayer.play(); stateManager.isPlaying = true; stateManager.isPaused = false; stateManager.isStopped = false; isPausedDueToFocusLoss = false; if (enableFadeIn) startFadeIn(); }
        }
    }
    
    /**
     * Requests permanent focus for the music stream with the shared listener. Returns false if
     * there is no AudioManager or the request is refused.
     */
    private boolean requestAudioFocus() {
        initializeAudioManager();
        if (audioManager == null) return false;
        int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    /**
     * Leaves the listener object in place, so later requests reuse it.
     */
    private void releaseAudioFocus() { if (audioManager != null && audioFocusChangeListener != null) audioManager.abandonAudioFocus(audioFocusChangeListener); }
    
    //HEADPHONE RECEIVER - UNREGISTER
    
    private void initializeHeadphoneReceiver() { headphoneReceiver = new HeadsetReceiver(this); IntentFilter filter = new IntentFilter(); filter.addAction(android.content.Intent.ACTION_HEADSET_PLUG); filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY); context.registerReceiver(headphoneReceiver, filter); }
    
    /**
     * headphoneReceiver is cleared only after a successful unregister.
     */
    private void unregisterHeadphoneReceiver() { if (headphoneReceiver != null) { try { context.unregisterReceiver(headphoneReceiver); headphoneReceiver = null; } catch (Exception e) { /* Receiver not registered */ } } }

    //PERMISOS
    
    private void checkPermissions() {
        // Android 13 and later need READ_MEDIA_AUDIO and POST_NOTIFICATIONS. Android 6 to 12 need
        // external storage read and write. Older versions grant permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) checkAndroid13Permissions();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkLegacyPermissions();
        else onPermissionGranted();
    }
    
    /**
     * Both permissions are requested together when either is missing. context must be an Activity,
     * or the cast throws.
     */
    private void checkAndroid13Permissions() {
        String readMediaAudioPermission = "android.permission.READ_MEDIA_AUDIO";
        String postNotificationsPermission = "android.permission.POST_NOTIFICATIONS";
        boolean mediaAudioGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, readMediaAudioPermission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean notificationsGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, postNotificationsPermission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (mediaAudioGranted && notificationsGranted) { onPermissionGranted(); }
        else { androidx.core.app.ActivityCompat.requestPermissions((android.app.Activity) context, new String[]{readMediaAudioPermission, postNotificationsPermission}, REQUEST_PERMISSION_CODE); }
    }
    
    /**
     * Both storage permissions are requested as soon as one is found missing. context must be an
     * Activity, or the cast throws.
     */
    private void checkLegacyPermissions() {
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean allGranted = true;
        for (String permission : permissions) { if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
        if (allGranted) { onPermissionGranted(); }
        else { androidx.core.app.ActivityCompat.requestPermissions((android.app.Activity) context, permissions, REQUEST_PERMISSION_CODE); }
    }
    
    private void onPermissionGranted() { }
    
    /**
     * Checks only the audio-read permission for the running Android version, not the notification
     * permission.
     */
    public final boolean hasRequiredPermissions() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_AUDIO") == android.content.pm.PackageManager.PERMISSION_GRANTED; else return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED; }

    //SERVICE
    
    public void StartService() {
        // From Android 8, startForegroundService is used, and the started service must then call
        // startForeground promptly.
        Intent serviceIntent = new Intent(context, JoeDevMediaService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);
    }
    
    /**
     * Releases audio focus and stops the service; the player here is not stopped.
     */
    public void StopService() {
        releaseAudioFocus();
        Intent serviceIntent = new Intent(context, JoeDevMediaService.class);
        context.stopService(serviceIntent);
    }
    
    //MUSIC FILES
    
    public void GetMusicFiles(String directoryPath, String sortBy) {
        // Without the read permission, a toast is shown and nothing is loaded. The sort key
        // defaults to "title" and is lowercased.
        if (!hasRequiredPermissions()) { android.widget.Toast.makeText(context, "Permission needed to access music files", android.widget.Toast.LENGTH_SHORT).show(); return; }
        String finalSortBy = isNullOrEmpty(sortBy) ? "title" : sortBy.toLowerCase();
        new MusicLoadTask(this, finalSortBy).execute(directoryPath);
    }
    
    /**
     * "3:25" gives 205000. Any other shape, such as "1:02:03", and non-numbers give 0. Null
     * throws, because only NumberFormatException is caught.
     */
    public int ConvertToMilliseconds(String minutesAndSeconds) { try { String[] parts = minutesAndSeconds.split(":"); if (parts.length != 2) return 0; int minutes = Integer.parseInt(parts[0]); int seconds = Integer.parseInt(parts[1]); return (minutes * 60 + seconds) * 1000; } catch (NumberFormatException e) { return 0; } }
    
    /**
     * 205000 gives "03:25". Minutes do not wrap into hours, so 3725000 gives "62:05".
     */
    public String ConvertToMinutesAndSeconds(long milliseconds) { int minutes = (int) (milliseconds / 60000L); int seconds = (int) (milliseconds % 60000L / 1000L); return String.format("%02d:%02d", minutes, seconds); }
    
    /**
     * Same formatting as ConvertToMinutesAndSeconds.
     */
    public final String formatDuration(long milliseconds) { int minutes = (int) (milliseconds / 60000L); int seconds = (int) (milliseconds % 60000L / 1000L); return String.format("%02d:%02d", minutes, seconds); }
    
    /**
     * Binary units with one decimal in the default locale, so 1536 gives "1.5 KB".
     */
    private String formatFileSize(long fileSizeInBytes) { if (fileSizeInBytes < 1024) return fileSizeInBytes + " Bytes"; else if (fileSizeInBytes < 1024 * 1024) return String.format("%.1f KB", fileSizeInBytes / 1024.0); else if (fileSizeInBytes < 1024 * 1024 * 1024) return String.format("%.1f MB", fileSizeInBytes / (1024.0 * 1024)); else return String.format("%.1f GB", fileSizeInBytes / (1024.0 * 1024 * 1024)); }
    
    /**
     * Null, empty or non-numeric input gives "Unknown".
     */
    public String formatFileSize(String sizeString) { if (sizeString == null || sizeString.isEmpty()) return "Unknown"; try { long size = Long.parseLong(sizeString); return formatFileSize(size); } catch (NumberFormatException e) { return "Unknown"; } }
    
    private boolean isNullOrEmpty(String str) { return str == null || str.isEmpty(); }
    
    /**
     * Posted to the main looper, like the other error reports.
     */
    private void notifyError(final String message, final int errorCode) { new Handler(context.getMainLooper()).post(() -> PlayerError(message, errorCode)); }

    //FUNCIONES EXTERNAS
    
    public boolean IsPlaying() { return exoPlayer != null && exoPlayer.isPlaying(); }
    /**
     * 0 unless a prepared player reports a positive, known duration. int milliseconds hold up to
     * about 24 days.
     */
    public int Duration() { if (exoPlayer != null && isExoPlayerPrepared) { long duration = exoPlayer.getDuration(); return duration > 0 && duration != C.TIME_UNSET ? (int) duration : 0; } return 0; }
    /**
     * -1 until the player first reaches READY while playing.
     */
    public int AudioSessionId() { return audioSessionId; }
    
    /**
     * 1-based, and 0 when nothing is selected. An index beyond the list is clamped to the last
     * entry and stored back.
     */
    public int CurrentSongIndex() { if (currentSongIndex < 0 || playlist == null || playlist.isEmpty()) return 0; if (currentSongIndex >= playlist.size()) currentSongIndex = playlist.size() - 1; return currentSongIndex + 1; }
    
    /**
     * Each getter returns "" instead of null. They hold the last local file's tags, and network
     * sources do not reset them.
     */
    public String SongTitle() { return songTitle != null ? songTitle : ""; } public String ArtistName() { return artistName != null ? artistName : ""; } public String AlbumName() { return albumName != null ? albumName : ""; } public String TrackNumber() { return trackNumber != null ? trackNumber : ""; } public String Year() { return year != null ? year : ""; } public String Genre() { return genre != null ? genre : ""; } public String Composer() { return composer != null ? composer : ""; } public String Size() { return size != null ? size : ""; }
    public static JoeDevMedia getInstance() { return instance; }
    
    /**
     * Full teardown. Beyond what Stop does, it releases the media session, unregisters the headset
     * receiver, cancels the sleep timer, loop checker and art task, clears pending fade and
     * notification callbacks, and recycles the album art. The session is released before the
     * bitmap it references is recycled. A later Source rebuilds the session and the player, but
     * not the headset receiver.
     */
    public void OnStop() {
        Log.d("JoeDevMedia", "OnStop called - cleaning up");
        stopMetadataPolling();
        releaseAudioFocus();
        stopFade();
        if (notificationAlbumArtTask != null) { notificationAlbumArtTask.cancel(true); notificationAlbumArtTask = null; }
        forceCustomNotification = false; customStreamTitle = ""; customStreamContent = "";
        stateManager.isPlaying = false; cleanupExoPlayer(); stateManager.isPaused = false; stateManager.isStopped = true; stateManager.position = 0;
        stopNotificationUpdates(); dismissNotification();
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); mediaSession = null; isMediaSessionInitialized = false; }
        unregisterHeadphoneReceiver(); cancelSleepTimer(); stopLoopMonitoring();
        notificationUpdateHandler.removeCallbacksAndMessages(null); fadeHandler.removeCallbacksAndMessages(null);
        if (albumArtBitmap != null && !albumArtBitmap.isRecycled()) { albumArtBitmap.recycle(); albumArtBitmap = null; }
        Log.d("JoeDevMedia", "Cleanup completed");
    }

    
    // Eventos
    public void SourceLoaded(String source) { EventDispatcher.dispatchEvent(this, "SourceLoaded", new Object[] { source });}
    /**
     * Each event method passes its arguments to EventDispatcher.dispatchEvent under its own name.
     * The second MetadataUpdated value is streamTitle: empty for polled and ICY titles, and the
     * artist or "<type> Stream" when it comes from updateStreamMetadata.
     */
    public void MetadataUpdated(String title, String artist) { EventDispatcher.dispatchEvent(this, "MetadataUpdated", new Object[] {title,artist});}
    public void AudioFocusLost() { EventDispatcher.dispatchEvent(this, "AudioFocusLost", new Object[] {});}
    public void MediaPlay() { EventDispatcher.dispatchEvent(this, "MediaPlay", new Object[] {});}
    public void MediaPause() { EventDispatcher.dispatchEvent(this, "MediaPause", new Object[] {});}
    public void MediaStop() { EventDispatcher.dispatchEvent(this, "MediaStop", new Object[] {});}
    public void MediaNext(int songNumber, String songTitle) { EventDispatcher.dispatchEvent(this, "MediaNext", new Object[] {songNumber,songTitle});}
    public void MediaPrevious(int songNumber, String songTitle) { EventDispatcher.dispatchEvent(this, "MediaPrevious", new Object[] {songNumber,songTitle});}
    public void PlaybackComplete() { EventDispatcher.dispatchEvent(this, "PlaybackComplete", new Object[] {});}
    public void PlaylistSet() { EventDispatcher.dispatchEvent(this, "PlaylistSet", new Object[] {});}
    /**
     * Thirteen parallel lists, passed in the order of the parameters.
     */
    public void MusicFilesRetrieved(List id, List title, List artist, List source, List size, List duration, List album, List albumArt, List genre, List composer, List date, List writer, List date2) { EventDispatcher.dispatchEvent(this, "MusicFilesRetrieved", new Object[] { id, title, artist, source, size, duration, album, albumArt, genre, composer, date, writer, date2 });}
    public void SongIndexChanged(int index) { EventDispatcher.dispatchEvent(this, "SongIndexChanged", new Object[] {index});}
    public void SeekPositionChanged(int position) { EventDispatcher.dispatchEvent(this, "SeekPositionChanged", new Object[] {position});}
    public void SleepTimerTick(int remainingMinutes) { EventDispatcher.dispatchEvent(this, "SleepTimerTick", new Object[] {remainingMinutes});}
    public void SleepTimerFinished() { EventDispatcher.dispatchEvent(this, "SleepTimerFinished", new Object[] {});}
    public void SleepTimerCancelled() { EventDispatcher.dispatchEvent(this, "SleepTimerCancelled", new Object[] {});}
    public void HeadphonesConnected() { EventDispatcher.dispatchEvent(this, "HeadphonesConnected", new Object[] {});}
    public void HeadphonesDisconnected() { EventDispatcher.dispatchEvent(this, "HeadphonesDisconnected", new Object[] {});}
    public void HeadsetButtonPressed(String action) { EventDispatcher.dispatchEvent(this, "HeadsetButtonPressed", new Object[] {action});}
    public void onHeadsetButtonPressed(String action) { HeadsetButtonPressed(action); }
    /**
     * Codes raised in this class: 1001 for no source, 1004 for refused focus, 1000 and 1006 to
     * 1009 for load failures, and 1000 or 1100+, 1200+ and 1300+ for playback errors through
     * normalizeExoPlayerErrorCode.
     */
    public void PlayerError(String error, int errorCode) { EventDispatcher.dispatchEvent(this, "PlayerError", new Object[] {error, errorCode});}

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so no throws clause is needed, and
        // the erased cast rethrows the original object unchanged. The RuntimeException return type
        // only lets callers write throw sneakyRethrow(t).
        throw (T) thrown;
    }
}
