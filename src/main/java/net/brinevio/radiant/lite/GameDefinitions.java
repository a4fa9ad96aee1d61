/*
 * Reads the achievement and leaderboard tables from a data stream and publishes itself as the
 * shared definitions used by the game services. Each lookup scans linearly and returns the first
 * entry whose type or id matches, or null.
 */
package net.brinevio.radiant.lite;

public final class GameDefinitions extends mojo.ObjectTable
{
	private AchievementInfo[] achievements;
	private LeaderboardInfo[] leaderboards;
	
	@Override
	public final void read(mojo.DataReader reader)
	{
		// Published before reading, so the static refers to this table even if reading stops
		// partway.
		GameServiceBase.definitions = this;
		// achievements
		int n = reader.readShort();
		achievements = new AchievementInfo[n];
		for (int i = 0; i < n; i++) {
			AchievementInfo info = new AchievementInfo();
			// Record layout: a type byte, an ASCII id, a second ASCII string that is read and
			// discarded, then an int step count.
			info.type = (byte)reader.readByte();
			info.id = reader.readAscii();
			reader.readAscii();
			info.totalSteps = reader.readInt();
			achievements[i] = info;
		}
		// leaderboards
		n = reader.readShort();
		leaderboards = new LeaderboardInfo[n];
		for (int i = 0; i < n; i++) {
			LeaderboardInfo info = new LeaderboardInfo();
			info.type = (byte)reader.readByte();
			info.id = reader.readAscii();
			// Leaderboard records use the same layout without the step count.
			reader.readAscii();
			leaderboards[i] = info;
		}
	}
	public final boolean hasAchievements()
	{
		return achievements.length > 0;
	}
	public final AchievementInfo getAchievementByType(int type)
	{
		AchievementInfo info = null;
		for (int i = 0; i < achievements.length; i++) {
			info = achievements[i];
			// The int argument is compared with a signed byte, so a type stored above 127 reads
			// back negative and a positive argument never matches it.
			if (type == info.type)
				break;
			info = null;
		}
		return info;
	}
	public final AchievementInfo getAchievementById(String featId)
	{
		AchievementInfo info = null;
		for (int i = 0; i < achievements.length; i++) {
			info = achievements[i];
			if (mojo.Platform.equalsNullSafe(featId, info.id))
				break;
			info = null;
		}
		return info;
	}
	public final boolean hasLeaderboards()
	{
		return leaderboards.length > 0;
	}
	public final LeaderboardInfo[] getLeaderboards()
	{
		return leaderboards;
	}
	public final LeaderboardInfo getLeaderboardByType(int type)
	{
		LeaderboardInfo info = null;
		for (int i = 0; i < leaderboards.length; i++) {
			info = leaderboards[i];
			if (type == info.type)
				break;
			info = null;
		}
		return info;
	}
}
