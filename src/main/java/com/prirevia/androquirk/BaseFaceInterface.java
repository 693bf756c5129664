package com.prirevia.androquirk;

public interface BaseFaceInterface {
    
    /**
     * Display overlay selection.
     * 
     * @param male Display male overlays
     */
    public void show_overlay_selector(boolean male);
    public void show_upload_dialog();
}
