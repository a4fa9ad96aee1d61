/*
 * Writes the game's data files and placeholder art into the asset directory given as the only
 * argument. Run by the build (pom.xml, execution "package-assets") as a single-file source program,
 * with target/classes and the Android framework jar on the class path:
 *
 *   java -cp target/classes:<android.jar> src/main/data/GameData.java target/assets
 *
 * Every file is written in the layout its reader reads: "mf" (mojo.LocaleStrings.loadResources),
 * "atlases" (mojo.SpriteSheet), "sprites" (mojo.Sprite), "fonts" (mojo.TextWrapper.loadAll with
 * mojo.TextLayout2 and mojo.TextLabel), "game" (mojo.ObjectTable / mojo.DataReader.readObjects and
 * each class's read()). Art is plain: each frame and image one solid shape in its own colour,
 * sounds are short silent WAV files. The content is the least that lets every part of the game run.
 *
 * "mf" is encoded with the project's own mojo.LocaleStrings.xorDecode (XOR is its own inverse) and
 * all checksums are made with mojo.CacheUtils.crc32, both called by reflection.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * All state is static and filled once. A second run of main in the same JVM throws "written twice"
 * on the first record.
 */
public class GameData {

    // ============================================================================================
    // The manifest: title, version, vendor (the distribution name sent to the game's server and
    // analytics), and the named assets. CacheUtils.getTexture/openAsset and the data's sound and
    // image ids index this list; entry 0 is the music. Empty names are ids nothing reads.
    // ============================================================================================

    static final String TITLE = "Radiant", VERSION = "3.19.7", VENDOR = "googleplay";

    static final String[] ENTRIES = new String[65];
    static final int MUSIC = 0, SND_CLICK = 1, SND_PICKUP = 2, SND_POPUP = 3, SND_EXPLOSION = 4,
        SND_IMPACT = 5, SND_DESTROYED = 6, SND_WARP = 7, SND_LIFE_LOST = 8, SND_BUY = 9,
        SND_FIRE = 10, SND_ENEMY_FIRE = 11, SND_ENEMY_JUMP = 12,
        IMG_LEVEL1 = 13, IMG_LEVEL2 = 14, IMG_INTRO = 15, IMG_CAROUSEL = 16,
        IMG_GAME_OVER = 57, IMG_SPLASH = 58, IMG_STARS = 59, IMG_PROMO = 60, IMG_SIGN_IN = 61,
        IMG_TITLE = 62, IMG_TILE0 = 63, IMG_TILE1 = 64;
    static {
        // Unnamed ids hold "" rather than null, so the manifest writer and the .wav check in main
        // can read every entry.
        Arrays.fill(ENTRIES, "");
        String[] sounds = { "music", "click", "pickup", "popup", "explosion", "impact", "destroyed",
            "warp", "lifelost", "buy", "fire", "enemyfire", "enemyjump" };
        // A sound's id is its position in this array, so the array must stay in the order
        // MUSIC..SND_ENEMY_JUMP.
        for (int i = 0; i < sounds.length; i++)
            ENTRIES[i] = sounds[i] + ".wav";
        ENTRIES[IMG_LEVEL1] = "level1.png";
        ENTRIES[IMG_LEVEL2] = "level2.png";
        ENTRIES[IMG_INTRO] = "intro.png";
        ENTRIES[IMG_CAROUSEL] = "carousel.png";
        ENTRIES[IMG_GAME_OVER] = "gameover.png";   // GlowSprite
        ENTRIES[IMG_SPLASH] = "splash.png";        // SplashScreen, first image
        ENTRIES[IMG_STARS] = "stars.png";          // StarField background
        ENTRIES[IMG_PROMO] = "promo.png";          // GameModeMenu's news entry picture
        ENTRIES[IMG_SIGN_IN] = "signin.png";       // MenuScreen (sign-in prompt)
        ENTRIES[IMG_TITLE] = "title.png";          // SplashScreen, last image
        ENTRIES[IMG_TILE0] = "tile0.png";          // ScrollingBackground layers (repeating)
        ENTRIES[IMG_TILE1] = "tile1.png";
    }

    /** Named images: entry, width, height, colour (tile1 draws a small square, the rest fill). */
    static final int[][] IMAGES = {
        { IMG_LEVEL1, 56, 40, 0x2080FF }, { IMG_LEVEL2, 56, 40, 0xFF8020 },
        { IMG_INTRO, 64, 32, 0x20C0A0 }, { IMG_CAROUSEL, 64, 48, 0xA040FF },
        { IMG_GAME_OVER, 64, 32, 0xE00000 }, { IMG_SPLASH, 64, 32, 0x4060C0 },
        { IMG_STARS, 32, 32, 0x000030 }, { IMG_PROMO, 32, 32, 0xFFE040 },
        { IMG_SIGN_IN, 48, 48, 0x00A050 }, { IMG_TITLE, 64, 64, 0x102040 },
        { IMG_TILE0, 64, 64, 0x080818 }, { IMG_TILE1, 64, 64, 0x8080A0 },
    };

    // ============================================================================================
    // Translations: "nls" (the keys: the strings the menus show through getLocalized) and one
    // file per language, "nls_<lang>" (mojo.LocaleStrings.initLocale). The bitmap font has no
    // umlauts, so they are written ae, oe, ue. Named images listed with a language are read as
    // "<name>@<lang>.<ext>" on a device in that language: {entry, language, colour}.
    // ============================================================================================

