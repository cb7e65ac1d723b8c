package com.lannetia.app.update;

import org.w3c.dom.Document;

/**
 * One step of the migration of an older document: it changes the DOM it holds, or hands back a
 * new one through setDom.
 */
public abstract class Updater {
	private Document mDom;
	/**
	 * Package-private so UpdateManager can read it; only setDom sets it.
	 */
	boolean mUpdated;

	public Updater(Document dom) {
		mDom = dom;
	}

	public abstract void update() throws Exception;

	public Document getDom() {
		return mDom;
	}

	/** Hands back the migrated document; the document counts as updated from then on. */
	protected void setDom(Document dom) {
		mDom = dom;
		// Handing back any DOM counts as an update, even the same instance.
		mUpdated = true;
	}
}
