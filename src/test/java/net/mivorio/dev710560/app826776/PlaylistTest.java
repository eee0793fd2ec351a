/*
 * Exercises Playlist on its own. It covers how moveNext and movePrevious behave at either end
 * under each repeat mode, and that a shuffled playlist visits every track once per cycle. It also
 * covers how playlists are matched by owner and tracks by URI. Playlists are built through
 * PlaylistExpander.addTracks, with file names reused as titles and descriptions.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(String id, int tracks)
	{
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "track_" + i + ".mp3";
		return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, new String[0]).toPlaylist();
	}

	@Test
	public void repeatModesDecideWhatHappensAtTheEnds()
	{
		Playlist playlist = playlist("owner", 3);
		playlist.setCurrentIndex(2);
		// With the repeat mode left unset, moving past the last track or before the first returns
		// false and leaves the index in place.
		assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only when the track ended: TRACK_ENDED keeps index 0, while MANUAL
		// still advances to 1.
		assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: with 3 tracks, next from 2 goes to 0 and previous from 0
		// goes back to 2.
		assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.movePrevious());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledPlaylistPlaysEveryTrackOnce()
	{
		Playlist playlist = playlist("owner", 20);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		// Twenty TRACK_ENDED moves over 20 shuffled tracks must hit 20 distinct indexes, so one
		// cycle is a permutation with no repeats.
		for (int i = 0; i < 20; i++)
		{
			played.add(playlist.getCurrentIndex());
			playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED);
		}
		assertEquals(20, played.size());
		// Compared with an unshuffled playlist of the same tracks, this fails only if the shuffle
		// left every track in place.
		assertFalse(playlist.hasSameOrder(playlist("owner", 20)));
	}

	@Test
	public void playlistsAreTheSameByOwnerAndTracksAreFoundByUri()
	{
		Playlist playlist = playlist("owner", 3);
		// Sameness goes by owner id only, so three tracks against one still match.
		assertTrue(playlist.isSamePlaylist(playlist("owner", 1)));
		assertFalse(playlist.isSamePlaylist(playlist("other", 3)));
		assertFalse(playlist.isSamePlaylist(null));
		assertEquals(1, playlist.indexOfUri("track_1.mp3"));
		// A URI not in the list gives -1.
		assertEquals(-1, playlist.indexOfUri("track_9.mp3"));
		assertTrue(playlist.isValidIndex(2));
		assertFalse(playlist.isValidIndex(3));
	}
}