    static final String NLS_LANGUAGE = "de";
    /**
     * Keys are written with ascii(), one byte per char, so they must stay ASCII.
     */
    static final String[][] NLS = {
        { "START", "STARTEN" }, { "LEADERBOARD", "BESTENLISTE" }, { "OPTIONS", "OPTIONEN" },
        { "FULL GAME", "VOLLVERSION" }, { "ABOUT", "INFO" }, { "CASUAL", "LEICHT" },
        { "SURVIVAL", "UEBERLEBEN" }, { "HARDCORE", "SCHWER" }, { "MENU", "MENUE" },
        { "BACK", "ZURUECK" }, { "CONTINUE", "WEITER" }, { "NEW GAME", "NEUES SPIEL" },
        { "QUIT", "BEENDEN" }, { "YES", "JA" }, { "NO", "NEIN" }, { "YEP!", "JA!" }, { "OK", "OK" },
        { "CANCEL", "ABBRECHEN" }, { "MUSIC", "MUSIK" }, { "SOUNDS", "TOENE" },
        { "VIBRATIONS", "VIBRATION" }, { "OVERSCAN", "OVERSCAN" },
        { "RESTORE PURCHASES", "KAEUFE WIEDERHERSTELLEN" }, { "PROFILE", "PROFIL" },
        { "Profile", "Profil" }, { "Username", "Benutzername" }, { "Location", "Ort" },
        { "Redeem Promocode", "Promocode einloesen" }, { "Enter the code", "Code eingeben" },
        { "Redeeming...", "Wird eingeloest..." }, { "Promocode Accepted", "Promocode angenommen" },
        { "Cannot Redeem Promocode", "Promocode nicht einloesbar" },
        { "Updating Profile...", "Profil wird gespeichert..." },
        { "This username is not available", "Dieser Name ist vergeben" },
        { "Connecting...", "Verbinde..." }, { "Connection Failed", "Verbindung fehlgeschlagen" },
        { "Retrieving Data...", "Lade Daten..." }, { "Sending Score...", "Sende Punkte..." },
        { "Leaderboards", "Bestenlisten" }, { "Achievements", "Erfolge" },
        { "Game Progress", "Spielfortschritt" }, { "BEST SCORE", "BESTWERT" },
        { "TOTAL SCORE", "GESAMTPUNKTE" }, { "LEVEL", "LEVEL" }, { "SKIP", "WEITER" },
        { "DANGER", "GEFAHR" }, { "FLAWLESS", "MAKELLOS" }, { "CASH", "GELD" }, { "BUY", "KAUFEN" },
        { "ESC", "ESC" }, { "Requesting Purchase...", "Kauf wird angefragt..." },
        { "Purchase Failed", "Kauf fehlgeschlagen" }, { "Service Unavailable", "Dienst nicht erreichbar" },
        { "Thank you for your support!", "Danke fuer deine Unterstuetzung!" },
        { "Terms of Service", "Nutzungsbedingungen" },
        // texts of the data the menus show: About, full-game offer, carousel, dialogs, shop
        { "A space shooter.", "Ein Weltraum-Shooter." }, { "Website", "Webseite" },
        { "Placeholder data and art.", "Platzhalter fuer Daten und Grafik." },
        { "The full game opens every level.", "Die Vollversion oeffnet jedes Level." },
        { "Buy it once, keep it for good.", "Einmal kaufen, fuer immer behalten." },
        { "More games", "Mehr Spiele" }, { "Radiant: the full game", "Radiant: die Vollversion" },
        { "See what else is new", "Sieh, was es Neues gibt" },
        { "Start the level again?", "Level neu starten?" },
        { "Progress in this level will be lost.", "Der Fortschritt in diesem Level geht verloren." },
        { "Google Play Games", "Google Play Spiele" },
        { "Sign in to see achievements and leaderboards.", "Melde dich an, um Erfolge und Bestenlisten zu sehen." },
        { "EXTRA LIFE", "EXTRALEBEN" }, { "GUN UPGRADE", "BESSERE KANONE" }, { "TWIN GUN", "DOPPELKANONE" },
        { "WEAPON 3", "WAFFE 3" }, { "WEAPON 4", "WAFFE 4" }, { "WEAPON 5", "WAFFE 5" }, { "WEAPON 6", "WAFFE 6" },
    };

    /**
     * Each row holds a manifest entry, a language string, and the colour of that language's image.
     */
    static final Object[][] LOCALIZED = { { IMG_TITLE, NLS_LANGUAGE, 0x402010 } };

    // ============================================================================================
    // Atlases. "image": the frames CacheUtils.getImage(n) returns. "sprite": the frames the
    // sprites below draw. "font": the glyph boxes of the bitmap font. One page each.
    // ============================================================================================

    static final Object[][] IMAGE_FRAMES = {
        { "level: previous", 32, 32, 0x40C0FF }, { "level: next", 32, 32, 0x4080FF },
        { "DANGER plate", 64, 32, 0xFF2020 }, { "popup panel", 64, 48, 0x203060 },
        { "level lock", 32, 32, 0x808080 }, { "level frame", 64, 64, 0xC0C0C0 },
        { "text button marker", 24, 24, 0xFFFF00 }, { "image button marker", 24, 24, 0xFFC000 },
        { "news button marker", 24, 24, 0xFF8000 },
        { "speaker 2", 48, 48, 0x0060FF }, { "speaker 3", 48, 48, 0xC000E0 },
        { "speaker 0", 48, 48, 0x00C000 }, { "speaker 1", 48, 48, 0xFF4000 },
        { "life", 16, 16, 0xFF0060 }, { "carousel: back", 48, 48, 0x6060FF },
        { "carousel button", 48, 48, 0x00FFC0 }, { "carousel: open", 48, 48, 0x60FF60 },
        { "Play Games button", 48, 48, 0x00A050 }, { "link", 16, 16, 0x00DCFF },
        { "news: new", 48, 48, 0xFFE792 }, { "news: seen", 48, 48, 0xA09060 },
        { "weapon arc: pause", 48, 48, 0x8080FF }, { "shop: back/buy", 64, 32, 0x00CDFF },
        { "shop: row", 64, 16, 0x404040 }, { "shop: header", 64, 16, 0x606060 },
        { "check: off", 32, 32, 0x505050 }, { "check: on", 32, 32, 0x30FF30 },
        { "restore purchases", 48, 48, 0xFFA0A0 }, { "slider knob", 32, 32, 0xE0E0E0 },
        { "volume: min", 32, 32, 0x707070 }, { "volume: max", 32, 32, 0xF0F0F0 },
    };

    static final Object[][] SPRITE_FRAMES = {
        { "ship", 32, 32, 0x30E030 }, { "ship destroyed", 32, 32, 0xFF6000 },
        { "slot locked", 24, 24, 0x606060 }, { "gun", 24, 24, 0x00E0FF },
        { "twin gun", 24, 24, 0x0070FF }, { "shot", 4, 12, 0xFFFF40 },
        { "chaser", 32, 32, 0xFF3030 }, { "hunter", 32, 32, 0xFF30FF },
        { "enemy shot", 6, 6, 0xFF9000 }, { "explosion", 32, 32, 0xFFF0C0 },
        { "impact", 12, 12, 0xFFFFFF }, { "cash", 16, 16, 0xFFD700 },
        { "extra life", 16, 16, 0xFF70A0 }, { "asteroid", 32, 32, 0x906030 },
        { "asteroid breaking", 32, 32, 0x5A3C1E }, { "star", 8, 8, 0xFFFFFF },
        { "warp 0", 32, 48, 0x80E0FF }, { "warp 1", 32, 48, 0xB0F0FF },
        { "warp 2", 32, 48, 0xE0FFFF }, { "drone", 16, 16, 0x00B0A0 },
    };

    /** Bitmap font: upper case, lower case, digits, then these; one 10x16 white box each. */
    static final String FONT_EXTRA = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
    static final int GLYPH_W = 10, GLYPH_H = 16;

    // ============================================================================================
    // Sprites (the "sprites" file), by id. The code names 1 (locked weapon slot), 28 (menu star),
    // 36 (warp, three sets) and 37 (drone); the data names the rest. Each frame is a centred quad
    // with its own box as hit polygon. A set is {name, first frame, last frame, ticks per frame}
    // (0 ticks: holds for ever).
    // ============================================================================================

