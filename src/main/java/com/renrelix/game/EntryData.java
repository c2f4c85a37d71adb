/*
 * Plain holder of coordinate and frame arrays, labels, flags, an id and an owning Combatant, with
 * no logic.
 */
package com.renrelix.game;

public class EntryData
{
    public short[] xs;
    public short[] ys;
    public short[] frames;
    public byte kind;
    public short id;
    public boolean visible;
    public boolean flagged;
    public String label;
    public String[][] entries;
    public boolean locked;
    public Combatant owner;

}
