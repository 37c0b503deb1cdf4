package calrinor.xml;

import org.jdom.Element;

/**
 * Utility struct containing information about a target element's parent along
 * with its name and ordinal.
 * 
 *
 */
class ParentChild
{
	/**
	 * The parent of the element being compared.
	 */
	 Element parent;

	/**
	 * The Xml path for the <code>Parent</code>.
	 */
	String parentPath;

	 /**
	  * The name of the <code>Parent's</code> child being compared.
	  */
	String childName;

	/**
	 * The ordinal of the child with the same ChildName.
	 */
	int ordinal = -1;

}
