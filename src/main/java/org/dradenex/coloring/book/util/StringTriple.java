/*
 * Plain holder of three public mutable strings, with no behaviour.
 */
package org.dradenex.coloring.book.util;

public class StringTriple {
	public String first;
	public String second;
	public String third;
}
