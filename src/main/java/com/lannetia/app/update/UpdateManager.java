package com.lannetia.app.update;

import org.w3c.dom.Document;

/**
 * Brings a loaded document up to the current format by running each updater in turn; each one
 * leaves documents of other versions alone.
 */
public class UpdateManager {
	private Document mDom;
	private boolean mDidUpdate;

	public UpdateManager(Document dom) {
		mDom = dom;
	}

	public void update() throws Exception {
		Updater updater = new Version5Updater(mDom);
		updater.update();
		// Takes the updater's DOM, which may be a new one it built.
		mDom = updater.getDom();
		// With |= the flag stays true once any updater has migrated the document.
		mDidUpdate |= updater.mUpdated;
	}

	/** Whether an updater migrated the document, so it now differs from its file. */
	public boolean didUpdate() {
		return mDidUpdate;
	}

	public Document getDom() {
		return mDom;
	}
}
