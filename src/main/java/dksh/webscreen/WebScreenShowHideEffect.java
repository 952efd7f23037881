/*
 * Names the visual effects used when showing or hiding screen elements.
 */
package dksh.webscreen;

public enum WebScreenShowHideEffect {
	BLIND, BOUNCE, CLIP, DROP, EXPLODE, FOLD, HIGHLIGHT, PUFF, SLIDE, SCALE, SIZE, FADE;
}
