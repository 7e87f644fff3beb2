package com.garmedor;

import com.garmedor.internal.registration.LicenseSoftRecall;
import com.garmedor.license.v3.V3Grace;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.ui.UIMsg;
import com.norvabex.Distribution;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates addon information.
 */
public class AddonInfo implements IJsonState
{
	private static final Logger LOG = LoggerFactory.getLogger(AddonInfo.class);

	/**
	 * A trial starting at t ends at t + 30 * 86,400,000 = t + 2,592,000,000 ms.
	 */
	public static final int TRIAL_DAYS = 30;

	private Addon addon;

	private String key;
	/**
	 * The stored values are Strings, except TIME, which is a Long; trialClockExpired relies on
	 * that type.
	 */
	private final Map<Param, Object> params = new EnumMap<Param, Object>(Param.class);

	/**
	 * volatile so that a flag set on one thread is seen by resolution on another.
	 */
	private volatile boolean editing;

	/**
	 * Constructor.
	 */
	public AddonInfo()
	{
		this(null);
	}


	/**
	 * Constructor.
	 *
	 */
	public AddonInfo(String a_key)
	{
		if (!StringUtil.isEmpty(a_key))
		{
			params.put(Param.KEY, a_key);
		}
	}


	/**
	 * @throws AddonException
	 *             If addon couldn't be determined.
	 */
	public Addon addon() throws AddonException
	{
		String newKey = paramValueAsString(Param.KEY);
		// Re-verifies only when the KEY param changed or no addon is cached. A failed verify
		// leaves the old cache and throws.
		if (key == null || !key.equals(newKey) || addon == null)
		{
			addon = Addon.recreate(newKey);
			key = newKey;
		}
		return addon;
	}


	/**
	 * The edition that currently governs the workspace (entitlement plus trial fallback).
	 */
	public Addon.Edition edition()
	{
		/* Licensing disabled: everything is the free offering. */
		if (!Distribution.isLicensingEnabled())
		{
			return Addon.Edition.FREE;
		}
		return resolution().edition;
	}


	/**
	 * What authorized the running product.
	 */
	public Source source()
	{
		if (!Distribution.isLicensingEnabled())
		{
			return Source.NONE;
		}
		return resolution().source;
	}


	/**
	 * Marks this instance as being edited; an edited instance is not treated as installed when
	 * checking the key's grace period.
	 */
	public void setEditing(boolean editing)
	{
		this.editing = editing;
	}


	/** The resolved product state. The v3 gate picks {@link #resolveGated} or the classic
	 *  {@link #resolve}. */
	private Resolution resolution()
	{
		Addon.Edition v3  = V3Licensing.edition();
		Addon.Edition key = keyEdition();
		// In gated mode a paid key counts only if it has not been recalled and is in grace. The
		// grace check treats this instance as installed only when it is not being edited.
		if (Distribution.isV3GateActive())
		{
			boolean recalled = isPaid(key) && LicenseSoftRecall.isKeyRecalled();
			boolean keyEligible = isPaid(key) && !recalled;
			boolean inGrace  = V3Grace.inGrace(!editing && AddonInfoUtil.isInstalled(this),
					V3Licensing.holdsPaidCredential(), keyEligible,
					paramValueAsString(Param.KEY));
			return resolveEdition(v3, key, recalled,
					key == Addon.Edition.TRIAL && trialClockExpired(), Gate.gated(inGrace));
		}
		/* Classic mode: a recalled paid key only counts as recalled when a v3 edition exists. */
		boolean recalled = v3 != null && paidRank(key) > 0 && LicenseSoftRecall.isKeyRecalled();
		return resolveEdition(v3, key, recalled,
				key == Addon.Edition.TRIAL && trialClockExpired());
	}


	/** Classic-mode (gate {@code OFF}) resolution. */
	static Resolution resolveEdition(Addon.Edition v3, Addon.Edition key, boolean keyRecalled,
			boolean trialExpired)
	{
		return resolveEdition(v3, key, keyRecalled, trialExpired, Gate.OFF);
	}


