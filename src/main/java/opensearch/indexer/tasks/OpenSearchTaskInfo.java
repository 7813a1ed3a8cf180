/*
 * Holds the state of one OpenSearch task as the task manager reads it: its identity, document
 * counts, status flags and any error. Every field is plain mutable state behind getters and
 * setters, with no synchronization, and stays at zero, false or null until a refresh fills it.
 * toString gives a short form for trace lines, and getFullDetails dumps every status field.
 */
package opensearch.indexer.tasks;

import intradoc.common.IdcStringBuilder;

/**
 * POJO class for task information.
 */
public class OpenSearchTaskInfo
{
	
	/**
	 * Returns version details for Code.
	 *
	 * @param obj
	 * @return String
	 */
	public static Object idcVersionInfo(Object obj)
	{
	  // Always returns the same fixed version string and ignores the argument.
	  return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
	}
	
	/**
	 * Task id on the OpenSearch node; the manager places it directly in the "/_tasks/" request
	 * path.
	 */
	private String id;
	private String name;
	private String description;
	/**
	 * The three timing values are kept as text exactly as set; nothing in this class parses them.
	 */
	private String startTimeInMillis;
	private String runningTimeInNanos;
	private String timeTook;
	/**
	 * Only a cancellable task gets a cancel request when an abort is detected.
	 */
	private boolean cancellable;
	/**
	 * The counts start at 0, and a refresh overwrites one only when the response carries that
	 * field, so a value from an earlier refresh can remain.
	 */
	private int updatedDocs;
	private int createdDocs;
	private int deletedDocs;
	private int totalDocs;
	private int batches;
	private int versionConflicts;
	private int noops;
	/**
	 * Starts false; it becomes true when the node reports completion, answers 404 or its reply
	 * cannot be read, and it ends the wait loop.
	 */
	private boolean isFinished = false;
	/**
	 * Set true only when the cancel reason is a user request; any other reason leaves it false.
	 */
	private boolean isCancelled = false;
	private boolean isTimedOut = false;
	private boolean hasError = false;
	/**
	 * errMsg holds the reason text from the node's error object, while m_error holds a Throwable
	 * given by a caller.
	 */
	private String errMsg = null;
	private Throwable m_error = null;
	
	/* Holds failure details */
	public String [] failures;
	
	/**
	 * Object variable to hold audit execution start time.
	 */
	public long m_auditExecutionStartTime = 0;
	
	/**
	 * Like the audit execution start time, it starts at 0 and nothing in this class reads or
	 * writes it.
	 */
	public long m_auditCleanUpStartTime = 0;
	
