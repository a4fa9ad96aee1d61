/*
 * Shows the cloud username and location and, when a store is present, a promocode field; edits are
 * queued and sent to CloudService one at a time. runNextStep is the single driver: it opens a
 * session if needed, then sends a pending username, then a pending promocode, and otherwise fills
 * the fields. CloudService callbacks either run it again or show a result message in the
 * transition overlay. The screen listens to CloudService only from initAtlases until onDeactivate.
 */
package net.brinevio.radiant.lite;

public final class ProfileScreen
    extends GameScreen
{
    public static ProfileScreen INSTANCE = new ProfileScreen();
    private TextInputField locationField;
    /**
     * Queued by field callbacks and cleared as soon as runNextStep sends it, so each value is sent
     * once.
     */
    private String pendingUsername;
    private String pendingPromocode;
    private TextInputField redeemField;
    private TextInputField usernameField;

    public ProfileScreen()
    {
        paused = true;
    }

    @Override
    public final void initAtlases()
    {
        super.initAtlases();
        returnFromTransition();
        // The listener is added before runNextStep so replies to any request that call starts are
        // received.
        CloudService.instance.addListener(this);
        runNextStep();
    }

    @Override
    public final void onDeactivate()
    {
        CloudService.instance.removeListener(this);
        super.onDeactivate();
    }

    private void runNextStep()
    {
        CloudService cloud = CloudService.instance;
        // If the cloud is not ready and there is no network, a failure message shows and nothing
        // is sent. Otherwise a session is opened, and its code 2 reply runs this method again.
        if(!cloud.initAtlases())
        {
            if(!mojo.Platform.isNetworkConnected())
            {
                transitionTo(getLocalized("Connection Failed"),false);
                return;
            }
            transitionTo(getLocalized("Connecting..."),true);
            cloud.openSession();
        }
        else if(pendingUsername != null)
        {
            transitionTo(getLocalized("Updating Profile..."),true);
            CloudService.instance.setUserName(pendingUsername);
            pendingUsername = null;
        }
        else if(pendingPromocode != null)
        {
            transitionTo(getLocalized("Redeeming..."),true);
            CloudService.instance.parseTimestamp(pendingPromocode);
            pendingPromocode = null;
        }
        else
        {
            // Nothing pending: the fields show the cloud's current values.
            usernameField.setValue(CloudService.instance.getUserName());
            locationField.setValue(CloudService.instance.getLocation());
        }
    }

    @Override
    public final void onCallback(int code, Object source, Object arg)
    {
        if(source == transition)
        {
            // If the cloud is still not ready when the overlay is dismissed, the screen is left
            // instead of staying on empty fields.
            returnFromTransition();
            if(!CloudService.instance.initAtlases())
                reattach();
        }
        else if(source == CloudService.instance)
        {
            switch(code)
            {
            // Code 1 shows a failure and code 2 moves on to the next step. Codes 12 and 11 follow
            // a username change, and 11 resets the field and reports the name as taken. Codes 9
            // and 10 follow a promocode, and 10 appends arg to its message.
            case 1:
                transitionTo(getLocalized("Connection Failed"),false);
                return;
            case 2:
                returnFromTransition();
                runNextStep();
                return;
            case 12:
                usernameField.setValue(CloudService.instance.getUserName());
                returnFromTransition();
                return;
            case 11:
                usernameField.setValue(CloudService.instance.getUserName());
                transitionTo(getLocalized("This username is not available"),false);
                return;
            case 9:
                transitionTo(getLocalized("Cannot Redeem Promocode"),false);
                return;
            case 10:
                transitionTo(getLocalized("Promocode Accepted")+"\n"+arg,false);
                return;
            }
        }
        else if(source instanceof FormField)
        {
            FormField f = (FormField)source;
            switch(f.getId())
            {
            case 1:
                // Code 1 arrives when the field is clicked and carries its current value; copying
                // it into the label makes the editor open prefilled with the current name.
                if(code == 1)
                {
                    usernameField.setLabel(mojo.Platform.stringOf(arg));
                    return;
                }
                // Only a name that differs from the cloud's is queued. It is sent now if this
                // screen is on top, otherwise when initAtlases next calls runNextStep.
                if(!mojo.Platform.equalsNullSafe(CloudService.instance.getUserName(),arg))
                {
                    pendingUsername = (String)arg;
                    if(mojo.GameView.instance.getScreen() == this)
                        runNextStep();
                    return;
                }
                return;
            case 3:
                if(code == 1)
                {
                    // The promocode editor always opens empty.
                    redeemField.setLabel("");
                    return;
                }
                // Queued and sent the same way as a username.
                pendingPromocode = (String)arg;
                if(mojo.GameView.instance.getScreen() == this)
                    runNextStep();
                return;
            }
        }
        else if(source instanceof Widget)
            onWidgetEvent(((Widget)source).getTag());
    }

    @Override
    protected final void onWidgetEvent(int id)
    {
        // Only the low byte is compared; 1 is the tag given to the close button.
        switch(id&255)
        {
        case 1:
            reattach();
            break;
        }
    }

    @Override
    protected final void addOverlays(ContainerNode dom)
    {
        newCloseButton(dom,1);
    }

    
    @Override
    protected final void addItems(ContainerNode dom)
    {
        addRect(dom,BaseScreen.screenMarginX,
           percentWidth(BaseScreen.screenMarginY),BaseScreen.headerWidth);
        usernameField = new TextInputField();
        usernameField.setId(1);
        // The username opens an editor on click, while location uses false, so clicking it only
        // sends code 1 with id 2, which this screen does not handle.
        usernameField.setLoadOnShow(true);
        usernameField.setText(getLocalized("Username"));
        usernameField.setValue("-");
        usernameField.setMaxLength(20);
        usernameField.addListener(this);
        locationField = new TextInputField();
        locationField.setId(2);
        locationField.setLoadOnShow(false);
        locationField.setText(getLocalized("Location"));
        locationField.setValue("-");
        locationField.setMaxLength(20);
        locationField.addListener(this);
        ScrollView list = new ScrollView();
        list.setLayout(new LinearLayout(8,2));
        dom.addChild(list);
        LayoutParams titleStyle = new LayoutParams();
        titleStyle.verticalAlign = LayoutParams.VALIGN_TOP;
        titleStyle.horizontalAlign = LayoutParams.HALIGN_LEFT;
        titleStyle.marginBottom = 8;
        mojo.TextWrapper font = BaseScreen.buttonFont;
        GameScreen.addLabel(list,getLocalized("PROFILE"),font,
            BaseScreen.labelColor,titleStyle);
        usernameField.attach(this,list);
        addSpacer(list);
        locationField.attach(this,list);
        // Only the username and promocode rows are registered as focusable; the location row is
        // not.
        addFocusable(usernameField.getNode());
        // The promocode field exists only when a store is present, so redeemField stays null
        // otherwise.
        if(mojo.Platform.store() != null)
        {
            addSpacer(list);
            redeemField = new TextInputField();
            redeemField.setId(3);
            redeemField.setLoadOnShow(true);
            redeemField.setText(getLocalized("Redeem Promocode"));
            redeemField.setValue(getLocalized("Enter the code"));
            redeemField.setMaxLength(12);
            redeemField.addListener(this);
            redeemField.attach(this,list);
            addFocusable(redeemField.getNode());
        }
    }

    private static Divider addSpacer(ContainerNode dom)
    {
        Divider item = new Divider();
        // Half-alpha grey, the same divider color that ScoreSyncScreen uses.
        item.setColor(0x80808080);
        dom.addChild(item);
        return item;
    }
}
