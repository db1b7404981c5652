package com.belrorel.core.task;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that the schedule runs: {@link #run()} does the work of {@link #runTask()} and then logs
 * the report.
 */
public abstract class Task {
	protected Logger log = LoggerFactory.getLogger(Task.class);

	protected boolean interruptRequested = false;

	private String name;

	public Task(String name) {
		this.name = name;
	}

	protected abstract void runTask() throws Exception;

	protected abstract String prepareReport(Locale locale);

	/**
	 * True when no total is known in advance.
	 */
	public boolean isIndeterminate() {
		return false;
	}

	/**
	 * True when the task may run beside other tasks.
	 */
	public boolean isConcurrent() {
		return false;
	}

	public void run() {
		try {
			runTask();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
		log.info("Task {} report:\n{}", name, prepareReport(Locale.getDefault()));
	}
}
