/*
 * Defers a listener notification: post packs the target, code and payload into a task handed to
 * Platform.post, and run passes them to notifyListeners when the task executes.
 */
package net.brinevio.radiant.lite;

import mojo.Notifier;
import mojo.Platform;
import mojo.Task;

public final class PostedEvent extends Task
{
	private Notifier target;
	private int code;
	private Object payload;

	public PostedEvent()
	{
	}

	public static void post(Notifier target, int code, Object param)
	{
		PostedEvent event = new PostedEvent();
		event.target = target;
		event.code = code;
		event.payload = param;

		Platform.post(event);
	}

	@Override
	public final void run()
	{
		target.notifyListeners(code, payload);
	}
}
