/*
 * The two login states LoginScreen.setState switches the view flipper between.
 */
package com.telmerix.hello;

enum LoginState
{
    SignedOut,
    SignedIn
}
