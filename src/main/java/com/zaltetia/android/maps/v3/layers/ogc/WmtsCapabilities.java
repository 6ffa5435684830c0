/*
 * Downloads a WMTS GetCapabilities document and builds an in-memory model of its layers and tile
 * matrix sets. fetch builds the request URL, downloads the bytes, decodes them and hands the text
 * to CapabilitiesParser. That parser walks one pull parser through the document: the top-level
 * loop dispatches on start tags, and each parseX method takes over the same parser from the
 * opening tag it was called on up to its matching end tag, calling deeper parsers for nested
 * elements. Elements that lack required values come back as null and are skipped, while any
 * exception that reaches parseCapabilities turns the whole result into null.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import com.zaltetia.android.maps.v3.util.IoUtils;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WmtsCapabilities {
	
	/**
	 * One Layer element, stored in layers under its identifier. parseLayer never fills boundingBox
	 * or boundingBoxes, so they stay null and empty.
	 */
	static class Layer2 {
		String identifier;
		Envelope boundingBox;
		List<Envelope> boundingBoxes = new ArrayList<Envelope>();
		List<Style> styles = new ArrayList<Style>();
		List<String> formats = new ArrayList<String>();
		List<TileMatrixSetLink> tileMatrixSetLinks = new ArrayList<TileMatrixSetLink>();
		
		Style defaultStyle;
		// first style flagged as default, otherwise the first style
		Style getDefaultStyle() {
			// The result is cached after the first call, and parseLayer calls this once for every
			// layer it keeps, so the choice is fixed at parse time. With an empty styles list,
			// get(0) throws; during parsing that exception makes parseCapabilities return null.
			if (defaultStyle == null) {
				defaultStyle = this.styles.get(0);
				for (Style s : styles) {
					if (s.isDefault) {
						defaultStyle = s;
						break;
					}
				}
			}
			
			return defaultStyle;
		}
	}
	
	static class Style {
		String identifier;
		boolean isDefault;
	}
	
	static class TileMatrixSetLink {
		String tileMatrixSet;
		Map<String, TileMatrixSetLimits> limits = new HashMap<String, TileMatrixSetLimits>(); // <tileMatrixSet, TileMatrixSetLimits>
	}
	
	/**
	 * The row and column bounds stay 0 when their elements are absent, so a zero can mean either a
	 * missing value or a real bound.
	 */
	static class TileMatrixSetLimits {
		String tileMatrixSet;
		int minTileRow;
		int maxTileRow;
		int minTileCol;
		int maxTileCol;
	}

	static class TileMatrixSet {
		String identifier;
		Envelope boundingBox;
		String supportedCrs;
		
		/**
		 * Filled in document order by parseTileMatrixSet; only matrices that still have an
		 * identifier at their end tag are added.
		 */
		List<TileMatrix> tileMatrices = new LinkedList<TileMatrix>();

		public TileMatrixSet() {
			
		}
	}
	
	static class TileMatrix {
		String identifier;
		double scaleDenominator;		
		GeoPoint topLeftCorner;
		
		int tileWidth;
		int tileHeight;
		
		int matrixWidth;
		int matrixHeight;
	}
	
	
	/**
	 * A LinkedHashMap, so dump lists layers in document order; a repeated identifier replaces the
	 * earlier layer but keeps its first position.
	 */
	LinkedHashMap<String, Layer2> layers = new LinkedHashMap<String, Layer2>();
	/**
	 * A HashMap, so iteration order is unspecified; a repeated identifier overwrites the earlier
	 * set.
	 */
	Map<String, TileMatrixSet> tileMatrixSets = new HashMap<String, TileMatrixSet>();

	/**
	 * Read from the Capabilities start tag, defaulting to "1.0.0" when the attribute is missing;
	 * it stays null if no such element appears.
	 */
	String version;
	
	WmtsCapabilities() {
		
	}	
	
	/**
	 * Builds a CRLF-separated text listing of version, layers with their styles and formats, and
	 * tile matrix sets with their matrices; bounding boxes, links and limits are not printed.
	 */
	public String dump() {
		StringBuilder builder = new StringBuilder();
		builder.append("++++++WMTS capabilites++++++ \r\n");
		
		builder.append("version: " + version + "\r\n");
		
		builder.append("begin dump layers========>\r\n");
		Set<String> keys = layers.keySet();
		for (String key : keys) {
			builder.append("layer.identifier : " + layers.get(key).identifier + "\r\n");
			
			List<Style> styles = layers.get(key).styles;
			for (Style style : styles) {
				builder.append("layer.style.identifier: " + style.identifier + "    ");
				builder.append("layer.style.isDefault : " + style.isDefault + "\r\n");
			}
			
			List<String> formats = layers.get(key).formats;
			for (String format : formats) {
				builder.append("layer.format.identifier: " + format + "\r\n");
			}
		}
		builder.append("end dump layers========>\r\n");
		
		builder.append("begin dump tileMatrixSets========>\r\n");
		keys = tileMatrixSets.keySet();
		for (String key : keys) {
			builder.append("tileMatrixSet.identifier : " + tileMatrixSets.get(key).identifier + "\r\n");
			builder.append("tileMatrixSet.SupportedCRS : " + tileMatrixSets.get(key).supportedCrs + "\r\n");
			
			List<TileMatrix> tileMatrices  = tileMatrixSets.get(key).tileMatrices;
			for (TileMatrix tm : tileMatrices) {
				builder.append("tileMatrix.identifier : " + tm.identifier + "\r\n");
				builder.append("tileMatrix.scaleDenominator : " + tm.scaleDenominator + "\r\n");
				builder.append("tileMatrix.topLeftCorner : " + tm.topLeftCorner.toString() + "\r\n");
				builder.append("tileMatrix.tileWidth : " + tm.tileWidth + "    " + "tileMatrix.tileHeight : " + tm.tileHeight + "\r\n");
				builder.append("tileMatrix.matrixWidth : " + tm.matrixWidth + "    " + "tileMatrix.matrixHeight : " + tm.matrixHeight + "\r\n");
			}			
		}
		builder.append("end dump tileMatrixSets========>\r\n");
		
		return builder.toString();
	}
	
	/**
	 * Returns null for a null URL, a failed download or any decoding or parsing error, so callers
	 * only need a null check.
	 */
	public static WmtsCapabilities fetch(String url) {
		if (url == null) {
			return null;
		}
		
		byte[] output = null;
		// Query joining: a URL without "?" gains "?", one that already ends in "?" or "&" is left
		// alone, and any other gains "&". For example "base?k=v" becomes
		// "base?k=v&SERVICE=WMTS&REQUEST=GetCapabilities&Version=1.0.0".
		if (!url.contains("?")) {
        	url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
        	url += "&";
        }
		url += "SERVICE=WMTS&REQUEST=GetCapabilities&Version=1.0.0";
		output = IoUtils.downloadUrlCompressed(url, false);
		
		if (output == null) {
			return null;
		}
		
		WmtsCapabilities capabilites = null;
		try {
			// Decoded as UTF-8 whatever encoding the document declares.
			String capString = new String(output, "UTF-8");
			CapabilitiesParser parser = new CapabilitiesParser();
			capabilites = parser.parseCapabilities(capString);
		} catch (Exception e) {
			if (MapViewHelper.debugEnabled) {
				e.printStackTrace();
			}
			capabilites = null;
		}
					
		return capabilites;
	}
	
	static class CapabilitiesParser {
		WmtsCapabilities capabilities;
		
		XmlPullParser parser;
		String elementName;
		
		/**
		 * Empty or null text returns null without creating a parser. The parser and capabilities
		 * fields are reassigned on each call, so one CapabilitiesParser must not run two parses at
		 * once.
		 */
		WmtsCapabilities parseCapabilities(String capabilitesString) {
			WmtsCapabilities capabilites = null;
			
			if (capabilitesString == null || capabilitesString.length() <= 0) {
				return null;
			}
			
			parser = new KXmlParser();
			
		    StringReader reader = new StringReader(capabilitesString);
		    
		    try {
		    	parser.setInput(reader);
		    	
		    	int eventType = parser.getEventType();
				
		    	capabilities = new WmtsCapabilities();
				// A do-while, so the event current right after setInput is also examined. When a
				// sub-parser returns, the parser sits on that element's end tag, and the next()
				// below moves past it.
				do {
	                if(eventType == XmlPullParser.START_TAG) {
	                	handleStartTag();
	                } else if(eventType == XmlPullParser.END_TAG) {
	                	handleEndTag();
	                }
	                eventType = parser.next();
	            } while (eventType != XmlPullParser.END_DOCUMENT);		        
	            
	            finishParsing();
		    } catch(Exception e) {
		    	if (MapViewHelper.debugEnabled) {
		    		e.printStackTrace();
		    	}
		    	return null;
		    }
		   
			capabilites = capabilities;
			
			return capabilites;
		}
		
		void finishParsing() {
			
		}		
		
		/**
		 * Names are compared as the parser reports them. Capabilities and Layer need an exact
		 * name, while tile matrix sets match any name ending in "TileMatrixSet". The TileMatrixSet
		 * elements inside a layer's links never reach this method, because parseLayer consumes
		 * everything up to the Layer end tag.
		 */
		void handleStartTag()throws XmlPullParserException, IOException {
			elementName = parser.getName();
			
			if ("Capabilities".equals(elementName)) {
				capabilities.version = parser.getAttributeValue(parser.getNamespace(), "version");
				if (capabilities.version == null) {
					capabilities.version = "1.0.0";
				}
			} else if ("Layer".equals(elementName)) {
				Layer2 layer = parseLayer();
				if (layer != null && layer.identifier != null) {
					capabilities.layers.put(layer.identifier, layer);
				}
			} else if (elementName.endsWith("TileMatrixSet")) { 
				TileMatrixSet tileMatrixSet = parseTileMatrixSet();
				if (tileMatrixSet != null) {
					// The key is never null here, because parseTileMatrixSet returns null for a
					// set without an identifier.
					capabilities.tileMatrixSets.put(tileMatrixSet.identifier, tileMatrixSet);
				}
			}
		}  
		
		void handleEndTag()throws XmlPullParserException{
			
		}

		/**
		 * Returns null when the layer has no Identifier, or when the document ends before the
		 * Layer end tag. Nested Style and TileMatrixSetLink elements are handed to their own
		 * parsers, so their Identifier children are not seen here.
		 */
		Layer2 parseLayer()throws XmlPullParserException, IOException {
			Layer2 layer = null;	
			
			layer = new Layer2();

			int eventType = parser.getEventType();
		    do {	
				elementName = parser.getName();
				
			    if (eventType == XmlPullParser.START_TAG){
					// Only the first Identifier is taken. nextText leaves the parser on that
					// element's end tag, which the END_TAG branch below ignores.
					if (elementName.endsWith("Identifier") && layer.identifier == null) {
						layer.identifier = parser.nextText();						
					} else if (elementName.endsWith("WGS84BoundingBox") || elementName.endsWith("BoundingBox")){
						// bounding boxes are not parsed
					} else if (elementName.endsWith("Style")) {
						Style style = parseStyle();
						if (style != null) {
							layer.styles.add(style);
						}
					} else if (elementName.endsWith("Format")) {
						// Any element whose name ends in "Format" is collected, in document order.
						String format = parser.nextText();
						if (format != null) {
							layer.formats.add(format);
						}							
					} else if (elementName.endsWith("TileMatrixSetLink")) {
						TileMatrixSetLink tileMatrixSetLink = parseTileMatrixSetLink();
						if (tileMatrixSetLink != null) {
							layer.tileMatrixSetLinks.add(tileMatrixSetLink);
						}
					}
			    } else if (eventType == XmlPullParser.END_TAG){
			    	// The end of the layer is detected only by the exact name "Layer".
			    	if ("Layer".equals(elementName) ){
			    		if (layer.identifier != null) {
			    			layer.getDefaultStyle();
			    		} else {
			    			layer = null;
			    		}
			    		return layer;
			    	}
			    }
			    
			    eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			
			return null;
		}
		
		Style parseStyle() throws XmlPullParserException, IOException {
			Style style = null;
			
			style = new Style();
			
			int eventType = parser.getEventType();
		    do {	
				elementName = parser.getName();
				
				if (eventType == XmlPullParser.START_TAG){
					if (elementName.endsWith("Style")) {
						// The isDefault attribute is read from the Style start tag itself.
						// Boolean.parseBoolean gives false for a missing attribute and true for
						// "true" in any letter case.
						style.isDefault = Boolean.parseBoolean(parser.getAttributeValue(parser.getNamespace(), "isDefault"));
					} else if (elementName.endsWith("Identifier")) {
						style.identifier = parser.nextText();						
					}
				} else if (eventType == XmlPullParser.END_TAG){
		    		// A style without an Identifier becomes null and is not added to the layer.
		    		if ("Style".equals(elementName)) {
		    			if (style.identifier == null) {
		    				style = null;
		    			}
		    			return style;
		    		}
	    		}
				
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);			
			return null;
		}
		
		/**
		 * The link text names a tile matrix set that is meant to be looked up in tileMatrixSets. A
		 * link without that text is dropped, along with any limits already collected for it.
		 */
		TileMatrixSetLink parseTileMatrixSetLink() throws XmlPullParserException, IOException {
			TileMatrixSetLink tileMatrixSetLink = null;
			
			tileMatrixSetLink = new TileMatrixSetLink();
			
			int eventType = parser.getEventType();
		    do {	
				elementName = parser.getName();
				
				if (eventType == XmlPullParser.START_TAG){
					if (elementName.endsWith("TileMatrixSetLink")) {						
						// the link element itself carries no data
					} else if (elementName.endsWith("TileMatrixSet")) {
						tileMatrixSetLink.tileMatrixSet = parser.nextText();						
					} else if (elementName.endsWith("TileMatrixSetLimits")) {
						TileMatrixSetLimits tileMatrixSetLimits = parseTileMatrixSetLimits();
						if (tileMatrixSetLimits != null) {
							// The limits are keyed by their own TileMatrixSet text, so a second
							// limits block for the same set replaces the first.
							tileMatrixSetLink.limits.put(tileMatrixSetLimits.tileMatrixSet, tileMatrixSetLimits);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG){
		    		if ("TileMatrixSetLink".equals(elementName)) {
		    			if (tileMatrixSetLink.tileMatrixSet == null) {
			    			tileMatrixSetLink = null;
			    		}
		    			return tileMatrixSetLink;
		    		}
	    		}
				
				eventType = parser.next();
			} while(eventType != XmlPullParser.END_DOCUMENT);			
			return null;
		}

		/**
		 * Every bound is parsed as an int. A parse failure clears tileMatrixSet, which makes the
		 * whole block return null. For example, MinTileRow "abc" throws NumberFormatException,
		 * tileMatrixSet becomes null, and the link keeps no limits for it.
		 */
		TileMatrixSetLimits parseTileMatrixSetLimits() throws XmlPullParserException, IOException {
			TileMatrixSetLimits tileMatrixSetLimits = null;
			
			tileMatrixSetLimits = new TileMatrixSetLimits();
			
			int eventType = parser.getEventType();
		    do {	
				elementName = parser.getName();
				
				if (eventType == XmlPullParser.START_TAG){
					if (elementName.endsWith("TileMatrixSetLimits")) {
					
					} else if (elementName.endsWith("TileMatrixSet")) {
						tileMatrixSetLimits.tileMatrixSet = parser.nextText();						
					} else if (elementName.endsWith("MinTileRow")) {
						try {
							tileMatrixSetLimits.minTileRow = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					} else if (elementName.endsWith("MaxTileRow")) {
						try {
							tileMatrixSetLimits.maxTileRow = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					} else if (elementName.endsWith("MinTileCol")) {
						try {
							tileMatrixSetLimits.minTileCol = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					} else if (elementName.endsWith("MaxTileCol")) {
						try {
							tileMatrixSetLimits.maxTileCol = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					}
				} else if (eventType == XmlPullParser.END_TAG){
		    		if ("TileMatrixSetLimits".equals(elementName)) {
		    			if (tileMatrixSetLimits.tileMatrixSet == null) {
		    				tileMatrixSetLimits = null;
			    		}
		    			return tileMatrixSetLimits;
		    		}
	    		}
				
				eventType = parser.next();
			} while(eventType != XmlPullParser.END_DOCUMENT);
			
			return null;
		}		

		/**
		 * Called on the set's opening tag, which matches none of the branches below. TileMatrix
		 * children are consumed by parseTileMatrix, so only the set's own Identifier and
		 * SupportedCRS reach these branches.
		 */
		TileMatrixSet parseTileMatrixSet()  throws XmlPullParserException, IOException {
			TileMatrixSet tileMatrixSet = null;
			
			tileMatrixSet = new TileMatrixSet();
			
			int eventType = parser.getEventType();
		    do {	
				elementName = parser.getName();
				
				if (eventType == XmlPullParser.START_TAG){
			    	if (elementName.endsWith("Identifier")) {
			    		tileMatrixSet.identifier = parser.nextText();
			    	} else if (elementName.endsWith("SupportedCRS")) {
			    		tileMatrixSet.supportedCrs = parser.nextText();
			    	} else if (elementName.endsWith("BoundingBox")) {
						// bounding boxes are not parsed
					} else if (elementName.endsWith("TileMatrix")){
						TileMatrix tm = parseTileMatrix();
						if (tm != null) {
							tileMatrixSet.tileMatrices.add(tm);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG){
		    	    if ("TileMatrixSet".equals(elementName)) {
		    	    	// A set missing either its identifier or its CRS is returned as null, and
		    	    	// handleStartTag skips it.
		    	    	if (tileMatrixSet.identifier == null || tileMatrixSet.supportedCrs == null) {
		    	    		tileMatrixSet = null;
			    		}
		    	    	return tileMatrixSet;
		    	    }
	    		}
				
				eventType = parser.next();
			} while(eventType != XmlPullParser.END_DOCUMENT);
			
			return null;
		}
		
		/**
		 * Any field that fails to parse clears identifier, and the end-tag check uses identifier
		 * as its flag for returning the matrix.
		 */
		TileMatrix parseTileMatrix() throws XmlPullParserException, IOException {
			TileMatrix tileMatrix = null;
			
			tileMatrix = new TileMatrix();
			
			int eventType = parser.getEventType();
		    do {	
				elementName = parser.getName();
				
				if (eventType == XmlPullParser.START_TAG){
					if (elementName.endsWith("Style")) {
					
					} else if (elementName.endsWith("Identifier")) {
						tileMatrix.identifier = parser.nextText();					
					} else if (elementName.endsWith("ScaleDenominator")) {
						try {
							tileMatrix.scaleDenominator = Double.parseDouble(parser.nextText());
						} catch(Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("TopLeftCorner")) {
						try {
							// The corner text is split on single spaces. A missing second value
							// throws ArrayIndexOutOfBoundsException, and a doubled space yields an
							// empty token that fails parseDouble; both clear the identifier.
							String tlc = parser.nextText().trim();
						    String[] tlcs = tlc.split(" ");
						    
						    double x = Double.parseDouble(tlcs[0]);
						    double y = Double.parseDouble(tlcs[1]);
						    
						    // In degrees, the larger absolute value (the longitude) is used as the first
						    // coordinate; projected corners keep their order.
						    if (Math.abs(x) < Math.abs(y) && Math.abs(y) <= 180) {
						    	double t = x;
						    	x = y;
						    	y = t;
						    }
						    
						    // Example: "90 -180" gives x=90 and y=-180; since |90| < |-180| and
						    // 180 <= 180, the values swap to x=-180 and y=90. "-20037508.34
						    // 20037508.34" has equal magnitudes, and any |y| above 180 also blocks
						    // the swap, so it is kept as written.
						    tileMatrix.topLeftCorner = new GeoPoint(x, y);
						} catch(Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("TileWidth")) {
						try {
							tileMatrix.tileWidth = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("TileHeight")) {
						try {
							tileMatrix.tileHeight = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("MatrixWidth")) {
						try {
							tileMatrix.matrixWidth = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("MatrixHeight")) {
						try {
							tileMatrix.matrixHeight = Integer.parseInt(parser.nextText());
						} catch(Exception e) {
							tileMatrix.identifier = null;
						}
					}
				} else if (eventType == XmlPullParser.END_TAG){
		    		// The matrix is returned only at an exact TileMatrix end tag with a non-null
		    		// identifier.
		    		if ("TileMatrix".equals(elementName) && tileMatrix.identifier != null) {
		    			return tileMatrix;
		    		}
	    		}
				
				eventType = parser.next();
			} while(eventType != XmlPullParser.END_DOCUMENT);
			
			return null;
		}

	}
}
