/*
 * SAX handler that builds a list of shapes from shape and pt elements. The constructor's width and
 * height are passed with each pt's x and y to Androquirk.xx and yy. Each pt node goes into the
 * shape opened by the latest shape element, and that shape is appended to shapes when its element
 * closes.
 */
package com.prirevia.androquirk;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShapeReader extends DefaultHandler {
	private static String TAG="ShapeReader";
	Shape current_shape=null;
	ArrayList<Shape> shapes = new ArrayList<Shape>();
	private int width;
	private int height;
	
	public ShapeReader(int w_, int h_) {
		width = w_;
		height = h_;
	}
	
    public void startElement(	String uri,String localName,String qName,Attributes attributes	) throws SAXException {
	    if (localName.equals("shape")) {
	        current_shape = new Shape();
	    }
	    else if (localName.equals("pt")) {
	    	Shape.Node node = new Shape.Node();
	        String xpos = attributes.getValue("x"); 
	        String ypos = attributes.getValue("y"); 
	        String id = attributes.getValue("id");
	        // A pt without an x or y attribute makes Float.parseFloat throw.
	        node.x = Androquirk.xx(width, height, Float.parseFloat(xpos));
  	      	node.y = Androquirk.yy(width, height, Float.parseFloat(ypos));	        
  	      	node.id = id;
  	      	// A repeated id replaces the earlier node in the same shape.
  	      	current_shape.nodes.put(id, node);
	    }
    }
    
    public void endElement(	String uri,	String localName,String qName) throws SAXException {
	    if (localName.equals("shape")) {
	    	if (current_shape != null) {
	    		shapes.add(current_shape);
	    	}
	    }
    }
}
