/*
 * Mutable row record whose title and value text fill one advanced-list row.
 */
package com.brilezo.custom;

public class AdvancedData {

	public String title;
	public String value;
	public int offset;
	public int peticioPare;

}
