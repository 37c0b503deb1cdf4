package calrinor.xml;

import java.util.List;

/**
 * Parsed xml state query.
 * 
 *
 */
class QueryComponent
{
/**
	 * The <code>Element's</code> name.
	 */
	String childName;

	/**
	 * List of conditions associated with the given
	 * <code>QueryComponent's</code> element/property.
	 */
	List<QueryCondition> conditions;
}
