package net.brinevio.radiant.lite;

/**
 * Base for form rows, which report user actions to listeners through Notifier.
 */
public abstract class FormField
    extends mojo.Notifier
{
    protected String text;
    /**
     * Read by subclasses when the field is tapped to decide whether to open an input prompt.
     */
    protected boolean loadOnShow;
    protected mojo.Widget listener;
    private int id;

    public final int getId()
    {
        return id;
    }
    
    public final void setId(int id)
    {
        this.id = id;
    }

    protected void onBuild(ContainerNode dom){}

    public final void setText(String t)
    {
        text = t;
    }

    public final void setLoadOnShow(boolean loadOnShow)
    {
        this.loadOnShow = loadOnShow;
    }

    /**
     * The listener is stored before onBuild so the subclass can use it while building.
     */
    protected final void attach(mojo.Widget listener, ContainerNode dom)
    {
        this.listener = listener;
        onBuild(dom);
    }
}
