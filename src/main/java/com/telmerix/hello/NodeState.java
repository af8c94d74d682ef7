/*
 * Service states: down, up, or a node conflict.
 */
package com.telmerix.hello;

enum NodeState
{
    ServiceDown,
    ServiceUp,
    Conflict,    // Node conflict
}
