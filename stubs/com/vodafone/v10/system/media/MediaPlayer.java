/*
 * Stand-in for Vodafone's com.vodafone.v10.system.media.MediaPlayer, which can't be had.
 * It holds only what SoundManager calls and hands the sound bytes to the host's MMAPI player.
 */
package com.vodafone.v10.system.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MediaPlayer
{
    private Player player;

    public MediaPlayer(byte[] data) throws Exception
    {
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
    }

    public void play(boolean loop) throws Exception
    {
        player.setLoopCount(loop ? -1 : 1);
        player.start();
    }

    public void stop() throws Exception
    {
        // closing stops the sound and frees the host's player; a closed player ignores a second close
        player.close();
    }
}
