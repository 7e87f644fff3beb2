package com.garmedor.internal;

import com.norvabex.ui.dnd.FilePromises;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thread-safe collector for operation delivered from FilePromises.open.
 */
public final class PromiseCollector implements FilePromises.Sink
{
	/**
	 * Result interface
	 */
	public static interface Result
	{
		/**
		 * Called to deliver the collected results of the {@code open()}.
		 * 
		 * @param files the created files, ordered by delivery index
		 * @param errors errors for the not created files, possibly empty
		 * @param timedOut indicates if the result was forced before all
		 *            expected deliveries arrived
		 */
		void completed( List< File > files, List< String > errors, boolean timedOut );
	}

	/**
	 * Delivery delta.
	 */
	private static final class Delivery
	{
		/** Zero-based array index. */
		final int index;

		/** Sequence number, increasing value. */
		final int seq;

		/** path to created file or null */
		final String path;

		/** error message or null */
		final String error;

		/**
		 * Creates a new instance.
		 * 
		 * @param index
		 * @param seq
		 * @param path
		 * @param error
		 */
		Delivery( int index, int seq, String path, String error )
		{
			this.index = index;
			this.seq = seq;
			this.path = path;
			this.error = error;
		}
	}

	/**
	 * Result destination.
	 */
	private final Result result;

	/**
	 * Collection of deliveries received so far.
	 */
	private final List< Delivery > deliveries = new ArrayList<>();

	/**
	 * Expected number of deliveries or -1 if unknown.
	 */
	private int expected = -1;

	/**
	 * True, if complete.
	 */
	private boolean done;

	/**
	 * Creates a new instance.
	 * 
	 * @param result {@link #result}
	 */
	public PromiseCollector( Result result )
	{
		this.result = result;
	}

	/*
	 * @see com.norvabex.ui.dnd.FilePromises.Sink#delivered(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void delivered( int index, String path, String error )
	{
		boolean complete;
		synchronized ( this )
		{
			if ( done )
				return;
			// seq is the arrival count before this add, so deliveries sharing an index keep their
			// arrival order after sorting.
			deliveries.add( new Delivery( index, deliveries.size(), path, error ) );
			// While expected is still -1 nothing completes here; expect() re-checks the count once
			// it is known.
			complete = ( expected >= 0 && deliveries.size() >= expected );
		}
		// report() runs outside the lock so result.completed is not called while holding this
		// monitor; report re-checks done, so only one caller delivers.
		if ( complete )
			report( false );
	}

	/**
	 * Notifies this group of operations about the number of delivery
	 * expectations. If enough files were already delivered, the completion is
	 * reported.
	 * 
	 * @param count number of expected delivery operations
	 */
	public void expect( int count )
	{
		boolean complete;
		synchronized ( this )
		{
			// Negative counts become 0, so expect(-1) or expect(0) completes at once unless
			// already done.
			this.expected = Math.max( count, 0 );
			complete = ( !done && deliveries.size() >= expected );
		}
		if ( complete )
			report( false );
	}

	/**
	 * Forces the result to be reported now. The result will hold all files
	 * successfully delivered so far.
	 */
	public void finish()
	{
		report( true );
	}

	/**
	 * Returns true, when results were reported. 
	 * @return status
	 */
	public synchronized boolean isDone()
	{
		return done;
	}

	/**
	 * Reports results once, ordered by delivery index and sequence.
	 * 
	 * @param forced if true, caller called finish(), not all files may have
	 *            arrived
	 */
	private void report( boolean forced )
	{
		List< Delivery > snapshot;
		int expectedNow;
		synchronized ( this )
		{
			if ( done )
				return;
			// Set under the lock so a delivery, expect() and finish() racing each other still
			// report exactly once.
			done = true;
			snapshot = new ArrayList<>( deliveries );
			expectedNow = expected;
		}
		// Orders by index, then seq; e.g. (index 1, seq 0) and (index 0, seq 2) yield index 0
		// first.
		Collections.sort( snapshot, ( a, b ) -> a.index != b.index ? Integer.compare( a.index, b.index )
			: Integer.compare( a.seq, b.seq ) );
		List< File > files = new ArrayList<>();
		List< String > errors = new ArrayList<>();
		// Anything without a path, or with an error, counts as an error; "?" marks a delivery with
		// neither.
		for ( Delivery d : snapshot )
			if ( d.path != null && d.error == null )
				files.add( new File( d.path ) );
			else
				errors.add( d.error != null ? d.error : "?" );
		// Only forced reports can be incomplete; e.g. expected 3 and 2 arrived gives true, 3
		// arrived gives false.
		boolean wasIncomplete = ( forced && ( expectedNow < 0 || snapshot.size() < expectedNow ) );
		result.completed( Collections.unmodifiableList( files ), Collections.unmodifiableList( errors ), wasIncomplete );
	}
}
