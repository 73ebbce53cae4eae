/*
 * Holds no members; the private constructor keeps the class from being instantiated.
 */
package com.bravilor;

public final class AppResources {
	private AppResources() {

	}
}
