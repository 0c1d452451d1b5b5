package com.fenvidex.businesscardreader.abbyy.ocrsdk;

/** A processing task of the ABBYY Cloud OCR service, as its task answers describe it. */
public class Task {
	public enum TaskStatus {
		Unknown, Submitted, Queued, InProgress, Completed, ProcessingFailed, Deleted, NotEnoughCredits
	}

	public String Id;
	public TaskStatus Status = TaskStatus.Unknown;
	public String DownloadUrl;

	/** True while the server still works on the task (queued or in progress). */
	public boolean isTaskActive() {
		return Status == TaskStatus.Queued || Status == TaskStatus.InProgress;
	}

	static TaskStatus parseStatus(String status) {
		try {
			return TaskStatus.valueOf(status);
		} catch (Exception e) {
			return TaskStatus.Unknown;
		}
	}
}
