package com.alneRia;

/**
 * A cache operation waiting for the cache service connection.
 */
interface PendingOperation {
}
