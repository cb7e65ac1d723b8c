package com.lannetia.app.update;

import org.w3c.dom.Document;

/**
 * Brings a loaded document up to the current format by running each updater in turn; each one
 * leaves documents of other versions alone.
 */
public class UpdateManager {
	private Document mDom;

	public UpdateManager(Document dom) {
		mDom = dom;
	}

	public void update() throws Exception {
		Updater updater = new Version5Updater(mDom);
		updater.update();
		mDom = updater.getDom();
	}

	public Document getDom() {
		return mDom;
	}
}
