package com.solvito.newer.tiku.util;

/**
 * The app's KaoBa lesson player, which MusicPlayService pauses before it plays so that two never
 * play at once. That player lives on screens that are not part of these services: here nothing
 * plays through it, so there is nothing to pause.
 */
public class KaoBaPlayManager {
    public static void pause() {
    }
}
