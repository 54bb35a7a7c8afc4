// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
