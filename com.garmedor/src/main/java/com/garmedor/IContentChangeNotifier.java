/*
 * Registers and unregisters IFileContentListener instances for content change notices.
 */
package com.garmedor;

public interface IContentChangeNotifier
{
    void addContentChangeListener( IFileContentListener listener );

    void removeContentChangeListener( IFileContentListener listener );
}
