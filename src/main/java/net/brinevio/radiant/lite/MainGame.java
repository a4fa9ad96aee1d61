/*
 * Runs the game's top-level view. init() registers the singleton, sets the viewport and shows the
 * splash screen, while isActive() performs the staged loading one step per call and reports when
 * it is finished. The last loading step restores saved volumes, the settingFlags bit set and
 * progress, and wires up the cloud, analytics and store objects. settingFlags is shared state:
 * handleKey() reads its bits, onKeyState() writes them and saveState() persists them.
 * createScreen() turns numeric type ids into new objects.
 */
package net.brinevio.radiant.lite;

import mojo.Curve;
import mojo.CacheUtils;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.Platform;
import mojo.RecordTable;
import mojo.SoundClip;
import mojo.Sprite;
import mojo.TextLabel;
import mojo.TextLayout2;
import mojo.TextWrapper;

public final class MainGame extends GameView {
    /**
     * Set in init(); other classes such as FadeSequence reach the game through it.
     */
    public static MainGame instance2;
    private SoundClip music;
    private int loadStep;
    private static boolean loaded;
    private static SaveFile saveBuffer;
    /**
     * Bit set of settings: bits are tested with handleKey and changed with onKeyState.
     */
    static int settingFlags;
    private static int musicVolume;
    private static int soundVolume;
    static boolean shieldEnabled;

    @Override
    public final void init() {
        super.init();
        instance2 = this;
        new GameModeMenu();
        resetViewport();
        onShow();
        OverlayUtil.initOverlay();
        SplashScreen splashScreen = new SplashScreen();
        splashScreen.initAtlases();
        setScreen(splashScreen);
    }

    @Override
    public final void onShow() {
        shieldEnabled = Platform.isFlagSet(12);
        // Also enabled when the device model string equals one fixed name.
        shieldEnabled |= "SHIELD".equals(Platform.getModel());
        ButtonSprite.showHints = Platform.isFlagSet(3);
    }

    @Override
    public final void resetViewport() {
        setupViewport(960, 1440, 600);
    }

    @Override
    public final void onHide() {
        TextureList textureList = (TextureList) ObjectTable.get(928);
        textureList.play();
    }

    public final void startMusic() {
        // The music asset is opened once and kept; later calls only reapply the volume.
        if (music == null) {
            music = CacheUtils.openRetainedAsset(0);
        }
        applyVolume();
    }

    public final void applyVolume() {
        musicVolume = Platform.getVolume(0);
        soundVolume = Platform.getVolume(1);
        if (music != null) {
            // Music plays only while volume channel 0 is above zero, and stops otherwise.
            if (musicVolume > 0) {
                music.play();
            } else {
                music.stop();
            }
        }
    }

    @Override
    public final void resume() {
        super.resume();
        // Settings and progress are written each time the view resumes.
        saveState();
    }

    @Override
    public final void pause() {
        super.pause();
        // Opens the pause menu only when the game scene is the current screen.
        if (getScreen() == GameScene.instance) {
            GameScene.instance.openPauseMenu();
        }
    }

    @Override
    public final boolean isActive() {
        // Once loading is complete, every call returns true without doing further work.
        if (loaded) {
            return true;
        }
        // Each call runs one step and increments loadStep, so loading is spread over six calls;
        // after step 5, loadStep is 6 and the method returns true.
        switch (loadStep) {
            default:
                break;
            case 0:
                CacheUtils.initFonts();
                CacheUtils.reloadAtlases();
                TextWrapper.loadAll("fonts");
                loadStep++;
                break;
            case 1:
                Sprite.loadAll("sprites");
                loadStep++;
                break;
            case 2:
                ObjectTable.load("game");
                GameModeMenu.initConstants();
                GameScene.setDefaultSize();
                loadStep++;
                break;
            case 3:
                SpriteGroup sg = (SpriteGroup) ObjectTable.get(210);
                sg.markVisibleFrames();
                loadStep++;
                break;
            case 4:
                TextureList.loadPending();
                loadStep++;
                break;
            case 5:
                loaded = true;
                saveBuffer = new SaveFile(1024);
                LevelSelectScreen.instance = (LevelSelectScreen) ObjectTable.get(204);
                new CloudService("radiant");
                DataStream state = saveBuffer.load(4);
                CloudService.instance.readState(state);
                new AnalyticsTracker("UA-XXXXXXXX-X", "analytics.example");
                state = saveBuffer.load(3);
                AnalyticsTracker.instance.readState(state);
                // Defaults used when nothing is stored: -129 has every bit set except 0x80, and
                // both volumes are 100.
                settingFlags = -129;
                musicVolume = 100;
                soundVolume = 100;
                DataStream settings = saveBuffer.load(0);
                if (settings != null) {
                    try {
                        // The status of the last load serves as the saved format version.
                        int version = saveBuffer.lastStatus;
                        musicVolume = settings.readByte();
                        soundVolume = settings.readByte();
                        // Formats 3 and older stored the flags as one byte: bit 0x80 is inverted
                        // and 0x100 is added, and formats 2 and older also invert bits 0 and 1 and
                        // add 0x20. Example: byte 0x03 at format 2 becomes 0x83, then 0x183, then
                        // 0x180, then 0x1A0.
                        if (version <= 3) {
                            settingFlags = settings.readUnsignedByte();
                            settingFlags ^= 0x80;
                            settingFlags |= 0x100;
                            if (version <= 2) {
                                settingFlags ^= 3;
                                settingFlags |= 0x20;
                            }
                        } else {
                            settingFlags = settings.readShort();
                        }
                        LevelSelectScreen.instance.loadProgress(settings, version);
                    } catch (Exception exception) {
                        LevelSelectScreen.instance.resetProgress();
                    }
                }
                Platform.setVolume(0, musicVolume);
                Platform.setVolume(1, soundVolume);
                // handleKey(128) tests bit 0x80 of settingFlags.
                if (Platform.isFlagSet(12)) {
                    Platform.setUiActive(GameView.instance.handleKey(128));
                }
                // Store listeners are registered only when bit 32 is set and the platform provides
                // a store.
                ready = GameView.instance.handleKey(32);
                if (ready) {
                    Store store = Platform.store();
                    if (store != null) {
                        store.addListener(instance2);
                        store.addListener(TrialPurchaseScreen.instance);
                        store.setup();
                    }
                }
                loadStep++;
                break;
        }
        return loadStep > 5;
    }