	/** The resolution engine with the gate as data. Gated mode defers to {@link #resolveGated};
	 *  classic mode takes the higher paid of the v3 edition and the key in effect, then the
	 *  trial. */
	static Resolution resolveEdition(Addon.Edition v3, Addon.Edition key, boolean keyRecalled,
			boolean trialExpired, Gate gate)
	{
		if (gate.active)
		{
			return resolveGated(v3, key, keyRecalled, trialExpired, gate.inGrace);
		}
		// The trial-expired flag applies only when the key in effect is TRIAL.
		Addon.Edition keyInEffect = keyInEffect(v3, key, keyRecalled);
		return new Resolution(resolve(v3, keyInEffect,
				keyInEffect == Addon.Edition.TRIAL && trialExpired),
				source(v3, keyInEffect, keyInEffect == Addon.Edition.TRIAL && trialExpired),
				afterTrial(v3, keyInEffect, keyInEffect == Addon.Edition.TRIAL && trialExpired));
	}


	/** Gated resolution: a paid v3 edition wins, then a running trial, then a paid key in grace;
	 *  otherwise FREE, a paused paid key, or the trial. */
	private static Resolution resolveGated(Addon.Edition v3, Addon.Edition key, boolean keyRecalled,
			boolean trialExpired, boolean inGrace)
	{
		// Order matters: paid v3, then a running trial, then a paid key in grace, then free v3. A
		// paid key outside grace yields TRIAL with the key reported as paused in v2KeyState.
		if (isPaid(v3))
		{
			return new Resolution(v3, Source.V3_LICENCE, null);
		}
		if (key == Addon.Edition.TRIAL && !trialExpired)
		{
			return new Resolution(Addon.Edition.TRIAL, Source.TRIAL,
					v3 == Addon.Edition.FREE ? Addon.Edition.FREE : null);
		}
		boolean paidKey = isPaid(key);
		if (paidKey && !keyRecalled && inGrace)
		{
			return new Resolution(key, Source.CLASSIC_KEY, null, null, true);
		}
		if (v3 == Addon.Edition.FREE)
		{
			return new Resolution(Addon.Edition.FREE, Source.V3_LICENCE, null);
		}
		if (paidKey)
		{
			return new Resolution(Addon.Edition.TRIAL, Source.V2_KEY, null, key, false);
		}
		return new Resolution(Addon.Edition.TRIAL, Source.TRIAL, null);
	}


	/** Classic edition for the given source. */
	static Addon.Edition resolve(Addon.Edition v3, Addon.Edition key, boolean trialExpired)
	{
		switch (source(v3, key, trialExpired))
		{
			case V3_LICENCE:
				return v3;
			case CLASSIC_KEY:
				return key;
			default:
				return Addon.Edition.TRIAL;
		}
	}


	/** Classic source: the higher paid edition, else the running trial, else FREE v3, else the
	 *  trial. */
	static Source source(Addon.Edition v3, Addon.Edition key, boolean trialExpired)
	{
		Addon.Edition paid = higherPaid(v3, key);
		if (paid != null)
		{
			// When the paid ranks tie, higherPaid returns v3, so v3 wins the tie.
			return paid == v3 ? Source.V3_LICENCE : Source.CLASSIC_KEY;
		}
		if (key == Addon.Edition.TRIAL && !trialExpired)
		{
			return Source.TRIAL;
		}
		if (v3 == Addon.Edition.FREE)
		{
			return Source.V3_LICENCE;
		}
		return Source.TRIAL;
	}


	/**
	 * The edition that follows the trial; null when none or licensing is off.
	 */
	public Addon.Edition afterTrial()
	{
		if (!Distribution.isLicensingEnabled())
		{
			return null;
		}
		return resolution().afterTrial;
	}


	/** FREE when on a trial with a FREE v3 edition, else null. */
	static Addon.Edition afterTrial(Addon.Edition v3, Addon.Edition key, boolean trialExpired)
	{
		return source(v3, key, trialExpired) == Source.TRIAL && v3 == Addon.Edition.FREE
				? Addon.Edition.FREE : null;
	}


	/** The key edition in effect: null for a recalled paid key when a v3 edition exists, else the
	 *  key. */
	static Addon.Edition keyInEffect(Addon.Edition v3, Addon.Edition key, boolean keyRecalled)
	{
		if (keyRecalled && v3 != null && paidRank(key) > 0)
		{
			return null;
		}
		return key;
	}

