/*
 * Names three animation states: ready, running and paused.
 */
package cz.jaldenix.lovcivrcholu.utils;

enum AnimateState {
    asReady,
    asRunning,
    asPause
    ;
}
