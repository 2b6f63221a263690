/*
 * Declares an empty subtype of DOMImplementation, so implementers need only DOMImplementation's
 * methods.
 */
package org.w3c.dom.features;

import org.w3c.dom.DOMImplementation;

public interface ExtendedDOMImplementation extends DOMImplementation {
}
