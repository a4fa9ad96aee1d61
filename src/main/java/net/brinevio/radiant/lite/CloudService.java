package net.brinevio.radiant.lite;

import mojo.GameView;
import mojo.Notifier;
import mojo.Platform;

/**
 * Provides access to remote server. This class handles authentication and
 * launching tasks.
 */
public final class CloudService extends Notifier {

	/** Global instance of CloudService. */
	public static CloudService instance;

	/** Best scores stored on the server. */
	private static final int[] bestScores = new int[4];

	/** Facebook user ID. */
	private String facebookId;

	/** Facebook full name. */
	private String fullName;

	/** Facebook first name. */
	private String firstName;

	/** Last Facebook token received. */
	private String lastFacebookToken;

	// Session parameters.

	/** Device ID the stored session was created for. */
	private String deviceKey;

	private String projectId;

	private String productId;

	private String distributionId;

	private String hardwareId;

	/** Unique ID created from product, distribution and hardware ID. */
	private String deviceId;

	/** Session ID. */
	private String session;

	/** Session expiry. */
	private long sessionExpiry;

	/** True when login request is pending. */
	private boolean loginPending;

	/** Returned user ID. */
	private String userId;

	/** Returned user name. */
	private String userName;

	/** Returned location. */
	private String location;

	private int loginState;

	private static final int LOGIN_FACEBOOK = 1;

	private static final int LOGIN_TICKET = 2;

	private static final int LOGGED_IN = 3;

	// Other stuff.

	/** High score cache for checking local scores. Values are XOR-masked. */
	private static final int[] scoreCache = new int[4];

	/** Parameter storage. */
	private static final String[] paramBuffer = new String[20];

	private int boardMode;

	private int boardValue;

	private String pendingName;

	/** Timestamp of the last synchronization with the server. */
	private long lastSync;

	public CloudService(String projectId) {
		instance = this;

		// Initialize encryption.
		RequestSigner.init();

		// Create default values for the cache (masked zero).
		for (int i = 0; i < scoreCache.length; i++) {
			// -1732584194 is 0x98badcfe as a signed int, so each slot unmasks to a score of 0.
			// hasScore() then stays false until updateBestScore() records something higher.
			scoreCache[i] = -1732584194;
		}

		this.projectId = projectId;
		productId = mojo.GameView.getTitle();
		distributionId = mojo.GameView.getVendor();
		hardwareId = mojo.GameView.getVersion();
		deviceId = productId + '-' + distributionId + '-' + hardwareId;
	}

	/**
	 * Reads values from the data stream.
	 */
	public final void readState(DataStream d) {
		if (d == null)
			return;

		try {
			int version = d.readByte();

			// Read high scores.
			int c = d.readShort();
			for (int i = 0; i < c; i++) {
				// The stored count is trusted. A count above 4 throws on the array bounds, and the
				// catch below resets the session fields, but the score slots already read keep
				// their values.
				scoreCache[i] = d.readInt() ^ 0x98badcfe;
			}

			// Read session data.
			deviceKey = d.readUTF();
			session = d.readUTF();
			sessionExpiry = d.readLong();
			if (!Platform.equalsNullSafe(deviceId, deviceKey)) {
				// An expiry of 1 is always in the past, so initAtlases() reports no session. The
				// session string is kept, though, so openSession() still sends it as "renew".
				sessionExpiry = 1;
			}
			userId = d.readUTF();
			userName = d.readUTF();

			// Version 0 data has no location. writeState() always writes version 1.
			if (version > 0) {
				location = d.readUTF();
			}

			lastSync = d.readLong();

			// The stored login state is read but not restored.
			c = d.readByte();
			// The byte is still read to keep the stream position consistent. Login always restarts
			// from 0, so the Facebook step is redone after a reload.
			loginState = 0;

		} catch (Exception e) {
			// Reset state on error.
			deviceKey = null;
			session = null;
			// An expiry of 1 rather than 0 matters here, because 0 means a session that never
			// expires.
			sessionExpiry = 1;
			userId = null;
			userName = null;
			location = null;
			lastSync = 0;
			loginState = 0;
		}
	}

