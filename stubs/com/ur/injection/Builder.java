package com.ur.injection;

/**
 * Stand-in for the host program's type (not part of the bundle); the bundle calls none of its
 * members.
 */
public interface Builder {
}
