/*
 * Holds one player's data for native callbacks, in package-private fields. After construction only
 * the icon URI changes, through setIconImageUri, which is called once avatar files are renamed.
 */
package com.ea.common;

public class GooglePlayGamesPlayer
{
    String playerId;
    String displayName;
    String hiResImageUri;
    String iconImageUri;
    long lastPlayedWithTimestamp;
    long retrievedTimestamp;
    
    public GooglePlayGamesPlayer(String displayName, String hiResImageUri, String iconImageUri, String playerId, long lastPlayedWithTimestamp, long retrievedTimestamp)
    {
    	this.displayName = displayName;
    	this.hiResImageUri = hiResImageUri;
    	this.iconImageUri = iconImageUri;
    	this.playerId = playerId;
    	this.lastPlayedWithTimestamp = lastPlayedWithTimestamp;
    	this.retrievedTimestamp = retrievedTimestamp;
	}

	public void setIconImageUri(String iconImageUri)
	{
		this.iconImageUri = iconImageUri;
	}

	public String getPlayerId()
	{
		return playerId;
	}
}
