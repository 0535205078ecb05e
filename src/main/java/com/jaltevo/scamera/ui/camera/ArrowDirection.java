/*
 * Six arrow states: four turn directions, one for being on target and one for none.
 */
package com.jaltevo.scamera.ui.camera;

/**
 * Where the arrow on the camera screen tells the user to turn.
 */
public enum ArrowDirection {
	DirectionGoLeft, DirectionGoRight, DirectionGoUp, DirectionGoDown, DirectionOnTarget, DirectionNone
}
