package calrinor.xml;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Extension of Attribute which assigns each attribute a version.
 * 
 *
 */
class VersionedAttribute extends Attribute implements XmlVersionable
{
    /**
     * New attributes start at version 1; clones also restart at 1 since cloneFrom does not copy
     * the version.
     */
    private long version = 1;

    public VersionedAttribute()
    {
        super();
    }

    /**
     * This will create a new <code>Attribute</code> with the supplied name and
     * value. It will have a type of <code>UNDECLARED</code>.
     *
     * @param name  <code>String</code> name of attribute.
     * @param value <code>String</code> value of attribute.
     */
    public VersionedAttribute(String name, String value)
    {
        super(name, value);
    }

    /**
     * This will create a new <code>Attribute</code> with the supplied name, value
     * and type.
     *
     * @param name  <code>String</code> name of attribute.
     * @param value <code>String</code> value of attribute.
     * @param type  type of attribute.
     */
    public VersionedAttribute(String name, String value, int type)
    {
        super(name, value, type);
    }

    /**
     * This will create a new <code>Attribute</code> with the supplied name, value,
     * type, and namespace.
     *
     * @param name      <code>String</code> name of attribute.
     * @param value     <code>String</code> value of attribute.
     * @param type      type of attribute.
     * @param namespace <code>Namespace</code> of the attribute.
     */
    public VersionedAttribute(String name, String value, int type, Namespace namespace)
    {
        super(name, value, type, namespace);
    }

    /**
     * This will create a new <code>Attribute</code> with the supplied name, value
     * and namespace. It will have a type of <code>UNDECLARED</code>.
     *
     * @param name      <code>String</code> name of attribute.
     * @param value     <code>String</code> value of attribute.
     * @param namespace <code>Namespace</code> of the attribute.
     */
    public VersionedAttribute(String name, String value, Namespace namespace)
    {
        super(name, value, namespace);
    }

    /**
     * This will return a deep clone of this attribute, with the parent being null.
     *
     * @return the cloned attribute
     */
    @Override
    public Object clone()
    {
        // Overridden so cloning yields a VersionedAttribute rather than a plain Attribute.
        return cloneFrom(this);
    }

    /**
     * This will return a deep clone of the given <code>Attribute</code>, with the
     * parent being null. If the given attribute is null, then this will return null.
     *
     * @param source the <code>Attribute</code> to clone
     * @return the cloned <code>Attribute</code>
     */
    public static VersionedAttribute cloneFrom(Attribute source)
    {
        // Only name, value, type and namespace are copied; the version is not carried over and the
        // result has no parent.
        if (source == null)
            return null;

        return new VersionedAttribute(source.getName(),
                source.getValue(),
                source.getAttributeType(),
                source.getNamespace());
    }

    @Override
    public long getVersion()
    {
        return this.version;
    }

    @Override
    public void setVersion(long version)
    {
        this.version = version;
    }

    @Override
    public Element getParentElement()
    {
		// Returns the owning element, or null while the attribute is detached.
		return super.getParent();
    }
}
