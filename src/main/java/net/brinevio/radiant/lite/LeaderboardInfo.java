package net.brinevio.radiant.lite;

public final class LeaderboardInfo extends mojo.Task
{
	public String id;
	public byte type;
	long bestScore;
	
	LeaderboardInfo() {
	}
}
