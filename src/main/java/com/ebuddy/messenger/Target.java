/*
 * What a contact points at (its icon or destination); the contact only holds it.
 */
package com.ebuddy.messenger;

public interface Target {
}
