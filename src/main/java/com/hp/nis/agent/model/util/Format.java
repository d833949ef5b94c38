/*
 * Declares an empty public class with no fields or methods.
 */
package com.hp.nis.agent.model.util;

public class Format {
}
