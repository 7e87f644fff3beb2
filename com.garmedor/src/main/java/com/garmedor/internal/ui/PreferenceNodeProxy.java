/*
 * Wraps another preference node and forwards every IPreferenceNode call to it unchanged, returning
 * its results as they are.
 */
package com.garmedor.internal.ui;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.swt.graphics.Image;

/**
 * A <code>PreferenceNodeProxy</code>.
 */
public class PreferenceNodeProxy implements IPreferenceNode {
	/**
	 * Receives every call. It is stored as given, with no null check, so a null node makes each
	 * later call throw NullPointerException.
	 */
	private final IPreferenceNode node;

	/**
	 * Constructor.
	 */
	public PreferenceNodeProxy(IPreferenceNode node) {
		this.node = node;
	}

	@Override
	public void add(IPreferenceNode subNode) {
		node.add(subNode);
	}

	@Override
	public void createPage() {
		node.createPage();
	}

	@Override
	public void disposeResources() {
		node.disposeResources();
	}

	@Override
	public IPreferenceNode findSubNode(String id) {
		return node.findSubNode(id);
	}

	@Override
	public String getId() {
		return node.getId();
	}

	@Override
	public Image getLabelImage() {
		return node.getLabelImage();
	}

	@Override
	public String getLabelText() {
		return node.getLabelText();
	}

	@Override
	public IPreferencePage getPage() {
		return node.getPage();
	}

	@Override
	public IPreferenceNode[] getSubNodes() {
		return node.getSubNodes();
	}

	@Override
	public boolean remove(IPreferenceNode subNode) {
		return node.remove(subNode);
	}

	@Override
	public IPreferenceNode remove(String id) {
		return node.remove(id);
	}
}
