/*
 * Holds one shape as float-positioned nodes, keyed by node id.
 */
package com.prirevia.androquirk;

import java.util.HashMap;
import java.util.Map;

class Shape {
	  public Map<String,Node> nodes = new HashMap<String,Node>();
	  
	  static public class Node {
		  String id;
		  float x;
		  float y;
	  }
}
