package com.rd.recorder;

/**
 * A player whose frames the renderer can draw; the previewer has none.
 */
class RdMediaPlayer {
}
