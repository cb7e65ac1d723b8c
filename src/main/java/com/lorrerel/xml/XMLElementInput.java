package com.lorrerel.xml;

/**
 * Marks a class that reads itself back from the element its toElement wrote, through a static
 * <code>fromElement(org.w3c.dom.Element)</code> method. Readers that know the class only by name
 * (see {@link com.lorrerel.Attributes#objectFromClassAttribute}) call that method.
 */
public interface XMLElementInput {
}