	/**
	 * Writes values to the data stream.
	 */
	public final void writeState(DataStream d) {
		// Version number;
		d.writeByte(1);

		// Write high scores.
		d.writeShort(scoreCache.length);
		for (int i = 0; i < scoreCache.length; i++) {
			// XOR with the same constant both masks and unmasks, so the file holds scores in the
			// same masked form as scoreCache.
			d.writeInt(scoreCache[i] ^ 0x98badcfe);
		}

		// Write session data.
		d.writeUTF(deviceKey);
		d.writeUTF(session);
		d.writeLong(sessionExpiry);
		d.writeUTF(userId);
		d.writeUTF(userName);
		d.writeUTF(location);
		d.writeLong(lastSync);
		d.writeByte(loginState);
	}

	@Override
	public final void onCallback(int id, Object widget, Object obj) {
		// A null widget marks a Facebook callback. Otherwise the widget is the HttpTransfer that
		// finished.
		if (widget == null) {
			switch (id) {
			case 1:
			case 2:
				notifyListeners(13, "Facebook login failed");
				break;

			case 3:
				// Ensure login state is FACEBOOK.
				loginState = LOGIN_FACEBOOK;

				// Did the Facebook token change?
				String token = ((FacebookBridge) null).getFacebookToken();
				// A changed token means a different or re-authorised user, so the cached ID is
				// dropped and must come back through case 8.
				if (!Platform.equalsNullSafe(token, lastFacebookToken)) {
					// Forget the previous Facebook user.
					facebookId = null;

					lastFacebookToken = token;
				}

				// Without an ID from a profile reply, login waits for case 8 to supply it.
				if (facebookId != null && facebookId.length() != 0) {
					// Send login.
					loginState = LOGIN_TICKET;
					sendFacebookLogin();
				}
				break;

			case 7:
				// Check login status.
				reportLoginStatus();
				break;

			case 8:
				// Parse the Facebook profile.
				ObjectKeyHashMap ofm = JsonUtils.parseObject((String) obj);
				if (ofm == null) {
					// Failed to retrieve Facebook info.
					reportLoginStatus();

				} else if (loginState == LOGIN_FACEBOOK) {
					facebookId = JsonUtils.getString(ofm, "id", null);
					fullName = JsonUtils.getString(ofm, "name", null);
					firstName = JsonUtils.getString(ofm, "first_name", null);

					String f = firstName;
					if (facebookId == null || fullName == null || f == null) {
						notifyListeners(13, null);
						break;
					}

					// Initiate regular login.
					loginState = LOGIN_TICKET;
					sendFacebookLogin();

				} else {
					notifyListeners(16, null);
				}
				break;
			}

			return;
		}

		switch (id) {
		case 1:
		case 2:
			handleFailure((HttpTransfer) widget);
			break;

		case 3:
			try {
				HttpTransfer transfer = (HttpTransfer) widget;
				int requestCode = transfer.getRequestId();
				HttpResponse response = transfer.getResponse();

				ObjectArrayList list;
				ObjectKeyHashMap map;

				switch (requestCode) {
				case 5:
					// Scores stored successfully. Update cache.
					bestScores[boardMode] = Math.max(bestScores[boardMode],
							boardValue);
					// After a successful store the pending local score is cleared, so
					// submitScore() returns false until a better score is cached.
					scoreCache[boardMode] = -1732584194;
					notifyListeners(4, null);
					break;

				case 6:
					list = JsonUtils.parseArray(response.getText());
					if (list == null) {
						notifyListeners(5, null);
						break;
					}

					ScoreEntry[] entries = new ScoreEntry[list.size()];
					for (int i = 0; i < entries.length; i++) {
						map = (ObjectKeyHashMap) list.get(i);
						int me = JsonUtils.getInt(map, "me", 0);
						int rank = JsonUtils.getInt(map, "rank", -1);
						int score = JsonUtils.getInt(map, "score", 0);
						String name = JsonUtils.getString(map, "name", null);

						ScoreEntry entry = new ScoreEntry();
						// The server marks the current user's row, and its name replaces the
						// stored user name.
						if (me != 0) {
							entry.highlighted = true;
							userName = name;
						}

						entry.rank = rank;
						entry.score = score;
						entry.name = name;
						entries[i] = entry;
					}

					notifyListeners(6, entries);
					break;

				case 3:
					list = JsonUtils.parseArray(response.getText());
					if (list == null) {
						notifyListeners(7, null);
						break;
					}

					// Build entries from server response.
					long now = Platform.now();
					RemoteEntry[] news = new RemoteEntry[list.size()];
					for (int i = 0; i < news.length; i++) {
						RemoteEntry entry = new RemoteEntry();
						map = (ObjectKeyHashMap) list.get(i);

						int time = JsonUtils.getInt(map, "time", 0);

						// Read item.
						entry.url = JsonUtils.getString(map, "link", null);
						entry.label = JsonUtils.getString(map, "title", null);
						entry.details = JsonUtils.getString(map, "message",
								null);
						entry.cacheKey = JsonUtils.getString(map, "picture",
								null);

						// Check if item is new.
						entry.sent = (now - 1000L * time <= lastSync);

						news[i] = entry;
					}

					notifyListeners(8, news);
					break;

				case 4:
					String body = response.getText();
					// The reply is checked against the parameters of the most recent
					// sendRequest(). Another request sent in between replaces that map.
					map = RequestSigner.verify(requestParams, body);
					if (map == null) {
						notifyListeners(9, null);
						break;
					}

					String product = JsonUtils
							.getString(map, "product", null);
					if (product == null) {
						notifyListeners(9, null);
						break;
					}

					StoreItem item = StoreItem.isBackupFile(product);
					if (item == null) {
						notifyListeners(9, null);
						break;
					}

					// Enable content.
					Platform.store();
					Store.notifyFailed(item.code);

					// Inform listener.
					notifyListeners(10, item.description);
					break;

				case 1:
					// This is cleared before verification, so a rejected reply still allows a new
					// login attempt.
					loginPending = false;

					body = response.getText();
					map = RequestSigner.verify(requestParams, body);
					if (map == null) {
						notifyListeners(1, null);
						break;
					}

					// Store received session.
					session = JsonUtils.getString(map, "session", null);
					// "expires" is in hours, and the default of 168 is one week. Example: 24 gives
					// now + 86,400,000 ms. A value of 0 or less is kept unchanged, and 0 means no
					// expiry.
					sessionExpiry = JsonUtils.getInt(map, "expires", 168);
					if (sessionExpiry > 0) {
						sessionExpiry = Platform.now() + 3600000
								* sessionExpiry;
					}
					userId = JsonUtils.getString(map, "id", null);
					userName = JsonUtils.getString(map, "name", null);
					location = JsonUtils.getString(map, "location", null);

					if (session == null || userName == null) {
						notifyListeners(1, null);
						break;
					}

					// The device is logged in.
					deviceKey = deviceId;
					notifyListeners(2, null);
					break;

				case 2:
					// Set name.
					userName = pendingName;
					notifyListeners(12, null);
					break;

				case 8:
					list = JsonUtils.parseArray(response.getText());
					if (list == null) {
						notifyListeners(17, null);
						break;
					}

					notifyListeners(18, parseFriendScores(list));
					break;

				case 9:
					list = JsonUtils.parseArray(response.getText());
					if (list == null) {
						notifyListeners(19, null);
						break;
					}

					notifyListeners(20, parseFriendScores(list));
					break;

				case 7:
					// Logged in.
					loginState = LOGGED_IN;
					notifyListeners(14, null);
					break;
				}

			} catch (Exception e) {
				// A parse or cast error in any reply is reported like a transport failure for that
				// request code.
				handleFailure((HttpTransfer) widget);
			}
			break;
		}

	}

