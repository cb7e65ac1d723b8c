/*
 * Checks domains of entity classes: saving a domain to XML and reading it back, making a unique
 * duplicate, cloning, and reading a single class written as a reference. Each domain is built
 * fresh by one helper, with a name, two flags, and one red class named "Risk".
 */
package com.lannetia.logicgraph.entityclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DomainTest {
	private static Domain domainWithClass() {
		Domain domain = new Domain("Risks", false, true);
		domain.add(new EntityClass(ColorRGB.RED, Symbol.NO_SYMBOL, 1.0, false, null, null, false, "Risk"), null);
		return domain;
	}

	@Test
	void savedDomainReadsBack() throws Exception {
		Domain domain = domainWithClass();
		Document doc = XML.newDocument("domains");
		Element element = domain.toElement(doc, false);
		// The element is turned into text and parsed again, so the read works from a new DOM
		// rather than the nodes just written.
		Domain read = (Domain) Domain.fromElement(XML.parseDocument(XML.toString(element)).getDocumentElement());
		assertEquals("Risks", read.getName());
		assertTrue(read.isHidden());
		assertFalse(read.isBuiltIn());
		assertEquals(1, read.classes().size());
		assertEquals("Risk", read.classes().get(0).getName());
		// Reading back keeps the class UUID, so references to the class still resolve.
		assertEquals(domain.classes().get(0).getUUID(), read.classes().get(0).getUUID());
	}

	@Test
	void duplicateIsANewDomainWithNewClasses() throws Exception {
		Domain domain = domainWithClass();
		// uniqueDuplicate gives the domain a new transient UUID and its classes new UUIDs, while
		// names stay the same.
		Domain copy = domain.uniqueDuplicate();
		assertNotEquals(domain.getTransientUUID(), copy.getTransientUUID());
		assertEquals("Risk", copy.classes().get(0).getName());
		assertNotEquals(domain.classes().get(0).getUUID(), copy.classes().get(0).getUUID());
		// a clone keeps the identity but not the class objects
		Domain clone = (Domain) domain.clone();
		assertEquals(domain.getTransientUUID(), clone.getTransientUUID());
		clone.classes().get(0).setName("Changed", null);
		assertEquals("Risk", domain.classes().get(0).getName());
	}

	@Test
	void aClassReadAsAReferenceIsNotBuiltIn() throws Exception {
		EntityClass risk = domainWithClass().classes().get(0);
		// The true flag writes the class in reference form. Reading it back keeps the UUID but
		// does not make the class built-in.
		Element element = risk.toElement(XML.newDocument("domains"), true);
		EntityClass read = (EntityClass) EntityClass.fromElement(element);
		assertEquals(risk.getUUID(), read.getUUID());
		assertFalse(read.isBuiltIn());
	}
}
