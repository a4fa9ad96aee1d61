/*
 * Fetches a list of remote entries from CloudService at most about once a day, loads their images
 * one at a time through ImageCache, then builds a scrolling list of rows. Control runs from
 * syncDaily to a CloudService code 2 reply, then to fetchNews, then to code 8 with the entries,
 * which may set state 2 and notify listeners. When the screen is shown, submitEntries walks the
 * entries from pendingIndex, and each ImageCache reply posts this screen so that run continues the
 * walk. The final step sets state 3, notifies each unsent entry and builds the rows; clicking a
 * row that has a url notifies that entry and opens the link.
 */
package net.brinevio.radiant.lite;

public final class ScoreSyncScreen
    extends GameScreen
{
    private ImageCache imageCache;
    private ContainerNode content;
    public static final ScoreSyncScreen INSTANCE = new ScoreSyncScreen();

    // 2 = waiting for images
    // 3 = shown
    private int state;

    /**
     * Index of the entry whose image load is in flight; each cache reply is stored into this
     * entry, so only one load may run at a time.
     */
    private int pendingIndex;
    /**
     * Time of the last sync attempt started here, in Platform.now units; syncDaily combines it
     * with CloudService's own record.
     */
    private long lastSync;

    private LayoutParams imageLayout;
    private LayoutParams infoLayout;
    private LayoutParams linkLayout;
    private LinearLayout headerTransform;
    private LayoutParams rowLayout;
    private LayoutParams cellLayout;
    private LayoutParams nameLayout;
    private final ObjectArrayList entries = new ObjectArrayList(4);

    private ScoreSyncScreen()
    {
        paused = true;
    }

    @Override
    protected final void resetScene()
    {
        super.resetScene();
        imageCache = ImageCache.getInstance();
        // Registers the screen for the image cache replies that onCallback handles.
        imageCache.addListener(this);
        cellLayout = getShape(1,3);
        linkLayout = getShape(1,4);
        headerTransform = new LinearLayout(10,1);
        rowLayout = new LayoutParams();
        rowLayout.verticalAlign = 5;
        rowLayout.horizontalAlign = 5;
        rowLayout.setWidth(100,1);
        imageLayout = LayoutParams.createAligned(1,3);
        nameLayout = cellLayout;
        infoLayout = LayoutParams.createAligned(1,3);
        infoLayout.marginTop = 8;
        infoLayout.marginBottom = 8;
    }

    @Override
    public final void initAtlases()
    {
        super.initAtlases();
        if(state == 3)
            return;
        int count = entries.size();
        boolean requiresNetwork = false;
        for(int i = 0; i < count; i++)
        {
            RemoteEntry e = (RemoteEntry)entries.get(i);
            // An entry that already has an image or has no key needs no lookup.
            if(e.image != null || e.cacheKey == null)
                continue;
            String key = e.cacheKey;
            // only plain keys are looked up in the local cache
            if(key.indexOf(":") != -1)
                continue;
            mojo.QuadSprite s = imageCache.get(key);
            // One missing image is enough to require the network, so the scan stops there; entries
            // after it are resolved later by submitEntries.
            if(s == null)
            {
                requiresNetwork = true;
                break;
            }
            e.image = s;
        }
        // Without network only a needed download fails; if every image was cached, the list is
        // still built offline.
        if(requiresNetwork && !mojo.Platform.isNetworkConnected())
        {
            transitionTo(getLocalized("Connection Failed"),false);
            return;
        }
        transitionTo(getLocalized("Retrieving Data..."),true);
        submitEntries();
    }

    private void submitEntries()
    {
        // Runs only in the waiting state 2: in state 3 the list is already built, and in any other
        // state nothing has been fetched.
        if(state != 2)
            return;
        int count = entries.size();
        for(int i = pendingIndex; i < count; i++)
        {
            RemoteEntry e = (RemoteEntry)entries.get(i);
            if((e.cacheKey != null) && (e.image == null))
            {
                // Loads start here and resume from this index after each reply, so images are
                // fetched in entry order, one at a time.
                pendingIndex = i;
                imageCache.load(e.cacheKey);
                return;
            }
        }
        pendingIndex = count;
        state = 3;
        // All images are resolved here, so each entry not yet shown is notified exactly once,
        // guarded by its sent flag.
        for(int i = 0; i < count; i++)
        {
            RemoteEntry e = (RemoteEntry)entries.get(i);
            if(e.sent)
                continue;
            e.sent = true;
            e.notifyListeners(1,null);
        }
        returnFromTransition();
        content.removeAllChildren();
        ContainerNode scrollHost = content;
        scrollHost.removeAllChildren();
        ScrollView ds = new ScrollView();
        ds.setLayout(new LinearLayout(16,2));
        scrollHost.addChild(ds);
        mojo.Platform.now();
        // Rows are added from the last entry to the first, so entry 0 ends at the bottom; a
        // divider follows every row except the row for entry 0.
        for(int i=entries.size() - 1;i>=0;i--)
        {
            RemoteEntry e = (RemoteEntry)entries.get(i);
            FixableContainer row = new FixableContainer();
            row.setLayout(headerTransform);
            row.setStyle(rowLayout);
            ds.addChild(row);
            mojo.QuadSprite image = e.image;
            if(image != null)
            {
                SpriteNode img = new SpriteNode();
                img.setImage(image);
                img.setStyle(imageLayout);
                row.addChild(img);
                image.run();
            }
            ContainerNode cell = new ContainerNode();
            cell.setLayout(new LinearLayout(0,2));
            cell.setStyle(LayoutParams.createAligned(5,3));
            ContainerNode inner = new ContainerNode();
            inner.setStyle(nameLayout);
            inner.setLayout(new LinearLayout(8,1));
            addLabel(inner,e.label,
                     BaseScreen.headerTexture,BaseScreen.titleColor,linkLayout);
            if(e.url != null)
            {
                SpriteNode icon = new SpriteNode();
                icon.setImage(mojo.CacheUtils.getImage(BaseScreen.iconId));
                icon.setColor(BaseScreen.iconColor);
                icon.setStyle(cellLayout);
                inner.addChild(icon);
            }
            cell.addChild(inner);
            // A '|' in details becomes a line break, so "a|b" shows on two lines.
            addBoldLabel(cell,e.details.replace('|','\n'),
                          BaseScreen.headerTexture,BaseScreen.detailsColor,infoLayout);
            row.addChild(cell);
            if(e.url != null)
            {
                // The tag packs the entry index above the low byte, which holds action 2. For
                // index 3 it is 3<<8|2 = 770, and onWidgetEvent splits that back into 770&255 = 2
                // and 770>>8 = 3.
                row.setTag((i<<8)|2);
                row.addListener(this);
            }
            if(i>0)
            {
                Divider div = new Divider();
                div.setColor(0x80808080);
                ds.addChild(div);
            }
        }
        content.onLayout();
        CloudService.instance.markSynced();
    }

    @Override
    public final void onCallback(int code, Object src, Object arg)
    {
        if(src == transition)
            reattach();
        else if(src == imageCache)
        {
            switch(code)
            {
            case 2:
                // A reply is ignored unless a load is pending. The image is stored on the entry at
                // pendingIndex, and the next step is posted rather than run inside this callback.
                if(state == 2)
                {
                    ((RemoteEntry)entries.get(pendingIndex)).image = imageCache.get((String)arg);
                    mojo.Platform.post(this);
                }
                break;
            case 1:
                transitionTo(getLocalized("Connection Failed"),false);
                break;
            }
        }
        else if(src == CloudService.instance)
            switch(code)
            {
            // The cloud listener is dropped on codes 1 and 7 and after code 8, so the screen stops
            // listening until syncDaily adds it again.
            case 1:
            case 7:
                CloudService.instance.removeListener(this);
                 break;
            case 2:
                CloudService.instance.fetchNews();
                 break;
            case 8:
                // Replaces the previous list and restarts the image walk at index 0.
                RemoteEntry e[] = (RemoteEntry[])arg;
                entries.clear();
                pendingIndex = 0;
                for(int i = 0; i < e.length; i++)
                    entries.add(e[i]);
                BaseScreen.instance.onKey(entries);
                // The list is offered only if it is non-empty and its last entry has not been
                // shown yet; otherwise the sync is recorded at once.
                if(entries.size() != 0 && !((RemoteEntry)entries.last()).sent)
                {
                    state = 2;
                    notifyListeners(1,null);
                }
                else
                {
                    CloudService.instance.markSynced();
                }
                CloudService.instance.removeListener(this);
                break;
            }
        else
            super.onCallback(code,src,arg);
    }

    @Override
    protected final void onWidgetEvent(int code)
    {
        switch(code&255)
        {
        case 1:
            reattach();
            break;
        case 2:
            int id = code>>8;
            // The range check ignores a tag whose index is past the end of the current list.
            if(id<entries.size())
            {
                RemoteEntry item = (RemoteEntry)entries.get(id);
                item.notifyListeners(2, null);
                mojo.Platform.openUrl(item.url);
            }
            break;
        }
    }

    @Override
    public final void run()
    {
        submitEntries();
    }

    @Override
    protected final void addOverlays(ContainerNode dom)
    {
        newCloseButton(dom,1);
    }

    @Override
    protected final void addItems(ContainerNode dom)
    {
        addRect(dom,BaseScreen.rowX,
           BaseScreen.rowY,BaseScreen.rowWidth);
        content = dom;
    }

    public final void syncDaily()
    {
        // sync once per day
        CloudService rc = CloudService.instance;
        if(rc == null)
            return;
        // Uses the later of this screen's attempt time and the cloud's last sync. If that was 3
        // hours ago, (t - lastSync)/1000 = 10800 seconds, which is below 86400, so the method
        // returns.
        long lastSync = Math.max(this.lastSync,rc.getLastSync());
        long t = mojo.Platform.now();
        if(((t - lastSync)/1000L < (60L*60L*24L)) ||
           !mojo.Platform.isNetworkConnected())
            return;
        // The attempt time is recorded before the request, so a failed attempt also waits a day
        // before the next try.
        this.lastSync = t;
        rc.removeListener(this);
        rc.addListener(this);
        // A ready cloud fetches at once; otherwise a session is opened, and its code 2 reply
        // triggers fetchNews in onCallback.
        if(rc.initAtlases())
            rc.fetchNews();
        else
            rc.openSession();
    }

    public static boolean isWithinDay(long t, long lastSync,
                                      int baseSalt, int daySalt)
    {
        // True when t is at least one day and at most ten days after lastSync, with both ends
        // included: 2 days after gives true, 12 days after gives false.
        return (t >= lastSync + 1000L*60L*60L*24L) && 
               (t <= lastSync + 10L*1000L*60L*60L*24L);
    }
}
