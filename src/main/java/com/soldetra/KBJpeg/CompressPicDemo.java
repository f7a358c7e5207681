/*
 * Empty public class in this package, with no fields or methods.
 */
package com.soldetra.KBJpeg;

public class CompressPicDemo {
	
}
