package com.lormevio.accounting.event;

/**
 * The user logged in.
 */
public class LoginEvent {
}
