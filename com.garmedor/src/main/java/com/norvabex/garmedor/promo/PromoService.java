/*
 * Keeps the current promo list in memory and picks which promo the alert and welcome surfaces
 * should show. The list is loaded from a disk cache when the service is built and replaced by
 * background HTTP refreshes. To pick a promo, the list is filtered by schedule, surface and two
 * kinds of local suppression. It is then sorted, cut to at most two, and a per-surface rotation
 * index chooses one. promoStateLock guards updates to memoryResult and the rotation indices.
 * cacheLock serializes the cache file, and when both locks are needed cacheLock is taken first.
 * Listeners hear about changes on the UI thread after a refresh, a rotation, a dismissal or a cold
 * start.
 */
package com.norvabex.garmedor.promo;

import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.StringUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/** Fetches promos over HTTP, caches them on disk and applies local suppression. */
public final class PromoService implements IPromoService {

	private static final Logger LOG = LoggerFactory.getLogger(PromoService.class);

	/** Key prefix for legacy per-promo dismiss flags. */
	private static final String PREF_DISMISS_PREFIX = "promo.dismissed."; //$NON-NLS-1$
	/**
	 * Legacy pipe-separated list of "id:revision" pairs. It is read only when the JSON map is
	 * missing or unreadable, and it is removed once the JSON map has been written.
	 */
	private static final String PREF_PROMO_LAST_SEEN = "promo.lastSeen"; //$NON-NLS-1$
	/** Persisted promo id → revision for identity / revision transition handling. */
	private static final String PREF_PROMO_SEEN_VERSIONS_JSON = "promo.seenVersionsJson"; //$NON-NLS-1$

	/** Deterministic rotation order: priority desc, then id asc. */
	private static final Comparator<PromoDefinition> ELIGIBLE_ORDER = Comparator
			.comparingInt(PromoDefinition::getPriority).reversed()
			.thenComparing(PromoDefinition::getId);

	/** Guards {@link #memoryResult} and rotation indices (not held during JSON parse + disk I/O). */
	private final Object promoStateLock = new Object();
	/** Serializes cache file reads/writes. */
	private final Object cacheLock = new Object();

	/**
	 * Copy-on-write lets the UI-thread notification loop iterate while other threads add or remove
	 * listeners, without locking.
	 */
	private final CopyOnWriteArrayList<PromoListener> listeners = new CopyOnWriteArrayList<>();
	private final Path cacheFile;
	private final String remoteUrl;
	private final PromoHttpClient httpClient;
	/**
	 * HTML escaping is disabled, so the seen-versions map and the cache envelope keep characters
	 * such as < > = as written.
	 */
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Volatile so that refreshIfStaleAsync, which reads it without the lock, sees the latest
	 * result. Null means there is no cache or the cache could not be read.
	 */
	private volatile PromoFetchResult memoryResult;

	/**
	 * Each index points into the list from buildEligibleSorted. That list can shrink between
	 * calls, so every read clamps the index first.
	 */
	private int alertRotationIndex;
	private int welcomeRotationIndex;

	/** Last {@code requestId} from promo POST response. */
	private volatile String lastFetchRequestId;
	/**
	 * 172,800,000 ms. A dismissal newer than this still suppresses the promo.
	 */
	private static final long TWO_DAYS_MS = 2L * 24L * 60L * 60L * 1000L;

	/** Cold-start remote refresh on first {@link #refreshIfStaleAsync()}; then TTL-gated. */
	private volatile boolean initialFetchDone;

	/**
	 * Gson needs a reified type token to build a Map<String, String> instead of a raw map.
	 */
	private static final Type SEEN_VERSION_MAP = new TypeToken<Map<String, String>>() {
	}.getType();

	public PromoService(Path cacheFile, String remoteUrl) {
		this.cacheFile = Objects.requireNonNull(cacheFile);
		// A null URL becomes empty. Both refresh methods return early on a blank URL, so this
		// disables remote fetching.
		this.remoteUrl = remoteUrl != null ? remoteUrl : ""; //$NON-NLS-1$
		this.httpClient = new PromoHttpClient();
		// Runs synchronously, so cached promos can be served before the first fetch, as long as
		// their TTL has not expired.
		loadDiskIntoMemory();
	}

