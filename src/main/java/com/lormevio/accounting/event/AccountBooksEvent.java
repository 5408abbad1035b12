package com.lormevio.accounting.event;

/**
 * Asks the main screen to show the book list (daily and shared books).
 */
public class AccountBooksEvent {
}
