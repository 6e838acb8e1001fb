/*
 * Fixed voice presets in the design screen's raw slider units; the screen subtracts the neutral
 * 50, 12 and 50 before playback.
 */
package org.norletra.model;

public class VoicePreset {

    public VoicePreset(String name, float tempo, float pitch, float rate) {
        this.presetName = name;
        this.tempo = tempo;
        this.pitch = pitch;
        this.rate = rate;
    }

    /**
     * Boy and girl shift only pitch, by -6 and +6; the robot presets raise only rate, by 60 and
     * 70.
     */
    public static VoicePreset boy = new VoicePreset("boy",50,6,50);
    public static VoicePreset girl = new VoicePreset("girl",50,18,50);
    public static VoicePreset normal = new VoicePreset("normal",50,12,50);
    public static VoicePreset robot1 = new VoicePreset("robot1",50,12,110);
    public static VoicePreset robot2 = new VoicePreset("robot2",50,12,120);

    public String presetName;

    public float  tempo    = 50;
    public float  pitch    = 12;
    public float  rate     = 50;
}
