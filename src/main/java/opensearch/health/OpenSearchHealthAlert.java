/*
 * Defines the two cluster health alerts that the health monitor can raise. Each one carries the ID
 * used to find and delete it, a severity, and a message template that is passed to the alert
 * system unresolved.
 */
package opensearch.health;

public enum OpenSearchHealthAlert
{
	/**
	 * The monitor shows at most one of these alerts at a time, because adding an alert first
	 * deletes every constant listed here.
	 */
	CONNECTION_DOWN("OpenSearchHealthConnectionDown", 1, "<$lcMessage('!csOpenSearchHealthConnectionDown')$>"),
	HEALTH_RED("OpenSearchHealthRed", 2, "<$lcMessage('!csOpenSearchHealthRed')$>");

	private final String alertID;
	private final int alertSeverity;
	private final String alertMessage;

	private OpenSearchHealthAlert(String alertID, int alertSeverity, String alertMessage)
	{
		this.alertID = alertID;
		this.alertSeverity = alertSeverity;
		this.alertMessage = alertMessage;
	}

	public String getAlertID()
	{
		return this.alertID;
	}

	public int getAlertSeverity()
	{
		return this.alertSeverity;
	}

	public String getAlertMessage()
	{
		return this.alertMessage;
	}

	/**
	 * @return version info for this file
	 */
	public static Object idcVersionInfo(Object m)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
	}
}
