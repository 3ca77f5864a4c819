/** The sound table that SoundManager asks: the effect that a sound id plays, and the music files. */
public class EffectTable
{
    static final int[] effectIds = {12, 13, 14, 15, 16};
    static final String[] effectPaths = {"/missile.mid", "/homing.mid", "/hit.mid", "/select.mid", "/move.mid"};

    public int getEffectIndex(int soundId)
    {
        for (int i = 0; i < effectIds.length; i++)
        {
            if (effectIds[i] == soundId)
            {
                return i;
            }
        }

        return -1;
    }

    public String getEffectPath(int effectIndex)
    {
        return effectPaths[effectIndex];
    }

    public String getMusicPath(int musicId)
    {
        if (musicId == 0)
        {
            return "/menu.mid";
        }

        return "";
    }
}
