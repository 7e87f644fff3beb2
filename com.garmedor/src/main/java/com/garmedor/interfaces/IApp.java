/*
 * Declares the application's single entry point, from which callers reach each manager interface
 * and read the application version string.
 */
package com.garmedor.interfaces;

public interface IApp
{
	public IStateBoss stateBoss();
	public ITrustedPathsBoss trustedPathsBoss();
	public IThemeBoss themeBoss();
	public IDocBoss docBoss();
	public IJobBoss jobBoss();
	public IContentTypeBoss contentTypeBoss();
	public IFilterBoss filterBoss();
	public IScriptBoss scriptBoss();
	public IViewBoss viewBoss();
	public IPrintBoss printBoss();
	
	public String version();
}
