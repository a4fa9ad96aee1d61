/*
 * Static gateway between the game core and Android. init must run once after activity is set: it
 * loads the native library, caches asset and resource handles, reads the persisted settings map,
 * assigns a device id, derives the language and builds feature bits that updateFlags merges with
 * keyboard and controller input into activeFlags. Other threads hand work to the render loop
 * through post and runPending, and the remaining methods wrap files, hashing, sound, sprites,
 * network, store and game services behind static calls.
 */
package mojo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.brinevio.radiant.lite.GameServiceBase;
import net.brinevio.radiant.lite.GooglePlayGamesService;

// Wraps platform-specific functionality.
public final class Platform extends VertexFormat {

    /**
     * Set by GameActivity.onCreate before init; most methods here dereference it without a check.
     */
    public static GameActivity activity;

    public static GameView gameView;
    public static GameSurfaceView surfaceView;

    static AssetManager assets;
    private static Resources resources;
    private static Configuration configuration;
    private static Vibrator vibrator;
    private static ConnectivityManager connectivityManager;
    /**
     * String-to-string map persisted in the private "settings" file; null until init reads it, and
     * the getters below assume it exists.
     */
    private static HashMap settings;
    private static ImageLoader imageLoader;
    private static MessageDigest digest;

    private static String udid, deviceModel, language;
    private static long installTime, firstInstallTime;
    private static String installReferrer;

    /**
     * Bits ORed into activeFlags by updateFlags; featureFlags holds device capabilities fixed in
     * init and activeFlags the merged result tested by isFlagSet.
     */
    static int extraFlags;
    private static int featureFlags, activeFlags;

    public static String apkPath;

    private static String userAgent;

    static void init() {
        // Loaded first so every later native call, including ImageLoader.nativeInit at the end,
        // can resolve.
        System.loadLibrary("mojo");

        GameActivity act = activity;
        assets = act.getAssets();
        resources = act.getResources();
        configuration = resources.getConfiguration();
        LocaleStrings.loadResources();
        GlState.init();
        ShapeDraw.initCircleMesh();

        // Finish if the Play Store is not installed
        PackageManager pm = act.getPackageManager();
        // A missing package throws and finishes the activity, but init still runs to the end.
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            activity.finish();
        }

