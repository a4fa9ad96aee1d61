/*
 * Holds one achievement's service id, type code, total step count and last known percent.
 */
package net.brinevio.radiant.lite;

public final class AchievementInfo extends mojo.Task
{
	public String id;
	public byte type;
	public int totalSteps;
	public int percent;
	
	AchievementInfo() {
	}
}