    static final int SPR_SHIP = 0, SPR_LOCKED = 1, SPR_GUN = 2, SPR_TWIN = 3, SPR_SHOT = 4,
        SPR_CHASER = 5, SPR_HUNTER = 6, SPR_ENEMY_SHOT = 7, SPR_EXPLOSION = 8, SPR_CASH = 9,
        SPR_LIFE = 10, SPR_ASTEROID = 11, SPR_IMPACT = 12, SPR_STAR = 28, SPR_WARP = 36,
        SPR_DRONE = 37, SPRITE_COUNT = 38;

    /**
     * Insertion order is kept, so GROUP_ALL lists the sprites in the order they are declared
     * below.
     */
    static final Map<Integer, Object[]> SPRITES = new LinkedHashMap<>();
    static {
        // The ship stands on its position (the bottom of the screen); its death frame has no hit
        // polygon. Sets: 0 idle, 1 left, 2 right, 3 destroyed.
        sprite(SPR_SHIP, "ship", new String[] { "ship", "ship destroyed" },
            "idle", 0, 0, 0, "left", 0, 0, 0, "right", 0, 0, 0, "destroyed", 1, 1, 30);
        sprite(SPR_LOCKED, "slot locked", new String[] { "slot locked" }, "idle", 0, 0, 0);
        sprite(SPR_GUN, "gun", new String[] { "gun" }, "idle", 0, 0, 0);
        sprite(SPR_TWIN, "twin gun", new String[] { "twin gun" }, "idle", 0, 0, 0);
        sprite(SPR_SHOT, "shot", new String[] { "shot" }, "idle", 0, 0, 0);
        sprite(SPR_CHASER, "chaser", new String[] { "chaser" }, "idle", 0, 0, 0);
        sprite(SPR_HUNTER, "hunter", new String[] { "hunter" }, "idle", 0, 0, 0);
        sprite(SPR_ENEMY_SHOT, "enemy shot", new String[] { "enemy shot" }, "idle", 0, 0, 0);
        sprite(SPR_EXPLOSION, "explosion", new String[] { "explosion" }, "burst", 0, 0, 15);
        sprite(SPR_CASH, "cash", new String[] { "cash" }, "idle", 0, 0, 0);
        sprite(SPR_LIFE, "extra life", new String[] { "extra life" }, "idle", 0, 0, 0);
        sprite(SPR_ASTEROID, "asteroid", new String[] { "asteroid", "asteroid breaking" },
            "idle", 0, 0, 0, "break", 1, 1, 10);
        sprite(SPR_IMPACT, "impact", new String[] { "impact" }, "burst", 0, 0, 6);
        sprite(SPR_STAR, "star", new String[] { "star" }, "idle", 0, 0, 0);
        sprite(SPR_WARP, "warp", new String[] { "warp 0", "warp 1", "warp 2" },
            "charge", 0, 0, 0, "flash", 1, 1, 20, "leave", 2, 2, 0);
        sprite(SPR_DRONE, "drone", new String[] { "drone" }, "idle", 0, 0, 0);
    }

    // ============================================================================================
    // Fonts (the "fonts" file, TextWrapper.getFont(n)). 0, 2, 3: the bitmap font (GameScene draws
    // its score with 3 and its multiplier with 2); 1: the system font. The font roles
    // (RecordTable, game entry 1) give role 6, the carousel's card text, the system font.
    // ============================================================================================

    static final int FONT_BITMAP = 0, FONT_SYSTEM = 1, FONT_COUNT = 4;

    // ============================================================================================
    // The "game" table. Entries the code reads by number are at their fixed index; the data's own
    // objects sit in 0..35. Positions: WaveSpawner points on a 480x320 layout; curves 220..907 on
    // 1024x768 (GameScene rescales them to the view). Times are game ticks.
    // ============================================================================================

    static final int
        FX_EXPLOSION = 0,     // RecyclableRecord; Board.java: weapon-switch effect
        FONT_ROLES = 1,       // RecordTable
        SERVICES = 2,         // GameDefinitions: achievements and leaderboards
        PRODUCTS = 3,         // ProductLoader: the store items
        SHOT = 4,             // HomingMissile: the ship's shot
        PICKUP_CASH = 5,      // Marker: Asteroid.java drops index 5
        ENEMY_SHOT = 6,       // HomingMissile
        ABOUT = 7,            // PageMenu
        TRIAL = 8,            // TrialPurchaseScreen
        CAROUSEL = 9,         // CarouselScreen
        FX_IMPACT = 10,       // RecyclableRecord
        CHASER = 11,          // Enemy2 that holds formation and dives
        HUNTER = 12,          // Enemy2 that roams and aims at the ship
        DROPS = 13,           // WeightedPicker of pickups
        PICKUP_LIFE = 14,     // Marker
        SHOP = 15,            // UpgradeMenu (GameScene: index 15)
        // 16..21: weapon-slot markers (Board.slotIds: slot 0..5 = 17,16,19,18,20,21)
        FORMATION_A = 22, FORMATION_B = 23,   // WaveSpawner
        ASTEROID_FIELD = 24,  // PathWalker
        ASTEROID_PICK = 25,   // WeightedPicker of asteroids
        ASTEROID = 26,        // Asteroid
        L1_W1 = 27, L1_W2 = 28, L2_W1 = 29, L2_W2 = 30,   // ScriptTrigger (waves)
        LEVEL_1 = 31, LEVEL_2 = 32,                       // Level
        TL_FIRE = 33, TL_ENEMY_FIRE = 34, TL_ENEMY_JUMP = 35,   // TextureList
        CURVE_FOCUS = 104,    // OverlayScreen: focus blink (1 channel)
        CURVE_JUMP = 105,     // Enemy2: dive scale (1 channel)
        LEVELS = 204,         // LevelSelectScreen
        GROUP_ALL = 210,      // SpriteGroup: every sprite (load step 3)
        CURVE_ANCHOR = 220, CURVE_ENTRY = 221,   // formation anchor (absolute), entry path
        CURVE_SWAY = 222,                        // a formation anchor that sways across the middle
        CURVE_DANGER = 908, CURVE_GAME_OVER = 919, CURVE_DRONE = 921,
        PROMO = 925, CONFIRM = 1177, SIGN_IN = 1178, SPEAKERS = 1179, TABLE_SIZE = 1180;

