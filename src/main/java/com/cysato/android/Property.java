package com.cysato.android;

import android.text.format.Time;

/**
 * Class that encapsulates a name-value pair.
 */
class Property {
	// the id for this property.
	public Long id;
	
	// the name of the property
	public String name;
	
	// the value for this property
	public String value;
	
	// the time the object was created
	public Time created;
	
	// the last time the object was updated
	public Time updated;
	
	public Property() {
	}
}
