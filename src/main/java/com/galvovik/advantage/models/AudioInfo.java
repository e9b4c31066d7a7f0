/*
 * Holds a volume level and a headphone flag, each exposed as a public field under a @Label name.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class AudioInfo {
    @Label(name = "volume")
    public int volume;
    @Label(name = "headphone")
    public boolean headphone;

    /**
     * The no-argument form sets volume to -1, which no real non-negative level uses, and headphone
     * to false.
     */
    public AudioInfo() {
        setVolume(-1);
        setHeadphone(false);
    }

    public AudioInfo(int volume, boolean headphone) {
        setVolume(volume);
        setHeadphone(headphone);
    }

    public int getVolume() {
        return volume;
    }

    /**
     * setVolume is protected while setHeadphone is public, so code outside the package can change
     * only the headphone flag through setters.
     */
    protected void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isHeadphone() {
        return headphone;
    }

    public void setHeadphone(boolean headphone) {
        this.headphone = headphone;
    }

}