    static void game() {
        // --- effects, shots, pickups, shop -------------------------------------------------
        obj(FX_EXPLOSION, RECYCLABLE).s16(SPR_EXPLOSION);
        obj(FX_IMPACT, RECYCLABLE).s16(SPR_IMPACT);
        missile(SHOT, 0, 1, 0, SPR_SHOT, FX_IMPACT);           // kind, damage, life, sprite, effect
        missile(ENEMY_SHOT, 0, 5, 0, SPR_ENEMY_SHOT, FX_IMPACT);
        // marker(index, bonus type, name, prices by level, sprite, popup number, pick-up effect)
        marker(PICKUP_CASH, 4, "CASH", new int[0], SPR_CASH, 25, FX_EXPLOSION);
        marker(PICKUP_LIFE, 7, "EXTRA LIFE", new int[] { 50 }, SPR_LIFE, 1, FX_EXPLOSION);
        marker(17, 10, "GUN UPGRADE", new int[] { 0, 100 }, SPR_GUN, 1, FX_EXPLOSION);
        marker(16, 11, "TWIN GUN", new int[] { 150 }, SPR_TWIN, 1, FX_EXPLOSION);
        marker(19, 12, "WEAPON 3", new int[] { 0 }, SPR_LOCKED, 1, FX_EXPLOSION);
        marker(18, 13, "WEAPON 4", new int[] { 0 }, SPR_LOCKED, 1, FX_EXPLOSION);
        marker(20, 14, "WEAPON 5", new int[] { 0 }, SPR_LOCKED, 1, FX_EXPLOSION);
        marker(21, 15, "WEAPON 6", new int[] { 0 }, SPR_LOCKED, 1, FX_EXPLOSION);
        // A count of 3, then the items: gun upgrade (17), twin gun (16) and extra life.
        obj(SHOP, SHOP_MENU).s16(3).ref(17).ref(16).ref(PICKUP_LIFE);
        // Two weighted entries: cash with weight 3 and the twin-gun marker (16) with weight 1.
        // Cash comes up in 3 of every 4 picks.
        obj(DROPS, PICKER).s16(2).s16(3).ref(PICKUP_CASH).s16(1).ref(16);

        // --- the ship (GameScene: index 920): sprite, power, health, weapon slots -------------
        Out ship = obj(920, BOARD).s16(SPR_SHIP).s16(3).s16(100).s16(2);
        ship.s16(SPR_GUN).s16(2);                               // slot 0: two levels
        spawner(ship, new int[][] { { 0, -18, 0, -6 } });       // {x, y, vx, vy} per shot, halved
        spawner(ship, new int[][] { { -4, -18, 0, -6 }, { 4, -18, 0, -6 } });
        ship.s16(SPR_TWIN).s16(1);                              // slot 1: one level
        spawner(ship, new int[][] { { -6, -18, -1, -6 }, { 6, -18, 1, -6 } });

        // --- enemies ---------------------------------------------------------------------------
        // enemy2(index, sprite, tint, ticks between jump rolls in formation (0: a hunter, which
        //        roams and aims), jump chance %, ticks between moves, shot chance %, points, health)
        enemy2(CHASER, SPR_CHASER, 0xFF3030, 90, 10, 60, 10, 10, 1);
        enemy2(HUNTER, SPR_HUNTER, 0xFF30FF, 0, 10, 60, 10, 20, 1);
        // formation(index, anchor curve, entries {x, y, path curve, count, start tick, interval,
        //           enemy}, patterns {base x, y, then x, y per enemy}). Enemies enter from above
        //           the reach of the ship's shots: the spawner only ends once spawning is over.
        formation(FORMATION_A, CURVE_ANCHOR, new int[][] { { 240, -40, CURVE_ENTRY, 3, 0, 15, CHASER } },
            new int[][] { {} });
        formation(FORMATION_B, CURVE_SWAY, new int[][] {
                { 240, -40, CURVE_ENTRY, 4, 0, 10, CHASER },
                { 240, -40, CURVE_ENTRY, 2, 60, 30, HUNTER } },
            new int[][] { { 0, 0, -40, 0, -20, 0, 20, 0, 40, 0 }, {} });
        // Asteroid field: drop chance %, then steps {speed, ticks, spawn every, chance %, picker}.
        obj(ASTEROID_FIELD, PATH_WALKER).s16(20).s16(1).s16(2).s16(120).s16(20).s16(70).s16(ASTEROID_PICK);
        // One entry of weight 1, so every pick is the asteroid.
        obj(ASTEROID_PICK, PICKER).s16(1).s16(1).ref(ASTEROID);
        obj(ASTEROID, ASTEROID_TYPE).s16(SPR_ASTEROID).s32(0xFFA0A0A0).s16(100).s16(2).s16(5).ref(FX_EXPLOSION);

        // --- levels and waves (one level list serves all three modes) ------------------------
        // wave(index, start delay, end delay, DANGER, shop after it, {blocking, object}..., popups)
        wave(L1_W1, 30, 30, false, true, new int[] { 1, FORMATION_A });
        wave(L1_W2, 30, 30, false, false, new int[] { 1, ASTEROID_FIELD });
        wave(L2_W1, 30, 30, false, false, new int[] { 1, FORMATION_B },
            0, "To pause, ${pause}.", 1, "To change weapons, ${weapons}.");
        wave(L2_W2, 30, 30, true, false, new int[] { 1, ASTEROID_FIELD });
        // level(index, name, picture, shop before wave 1, starting cash, waves)
        level(LEVEL_1, "LEVEL 1", IMG_LEVEL1, false, 200, L1_W1, L1_W2);
        level(LEVEL_2, "LEVEL 2", IMG_LEVEL2, false, 200, L2_W1, L2_W2);
        obj(LEVELS, LEVEL_SELECT).s16(2).ref(LEVEL_1).ref(LEVEL_2);

        // --- curves --------------------------------------------------------------------------
        curve(CURVE_FOCUS, 1, new int[] { 0, 30, 60 }, 1.0, 0.25, 1.0);
        curve(CURVE_JUMP, 1, new int[] { 0, 15, 30 }, 1.0, 1.5, 1.0);
        curve(CURVE_DANGER, 1, new int[] { 0, 15, 30 }, 1.0, 0.0, 1.0);
        curve(CURVE_GAME_OVER, 1, new int[] { 0, 30, 60 }, 1.0, 1.25, 1.0);
        curve(CURVE_DRONE, 1, new int[] { 0, 120 }, 0.0, 2 * Math.PI);
        // Every id from 220 to 907 gets a two-channel curve, so each rescaled index holds a record
        // of that shape.
        for (int id = 220; id <= 907; id++) {   // GameScene rescales all of 220..907: 2 channels
            if (id == CURVE_ANCHOR)             // WaveSpawner: where the formation holds
                curve(id, 2, new int[] { 0, 1000 }, 512, 200, 512, 200);
            else if (id == CURVE_SWAY)
                curve(id, 2, new int[] { 0, 500, 1000 }, 412, 200, 612, 200, 412, 200);
            else if (id == CURVE_ENTRY)         // straight down from the entry point
                curve(id, 2, new int[] { 0, 600 }, 0, 0, 0, 300);
            else if (id >= 223 && id <= 286)    // Enemy2 roaming: a loop to one side and back
                curve(id, 2, new int[] { 0, 800, 1600 }, 0, 0, id % 2 == 0 ? 200 : -200, 60, 0, 0);
            else if (id >= 287 && id <= 350)    // Enemy2 after a jump: a dive and back
                curve(id, 2, new int[] { 0, 600, 1200 }, 0, 0, 0, 350, 0, 0);
            else                                // paths no data uses
                curve(id, 2, new int[] { 0, 600 }, 0, 0, 0, 0);
        }

        // --- sounds (TextureList: an entry of the manifest) ----------------------------------
        sound(TL_FIRE, SND_FIRE);
        sound(TL_ENEMY_FIRE, SND_ENEMY_FIRE);
        sound(TL_ENEMY_JUMP, SND_ENEMY_JUMP);
        sound(928, SND_CLICK);
        sound(929, SND_PICKUP);
        for (int id = 930; id <= 938; id++) sound(id, SND_POPUP);       // popups, 3 x 3 variants
        for (int id = 945; id <= 950; id++) sound(id, SND_EXPLOSION);   // 6 variants
        for (int id = 958; id <= 960; id++) sound(id, SND_IMPACT);      // 3 variants
        sound(962, SND_DESTROYED);
        sound(963, SND_WARP);
        sound(966, SND_LIFE_LOST);
        sound(969, SND_BUY);

        // --- texts -----------------------------------------------------------------------------
        obj(PROMO, ARRAY).asciiArray("More games", "See what else is new");
        obj(CONFIRM, ARRAY).asciiArray("Start the level again?", "Progress in this level will be lost.");
        obj(SIGN_IN, ARRAY).asciiArray("Google Play Games", "Sign in to see achievements and leaderboards.");
        obj(SPEAKERS, ARRAY).asciiArray("PILOT", "COMMAND", "WINGMAN", "ALERT");
        // ${pause} and ${weapons} in popups: 1171/1174 controller, 1172/1175 keyboard, 1173/1176 touch
        String[] hints = { "press BACK", "press ESC", "press BACK", "press A", "press SPACE", "tap your ship" };
        for (int i = 0; i < hints.length; i++)
            obj(1171 + i, TEXT).ascii(hints[i]);
        obj(ABOUT, PAGE).asciiArray("A space shooter.", "Placeholder data and art.")
            .s16(1).ascii("Website").ascii("https://example.com/radiant");
        obj(TRIAL, TRIAL_SCREEN).asciiArray("FULL GAME", "The full game opens every level.",
            "Buy it once, keep it for good.");
        obj(CAROUSEL, CAROUSEL_SCREEN).s16(IMG_CAROUSEL).s16(2).ascii("more").s16(IMG_CAROUSEL)
            .ascii("More games").ascii("https://example.com/more").ascii("radiant").s16(IMG_CAROUSEL)
            .ascii("Radiant: the full game").ascii("https://example.com/radiant/full");

        // --- intro slide shows (GameScene, stage 0): 205 controller/TV, 206 MOGA, 207 SHIELD,
        // 208 touch. Each: a picture, then a text.
        String[] intros = {
            "Steer with the D-pad or stick. Your guns fire by themselves. Press A for the weapon arc.",
            "Steer with the MOGA stick. Your guns fire by themselves. Press A for the weapon arc.",
            "Steer with the SHIELD stick. Your guns fire by themselves. Press A for the weapon arc.",
            "Touch left or right to steer. Your guns fire by themselves. Tap your ship for weapons." };
        for (int i = 0; i < intros.length; i++) {
            // bit(false) goes to the bit words, not the bytes. The count 2 is the number of slides
            // written below.
            Out show = obj(205 + i, FADE).bit(false).s16(2);
            show.s16(1).s16(0).s16(0).s16(10).s8(4).s8(4).ascii("").s16(IMG_INTRO).bit(false);
            show.s16(1).s16(600).s16(0).s16(10).s8(4).s8(4).ascii(intros[i]).s16(-1).bit(false);
        }

        // --- fonts, store, game services, sprites in use ---------------------------------------
        // Roles 1..6 (GameModeMenu.initConstants): {font, role}
        obj(FONT_ROLES, RECORDS).s16(1).asciiArray().s16(6)
            .s16(FONT_BITMAP).s8(1).s16(FONT_BITMAP).s8(2).s16(FONT_BITMAP).s8(3)
            .s16(FONT_BITMAP).s8(4).s16(FONT_BITMAP).s8(5).s16(FONT_SYSTEM).s8(6);
        // Products: state (0: kept once bought), product id, description, [billing code]
        obj(PRODUCTS, PRODUCT_LIST).s16(1).s8(0).ascii("trial").ascii("Full game").bit(false);
        // Achievements {type, id, name, steps} (types LevelSelectScreen awards), then one
        // leaderboard per mode {mode, id, name}: 0 survival, 1 casual, 2 hardcore.
        obj(SERVICES, DEFINITIONS).s16(4)
            .s8(0).ascii("ach_waves").ascii("Clear 30 waves").s32(30)
            .s8(1).ascii("ach_flawless").ascii("Four flawless formations").s32(1)
            .s8(6).ascii("ach_levels").ascii("Open three levels").s32(3)
            .s8(8).ascii("ach_hardcore").ascii("Win a hardcore level").s32(1)
            .s16(3).s8(0).ascii("lb_survival").ascii("Survival")
            .s8(1).ascii("lb_casual").ascii("Casual")
            .s8(2).ascii("lb_hardcore").ascii("Hardcore");
        // Counts only the 16 declared ids, in declaration order; sprite ids nothing uses are left
        // out.
        Out group = obj(GROUP_ALL, SPRITE_GROUP).s16(0).s16(SPRITES.size());
        for (int id : SPRITES.keySet())
            group.s16(id);
    }

