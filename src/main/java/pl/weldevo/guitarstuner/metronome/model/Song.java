/*
 * Holds one song's metronome settings as loaded from or saved to the Songs table. The bars are
 * kept as an int array in memory and as semicolon-separated text in the database, with getBarText
 * and parseBars converting between the two. metrumLo drives both display helpers: it picks the
 * time-signature denominator text and the table of subdivision label resources.
 */
package pl.weldevo.guitarstuner.metronome.model;

import com.weldevo.metronome_pitchfork.R;

import pl.weldevo.guitarstuner.MetronomeAndTunerApplication;

public class Song {

    // region songProfile data
    private long id;
    private String name;
    private int tempo;
    private int metrumUp;
    private int metrumLo;
    private int[] bars;
    private int subDivision;
    private int volume;
    /**
     * Stays 0 unless the song was read with its playlist order.
     */
    private int playOrder = 0;
    // endregion

    // region getters and setters
    public int[] getBars() {
        return bars;
    }

    public String getBarText() {

        String output = "";
        // For bars {4, 4, 3} this builds "4;4;3", and an empty array gives an empty string. bars
        // must be set first, since it starts out null.
        for (int i = 0; i < bars.length; i++) {
            output += bars[i];
            if (i + 1 < bars.length) output += ";";
        }

        return output;
    }

    public long getId() {
        return id;
    }

    public String getTimeSignature() {

        String out = "";
        // The stored value maps inversely: 4 gives 16, 8 gives 8, 16 gives 4, 32 gives 2 and 64
        // gives 1. For example, metrumUp 3 with metrumLo 16 yields "3/4", and any other value
        // leaves the denominator empty, as in "3/".
        switch (metrumLo) {
            case 4:
                out = "16";
                break;
            case 8:
                out = "8";
                break;
            case 16:
                out = "4";
                break;
            case 32:
                out = "2";
                break;
            case 64:
                out = "1";
                break;
        }

        return metrumUp + "/" + out;
    }

    public int getMetrumLo() {
        return metrumLo;
    }

    public int getMetrumUp() {
        return metrumUp;
    }

    public String getName() {
        return name;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public int getSubDivision() {
        return subDivision;
    }

    public String getSubDivisionName() {

        // Any metrumLo other than 4, 8, 16, 32 or 64 keeps this one-entry table, so only
        // subdivision 0 resolves.
        int[] keyTable = {R.string.subDivNone};

        switch (metrumLo) {
            case 4:
                keyTable = new int[]{R.string.subDivNone, R.string.subDiv_4_1};
                break;
            case 8:
                keyTable = new int[]{R.string.subDivNone, R.string.subDiv_3_1, R.string.subDiv_3_2, R.string.subDiv_3_3};
                break;
            case 16:
                keyTable = new int[]{R.string.subDivNone, R.string.subDiv_2_1, R.string.subDiv_2_2, R.string.subDiv_2_3, R.string.subDiv_2_4, R.string.subDiv_2_5};
                break;
            case 32:
                keyTable = new int[]{R.string.subDivNone, R.string.subDiv_1_1, R.string.subDiv_1_2, R.string.subDiv_1_3, R.string.subDiv_1_4, R.string.subDiv_1_5};
                break;
            case 64:
                keyTable = new int[]{R.string.subDivNone, R.string.subDiv_0_1, R.string.subDiv_0_2, R.string.subDiv_0_3, R.string.subDiv_0_4, R.string.subDiv_0_5};
                break;
        }
        // subDivision indexes the chosen table. For metrumLo 8 the valid range is 0 to 3, and a
        // larger value throws ArrayIndexOutOfBoundsException.
        return MetronomeAndTunerApplication.getAppContext().getText(keyTable[this.subDivision]).toString();
    }

    public int getTempo() {
        return tempo;
    }

    public int getVolume() {
        return volume;
    }

    public void parseBars(String text) {

        // "4;4;3" becomes {4, 4, 3}. An empty string splits into one empty part, which
        // Integer.parseInt rejects with NumberFormatException.
        String[] parts = text.split(";");
        bars = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            bars[i] = Integer.parseInt(parts[i]);
        }
    }

    public void setBars(int bars[]) {
        this.bars = bars;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMetrumLo(int metrumLo) {
        this.metrumLo = metrumLo;
    }

    public void setMetrumUp(int metrumUp) {
        this.metrumUp = metrumUp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public void setSubDivision(int subDivision) {
        this.subDivision = subDivision;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
    // endregion
}
