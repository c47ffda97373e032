/*
 * A read-only holder of three values. Status 0 turns the slot off whatever type holds. gameType is
 * a further int code that is only read here.
 */
package com.pelverix.model;

// The online-config slot on the shelf: status 0 is off; type is "act", "game" or "app".
public class TmpShelfItem {

    private int status;

    private String type;

    private int gameType;

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public int getGameType() {
        return gameType;
    }
}
