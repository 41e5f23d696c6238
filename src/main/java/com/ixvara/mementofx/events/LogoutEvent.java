/*
 * Has no fields, so receivers react to its type alone.
 */
package com.ixvara.mementofx.events;

public class LogoutEvent {
}
