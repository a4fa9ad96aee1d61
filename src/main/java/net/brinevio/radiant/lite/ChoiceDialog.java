/*
 * Modal dialog that lists the non-blank message lines and offers one or two buttons chosen by
 * mode; listeners receive code 1 for accept and 0 for decline. Buttons tagged 1 and 2, key 7 and
 * the back action all end in accept or decline. Each of those hides the view before notifying.
 */
package net.brinevio.radiant.lite;

public final class ChoiceDialog
    extends GameScreen
{
    /**
     * Overwritten by the constructor: 1 shows OK only, 3 shows Cancel and OK, and any other value
     * shows No and Yes.
     */
    private int mode = 2;
    private String[] choices;

    public ChoiceDialog(int type, String[] choices)
    {
        this.mode = type;
        this.choices = choices;
        paused = true;
    }

    @Override
    protected final void reattach()
    {
        // The back action counts as declining, so listeners still get code 0 rather than no
        // answer.
        decline();
    }

    private void accept()
    {
        mojo.GameView.instance.onHide();
        notifyListeners(1,null);
    }

    private void decline()
    {
        mojo.GameView.instance.onHide();
        notifyListeners(0,null);
    }

    @Override
    public final void onKeyUp(int key)
    {
        if(key == 7)
            accept();
        else
            super.onKeyUp(key);
    }

    @Override
    public final void onCallback(int code, Object src, Object arg)
    {
        // Tags match those given in addOverlays: 1 for OK or Yes, 2 for Cancel or No; any other
        // tag is ignored.
        int id = ((Widget)src).getTag();
        if(id == 2)
            decline();
        else if(id == 1)
            accept();
    }

    @Override
    protected final void addItems(ContainerNode dom)
    {
        addRect(dom,0,percentWidth(BaseScreen.selectorX),BaseScreen.dividerHeight);
        dom.getStyle().verticalAlign = 0;
        dom.setLayout(new LinearLayout(8, 2));
        LayoutParams layout = new LayoutParams();
        layout.horizontalAlign = 5;
        layout.marginTop = 8;
        layout.marginBottom = 8;
        mojo.TextWrapper font = BaseScreen.checkTexture;
        for(int i = 0; i < choices.length; i++)
        {
            String choice = choices[i];
            // Blank entries are skipped, so a choices array can hold empty slots without producing
            // empty lines.
            if(TextUtil.isBlank(choice))
                continue;
            addBoldLabel
                (dom,choice,font,BaseScreen.messageColor,layout).setAlignment(16);
        }
    }

    @Override
    protected final void addOverlays(ContainerNode dom)
    {
        if(mode == 1)
        {
            newListButton(dom,1,getLocalized("OK"),null,-1);
        }
        else if(mode == 3)
        {
            newButton(dom,2,getLocalized("CANCEL"),null,-1);
            newListButton(dom,1,getLocalized("OK"),null,-1);
        }
        else
        {
            newButton(dom,2,getLocalized("NO"),null,-1);
            newListButton(dom,1,getLocalized("YES"),null,-1);
        }
    }
}
