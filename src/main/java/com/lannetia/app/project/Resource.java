/*
 * A resource record holding an integer id, a name, an optional abbreviation, a utilization factor
 * and a calendar id, with field-by-field equality and XML reading and writing. toElement leaves
 * out a utilization of 1.0 and an empty abbreviation, and fromElement fills in defaults for absent
 * attributes, so the default utilization survives a round trip. Static helpers convert between
 * arrays of resource ids and space-separated id strings.
 */
package com.lannetia.app.project;

import com.lorrerel.ObjectUtils;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;
import com.lannetia.app.FLRes;

import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Resource implements XMLElementOutput, XMLElementInput {
	private int rid;
	private String name;
	private String abbreviation;
	private double utilization;
	private int calendarID;
	
	private final static String RESOURCE_TAG = "resource";
	private final static String NAME_ATTR = "name";
	private final static String ABBREVIATION_ATTR = "abbr";
	private final static String RID_ATTR = "rid";
	private final static String CID_ATTR = "cid";
	private final static String UTILIZATION_ATTR = "utilization";
	
	public Resource(Resource r){
		rid = r.rid;
		name = r.name;
		abbreviation = r.abbreviation;
		utilization = r.utilization;
		calendarID = r.calendarID;
	}
	
	/**
	 * Copies every field from r except the id, which comes from the argument instead.
	 */
	public Resource(int rid, Resource r){
		this.rid = rid;
		this.name = r.name;
		this.abbreviation = r.abbreviation;
		this.utilization = r.utilization;
		this.calendarID =r.calendarID;
	}

	/**
	 * The shorter constructors set utilization to 1 and, unless given, the calendar id to 1;
	 * abbreviation stays null.
	 */
	public Resource(int rid){
		this.rid = rid;
		this.name = "Unnamed resource";
		this.utilization = 1;
		this.calendarID = 1;
	}
	
	public Resource(int rid, String name){
		this.rid = rid;
		this.name = name;
		this.utilization = 1;
		this.calendarID = 1;
	}

	public Resource(int rid, int calendarID){
		this.rid = rid;
		this.name = "Unnamed resource";
		this.utilization = 1;
		this.calendarID = calendarID;
	}

	public Resource(int rid, String name, int calendarID){
		this.rid = rid;
		this.name = name;
		this.utilization = 1;
		this.calendarID = calendarID;
	}

	public Resource(int rid, String name, String abbreviation, int calendarID){
		this.rid = rid;
		this.name = name;
		this.abbreviation = abbreviation;
		this.utilization = 1;
		this.calendarID = calendarID;
	}

	public Resource(int rid, String name, String abbreviation, double utilization, int calendarID){
		this.rid = rid;
		this.name = name;
		this.abbreviation = abbreviation;
		this.utilization = utilization;
		this.calendarID = calendarID;
	}

	public boolean equals(Object o){
		if (!(o instanceof Resource)){
			return false;
		} else {
			Resource other = (Resource)o;
			// Utilization is compared with != on doubles, so two resources must carry exactly the
			// same value to be equal.
			if ((rid != other.rid) ||
				(!ObjectUtils.same(name, other.name)) ||
				(!ObjectUtils.same(abbreviation, other.abbreviation)) ||
				(utilization != other.utilization) ||
				(calendarID != other.calendarID)){
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Combines the same five fields that equals compares.
	 */
	public int hashCode(){
		return Objects.hash(rid, name, abbreviation, utilization, calendarID);
	}
	
	public int getResourceID(){
		return this.rid;
	}

	public void setResourceID(int rid){
		this.rid = rid;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}

	public void setAbbreviation(String abbreviation){
		this.abbreviation = abbreviation;
	}

	public String getAbbreviation(){
		return this.abbreviation;
	}

	/**
	 * Falls back from abbreviation to name to a localized standard label, treating null and empty
	 * alike; e.g. abbreviation "" and name "Crane" returns "Crane".
	 */
	public String getShortName(){
		if ((abbreviation != null) && (abbreviation.length() > 0)){
			return abbreviation;
		} else if ((name != null) && (name.length() > 0)){
			return name;
		} else {
			return FLRes.r.get("fl.standard");
		}
	}

	public double getUtilization(){
		return utilization;
	}

	public void setUtilization(double utilization){
		this.utilization = utilization;
	}

	/**
	 * Units and utilization are two names for one field; both getter and setter pairs read and
	 * write it.
	 */
	public double getUnits(){
		return utilization;
	}

	public void setUnits(double units){
		this.utilization = units;
	}

	public void setCalendarID(int cid){
		this.calendarID = cid;
	}

	public int getCalendarID(){
		return this.calendarID;
	}

	//override toString to produce intelligible data
	public String toString(){
		return "Resource(" + rid + "," + name + "," + abbreviation + "," + utilization + "," + calendarID + ")";
	}

	//******************************
	// members required for XML I/O
	//******************************
	public Element toElement(Document doc, boolean parmsOnly){
		Element e = XML.newElement(doc, RESOURCE_TAG);
		XML.setAttribute(e, RID_ATTR, rid);
		XML.setAttribute(e, NAME_ATTR, name);
		XML.setAttribute(e, CID_ATTR, calendarID);
		// With fromElement defaulting a missing attribute to 1, a utilization of 0.5 writes
		// utilization="0.5", while 1.0 writes nothing and still reads back as 1.0.
		if (utilization != 1.0){
			XML.setAttribute(e, UTILIZATION_ATTR, utilization);
		}
		if ((abbreviation != null) && (abbreviation.length() > 0)){
			XML.setAttribute(e, ABBREVIATION_ATTR, abbreviation);
		}
		return e;
	}

	public static Object fromElement(Element e){
		// Defaults apply when an attribute is absent or empty: id 0, calendar 1, utilization 1;
		// non-numeric text makes parseInt or parseDouble throw NumberFormatException.
		int irid = 0;
		int iCalendarID = 1;
		double utilization = 1;
		String srid = XML.getAttribute(e, RID_ATTR);
		if ((srid != null) && (srid.length()>0)){
			irid = Integer.parseInt(srid);
		}
		String sCalendarID = XML.getAttribute(e, CID_ATTR);
		if ((sCalendarID != null) && (sCalendarID.length()>0)){
			iCalendarID = Integer.parseInt(sCalendarID);
		}
		String sUtilization = XML.getAttribute(e, UTILIZATION_ATTR);
		if ((sUtilization != null) && (sUtilization.length()>0)){
			utilization = Double.parseDouble(sUtilization);
		}
		String name = XML.getAttribute(e, NAME_ATTR);
		String abbreviation = XML.getAttribute(e, ABBREVIATION_ATTR);
		Resource resource = new Resource(irid, name, abbreviation, utilization, iCalendarID);
		return resource;
	}

	//convert an array of resource IDs to string representation
	public static String ridsToString(int[] rids){
		StringBuffer sb = new StringBuffer();
		if ((rids != null) && (rids.length > 0)){
			// Sorts the caller's array in place, and zero ids are dropped from the output; e.g.
			// {3, 0, 1} becomes "1 3" and the array is left as {0, 1, 3}.
			Arrays.sort(rids);
			for (int rid: rids){
				if (rid != 0){
					if (sb.length() > 0){
						sb.append(' ');
					}
					sb.append(rid); // builds an ascending, space-separated list of resource IDs
				}
			}
		}
		return sb.toString();
	}
	
	//convert a string representation of resources to an array of resources
	public static int[] stringToRids(String rids){
		int[] ridArray = null;
		if (rids != null){
			//convert rids to string array
			if (rids.isEmpty()){
				return new int[0];
			}
			String[] stringArray = rids.split(" ");
			// A string of only spaces splits to zero tokens, so e.g. "  " returns null; two
			// adjacent spaces inside the string give an empty token and parseInt throws.
			if (stringArray.length > 0){
				//create int array
				ridArray = new int[stringArray.length];
				//load ints
				for (int i=0; i < stringArray.length; i++){
					ridArray[i] = Integer.parseInt(stringArray[i]);
				}
			}
		}
		return ridArray;
	}
	
	//convert a string representation of resources to an array of resourceStrings
		public static String[] stringToRidStrings(String rids){
			String[] stringArray = null;
			if (rids != null){
				//convert rids to string array
				stringArray = rids.split(" ");
				// Unlike stringToRids, "" here splits to one empty token and returns {""}; only
				// strings made solely of spaces reach the null result.
				if (stringArray.length == 0){
					stringArray = null;
				}
			}
			return stringArray;
		}
		
	//convert a Vector of resourceIDs to an integer array of resources
	public static int[] arrayToRids(Vector<Number> resourceIDs){
		// A null vector throws; each Number is truncated by intValue, e.g. 2.7 becomes 2.
		int numResources = resourceIDs.size();
		int[] ridArray = new int[numResources];
		for (int i=0; i < numResources; i++){
			ridArray[i] = resourceIDs.elementAt(i).intValue();
		}
		return ridArray;
	}
}
