/*
 * Holds a limit value fixed at construction and a selected flag that starts false; only the flag
 * can change, through setSelected.
 */
package valnorex.android.speedlimit2.model;

/**
 * One entry of the limit list: a limit in km/h and whether it is the chosen one.
 */
public class Speed {
    private final int speed;
    private boolean selected = false;

    public Speed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
