/*
 * Names the two slide directions; pages keep them as strings, which are parsed back with valueOf.
 */
package bingo.touch.core;

public enum AnimationType {
	left, right
}
