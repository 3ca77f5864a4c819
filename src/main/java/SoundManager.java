/*
 * Plays sound effects and music with the MediaPlayer class. Resource paths come from an
 * EffectTable, which setSoundListener must supply before any play call. Each play reads the whole
 * resource into memory and builds a new player from those bytes: effects start with play(false)
 * and music with play(true). Changing the effect or music switch first stops whatever of that kind
 * is playing, and starting music also stops effects and the current track.
 */
import com.vodafone.v10.system.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class SoundManager
{


    /**
     * The stream, buffer and last byte read are static, so every instance shares them while
     * loading.
     */
    private static int lastByte = 0;
    private static InputStream resourceStream = null;
    private static ByteArrayOutputStream byteBuffer = null;
    private MediaPlayer effectPlayer;
    private MediaPlayer musicPlayer;
    private boolean soundOn = true;
    private boolean effectsEnabled = true;
    private boolean musicEnabled = true;
    public static int currentSound = -1;
    EffectTable soundListener;

    public void setSoundListener(EffectTable table)
    {
        soundListener = table;
    }

    public void resetEffects()
    {
        stopAllEffects();
    }

    void loadEffect(int soundId)
    {
        // A negative index means the id has no effect, and nothing is loaded.
        int effectIndex = soundListener.getEffectIndex(soundId);

        if (effectIndex >= 0)
        {
            String path = soundListener.getEffectPath(effectIndex);

            try
            {
                resourceStream = this.getClass().getResourceAsStream(path);
                byteBuffer = new ByteArrayOutputStream();

                // Copies the resource one byte at a time until read returns -1.
                while ((lastByte = resourceStream.read()) != -1)
                {
                    byteBuffer.write(lastByte);
                }

                resourceStream.close();
                byteBuffer.close();
                // The new player replaces effectPlayer, which playEffect then starts.
                effectPlayer = new MediaPlayer(byteBuffer.toByteArray());
            }
            catch (Exception e)
            {
                System.out.println("Failed to load: " + path + " - " + e);
            }
        }
    }

    public void setEffectsEnabled(boolean enabled)
    {
        this.stopAllEffects();
        effectsEnabled = enabled;
    }

    public void setMusicEnabled(boolean enabled)
    {
        this.stopMusic();
        musicEnabled = enabled;
    }

    public void playEffect(int soundId)
    {
        this.playEffect(soundId, 1);
    }

    public void playEffect(int soundId, int times)
    {
        // Negative ids and ids the table does not map return before anything is loaded.
        if (soundId < 0)
        {
            return;
        }

        if (soundListener.getEffectIndex(soundId) < 0)
        {
            return;
        }

        this.loadEffect(soundId);

        if (effectsEnabled && soundId != -1)
        {
            try
            {
                effectPlayer.play(false);
            }
            catch (Exception e)
            {
                System.out.println("playSound error: " + e);
            }
        }
    }

    /**
     * Every channel value stops the same single effect player.
     */
    public void stopEffect(int channel)
    {
        if (effectPlayer != null)
        {
            try
            {
                effectPlayer.stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void stopAllEffects()
    {
        // Calls stopEffect for channels 0 to 15, each of which stops the one effect player.
        for (int channel = 0; channel < 16; ++channel)
        {
            this.stopEffect(channel);
        }
    }

    public void playMusic(int musicId, int loops)
    {
        // A musicId of -1 plays nothing and leaves the current track running.
        if (musicEnabled && musicId != -1)
        {
            stopAllEffects();
            stopMusic();
            String path = soundListener.getMusicPath(musicId);

            try
            {
                // an empty path means this track has no music
                if (path != "")
                {
                    resourceStream = this.getClass().getResourceAsStream(path);
                    byteBuffer = new ByteArrayOutputStream();

                    while ((lastByte = resourceStream.read()) != -1)
                    {
                        byteBuffer.write(lastByte);
                    }

                    resourceStream.close();
                    byteBuffer.close();
                    musicPlayer = new MediaPlayer(byteBuffer.toByteArray());
                    musicPlayer.play(true);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void stopMusic()
    {
        if (musicPlayer != null)
        {
            try
            {
                musicPlayer.stop();
            }
            catch (Exception e)
            {
            }

            // Clearing the reference makes a second stopMusic call do nothing.
            musicPlayer = null;
        }
    }
}
