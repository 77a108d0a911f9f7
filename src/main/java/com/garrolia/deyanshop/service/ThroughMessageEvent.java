/*
 * Serializable holder for one message string, set by the constructor and kept in a public, mutable
 * field.
 */
package com.garrolia.deyanshop.service;

import java.io.Serializable;

public class ThroughMessageEvent implements Serializable {
    public String message;

    public ThroughMessageEvent(String message) {
        this.message = message;
    }
}
