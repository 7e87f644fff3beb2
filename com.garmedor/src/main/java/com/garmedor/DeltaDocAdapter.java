package com.garmedor;

import com.garmedor.interfaces.IDeltaDocListener;

/**
 * No-op listener; subclasses override only the events they need.
 */
public class DeltaDocAdapter implements IDeltaDocListener {

	/* (non-Javadoc)
	 * @see com.garmedor.interfaces.IDeltaDocListener#comparing()
	 */
	@Override
	public void comparing() {
		// Empty
	}

	/* (non-Javadoc)
	 * @see com.garmedor.interfaces.IDeltaDocListener#done()
	 */
	@Override
	public void done() {
		// Empty
	}

	/* (non-Javadoc)
	 * @see com.garmedor.interfaces.IDeltaDocListener#threeWayChanged(boolean)
	 */
	@Override
	public void threeWayChanged(boolean threeWay) {
		// Empty
	}

}
