/*
 * Holds a SIP account's username, password, agent, switch address and port, TLS flag and a map of
 * extra headers. The full constructor fills every scalar field through the setters but adds no
 * headers, so those are added afterwards with addXheader. When xHeaderMandatory is set,
 * SipCallManager refuses to place a call until at least one header has been added.
 */
package com.brivovik.sipmno.model;

import java.util.HashMap;
import java.util.Map;

public class SipAuthInfo {
	public SipAuthInfo(){
		
	}
	
	public SipAuthInfo(String agent, String username, String password, String switchDomain, String switchIp, int switchPort, boolean tls, boolean xHeaderMandatory){
		setAgent(agent);
		setUsername(username);
		setPassword(password);
		setSwitchDomain(switchDomain);
		setSwitchIp(switchIp);
		setSwitchPort(switchPort);
		setTls(tls);
		setxHeaderMandatory(xHeaderMandatory);
	}
	
	private String agent;
	private String username;
	private String password;
	private String switchDomain;
	private String switchIp;
	private int switchPort;
	private boolean tls;
	private boolean xHeaderMandatory;
	
	/**
	 * Starts empty rather than null and is never reassigned, so getxHeaders never returns null.
	 */
	private Map<String, String> xHeaders = new HashMap<String, String>();
	
	/**
	 * A repeated name replaces the earlier value, because the map keeps one entry per key.
	 */
	public void addXheader(String name, String value){
		xHeaders.put(name, value);
	}
	
	public String getAgent() {
		return agent;
	}

	public String getPassword() {
		return password;
	}

	public String getSwitchDomain() {
		return switchDomain;
	}

	public String getSwitchIp() {
		return switchIp;
	}

	public int getSwitchPort() {
		return switchPort;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Returns the live map, so changes the caller makes alter this object's headers.
	 */
	public Map<String, String> getxHeaders() {
		return xHeaders;
	}

	public boolean isTls() {
		return tls;
	}

	public boolean isxHeaderMandatory() {
		return xHeaderMandatory;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSwitchDomain(String serverDomain) {
		this.switchDomain = serverDomain;
	}

	public void setSwitchIp(String serverIp) {
		this.switchIp = serverIp;
	}

	public void setSwitchPort(int serverPort) {
		this.switchPort = serverPort;
	}

	public void setTls(boolean tls) {
		this.tls = tls;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setxHeaderMandatory(boolean xHeaderMandatory) {
		this.xHeaderMandatory = xHeaderMandatory;
	}
}