	/**
	 * After the deferred alert listener is attached, notify once so UI can show an eligible cached promo.
	 * {@link PromoServices#set(IPromoService)} runs before the workbench window is fully available; listeners are empty
	 * until {@link PromoAlertCoordinator} subscribes - posts must happen after that.
	 */
	void fireColdStartPromoNotificationIfEligible() {
		// The alert promo takes precedence, and at most one notification is sent.
		PromoDefinition alert = getCurrentPromo();
		if (alert != null) {
			notifyPromoFetchedOnUiThread(alert);
			return;
		}
		PromoDefinition welcome = getCurrentPromoForWelcome();
		if (welcome != null) {
			notifyPromoFetchedOnUiThread(welcome);
		}
	}

	@Override
	public PromoDefinition getCurrentPromo() {
		return peekPromo(PromoSurface.ALERT);
	}

	@Override
	public PromoDefinition getCurrentPromoForWelcome() {
		return peekPromo(PromoSurface.WELCOME);
	}

	/**
	 * Returns null when the feature is off or the cache is missing or expired. It never triggers a
	 * refresh itself.
	 */
	private PromoDefinition peekPromo(PromoSurface surface) {
		if (!PromoConfig.isPromoFeatureEnabled()) {
			return null;
		}
		synchronized (promoStateLock) {
			PromoFetchResult r = memoryResult;
			if (r == null || isTtlExpired(r)) {
				return null;
			}
			return peekCurrentPromoLocked(r, surface);
		}
	}

	@Override
	public void advancePromoRotation(PromoSurface surface) {
		PromoDefinition current;
		synchronized (promoStateLock) {
			PromoFetchResult r = memoryResult;
			if (r == null || isTtlExpired(r)) {
				return;
			}
			List<PromoDefinition> eligible = buildEligibleSorted(r, surface);
			// With zero or one eligible promo nothing changes and no notification is sent. With
			// two, the index goes (1+1)%2 = 0, so rotation alternates.
			if (eligible.size() <= 1) {
				return;
			}
			if (surface == PromoSurface.WELCOME) {
				welcomeRotationIndex = (welcomeRotationIndex + 1) % eligible.size();
				current = eligible.get(welcomeRotationIndex);
			} else {
				alertRotationIndex = (alertRotationIndex + 1) % eligible.size();
				current = eligible.get(alertRotationIndex);
			}
		}
		// Listeners are notified outside the lock.
		notifyPromoFetchedOnUiThread(current);
	}

	@Override
	public void recordPromoDisplayed(PromoDefinition promo) {
		if (promo == null) {
			return;
		}
		// The counters are keyed by promo id. These impression counts do not affect eligibility
		// here, which reads only dismissals.
		PromoSuppressionStore.mergeUpdate(promo.getId(), st -> {
			st.impressions++;
			st.lastShownAt = System.currentTimeMillis();
			return st;
		});
		PromoDevLog.displayed(promo.getId(), lastFetchRequestId);
	}

	@Override
	public void recordPromoClicked(PromoDefinition promo) {
		if (promo == null) {
			return;
		}
		PromoDevLog.clicked(promo.getId(), lastFetchRequestId);
	}

