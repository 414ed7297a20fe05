/*
 * Lists the two ticket kinds: airport and parking.
 */
package uy.ixtera.multimedios.model.enums;

public enum TicketTypeEnum {
	AIRPORT,PARKING;
}
