/*
 * Renaming the constant changes the string that is stored and read back from the preference.
 */
package com.valtavel.roqia;

/**
 * How the player plays a track; stored by name in the "player_type" preference.
 */
enum PlayerType {
    STREAM
}