    // ============================================================================================
    // Type ids (MainGame.createScreen) and the writers of each record, in its read() order.
    // ============================================================================================

    static final int CURVE = 3, BITMAP_FONT = 4, SYSTEM_FONT = 5, RECORDS = 6, PRODUCT_LIST = 7,
        PAGE = 9, TRIAL_SCREEN = 11, CAROUSEL_SCREEN = 12, DEFINITIONS = 13, MARKER = 16,
        SHOP_MENU = 17, PICKER = 18, SOUND = 19, BOARD = 22, RECYCLABLE = 23, FORMATION = 24,
        ENEMY2 = 25, MISSILE = 26, PATH_WALKER = 27, ASTEROID_TYPE = 28, LEVEL_SELECT = 29,
        LEVEL = 30, WAVE = 31, SPRITE_GROUP = 32, TEXT = 36, ARRAY = 37, FADE = 38;

    /**
     * Indexed by game-table index; types holds the type id of the record at the same index.
     */
    static final Out[] table = new Out[TABLE_SIZE];
    static final int[] types = new int[TABLE_SIZE];

    /**
     * Each index may be written only once.
     */
    static Out obj(int index, int type) {
        if (table[index] != null)
            throw new IllegalStateException("entry " + index + " written twice");
        types[index] = type;
        return table[index] = new Out();
    }

    static void missile(int index, int kind, int damage, int life, int sprite, int effect) {
        obj(index, MISSILE).s8(kind).s16(damage).s16(life).s16(sprite).ref(effect);
    }

    static void marker(int index, int type, String name, int[] prices, int sprite, int level, int effect) {
        // type goes out as one unsigned byte, so 0..255. The price count comes first, so an empty
        // array (cash) writes 0 and no prices.
        Out o = obj(index, MARKER).u8(type).ascii(name).s16(prices.length);
        for (int p : prices)
            o.s16(p);
        o.s16(sprite).s16(level).ref(effect);
    }

