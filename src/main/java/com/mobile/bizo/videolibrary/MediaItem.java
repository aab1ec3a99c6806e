/*
 * Serializable base for a named library entry that also carries a list position and an active
 * flag; subclasses provide content by overriding openStream and createPlayer, which return null
 * here.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class MediaItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    
    /**
     * Stays -1 until setPosition is called.
     */
    private int position = -1;
    private boolean active;
    
    public MediaItem(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public int getPosition() {
        return position;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public FileInputStream openStream() throws IOException {
        return null;
    }

    public EpidemicTrack createPlayer(Context context) {
        return null;
    }
    
    /**
     * Returns the name, so the item reads as its name wherever it is converted to a string.
     */
    @Override
    public String toString() {
        return name;
    }
    
}
