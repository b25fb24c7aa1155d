/*
 * Carries one weather reading's description and temperature text, both starting empty.
 */
package com.ixvavan.miscutils;

public class WeatherStruct {
	public String weather = "";
	public String temperature = "";
}
