/*
 * Receives the result of an achievements load, passes its status code and buffer to the service,
 * then posts event 3 for the service singleton.
 */
package net.brinevio.radiant.lite;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.achievement.Achievements;

final class AchievementsLoadCallback implements ResultCallback
{
	private GooglePlayGamesService game;
	
	AchievementsLoadCallback(GooglePlayGamesService game) {
		this.game = game;
	}
	
	@Override
	public final void onResult(Result result)
	{
		Achievements.LoadAchievementsResult r = (Achievements.LoadAchievementsResult)result;
		game.processAchievements(r.getStatus().getStatusCode(), r.getAchievements());
		// Posted whatever the status; a non-OK status makes processAchievements treat the buffer
		// as holding no entries.
		PostedEvent.post(GooglePlayGamesService.instance, 3, null);
	}
}
