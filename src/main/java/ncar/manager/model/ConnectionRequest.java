/*
 * Request body that carries just the id of one connection.
 */
package ncar.manager.model;

public class ConnectionRequest {
	private String connectionId;

	public String getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
}
