/*
 * Pattern filter for session trees that counts an IDeltaDoc leaf as a match when its name, or the
 * URI of any of its roles, matches the pattern. Any other element never matches.
 */
package com.garmedor.sessions;

import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

public class SessionPatternFilter extends PatternFilter {

	private static final Logger LOG = LoggerFactory.getLogger (SessionPatternFilter.class);

	private boolean threeWay = false;

	public SessionPatternFilter(boolean threeWay) {
		super();
		this.threeWay = threeWay;
	}
	
	@Override
	public boolean isLeafMatch(Viewer viewer, Object element) {
		if (element instanceof IDeltaDoc) {
			IDeltaDoc doc = ((IDeltaDoc) element);
			String name = doc.getName();
			// An empty name is skipped, so only the URIs can match it.
			if (!name.isEmpty())
				if (wordMatches(name))
					return true;
			// The threeWay flag set at construction decides which roles Relation.roles yields, and
			// the first role whose URI matches returns true.
			for (Role role : Relation.roles (threeWay))
			{
				boolean matches = wordMatches (doc.uriInfo(role).uri());
				if (LOG.isDebugEnabled()) {
					LOG.debug (role + "   word=" + doc.uriInfo(role).uri() + "   matches=" + matches);
				}
				if (matches)
					return true;
			}
		}
		return false;
	}
	
	

}
