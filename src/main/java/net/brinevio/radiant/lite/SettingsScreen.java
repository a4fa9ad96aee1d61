/*
 * Builds the settings screen: a music row and a sound row, each with a 0 to 10 slider between
 * set-to-zero and set-to-full buttons, plus vibration, overscan and restore-purchases rows that
 * appear only when platform flags or a ready store allow them. Every widget reports to onCallback,
 * which dispatches on its tag, and slider positions become volumes in steps of 10. Closing goes
 * through reattach, which applies the volume before the base class runs. Restoring purchases takes
 * two steps: tag 12 shows a transition and subscribes to the store, and the store's callback with
 * code 3 or 4 ends it.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.TextWrapper;

public final class SettingsScreen extends GameScreen {
    /**
     * Set by the constructor; MainMenuScreen pushes this instance.
     */
    static SettingsScreen instance;

    private Slider musicSlider;
    private Slider soundSlider;

    public SettingsScreen() {
        SettingsScreen.instance = this;
    }

    @Override
    protected final void addItems(final ContainerNode containerNode) {
        this.addSquare(containerNode, 40, this.percentWidth(4));
        containerNode.setLayout(new LinearLayout(0, 2));
        // Channel 0 is music and channel 1 is sound, matching the setVolume calls in onCallback.
        final int musicVolume = Platform.getVolume(0);
        final int soundVolume = Platform.getVolume(1);
        final TextWrapper hugeFont = BaseScreen.hugeFont;
        final QuadSprite sliderImage = CacheUtils.getImage(28);
        final QuadSprite dimmedSliderImage = sliderImage.copy();
        // The tinted copy becomes the slider's first image and the untinted sprite its second.
        dimmedSliderImage.setColor(-2139062144);
        final QuadSprite checkedImage = CacheUtils.getImage(26);
        final QuadSprite uncheckedImage = CacheUtils.getImage(25);
        final LayoutParams labelParams = new LayoutParams();
        labelParams.marginTop = 0;
        labelParams.marginBottom = 0;
        // A single layout object and a single params object are shared by every row.
        final LinearLayout rowLayout = new LinearLayout(0, 2);
        final LayoutParams rowParams = new LayoutParams();
        rowParams.marginTop = 8;
        rowParams.marginBottom = 8;
        rowParams.horizontalAlign = 5;

        final ContainerNode musicRow = new ContainerNode();
        musicRow.setLayout(rowLayout);
        musicRow.setStyle(rowParams);
        final Label musicLabel = new Label();
        musicLabel.setTextAndFont(this.getLocalized("MUSIC"), hugeFont);
        musicLabel.setStyle(labelParams);
        musicRow.addChild(musicLabel);
        this.musicSlider = new Slider();
        // Tag 6 sets the music volume in onCallback; its buttons use 9 for full and 10 for zero.
        this.musicSlider.setTag(6);
        this.musicSlider.setInset(16, 16);
        this.musicSlider.setRange(10);
        // The slider shows volume in tenths with truncation: a volume of 75 sets position 7, and a
        // later slider callback writes back 7 * 10 = 70.
        this.musicSlider.setValue(musicVolume / 10);
        this.musicSlider.setImages(dimmedSliderImage, sliderImage);
        this.musicSlider.addListener(this);
        musicRow.addChild(this.buildSliderRow(this.musicSlider, 9, 10));
        containerNode.addChild(musicRow);
        this.addFocusable(this.musicSlider);

        final ContainerNode soundRow = new ContainerNode();
        soundRow.setLayout(rowLayout);
        soundRow.setStyle(rowParams);
        final Label soundLabel = new Label();
        soundLabel.setTextAndFont(this.getLocalized("SOUNDS"), hugeFont);
        soundLabel.setStyle(labelParams);
        soundRow.addChild(soundLabel);
        this.soundSlider = new Slider();
        // Sound uses tag 5 for the slider, 7 for full and 8 for zero.
        this.soundSlider.setTag(5);
        this.soundSlider.setInset(16, 16);
        this.soundSlider.setRange(10);
        this.soundSlider.setValue(soundVolume / 10);
        this.soundSlider.setImages(dimmedSliderImage, sliderImage);
        this.soundSlider.addListener(this);
        soundRow.addChild(this.buildSliderRow(this.soundSlider, 7, 8));
        containerNode.addChild(soundRow);
        this.addFocusable(this.soundSlider);

        final ContainerNode extrasNode = new ContainerNode();
        // Holds the optional rows; it is added only if at least one of them was created.
        extrasNode.setLayout(new LinearLayout(32, 1));
        extrasNode.setStyle(LayoutParams.createWithMargins(0, 0, 8));
        final LayoutParams extraLabelParams = new LayoutParams();
        extraLabelParams.marginBottom = 8;
        if (Platform.isFlagSet(7)) {
            final ContainerNode vibrationRow = new ContainerNode();
            vibrationRow.setLayout(rowLayout);
            vibrationRow.setStyle(rowParams);
            final Label vibrationLabel = new Label();
            vibrationLabel.setTextAndFont(this.getLocalized("VIBRATIONS"), hugeFont);
            vibrationLabel.setStyle(extraLabelParams);
            vibrationRow.addChild(vibrationLabel);
            final ToggleButton vibrationToggle = new ToggleButton();
            vibrationToggle.setTag(3);
            // The initial state comes from handleKey(1), the same code the tag 3 callback writes
            // through onKeyState.
            vibrationToggle.setChecked(GameView.instance.handleKey(1));
            vibrationToggle.setImages(checkedImage, uncheckedImage);
            vibrationToggle.addListener(this);
            vibrationRow.addChild(vibrationToggle);
            extrasNode.addChild(vibrationRow);
            this.addFocusable(vibrationToggle);
        }
        if (Platform.isFlagSet(12)) {
            final ContainerNode overscanRow = this.addGroup(extrasNode, rowLayout, rowParams);
            this.addLabelAt(overscanRow, extraLabelParams, this.getLocalized("OVERSCAN"), hugeFont, -1);
            // Overscan uses tag 13, and its state is read from handleKey(128), the code the
            // callback sets.
            final ToggleButton overscanToggle = this.addSlider(overscanRow, LayoutParams.CENTER, 13, GameView.instance.handleKey(128), checkedImage, uncheckedImage);
            this.addFocusable(overscanToggle);
        }
        final Store store = Platform.store();
        // The restore row needs a store that reports ready; both of its images are the same
        // sprite, and its tag 12 starts the restore.
        if (store != null && store.getReady()) {
            final QuadSprite restoreImage = CacheUtils.getImage(27);
            final ContainerNode restoreRow = this.addGroup(extrasNode, rowLayout, rowParams);
            this.addLabelAt(restoreRow, extraLabelParams, this.getLocalized("RESTORE PURCHASES"), hugeFont, -1);
            final ToggleButton restoreButton = this.addSlider(restoreRow, LayoutParams.CENTER, 12, true, restoreImage, restoreImage);
            this.addFocusable(restoreButton);
        }
        if (!extrasNode.isEmpty()) {
            containerNode.addChild(extrasNode);
        }
    }

    // lays out: button to zero, slider, button to full
    private ContainerNode buildSliderRow(final Slider slider, final int maxTag, final int minTag) {
        // Images 30 and 29 go to the full and zero buttons; both buttons report to this screen,
        // which sets the slider by tag.
        final QuadSprite maxImage = CacheUtils.getImage(30);
        final QuadSprite minImage = CacheUtils.getImage(29);
        final ContainerNode containerNode = new ContainerNode();
        containerNode.setLayout(new LinearLayout(0, 1));
        final SpriteNode maxButton = new SpriteNode();
        maxButton.setTag(maxTag);
        maxButton.setImage(maxImage);
        maxButton.setVisible(true);
        maxButton.addListener(this);
        final SpriteNode minButton = new SpriteNode();
        minButton.setTag(minTag);
        minButton.setImage(minImage);
        minButton.setVisible(true);
        minButton.addListener(this);
        containerNode.addChild(minButton);
        containerNode.addChild(slider);
        containerNode.addChild(maxButton);
        return containerNode;
    }

    @Override
    protected final void addOverlays(final ContainerNode containerNode) {
        // The close button's tag 1 leaves through reattach; the profile button's tag 2 pushes
        // ProfileScreen.
        this.newCloseButton(containerNode, 1);
        this.newListButton(containerNode, 2, this.getLocalized("PROFILE"), null, -1);
    }

    @Override
    public final void onCallback(final int value, final Object source, final Object extra) {
        // Store sources are checked before Widget sources; codes other than 3 and 4 are ignored
        // and leave the transition showing.
        if (source instanceof Store) {
            switch (value) {
                case 3:
                case 4: {
                    final Store store = Platform.store();
                    // After the store reports back with code 3 or 4, the screen stops listening to
                    // the store, leaves its waiting transition and closes.
                    store.removeListener(this);
                    this.returnFromTransition();
                    this.reattach();
                    break;
                }
            }
        }
        else if (source instanceof Widget) {
            // value is the slider position for tags 5 and 6 and the toggle state for tags 3, 4 and
            // 13, with nonzero meaning on; the button tags ignore it.
            switch (((Widget)source).getTag()) {
                case 9: {
                    this.musicSlider.setValue(10);
                    break;
                }
                case 10: {
                    this.musicSlider.setValue(0);
                    break;
                }
                case 1: {
                    this.reattach();
                    break;
                }
                case 2: {
                    GameView.instance.onHide();
                    final ProfileScreen profileScreen = ProfileScreen.INSTANCE;
                    GameView.instance.pushScreen(profileScreen);
                    break;
                }
                case 5: {
                    // Slider position 7 becomes volume 70.
                    Platform.setVolume(1, value * 10);
                    break;
                }
                case 6: {
                    Platform.setVolume(0, value * 10);
                    break;
                }
                case 7: {
                    this.soundSlider.setValue(10);
                    break;
                }
                case 8: {
                    this.soundSlider.setValue(0);
                    break;
                }
                case 3: {
                    GameView.instance.onHide();
                    GameView.instance.onKeyState(1, value != 0);
                    break;
                }
                case 4: {
                    GameView.instance.onHide();
                    GameView.instance.onKeyState(2, value != 0);
                    break;
                }
                case 13: {
                    GameView.instance.onHide();
                    // Overscan also switches Platform.setUiActive together with key state 128.
                    Platform.setUiActive(value != 0);
                    GameView.instance.onKeyState(128, value != 0);
                    break;
                }
                case 12: {
                    GameView.instance.onHide();
                    final Store store = Platform.store();
                    if (store == null || !store.getReady()) {
                        this.reattach();
                    }
                    // The transition stays until the store calls back with 3 or 4; the listener is
                    // added before restore starts so that the reply reaches this screen.
                    this.transitionTo("Restoring Purchases...", true);
                    store.addListener(this);
                    store.restore();
                    break;
                }
            }
        }
    }

    @Override
    public final void reattach() {
        // Applies the volume before the base reattach, so every exit, whether the close button or
        // a finished restore, passes through it.
        MainGame.instance2.applyVolume();
        super.reattach();
    }
}
