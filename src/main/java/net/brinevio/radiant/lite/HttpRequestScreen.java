/*
 * Modal single-line text prompt whose answer goes out through the Layer returned by getResponse:
 * code 0 with the entered text, or code 1 with null when cancelled or backed out. Platform text
 * input starts when the screen's atlases are set up and ends on deactivation. Every exit path runs
 * complete, which notifies the response layer before the base dismissal.
 */
package net.brinevio.radiant.lite;

public final class HttpRequestScreen
    extends GameScreen
{
    private TextField inputBox;
    private mojo.Layer response;
    private String prompt;
    private String title;
    private String initialText;
    private int maxLength;

    public HttpRequestScreen(String title, String prompt, String initialText, int maxLength)
    {
        this.title = title;
        this.prompt = prompt;
        this.initialText = initialText;
        this.maxLength = maxLength;
        paused = true;
        // Created in the constructor so a caller can subscribe through getResponse before the
        // screen is shown.
        response = new mojo.Layer();
    }

    public final mojo.Layer getResponse()
    {
        return response;
    }

    @Override
    public final void initAtlases()
    {
        super.initAtlases();
        // Focuses the box built in addItems, so it relies on inputBox having been created by that
        // point.
        mojo.Platform.beginTextInput();
        scene.setFocused(inputBox);
    }

    @Override
    public final void onDeactivate()
    {
        mojo.Platform.endTextInput();
        super.onDeactivate();
    }

    private void complete(int code, String data)
    {
        // Listeners are notified first, and only then does the base dismissal run.
        response.notifyListeners(code,data);
        super.reattach();
    }

    @Override
    protected final void reattach()
    {
        // Back behaves exactly like Cancel: code 1 with no text.
        complete(1,null);
    }

    @Override
    public final int translateKey(int key)
    {
        return key;
    }

    @Override
    public final void onCallback(int code, Object source, Object arg)
    {
        // Any event from the text field itself, whatever its code, submits the current text as if
        // OK were pressed.
        if(source == inputBox)
        {
            mojo.GameView.instance.onHide();
            complete(0,inputBox.getText());
        }
        else
            super.onCallback(code,source,arg);
    }

    @Override
    protected final void onWidgetEvent(int id)
    {
        // Tags come from addOverlays: 2 is Cancel, 1 is OK.
        if(id == 2)
        {
            mojo.GameView.instance.onHide();
            complete(1,null);
        }
        else if(id == 1)
        {
            mojo.GameView.instance.onHide();
            complete(0,inputBox.getText());
        }
    }

    @Override
    protected final void addItems(ContainerNode dom)
    {
        addSquare(dom,80,percentWidth(15));
        dom.setLayout(new LinearLayout(32,2));
        mojo.TextWrapper font1 = BaseScreen.inputFont;
        // Title and prompt both use the input font and differ only in color.
        mojo.TextWrapper font2 = BaseScreen.inputFont;
        if(title != null)
            addLabel(dom,title,font1,BaseScreen.labelColor,LayoutParams.CENTER);
        if(prompt != null)
            addLabel(dom,prompt,font2,BaseScreen.inputColor,LayoutParams.CENTER);
        LayoutParams layout = new LayoutParams();
        layout.horizontalAlign = 5;
        inputBox = new TextField();
        inputBox.setFont(font2);
        inputBox.setMaxLength(maxLength);
        inputBox.setColor(BaseScreen.inputColor);
        inputBox.setStyle(layout);
        inputBox.addListener(this);
        // A null initialText leaves the field at its default contents.
        if(initialText != null)
            inputBox.setText(initialText);
        dom.addChild(inputBox);
    }

    @Override
    protected final void addOverlays(ContainerNode dom)
    {
        newButton(dom,2,getLocalized("CANCEL"),null,-1);
        newListButton(dom,1,getLocalized("OK"),null,-1);
    }
}