	@Override
	public void refreshAsync() {
		if (!PromoConfig.isPromoFeatureEnabled() || remoteUrl.isBlank()) {
			return;
		}
		// A system job runs off the UI thread and stays hidden from the progress UI.
		Job job = new Job("Promo refresh") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					JsonObject body = PromoV2PayloadBuilder.build();
					PromoHttpClient.FetchResult http = httpClient.postActive(remoteUrl, body);
					// The request id is stored even for non-200 responses, so later dev-log events
					// carry it.
					lastFetchRequestId = http.responseRequestId;
					if (http.statusCode != 200) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("[promos] non-200 " + http.statusCode //$NON-NLS-1$
									+ " body=" //$NON-NLS-1$
									+ StringUtil.ensureLimit(http.body, 256));
						}
						// A non-200 status or a blank body leaves both the memory result and the
						// disk cache unchanged.
						return Status.OK_STATUS;
					}
					if (http.body.isBlank()) {
						return Status.OK_STATUS;
					}
					long now = System.currentTimeMillis();
					PromoFetchResult parsed = PromoJsonParser.parse(http.body, now);
					int rawCount = (parsed != null && parsed.getPromos() != null) ? parsed.getPromos().size() : 0;
					if (LOG.isDebugEnabled()) {
						LOG.debug("[promos] count=" + rawCount); //$NON-NLS-1$
					}
					// This is only a diagnostic hint that the payload had promos the parser did
					// not accept.
					if (rawCount == 0 && rawBodyLooksLikeNonEmptyPromoArray(http.body)
							&& PromoConfig.isPromoDevLoggingEnabled()) {
						LOG.info("[promos] schema mismatch (expected schemaVersion=2)"); //$NON-NLS-1$
					}
					// When the parse fails, the previous memory and disk state are kept.
					if (parsed == null) {
						return Status.OK_STATUS;
					}
					for (PromoDefinition px : parsed.getPromos()) {
						PromoDevLog.received(px.getId(), lastFetchRequestId);
					}
					List<PromoDefinition> previousAll;
					synchronized (promoStateLock) {
						PromoFetchResult prior = memoryResult;
						// An expired prior result counts as empty. A refresh after expiry that
						// returns promos therefore differs in size and resets rotation.
						if (prior == null || isTtlExpired(prior) || prior.getPromos() == null
								|| prior.getPromos().isEmpty()) {
							previousAll = Collections.emptyList();
						} else {
							previousAll = new ArrayList<>(prior.getPromos());
						}
					}
					List<PromoDefinition> nextAll = (parsed.getPromos() != null && !parsed.getPromos().isEmpty())
							? new ArrayList<>(parsed.getPromos())
							: Collections.emptyList();
					/* Preference updates go to the UI thread when the workbench is running. */
					applyPromoIdentityTransitionsOnUiThread(parsed.getPromos());
					PromoDefinition notifyPromo = null;
					// Lock order is cacheLock then promoStateLock, the same nesting as
					// loadDiskIntoMemory. Other methods take only promoStateLock, so the locks
					// never nest in reverse.
					synchronized (cacheLock) {
						synchronized (promoStateLock) {
							List<PromoDefinition> nextEligibleAlert = buildEligibleSorted(parsed, PromoSurface.ALERT);
							// The sets are compared by id and revision. A changed set restarts
							// both rotations at 0. An unchanged set keeps the indices but clamps
							// them, so an alert index of 1 with one eligible promo becomes 0.
							if (!samePromoSet(previousAll, nextAll)) {
								alertRotationIndex = 0;
								welcomeRotationIndex = 0;
							} else {
								clampAlertRotationInPlace(nextEligibleAlert.size());
								List<PromoDefinition> nextWelcome = buildEligibleSorted(parsed, PromoSurface.WELCOME);
								clampWelcomeRotationInPlace(nextWelcome.size());
							}
							memoryResult = parsed;
							notifyPromo = peekCurrentPromoLocked(memoryResult, PromoSurface.ALERT);
						}
						// The raw response body is persisted with the fetch time, not the parsed
						// result. The startup load reparses it, and the TTL keeps counting from
						// the original fetch.
						writeDiskLocked(http.body, parsed.getFetchedAtMillis());
					}
					// The value may be null, which tells listeners that no alert promo is
					// eligible.
					notifyPromoFetchedOnUiThread(notifyPromo);
				} catch (IOException | InterruptedException e) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Promo refresh failed: " + e.getMessage()); //$NON-NLS-1$
					}
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.setUser(false);
		job.schedule();
	}

	@Override
	public void refreshIfStaleAsync() {
		if (!PromoConfig.isPromoFeatureEnabled() || remoteUrl.isBlank()) {
			return;
		}
		// The first call fetches even if the disk cache is fresh. Later calls fetch only when the
		// memory result is missing or expired.
		if (!initialFetchDone) {
			initialFetchDone = true;
			refreshAsync();
			return;
		}
		PromoFetchResult r = memoryResult;
		if (r == null || isTtlExpired(r)) {
			refreshAsync();
		}
	}

	@Override
	public boolean isDismissed(PromoDefinition promo) {
		// A null promo is reported as dismissed.
		if (promo == null)
			return true;
		long now = System.currentTimeMillis();
		// Either suppression mechanism alone is enough: the legacy preference flag or the v2
		// counters.
		return legacyDismissed(promo) || isV2LocallySuppressed(promo, now);
	}

	@Override
	public void addListener(PromoListener listener) {
		// Adding an already registered listener is ignored.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(PromoListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public void markDismissed(PromoDefinition promo) {
		if (promo == null)
			return;
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
		// The legacy flag is keyed by dismissKey, while the suppression store below is keyed by
		// id.
		node.putBoolean(prefKeyForDismiss(promo.getDismissKey()), true);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			LOG.warn("Could not persist promo dismiss", e); //$NON-NLS-1$
		}
		PromoSuppressionStore.mergeUpdate(promo.getId(), st -> {
			st.dismissals++;
			st.lastDismissedAt = System.currentTimeMillis();
			return st;
		});
		PromoDevLog.dismissed(promo.getId(), lastFetchRequestId);

		PromoDefinition next;
		synchronized (promoStateLock) {
			PromoFetchResult r = memoryResult;
			if (r == null || isTtlExpired(r)) {
				next = null;
			} else {
				// The dismissed promo now drops out of the eligible list, so the clamped index
				// moves to the next one. For example, with candidates [A,B,C] the list was [A,B]
				// and index 1 showed B. Dismissing B gives [A,C], and index 1 now shows C.
				List<PromoDefinition> eligible = buildEligibleSorted(r, PromoSurface.ALERT);
				clampAlertRotationInPlace(eligible.size());
				next = eligible.isEmpty() ? null : eligible.get(alertRotationIndex);
			}
		}
		notifyPromoFetchedOnUiThread(next);
	}

	private void clampAlertRotationInPlace(int eligibleCount) {
		if (eligibleCount <= 0) {
			alertRotationIndex = 0;
		} else {
			// With 3 eligible promos an index of 5 becomes 2. A count of 0 resets the index to 0
			// in the branch above.
			alertRotationIndex = Math.min(alertRotationIndex, Math.max(eligibleCount - 1, 0));
		}
	}

	private void clampWelcomeRotationInPlace(int eligibleCount) {
		if (eligibleCount <= 0) {
			welcomeRotationIndex = 0;
		} else {
			welcomeRotationIndex = Math.min(welcomeRotationIndex, Math.max(eligibleCount - 1, 0));
		}
	}

	private static boolean samePromoSet(List<PromoDefinition> a, List<PromoDefinition> b) {
		if (a == null)
			a = Collections.emptyList();
		if (b == null)
			b = Collections.emptyList();
		// Order does not matter: [a:1, b:2] equals [b:2, a:1]. A revision change such as a:1 to
		// a:2 makes the sets differ.
		if (a.size() != b.size())
			return false;
		Set<String> sa = a.stream().map(p -> p.getId() + ":" + p.getRevision()).collect(Collectors.toSet());
		Set<String> sb = b.stream().map(p -> p.getId() + ":" + p.getRevision()).collect(Collectors.toSet());
		return sa.equals(sb);
	}

	private static String prefKeyForDismiss(String dismissKey) {
		return PREF_DISMISS_PREFIX + dismissKey;
	}

	private void applyPromoIdentityTransitionsOnUiThread(List<PromoDefinition> promos) {
		if (promos == null || promos.isEmpty()) {
			return;
		}
		Runnable r = () -> applyPromoIdentityTransitions(promos);
		// The transitions run inline when the workbench is not running or the display is gone.
		// Otherwise they are handed to UiExecutor.
		if (!PlatformUI.isWorkbenchRunning()) {
			r.run();
			return;
		}
		Display d = Display.getDefault();
		if (d == null || d.isDisposed()) {
			r.run();
			return;
		}
		UiExecutor.instance().execute(r);
	}

	/**
	 * Single place for {@link #PREF_PROMO_SEEN_VERSIONS_JSON}, legacy dismiss prefs, and suppression reset.
	 * A new or changed revision clears the promo's dismiss flag and local suppression state.
	 */
	private void applyPromoIdentityTransitions(List<PromoDefinition> promos) {
		if (promos == null || promos.isEmpty()) {
			return;
		}
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
		Map<String, String> lastSeen = readSeenMap(node);
		for (PromoDefinition p : promos) {
			String prev = lastSeen.get(p.getId());
			// An unseen id, or a revision different from the stored one, clears the dismiss flag
			// and the suppression state. For example, stored {x:"1"} with incoming x at revision
			// "2" clears x and stores {x:"2"}. Ids no longer served stay in the map.
			if (prev == null || !prev.equals(p.getRevision())) {
				node.remove(prefKeyForDismiss(p.getDismissKey()));
				PromoSuppressionStore.remove(p.getId());
			}
			lastSeen.put(p.getId(), p.getRevision());
		}
		node.put(PREF_PROMO_SEEN_VERSIONS_JSON, gson.toJson(lastSeen));
		// Once the JSON map has been written, the legacy pipe key is deleted, so the migration
		// happens only once.
		if (node.get(PREF_PROMO_LAST_SEEN, null) != null) {
			node.remove(PREF_PROMO_LAST_SEEN);
		}
		try {
			node.flush();
		} catch (BackingStoreException e) {
			LOG.warn("Could not persist promo seen versions / dismiss reset", e); //$NON-NLS-1$
		}
	}

	/** Prefer {@link #PREF_PROMO_SEEN_VERSIONS_JSON}; migrate from legacy {@link #PREF_PROMO_LAST_SEEN}. */
	private Map<String, String> readSeenMap(IEclipsePreferences node) {
		String json = node.get(PREF_PROMO_SEEN_VERSIONS_JSON, null);
		if (json != null && !json.isBlank()) {
			try {
				Map<String, String> m = gson.fromJson(json, SEEN_VERSION_MAP);
				if (m != null) {
					return new HashMap<>(m);
				}
			} catch (JsonParseException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Corrupt promo.seenVersionsJson", e); //$NON-NLS-1$
				}
			}
		}
		String legacy = node.get(PREF_PROMO_LAST_SEEN, null);
		if (legacy != null && !legacy.isBlank()) {
			return seenMapFromLegacyPipe(legacy);
		}
		return new HashMap<>();
	}

	private static Map<String, String> seenMapFromLegacyPipe(String raw) {
		Map<String, String> m = new HashMap<>();
		// "a:1| b:2 |:x|c" gives {a=1, b=2}. ":x" is skipped because its colon is at index 0, and
		// "c" has no colon. The split is at the first colon, so "d:1:2" maps d to "1:2".
		for (String part : raw.split("\\|")) { //$NON-NLS-1$
			String t = part.trim();
			if (t.isEmpty()) {
				continue;
			}
			int c = t.indexOf(':');
			if (c > 0) {
				m.put(t.substring(0, c), t.substring(c + 1));
			}
		}
		return m;
	}

	/**
	 * This clamps the stored index as a side effect, so the caller must hold promoStateLock.
	 */
	private PromoDefinition peekCurrentPromoLocked(PromoFetchResult r, PromoSurface surface) {
		if (r == null || isTtlExpired(r)) {
			return null;
		}
		List<PromoDefinition> eligible = buildEligibleSorted(r, surface);
		if (eligible.isEmpty()) {
			return null;
		}
		if (surface == PromoSurface.WELCOME) {
			clampWelcomeRotationInPlace(eligible.size());
			return eligible.get(welcomeRotationIndex);
		}
		clampAlertRotationInPlace(eligible.size());
		return eligible.get(alertRotationIndex);
	}

	private static boolean legacyDismissed(PromoDefinition p) {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
		return node.getBoolean(prefKeyForDismiss(p.getDismissKey()), false);
	}

	private static boolean isV2LocallySuppressed(PromoDefinition p, long now) {
		PromoSuppressionStore.PromoLocalState st = PromoSuppressionStore.get(p.getId());
		if (st == null) {
			return false;
		}
		// Three or more dismissals suppress the promo until a new revision clears the store. One
		// dismissal a day ago still suppresses, but one three days ago no longer does.
		if (st.dismissals >= 3) {
			return true;
		}
		if (st.lastDismissedAt != null && now - st.lastDismissedAt < TWO_DAYS_MS) {
			return true;
		}
		return false;
	}

	private static boolean surfaceMatches(PromoDefinition p, PromoSurface query) {
		return p.supportsSurface(query);
	}

	/**
	 * Every call reads the preferences and the suppression store again, so dismissals take effect
	 * at once.
	 */
	private List<PromoDefinition> buildEligibleSorted(PromoFetchResult r, PromoSurface query) {
		List<PromoDefinition> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (PromoDefinition p : r.getPromos()) {
			if (!isWithinSchedule(p)) {
				continue;
			}
			if (!surfaceMatches(p, query)) {
				continue;
			}
			if (legacyDismissed(p) || isV2LocallySuppressed(p, now)) {
				continue;
			}
			out.add(p);
		}
		out.sort(ELIGIBLE_ORDER);
		// Only the top two are kept. For example, A(5), B(5) and C(9) sort to C, A, B, and [C, A]
		// is returned, with the tie broken by ascending id.
		if (out.size() > 2) {
			return new ArrayList<>(out.subList(0, 2));
		}
		return out;
	}

	private void notifyPromoFetchedOnUiThread(PromoDefinition promo) {
		// The notification is dropped silently when there are no listeners, the workbench is not
		// running, or the display is disposed. fireColdStartPromoNotificationIfEligible covers the
		// startup case.
		if (listeners.isEmpty()) {
			return;
		}
		//workbench not ready during early startup - ignore
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		Display display = Display.getDefault();
		if (display == null || display.isDisposed()) {
			return;
		}
		UiExecutor.instance().asyncExec(display, () -> {
			for (PromoListener l : listeners) {
				// A failing listener is caught so the remaining listeners still run.
				try {
					l.onPromoUpdated(promo);
				} catch (RuntimeException e) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("PromoListener failed", e);
					}
				}
			}
		});
	}

	private static boolean isTtlExpired(PromoFetchResult r) {
		long ageMillis = System.currentTimeMillis() - r.getFetchedAtMillis();
		// The age must strictly exceed the TTL. With a TTL of 3600 s, an age of exactly 3,600,000
		// ms is still valid. A negative age, from the clock moving back, never expires.
		if (ageMillis > r.getCacheTtlSeconds() * 1000L) {
			return true;
		}
		return false;
	}

	private static boolean isWithinSchedule(PromoDefinition p) {
		long now = System.currentTimeMillis();
		Long start = p.getStartAtMillis();
		// Start is inclusive, end is exclusive, and a null bound leaves that side open.
		if (start != null && now < start)
			return false;
		Long end = p.getEndAtMillis();
		if (end != null && now >= end)
			return false;
		return true;
	}

	private void loadDiskIntoMemory() {
		PromoFetchResult loaded = null;
		synchronized (cacheLock) {
			// A missing file, a blank rawJson or any read or parse failure leaves memoryResult
			// null, so nothing is shown until a fetch succeeds.
			if (!Files.isRegularFile(cacheFile)) {
				memoryResult = null;
				return;
			}
			try {
				String text = Files.readString(cacheFile, StandardCharsets.UTF_8);
				PersistedEnvelope env = gson.fromJson(text, PersistedEnvelope.class);
				if (env == null || env.rawJson == null || env.rawJson.isBlank()) {
					memoryResult = null;
					return;
				}
				// The saved fetch time is passed in, so a cache older than its TTL loads but
				// counts as expired.
				loaded = PromoJsonParser.parse(env.rawJson.trim(), env.fetchedAtMillis);
				memoryResult = loaded;
				synchronized (promoStateLock) {
					alertRotationIndex = 0;
					welcomeRotationIndex = 0;
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Promo cache loaded: fetchedAt=" + env.fetchedAtMillis); //$NON-NLS-1$
				}
			} catch (IOException | JsonParseException | IllegalStateException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Promo disk cache unreadable", e); //$NON-NLS-1$
				}
				memoryResult = null;
			}
		}
		//apply identity transitions outside the cache lock
		if (loaded != null && !loaded.getPromos().isEmpty()) {
			applyPromoIdentityTransitionsOnUiThread(loaded.getPromos());
		}
	}

	/**
	 * Heuristic: body appears to contain {@code "promos"} with at least one element inside the array
	 * (first element is not {@code ]}). Used only to explain a suspicious empty parse result in dev logs.
	 */
	private static boolean rawBodyLooksLikeNonEmptyPromoArray(String body) {
		if (body == null) {
			return false;
		}
		// `{"promos": [ {` returns true, while `{"promos": [ ]}` or no '[' after the key returns
		// false.
		int p = body.indexOf("\"promos\""); //$NON-NLS-1$
		if (p < 0) {
			return false;
		}
		int open = body.indexOf('[', p);
		if (open < 0) {
			return false;
		}
		int i = open + 1;
		while (i < body.length() && Character.isWhitespace(body.charAt(i))) {
			i++;
		}
		if (i >= body.length()) {
			return false;
		}
		return body.charAt(i) != ']';
	}

	/**
	 * The caller holds cacheLock. A write failure is only logged, so memory can be newer than disk
	 * until the next successful refresh.
	 */
	private void writeDiskLocked(String rawJson, long fetchedAtMillis) {
		try {
			Files.createDirectories(cacheFile.getParent());
			PersistedEnvelope env = new PersistedEnvelope();
			env.fetchedAtMillis = fetchedAtMillis;
			env.rawJson = rawJson;
			Files.writeString(cacheFile, gson.toJson(env), StandardCharsets.UTF_8);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Promo cache saved"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			LOG.warn("Could not write promo cache", e); //$NON-NLS-1$
		}
	}

	/**
	 * This is the on-disk format, holding the fetch timestamp plus the unparsed response body.
	 */
	private static final class PersistedEnvelope {
		long fetchedAtMillis;
		String rawJson;
	}
}