	/** Resolved product state. {@code edition} is the governing level, {@code source} what
	 *  authorized it, {@code afterTrial} the edition that follows the trial. {@code v2KeyState}
	 *  and {@code inGrace} describe the classic key and are set only in gated mode. */
	public static final class Resolution
	{
		public final Addon.Edition edition;
		public final Source        source;
		public final Addon.Edition afterTrial;
		/** The paid edition of a paused classic key; null otherwise. */
		public final Addon.Edition v2KeyState;
		/** True when a paid classic key is in effect during its grace period. */
		public final boolean       inGrace;


		Resolution(Addon.Edition edition, Source source, Addon.Edition afterTrial)
		{
			this(edition, source, afterTrial, null, false);
		}


		Resolution(Addon.Edition edition, Source source, Addon.Edition afterTrial,
				Addon.Edition v2KeyState, boolean inGrace)
		{
			this.edition = edition;
			this.source = source;
			this.afterTrial = afterTrial;
			this.v2KeyState = v2KeyState;
			this.inGrace = inGrace;
		}
	}

	/**
	 * What authorized the running product. {@code NONE} only when licensing is disabled.
	 */
	public enum Source
	{
		/** A v3 licence. */
		V3_LICENCE,
		/** A classic license key. */
		CLASSIC_KEY,
		/** The trial. */
		TRIAL,
		/** A paused paid classic key. */
		V2_KEY,
		/** Licensing disabled. */
		NONE
	}


	public enum Param
	{
		EMAIL(UIMsg.AddonParam_email, true, "em", "email"),

		FIRM(UIMsg.AddonParam_firm, false, "fm", "company"),

		KEY(UIMsg.AddonParam_key, true, "k", "licenseKey"),

		NAME(UIMsg.AddonParam_name, true, "nm", "name"),

		// Time in milliseconds since the epoch, stored as a long.
		TIME("Date Issued", true, "ts", "timestamp");

		private static final Map<String, Param> str2enum = new HashMap<String, AddonInfo.Param>();

		static
		{
			for (Param f : values())
			{
				assert !str2enum.containsKey(f.json);
				str2enum.put(f.json, f);
			}
		}


		public static Param fromJson(String json)
		{
			return str2enum.get(json);
		}

		final String dispName;

		final String json;

		final boolean required;

		final String text;


		/**
		 * @param dispName
		 *            'dispName' as in 'display name'.
		 *
		 * @param required
		 *            True if param is required or false otherwise.
		 *
		 * @param json
		 *            Name of the param in JSON.
		 *
		 * @param text
		 *            Compatibility text for the param.
		 */
		private Param(String dispName, boolean required, String json, String text)
		{
			this.dispName = dispName;
			this.required = required;
			this.json = json;
			this.text = text;
		}


		public String compatibilityString()
		{
			return text;
		}


		public String displayName()
		{
			return dispName;
		}


		public boolean isRequired()
		{
			return required;
		}


		public String toJson()
		{
			return json;
		}
	}


	/**
	 * Grace gate for {@link #resolveEdition(Addon.Edition, Addon.Edition, boolean, boolean, Gate)}.
	 */
	static final class Gate
	{
		/** Classic resolution, no grace logic. */
		static final Gate OFF = new Gate(false, false);

		final boolean active;
		final boolean inGrace;


		Gate(boolean active, boolean inGrace)
		{
			this.active  = active;
			this.inGrace = inGrace;
		}


		static Gate gated(boolean inGrace)
		{
			return new Gate(true, inGrace);
		}
	}


	/** Edition of the stored key; null when the key is missing or invalid. */
	Addon.Edition keyEdition()
	{
		try
		{
			return addon().edition();
		} catch (AddonException e)
		{
			return null;
		}
	}


	/** The higher paid edition of the two; null when neither is paid. */
	static Addon.Edition higherPaid(Addon.Edition a, Addon.Edition b)
	{
		// The tie goes to a. For example, (PRO, PRO) gives the first PRO, (STANDARD, ORO) gives
		// ORO, and (TRIAL, FREE) gives null.
		return paidRank(a) >= paidRank(b) ? (paidRank(a) > 0 ? a : null) : b;
	}