	/**
	 * Notifies the listener about the error.
	 */
	private void handleFailure(HttpTransfer t) {
		int requestCode = t.getRequestId();
		int httpCode = t.getResponse().getStatusCode();

		// Invalidate session on error code.
		if (httpCode >= 400 && httpCode < 500) {
			sessionExpiry = 1;
		}

		// Report error to listener.
		switch (requestCode) {
		case 1:
			loginPending = false;
			notifyListeners(1, null);
			break;

		case 4:
			notifyListeners(9, null);
			break;

		case 5:
			notifyListeners(3, null);
			break;

		case 3:
			notifyListeners(7, null);
			break;

		case 6:
			notifyListeners(5, null);
			break;

		case 2:
			notifyListeners(11, null);
			break;

		case 8:
			notifyListeners(17, null);
			break;

		case 9:
			notifyListeners(19, null);
			break;

		case 7:
			notifyListeners(13, null);
			break;
		}
	}

	/**
	 * Checks if the device is in an active session.
	 */
	public final boolean initAtlases() {
		// A session needs a non-empty ID, and an expiry that is either 0 (never) or still in the
		// future.
		return session != null && session.length() > 0
				&& (sessionExpiry == 0 || Platform.now() < sessionExpiry);
	}

	/**
	 * Initiates a request to open a new session. If the session was previously
	 * active, the request will be renewed. Otherwise, a new session will be
	 * created.
	 */
	public final void openSession() {
		// The five fixed pairs fill slots 0 to 9, so optional pairs start at 10.
		int n = 10;

		if (initAtlases()) {
			// Inform listener about session.
			notifyListeners(2, null);

		} else if (!loginPending) {

			String udid = Platform.getUdid();
			String language = GameView.getLanguage();

			// Prepare parameters.
			paramBuffer[0] = "project";
			paramBuffer[1] = projectId;
			paramBuffer[2] = "product";
			paramBuffer[3] = productId;
			paramBuffer[4] = "distribution";
			paramBuffer[5] = distributionId;
			paramBuffer[6] = "language";
			paramBuffer[7] = language;
			paramBuffer[8] = "udid";
			paramBuffer[9] = udid;

			if (session != null && session.length() > 0) {
				paramBuffer[n++] = "renew";
				paramBuffer[n++] = session;
			}

			// Set as pending.
			loginPending = true;
			// The old session is cleared so sendRequest() does not also attach it as "session". It
			// travels only as "renew", and initAtlases() stays false until the reply arrives.
			session = null;

			// The count is in pairs: 5 normally, or 6 with "renew".
			sendRequest(1, 0, "/auth/session", paramBuffer, n / 2);
		}
	}