    /** One weapon level: no rest, the fire sound, 6 ticks between shots, the shot; per shot
     *  {x, y, vx, vy} in pixels, which the code doubles. */
    static void spawner(Out o, int[][] shots) {
        o.s16(0).ref(TL_FIRE).s16(6).s16(6).ref(SHOT).s16(shots.length);
        for (int[] s : shots)
            o.s32(s[0] << 16).s32(s[1] << 16).s16(0).s32(s[2] << 16).s32(s[3] << 16).s32(0).s32(0);
    }

    static void enemy2(int index, int sprite, int tint, int shotInterval, int range, int moveTicks,
                       int shotChance, int points, int health) {
        obj(index, ENEMY2).s16(sprite).s32(tint).s16(shotInterval).s16(range).s16(moveTicks)
            .s16(shotChance).ref(ENEMY_SHOT).s16(points).s16(health).ref(FX_EXPLOSION).ref(FX_IMPACT)
            .s16(20).ref(DROPS).ref(TL_ENEMY_FIRE).ref(TL_ENEMY_JUMP);
    }

    static void formation(int index, int anchor, int[][] entries, int[][] patterns) {
        Out o = obj(index, FORMATION).ref(anchor).s16(entries.length);
        for (int i = 0; i < entries.length; i++) {
            for (int v : entries[i])
                o.s16(v);
            // patterns needs one row per entry, and a shorter array throws. An empty row writes
            // count 0.
            o.s16(patterns[i].length);
            for (int v : patterns[i])
                o.s16(v);
        }
    }

    static void wave(int index, int startDelay, int endDelay, boolean danger, boolean shopAfter,
                     int[] objects, Object... popups) {
        Out o = obj(index, WAVE).s16(0).s16(startDelay).s16(endDelay).bool(danger).bool(shopAfter)
            .s16(objects.length / 2);
        // objects come in pairs {blocking, object}, and popups in pairs {number, text}. An odd
        // length runs past the end and throws.
        for (int i = 0; i < objects.length; i += 2)
            o.bool(objects[i] != 0).s16(objects[i + 1]);
        o.s16(popups.length / 2);
        for (int i = 0; i < popups.length; i += 2)
            o.s8((Integer) popups[i]).ascii((String) popups[i + 1]);
    }

    static void level(int index, String name, int picture, boolean shopFirst, int cash, int... waves) {
        Out o = obj(index, LEVEL).ascii(name).s16(picture).bool(shopFirst).s16(cash).s16(waves.length);
        for (int w : waves)
            o.ref(w);
    }

    /** Key times, then per key one value per channel (16.16). */
    static void curve(int index, int channels, int[] keys, double... values) {
        // Key times are written as plain tick counts, not fixed point.
        Out o = obj(index, CURVE).s16(keys.length);
        for (int k : keys)
            o.s32(k);
        o.s16(values.length);
        // Values are 16.16 fixed point: 0.25 becomes 16384 and 2 * Math.PI becomes 411775.
        // values.length must be keys.length times channels (CURVE_SWAY: 3 keys x 2 channels = 6),
        // and nothing here checks that.
        for (double v : values)
            o.s32((int) Math.round(v * 65536));
        o.u8(channels).u8(0);   // mode 0: linear
    }

    static void sound(int index, int entry) {
        obj(index, SOUND).s16(entry);
    }

    static void sprite(int id, String name, String[] frames, Object... sets) {
        // Stored as {name, frame names, sets}; sprites() reads them back in that order.
        SPRITES.put(id, new Object[] { name, frames, sets });
    }

    // ============================================================================================
    // Files
    // ============================================================================================

    static File dir;
    /**
     * Insertion order is the order in which the manifest lists the files.
     */
    static final Map<String, byte[]> dataFiles = new LinkedHashMap<>();
    static Method xorDecode, crc32;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        // This is set before the first image is made, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // getDeclaredMethod finds a method whatever its access, and setAccessible below lets
        // invoke call it. Both methods are static, so invoke gets null as the target.
        xorDecode = Class.forName("mojo.LocaleStrings").getDeclaredMethod("xorDecode", byte[].class, int.class, int.class);
        crc32 = Class.forName("mojo.CacheUtils").getDeclaredMethod("crc32", byte[].class, int.class, int.class);
        xorDecode.setAccessible(true);
        crc32.setAccessible(true);

        // Art
        Sheet image = sheet("image", 256, IMAGE_FRAMES);
        Sheet spriteSheet = sheet("sprite", 128, SPRITE_FRAMES);
        // Upper case, lower case, digits and FONT_EXTRA: 26 + 26 + 10 + 32 = 94 glyphs. fonts()
        // writes the same count.
        Object[][] glyphs = new Object[26 + 26 + 10 + FONT_EXTRA.length()][];
        for (int i = 0; i < glyphs.length; i++)
            glyphs[i] = new Object[] { "glyph " + i, GLYPH_W, GLYPH_H, 0xFFFFFF };
        Sheet font = sheet("font", 128, glyphs);
        for (int[] im : IMAGES)
            png(ENTRIES[im[0]], im[1], im[2], im[3], im[0] == IMG_TILE1 ? 8 : -1);
        for (String name : ENTRIES)
            if (name.endsWith(".wav"))
                write(name, silentWav());