	/** Rank of a paid edition; 0 for unpaid editions or null. */
	private static int paidRank(Addon.Edition ed)
	{
		if (ed == null)
		{
			return 0;
		}
		// ORO > PRO > STANDARD; TRIAL and FREE are unpaid.
		switch (ed)
		{
			case ORO:
				return 3;
			case PRO:
				return 2;
			case STANDARD:
				return 1;
			default:
				return 0;
		}
	}


	/**
	 * Trial expiration date; null when not on a trial.
	 */
	public Date expirationDate()
	{
		Date ret = null;

		// A paused paid key reports TRIAL but has no trial expiry.
		if (edition() == Addon.Edition.TRIAL && !isPausedForLegacyKey() && params.containsKey(Param.TIME))
		{
			ret = trialExpiration((Long) params.get(Param.TIME));
		}
		return ret;
	}


	/** End of the trial window for a stored start instant. */
	static Date trialExpiration(long trialStartMillis)
	{
		return new Date(trialStartMillis + TimeUnit.DAYS.toMillis(TRIAL_DAYS));
	}


	/**
	 * JSON is in this format:
	 *
	 *  { "k": "key value", ... }
	 */
	@Override
	public void fromJson(JsonReader jr) throws IOException
	{
		jr.beginObject();
		while (jr.hasNext())
		{
			String json = jr.nextName();
			Param param = Param.fromJson(json);
			Object value;
			// Careful to call the correct type of nextXXX() method.
			if (json.equals(Param.TIME.toJson()))
			{
				value = jr.nextLong();
			}
			else
			{
				value = jr.nextString();
			}
			// An unknown JSON name leaves param null; EnumMap rejects a null key.
			assert param != null;
			params.put(param, value);
			if (LOG.isDebugEnabled())
			{
				LOG.debug("param=" + param + "     value=" + value);
			}
		}
		jr.endObject();
	}

	/**
	 * @return Stored value or null if doesn't exist.
	 */
	public Object getParamValue(Param a_param)
	{
		return params.get(a_param);
	}


