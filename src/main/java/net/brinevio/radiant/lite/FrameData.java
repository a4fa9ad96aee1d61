/*
 * Holds one fire stage's interval and chance, which Enemy.setFireStage copies into the enemy.
 */
package net.brinevio.radiant.lite;

// 敌机各阶段的开火参数
public final class FrameData {

    public int fireInterval;
    public int fireChance;

    public FrameData() {
    }
}
