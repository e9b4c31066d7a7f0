/*
 * Package-private abstract base with no members, which ZoomTransition extends.
 */
package com.galvovik.advantage.transitions;

abstract class Transition {
}
