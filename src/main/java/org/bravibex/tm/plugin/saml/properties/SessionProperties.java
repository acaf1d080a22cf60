package org.bravibex.tm.plugin.saml.properties;

/**
 * Both limits are in seconds. 864000 = 10 × 24 × 3600, which is 10 days. PropertiesValidator does
 * not check these values.
 */
public class SessionProperties {

	
	/** Maximum time between authentication assertion and consumption, in seconds. 
	 * Default value is 10 days.
	*/
	private int maxAssertionTime=864000;
		
	/** 
	 * 	Maximum time between user authentication at origin and consumption, in seconds.
	 * 	Default value is 10 days.
	 */
	private int maxAuthTime=864000;

	
	
	public int getMaxAssertionTime() {
		return maxAssertionTime;
	}

	public void setMaxAssertionTime(int maxAssertionTime) {
		this.maxAssertionTime = maxAssertionTime;
	}

	public int getMaxAuthTime() {
		return maxAuthTime;
	} 

	public void setMaxAuthTime(int maxAuthTime) {
		this.maxAuthTime = maxAuthTime;
	}


}
