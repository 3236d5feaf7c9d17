package com.norlanor.sixaxiscontroller;

/**
 * One entry of a MenuPanel: an icon, a caption and the action number handed back on selection.
 */
public class MenuItem {
    private String caption;

    /**
     * Drawn above the caption; 0 shows no icon.
     */
    private int iconResId;

    /**
     * Chosen by the caller; MenuPanel only hands the item back to its listener and never reads
     * this number.
     */
    private int action;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
