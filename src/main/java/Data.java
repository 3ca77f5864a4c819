/**
 * Tables of the ride: the HUD and sprite frames in the game images, the hazard songs and the
 * HUD layout. A frame is (srcX, srcY, w, h) in image pixels; a sprite row starts with the
 * TrackScene.sprites slot of its image, then its frames.
 */
public interface Data
{
    // round(8520 * cos(i degrees)), i = 0..90: a 10 px speedometer needle
    static final short cosines[] =
    {
        8520,8519,8515,8508,8499,8488,8473,8456,8437,8415,8391,8363,8334,8302,8267,8230,8190,8148,8103,8056,
        8006,7954,7900,7843,7783,7722,7658,7591,7523,7452,7379,7303,7225,7145,7063,6979,6893,6804,6714,6621,
        6527,6430,6332,6231,6129,6025,5918,5811,5701,5590,5477,5362,5245,5127,5008,4887,4764,4640,4515,4388,
        4260,4131,4000,3868,3735,3601,3465,3329,3192,3053,2914,2774,2633,2491,2348,2205,2061,1917,1771,1626,
        1479,1333,1186,1038,891,743,594,446,297,149,0
    };

    // hud.png
    static final short hudFrames[][] =
    {
        {0,0,70,16, 0,16,40,10},                                // status panel, top and bottom part
        {0,26,48,20, 5,16,38,2, 3,4,10,8, 35,4,10,8},           // boss panel, bar trough, two side plates
        {48,26,24,24},                                          // weapon panel
        {72,26,28,28, 12,25, 5,21, 3,13, 6,6, 14,3, 21,6, 25,12, 22,19}, // speedometer, its dots, redline
        {},
        {},
        {},
        {100,26,4,16},                                          // ammo gauge
        {104,54,4,16},                                          // ammo pips, at the image's bottom edge
        {0,54,8,16, 8,4},                                       // missile
        {8,54,8,16, 3,4, 13,4},                                 // twin homing missiles
        {16,54,16,16, 4,4}                                      // Hell Chain
    };

    static final short spriteFrames[][] =
    {
        {0, 0,0,24,30, 24,0,16,20, 40,0,10,13, 50,0,5,7},                       // 0 rider, near to far
        {0, 0,30,24,30, 24,30,24,30, 48,30,24,30,                               // 1 player, leaning left, right
            72,30,8,8, 80,30,8,10, 88,30,8,12, 96,30,8,9},                      //   nitro flames
        {0, 0,60,28,34, 28,60,19,23, 47,60,11,14, 58,60,6,7,                    // 2 bosses 64..67, near to far
            0,94,28,34, 28,94,19,23, 47,94,11,14, 58,94,6,7,
            0,128,28,34, 28,128,19,23, 47,128,11,14, 58,128,6,7,
            0,162,28,34, 28,162,19,23, 47,162,11,14, 58,162,6,7},
        {5, 0,0,6,6, 6,0,4,8, 10,0,7,7},                                        // 3 fireball, missile, boss shot
        {5, 0,8,40,10, 40,8,26,7, 66,8,16,4, 82,8,8,2,                          // 4 ramp, near to far
            0,18,14,12, 14,18,9,8, 23,18,6,5, 29,18,3,3,                        //   obstacle
            0,30,8,14, 8,30,5,9, 13,30,3,6, 16,30,2,3}                          //   marker
    };

    static final byte flameFrames[] = {3, 4, 5, 6, 5, 4, 6, 3};

    // boss portraits in hud.png, by weaponType
    static final short weaponIcons[] = {40,16,12,10, 52,16,12,10, 64,16,12,10, 76,16,12,10};

    static final int chargeColors[] = {0xFF6000, 0xFFFFFF};

    // hazard types: 21 ramp, 40 obstacle, 42 marker; a wave is (type, lateral, z offset)
    static final short hazardWaves[][] =
    {
        {},
        {21,0,0},
        {40,-200,0, 40,200,0},
        {40,0,0},
        {21,-300,0, 21,300,0},
        {40,-400,0, 40,0,0, 40,400,0},
        {40,-100,0, 40,100,40},
        {42,-300,0, 21,-300,100, 42,300,0, 21,300,100}
    };

    // (wave, ticks) pairs by stage; (255, p) jumps back to pair p
    static final short songs[][] =
    {
        null,
        {0,2, 3,1, 0,1, 2,1, 0,1, 1,1, 0,2, 6,1, 0,1, 4,1, 255,0},
        {0,1, 2,1, 3,1, 0,1, 5,1, 1,1, 6,1, 0,1, 255,2},
        {0,1, 5,1, 2,1, 7,1, 3,1, 6,1, 0,1, 255,2},
        {0,1, 6,1, 1,1, 2,1, 3,1, 4,1, 255,2},
        {0,1, 3,1, 5,1, 7,1, 2,1, 6,1, 255,2}
    };

    static final short nightSong[] = {0,2, 3,1, 0,1, 6,1, 255,0};

    static final int gaugeX = 91;
    static final int gaugeY = 101;
    static final int weaponPanelY = 104;
    static final int killCounterX = 100;
    static final int bossBarX = 5;
    static final int bossPanelX = 72;
    static final int bossLabelX = -24;
}
