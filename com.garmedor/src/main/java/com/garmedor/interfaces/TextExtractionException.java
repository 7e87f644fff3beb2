package com.garmedor.interfaces;

import com.garmedor.Msg;

import java.io.IOException;
import java.util.Locale;

import org.eclipse.osgi.util.NLS;

public class TextExtractionException extends IOException {

	/**
	 * Classification of why text could not be extracted from a binary file.
	 * Anything unclassified is {@link #FAILED}.
	 */
	public enum Reason {
		/**
		 * The content is encrypted (e.g. a password-protected PDF or OOXML file).
		 */
		ENCRYPTED,

		/**
		 * The file is not a recognized binary format (plain text, markup, or an
		 * unrecognized container).
		 */
		UNSUPPORTED_FORMAT,

		/**
		 * A recognized format whose file is corrupt or otherwise could not be parsed.
		 */
		DAMAGED,

		/**
		 * A safety cap was reached.
		 */
		TOO_LARGE,

		/**
		 * A runtime class or native dependency required by the pipeline is missing
		 * (typically a linkage error).
		 */
		MISSING_COMPONENT,

		/**
		 * The JVM ran out of memory while extracting.
		 */
		OUT_OF_MEMORY,

		/**
		 * Extraction ran to completion but yielded no text.
		 */
		NO_TEXT,

		/**
		 * Any other failure, carrying its own details in the {@link #detail()} message.
		 */
		FAILED
	}

	private static final long serialVersionUID = 1L;

	/** Longest the details fragment may be before it's truncated. */
	private static final int MAX_DETAIL_LENGTH = 300;
	private final String detail;
	/**
	 * Not final, because forDocument sets it after construction.
	 */
	private String documentName;
	private final Reason reason;

	/**
	 * Returns the class name alone when there is no message, otherwise "ClassName: message".
	 */
	private static String describe(Throwable t) {
		String msg = t.getLocalizedMessage();
		return (msg == null || msg.isEmpty())
				? t.getClass().getName()
				: t.getClass().getName() + ": " + msg;
	}

	/** Strips a message down to one clean line: no newlines, no padding, capped length. */
	private static String normalize(String detail) {
		if (detail == null) return null;
		// Collapses every whitespace run, newlines and tabs included, to a single space so the
		// detail stays on one line.
		detail = detail.replaceAll("\\s+", " ").trim();
		// Input made only of whitespace becomes null, so detail() is either null or non-blank.
		if (detail.isEmpty()) return null;
		if (detail.length() > MAX_DETAIL_LENGTH) {
			// Keeps 299 characters plus an ellipsis, so the result is exactly MAX_DETAIL_LENGTH;
			// for example, 450 characters become 299 plus the ellipsis.
			detail = detail.substring(0, MAX_DETAIL_LENGTH - 1) + "\u2026";
		}
		return detail;
	}

	/**
	 * Classifies a throwable from anywhere in a binary extraction pipeline.
	 * <p>
	 * A {@link TextExtractionException} passes through unchanged. Memory exhaustion and
	 * missing-dependency failures are recognized anywhere in the first 16 links of the
	 * cause chain; anything else is {@link Reason#FAILED} with the throwable's description
	 * carried as detail. Never returns null.
	 */
	public static TextExtractionException of(Throwable t) {
		if (t instanceof TextExtractionException) {
			return (TextExtractionException) t;
		}

		Throwable linkage = null;
		int depth = 0;
		// The 16-step limit keeps the walk finite even if a cause chain loops back on itself.
		for (Throwable c = t; c != null && depth < 16; c = c.getCause(), depth++) {

			// Out of memory takes priority over a linkage error, even one found earlier in the
			// chain.
			if (c instanceof OutOfMemoryError) {
				return new TextExtractionException(Reason.OUT_OF_MEMORY, null, t);
			}

			// Keeps only the outermost linkage error; its message becomes the detail.
			if (linkage == null && c instanceof LinkageError) {
				linkage = c;
			}
		}

		if (linkage != null) {
			return new TextExtractionException(Reason.MISSING_COMPONENT,
					linkage.getLocalizedMessage(), t);
		}

		// t may be null, in which case the detail and the cause are both null and the reason is
		// FAILED.
		return new TextExtractionException(Reason.FAILED, t != null ? describe(t) : null, t);
	}

	public TextExtractionException(Reason reason, String detail, Throwable cause) {
		// The super call must come first, so normalize runs twice. It is deterministic, so the
		// message and detail always agree.
		super(normalize(detail), cause);
		// A null reason is rejected here even though super has already run.
		if (reason == null) throw new NullPointerException("reason");
		this.reason = reason;
		this.detail = normalize(detail);
	}

	/** Extra details about the failure (the offending message or exception), or null. */
	public String detail() {
		return detail;
	}

	/**
	 * The label of the document that failed (for example a file name or an archive
	 * entry path), used to mention which document's extraction failed. Null when unknown.
	 */
	public String documentName() {
		return documentName;
	}

	/** Attaches the failing document's label, for the message naming it. */
	public TextExtractionException forDocument(String documentName) {
		// An empty name is stored as null, so the message falls back to its form without a prefix.
		// Returns this for chaining.
		this.documentName = (documentName == null || documentName.isEmpty()) ? null : documentName;
		return this;
	}

	/**
	 * The user-facing message: the cause of failure, optionally prefixed with the document
	 * it failed on, and optionally followed by a details fragment.
	 */
	@Override
	public String getLocalizedMessage() {
		String sentence = reasonSentence();
		StringBuilder sb = new StringBuilder();
		if (documentName != null) {
			sb.append(NLS.bind(Msg.TextExtraction_forDocument, documentName, sentence));
		} else {
			// The sentence starts the message here, so its first letter is upper-cased; this
			// assumes a non-empty sentence.
			sb.append(Character.toUpperCase(sentence.charAt(0)))
			  .append(sentence.substring(1));
		}
		// The detail is left out for ENCRYPTED, OUT_OF_MEMORY and NO_TEXT even when one is
		// present.
		if (detail != null && reason != Reason.ENCRYPTED
				&& reason != Reason.OUT_OF_MEMORY && reason != Reason.NO_TEXT) {
			sb.append(NLS.bind(Msg.TextExtraction_details, detail));
		}
		return sb.toString();
	}

	/** Same as the localized message; mirrors {@link #getLocalizedMessage()}. */
	@Override
	public String getMessage() {
		// Overridden so that getMessage callers also get the composed text, not the raw detail
		// given to super.
		return getLocalizedMessage();
	}

	/** The classified reason extraction failed. */
	public Reason reason() {
		return reason;
	}

	/** The not-capitalized cause sentence shared by all user-facing renderings. */
	private String reasonSentence() {
		switch (reason) {
		case ENCRYPTED:         return Msg.TextExtraction_encrypted;
		case UNSUPPORTED_FORMAT:return Msg.TextExtraction_unsupportedFormat;
		case DAMAGED:           return Msg.TextExtraction_damaged;
		case TOO_LARGE:         return Msg.TextExtraction_tooLarge;
		case MISSING_COMPONENT: return Msg.TextExtraction_missingComponent;
		case OUT_OF_MEMORY:     return Msg.TextExtraction_outOfMemory;
		case NO_TEXT:           return Msg.TextExtraction_noText;
		// FAILED and any constant without its own case end up here.
		default:                return Msg.TextExtraction_failed;
		}
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps the tag the same under any default locale; for example, FAILED always
		// becomes "failed", even under Turkish casing rules.
		return getClass().getName() + "[" + reason.name().toLowerCase(Locale.ROOT) + "]: "
				+ getLocalizedMessage();
	}

}
