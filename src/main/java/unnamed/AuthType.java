/*
 * Authorization schemes; setBasicAuth uses EXTAUTH to choose the header prefix.
 */
package unnamed;

public enum AuthType {

	Basic,
	RPC_Token,
	EXTAUTH
	
}
