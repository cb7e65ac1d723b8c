/*
 * Reads and writes domain XML files. Saving writes the one domain given at construction under a
 * root element with version attributes. Loading merges every domain element of the file into the
 * document's domain manager within a single document edit, then registers that edit for undo. The
 * changed-domain, moved-class and renamed-class sets are filled by the manager during loading and
 * read by the caller afterwards.
 */
package com.lannetia.app.classes;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lorrerel.ui.DataCodec;
import com.lorrerel.xml.XML;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes domain files (.xlogicd): one domain with its entity classes. Writing saves the
 * given domain; reading merges the file's domains into the document's as one undoable edit and
 * records which existing domains changed and which classes were moved or renamed.
 */
public class FLDomainCodec implements DataCodec {
	private static final String ROOT_TAG = "lanneTiaDomain";

	private final FLDocument mDocument;
	private final Domain mDomain;
	private final Map<String, Object> mOptions = new HashMap<>();
	/**
	 * These sets are never cleared here, so loading twice with one codec adds the results of both
	 * loads together.
	 */
	private final Set<Domain> mChangedDomains = new HashSet<>();
	private final Set<String> mMovedClasses = new HashSet<>();
	private final Set<String> mRenamedClasses = new HashSet<>();

	public FLDomainCodec(FLDocument document) {
		this(document, null);
	}

	public FLDomainCodec(FLDocument document, Domain domain) {
		mDocument = document;
		mDomain = domain;
	}

	@Override
	public void saveToStream(OutputStream outputStream) throws Exception {
		Document document = XML.newDocument(ROOT_TAG);
		Element root = document.getDocumentElement();
		// The version is written as major 5, minor 0.
		XML.setAttribute(root, "majorVersion", 5);
		XML.setAttribute(root, "minorVersion", 0);
		root.appendChild(mDocument.getDomainManager().toDocumentFragment(document, mDomain));
		// The whole document is turned into a string and written as UTF-8 bytes; the stream is
		// flushed but not closed.
		outputStream.write(XML.toString(document).getBytes(StandardCharsets.UTF_8));
		outputStream.flush();
	}

	@Override
	public boolean loadFromStream(InputStream inputStream) throws Exception {
		Element root = XML.parseDocument(inputStream).getDocumentElement();
		// All the domains of the file share one edit, so one undo step reverts the whole import.
		FLDocument.DocumentEdit edit = mDocument.makeDocumentEdit(FLRes.r.get("fl.command.import.domain"));
		for (Element domainElement : XML.childElements(root, Domain.DOMAIN_TAG)) {
			mDocument.getDomainManager().addDomainFromElement(domainElement, edit, mChangedDomains, mMovedClasses, mRenamedClasses);
		}
		// The edit is ended before it is registered. If parsing or a merge throws, the edit is
		// neither ended nor registered and the exception passes to the caller.
		edit.end();
		mDocument.addUndoableEdit(edit);
		// Reaching here always reports success; failures show up only as thrown exceptions.
		return true;
	}

	public Set<Domain> getChangedDomains() {
		return mChangedDomains;
	}

	public Set<String> getMovedClasses() {
		return mMovedClasses;
	}

	public Set<String> getRenamedClasses() {
		return mRenamedClasses;
	}

	@Override
	public void clearCodecOptions() {
		mOptions.clear();
	}

	@Override
	public void putCodecOption(String name, Object value) {
		mOptions.put(name, value);
	}

	@Override
	public Object getCodecOption(String name) {
		return mOptions.get(name);
	}
}
