package com.lanvetix.anyar;

/**
 * The kinds of player. The PLAYER_TYPE extras carry the ordinal: STREAM is 0.
 */
public enum PlayerType {
	STREAM
}
