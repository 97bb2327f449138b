/*
 * Deprecated event that carries no fields, so only its type means anything.
 */
package com.garlavo.android.sporttv.event;

@Deprecated
public class SessionEvent
{
}
