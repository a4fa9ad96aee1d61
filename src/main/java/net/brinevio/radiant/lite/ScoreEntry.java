/*
 * One leaderboard row; rank is zero-based and highlighted rows take bgColor.
 */
package net.brinevio.radiant.lite;

public final class ScoreEntry {
	public int score;
	public int rank;
	public String name;
	public boolean highlighted;
}
