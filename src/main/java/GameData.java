/**
 * Holds constant tables for classes that implement this interface: byte scripts per level, level
 * names and type codes, image and font resource names, one colour palette row, player names, and a
 * descending score table. As interface fields they are implicitly public, static and final, though
 * the arrays' elements can still be changed.
 */
public interface GameData
{
    static final byte levelScripts[][] =
    {
        {10,11,98},
        {14,1,15,6,98},
        {16,2,17,6,98},
        {12,3,13,6,98},
        {18,4,19,6,98},
        {20,5,21,100}

    };

    static final String levelNames[] =
    {
        "GRESSIL",
        "ABIGOR",
        "WALLOW",
        "BLACKHEART",
    };

    static final int levelTypes[] =
    {
        0,1,2,0,0,3
    };

    static final String imageNames[] =
    {
        "handsonlogo", "marvel", "skl", "chain", "grlogo", "scrlT", "scrlB", "scrlMrk", "arrow", "Ghostrider"
    };

    static final String fontNames[] =
    {
        "Treb10",
        "Treb10B",
        "Treb10"
    };

    static final int colorPalette[][] =
    {
        {4,0x56040A,0xFFFF00,0x000000,0xA02020,0xFFFFFF,0x0,0x0,0xA0A0A0,0x0,0x0,0x0,0x0},
    };

    static final String playerNames[] =
    {
        "Alex",
        "Beth",
        "Carl",
        "Dina",
        "Eric",
        "Fay",
        "Gus",
        "Hal"
    };

    static final int scoreTable[] =
    {
        10000,
        5000,
        2000,
        1000,
        500,
        200,
        100,
        50
    };


}