        String packageName = act.getPackageName();
        String version = null;
        // A failure here leaves apkPath and firstInstallTime unset; the exception is swallowed.
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            version = pkgInfo.versionName;
            apkPath = pm.getApplicationInfo(packageName, 0).sourceDir;
            firstInstallTime = pkgInfo.firstInstallTime;
        } catch (Exception e) { }

        act.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Without this permission connectivityManager stays null and isNetworkConnected always
        // returns false.
        if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) == PackageManager.PERMISSION_GRANTED)
            connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The file is read only once per process; a second init reuses the in-memory map.
        if (settings == null) {
            settings = new HashMap();
            readSettings(act, settings);

            // fall back to the settings file's age when no install time is known
            if (firstInstallTime == 0) {
                File settingsFile = act.getFileStreamPath("settings");
                if (settingsFile.exists()) {
                    firstInstallTime = settingsFile.lastModified();
                }
            }
        }

        String uid = (String)settings.get("net.brinevio.udid");
        // First run: a random UUID becomes the persistent device id, and a known install time is
        // stored beside it before the map is written out.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            settings.put("net.brinevio.udid", uid);

            if (firstInstallTime > 0) {
                installTime = firstInstallTime;
                settings.put("installTime", Long.toString(firstInstallTime));
            }
            writeSettings(act, settings);
        }
        udid = uid;

        deviceModel = Build.MODEL;
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Chinese is split by script: a language ending in Hant or a country of TW, HK or MO gives
        // zh_Hant, any other zh gives zh_Hans; e.g. zh with CN yields zh_Hans.
        if (lang.startsWith("zh")) {
            String country = locale.getCountry();
            if (lang.endsWith("Hant") || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                lang = "zh_Hant";
            } else {
                lang = "zh_Hans";
            }
        }
        language = lang;

        // bit set, tested by capability index in isFlagSet()
        featureFlags = 27202;

        UiModeManager uiModeManager = (UiModeManager)act.getSystemService(Context.UI_MODE_SERVICE);
        // On a television UI mode bit 3 is set and bits 13 and 14 are cleared.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            featureFlags |= 8;
            featureFlags &= ~0x2000;
            featureFlags &= ~0x4000;
        }
        if (GameActivity.isTv) {
            featureFlags |= 0x1000;
        }

        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            featureFlags |= 0x20;
        }

        // The vibrator bit 7 needs both the permission and a vibrator the SDK layer reports as
        // present; vibrate does nothing while vibrator is null.
        if (pm.checkPermission("android.permission.VIBRATE", packageName) == PackageManager.PERMISSION_GRANTED) {
            vibrator = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (SDK.instance.hasVibrator(vibrator))
                    featureFlags |= 0x80;
            }
        }

        // From API level 8 the package manager feature is checked; earlier levels ask the sensor
        // service for a default accelerometer. Either path sets bit 8.
        if (SDK.sdkLevel >= 8) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                featureFlags |= 0x100;
        } else {
            if (((SensorManager)act.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
                featureFlags |= 0x100;
        }

        // Models starting with R800 also get bit 3, as a television does.
        if (deviceModel.startsWith("R800")) {
            featureFlags |= 8;
        }

        // On this first call activeFlags is still 0, so no ReleaseTask is posted.
        updateFlags();

        LocaleStrings.initLocale();

        ImageLoader.nativeInit(GlState.isFlagSet(1));

        imageLoader = new ImageLoader();
    }

    /**
     * Swapping the configuration recomputes activeFlags at once, so a keyboard change shows up in
     * isFlagSet.
     */
    public static void setConfiguration(Configuration cfg) {
        configuration = cfg;
        updateFlags();
    }

    /**
     * Rebuilds activeFlags from the QWERTY keyboard bit (16, bit 4), controller input bits,
     * featureFlags and extraFlags. A ReleaseTask is queued for runPending only when a nonzero
     * previous value changes; nothing happens until a configuration is known.
     */
    public static void updateFlags() {
        if (configuration != null) {
            int flags = 0;
            if (configuration.keyboard == Configuration.KEYBOARD_QWERTY)
                flags |= 16;
            flags |= ControllerInput.inputFlags;

            int newFlags = flags | featureFlags | extraFlags;
            int oldFlags = activeFlags;
            activeFlags = newFlags;
            if (oldFlags != 0 && oldFlags != newFlags)
                post(new ReleaseTask());
        }
    }

    public static boolean hasPermission(String perm) {
        String packageName = activity.getPackageName();
        return (activity.getPackageManager().checkPermission(perm, packageName) == PackageManager.PERMISSION_GRANTED);
    }

    public static String getUdid() {
        return udid;
    }

    public static String getModel() {
        return deviceModel;
    }

    /**
     * Builds a browser-style agent string once and caches it, e.g. Mozilla/5.0 (Linux; U; Android
     * <release>; en-US; <model> Build/<id>); the locale is read on the first call only.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            Locale locale = Locale.getDefault();
            StringBuilder sb = new StringBuilder();
            sb.append("Mozilla/5.0 (Linux; U");
            sb.append("; Android ").append(Build.VERSION.RELEASE);
            sb.append("; ").append(locale.getLanguage()).append("-").append(locale.getCountry());
            sb.append("; ").append(Build.MODEL).append(" Build/").append(Build.ID);
            sb.append(")");
            userAgent = sb.append("").toString();
        }
        return userAgent;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * Lookup order is the cached value, then the stored installTime string, then firstInstallTime,
     * which is also written back. A parse failure leaves installTime 0 and falls through; if
     * firstInstallTime is 0 too, 0 is stored and returned and the lookup repeats on every call.
     */
    public static long getInstallTime() {
        if (installTime != 0)
            return installTime;

        String str = (String)settings.get("installTime");
        if (str != null) {
            try {
                installTime = Long.parseLong(str);
            } catch (Exception e) { }
        }

        if (installTime == 0) {
            installTime = firstInstallTime;
            settings.put("installTime", Long.toString(firstInstallTime));
            writeSettings(activity, settings);
        }
        return installTime;
    }

    /**
     * Decodes only when an escaped '=' (%3D in either case) is present, e.g. a%3Db becomes a=b; on
     * a decode error the raw string is kept. A null result stays uncached, so the lookup reruns
     * next time.
     */
    public static String getInstallReferrer() {
        if (installReferrer == null) {
            String str = (String)settings.get("installReferrer");
            if (str != null) {
                if (str.contains("%3D") || str.contains("%3d")) {
                    try {
                        str = URLDecoder.decode(str, "UTF-8");
                    } catch (Exception e) { }
                }
            }
            installReferrer = str;
        }
        return installReferrer;
    }

    /**
     * Writes through a fresh map merged with the file's existing entries, so it works before init;
     * the in-memory settings map and cached installReferrer are left as they are.
     */
    public static void setInstallReferrer(Context context, String referrer) {
        HashMap set = new HashMap();
        if (context.getFileStreamPath("settings").exists())
            readSettings(context, set);
        set.put("installReferrer", referrer);
        writeSettings(context, set);
    }

    /**
     * Tests one bit by index, e.g. isFlagSet(8) checks 0x100, the accelerometer bit set in init.
     */
    public static boolean isFlagSet(int capability) {
        return (activeFlags & (1 << capability)) != 0;
    }

    public static Layer showTextInput(String title, String prompt, String value, int option) {
        return TextInputDialog.show(title, prompt, value, option);
    }

    public static void beginTextInput() { }

    public static void endTextInput() { }

    // Screens call this when what they show changes; the surface redraws every frame anyway.
    public static void refresh() { }

    public static void quitSurface() {
        surfaceView.requestQuit();
    }

    public static void vibrate(int length) {
        if (vibrator != null)
            vibrator.vibrate(length);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Thin wrappers over System.arraycopy, keeping its bounds checks and overlap handling.
     */
    public static void copy(Object[] src, int srcIdx, Object[] dst, int dstIdx, int len) {
        System.arraycopy(src, srcIdx, dst, dstIdx, len);
    }

    public static void copy(byte[] src, int srcIdx, byte[] dst, int dstIdx, int len) {
        System.arraycopy(src, srcIdx, dst, dstIdx, len);
    }

    public static void copy(char[] src, int srcIdx, char[] dst, int dstIdx, int len) {
        System.arraycopy(src, srcIdx, dst, dstIdx, len);
    }

    public static void copy(int[] src, int srcIdx, int[] dst, int dstIdx, int len) {
        System.arraycopy(src, srcIdx, dst, dstIdx, len);
    }

    public static int hashOf(Object o) {
        return o.hashCode();
    }

    public static int identityHashOf(Object o) {
        return System.identityHashCode(o);
    }

    public static boolean equalsNullSafe(Object one, Object two) {
        // True when both are null or the same object; otherwise a null on either side gives false
        // before equals is called.
        return (one == two) ? true : (one == null || two == null) ? false : one.equals(two);
    }

    public static String stringOf(Object o) {
        return o == null ? "null" : o.toString();
    }

    /**
     * end is exclusive: newString(src, 2, 5) copies three chars.
     */
    public static String newString(char[] src, int start, int end) {
        return new String(src, start, end - start);
    }

    // ---------------------------------------------------
    // Garbage Collection

    private static Object[] fileLock = new Object[0];
    /**
     * Pairs each phantom reference with its cleanup; an entry leaves the map when its reference is
     * polled.
     */
    private static final ReferenceQueue refQueue = new ReferenceQueue();
    private static final HashMap cleanups = new HashMap();

    /**
     * Requests a collection, then runs the cleanup for each witness already enqueued. System.gc is
     * only a hint, so some cleanups may wait for a later call.
     */
    public static void collectReferences() {
        System.gc();
        Reference ref;
        while ((ref = refQueue.poll()) != null) {
            Updatable cleanup = (Updatable)cleanups.remove(ref);
            cleanup.update();
            ref.clear();
        }
    }

    /**
     * The witness is not held strongly; once it becomes phantom-reachable its reference is queued
     * for collectReferences. The map keeps the reference itself alive until then.
     */
    public static void registerCleanup(Object witness, Updatable cleanup) {
        PhantomReference ref = new PhantomReference(witness, refQueue);
        cleanups.put(ref, cleanup);
    }

    // ---------------------------------------------------
    // Thread Safety

    private static final Object pendingLock = new Object();
    /**
     * Tasks queued by post for the render loop; spare is an equal-size buffer runPending copies
     * into so tasks run outside the lock.
     */
    private static Task[] pending = new Task[8];
    private static int pendingCount;

    private static Task[] spare = new Task[8];

    public static void post(Task task) {
        synchronized(pendingLock) {
            // When full both arrays double, e.g. 8 to 16; spare has to grow too so runPending can
            // copy every pending task into it.
            if (pending.length == pendingCount) {
                Task[] expand = new Task[pendingCount * 2];
                copy(pending, 0, expand, 0, pendingCount);
                pending = expand;
                spare = new Task[pendingCount * 2];
            }
            pending[pendingCount++] = task;
        }
    }

	static void runPending() {
		// This unlocked read may miss a task posted just now; that task then runs on the next
		// call.
		if (pendingCount != 0) {
			int count;
			Task[] tasks;
			synchronized (pendingLock) {
				count = pendingCount;
				tasks = spare;
				Platform.copy(pending, 0, tasks, 0, count);
				for (int i = 0; i < count; i++)
					pending[i] = null;
				pendingCount = 0;
			}
			
			// Tasks run outside the lock, so one may call post again; such a task lands in pending
			// and runs on the next call. Each slot is cleared after running.
			for (int i = 0; i < count; i++) {
				tasks[i].run();
				tasks[i] = null;
			}
		}
	}

 
    // ---------------------------------------------------
    // Network

    public static boolean isNetworkConnected() {
        // A network that is still connecting counts as connected; no active network or no
        // connectivity manager gives false.
        boolean connected = false;
        if (connectivityManager != null) {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            if (network != null)
                connected = network.isConnectedOrConnecting();
        }
        return connected;
    }

    /**
     * Whether analytics tracking may run. There is no opt-out setting, so it runs whenever the
     * network is up (a hit sent offline would only fail).
     */
    public static boolean isTrackingEnabled() {
        return isNetworkConnected();
    }

    public static void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static net.brinevio.radiant.lite.HttpTransfer createTransfer(net.brinevio.radiant.lite.HttpRequest request, net.brinevio.radiant.lite.HttpResponse response) {
        return new HttpTask(request, response);
    }

    // ---------------------------------------------------
    // GooglePlay / Billing

    public static GameServiceBase gameService() {
        return GooglePlayGamesService.getInstance();
    }

    public static net.brinevio.radiant.lite.Store store() {
        return net.brinevio.radiant.lite.BillingService.getInstance();
    }

    // ---------------------------------------------------
    // Hashing

    public static byte[] md5(byte[] key, int start, int length) {
        // The MessageDigest is created once and reused; digest() resets it, so each call hashes
        // only the given range. Returns null when MD5 is unavailable.
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                return null;
            }
        }
        digest.update(key, start, length);
        return digest.digest();
    }

    // ---------------------------------------------------
    // Resource Management

    public static DataReader readAsset(String name) {
        try {
            InputStream in = assets.open(name, AssetManager.ACCESS_STREAMING);

            // available() is taken as the asset's full length; the read loop stops early at end of
            // stream, and any failure, including a missing asset, yields null.
            int length = in.available();
            byte[] data = new byte[length];
            readStream(in, data, length);
            in.close();

            return LocaleStrings.verifyEntry(name, new DataReader(data, 0, length));
        } catch (Exception e) { }
        return null;
    }

    static AssetFileDescriptor openAssetDescriptor(String filename) {
        try {
            return assets.openFd(filename);
        } catch (Exception e) { }
        return null;
    }

    /**
     * Loops because read can return fewer bytes than asked, e.g. chunks of 4096 and 904 fill a
     * 5000-byte array. Returns the count read, which falls short of length only at end of stream.
     */
    private static int readStream(InputStream in, byte[] data, int length) throws IOException {
        int offset = 0;
        while (length > 0) {
            int actual = in.read(data, offset, length);
            if (actual == -1)
                break;
            length -= actual;
            offset += actual;
        }
        return offset;
    }

    /**
     * Saved data lives in private files named by the decimal id, e.g. id 12 in file "12". Reading
     * also caches the content's MD5 so an unchanged saveBytes can skip its write; a missing file
     * or any error returns null.
     */
    public static byte[] readSavedBytes(int filename) {
        try {
            String filenameText = Integer.toString(filename);
            File file = activity.getFileStreamPath(filenameText);
            if (file.exists()) {
                synchronized(fileLock) {
                    FileInputStream in = activity.openFileInput(filenameText);

                    int length = (int)file.length();
                    byte[] data = new byte[length];
                    readStream(in, data, length);

                    cacheDigest(filename, data, 0, length);

                    in.close();
                    return data;
                }
            }
        } catch (Exception e) { }
        return null;
    }

    public static void saveBytes(int filename, byte[] data, int offset, int length) {
        Integer fileNameObj = new Integer(filename);
        byte[] prev = (byte[])cachedDigests.get(fileNameObj);
        // Skips the write when the new bytes hash to the cached digest of what was last read or
        // saved for this id.
        if (prev != null && CacheUtils.bytesEqual(prev, md5(data, offset, length)))
            return;

        // The digest is recorded before the write is attempted.
        cacheDigest(filename, data, offset, length);

        String filenameText = Integer.toString(filename);
        String tmpFilenameText = filenameText + ".tmp";
        // Writes to a .tmp file first and renames it over the target, so a failed write leaves the
        // old file; if the rename fails the target is deleted and the rename retried.
        if (writeFile(tmpFilenameText, data, offset, length)) {
            File file = activity.getFileStreamPath(filenameText);
            File tmpFile = activity.getFileStreamPath(tmpFilenameText);
            synchronized(fileLock) {
                if (!tmpFile.renameTo(file)) {
                    file.delete();
                    tmpFile.renameTo(file);
                }
            }
        }
    }

    /**
     * Returns true only when both write and close succeed; on failure the stream is closed
     * quietly.
     */
    private static boolean writeFile(String filename, byte[] data, int offset, int length) {
        boolean success = false;
        FileOutputStream out = null;
        try {
            out = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            out.write(data, offset, length);
            out.close();
            success = true;
        } catch (Exception e) {
            if (out != null) {
                try { out.close(); } catch (Exception ignore) { }
            }
        }
        return success;
    }

    private static HashMap cachedDigests = new HashMap();

    private static void cacheDigest(int filename, byte[] data, int offset, int length) {
        byte[] digest = md5(data, offset, length);
        cachedDigests.put(new Integer(filename), digest);
    }

    /**
     * Format: a short entry count, then that many key and value pairs in modified UTF-8. A missing
     * or truncated file keeps whatever pairs were read before the error.
     */
    private static void readSettings(Context context, HashMap map) {
        InputStream inStream = null;
        try {
            inStream = context.openFileInput("settings");
            DataInputStream in = new DataInputStream(inStream);
            int count = in.readShort();
            for (int a = 0; a < count; a++)
                map.put(in.readUTF(), in.readUTF());
        } catch (Exception e) {
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ignore) { }
            }
        }
    }

    private static void writeSettings(Context context, HashMap map) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput("settings", Context.MODE_PRIVATE);
            DataOutputStream dataOut = new DataOutputStream(out);
            // Writes the layout readSettings expects; the count is written as a short, so the map
            // has to stay within that range.
            dataOut.writeShort(map.size());
            Set keys = map.keySet();
            Iterator itr = keys.iterator();
            while (itr.hasNext()) {
                String key = (String)itr.next();
                String value = (String)map.get(key);
                dataOut.writeUTF(key);
                dataOut.writeUTF(value);
            }
            dataOut.flush();
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception ignore) { }
            }
        }
    }

    // ---------------------------------------------------
    // Audio

    public static SoundClip createSound(int type, String data) {
        // Type 0 makes a music track, 1 a sound effect; any other type returns null.
        SoundClip clip = null;
        switch (type) {
            case 0:
                clip = new MusicTrack(data);
                break;
            case 1:
                clip = new SoundEffect(data);
                break;
        }
        return clip;
    }

    public static int getVolume(int type) {
        // Unknown types report 100.
        int value = 100;
        switch (type) {
            case 0:
                value = SoundEngine.musicVolume;
                break;
            case 1:
                value = SoundEngine.effectVolume;
                break;
        }
        return value;
    }

    public static void setVolume(int type, int value) {
        // Unknown types are ignored.
        switch (type) {
            case 0:
                SoundEngine.setMusicVolume(value);
                break;
            case 1:
                SoundEngine.setEffectVolume(value);
                break;
        }
    }

    // ---------------------------------------------------
    // Video

    public static int fixedOne() {
        // 1.0 in 16.16 fixed point.
        return 65536;
    }

    public static int getViewWidth() {
        return GameSurfaceView.viewWidth;
    }

    public static int getViewHeight() {
        return GameSurfaceView.viewHeight;
    }

    public static int getDpi() {
        return GameSurfaceView.dpi;
    }

    public static void setUiActive(boolean active) {
        surfaceView.setInsetsEnabled(active);
    }

    // ---------------------------------------------------
    // Video / Images

    public static QuadSprite loadSprite(String path) {
        // The loader holds one decoded image at a time, so each successful load or decode is
        // uploaded at once into a new sprite; a failure returns null.
        if (!imageLoader.loadAsset(path))
            return null;

        QuadSprite sprite = new QuadSprite();
        imageLoader.uploadTo(sprite);
        return sprite;
    }

    public static QuadSprite decodeSprite(byte[] data, int offset, int length) {
        // Same flow as loadSprite, but decoding from a byte range instead of an asset path.
        if (!imageLoader.decodeBytes(data, offset, length))
            return null;

        QuadSprite sprite = new QuadSprite();
        imageLoader.uploadTo(sprite);
        return sprite;
    }

    // ---------------------------------------------------
    // Logging

    public static void logError(Throwable err) {
        Log.w("Brinevio", err);
    }
}