	/**
	 * Quickie version
	 */
	public boolean isValid()
	{
		boolean ret;

		try
		{
			ret = validate(false);
		} catch (AddonException e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * True when running on an expired trial.
	 */
	public boolean isExpiredWithoutEntitlement()
	{
		if (Distribution.isLicensingEnabled() && edition() == Addon.Edition.TRIAL && isTrialExpired())
		{
			return true;
		}
		return false;
	}


	/**
	 * True when a paid classic key is on file but paused.
	 */
	public boolean isPausedForLegacyKey()
	{
		if (Distribution.isLicensingEnabled() && resolution().v2KeyState != null)
		{
			return true;
		}
		return false;
	}


	/** Edition of the paused classic key; null when none. */
	public Addon.Edition legacyKeyEdition()
	{
		return Distribution.isLicensingEnabled() ? resolution().v2KeyState : null;
	}


	/**
	 * True when running on an expired trial or paused for a classic key.
	 */
	public boolean isPaused()
	{
		return isExpiredWithoutEntitlement() || isPausedForLegacyKey();
	}


	/**
	 * True when a paid classic key is in effect during its grace period.
	 */
	public boolean isInGrace()
	{
		return Distribution.isLicensingEnabled() && resolution().inGrace;
	}


	/**
	 * Edition of the paid classic key on file; null when none or licensing is off.
	 */
	public Addon.Edition v2KeyEditionHeld()
	{
		Addon.Edition key = keyEdition();
		return Distribution.isLicensingEnabled() && isPaid(key) ? key : null;
	}


	/**
	 * The download/update picker for this install (see {@link UpdateLicence}); null when licensing is off.
	 */
	public UpdateLicence updateLicence()
	{
		if (!Distribution.isLicensingEnabled())
		{
			return null;
		}
		Addon.Edition key = keyEdition();
		boolean keyRecalled = isPaid(key) && LicenseSoftRecall.isKeyRecalled();
		return UpdateLicence.of(V3Licensing.edition(), key, keyRecalled,
				key == Addon.Edition.TRIAL && trialClockExpired());
	}


	static boolean isPaid(Addon.Edition edition)
	{
		return paidRank(edition) > 0;
	}


	/**
	 * True when the stored key is a trial key and the trial clock ran out.
	 */
	public boolean isTrialExpired()
	{
		return keyEdition() == Addon.Edition.TRIAL && trialClockExpired();
	}


	private boolean trialClockExpired()
	{
		Object t = params.get(Param.TIME);
		// A missing TIME, or one not stored as a Long, never counts as expired.
		return t instanceof Long && new Date().after(trialExpiration((Long) t));
	}


	/**
	 * Writes the params; adds the current time if none is stored.
	 */
	@Override
	public void toJson(JsonWriter jw) throws IOException
	{
		// Add time if it's not already there.
		if (!params.containsKey(Param.TIME))
		{
			params.put(Param.TIME, Calendar.getInstance().getTimeInMillis());
		}

		for (Map.Entry<Param, Object> param : params.entrySet())
		{
			if (param.getValue() != null)
			{
				String json = param.getKey().toJson();
				if (param.getKey() == Param.TIME)
				{
					// The value is re-parsed from text so that a TIME set as a String is written
					// as a number.
					jw.name(json).value(Long.valueOf(params.get(Param.TIME).toString()));
				} 
				else 
				{
							String value = param.getValue().toString();
							jw.name(json).value(value);
				}
			}
		}
	}


	@Override
	public String toString()
	{
		return params.toString();
	}


	/**
	 * Info in this object defines the addon type.
	 *
	 * @return Addon type, or null if it can't be determined.
	 */
	public Addon.Type userType()
	{
		try
		{
			return addon().type();
		}
		catch (AddonException e)
		{
			return null;
		}
	}


	/**
	 * To know exactly what addon was broken, call addon().
	 *
	 * @throws AddonException
	 *             The reason should be formatted for display.
	 *
	 */
	public void validate() throws AddonException
	{
		validate(true);
	}


	/**
	 * Used internally for validation.
	 *
	 * @param throwException
	 *            Don't convert exception to boolean.
	 *
	 * @return Boolean to indicate validity.
	 *
	 * @throws AddonException
	 *             The partial reason as to what was broken.
	 *
	 */
	protected boolean validate(boolean throwException) throws AddonException
	{
		/* Licensing disabled: always valid. */
		if (!Distribution.isLicensingEnabled())
		{
			return true;
		}
		// A v3 edition on file, paid or free, is always valid.
		Addon.Edition v3 = V3Licensing.edition();
		// Any v3 edition on file, paid or FREE, skips the key checks.
		if (v3 != null && v3 != Addon.Edition.FREE)
		{
			return true;
		}
		if (v3 == Addon.Edition.FREE)
		{
			return true;
		}
		return validateKey(throwException);
	}


	/** The classic leg of {@link #validate}: required params, the key, trial expiry. */
	private boolean validateKey(boolean throwException) throws AddonException
	{
		// Only params present in the map are checked. A required param that was never set does not
		// fail here, but an empty value does.
		for (Iterator<Param> it = params.keySet().iterator(); it.hasNext();)
		{
			Param param = it.next();
			if (param.isRequired() && paramValueAsString(param).isEmpty())
			{
				if (throwException)
				{
					throw new MissingInfoAddonException();
				}
				return false;
			}
		}

		try
		{
			// Create the Addon; this verifies the key.
			addon();
		}
		catch (AddonException ex)
		{
			if (throwException)
			{
				throw ex;
			}
			return false;
		}

		// Check the expiration date.
		Date expiration = expirationDate();
		if (expiration != null && new Date().after(expiration))
		{
			if (throwException)
			{
				throw new ExpiredAddonException();
			}
			return false;
		}


		return true;
	}


	/**
	 * @return Empty string if doesn't exist.
	 */
	public String paramValueAsString(Param a_param)
	{
		Object tmp = params.get(a_param);
		return (tmp != null ? tmp.toString() : "");
	}

	public void setParamValue(Param a_param, Object a_value)
	{
		params.put(a_param, a_value);
	}
}
