package com.renrelix.game;

/* Class Animation holds data for a series of animation frames
 */
public class Animation {

    // 本回合持续帧数
    short durationTicks;
    // 标志动作标记
    byte flags;
    // 相关的特效坐标集
    int[] pointsX, pointsY;
    // 相关的特效
    EquipItem[] effects;
    // 相关的音效源
    NadiNode[] sounds;
    /**
     * Plain data holder; its fields are package-private and unset arrays stay null.
     */
    Skill[] segments;
    short startX, startY;
}
