/*
 * A checked exception with no fields; applyRemote may throw it.
 */
package com.valrovo.async;

public final class SyncException extends Exception {}
