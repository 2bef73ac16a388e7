package com.cytevel.util;

import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

public class Formatter {

	/**
	 * Build String that present song duration time in minutes and seconds
	 * 
	 * @param duration duration in seconds
	 * @return Duration time String
	 */
	public static String formatSongDuration(int duration) {
		// Minutes are not wrapped into hours. 125 gives "2:05" and 3725 gives "62:05".
		StringBuilder durationBuilder = new StringBuilder(4);
		durationBuilder.append(String.valueOf(duration / 60));
		durationBuilder.append(":");
		int second = duration % 60;
		if (second < 10) {
			durationBuilder.append("0");
		}
		durationBuilder.append(String.valueOf(second));

		return durationBuilder.toString();
	}

	/**
	 * Format share pattern used to post listening song to social networks.
	 * 
	 * @return String pattern used to share listening.
	 */
	public static String formatShareSong(PostToSocialNetworkRequest.Share share) {
		// The braces are placeholders substituted elsewhere. {link} is added only when the song
		// has a server id.
		StringBuilder builder = new StringBuilder();
		builder.append("Listening to {title} by {artist} using Cytevel Player on Android");
		if (share.getServerId() != null) {
			builder.append(" {link}");
		}

		return builder.toString();
	}

	/**
	 * Format share pattern used to post recognized song to social
	 * networks.
	 * 
	 * @return String used to share recognized song.
	 */
	public static String formatRecognizedSong(PostToSocialNetworkRequest.Share share) {
		// The artist clause is dropped when the artist is null. A null song name is appended as
		// the text "null".
		StringBuilder builder = new StringBuilder();
		builder.append(share.getSongName());
		if (share.getArtistName() != null) {
			builder.append(" by ");
			builder.append(share.getArtistName());
		}
		builder.append(" recognized by @exampleplayer  beta:http://player.example/beta");

		return builder.toString();
	}
}
