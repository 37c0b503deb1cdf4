package calrinor.xml;

/**
 * The type of change made to the xml state.
 * 
 */
public enum XmlChangeType
{
    /**
     * No change.
     */
    None(0),

    /**
     * The modification caused a property value on an existing node to change.
     */
    ValueModification(1),

    /**
     * A new node was inserted into the tree.
     */
    Insertion(2),

    /**
     * An existing node was deleted.
     */
    Deletion(3);

    /**
     * The numeric argument is not kept; only the constant identity is used.
     */
    XmlChangeType(int changeType)
    {
    }
}