	/**
	 * Sets only the name and id; every other field keeps its default until a refresh or a setter
	 * fills it.
	 */
	public OpenSearchTaskInfo(String name, String id)
	{
	  this.name = name;
	  this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getStartTimeInMillis()
	{
		return startTimeInMillis;
	}
	
	public void setStartTimeInMillis(String startTimeInMillis)
	{
		this.startTimeInMillis = startTimeInMillis;
	}
	
	public String getRunningTimeInNanos()
	{
		return runningTimeInNanos;
	}
	
	public void setRunningTimeInNanos(String runningTimeInNanos)
	{
		this.runningTimeInNanos = runningTimeInNanos;
	}
	
	public String getTimeTook()
	{
		return timeTook;
	}
	
	public void setTimeTook(String timeTook)
	{
		this.timeTook = timeTook;
	}
	
	public boolean isCancellable()
	{
		return cancellable;
	}
	
	public void setCancellable(boolean cancellable)
	{
		this.cancellable = cancellable;
	}
	
	public int getUpdatedDocs()
	{
		return updatedDocs;
	}
	
	public void setUpdatedDocs(int updatedDocs)
	{
		this.updatedDocs = updatedDocs;
	}

	public int getCreatedDocs()
	{
		return createdDocs;
	}

	public void setCreatedDocs(int createdDocs)
	{
		this.createdDocs = createdDocs;
	}

	public int getDeletedDocs()
	{
		return deletedDocs;
	}

	public void setDeletedDocs(int deletedDocs)
	{
		this.deletedDocs = deletedDocs;
	}

	public int getTotalDocs()
	{
		return totalDocs;
	}

	public void setTotalDocs(int totalDocs)
	{
		this.totalDocs = totalDocs;
	}

	public int getBatches()
	{
		return batches;
	}

	public void setBatches(int batches)
	{
		this.batches = batches;
	}

	public int getVersionConflicts()
	{
		return versionConflicts;
	}

	public void setVersionConflicts(int versionConflicts)
	{
		this.versionConflicts = versionConflicts;
	}

	public int getNoops()
	{
		return noops;
	}

	public void setNoops(int noops)
	{
		this.noops = noops;
	}

	public boolean isFinished()
	{
		return isFinished;
	}

	/**
	 * The wait loop in the manager polls this flag, so setting it true stops further polling.
	 */
	public void setFinished(boolean isFinished)
	{
		this.isFinished = isFinished;
	}

	public boolean isCancelled()
	{
		return isCancelled;
	}

	public void setCancelled(boolean isCancelled)
	{
		this.isCancelled = isCancelled;
	}

	public boolean isTimedOut()
	{
		return isTimedOut;
	}

	public void setTimedOut(boolean isTimedOut)
	{
		this.isTimedOut = isTimedOut;
	}

	public boolean hasError()
	{
		return hasError;
	}

	public void setHasError(boolean hasError)
	{
		this.hasError = hasError;
	}

	public String getErrMsg()
	{
		return errMsg;
	}

	public void setErrMsg(String errMsg)
	{
		this.errMsg = errMsg;
	}

	public Throwable getM_error()
	{
		return m_error;
	}

	public void setM_error(Throwable m_error)
	{
		this.m_error = m_error;
	}

	public String[] getFailures()
	{
		return failures;
	}

	public void setFailures(String[] failures)
	{
		// Stores the array reference as given, so later changes by the caller show through this
		// object.
		this.failures = failures;
	}

	@Override
	public String toString()
	{
		// Includes only name, id and description and ends with "." rather than ";", e.g.
		// "TaskInfo: name ->x;id->y;description->null.".
		IdcStringBuilder buf = new IdcStringBuilder();
		buf.append("TaskInfo: name ->" + this.name + ";");
		buf.append("id->" + this.id + ";");
		buf.append("description->" + this.description + ".");
		return buf.toString();
	}
	
	/**
	 * Returns complete details of this object.
	 * @return details as a single string
	 */
	public String getFullDetails()
	{
		// Writes each field as "key->value;" in a fixed order, with unset strings printed as
		// "null"; failures, m_error and the audit times are left out.
		IdcStringBuilder buf = new IdcStringBuilder();
		buf.append("TaskInfo: name ->" + this.name + ";");
		buf.append("id->" + this.id + ";");
		buf.append("description->" + this.description + ";");
		buf.append("isCancellable->" + this.cancellable + ";");
		buf.append("updatedDocs->" + this.updatedDocs + ";");
		buf.append("createdDocs->" + this.createdDocs + ";");
		buf.append("deletedDocs->" + this.deletedDocs + ";");
		buf.append("totalDocs->" + this.totalDocs + ";");
		buf.append("versionConflicts->" + this.versionConflicts + ";");
		buf.append("noops->" + this.noops + ";");
		buf.append("batches->" + this.batches + ";");
		buf.append("isFinished->" + this.isFinished + ";");
		buf.append("isCancelled->" + this.isCancelled + ";");
		buf.append("isTimedOut->" + this.isTimedOut + ";");
		buf.append("hasError->" + this.hasError + ";");
		buf.append("errMsg->" + this.errMsg + ";");
		buf.append("startTimeInMillis->" + this.startTimeInMillis + ";");
		buf.append("runningTimeInNanos->" + this.runningTimeInNanos + ";");
		buf.append("timeTook->" + this.timeTook + ";");
		return buf.toString();
	}
	
}
