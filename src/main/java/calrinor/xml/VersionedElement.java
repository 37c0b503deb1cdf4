package calrinor.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Extension of Element which assigns each tag a version. 
 *
 */
class VersionedElement extends Element implements XmlVersionable
{
	/**
	 * Starts at 1 for every new element, including clones.
	 */
	private long version = 1;

	public VersionedElement()
	{
		super();
	}

	/**
	 * This will create a new <code>Element</code> with the supplied name. It
	 * will have the default namespace.
	 * 
	 * @param name
	 *            <code>String</code> name of element.
	 */
	public VersionedElement(String name)
	{
		super(name);
	}

	/**
	 * This will create a new <code>Element</code> with the supplied name and
	 * default namespace and the given uri mapped to this name. If you wish to
	 * use a prefix and create a fully define namespace, then you must use
	 * <code>{@link #VersionedElement(String,String,String)}</code>.
	 * 
	 * @param name
	 *            <code>String</code> name of element.
	 * @param uri
	 *            <code>String</code> URI to refer to.
	 */
	public VersionedElement(String name, String uri)
	{
		super(name, uri);
	}

	/**
	 * This will create a new <code>Element</code> with the supplied name, and
	 * prefix. It will have a namespace that points to the supplied uri.
	 * 
	 * @param name
	 *            <code>String</code> name of element.
	 * @param prefix
	 *            <code>String</code> prefix to assign.
	 * @param uri
	 *            <code>String</code> URI to refer to.
	 */
	public VersionedElement(String name, String prefix, String uri)
	{
		super(name, prefix, uri);
	}

	/**
	 * This will create a new <code>Element</code> with the supplied name and
	 * namespace.
	 * 
	 * @param name
	 *            <code>String</code> name of element.
	 * @param namespace
	 *            <code>Namespace</code> to assign.
	 */
	public VersionedElement(String name, Namespace namespace)
	{
		super(name, namespace);
	}

	/**
	 * This will return a deep clone of this element, with the parent being
	 * null.
	 * 
	 * @return the cloned element
	 */
	@Override
	public Object clone()
	{
		// Routes cloning through cloneFrom so nested elements stay VersionedElement.
		return cloneFrom(this);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List cloneContent()
	{
		int size = getContentSize();

		// Child elements become VersionedElement clones; other content keeps its own clone type.
		List list = new ArrayList(size);

		for (int i = 0; i < size; i++)
		{
			Content content = getContent(i);
			if (content instanceof Element)
			{
				list.add(cloneFrom((Element)content));
			}
			else
			{
				list.add(content.clone());
			}
		}

		return list;
	}

	/**
	 * This will return a deep clone of the given Element, with the parent being
	 * null. If the given element is null, then this will return null.
	 * 
	 * @param source
	 *            the <code>Element</code> to clone
	 * @return the cloned <code>Element</code>
	 */
	public static VersionedElement cloneFrom(Element source)
	{
		// A null source gives null; otherwise a detached deep copy whose versions all restart at
		// 1.
		VersionedElement clone = null;

		if (source == null)
		{
			clone = null;
		}
		else
		{
			clone = new VersionedElement(source.getName(), source.getNamespace());

			// Copy the attributes
			@SuppressWarnings("rawtypes")
			List attributes = source.getAttributes();
			for (int i = 0; i < attributes.size(); i++)
			{
				Attribute attribute = (Attribute)attributes.get(i);
				// Attributes are wrapped as VersionedAttribute so the whole cloned subtree is
				// versionable.
				clone.setAttribute(VersionedAttribute.cloneFrom(attribute));
			}

			// Copy the content
			int size = source.getContentSize();
			for (int i = 0; i < size; i++)
			{
				Content content = source.getContent(i);
				if (content instanceof Element)
				{
					// Recursion keeps every descendant element a VersionedElement; depth is
					// bounded only by the tree depth.
					clone.addContent(cloneFrom((Element)content));
				}
				else
				{
					clone.addContent((Content)content.clone());
				}
			}
		}

		return clone;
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

}
