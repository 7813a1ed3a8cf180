/*
 * Tracks indexing tasks running on an OpenSearch node through its "/_tasks" API. getTaskInfo sends
 * a GET for the task's id and copies completion, counts, cancel state and error into an
 * OpenSearchTaskInfo. waitForTaskCompletion repeats that refresh with a growing sleep until the
 * task is finished or the server stops. Between polls it calls checkForAbort, which cancels the
 * remote task, resets the indexer state and throws to end the wait. The manager keeps no state of
 * its own, so all progress lives in the task object that callers pass in and refresh again and
 * again.
 */
package opensearch.indexer.tasks;

import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.indexer.IndexerState;
import intradoc.indexer.IndexerWorkObject;

import java.util.Date;

import javax.json.JsonObject;

import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;

/**
 * Manages OpenSearch tasks.
 */
public class OpenSearchTaskManager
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
	  return "releaseInfo=dev,releaseRevision=$Rev: 174868 $";
	}
	
	/**
	 * Prepare Task
	 * @param name 
	 * @param id - ID of the Task on OpenSearch node to which it got submitted.
	 * @return the new task info
	 */
	public OpenSearchTaskInfo prepareTask(String name, String id)
	{
		// Makes no remote call; the returned object holds only name and id until it is refreshed.
		return new OpenSearchTaskInfo(name, id);
	}
	
	public OpenSearchTaskInfo waitForTaskCompletion(
			OpenSearchTaskInfo task, IndexerWorkObject data) throws ServiceException
	{
		int waitCount = 0;
		// Refreshes once before looping, so a task that has already finished returns without any
		// sleep.
		getTaskInfo(task);
		// Also stops when the server is shutting down, so the returned task may still be
		// unfinished.
		while(!task.isFinished() && !SystemUtils.m_isServerStopped)
		{
			if(data != null)
			{
			  // An abort that cancels the task throws here, which is the only way out of the loop
			  // before completion.
			  checkForAbort(task, data);
			}
			try
			{
				waitCount++;
				// The sleep grows by 5 seconds per poll and is capped at 30: poll 1 sleeps 5000
				// ms, poll 3 sleeps 15000 ms, and poll 6 and every later poll sleep 30000 ms.
				long sleepTime = 5000 * waitCount < 30000 ? 5000 * waitCount:30000;
				SystemUtils.sleep(sleepTime);

				if (SystemUtils.m_verbose)
				{
					Report.trace("opensearchtask", "TaskCompletion wait count<" + waitCount + "> for : " + task.toString(), null);
				}
			} catch (Throwable ignore)
			{
				// A failure while sleeping is only traced, and the loop still goes on to refresh
				// the task.
				Report.trace("opensearchtask", " Error while waiting for task completion. "
						+ "We wait for the task " + task.getName() + " to complete. "
								+ "Error -> " + ignore.getMessage(), null);
			}
			// A ServiceException from the refresh is not caught here and ends the wait.
			getTaskInfo(task);
		}
		return task;
    }
	
	/**
	 * Cancels a task on OpenSearch node.
	 * @param taskId
	 * @throws ServiceException
	 */
	public void cancelTask(String taskId) throws ServiceException
	{
		Report.trace("opensearchtask", "Cancelling Task : " + taskId, null);
		try
		{
			// Sends a cancel for this id and closes the response without reading its body.
			OpenSearchRequest request = new OpenSearchRequest("POST", "/_tasks/" + taskId + "/_cancel");
			OpenSearchConnectionClient.performRequest(request).closeResponse();
			
		} catch (ServiceException e)
		{
			// Wraps the failure with the task id so the message shows which task could not be
			// cancelled.
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotCancelTask", 
					e.getLocalizedMessage(), taskId));
		}
	}
	
	/**
	 * Creates a task info and fills it from the OpenSearch node.
	 * @param name
	 * @param id
	 * @return the filled task info
	 */
	public OpenSearchTaskInfo getTaskInfo(String name, String id) throws ServiceException
	{
		Report.trace("opensearchtask", "Getting Task Info : " + id, null);
		OpenSearchTaskInfo task = prepareTask(name, id);
		getTaskInfo(task);
		return task;
	}
	
	/**
	 * Refreshes the given task info from the OpenSearch node.
	 * @param task
	 */
	public void getTaskInfo(OpenSearchTaskInfo task) throws ServiceException
	{
		Report.trace("opensearchtask", "Getting Task Info : " + task.toString(), null);
		try
		{
			OpenSearchRequest request = new OpenSearchRequest(
					"GET", "/_tasks/" + task.getId());
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(
					request);
			// A 404 means the node no longer knows the task, which is taken as finished; the
			// response is closed before returning.
			if(response.getStatus() == 404 )
			{
				task.setFinished(true);
				Report.trace("opensearchtask", 
						"Task does not exist. It might have got completed : " + task.getFullDetails(), null);
				response.closeResponse();
				return;
			}
			
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			JsonObject responseMap = jsonresponse.getJsonObject("response");
			// "completed" is read from its JSON text, and if it cannot be read as a boolean the
			// current flag is kept.
			task.setFinished(
					StringUtils.convertToBool(jsonresponse.get("completed").toString(), task.isFinished()));
			// If "task" or its "description" is missing, the resulting exception is caught below
			// and the task is marked finished.
			JsonObject taskMap = jsonresponse.getJsonObject("task");
			
			task.setDescription(
					taskMap.getJsonString("description").getString());
			task.setCancellable(
					StringUtils.convertToBool(taskMap.get("cancellable").toString(), task.isCancellable()));
			// Without a "response" object, the counts and the cancel and timeout flags keep their
			// earlier values.
			if (responseMap != null) 
			{
				if(responseMap.get("canceled") != null)
				{
					String canceledReason = responseMap.getJsonString("canceled").getString();
					// The reason is compared without regard to case; any other reason leaves
					// isCancelled unchanged.
					if("by user request".equalsIgnoreCase(canceledReason))
					{
						task.setCancelled(true);
					}
				}
				if(responseMap.getJsonNumber("total") != null)
				{
				  task.setTotalDocs(
						responseMap.getJsonNumber("total").intValue());
				}
				  if(responseMap.getJsonNumber("created") != null) {
					  task.setCreatedDocs(
								responseMap.getJsonNumber("created").intValue());
				  }
				  if(responseMap.getJsonNumber("updated") != null) {
					  task.setUpdatedDocs(
								responseMap.getJsonNumber("updated").intValue());
				  }
				  if(responseMap.getJsonNumber("deleted") != null) {
					  task.setDeletedDocs(
								responseMap.getJsonNumber("deleted").intValue());
				  }
					
				  if (responseMap.getJsonNumber("version_conflicts") != null) {
					  task.setVersionConflicts(
								responseMap.getJsonNumber("version_conflicts").intValue());
				  }
					
				  if (responseMap.getJsonNumber("noops") != null) {
					  task.setNoops(
								responseMap.getJsonNumber("noops").intValue());
				  }
				  
				  if (responseMap.get("timed_out") != null) {
					  task.setTimedOut(
								StringUtils.convertToBool(
										responseMap.get("timed_out").toString(), 
										task.isTimedOut()));
				  }
			}
					
			JsonObject errorMap = jsonresponse.getJsonObject("error");
		    // An empty error object is not treated as an error.
		    if (errorMap != null && !errorMap.isEmpty())
			{
				task.setHasError(true);
				task.setErrMsg(errorMap.get("reason").toString());
			} 
			      
			return;
		} catch (ServiceException e)
		{
			// Only request failures propagate, rewrapped with the task id.
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotGetTaskInfo",
					e.getLocalizedMessage(),task.getId()));
		} catch (Exception rex)
		{
			// Any other failure, such as a missing field, marks the task finished so that a
			// waiting loop ends.
			task.setFinished(true);
			Report.trace("opensearchtask", 
					"Task may not exist or might have got completed : " + task.getFullDetails(), null);
			return;
		}
	}
	
	/**
	 * Checks for abort/interrupts. If yes, it cancels OpenSearch task and also rolls back the operation on 
	 * CS side.
	 */
	public synchronized void checkForAbort(OpenSearchTaskInfo task,
			IndexerWorkObject data)
			 throws ServiceException
	{
		if(Report.m_verbose)
		{
			Report.trace("opensearchtask", 
					"Is Abort -> " + data.m_isAbort + "; Is Task Cancellable -> " + task.isCancellable(), null);
		}
		// Does nothing unless the work object is aborted and the task is cancellable.
		if(data.m_isAbort && task.isCancellable())
		{
	      /* Cancel OpenSearch Task */
			try
			{
				Report.trace("opensearchtask", "Cancelling Task : " + task.getDescription(), null);
				OpenSearchRequest request = new OpenSearchRequest(
						"POST", "/_tasks/" + task.getId() + "/_cancel");
				OpenSearchConnectionClient.performRequest(request).closeResponse();
			} catch (ServiceException e)
			{
				// If the cancel fails, the error is only logged and the method returns without
				// cleanup or throwing, so the caller keeps waiting and the next poll tries again.
				Report.error("opensearchtask", "Error while cancelling task " + task.getName(), null);
				return;
			}
			
	      /* Cleanup */
	      IndexerState indexerState = (IndexerState)data.getCachedObject("IndexerState");
	      Exception exception = null;
	      try
	      {
	        // Rebuild flags are cleared only for a rebuild; a failure there is held so the state
	        // transition below still runs.
	        if (indexerState.isRebuild())
	        {
	          data.clearRebuildFlags();
	        }

	      }
	      catch(DataException e)
	      {
	        exception = e;
	      }

	      // The indexer always moves to "Finished" after a successful cancel, even when clearing
	      // the flags failed.
	      indexerState.doStateTransition("Finished");
	      if (exception != null)
	      {
	        throw new ServiceException("!csIndexerCancelCleanupError", exception);
	      }
	      String msg = LocaleUtils.encodeMessage(
	    		  "csIndexerCancelled", null, new Date());
	      // After a successful cancel this always throws, with code -65 and a "csIndexerCancelled"
	      // message carrying the current time, to stop the caller.
	      throw new ServiceException(-65, msg);
		}
	} 
}
