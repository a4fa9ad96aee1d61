/*
 * Holds a LocaleStrings list that stays null until the first listener; each change stores the
 * returned list, because the helper may swap in a pooled one or drop it to null when emptied.
 */
package mojo;

public class Notifier
  extends Task
{
  private LocaleStrings listeners;
  
  public final boolean hasListeners()
  {
    return listeners != null;
  }
  
  public final void addListener(CacheUtils listener)
  {
    listeners = LocaleStrings.addListener(listeners, listener);
  }
  
  public final void removeListener(CacheUtils listener)
  {
    listeners = LocaleStrings.removeListener(listeners, listener);
  }
  
  public final void clearListeners()
  {
    listeners = LocaleStrings.recycle(listeners);
  }
  
  public void notifyListeners(int actionType, Object subject)
  {
    if (listeners != null) {
      listeners.dispatch(actionType, this, subject);
    }
  }
}
