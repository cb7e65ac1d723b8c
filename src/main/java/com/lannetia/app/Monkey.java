package com.lannetia.app;

import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.Timer;
import javax.swing.undo.UndoableEdit;

/**
 * A tester for the debug menu: it changes the diagram at random (adds an entity, connects two
 * entities, deletes an entity), one change at a time or on a timer, from a seed that can be
 * advanced so a run can be repeated. It stays idle until its controls are used.
 */
public class Monkey {
	private static final int AUTO_MUTATE_MILLIS = 500;

	private final FLDocument mDocument;
	/**
	 * Does nothing until setAutoMutate(true) starts it. It then ticks every 500 ms on the event
	 * thread.
	 */
	private final Timer mTimer = new Timer(AUTO_MUTATE_MILLIS, e -> nextMutation());
	private long mSeed = 1;
	private Random mRandom = new Random(mSeed);
	private boolean mActive;

	public Monkey(FLDocument document) {
		mDocument = document;
	}

	/** After the diagram is cleared: a running monkey starts over from its seed. */
	public void seedGraph(UndoableEdit edit) {
		// The generator is reset only once the monkey has been used; an idle monkey leaves it
		// alone.
		if (mActive) {
			mRandom = new Random(mSeed);
		}
	}

	public void nextMutation() {
		mActive = true;
		if (!FLApplication.checkNotCrippled()) {
			setAutoMutate(false);
			return;
		}
		List<EID> entities = new ArrayList<>();
		for (Vertex vertex : mDocument.graph().entities()) {
			entities.add(vertex.eid());
		}
		// With fewer than two entities it always adds one, so connecting and deleting always have
		// entities to pick from.
		int choice = entities.size() < 2 ? 0 : mRandom.nextInt(3);
		if (choice == 0) {
			mDocument.addEntity(false);
		} else if (choice == 1) {
			// Source and target may be the same entity; canConnect decides whether the link is
			// made.
			EID source = entities.get(mRandom.nextInt(entities.size()));
			EID target = entities.get(mRandom.nextInt(entities.size()));
			if (mDocument.canConnect(source, target)) {
				mDocument.connect(source, target);
			}
		} else {
			mDocument.setSelection(entities.get(mRandom.nextInt(entities.size())));
			mDocument.deleteSelection(false);
		}
	}

	public void nextRandseed() {
		mActive = true;
		// Each new seed gives a fresh sequence that can be repeated.
		mSeed++;
		mRandom = new Random(mSeed);
	}

	public void setAutoMutate(boolean autoMutate) {
		mActive |= autoMutate;
		if (autoMutate) {
			mTimer.start();
		} else {
			mTimer.stop();
		}
	}
}
