/*
 * Stand-in for the game's native library "fungame" (the Unity game's code is not available
 * here): an empty library, so that System.loadLibrary("fungame") succeeds on the host.
 */
