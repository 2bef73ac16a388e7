package com.cytevel.p2p;

/**
 * An online peer as the service lists it, handed to the native P2P library. Addresses are IPv4
 * in host order (127.0.0.1 is 2130706433).
 */
public class P2PPeerInfo {

	public String _userId;

	public short _publicPort;

	public short _privatePort;

	public int _publicAddress;

	public int[] _privateAddresses;
}
