/*
 * Base for jobs with empty run and onFinish hooks and identity equality, plus static wrappers over
 * LocaleStrings localization.
 */
package mojo;

public class Task extends CacheUtils {

	@Override
	public boolean equals(Object anObject) {
		// Only identity comparison
		return this == anObject;
	}

	public void run() {}
	public void onFinish() {}

	public static String getLocalized(String value) {
		return LocaleStrings.localize(value);
	}

	public static String[] getLocalizedAll(String[] entries) {
        return LocaleStrings.localizeAll(entries);
	}
	
}
