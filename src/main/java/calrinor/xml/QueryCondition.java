/*
 * Holds one test parsed from a state query: the child's text must match the value under the
 * operator.
 */
package calrinor.xml;

class QueryCondition
{

	final String childName;
	final String value;
	final ConditionOperator operator;

	QueryCondition(String childName, String value, ConditionOperator operator)
	{
		this.childName = childName;
		this.value = value;
		this.operator = operator;
	}
}
