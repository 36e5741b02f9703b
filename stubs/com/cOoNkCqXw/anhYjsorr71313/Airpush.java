package com.cOoNkCqXw.anhYjsorr71313;

/**
 * Stand-in for the Airpush ad SDK, an ad service that is not rebuilt here. MainActivity only
 * declares a field of this type.
 */
public class Airpush {
}
