package net.mivorio.dev710560.app826776;

/** How the audio service plays: by MediaPlayer, from a file or a stream. */
public enum PlayerType
{
	STREAM
}
