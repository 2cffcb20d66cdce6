/*
 * Lets the dashboard adapter get the card binder from its activity.
 */
package com.melnolia.babycry.sound;

public interface ItemBindingListener {
	ItemBinding getItemBindingUtils();
}
