/*
 * A paused dialog screen with an optional top label, a bottom message and two controls. The button
 * tagged 2 calls reattach, while the list button tagged 1 and key 7 both call goBack. goBack hides
 * the game view and starts sign-in on MainMenuScreen2. The back texture is loaded before the base
 * initAtlases runs and is disposed on deactivation.
 */
package net.brinevio.radiant.lite;

public final class MenuScreen extends GameScreen {
	private String labelTop;
	private String labelBottom;
	private mojo.QuadSprite backSprite;

	public MenuScreen() {
		paused = true;
	}

	public final void setTopLabel(String label) {
		labelTop = label;
	}

	public final void setBottomLabel(String s) {
		labelBottom = s;
	}

	@Override
	public final void initAtlases() {
		if (backSprite == null) {
			backSprite = mojo.CacheUtils.getTexture(61);
		}
		super.initAtlases();
	}

	@Override
	public final void onDeactivate() {
		if (backSprite != null) {
			backSprite.dispose();
			backSprite = null;
		}
		super.onDeactivate();
	}

	private static void goBack() {
		mojo.GameView.instance.onHide();
		MainMenuScreen2.instance.startSignIn();
	}

	@Override
	public final void onKeyUp(int keyCode) {
		switch(keyCode) {
			case 7:
				goBack();
				break;
			default:
				super.onKeyUp(keyCode);
				break;
		}
	}

	@Override
	public final void onCallback(int event, Object sender, Object data) {
		// Dispatches on the sender's tag; any other tag does nothing.
		int id = ((Widget) sender).getTag();
		if (id == 2) {
			reattach();
		} else if (id == 1) {
			goBack();
		}
	}

	@Override
	protected final void addItems(ContainerNode root) {
		addRect(root, 0, percentWidth(BaseScreen.selectorX), BaseScreen.dividerHeight);
		root.getStyle().verticalAlign = LayoutParams.VALIGN_CENTER;
        root.setLayout(new LinearLayout(8, 2));
		LayoutParams params = new LayoutParams();
		params.horizontalAlign = LayoutParams.HALIGN_FILL;
		params.marginTop = 8;
		params.marginBottom = 8;
		Label label;
		// The top label is added only after setTopLabel has set it, while the bottom label is
		// always added, both with the same margins.
		if (labelTop != null) {
        	mojo.TextWrapper font = BaseScreen.scrollTexture;
        	label = addLabel(root, labelTop, font, BaseScreen.rowSpacing, params);
			label.setAlignment(16);
		}
		mojo.TextWrapper font = BaseScreen.checkTexture;
		label = addBoldLabel(root, labelBottom, font, BaseScreen.messageColor, params);
		label.setAlignment(16);
	}

	@Override
	protected final void addOverlays(ContainerNode root) {
       newButton(root, 2, getLocalized("CANCEL"), null, -1);
       newListButton(root, 1, null, backSprite, -1);
	}
}
