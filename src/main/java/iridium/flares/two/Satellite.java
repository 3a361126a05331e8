/*
 * Mutable record of a satellite's descriptive data: name, brightness values, orbit, launch details
 * and catalog identifiers. Getters and setters store and return values exactly as given, with no
 * validation or conversion. toString yields only the name, so lists show satellites by name.
 */
package iridium.flares.two;

import java.util.Date;

public class Satellite {
	String name;
	double intrinsicBrightness;
	double maximumBrightness;
	String orbit;
	/**
	 * The Date reference is stored and returned as is, so changing that Date object elsewhere
	 * changes it here too.
	 */
	Date launchDate;
	String launchSite;
	String launchVehicle;
	int spaceComCatalogNb;
	String internationalDesignationCode;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getIntrinsicBrightness() {
		return intrinsicBrightness;
	}
	public void setIntrinsicBrightness(double intrinsicBrightness) {
		this.intrinsicBrightness = intrinsicBrightness;
	}
	public double getMaximumBrightness() {
		return maximumBrightness;
	}
	public void setMaximumBrightness(double maximumBrightness) {
		this.maximumBrightness = maximumBrightness;
	}
	public String getOrbit() {
		return orbit;
	}
	public void setOrbit(String orbit) {
		this.orbit = orbit;
	}
	public Date getLaunchDate() {
		return launchDate;
	}
	public void setLaunchDate(Date launchDate) {
		this.launchDate = launchDate;
	}
	public String getLaunchSite() {
		return launchSite;
	}
	public void setLaunchSite(String launchSite) {
		this.launchSite = launchSite;
	}
	public String getLaunchVehicle() {
		return launchVehicle;
	}
	public void setLaunchVehicle(String launchVehicle) {
		this.launchVehicle = launchVehicle;
	}
	public int getSpaceComCatalogNb() {
		return spaceComCatalogNb;
	}
	public void setSpaceComCatalogNb(int spaceComCatalogNb) {
		this.spaceComCatalogNb = spaceComCatalogNb;
	}
	public String getInternationalDesignationCode() {
		return internationalDesignationCode;
	}
	public void setInternationalDesignationCode(String internationalDesignationCode) {
		this.internationalDesignationCode = internationalDesignationCode;
	}
	
	/**
	 * Returns null when no name has been set.
	 */
	@Override
	public String toString() {
		return name;
	}
	
}