        // Data
        dataFiles.put("atlases", atlases(image, spriteSheet, font));
        dataFiles.put("sprites", sprites(spriteSheet));
        dataFiles.put("fonts", fonts(glyphs.length));
        // game() must run before gameFile(), which fills every index game() left empty. After
        // that, an obj() call on one of those indices throws "written twice".
        game();
        dataFiles.put("game", gameFile());
        // Keys and translations are written in the same order, so entry i of "nls_de" translates
        // entry i of "nls". Keys go through ascii(); translations are written as modified UTF-8.
        Out keys = new Out().s16(NLS.length), translated = new Out().s16(NLS.length);
        for (String[] t : NLS) {
            keys.ascii(t[0]);
            translated.utf(t[1]);
        }
        dataFiles.put("nls", keys.bytes());
        dataFiles.put("nls_" + NLS_LANGUAGE, translated.bytes());
        for (Object[] l : LOCALIZED)
            for (int[] im : IMAGES)
                if (im[0] == (Integer) l[0])
                    png(ENTRIES[im[0]].replace(".", "@" + l[1] + "."), im[1], im[2], (Integer) l[2], -1);
        for (Map.Entry<String, byte[]> f : dataFiles.entrySet())
            write(f.getKey(), f.getValue());
        // The manifest goes last because it lists the size and CRC of every data file, so
        // dataFiles must already hold their final bytes. The localized PNGs are not in that list;
        // the manifest only names their entry and language.
        write("mf", manifest());
    }

    /** Manifest: header (magic, length, CRC of the rest) and the encoded body. */
    static byte[] manifest() throws Exception {
        // Header: magic at bytes 0..1, total file length at 2..3 and CRC at 4..7. The length and
        // CRC are written as zeros here and filled in once the body is final. The body starts at
        // byte 8.
        Out o = new Out().s16(0xACDC).s16(0).s32(0);
        o.ascii("mf").ascii(TITLE).ascii(VERSION).ascii(VENDOR);
        o.s16(dataFiles.size());
        // Size and CRC are taken over each file's bytes exactly as they are written to disk.
        for (Map.Entry<String, byte[]> f : dataFiles.entrySet())
            o.ascii(f.getKey()).s32(f.getValue().length).s32(crc(f.getValue(), 0, f.getValue().length));
        // Entry ids are positions in this list, so ENTRIES is written whole, empty names included.
        o.s16(ENTRIES.length);
        for (String name : ENTRIES)
            o.ascii(name);
        o.s16(LOCALIZED.length);   // locale lists: entry, its languages (comma-separated)
        for (Object[] l : LOCALIZED)
            o.s16((Integer) l[0]).ascii((String) l[1]);
        byte[] b = o.bytes();
        // The length field is only two bytes, so the whole file, header included, must stay within
        // 65535 bytes.
        if (b.length > 0xFFFF)
            throw new IllegalStateException("mf too long");
        // The body is XORed in place from byte 8, so the magic, length and CRC fields stay plain.
        // XOR is its own inverse, so running the reader's decoder here encodes. This must come
        // before the CRC so that the checksum covers the encoded bytes.
        xorDecode.invoke(null, b, 8, b.length - 8);
        int crc = crc(b, 8, b.length - 8);
        // Big-endian length of the whole file, header included.
        b[2] = (byte) (b.length >> 8);
        b[3] = (byte) b.length;
        // The CRC is stored big-endian: i = 0 puts bits 24..31 into byte 4, and i = 3 puts the low
        // byte into byte 7.
        for (int i = 0; i < 4; i++)
            b[4 + i] = (byte) (crc >> (24 - 8 * i));
        return b;
    }

    static int crc(byte[] b, int offset, int length) throws Exception {
        // invoke returns the int boxed, and the cast unboxes it.
        return (Integer) crc32.invoke(null, b, offset, length);
    }

    /** Header of "atlases" and "sprites": count, a type per record, no bit words (skipped). */
    static Out header(int count) {
        // One zero type per record, then a zero bit-word count.
        Out o = new Out().s16(count);
        for (int i = 0; i < count; i++)
            o.s16(0);
        return o.s16(0);
    }

    static byte[] atlases(Sheet... sheets) {
        Out o = header(sheets.length);
        for (Sheet s : sheets) {
            // One page per sheet, and every rect below names page 0. This matches the single
            // "<prefix>0.png" that sheet() draws.
            o.ascii(s.prefix).s16(1).s16(s.width).s16(s.height).s16(s.rects.length);
            for (int[] r : s.rects)
                o.s16(0).s16(r[0]).s16(r[1]).s16(r[2]).s16(r[3]);
        }
        return o.bytes();
    }

    static byte[] sprites(Sheet sheet) {
        Out o = header(SPRITE_COUNT);
        for (int id = 0; id < SPRITE_COUNT; id++) {
            Object[] s = SPRITES.get(id);
            if (s == null) {   // an id nothing uses: no frames
                // An empty name followed by four zero counts in the order written below. Ids
                // 13..27 and 29..35 get this.
                o.ascii("").s16(0).s16(0).s16(0).s16(0);
                continue;
            }
            String[] frames = (String[]) s[1];
            Object[] sets = (Object[]) s[2];
            // The ship's death frame (last) has no hit polygon; every other frame has its box.
            int polygons = id == SPR_SHIP ? frames.length - 1 : frames.length;
            // The first count is four per polygon, one for each corner written below.
            o.ascii((String) s[0]).s16(polygons * 4).s16(frames.length);
            int[][] boxes = new int[frames.length][];
            for (int q = 0; q < frames.length; q++) {
                // index() returns -1 for a name that is not in SPRITE_FRAMES, and rects[-1] then
                // throws. Frame names here must therefore match that table exactly.
                int f = sheet.index(frames[q]);
                int w = sheet.rects[f][2], h = sheet.rects[f][3];
                // The ship's quad sits above its position (y from -h to 0), while every other
                // sprite is centred. A 32x32 ship gets the box -16,-32 to 16,0; a 32x32 chaser
                // gets -16,-16 to 16,16.
                int x = -w / 2, y = id == SPR_SHIP ? -h : -h / 2;
                boxes[q] = new int[] { x, y, x + w, y + h };
                o.s16(x).s16(y).s16(f).s16(0).s16(0).s16(q < polygons ? q : -1);
            }
            o.s16(polygons);
            for (int q = 0; q < polygons; q++) {
                int[] b = boxes[q];
                // Eight coordinates: the four corners in the order top-left, top-right,
                // bottom-right, bottom-left, with y growing downward.
                o.s16(8).s16(b[0]).s16(b[1]).s16(b[2]).s16(b[1]).s16(b[2]).s16(b[3]).s16(b[0]).s16(b[3]);
            }
            o.s16(sets.length / 4);
            for (int i = 0; i < sets.length; i += 4)
                o.ascii((String) sets[i]).s16((Integer) sets[i + 1]).s16((Integer) sets[i + 2]).s16((Integer) sets[i + 3]);
        }
        return o.bytes();
    }

    static byte[] fonts(int glyphCount) {
        Out body = new Out();
        int[] kinds = new int[FONT_COUNT];
        // Only index FONT_SYSTEM is the system font; 0, 2 and 3 get identical bitmap fonts.
        for (int i = 0; i < FONT_COUNT; i++) {
            if (i == FONT_SYSTEM) {   // TextLabel: one format, no optional fields, size 20
                kinds[i] = SYSTEM_FONT;
                body.s16(1).bits5(0).s8(20);
            } else {                  // TextLayout2: upper, lower, digits, extras; 10x16 boxes
                kinds[i] = BITMAP_FONT;
                // bool() writes bytes here, while bits5 goes to the shared bit words.
                body.bits5(0).bool(true).bool(false).bool(true).bool(true).utf(FONT_EXTRA)
                    .u8(12).s8(1).s8(6).s8(4).s8(4).s16(glyphCount);
                // The second value, g, is the glyph's frame number in the "font" sheet, which
                // sheet() keeps in table order.
                for (int g = 0; g < glyphCount; g++)
                    body.s16(0).s16(g);
            }
        }
        return container(kinds, body);
    }

    static byte[] gameFile() {
        Out body = new Out();
        for (int i = 0; i < TABLE_SIZE; i++) {
            // Every unset index gets an empty TEXT record, so the table is dense and record i
            // lands at position i, matching types[i].
            if (table[i] == null)   // an index nothing reads: an empty text
                obj(i, TEXT).ascii("");
            body.append(table[i]);
        }
        return container(types, body);
    }

    /** ObjectTable layout: count, type ids, the shared bit words, the records. */
    static byte[] container(int[] kinds, Out body) {
        Out o = new Out().s16(kinds.length);
        for (int k : kinds)
            o.s16(k);
        // Bits are packed 32 to a word: bit i goes into word i >> 5 at position i & 31, lowest
        // first. Example: the four FADE slide shows write 3 bits each, 12 in all, which fit in one
        // word. The four fonts write 5 bits each, 20 in all, also one word.
        int[] words = new int[(body.bits.size() + 31) / 32];
        for (int i = 0; i < body.bits.size(); i++)
            if (body.bits.get(i))
                words[i >> 5] |= 1 << (i & 31);
        o.s16(words.length);
        for (int w : words)
            o.s32(w);
        // Record bytes follow the bit words directly. A record's bits and bytes are read from
        // separate places, so both must be appended in the same record order.
        o.data.write(body.data.toByteArray(), 0, body.data.size());
        return o.bytes();
    }

    // ============================================================================================
    // Art writers
    // ============================================================================================

    static class Sheet {
        String prefix;
        int width, height;
        String[] names;
        int[][] rects;   // x, y, w, h

        int index(String name) {
            return Arrays.asList(names).indexOf(name);
        }
    }

    /** Packs the frames in rows, tallest first, on one page ("<prefix>0.png") and draws each as
     *  a filled box; frame numbers stay in table order. */
    static Sheet sheet(String prefix, int width, Object[][] frames) throws IOException {
        Sheet s = new Sheet();
        s.prefix = prefix;
        s.names = new String[frames.length];
        s.rects = new int[frames.length][];
        Integer[] order = new Integer[frames.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // Tallest first. Arrays.sort on objects is stable, so frames of equal height keep their
        // table order. Subtracting heights cannot overflow at these sizes.
        Arrays.sort(order, (a, b) -> (Integer) frames[b][2] - (Integer) frames[a][2]);
        int x = 0, y = 0, rowHeight = 0;
        for (int i : order) {
            int w = (Integer) frames[i][1], h = (Integer) frames[i][2];
            // A frame that does not fit starts a new row below the tallest frame of the current
            // row. A frame wider than the page would still be placed at x = 0 and setRGB would
            // throw, so no frame may be wider than the page.
            if (x + w > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // Names and rects are indexed by table position, not by packing order, so frame
            // numbers stay those of the table.
            s.names[i] = (String) frames[i][0];
            s.rects[i] = new int[] { x, y, w, h };
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // The page height is the smallest power of two that holds every row. The font's 94 glyphs
        // of 10x16 fit 12 to a 128-wide row, giving 8 rows of 16 pixels and a 128x128 page. The
        // sprite frames need 136 pixel rows, so that page becomes 256 high.
        int height = 1;
        while (height < y + rowHeight)
            height *= 2;
        s.width = width;
        s.height = height;
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < frames.length; i++) {
            int[] r = s.rects[i];
            for (int py = 0; py < r[3]; py++)
                for (int px = 0; px < r[2]; px++)
                    page.setRGB(r[0] + px, r[1] + py, 0xFF000000 | (Integer) frames[i][3]);
        }
        ImageIO.write(page, "png", new File(dir, prefix + "0.png"));
        return s;
    }

    /** A named image: filled, or (square > 0) one centred square of that size. */
    static void png(String name, int w, int h, int rgb, int square) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (square < 0 || (Math.abs(2 * x + 1 - w) < square && Math.abs(2 * y + 1 - h) < square))
                    im.setRGB(x, y, 0xFF000000 | rgb);
        ImageIO.write(im, "png", new File(dir, name));
    }

    /** 50 ms of silence: 8 kHz, 8-bit mono PCM. */
    static byte[] silentWav() {
        // 400 samples at 8000 per second is 50 ms.
        int n = 400;
        Out o = new Out();
        o.data.writeBytes("RIFF".getBytes());
        // The RIFF size counts everything after this field: "WAVE" (4), the fmt chunk (8 + 16),
        // the data chunk header (8) and the samples, so 36 + 400 = 436.
        o.le32(36 + n).data.writeBytes("WAVEfmt ".getBytes());
        // PCM format 1, one channel, 8000 samples/s, byte rate 8000 (8000 x 1 byte), block align
        // 1, 8 bits.
        o.le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        o.data.writeBytes("data".getBytes());
        o.le32(n);
        for (int i = 0; i < n; i++)
            o.u8(0x80);
        return o.bytes();
    }

    static void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(dir, name).toPath(), bytes);
    }

    // ============================================================================================
    // Big-endian writer, as mojo.DataReader reads; bits go to the file's shared bit words.
    // ============================================================================================

    static class Out {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Boolean> bits = new ArrayList<>();

        Out u8(int v) { data.write(v); return this; }
        Out s8(int v) { return u8(v); }
        Out bool(boolean v) { return u8(v ? 1 : 0); }
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values come out in
         * two's complement: -1 becomes FF FF. Values outside -32768..65535 lose their high bits
         * without error.
         */
        Out s16(int v) { return u8(v >> 8).u8(v); }
        /**
         * High half first, big-endian: 0x00010000 becomes 00 01 00 00.
         */
        Out s32(int v) { return s16(v >> 16).s16(v); }
        Out ref(int index) { return s16(index); }
        /**
         * Little-endian, as WAV requires, unlike the big-endian game data.
         */
        Out le16(int v) { return u8(v).u8(v >> 8); }
        Out le32(int v) { return le16(v).le16(v >> 16); }

        Out ascii(String s) {
            // The length is the char count, and each char is written as its low byte. This matches
            // only for text whose chars are all below 256.
            s16(s.length());
            for (char c : s.toCharArray())
                u8(c);
            return this;
        }

        Out asciiArray(String... strings) {
            s16(strings.length);
            for (String s : strings)
                ascii(s);
            return this;
        }

        /** Modified UTF-8 with a u16 byte length (DataReader.readString). */
        Out utf(String s) {
            try {
                // DataOutputStream writes straight through to data. writeUTF throws
                // UTFDataFormatException for strings longer than 65535 encoded bytes, which is
                // rethrown here unchecked.
                new DataOutputStream(data).writeUTF(s);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /**
         * A bit goes to the shared bit list, not to the byte stream. bool() writes a whole byte
         * and bit() one bit of the bit words, so the reader must expect the matching kind.
         */
        Out bit(boolean v) { bits.add(v); return this; }

        /** DataReader.readBits: always 5 bits, lowest first. */
        Out bits5(int v) {
            for (int i = 0; i < 5; i++)
                bit((v >> i & 1) != 0);
            return this;
        }

        void append(Out other) {
            // Bits are appended along with the bytes, so each record's bits stay after those of
            // the records before it.
            data.write(other.data.toByteArray(), 0, other.data.size());
            bits.addAll(other.bits);
        }

        byte[] bytes() { return data.toByteArray(); }
    }
}
