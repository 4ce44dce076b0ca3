/*
 * Records one chunk's id and size, its payload size and offset, and the next chunk's offset.
 */
package com.minofen.toassistant.tankview;

class ChunkInfo {
    short id;
    int size;
    int dataSize;
    int dataPosition;
    int nextChunkPosition;
}
