/*
 * Base for a game service: it keeps the shared definitions and a status code, turns game-side type
 * codes into service ids, and forwards scores, achievement progress and screen requests to the
 * subclass. Unknown type codes are silently ignored.
 */
package net.brinevio.radiant.lite;

abstract public class GameServiceBase extends mojo.Notifier
{
	public static GameDefinitions definitions;
	
	protected int status;
	public final int getStatus()
	{
		return status;
	}
	protected int flags3;
	public final boolean hasFlag(int flag)
	{
		// flag is a bit index; flags3 = 15 makes flags 0 to 3 true.
		return (flags3 & (1 << flag)) != 0;
	}
	
	public abstract boolean isConnected();
	public abstract void signIn();
	
	public final void submitScoreById(int recordType, long score)
	{
		LeaderboardInfo info = definitions.getLeaderboardByType(recordType);
		if (info != null) {
			// bestScore keeps the highest score seen locally, but every score is submitted, even
			// when it is not a new best.
			info.bestScore = Math.max(info.bestScore, score);
			submitScore(info.id, score);
		}
	}
	protected abstract void submitScore(String featId, long score);
	
	public abstract void showLeaderboards();
	public final void openLeaderboardById(int recordType)
	{
		LeaderboardInfo info = definitions.getLeaderboardByType(recordType);
		if (info != null)
			showLeaderboard(info.id);
	}
	protected abstract void showLeaderboard(String featId);
	
	public final void reportAchievementProgressById(int achievementType, int value)
	{
		AchievementInfo info = definitions.getAchievementByType(achievementType);
		if (info != null) {
			// Example: value 3 of 4 steps gives 75 and value 6 gives 150, capped to 100;
			// totalSteps must be nonzero. Only increases are sent on.
			int progress = Math.min((value * 100) / info.totalSteps, 100);
			if (info.percent < progress) {
				info.percent = progress;
				setAchievementProgress(info.id, progress);
			}
		}
	}
	protected abstract void setAchievementProgress(String featId, int progress);
	
	public abstract void showAchievements();
}
