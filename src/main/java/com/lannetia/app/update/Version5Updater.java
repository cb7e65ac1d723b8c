/*
 * Upgrades a loaded XML project document from major version 4 to version 5 in place, and does
 * nothing when the root's majorVersion is anything else. Once the version check passes, it
 * rewrites the version attributes first. It then makes three passes over the DOM: it swaps two
 * entity-class identifiers inside vertex attributes, drops one matching altered built-in domain
 * entry, and renames a resource-assignment value. Finally it hands the same Document back through
 * setDom.
 */
package com.lannetia.app.update;

import com.lorrerel.xml.XML;
import com.lannetia.app.project.ResourceAssignment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Version5Updater extends Updater {
	private static final int OLD_MAJOR_VERSION = 4;
	private static final int NEW_MAJOR_VERSION = 5;
	private static final int MINOR_VERSION = 0;

	private static final String MAJOR_VERSION_ATTR = "majorVersion";
	private static final String MINOR_VERSION_ATTR = "minorVersion";
	private static final String ASSIGN_EFFORT_DURATION_VALUE = "ResourceAssignment.fixedeffortduration";


	public Version5Updater(Document dom) {
		super(dom);
	}
		
	@Override
	public void update() throws Exception {
		Document dom = getDom();

		Element root = dom.getDocumentElement();
		
		// Integer.MAX_VALUE is passed as the default, so a root without a majorVersion attribute
		// never equals 4 and the document is left unchanged.
		int majorVersion = XML.getAttribute(root, MAJOR_VERSION_ATTR, Integer.MAX_VALUE);
		
		if (majorVersion == OLD_MAJOR_VERSION) {
			root.setAttribute(MAJOR_VERSION_ATTR, Integer.valueOf(NEW_MAJOR_VERSION).toString());
			root.setAttribute(MINOR_VERSION_ATTR, Integer.valueOf(MINOR_VERSION).toString());
			
			// Replace the two old built-in entity classes with the new "White" and "Yellow" classes
			NodeList vertices = root.getElementsByTagName("vertex");
			for (int i = 0; i < vertices.getLength(); ++i) {
				Element vertexElem = (Element) vertices.item(i);
				NodeList attributeElems = vertexElem.getElementsByTagName("attribute");
				for (int j = 0; j < attributeElems.getLength(); ++j) {
					Element attributeElem = (Element) attributeElems.item(j);
					if (attributeElem.getAttribute("key").equals("entityClass")) {
						// Only the first entityClass element under the attribute is examined.
						// Uuids matching neither known value keep their name and uuid.
						NodeList entityClassElems = attributeElem.getElementsByTagName("entityClass");
						if (entityClassElems.getLength() > 0) {
							Element entityClassElem = (Element) entityClassElems.item(0);
							if (entityClassElem.getAttribute("uuid").equals("cf3b2595-f1eb-39fa-9809-078a5fd682f3")) {
								entityClassElem.setAttribute("name", "White");
								entityClassElem.setAttribute("uuid", "3935e3d4-ea6e-43ee-aadf-9e2941c334a3");
							} else if (entityClassElem.getAttribute("uuid").equals("1965f3ae-2cf9-3d91-b6ee-78e9aa10bbff")) {
								entityClassElem.setAttribute("name", "Yellow");
								entityClassElem.setAttribute("uuid", "c7aeb233-cc63-4dc6-9225-ff82d2f15dda");
							}
						}
					}
				}
			}
			
			NodeList alteredBuiltinDomains = root.getElementsByTagName("alteredBuiltinDomain");
			for (int i = 0; i < alteredBuiltinDomains.getLength(); ++i) {
				Element alteredBuildingDomain = (Element) alteredBuiltinDomains.item(i);
				String domainName = alteredBuildingDomain.getAttribute("domainName");
				if (domainName.equals("General")) {
					String entityClass = alteredBuildingDomain.getAttribute("entityClass");
					// Only entries of the General domain whose entityClass is one of the two
					// identifiers replaced above are candidates for removal.
					if (entityClass.equals("cf3b2595-f1eb-39fa-9809-078a5fd682f3")
							|| entityClass.equals("1965f3ae-2cf9-3d91-b6ee-78e9aa10bbff")) {
						// The loop stops right after this removal, so at most one matching entry
						// is removed even if several exist.
						alteredBuildingDomain.getParentNode().removeChild(alteredBuildingDomain);
						break;
					}
				}
			}

			NodeList attributes = root.getElementsByTagName("attribute");
			for (int i = 0; i < attributes.getLength(); ++i) {
				Element attributeElem = (Element) attributes.item(i);
				String key = attributeElem.getAttribute("key");
				// Only attributes keyed assignment whose whole text equals the
				// fixed-effort-duration value are rewritten; any other assignment text is kept as
				// it is.
				if (key.equals("assignment")) {
					String assignmentStr = attributeElem.getTextContent();
					if (assignmentStr.equals(ASSIGN_EFFORT_DURATION_VALUE)) {
						attributeElem.setTextContent(ResourceAssignment.ASSIGN_FIXED_UNITS.toAttributeName());
					}
				}
			}
			
			// setDom is reached only on the version-4 path, so a document of any other version is
			// neither altered nor stored again.
			setDom(dom);
		}
	}

}
