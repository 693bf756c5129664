/*
 * Plain record of one overlay: name, category, promo link, and female and male flags.
 */
package com.prirevia.androquirk;

class Overlay {
	String name;
	String category;
	String promo_url;
	boolean female;
	boolean male;
};