	public final String getUserName() {
		return userName;
	}

	public final String getLocation() {
		return location;
	}

	public final void setUserName(String name) {
		if (!initAtlases()) {
			notifyListeners(11, null);

		} else {
			// Prepare parameters.
			paramBuffer[0] = "name";
			paramBuffer[1] = name;

			pendingName = name;

			sendRequest(2, 2, "/me/agent", paramBuffer, 1);
		}
	}

	/**
	 * Caches a local high score if it beats the best score on the server.
	 */
	public static void updateBestScore(int mode, int score) {
		// Only scores above the server best are cached, and the unmasked max keeps the highest one
		// seen.
		if (score > bestScores[mode]) {
			scoreCache[mode] = Math.max(scoreCache[mode] ^ 0x98badcfe, score) ^ 0x98badcfe;
		}
	}

	/**
	 * Returns true if local high score is available.
	 */
	public static boolean hasScore(int mode) {
		// Zero or negative unmasked values count as no score, so they are never submitted.
		return (scoreCache[mode] ^ 0x98badcfe) > 0;
	}

	/**
	 * Creates a new task to push scores to the server.
	 */
	public final boolean submitScore(int mode) {
		int score = scoreCache[mode] ^ 0x98badcfe;
		if (score > 0) {

			if (!initAtlases()) {
				notifyListeners(3, null);

			} else {

				// Prepare parameters.
				paramBuffer[0] = "mode";
				paramBuffer[1] = String.valueOf(mode);
				paramBuffer[2] = "value";
				paramBuffer[3] = String.valueOf(score);

				boardMode = mode;
				boardValue = score;

				sendRequest(5, 2, "/me/leaderboard", paramBuffer,
						2);
			}
			// Returns true whenever a score is pending, even when no request was sent for lack of
			// a session; the listener gets event 3 in that case.
			return true;
		}

		return false;
	}

