package com.garmedor;

import com.garmedor.internal.registration.LicenseSoftRecall;
import com.garmedor.internal.registration.RegistrationCoordinator;
import com.garmedor.internal.registration.V3StatusChecks;
import com.garmedor.ui.V3StripService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class to handle registration attempts, see {@link #tryRegister(AddonInfo)}.
 */
public enum AddonInfoRegisterer
{
	INSTANCE;

	public static AddonInfoRegisterer instance()
	{
		return INSTANCE;
	}


	public void tryRegister(AddonInfo ai)
	{
		RegistrationCoordinator.tryRegister(ai);
	}


	public void processRegistrationQueueOnStartup()
	{
		/* Runs every startup task in declaration order. */
		for (Runnable task : startupTasks().values())
		{
			task.run();
		}
	}


	/** The startup tasks in run order, keyed by name. */
	static Map<String, Runnable> startupTasks()
	{
		// LinkedHashMap keeps insertion order, which is the run order. The queue is processed
		// before the recall recheck, the v3 status checks and the strip.
		Map<String, Runnable> tasks = new LinkedHashMap<>();
		tasks.put("registration-queue", (Runnable) RegistrationCoordinator::processQueueAsync);
		tasks.put("license-soft-recall", (Runnable) LicenseSoftRecall::scheduleRecheckOnStartup);
		tasks.put("v3-status-checks", (Runnable) V3StatusChecks::scheduleOnStartup);
		// A lambda is used so that V3StripService.get() runs when the task runs, not when the map
		// is built.
		tasks.put("v3-gate-strip", (Runnable) () -> V3StripService.get().scheduleOnStartup());
		return tasks;
	}
}
