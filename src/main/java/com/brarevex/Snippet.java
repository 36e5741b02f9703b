/*
 * Holds an empty main method; running it does nothing.
 */
package com.brarevex;

public class Snippet {

	public static void main(String[] args) {

	}

}
