/*
 * Connects to Google Play Games and implements the game-service operations on top of it. signIn
 * schedules run on the UI thread, which either shows an availability error or builds and connects
 * the API client. The client's callbacks set the connected flag and status, load achievements when
 * the definitions list any, and post event 3 on success or event 2 on failure. Sign-in resolutions
 * return through onActivityResult, which reconnects or ends the attempt. Score, achievement and
 * screen calls do nothing while the client is disconnected, and their exceptions are only logged.
 */
package net.brinevio.radiant.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class GooglePlayGamesService extends GameServiceBase
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Runnable
{
	/**
	 * Also used as the request code for the achievements screen, so onActivityResult handles
	 * results from both screens the same way.
	 */
	static final int REQUEST_LEADERBOARDS = 29443;
	private static final int REQUEST_SIGN_IN = 29442;
	
	static GooglePlayGamesService instance;

	static private GoogleApiClient mGoogleApiClient;
	static private ExecutorService executor;
	/**
	 * Maps achievement id to the Achievement loaded from the service, filled only for ids present
	 * in the definitions; setAchievementProgress acts only on ids found here.
	 */
	private HashMap achievementsById = new HashMap();
	private boolean connected;
	/**
	 * Stops signIn from starting a second connection while one is pending; cleared on connect, on
	 * failure and on cancel.
	 */
	private boolean connecting;
	private String progressKey;
	
	public static GooglePlayGamesService getInstance()
	{
		if (instance == null) {
			instance = new GooglePlayGamesService();
			// The singleton starts with flags 0 to 3 set.
			instance.flags3 = 15;
		}
		return instance;
	}
	public static void shutdown()
	{
		if (executor != null) {
			try {
				executor.shutdown();
				// Waits up to 4 seconds, and any exception is swallowed so the client is still
				// disconnected afterwards.
				executor.awaitTermination(4, TimeUnit.SECONDS);
			} catch (Exception e) {
			}
		}
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}
	@Override
	public final boolean isConnected()
	{
		return connected;
	}
	private boolean isClientConnected()
	{
		// Also clears connected when the client has dropped, so isConnected catches up on the next
		// service call.
		boolean b = mGoogleApiClient != null && mGoogleApiClient.isConnected();
		if (!b)
			connected = false;
		return b;
	}
	@Override
	public final void signIn()
	{
		// Already signed in: listeners are notified at once with code 3, the same code that is
		// posted on success.
		if (connected)
			notifyListeners(3, (Object)null);
		else if (!connecting) {
			connecting = true;
			if (executor == null)
				executor = Executors.newFixedThreadPool(1);
			if (progressKey == null)
				progressKey = mojo.Task.getLocalized("Game Progress");
			// The connection work runs in run() on the UI thread.
			mojo.Platform.activity.runOnUiThread(this);
		}
	}
	@Override
	public final void run()
	{
		Activity context = mojo.Platform.activity;
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Sets status 2 and posts event 2 before showing either Play Services' own error dialog or
		// a plain fallback alert.
		if (errorCode != ConnectionResult.SUCCESS) {
			connecting = false;
			status = 2;
			PostedEvent.post(this, 2, null);
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, context, 29441, null);
			if (dialog != null)
				dialog.show();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Google Play Services");
				builder.setMessage("Can't connect to Google Play services.");
				builder.setNeutralButton("OK", null);
				builder.show();
			}
		} else {
			Games.GamesOptions.Builder builder = Games.GamesOptions.builder();
			// The same gravity value is applied again in onConnected.
			builder.setShowConnectingPopup(true, 49);
			GoogleApiClient.Builder builder2 = new GoogleApiClient.Builder(context, this, this);
			builder2.addApi(Games.API, builder.build());
			builder2.addScope(Games.SCOPE_GAMES);
			mGoogleApiClient = builder2.build();
			mGoogleApiClient.connect(1);
		}
	}
	@Override
	public final void onConnected(Bundle bundle)
	{
		connected = true;
		connecting = false;
		status = 1;
		Games.setViewForPopups(mGoogleApiClient, mojo.Platform.surfaceView);
		Games.setGravityForPopups(mGoogleApiClient, 49);
		// With no achievements to load, success is posted at once; otherwise
		// AchievementsLoadCallback posts it after the load finishes.
		if (definitions != null && definitions.hasAchievements()) {
			Games.Achievements.load(mGoogleApiClient, false).setResultCallback(new AchievementsLoadCallback(this));
		} else {
			PostedEvent.post(instance, 3, null);
		}
	}
	@Override
	public final void onConnectionSuspended(int i)
	{
		connected = false;
	}
	@Override
	public final void onConnectionFailed(ConnectionResult result)
	{
		if (!result.hasResolution()) {
			int resultCode = result.getErrorCode();
			connected = false;
			connecting = false;
			// Status 3 for error code 13, which the inline note names as cancelled, and 2 for any
			// other unresolvable error.
			status = resultCode == 13/*ConnectionResult.CANCELED*/ ? 3 : 2;
			PostedEvent.post(this, 2, null);
		} else {
			try {
				// The outcome of the resolution screen comes back through onActivityResult with
				// REQUEST_SIGN_IN.
				result.startResolutionForResult(mojo.Platform.activity, REQUEST_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// Try connecting again.
				mGoogleApiClient.connect(1);
			}
		}
	}
	protected final void processAchievements(int statusCode, AchievementBuffer achievements)
	{
		int count = statusCode != GamesStatusCodes.STATUS_OK ? 0 : achievements.getCount();
		for (int i = 0; i < count; i++) {
			Achievement achievement = achievements.get(i);
			String id = achievement.getAchievementId();
			int type = achievement.getType();
			int state = achievement.getState();
			// Incremental achievements get the percent of steps done, e.g. 3 of 4 gives 75; any
			// other type gets 100 if unlocked, else 0.
			int progress = type == Achievement.TYPE_INCREMENTAL ? (achievement.getCurrentSteps() * 100) / achievement.getTotalSteps() : state == Achievement.STATE_UNLOCKED ? 100 : 0;
			AchievementInfo info = definitions.getAchievementById(id);
			// Ids missing from the definitions are neither scored nor stored.
			if (info != null) {
				info.percent = progress;
				achievementsById.put(id, achievement);
			}
		}
	}
	
	public final void onActivityResult(int requestCode, int responseCode)
	{
		if (requestCode == REQUEST_SIGN_IN) {
			// Reconnects on success or on a reconnect request; any other response ends the attempt
			// with status 3 if cancelled, else 2.
			if (responseCode == Activity.RESULT_OK || responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
				mGoogleApiClient.connect(1);
			else {
				mGoogleApiClient.disconnect();
				connected = false;
				connecting = false;
				status = responseCode == Activity.RESULT_CANCELED ? 3 : 2;
				PostedEvent.post(this, 2, null);
			}
		}
		if (requestCode == REQUEST_LEADERBOARDS) {
			// A reconnect request from a leaderboard or achievements screen drops the client, sets
			// status 3 and posts event 1.
			if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				mGoogleApiClient.disconnect();
				connected = false;
				status = 3;
				PostedEvent.post(this, 1, null);
			}
		}
	}
	@Override
	public final void submitScore(String featId, long score)
	{
		// featId is a leaderboard id taken from the definitions.
		if (isClientConnected()) {
			try {
				Games.Leaderboards.submitScore(mGoogleApiClient, featId, score);
			} catch (Exception e) {
				mojo.Platform.logError(e);
			}
		}
	}
	@Override
	public final void showLeaderboards()
	{
		if (isClientConnected()) {
			try {
				Intent i = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
				mojo.Platform.activity.startActivityForResult(i, REQUEST_LEADERBOARDS);
			} catch (Exception e) {
				mojo.Platform.logError(e);
			}
		}
	}
	@Override
	public final void showLeaderboard(String leaderboardId)
	{
		if (isClientConnected()) {
			try {
				Intent i = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardId);
				mojo.Platform.activity.startActivityForResult(i, REQUEST_LEADERBOARDS);
			} catch (Exception e) {
				mojo.Platform.logError(e);
			}
		}
	}
	@Override
	public final void setAchievementProgress(String achievementId, int progress)
	{
		if (isClientConnected()) {
			Achievement achievement = (Achievement)achievementsById.get(achievementId);
			if (achievement != null) {
				try {
					boolean incremental = achievement.getType() == Achievement.TYPE_INCREMENTAL;
					// The percent from reportAchievementProgressById is sent as the step count.
					if (incremental)
						Games.Achievements.setSteps(mGoogleApiClient, achievementId, progress);
					else {
						// A non-incremental achievement is unlocked only at 100 percent; lower
						// values send nothing.
						if (progress == 100)
							Games.Achievements.unlock(mGoogleApiClient, achievementId);
					}
				} catch (Exception e) {
					mojo.Platform.logError(e);
				}
			}
		}
	}
	@Override
	public final void showAchievements()
	{
		if (isClientConnected()) {
			try {
				Intent i = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
				mojo.Platform.activity.startActivityForResult(i, REQUEST_LEADERBOARDS);
			} catch (Exception e) {
				mojo.Platform.logError(e);
			}
		}
	}
}