    @Override
    public final void onStop() {
        switchTo(new MainMenuScreen2());
    }

    @Override
    public final ObjectTable createScreen(int type) {
        // Any id not listed below throws IllegalArgumentException.
        ObjectTable object;
        switch (type) {
            case 3:
                object = new Curve();
                break;
            case 4:
                object = new TextLayout2();
                break;
            case 5:
                object = new TextLabel();
                break;
            case 6:
                object = new RecordTable();
                break;
            case 7:
                object = new ProductLoader();
                break;
            case 9:
                object = new PageMenu();
                break;
            case 10:
                object = new TermsScreen();
                break;
            case 11:
                object = new TrialPurchaseScreen();
                break;
            case 12:
                object = new CarouselScreen();
                break;
            case 13:
                object = new GameDefinitions();
                break;
            case 38:
                object = new FadeSequence();
                break;
            case 31:
                object = new ScriptTrigger();
                break;
            case 29:
                object = new LevelSelectScreen();
                break;
            case 26:
                object = new HomingMissile();
                break;
            case 25:
                object = new Enemy2();
                break;
            case 35:
                object = new Enemy();
                break;
            case 34:
                object = new EnemyWave();
                break;
            case 36:
                object = new TextHolder();
                break;
            case 22:
                object = new Board();
                break;
            case 16:
                object = new Marker();
                break;
            case 32:
                object = new SpriteGroup();
                break;
            case 28:
                object = new Asteroid();
                break;
            case 30:
                object = new Level();
                break;
            case 24:
                object = new WaveSpawner();
                break;
            case 18:
                object = new WeightedPicker();
                break;
            case 23:
                object = new RecyclableRecord();
                break;
            case 17:
                object = new UpgradeMenu();
                break;
            case 27:
                object = new PathWalker();
                break;
            case 37:
                object = new ArrayHolder();
                break;
            case 19:
                object = new TextureList();
                break;
            default:
                throw new IllegalArgumentException("unknown type " + type);
        }
        return object;
    }

    @Override
    public final boolean handleKey(int key) {
        // True when any bit of key is set. For example, with settingFlags 0x1A0, keys 32 and 128
        // give true and key 1 gives false.
        return (settingFlags & key) != 0;
    }

    @Override
    public final void onKeyState(int keyId, boolean on) {
        // Clears the bits of keyId, then sets them again only when on is true.
        settingFlags = (settingFlags & ~keyId) | (on ? keyId : 0);
    }

    static void saveState() {
        // Does nothing before loading finishes, because saveBuffer and the singletons it uses are
        // created in the last load step.
        if (loaded) {
            DataStream out = saveBuffer.getWriter();
            out.writeByte(musicVolume);
            out.writeByte(soundVolume);
            // Flags are always written as a short, which is the layout the loader reads for
            // versions above 3.
            out.writeShort(settingFlags);
            LevelSelectScreen.instance.save(out);
            saveBuffer.save(0);
            // A fresh writer is taken for each slot: slot 0 holds settings and progress, slot 4
            // the cloud state and slot 3 the analytics state.
            out = saveBuffer.getWriter();
            CloudService.instance.writeState(out);
            saveBuffer.save(4);
            out = saveBuffer.getWriter();
            // Analytics state is stored only when writeState returns true.
            if (AnalyticsTracker.instance.writeState(out)) {
                saveBuffer.save(3);
            }
        }
    }

    @Override
    public final void onCallback(int what, Object target, Object payload) {
        if (target instanceof Store) {
            Store store = Platform.store();
            // Code 2 asks the store to restore purchases; any other code from a store unregisters
            // this listener.
            if (what == 2) {
                store.restore();
            } else {
                store.removeListener(this);
            }
        }
    }
}
