/*
 * Has a single value. Adding a constant before STREAM would change its ordinal in intents.
 */
package com.mivorio.dev658544.app960989;

/**
 * How tracks are played. Intents carry it as its ordinal in extra PLAYER_TYPE, so STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
