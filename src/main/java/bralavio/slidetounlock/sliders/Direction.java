/*
 * Three enum constants naming a direction: forward, inverse, or both.
 */
package bralavio.slidetounlock.sliders;

public enum Direction {
    FORWARD, INVERSE, BOTH
}
