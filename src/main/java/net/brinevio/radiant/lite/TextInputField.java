/*
 * A label and value row that, when clicked, reports its value and, if loadOnShow is set, opens a
 * text editor prefilled with label. An edited result that differs from label is reported as code
 * 2. The editor is either the platform's native input or a pushed HttpRequestScreen, and both
 * answer through a Layer that this field listens to.
 */
package net.brinevio.radiant.lite;

public final class TextInputField
    extends FormField
{
    private String value;
    private String label;
    private ContainerNode node;
    private Label editor;
    private mojo.Layer request;
    private int maxLength;

    public final void setMaxLength(int lim)
    {
        maxLength = lim;
    }

    public final void setValue(String newValue)
    {
        // An unchanged value skips the relayout. Before onBuild only the field is stored, and
        // onBuild later shows it.
        if(!mojo.Platform.equalsNullSafe(newValue,value))
        {
            this.value = newValue;
            if(editor != null)
            {
                editor.setText(value);
                editor.onLayout();
            }
        }
    }

    public final void setLabel(String s)
    {
        this.label = s;
    }

    public final Widget getNode()
    {
        return node;
    }

    @Override
    protected final void onBuild(ContainerNode dom)
    {
        mojo.TextWrapper font = BaseScreen.inputFont;
        LayoutParams layout1 = GameScreen.getShape(1,3);
        LayoutParams layout2 = GameScreen.getShape(5,3);
        LinearLayout transform = new LinearLayout(0,2);
        FixableContainer inputNode = new FixableContainer();
        inputNode.setLayout(transform);
        inputNode.setStyle(layout2);
        inputNode.setOffsetMax(0x40000000);
        inputNode.addListener(this);
        if(value == null)
            value = "";
        GameScreen.addLabel(inputNode,text,font,BaseScreen.labelColor,layout1);
        editor = GameScreen.addLabel(inputNode,value,font,BaseScreen.inputColor,layout1);
        dom.addChild(inputNode);
        node = inputNode;
    }

    @Override
    public final void onCallback(int code, Object source, Object arg)
    {
        if(source instanceof FixableContainer)
        {
            // Listeners get code 1 first and may change label at this point, as ProfileScreen
            // does, because label is read only after this call.
            notifyListeners(1,value);
            if(!loadOnShow)
                return;
            mojo.GameView.instance.onHide();
            String text = this.text;
            String label = this.label;
            mojo.Layer wait;
            // Platform flags choose the editor: native input when flags 5 and 9 are both set or
            // when neither 4 nor 10 is set, and the in-game screen otherwise.
            if(mojo.Platform.isFlagSet(5) && mojo.Platform.isFlagSet(9) ||
               !mojo.Platform.isFlagSet(4) && !mojo.Platform.isFlagSet(10))
                wait = mojo.Platform.showTextInput(text,null,label,maxLength);
            else
            {
                HttpRequestScreen onDone = 
                    new HttpRequestScreen(text,null,label,maxLength);
                // The pushed screen gets this field's owner as its parent.
                onDone.parent = listener;
                mojo.GameView.instance.pushScreen(onDone);
                wait = onDone.getResponse();
            }
            request = wait;
            request.addListener(this);
        }
        else if(source == request)
            switch(code)
            {
            // Only code 0, an accepted entry, is handled. Cancel, which arrives as code 1 from
            // HttpRequestScreen, is ignored, and text equal to label is not reported.
            case 0:
                String field1 = (String)arg;
                if(!mojo.Platform.equalsNullSafe(field1,label))
                    notifyListeners(2, field1);
            }
    }
}
