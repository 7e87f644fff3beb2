/*
 * Static helpers for closing a comparison. The forgetOpen methods clear a document's open-view
 * flag unless the whole application is closing. release disposes the views and then removes the
 * document from the doc boss if it was empty.
 */
package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.norvabex.interfaces.IMvcView;

final class ClosedComparison
{
    private ClosedComparison() {}


    static void forgetOpen(IDeltaDoc doc, boolean appClosing)
    {
        if(!appClosing)
        {
            doc.setHasOpenView(false);
        }
    }

    static void forgetOpen(IScriptDoc script, boolean appClosing)
    {
        if(!appClosing)
        {
            script.setHasOpenView(false);
        }
    }

    static void release(IDeltaDoc doc, IMvcView[] views, IDocBoss docBoss)
    {
        // Emptiness is read before any view is disposed, so disposing the views cannot change
        // which branch is taken.
        boolean empty = doc.isEmpty();
        for(IMvcView view : views)
        {
            view.dispose();
        }
        if(empty)
        {
            docBoss.remove(doc);
        }
    }
}
