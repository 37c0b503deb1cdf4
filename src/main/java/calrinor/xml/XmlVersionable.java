package calrinor.xml;

import org.jdom.Element;

/**
 * Allows XmlUtility methods to retrieve and set versions.
 */
interface XmlVersionable {
	/**
	 * Gets the parent XML element.
	 * @return The Element instance or null if the parent is not an element.
	 */
	Element getParentElement();

	/**
	 * Retrieves the version.
	 * @return The current version.
	 */
	long getVersion();

	/**
	 * Updates the version.
	 * @param version The new version.
	 */
	void setVersion(long version);
}