	/**
	 * Prepares a request to retrieve entries from the leaderboard.
	 */
	public final void fetchLeaderboard(int mode, int start, int limit) {

		if (!initAtlases()) {
			// Make sure user is logged in.
			notifyListeners(5, null);

		} else {
			int n = 0;

			if (mode > 0) {
				paramBuffer[n++] = "mode";
				paramBuffer[n++] = String.valueOf(mode);
			}

			// A limit of 10 or less is never sent.
			if (limit > 10) {
				paramBuffer[n++] = "limit";
				paramBuffer[n++] = String.valueOf(limit);
			}

			paramBuffer[n++] = "scope";
			// The start value is sent under the "scope" key.
			paramBuffer[n++] = String.valueOf(start);

			sendRequest(6, 0, "/me/leaderboard", paramBuffer,
					n / 2);
		}
	}

	/**
	 * Returns timestamp when news were last synchronized with the server.
	 */
	public final long getLastSync() {
		return lastSync;
	}

	/**
	 * Updates the synchronization timestamp.
	 */
	public final void markSynced() {
		lastSync = Platform.now();
	}

	public final void fetchNews() {
		if (!initAtlases()) {
			notifyListeners(7, null);

		} else {
			// A length of 0 means any leftover contents of paramBuffer are ignored.
			sendRequest(3, 0, "/me/news", paramBuffer, 0);
		}
	}

	public final void parseTimestamp(String ticket) {
		if (!initAtlases()) {
			notifyListeners(9, null);

		} else {

			// Check if store is available.
			Store store = Platform.store();
			if (store == null || !store.getReady()) {
				// Report failure to listener.
				notifyListeners(9, null);

			} else {

				// Prepare parameters.
				paramBuffer[0] = "code";
				paramBuffer[1] = ticket;

				sendRequest(4, 0, "/me/redeem", paramBuffer, 1);
			}
		}
	}

	private void reportLoginStatus() {
		if (loginState < LOGGED_IN) {
			notifyListeners(13, null);

		} else {
			notifyListeners(15, null);
		}
	}

	private void sendFacebookLogin() {
		if (!initAtlases()) {
			notifyListeners(13, null);

		} else {
			// Prepare parameters.
			paramBuffer[0] = "facebook";
			paramBuffer[1] = facebookId;

			sendRequest(7, 2, "/me/agent", paramBuffer,
					1);
		}
	}

	private ScoreEntry[] parseFriendScores(ObjectArrayList list) {
		// The rank is the zero-based list position, and the row is highlighted when its uid equals
		// the Facebook ID.
		ScoreEntry[] entries = new ScoreEntry[list.size()];
		for (int i = 0; i < entries.length; i++) {
			ObjectKeyHashMap map = (ObjectKeyHashMap) list.get(i);
			String id = JsonUtils.getString(map, "uid", null);
			String name = JsonUtils.getString(map, "name", null);
			int score = JsonUtils.getInt(map, "score", 0);

			ScoreEntry entry = new ScoreEntry();
			if (Platform.equalsNullSafe(facebookId, id)) {
				entry.highlighted = true;
			}

			entry.rank = i;
			entry.score = score;
			entry.name = name;
			entries[i] = entry;
		}

		return entries;
	}

	// Parameter collection for signing.
	private ObjectKeyHashMap requestParams = new ObjectKeyHashMap();

	/**
	 * params holds name/value pairs, and length counts pairs, not slots. requestParams is reused
	 * and kept until the next call so the reply can be verified against it.
	 */
	private void sendRequest(int requestId, int sign, String uri,
			String[] params, int length) {
		// Put parameters into temporary map.
		requestParams.clear();
		for (int i = 0; i < length; i++) {
			String param = params[i * 2 + 0];
			String value = params[i * 2 + 1];
			requestParams.put(param, value);
		}

		// Attach session information.
		if (session != null && session.length() > 0) {
			requestParams.put("session", session);
		}

		// Create HTTP transfer.
		HttpTransfer transfer = Platform.createTransfer(RequestSigner.sign(sign,
				System.getProperty("radiant.server", "https://server.example") + uri, requestParams),
				new HttpResponse());
		transfer.setRequestId(requestId);
		transfer.addListener(this);

		// Start request.
		transfer.start();
	}
}
